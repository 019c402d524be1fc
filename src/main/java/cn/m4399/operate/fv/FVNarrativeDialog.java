/*
 * Shows a wide dialog with an aligned title and body from an FVNarrativeEntity, plus two buttons.
 * The button captions come from the entity's button names, and their click listeners come from the
 * caller. Labelled spans clicked in either text are routed through onFinished to ALabelSupport
 * with the owner activity set in the constructor.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

public class FVNarrativeDialog extends ActionDialog implements AlListener<String> {
    private final FVNarrativeEntity fVNarrativeEntity;

    public FVNarrativeDialog(Activity activity, FVNarrativeEntity fVNarrativeEntity, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener positiveListener) {
        super(activity,
                new AbsDialog.Builder()
                        .layout(R.layout.m4399_ope_face_verify_narrative)
                        .width(R.dimen.m4399_ope_dialog_width_big)
                        .negativeButton(fVNarrativeEntity.negativeButtonEntity.name, listener)
                        .positiveButton(fVNarrativeEntity.positiveButtonEntity.name, positiveListener)
        );
        this.fVNarrativeEntity = fVNarrativeEntity;
        setOwnerActivity(activity);
    }

    @Override
    public void onFinished(AlResult<String> response) {
        ALabelSupport.onALabelClick(getOwnerActivity(), this, response.data());
    }

    @Override
    protected void onViewCreated() {
        AlignTextView titleView = findViewById(R.id.m4399_ope_id_fv_atv_title);
        AlignTextView contentView = findViewById(R.id.m4399_ope_id_fv_atv_content);
        // When both texts are present, each goes to its own view. When the title is empty, the
        // content is drawn in the title view with the larger title styling. When there is a title
        // but the content is empty, neither view is drawn.
        if (!TextUtils.isEmpty(fVNarrativeEntity.title) && !TextUtils.isEmpty(fVNarrativeEntity.content)) {
            titleView.drawText(fVNarrativeEntity.title, R.color.m4399_ope_color_333333, 4.5f, 16);
            contentView.drawText(fVNarrativeEntity.content, R.color.m4399_ope_color_333333, 4f, 14);
        } else if (TextUtils.isEmpty(fVNarrativeEntity.title)) {
            titleView.drawText(fVNarrativeEntity.content, R.color.m4399_ope_color_333333, 4.5f, 16);
        }
        // Click listeners are attached to both views even when nothing was drawn into them.
        titleView.setOnALabelClick(this);
        contentView.setOnALabelClick(this);
    }
}
