/*
 * Builds the button row of a dialog from its Builder settings. applyParams picks a title from text
 * or a resource, or hides an empty title view. It then inflates a negative and a positive button
 * for each one whose text or string resource is given, and hooks their clicks to the Builder's
 * DialogInterface listeners. It styles the row for two buttons, one button or none, and applies
 * the dialog width last.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

/**
 * The base class for Dialog with <strong>POSITIVE</strong> and
 * <strong>NEGATIVE</strong> buttons.
 *
 */
public abstract class ActionDialog extends AbsDialog {

    public ActionDialog(Activity context, Builder params) {
        super(context, params);
    }

    /**
     * A button is wanted when its text is non-empty or its resource id is positive; text "" with
     * resId 0 gives false, so that button's stub is never inflated.
     */
    private boolean useView(CharSequence text, int resId) {
        return !TextUtils.isEmpty(text) || resId > 0;
    }

    @Override
    protected void applyParams() {
        final Builder config = mParameter;

        // Title
        if (config.titleText != null) {
            // Text wins over the resource: a non-null titleText, even an empty one, is used and
            // titleRes is ignored.
            setTitle(config.titleText);
        } else if (config.titleRes > 0) {
            setTitle(config.titleRes);
        } else {
            // Hide title if no title set.
            TextView tvTitle = (TextView) findViewById(R.id.m4399_id_tv_dialog_title);
            // The title view is hidden only when it currently shows no text, so a title already
            // present in the layout stays visible.
            if (tvTitle != null && TextUtils.isEmpty(tvTitle.getText())) {
                tvTitle.setVisibility(View.GONE);
            }
        }

        // Setup buttons
        boolean useNegative = useView(config.negativeText, config.negativeRes);
        boolean usePositive = useView(config.positiveText, config.positiveRes);

        if (useNegative) {
            inflateViewStub(R.id.m4399_id_stub_negative_container);
            // Null or empty text falls back to negativeRes, which useView guarantees is positive
            // in that case.
            if (TextUtils.isEmpty(mParameter.negativeText)) {
                setText(R.id.m4399_id_tv_negative, mParameter.negativeRes);
            } else {
                setText(R.id.m4399_id_tv_negative, mParameter.negativeText);
            }
            // With no action the button is still shown, but this method sets no click listener on
            // it.
            if (config.negativeAction != null) {
                setListener(R.id.m4399_id_tv_negative,
                        DialogInterface.BUTTON_NEGATIVE, config.negativeAction);
            }
        }
        if (usePositive) {
            inflateViewStub(R.id.m4399_id_stub_positive_container);
            if (TextUtils.isEmpty(mParameter.positiveText)) {
                setText(R.id.m4399_id_tv_positive, mParameter.positiveRes);
            } else {
                setText(R.id.m4399_id_tv_positive, mParameter.positiveText);
            }
            if (config.positiveAction != null) {
                setListener(R.id.m4399_id_tv_positive,
                        DialogInterface.BUTTON_POSITIVE, config.positiveAction);
            }
        }

        // Toggle the container for action buttons.
        setInflatable(R.id.m4399_id_dialog_actions_container, useNegative || usePositive);

        // Two buttons get a divider between them; a lone button takes the single-button
        // background, and a lone negative button is also recolored to the primary color.
        if (useNegative && usePositive) {
            // Add a divider between the two buttons.
            inflateViewStub(R.id.m4399_id_stub_vertical_divider);
        } else if (useNegative) {
            TextView tvButton = (TextView) findViewById(R.id.m4399_id_tv_negative);
            tvButton.setTextColor(Res.getColor(R.color.m4399_color_primary));
            tvButton.setBackgroundResource(R.drawable.m4399_ope_support_dialog_btn_single_bg);
        } else if (usePositive) {
            View view = findViewById(R.id.m4399_id_tv_positive);
            view.setBackgroundResource(R.drawable.m4399_ope_support_dialog_btn_single_bg);
        } else {
            // Hide the action buttons if none added.
            View view = findViewById(R.id.m4399_id_ll_container);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            view = findViewById(R.id.m4399_id_divider);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        // Width is applied after all content and visibility changes are made.
        applyWidth();
    }

    protected void setListener(int id,
                               final int which,
                               final DialogInterface.OnClickListener listener) {
        // An id missing from the content makes this a silent no-op.
        View view = findViewById(id);
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback gets this dialog and the fixed BUTTON_NEGATIVE or BUTTON_POSITIVE
                // value, as platform dialog listeners do.
                listener.onClick(ActionDialog.this, which);
            }
        });
    }
}
