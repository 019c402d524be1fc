/*
 * Connects ShareModel with a ShareView. The static obtain shows a progress dialog, fetches the
 * share entity, and then either shows a toast with the result message or starts OperateActivity
 * hosting ShareDialogFragment with the entity as its argument. The instance methods handle clicks
 * from that panel: previewing a generated picture, caching and saving the picture, and sharing
 * through the view. The entity's strings supply the toast texts.
 */
package cn.m4399.operate.main.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;

public class SharePresenter {
    private final ShareView shareView;

    public SharePresenter(ShareView shareView) {
        this.shareView = shareView;
    }

    public static void obtain(final Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity,
                R.string.m4399_ope_loading);
        dialog.show();
        ShareModel.obtain(new AlListener<ShareModel.ShareEntity>() {
            @Override
            public void onFinished(AlResult<ShareModel.ShareEntity> result) {
                // Dismissed first so the dialog closes whether the request succeeded or not.
                dialog.dismiss();

                ShareModel.ShareEntity data = result.data();
                // && binds tighter than ||, so this reads "failed, or all four lists are empty";
                // one non-empty list is enough to open the panel, and on failure the lists aren't
                // read because || short-circuits.
                if (!result.success() || data.picsInternal.size() <= 0
                        && data.picsExternal.size() <= 0
                        && data.detailsInternal.size() <= 0
                        && data.detailsExternal.size() <= 0) {
                    ActivityExt.toast(result.message());
                } else {
                    // ShareEntity is Serializable, which lets it travel as a fragment argument.
                    AbsActivity.Launcher(activity, OperateActivity.class)
                            .fragment(ShareDialogFragment.class)
                            .arg(ShareDialogFragment.KEY_SHARE_ENTITY, data)
                            .start();
                }
            }
        });
    }

    /**
     * 生成图片的点击事件
     */
    void generatePicClick(final ShareModel.ShareEntity data) {
        // Only a successful preview refreshes the picture items and rebinds their clicks with the
        // two pic lists; a failed one leaves the view as it was.
        shareView.showPreviewPic(data, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    shareView.notifyPicItem(data);
                    shareView.setOnItemClickListener(data, data.picsInternal,
                            data.picsExternal);
                }
            }
        });
    }

    void generatePicClick(AbsFragment fragment,
                          final ShareModel.ShareEntity data) {
        // This overload previews with a listener that does nothing, so no refresh or rebinding
        // follows; the fragment argument isn't used.
        shareView.showPreviewPic(data, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
            }
        });
    }

    void savePicture(String url, Bitmap bitmap) {
        // Deleting first matters because saveImage skips an existing file; otherwise an older
        // image with the same name would be kept.
        ShareModel.deleteFolder();
        ShareModel.saveImage(url, bitmap);
    }

    /**
     * 保存图片点击事件
     */
    void savePictureClick(Context context, Bitmap bitmap,
                          final ShareModel.ShareEntity data) {
        // data.url yields the file name that saveImageToGallery requires to exist, so savePicture
        // must already have run for the same URL.
        ShareModel.saveImageToGallery(context, bitmap, data.url, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    shareView.showToast(data.saveSuccess);
                } else {
                    shareView.showToast(data.saveFail);
                }
            }
        });
    }

    /**
     * 分享到游戏盒
     */
    void shareToGameBox(String func, final ShareModel.ShareEntity data) {
        shareView.shareToGameBox(func, data);
    }
}
