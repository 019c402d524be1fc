/*
 * Shows the share sheet: it reads a serialized ShareModel.ShareEntity from its arguments, fills
 * two grids of channels from it and hands clicks to a SharePresenter, which calls back through the
 * ShareView methods here. Each grid shows the entity's detail items when there are any, else its
 * picture items, and notifyPicItem later switches both grids to picture items. Picture sharing
 * first downloads the entity's url into an image view under a progress dialog while a TimeMachine
 * watchdog runs, and the success, error and timeout paths all tear down through
 * removeTimeObserver. Sharing itself is an explicit intent to another package, started for result
 * so that coming back closes the activity. Portrait is forced while the sheet is shown and the
 * configured orientation is put back in onDestroy.
 */
package cn.m4399.operate.main.share;

import util.OperateUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.action.FromPathBuilder;
import cn.m4399.operate.action.GameBoxDownload;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.AllowSameURLNetworkImageView;
import cn.m4399.operate.support.network.NetworkImageLoader;

import java.io.File;
import java.util.ArrayList;

public class ShareDialogFragment extends AbsFragment implements ShareView {
    /**
     * Argument key for the Serializable ShareEntity; initModel reads the entity back under this
     * key.
     */
    static String KEY_SHARE_ENTITY = "key_share_entity";

    private GridView gvInternal;
    private GridView gvExternal;
    private ShareModel.ShareEntity shareEntity;
    private SharePresenter sharePresenter;

