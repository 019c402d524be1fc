/*
 * Shows a dialog with a rounded thumbnail of a recorded video and a one-row grid of three share
 * channels, then hands the video to the chosen app. showDialog looks up the stored record for the
 * file path and keeps the path in the static sMp4. It also wraps the caller's listener, so a
 * successful publish marks the record published when it was missing or a draft. The two messaging
 * channels go through publish, which parses the file into a record if none exists, waits 500 ms
 * and then re-reads the database. The game-store channel first checks the game-box version and the
 * share tips, and falls back to publish when there is no record yet. The close button reports
 * failure and dismisses.
 */
package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.action.GameBoxDownload;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.TipsProvider;
import cn.m4399.operate.video.record.container.ApiRecordImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The dialog to perform video publish actions.
 */
public class PublishDialog extends ActionDialog {
    /**
     * Activity class names that the send intent targets explicitly for the two messaging channels.
     */
    private static final String ACTION_SHARE_QQ = "com.tencent.mobileqq.activity.JumpActivity";
    private static final String ACTION_SHARE_WECHAT = "com.tencent.mm.ui.tools.ShareImgUI";

    /**
     * Path of the video being published. It is static so showDialog can set it before the instance
     * exists, and publish, onViewCreated and the wrapped listener read it later. Opening another
     * dialog overwrites it.
     */
    private static String sMp4;

    /**
     * Stored record for sMp4, or null when none existed at open time. The delayed step in publish
     * may fill it after background parsing.
     */
    private StorageModel mModel;
    /**
     * Wrapped listener from showDialog: it gets OK when a share is started and BAD when the dialog
     * is closed.
     */
    private final AlListener<Void> mListener;

    /**
     * Set once publish has asked Storage to parse the file. It keeps repeated clicks from queuing
     * another parse, makes publish re-query the record, and lets a too-short game-box share delete
     * the record this dialog created.
     */
    private boolean mProcessing;

    /**
     * setOwnerActivity lets onViewCreated and publishTencent reach the activity through
     * getOwnerActivity.
     */
    PublishDialog(final Activity owner, StorageModel model, AlListener<Void> l) {
        super(owner, new AbsDialog.Builder()
                .width(R.dimen.m4399_ope_dialog_width_304)
                .theme(R.style.m4399_Theme_Dialog_Base)
                .layout(R.layout.m4399_record_publish_dialog));

        mModel = model;
        mListener = l;

        setOwnerActivity(owner);
    }

