/*
 * Callbacks SharePresenter drives on the share panel: showing a preview with a completion
 * listener, refreshing and rebinding picture items, sharing by func and showing toasts.
 */
package cn.m4399.operate.main.share;

import cn.m4399.operate.support.AlListener;

import java.util.ArrayList;

interface ShareView {
    /**
     * 预览生成的图片，完成后回调
     */
    void showPreviewPic(ShareModel.ShareEntity data,
                        AlListener<Void> listener);

    /**
     * 生图预览后，刷新图片条目
     */
    void notifyPicItem(ShareModel.ShareEntity data);

    /**
     * 设置生图/分享事件
     */
    void setOnItemClickListener(ShareModel.ShareEntity data,
                                ArrayList<ShareModel.ItemEntity> picsInternal,
                                ArrayList<ShareModel.ItemEntity> picsExternal);

    /**
     * 分享到游戏盒
     */
    void shareToGameBox(String func, ShareModel.ShareEntity data);

    /**
     * 显示提示
     */
    void showToast(String message);
}
