/*
 * Fetches the current notice from the server and, if the fetch succeeds, shows it in a
 * NoticeDialog. When that dialog is dismissed, the selected state of its "don't show again"
 * checkbox decides whether the server is told to stop showing this notice id. The VIP upgrade
 * dialog then follows. A failure with code 10605 skips the notice and goes straight to the upgrade
 * check, and any other failure shows nothing. One shared instance is reached through getInstance.
 */
package cn.m4399.operate.account.notice;

import android.content.DialogInterface;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.coupon.VipUpgradeProvider;
import cn.m4399.operate.main.startup.Startup;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * @描述： { 针对对话框的控制器，单例 }
 */

public class NoticeController {

    private static final NoticeController sInstance = new NoticeController();

    private NoticeController() {
    }

    public static NoticeController getInstance() {
        return sInstance;
    }

    public void showAnnouncement() {
        Startup.requestImage();
        NoticeModel.noticeDialogInfo(new AlListener<NoticeModel.NoticeEntity>() {
            @Override
            public void onFinished(AlResult<NoticeModel.NoticeEntity> result) {

                // Only success and code 10605 lead to the upgrade dialog, so any other error code
                // ends the flow silently.
                if (result.success()) {
                    final NoticeModel.NoticeEntity noticeEntity = result.data();
                    // The entity's title and content map to the dialog's first and second
                    // constructor arguments.
                    NoticeDialog noticeDialog = new NoticeDialog(noticeEntity.title, noticeEntity.content);
                    noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The listener only receives a DialogInterface, so the checkbox is
                            // looked up through the dismissed dialog. The cast holds because this
                            // listener is only attached to a NoticeDialog.
                            ImageView view =
                                    ((NoticeDialog) dialog).findViewById(R.id.m4399_ope_id_cb_select_not_tip);
                            if (view.isSelected()) {
                                // 设置对话框为不在显示状态
                                NoticeModel.unShowNoticeDialog(noticeEntity.id);
                            }

                            // 公告展示完毕，开始检查会员升级信息
                            new VipUpgradeProvider().showDialog();
                        }
                    });
                    noticeDialog.show();

                } else if (result.code() == 10605) {
                    // 直接进入会员升级检查
                    new VipUpgradeProvider().showDialog();
                }
            }
        });
    }
}
