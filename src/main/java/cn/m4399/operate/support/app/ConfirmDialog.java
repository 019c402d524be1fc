/*
 * Confirmation dialog that forces a fixed width and the confirm layout onto the Builder, then
 * inflates a scrollable message view only when a message was given. The message comes from a
 * string resource or from text, and is stored after the ActionDialog constructor has run.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.R;

/**
 * The dialog with a message describing the action.
 *
 */
public class ConfirmDialog extends ActionDialog {
    /**
     * Null or empty means the message stub is never inflated.
     */
    private CharSequence mMessage;

    public ConfirmDialog(Activity context, Builder params) {
        super(context, params.width(R.dimen.m4399_dialog_width_304)
                .layout(R.layout.m4399_ope_support_dialog_confirm_layout));
    }

    public ConfirmDialog(Activity context, Builder params, int resId) {
        this(context, params);
        // The resource is resolved to a string once, through the activity, when the dialog is
        // constructed.
        mMessage = context.getString(resId);
    }

    public ConfirmDialog(Activity context, Builder params, CharSequence message) {
        this(context, params);
        mMessage = message;
    }

    @Override
    protected void onViewCreated() {
        if (TextUtils.isEmpty(mMessage)) {
            return;
        }

        ((ViewStub) findViewById(R.id.m4399_component_stub_msg_view)).inflate();
        TextView tv = (TextView) findViewById(R.id.m4399_component_tv_message);
        // ScrollingMovementMethod lets a long message scroll inside the TextView.
        tv.setMovementMethod(new ScrollingMovementMethod());
        tv.setText(mMessage);
    }
}
