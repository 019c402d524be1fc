/*
 * Confirmation dialog for a minor during real-name certification, opened by IdCardProvider with a
 * title, content and button builder it prepares. The title and content are drawn when the view is
 * created, and tappable labels in them are routed through onFinished to ALabelSupport with this
 * dialog.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.R;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * 未成年确认提示框。
 */
class UnderAgeDialog extends CloseDialog implements AlListener<String> {

    private final String content, title;

    UnderAgeDialog(Activity activity, AbsDialog.Builder builder, String title, String content) {
        // The caller's builder keeps its buttons, but its layout is always replaced with the
        // confirm layout; setting the owner activity gives onFinished an activity to use.
        super(activity, builder.layout(R.layout.m4399_ope_atv_confirm_dialog));
        setOwnerActivity(activity);
        this.title = title;
        this.content = content;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.onALabelClick(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void onViewCreated() {
        AlignTextView tvTitle = findViewById(R.id.m4399_ope_id_atv_title);
        AlignTextView tvContent = findViewById(R.id.m4399_ope_id_atv_content);

        tvTitle.drawText(title,
                R.color.m4399_ope_color_333333,
                4.5f,
                16);
        tvContent.drawText(content,
                R.color.m4399_ope_color_666666,
                2.0f,
                14);

        tvTitle.setOnALabelClick(this);
        tvContent.setOnALabelClick(this);

    }

}