    /**
     * This field and absoluteConditionTask are set together in startTimeMachine and cleared
     * together in removeTimeObserver, so both being non-null means a download watchdog is running.
     */
    private TimeMachine timeMachine;
    private TimeMachine.AbsoluteConditionTask absoluteConditionTask;
    private ShareAdapter internalAdapter;
    private ShareAdapter externalAdapter;
    /**
     * Raw bitmap of the last downloaded picture, set in the loader's transformer; it stays null
     * until a download succeeds and is what the "save" item hands to the presenter.
     */
    private Bitmap bitmap;
    /**
     * Set true only when a download succeeds and false on an empty url or a load error;
     * getShareIntent uses it to choose between sharing an image and sharing the game.
     */
    private boolean picGenerated;

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_share_layout;
    }

    @Override
    protected boolean initModel() {
        Bundle bundle = getArguments();
        // Without arguments shareEntity stays null, and initView dereferences it without a check,
        // so callers must put the entity under KEY_SHARE_ENTITY.
        if (bundle != null) {
            shareEntity = (ShareModel.ShareEntity) bundle.getSerializable(KEY_SHARE_ENTITY);
        }
        return super.initModel();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void initView() {
        // Make the finishing animation disabled.
        Activity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(0, 0);
            activity.getWindow().setBackgroundDrawableResource(R.drawable.m4399_ope_share_dialog_bg);
            // Force set screen orientation to portrait.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        sharePresenter = new SharePresenter(this);

        ((TextView) findViewById(R.id.m4399_ope_id_tv_share_title)).setText(shareEntity.title);

        gvInternal = (GridView) findViewById(R.id.m4399_ope_id_gv_share_internal);
        // Detail items take priority over picture items: with 2 detail items and 3 picture items
        // the grid shows the 2 detail items. The same choice is repeated for the click listeners
        // so that a clicked position indexes the list the grid is showing.
        internalAdapter = new ShareAdapter(gvInternal, shareEntity.detailsInternal.size() > 0 ? shareEntity.detailsInternal : shareEntity.picsInternal,
                ShareChannelViewHolder.class, R.layout.m4399_ope_share_channel_item);
        gvInternal.setAdapter(internalAdapter);

        gvExternal = (GridView) findViewById(R.id.m4399_ope_id_gv_share_external);
        externalAdapter = new ShareAdapter(gvExternal, shareEntity.detailsExternal.size() > 0 ? shareEntity.detailsExternal : shareEntity.picsExternal,
                ShareChannelViewHolder.class, R.layout.m4399_ope_share_channel_item);
        gvExternal.setAdapter(externalAdapter);

        // Each side's separator line is shown when either of that side's lists has items,
        // whichever of the two the grid is actually showing.
        setLineVisible(shareEntity.picsInternal, shareEntity.picsExternal, shareEntity.detailsInternal, shareEntity.detailsExternal);

        TextView tvCancel = (TextView) findViewById(R.id.m4399_ope_id_tv_share_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        setOnItemClickListener(shareEntity, shareEntity.detailsInternal.size() > 0 ? shareEntity.detailsInternal : shareEntity.picsInternal,
                shareEntity.detailsExternal.size() > 0 ? shareEntity.detailsExternal : shareEntity.picsExternal);

        // When only picture sharing is offered, generate the picture automatically.
        tvCancel.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onlyPicShare()) {
                    sharePresenter.generatePicClick(ShareDialogFragment.this, shareEntity);
                }
            }
        }, 300);
    }

    private Intent getShareIntent(String to, String shareConfig) {
        // An explicit action plus setPackage limits delivery to that one package; shareToGameBox
        // checks afterwards that the intent resolves.
        Intent intent = new Intent("com.m4399.gamecenter.action.SHARE");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("content_type", picGenerated ? "image" : "game");
        intent.putExtra("to_channel", to);
        if (picGenerated) {
            String url = shareEntity.url;
            if (!TextUtils.isEmpty(url) && getActivity() != null) {
                // The file name is the text after the last slash, e.g. ".../a/b.png" gives
                // "b.png"; a name whose url does not end in .jpg, .jpeg or .png is passed through
                // OperateUtils.appendSuffix with ".jpg".
                String name = url.substring(url.lastIndexOf("/")).replace("/", "");
                name = url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png") ? name : OperateUtils.appendSuffix(name, ".jpg");
                // The local file is found by rebuilding its path from the url as mainDir, then a
                // "pictures" folder, then the name.
                final String picPath = OperateUtils.join(new StringBuilder().append(AlContext.options().mainDir()), File.separator, "pictures") + File.separator + name;
                // The file is passed as a content URI from the FileProvider rather than a path, so
                // the receiving package can read it with the granted permission.
                intent.putExtra("image_uri", getFileProvider(getActivity(), new File(picPath)).toString());
            }
        } else {
            intent.putExtra("shareData", shareConfig);
        }
        intent.putExtra("shareData", shareConfig);
        // The current user's uid and access token, the client id and the device id from
        // OperateProvider are passed so that the receiving app can act for this user.
        intent.putExtra("uid", OperateProvider.get().user().uid);
        intent.putExtra("client_id", OperateProvider.get().config().basic.clientId);
        intent.putExtra("access_token", OperateProvider.get().user().accessToken);
        intent.putExtra("device_id", OperateProvider.get().deviceId());
        intent.putExtra("intent_external_trace", new FromPathBuilder().append(getString(R.string.m4399_ope_share_trace)).build());
        return intent;
    }

    private Uri getFileProvider(Context context, File file) {
        // The authority is the host app's package name plus ".operate.FileProvider"; FileProvider
        // needs a provider with exactly that authority declared in the manifest.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".operate.FileProvider", file);
        // Grants read access to this URI only, and only to the receiving package.
        context.grantUriPermission("com.m4399.gamecenter", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    private boolean onlyPicShare() {
        // True when at least one picture list has items and both detail lists are empty; e.g. 2
        // internal pictures with no details gives true, while a single detail item gives false.
        return (shareEntity.picsInternal.size() > 0 || shareEntity.picsExternal.size() > 0) && shareEntity.detailsInternal.size() <= 0 && shareEntity.detailsExternal.size() <= 0;
    }

    private void setLineVisible(ArrayList<ShareModel.ItemEntity> picsInternal, ArrayList<ShareModel.ItemEntity> picsExternal
            , ArrayList<ShareModel.ItemEntity> detailsInternal, ArrayList<ShareModel.ItemEntity> detailsExternal) {
        View viewInternal = findViewById(R.id.m4399_ope_id_share_internal_line);
        viewInternal.setVisibility(picsInternal.size() > 0 || detailsInternal.size() > 0 ? View.VISIBLE : View.GONE);
        View viewExternal = findViewById(R.id.m4399_ope_id_share_external_line);
        viewExternal.setVisibility(picsExternal.size() > 0 || detailsExternal.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void notifyPicItem(ShareModel.ShareEntity shareEntity) {
        // Replaces both adapters with the picture lists; only the internal separator is updated
        // here, and the external one keeps the visibility set in initView.
        internalAdapter = new ShareAdapter(gvInternal, shareEntity.picsInternal, ShareChannelViewHolder.class, R.layout.m4399_ope_share_channel_item);
        externalAdapter = new ShareAdapter(gvExternal, shareEntity.picsExternal, ShareChannelViewHolder.class, R.layout.m4399_ope_share_channel_item);
        gvInternal.setAdapter(internalAdapter);
        gvExternal.setAdapter(externalAdapter);
        View viewInternal = findViewById(R.id.m4399_ope_id_share_internal_line);
        viewInternal.setVisibility(shareEntity.picsInternal.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityFinish() {
        // The exit transition is cleared again so that finishing also runs without an animation.
        super.onActivityFinish();
        // Reset to disable finishing animation.
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the request or result codes, returning from the started share activity closes
        // this one.
        super.onActivityResult(requestCode, resultCode, data);
        finishActivity();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onDestroy() {
        // The orientation is restored from the OperateCenter config only while the activity is
        // still valid, and before super.onDestroy runs.
        if (AlChecker.isActivityValid(getActivity())) {
            // Reset screen orientation.
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onDestroy();
    }

    /**
     * Shared teardown for the success, error and timeout paths: dismiss the dialog, cancel the
     * image request, then stop and drop the watchdog. A second call finds the watchdog fields null
     * and only repeats the dismiss and cancel.
     */
    public void removeTimeObserver(final Dialog progressDialog, AllowSameURLNetworkImageView nivShare) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        nivShare.cancelRequest();
        if (timeMachine != null && absoluteConditionTask != null) {
            timeMachine.cancel();
            timeMachine.removeTimeObserver(absoluteConditionTask);
            timeMachine = null;
            absoluteConditionTask = null;
        }
    }

    @Override
    public void setOnItemClickListener(final ShareModel.ShareEntity shareEntity, final ArrayList<ShareModel.ItemEntity> applyInternalList
            , final ArrayList<ShareModel.ItemEntity> applyExternalList) {
        gvInternal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every internal item is shared directly, with the item's func used as the channel
                // code.
                sharePresenter.shareToGameBox(applyInternalList.get(position).func, shareEntity);
            }
        });
        gvExternal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String key = applyExternalList.get(position).func;
                // The external func values "make" and "save" are handled locally, by generating
                // the picture or saving the current bitmap; every other value is treated as a
                // channel code.
                if (key.equals("make")) {
                    sharePresenter.generatePicClick(shareEntity);
                    return;
                }
                if (key.equals("save")) {
                    // bitmap is still null here if no picture has been downloaded yet.
                    sharePresenter.savePictureClick(getContext(), bitmap, shareEntity);
                    return;
                }
                sharePresenter.shareToGameBox(key, shareEntity);
            }
        });
    }

    @Override
    public void shareToGameBox(String to, ShareModel.ShareEntity shareEntity) {
        // Checks run in this order: the app is installed, then the intent resolves, then the
        // per-channel client is installed, then the activity is valid; the two download prompts
        // differ only in their boolean argument.
        if (!AlChecker.isGameBoxInstalled()) {
            new GameBoxDownload().show(getActivity(), false, R.string.m4399_ope_share_trace);
            return;
        }

        Intent intent = getShareIntent(to, shareEntity.config);

        if (!AlChecker.isIntentSupported(intent)) {
            new GameBoxDownload().show(getActivity(), true, R.string.m4399_ope_share_trace);
            return;
        }

        // Codes "wxhy" and "wxpyq" require isWechatInstalled, and "qq" and "qzone" require
        // isQQInstalled; any other code skips the client check.
        switch (to) {
            case "wxhy":
            case "wxpyq":
                if (!AlChecker.isWechatInstalled()) {
                    ActivityExt.toast(shareEntity.notWeChat);
                    return;
                }
                break;
            case "qq":
            case "qzone":
                if (!AlChecker.isQQInstalled()) {
                    ActivityExt.toast(shareEntity.notQQ);
                    return;
                }
                break;
        }
        if (!AlChecker.isActivityValid(getActivity())) {
            return;
        }

        AlLog.d("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras());
        // The result comes back to onActivityResult, which finishes the activity.
        startActivityForResult(intent, 0);
    }

    @Override
    public void showPreviewPic(final ShareModel.ShareEntity shareEntity, final AlListener<Void> listener) {
        // An empty url fails at once, with a toast, picGenerated set false and the listener given
        // BAD, before any dialog or watchdog is created.
        if (TextUtils.isEmpty(shareEntity.url)) {
            ActivityExt.toast(R.string.m4399_ope_share_pic_down_error);
            picGenerated = false;
            listener.onFinished(AlResult.BAD);
            return;
        }

        final AllowSameURLNetworkImageView nivShare = (AllowSameURLNetworkImageView) findViewById(R.id.m4399_ope_id_niv);
        final Dialog progressDialog = ProgressDialog.show(getActivity(), R.string.m4399_ope_share_pic_progress);
        // The watchdog is started before loading so that a download that never calls back still
        // ends through onTick.
        startTimeMachine(progressDialog, nivShare, listener);
        NetworkImageLoader.newInstance(3)
                .url(shareEntity.url)
                .transformer(new NetworkImageLoader.Transformer() {
                    @Override
                    public Drawable transform(BitmapDrawable drawable) {
                        // Runs when the download succeeds: it keeps the raw bitmap for saving and
                        // shows a copy with rounded corners. The radius is 8 dp converted with the
                        // display metrics, e.g. 16 px at density 2.0.
                        bitmap = drawable.getBitmap();
                        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(Res.resource(), bitmap);
                        roundedDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, Res.resource().getDisplayMetrics()));
                        roundedDrawable.setAntiAlias(true);
                        roundedDrawable.setDither(true);
                        sharePresenter.savePicture(shareEntity.url, bitmap);
                        picGenerated = true;
                        // The listener gets OK before teardown, and the placeholder is hidden only
                        // on this success path.
                        listener.onFinished(AlResult.OK);
                        removeTimeObserver(progressDialog, nivShare);
                        findViewById(R.id.m4399_ope_id_ll_placeholder).setVisibility(View.GONE);
                        return roundedDrawable;
                    }
                })
                .setOnGetImageErrorListener(new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        // Same failure handling as an empty url, except that the dialog and
                        // watchdog already exist here and are torn down.
                        ActivityExt.toast(R.string.m4399_ope_share_pic_down_error);
                        picGenerated = false;
                        listener.onFinished(AlResult.BAD);
                        removeTimeObserver(progressDialog, nivShare);
                    }
                })
                .into(nivShare);
    }

    private void startTimeMachine(final Dialog progressDialog, final AllowSameURLNetworkImageView nivShare, final AlListener<Void> listener) {
        // Give up loading the picture once the time threshold is reached.
        timeMachine = new TimeMachine(1);
        // 10 becomes the task's mThreshold, which onTick compares with the remaining value it is
        // given.
        absoluteConditionTask = new TimeMachine.AbsoluteConditionTask(10) {
            @Override
            public void onTick(boolean isCountdown, long total, long remaining, long duration) {
                // Once remaining reaches mThreshold, the load is abandoned through the same toast,
                // teardown and BAD result as a load error.
                if (remaining >= mThreshold) {
                    ActivityExt.toast(R.string.m4399_ope_share_pic_down_error);
                    removeTimeObserver(progressDialog, nivShare);
                    listener.onFinished(AlResult.BAD);
                }
            }
        };
        timeMachine.addTimeObserver(absoluteConditionTask);
        // The observer is registered before start so that no tick is missed.
        timeMachine.start();
    }

    @Override
    public void showToast(String msg) {
        // Messages from the presenter are shown as a toast.
        ActivityExt.toast(msg);
    }
}