    private void publishTencent(final String pkg, final String entryClass) {
        // Success is reported before the target app is launched, so the published update does not
        // depend on what happens inside that app.
        mListener.onFinished(AlResult.OK);

        Uri uri = Uri.fromFile(new File(mModel.mp4));
        // In Android N+, use file provider to share media or image files in 沙盒 to other
        // applications.
        if (Device.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority joins the app package, the configured authority option and
            // "FileProvider" with dots. It has to match a declared FileProvider, or getUriForFile
            // throws.
            String authority = getOwnerActivity().getApplicationInfo().packageName
                    + "."
                    + AlContext.options().authority
                    + ".FileProvider";
            uri = FileProvider.getUriForFile(getOwnerActivity(), authority, new File(mModel.mp4));
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("video/*");

        // An explicit component sends the share straight to the given activity of pkg, with no
        // chooser.
        ComponentName componentName = new ComponentName(pkg, entryClass);
        intent.setComponent(componentName);
        OperateProvider.get().gameActivity().startActivity(intent);

        // The event id depends on which of the two packages was targeted.
        EventReport.reportOnce(pkg.equals("com.tencent.mobileqq") ? 105 : 106);
    }

    /**
     * Minimum game-box versions that can receive a shared video. The second one applies from SDK
     * level 30, where files are passed as content URIs.
     */
    private static final String GAME_BOX_SUPPORT_SHARE_VIDEO = "6.7.0";
    private static final String GAME_BOX_SUPPORT_SHARE_VIDEO_ANDROID_R = "6.8.0";

    /**
     * Gets the cached icon path, writing the top running app's icon there first if it is missing.
     *
     * @return The path of the icon.
     */
    private String iconPath() {
        Context context = AlContext.appContext();

        // The icon is cached in op_video under the app's external files dir, with the game-box id
        // prefixed to the file name.
        String path = SdkFileIO.join(
                SdkFileIO.join(context.getExternalFilesDir(null).getAbsolutePath(),
                        "op_video"),
                OperateProvider.get().config().gamebox.boxId + "icon.jpg");

        // The icon is built only when the file is missing; later calls reuse it. If building
        // fails, the path is still returned even though no file exists there.
        if (!SdkFileIO.accessible(path)) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Reads the launcher icon of the package that owns the top task's activity.
                String pkgName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
                PackageManager pkgMgr = context.getPackageManager();
                // If the icon is not a BitmapDrawable, this cast throws and the catch leaves no
                // file written.
                Bitmap iconBitmap = ((BitmapDrawable) pkgMgr.getApplicationInfo(pkgName, 0)
                        .loadIcon(pkgMgr)).getBitmap();
                File iconFile = new File(path);
                FileOutputStream out = new FileOutputStream(iconFile);
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Passes the icon, video and thumbnail locations, plus the file size and the duration in
     * seconds, to the game box through GameBoxAction. GameBoxAction reports back on mListener.
     */
    private void publishBox(Activity activity, final String remoteApp, final int duration) {
        String icon = iconPath();
        String thumbnail = mModel.thumbnail;
        String mp4 = mModel.mp4;
        // From SDK 30 each file gets a content URI with read permission granted to remoteApp, and
        // the URI strings replace the raw paths.
        if (Device.SDK_INT >= 30) {
            // In Android R, use FileProvider to share files is necessary.
            if (App.gameBoxVersion().compareTo(GAME_BOX_SUPPORT_SHARE_VIDEO_ANDROID_R) < 0) {
                new GameBoxAction()
                        .fromPath(R.string.m4399_ope_game_box_from_publish)
                        .home(activity);
                return;
            }

            String authority = activity.getApplicationInfo().packageName
                    + "."
                    + AlContext.options().authority
                    + ".FileProvider";

            Uri iconUri = FileProvider.getUriForFile(activity, authority, new File(icon));
            Uri mp4Uri = FileProvider.getUriForFile(activity, authority, new File(mp4));
            Uri thumbnailUri = FileProvider.getUriForFile(activity, authority, new File(thumbnail));

            activity.grantUriPermission(remoteApp, iconUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(remoteApp, mp4Uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(remoteApp, thumbnailUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mp4 = String.valueOf(mp4Uri);
            icon = String.valueOf(iconUri);
            thumbnail = String.valueOf(thumbnailUri);
        }
        // fileSize reads mModel.mp4 because the local mp4 may now hold a URI string rather than a
        // path.
        new GameBoxAction()
                .fromPath(R.string.m4399_ope_game_box_from_publish)
                .video(icon, mp4, thumbnail, fileSize(mModel.mp4), duration)
                .start(activity, mListener);

        EventReport.reportOnce(104);
    }

    /**
     * The size comes from FileInputStream.available(), which for a freshly opened local file is
     * its full length. It is 0 if opening fails.
     */
    private long fileSize(String file) {
        long fileSize = 0;
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
            fileSize = fis.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    /**
     * Game-store route. A game box below GAME_BOX_SUPPORT_SHARE_VIDEO only has its home page
     * opened. Otherwise the share tips are fetched first; they carry the minimum share length in
     * seconds and the message to show.
     */
    private void publishBox(final Activity activity) {
        if (App.gameBoxVersion().compareTo(GAME_BOX_SUPPORT_SHARE_VIDEO) >= 0) {
            TipsProvider.requestTips(new AlListener<TipsProvider.TipsModel>() {
                @Override
                public void onFinished(AlResult<TipsProvider.TipsModel> result) {
                    // A failed tips request ends silently, and nothing is reported to mListener.
                    if (!result.success()) {
                        return;
                    }

                    // With no record yet, the call goes through publish, which creates the record
                    // and then returns here with mModel set.
                    if (mModel == null) {
                        publish(activity, "com.m4399.gamecenter", "");
                        return;
                    }
                    // The duration in ms is rounded to whole seconds: 4600 ms gives 5, which
                    // passes a shareTime of 5, while 4400 ms gives 4 and shows the tips instead.
                    int seconds = Math.round(mModel.duration / 1000f);
                    // Shows the tips if the video is too short to share.
                    if (seconds < result.data().shareTime) {
                        ActivityExt.toast(result.data().shareTips);
                        // remove the record created for this publish
                        if (mProcessing) {
                            // The false argument keeps the mp4 and thumbnail files and removes
                            // only the table row.
                            record().storage.delete(mModel, false);
                        }
                    } else {
                        publishBox(activity, "com.m4399.gamecenter", Math.round(mModel.duration / 1000f));
                    }
                }
            });
        } else {
            new GameBoxAction()
                    .fromPath(R.string.m4399_ope_game_box_from_publish)
                    .home(activity);
        }
    }

    /**
     * Publishes the local recording file, after last record action.
     */
    private void publish(final Activity activity, final String pkg, final String cls) {
        // Parse and store the video if no record exists yet.
        if (mModel == null && !mProcessing) {
            // Set before the parse starts, so a second click within the delay does not parse the
            // same file again.
            mProcessing = true;
            record().storage.onNewFile(sMp4, StorageModel.TYPE_ORIGIN);
        }
        // Query db later.
        record().postDelay(new Runnable() {
            @Override
            public void run() {
                // The record is re-queried only when this dialog started a parse; otherwise mModel
                // is the one showDialog found.
                if (mProcessing) mModel = record().storage.queryByMp4(sMp4);
                // Give up publishing if no storage object exists yet.
                if (mModel == null) return;

                // The package name picks the route; cls is used only by the send intent.
                if (pkg.equals("com.m4399.gamecenter")) {
                    // Goes back through the version and tips checks, now with mModel set.
                    publishBox(activity);
                } else {
                    publishTencent(pkg, cls);
                }
            }
        }, 500);
    }

    private static ApiRecordImpl record() {
        return ApiRecordImpl.singleton();
    }

    /**
     * Builds the three channel entries in display order, with one grid column per entry so they
     * sit in a single row.
     */
    private void shareGv(final Activity activity, GridView gv) {
        List<ChannelViewHolder.ChannelEntity> channelList = new ArrayList<>();
        channelList.add(new ChannelViewHolder.ChannelEntity(
                Res.getString(R.string.m4399_ope_share_game_store),
                R.drawable.m4399_ope_share_gamebox_icon)
        );
        channelList.add(new ChannelViewHolder.ChannelEntity(
                Res.getString(R.string.m4399_ope_share_qq),
                R.drawable.m4399_ope_share_qq_icon)
        );
        channelList.add(new ChannelViewHolder.ChannelEntity(
                Res.getString(R.string.m4399_record_publish_wechat),
                R.drawable.m4399_ope_share_weixin)
        );
        gv.setNumColumns(channelList.size());
        gv.setAdapter(new AlAdapter<>(
                gv,
                channelList,
                ChannelViewHolder.class,
                R.layout.m4399_ope_share_channel_item));

        // A click is dispatched by comparing the entry's displayed name with the same string
        // resources used to build the list.
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView, View view, int position, long id) {

                // Every channel needs a network connection; without one, only a toast is shown.
                if (!AlChecker.isNetworkValid()) {
                    ActivityExt.toast(R.string.m4399_network_error_no_connection);
                    return;
                }

                ChannelViewHolder.ChannelEntity entity = (ChannelViewHolder.ChannelEntity) adapterView.getAdapter().getItem(position);

                if (entity.name.equals(Res.getString(R.string.m4399_ope_share_game_store))) {
                    if (AlChecker.isGameBoxInstalled()) {
                        publishBox(activity);
                    } else {
                        // Without the game box installed, its download prompt opens instead of a
                        // share.
                        new GameBoxDownload().show(activity, false, R.string.m4399_ope_game_box_from_publish);
                    }
                } else if (entity.name.equals(Res.getString(R.string.m4399_ope_share_qq))) {
                    if (AlChecker.isQQInstalled()) {
                        publish(activity, "com.tencent.mobileqq", ACTION_SHARE_QQ);
                    } else {
                        // QQ是否安装
                        ActivityExt.toast(R.string.m4399_ope_share_install_qq_worn);
                    }
                } else if (entity.name.equals(
                        Res.getString(R.string.m4399_record_publish_wechat))) {
                    if (AlChecker.isWechatInstalled()) {
                        publish(activity, "com.tencent.mm", ACTION_SHARE_WECHAT);
                    } else {
                        // 微信是否安装
                        ActivityExt.toast(R.string.m4399_ope_share_install_wechat_worn);
                    }
                }
            }
        });
    }

    /**
     * Each call also fires a report event once the dialog is shown.
     */
    public static void showDialog(final Activity owner, final String mp4, final AlListener<Void> listener) {
        sMp4 = mp4;
        final StorageModel model = record().storage.queryByMp4(mp4);
        // needUpdate is fixed when the dialog opens. It is true for a file with no record or a
        // draft record, and an existing record of any other type is never updated.
        final boolean needUpdate = model == null || model.type == StorageModel.TYPE_DRAFT;

        final PublishDialog dialog = new PublishDialog(owner, model, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // The caller is told first, then the store is updated. A cancel (BAD) skips the
                // update.
                listener.onFinished(result);

                // In case of unnecessary updates if the publish action is cancelled.
                if (result.success() && needUpdate) {
                    // The update is keyed by sMp4 at callback time, not by the mp4 argument.
                    record().storage.updatePublish(sMp4);
                }
            }
        });
        dialog.show();
        EventReport.reportOnce(65);
    }

    @Override
    protected void onViewCreated() {
        setAction(R.id.m4399_ope_share_iv_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFinished(AlResult.BAD);

                // must close the dialog
                dismiss();
            }
        });

        GridView gvChannel = findViewById(R.id.m4399_ope_share_gv_channel);
        ImageView ivPicture = findViewById(R.id.m4399_ope_share_iv_pic);

        RoundedBitmapDrawable bitmap = null;
        // Without a record there is no stored thumbnail, so a frame is read straight from the
        // file. getFrameAtTime takes microseconds, so 500 here is half a millisecond in.
        if (mModel == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(sMp4);
                Bitmap picture = retriever.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                // Get circular corner
                bitmap = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), picture);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Released in finally, so the retriever is freed even when reading the frame
                    // fails.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Get circular corner
            bitmap = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(),
                    mModel.thumbnail);
        }

        // Make thumbnail circular
        if (bitmap != null) bitmap.setCornerRadius(Res.dip2px(12));
        // A null drawable, from a failed frame read, leaves the image view empty.
        ivPicture.setImageDrawable(bitmap);

        shareGv(getOwnerActivity(), gvChannel);
    }
}
