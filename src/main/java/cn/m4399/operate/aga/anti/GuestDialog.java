/*
 * Shows an anti-addiction notice built from an AntiDialogEntity: once the view exists, its title,
 * content and tips are drawn with their own colours and sizes, and each tappable label in them
 * reports back through onFinished, which hands the label data to ALabelSupport together with this
 * dialog. Touches on the dialog are also fed to the floating ball controller, which is shown for
 * the ANTI source when the view is created.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.view.MotionEvent;

import cn.m4399.operate.R;
import cn.m4399.operate.aga.anti.entity.AntiDialogEntity;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * 防沉迷体验提示框。
 */
class GuestDialog extends CloseDialog implements AlListener<String> {

    private final AntiDialogEntity entity;

    GuestDialog(Activity activity, AntiDialogEntity dialog, AbsDialog.Builder builder) {
        super(activity, builder);
        entity = dialog;
        // Outside taps never close it, and the owner activity is recorded so that onFinished has
        // an activity to pass to ALabelSupport.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.onALabelClick(getOwnerActivity(), this, result.data());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The ball controller sees every touch first; the dialog's own handling still runs and
        // decides the return value.
        OperateProvider.get().getBallController().handleEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onViewCreated() {
        AlignTextView title = findViewById(R.id.m4399_ope_id_atv_title);
        AlignTextView content = findViewById(R.id.m4399_ope_id_atv_destroy);
        AlignTextView tip = findViewById(R.id.m4399_ope_id_atv_tip);

        title.drawText(entity.title, R.color.m4399_ope_color_333333, 4.5f, 16);
        content.drawText(entity.content, R.color.m4399_ope_color_ffa92d, 4f, 14);
        tip.drawText(entity.tips, R.color.m4399_ope_color_bbbbbb, 3f, 12);

        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
        tip.setOnALabelClick(this);

        OperateProvider.get().getBallController().show(FabController.ShowSource.ANTI);
    }
}
