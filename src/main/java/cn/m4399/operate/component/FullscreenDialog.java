/*
 * Base for dialogs that fill the screen with a black fullscreen theme: subclasses supply the
 * content in onAddChild and the back button's behaviour in onBack. The dialog starts
 * non-cancelable, and subclasses may turn that back on. The container is filled before the back
 * button is brought to the front, so content added by a subclass does not cover the button.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import cn.m4399.operate.R;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The fullscreen dialog.
 */
public abstract class FullscreenDialog extends AbsDialog {

    protected abstract void onAddChild(FrameLayout parent);

    protected abstract void onBack();

    public FullscreenDialog(Context context) {
        super(context, new Builder()
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .layout(R.layout.m4399_ope_fullscreen_dialog)
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(false));
    }

    @Override
    protected void applyParams() {
        // nothing to do
    }

    @Override
    protected final void onViewCreated() {
        onAddChild((FrameLayout) findViewById(R.id.m4399_ope_id_fl_container));

        ImageButton backView = (ImageButton) findViewById(R.id.m4399_ope_id_ibtn_back);
        backView.bringToFront();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }
}
