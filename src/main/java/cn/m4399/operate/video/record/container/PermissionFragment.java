/*
 * Headless fragment that walks the recording permission chain: on creation it checks the
 * microphone, asks for it if missing, then requests screen capture through MediaProjectionManager.
 * An accepted capture result is handed to RecordService; a cancelled capture or a refused
 * microphone finishes the host activity and shows the recording menu again on the game activity.
 * When the microphone stays refused and the system no longer shows its prompt, a dialog sends the
 * user to the app's settings page, and onActivityResult checks the outcome of that visit again.
 * mShouldGrant and mDelay carry state between these steps.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.sus.SusController;

/**
 * Handle permissions on which recording is implemented.
 */
public class PermissionFragment extends AbsFragment {
    /**
     * Request codes route results: 1 for the runtime microphone prompt, 2 for the screen capture
     * prompt, 3 for the return from the settings page.
     */
    private static final int CODE_REQUEST_AUDIO = 1;
    private static final int CODE_REQUEST_VIDEO = 2;
    private static final int CODE_REQUEST_MICROPHONE = 3;

    // Delay show menu after quitting from permission setting page.
    private int mDelay = 0;

    /**
     * Only the microphone is requested at runtime; index 0 is used wherever a single permission is
     * checked.
     */
    private final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * True when the rationale flag was false at the last check; recorded in requestPermission
     * before the answer arrives and re-evaluated in onRequestPermissionsResult.
     */
    private boolean mShouldGrant;

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void initView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No view is built: the fragment only drives system prompts and dialogs, matching the
        // layout id of 0.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chain starts as soon as the fragment is created, before any view exists.
        requestPermission(getActivity());
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        if (getActivity() != null) {
            // When the display is rotated 270 degrees, the finishing host leaves with the left
            // slide animations.
            int orientation = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
            // if rotated by 270 degrees
            if (orientation == Surface.ROTATION_270) {
                getActivity().overridePendingTransition(
                        R.anim.m4399_ope_support_slide_in_left,
                        R.anim.m4399_ope_support_slide_out_left);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Returning from settings with the microphone still refused reopens the settings dialog
        // through grantSet, and the host stays open.
        if (requestCode == CODE_REQUEST_MICROPHONE &&
                ContextCompat.checkSelfPermission(getActivity(), PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
            grantSet(activity);   // Try again here
        } else {
            // Every other case finishes the host. A return from settings with the permission now
            // granted also lands here: no capture is requested, and the menu reappears if
            // SusController is not attached.
            if (resultCode == Activity.RESULT_OK && requestCode == CODE_REQUEST_VIDEO) {
                // start record
                RecordService.create(activity, resultCode, data);
            } else if (!SusController.singleton().isAttached()) {
                // cancels, show menu
                ApiRecordImpl.singleton().postDelay(new Runnable() {
                    @Override
                    public void run() {
                        Menu.show(OperateProvider.get().gameActivity());
                    }
                }, mDelay);
            }
            activity.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == CODE_REQUEST_AUDIO) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // Every result must be granted; an empty result array leaves granted false.
            boolean granted = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                    break;
                }
            }

            // The grant is re-checked with checkAudioPermission, which below SDK 23 or on the
            // listed brand probes the microphone directly.
            if (granted && checkAudioPermission(activity)) {
                requestCapture(activity);
            } else if (mShouldGrant && shouldRequestPermission(activity)) {
                grantSet(activity);
            } else {
                activity.finish();
                Menu.show(OperateProvider.get().gameActivity());
            }
        }
    }

    private void requestPermission(Activity activity) {
        // An invalid activity ends the chain with no prompt and no menu.
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        if (checkAudioPermission(activity)) {
            requestCapture(activity);
        } else {
            requestPermissions(PERMISSIONS, CODE_REQUEST_AUDIO);
        }
        // Records the rationale state at request time into mShouldGrant for
        // onRequestPermissionsResult.
        shouldRequestPermission(activity);
    }

    private boolean checkAudioPermission(Activity activity) {
        boolean allow = true;
        try {
            // check the permission only version >= android 6.0
            if (Device.SDK_INT < 23 || Build.BRAND.equalsIgnoreCase("blackshark")) {
                int bufferSize = AudioRecord.getMinBufferSize(44100,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                try {
                    audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                allow = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                audioRecord.stop();
                audioRecord.release();
            } else {
                allow = (ContextCompat.checkSelfPermission(activity, PERMISSIONS[0])
                        == PackageManager.PERMISSION_GRANTED);
            }
        } catch (Exception e) {
            // Any exception, from constructing, starting, stopping or releasing the probe or from
            // the permission check, counts as refused.
            e.printStackTrace();
            allow = false;
        }

        return allow;
    }

    private boolean shouldRequestPermission(Activity activity) {
        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent refusal, so one reading can't tell them apart; onRequestPermissionsResult
        // reads it again after the answer.
        mShouldGrant = !ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0]);
        return mShouldGrant;
    }

    private void requestCapture(Activity activity) {
        // goto screen capture permission authorize
        MediaProjectionManager mpm = (MediaProjectionManager) activity.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        // The user's choice comes back to onActivityResult under CODE_REQUEST_VIDEO and decides
        // between RecordService and the menu.
        startActivityForResult(mpm.createScreenCaptureIntent(), CODE_REQUEST_VIDEO);
    }

    private void grantSet(final Activity activity) {
        // open setting page when request permission with always denied.
        if (checkAudioPermission(activity)) {
            requestCapture(activity);
            return;
        }
        final int MARGIN = 50;

        final ActionDialog dialog = new ActionDialog(activity, new AbsDialog.Builder()
                .title(R.string.m4399_record_permission_open_title)
                .width(R.dimen.m4399_ope_dialog_width_304)
                .layout(R.layout.m4399_record_permission_set_dialog)) {
            @Override
            protected void onViewCreated() {
                // From here on, a menu shown from onActivityResult waits 50 ms.
                PermissionFragment.this.mDelay = MARGIN;
                LinearLayout view = (LinearLayout) findViewById(R.id.m4399_record_permission_item);
                // One row per ITEM_SPEC entry except the last, row i tagged with PERMISSIONS[i];
                // tapping a row opens this app's details page in system settings, and the return
                // arrives as CODE_REQUEST_MICROPHONE.
                for (int i = 0; i < Grant.ITEM_SPEC.length - 1; ++i) {
                    PermissionFragment.this.addItem(view, Grant.ITEM_SPEC[i], PERMISSIONS[i], new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            Intent localIntent = new Intent();
                            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            localIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                            PermissionFragment.this.startActivityForResult(localIntent, CODE_REQUEST_MICROPHONE);
                        }
                    });
                }

                setVisible(R.id.m4399_record_set_margin,  true);

                // Closing gives up: the host finishes and the menu reopens at once, with no delay.
                setAction(R.id.m4399_ope_id_iv_close, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        activity.finish();

                        // show menu dialog again
                        Menu.show(OperateProvider.get().gameActivity());
                    }
                });
            }
        };
        dialog.show();
    }

    private void addItem(LinearLayout view, int[] res, final String switchTag,
                         View.OnClickListener listener) {
        View menuItem = new Grant().addItem(view, res, true);
        menuItem.setOnClickListener(listener);
        ImageView switchBtn = (ImageView) menuItem.findViewById(R.id.m4399_record_id_micro_switch);
        switchBtn.setVisibility(View.VISIBLE);
        switchBtn.setTag(switchTag);
        // The switch icon shows the live microphone state, probed again for each row.
        boolean checked = checkAudioPermission(getActivity());
        switchBtn.setBackgroundResource(checked ? R.drawable.m4399_record_set_voice_switch_on : R.drawable.m4399_record_sett_voice_switch_off);
    }
}
