/*
 * Runs the permission step before recording: the first call per user shows a dialog listing the
 * audio and video permissions, and its confirm button opens PermissionFragment in a translucent
 * OperateActivity, while later calls open that screen directly. Closing the dialog instead returns
 * to the record menu on the provider's game activity.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.persist.SdkPreference;

class Grant {
    /**
     * Each row is {title string, description string, icon drawable}, read by addItem at indices 0,
     * 1 and 2.
     */
    static final int[][] ITEM_SPEC = {
            {R.string.m4399_record_permission_audio_title, R.string.m4399_record_permission_audio_desc, R.drawable.m4399_record_permission_audio},
            {R.string.m4399_record_permission_video_title, R.string.m4399_record_permission_video_desc, R.drawable.m4399_record_permission_video},
    };

    /**
     * The per-uid preference is set to false on the first read, so this returns true once per user
     * and false afterwards, even if that dialog was closed without confirming.
     */
    private boolean isFirstEnter() {
        String key = "key_first_enter_permission_" + OperateProvider.get().user().uid;
        boolean first = SdkPreference.get(key, true);
        if (first) SdkPreference.set(key, false);
        return first;
    }

    /**
     * Dismisses the user-center UI before launching the permission screen over it.
     */
    private void startPermission(final Activity activity) {
        UserCenterUiHandler.dismissAll(activity);
        Intent intent = new Intent(activity, OperateActivity.class);
        intent.putExtra("AbsActivity.KEY_ACTIVITY_THEME", R.style.m4399_Operate_Theme_Activity_Translucent);
        intent.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", PermissionFragment.class.getName());
        activity.startActivity(intent);
    }

    /**
     * The item is attached to parent before its views are filled; clickable only sets the row's
     * click state.
     */
    View addItem(LinearLayout parent, int[] spec, boolean clickable) {
        View item = AlContext.inflate(R.layout.m4399_record_permission_item);
        parent.addView(item);
        ((TextView) item.findViewById(R.id.m4399_record_id_micro_title)).setText(spec[0]);
        ((TextView) item.findViewById(R.id.m4399_record_id_micro_desc)).setText(spec[1]);
        ((ImageView) item.findViewById(R.id.m4399_record_permission_iv_icon)).setImageResource(spec[2]);
        item.setClickable(clickable);
        return item;
    }

    @SuppressWarnings("all")
    void showConfirm(final Activity activity) {
        // Rows are added non-clickable, so the dialog only informs; the close button dismisses and
        // reopens Menu on OperateProvider's game activity, not on the activity passed in.
        if (isFirstEnter()) {
            new ActionDialog(activity, new AbsDialog.Builder()
                    .title(R.string.m4399_record_permission_open_title)
                    .width(R.dimen.m4399_ope_dialog_width_304)
                    .layout(R.layout.m4399_record_permission_set_dialog)
                    .positiveButton(R.string.m4399_record_suspension_pop_known, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startPermission(activity);
                        }
                    })
            ) {
                @Override
                protected void onViewCreated() {
                    LinearLayout parent = findViewById(R.id.m4399_record_permission_item);
                    for (int[] spec : ITEM_SPEC) {
                        addItem(parent, spec, false);
                    }
                    setAction(R.id.m4399_ope_id_iv_close, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            Menu.show(OperateProvider.get().gameActivity());
                        }
                    });
                }
            }.show();
        } else {
            startPermission(activity);
        }
    }
}
