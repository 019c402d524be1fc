/*
 * A dialog over the game activity that shows a notice title and message inside a scroll view
 * capped by a dimension resource. It has a close button and a checkbox whose selected flag is its
 * only state. The message text reports clicked labels back as a String through onFinished, which
 * hands them to ALabelSupport. NoticeController reads the checkbox flag from the view after the
 * dialog is dismissed.
 */
package cn.m4399.operate.account.notice;

import android.view.View;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.app.AbsDialog;

public class NoticeDialog extends AbsDialog implements AlListener<String> {

    private final String title;
    private String message;

    /**
     * Despite the parameter names, the first argument becomes the title and the second the message
     * body.
     */
    public NoticeDialog(String content, String contentText) {
        super(OperateProvider.get().gameActivity(), new Builder()
                .width(R.dimen.m4399_dialog_width_medium)
                .layout(R.layout.m4399_ope_notice_main_dialog)
                .theme(R.style.m4399_Operate_Theme_Dialog_Content_Translucent));
        title = content;
        message = contentText;
    }

    @Override
    protected void applyParams() {
        setAction(R.id.m4399_ope_id_base_dialog_iv_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        applyWidth();
    }

    @Override
    protected void onViewCreated() {
        MaxHeightScrollView maxHeightScrollView =
                (MaxHeightScrollView) findViewById(R.id.m4399_ope_id_scroll_tip_text);
        maxHeightScrollView.setMaxHeight(R.dimen.m4399_operate_notice_dialog_max_height);

        // 对话框标题
        AlignTextView atvTitle = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_title);
        // A null or empty title or message leaves that view as the layout defines it. An empty
        // message also means no label-click listener is attached.
        if (AlText.nonEmpty(title)) {
            atvTitle.drawText(title, R.color.m4399_ope_color_333333, 4.0F, 16);
        }

        if (AlText.nonEmpty(message)) {
            // Only CRLF pairs are converted, so "a\r\nb" becomes "a<br/>b" while a lone "\n" is
            // left unchanged.
            message = message.replace("\r\n", "<br/>");
            AlignTextView atvContent = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_message);
            atvContent.drawText(message, R.color.m4399_ope_color_666666, 3.0F, 14);
            atvContent.setOnALabelClick(this);
        }

        // 选择框
        final ImageView imageView = (ImageView) findViewById(R.id.m4399_ope_id_cb_select_not_tip);
        setAction(R.id.m4399_ope_id_cb_select_container, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's selected flag is the checkbox state, and there is no separate field,
                // so every tap flips it.
                imageView.setSelected(!imageView.isSelected());

            }
        });
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // result.data() is the clicked label's string, which is passed on together with this
        // dialog and the game activity.
        ALabelSupport.onALabelClick(OperateProvider.get().gameActivity(), this, result.data());
    }
}
