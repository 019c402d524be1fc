/*
 * Shows a face-verification result dialog built from an FVStatusEntity, with a status icon,
 * aligned title and body text, an optional account-switch row, an optional close icon, an optional
 * HTML link, and the entity's two buttons. The two button listeners come in through the
 * constructor, and the close, link and switch-account listeners come through the chained setters.
 * onViewCreated reads those listener fields once when it binds the views, so the setters must run
 * before the view is created. Clicks on labelled spans in the title or body return through
 * onFinished, which hands them to ALabelSupport with the owner activity.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

public class FVBaseDialog extends ActionDialog implements AlListener<String> {
    private final FVStatusEntity fVStatusEntity;

    private View.OnClickListener onCloseListener;
    private View.OnClickListener onLinkListener;
    private View.OnClickListener onSwitchAccountListener;

    public FVBaseDialog(
            Activity activity,
            FVStatusEntity fVStatusEntity,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnClickListener positiveListener) {
        // Width depends on the ball controller's orientation: the 304 dimension in portrait and
        // the 404 one otherwise. Button captions are taken directly from the entity's button
        // names.
        super(activity,
                new AbsDialog.Builder()
                        .layout(R.layout.m4399_ope_face_verify_status)
                        .width(OperateProvider.get().getBallController().isPort()
                                ? R.dimen.m4399_ope_dialog_width_304
                                : R.dimen.m4399_ope_dialog_width_404)
                        .negativeButton(fVStatusEntity.negativeButtonEntity.name, listener)
                        .positiveButton(fVStatusEntity.positiveButtonEntity.name, positiveListener));
        this.fVStatusEntity = fVStatusEntity;
        // The owner activity is set here so onFinished can pass it to ALabelSupport.
        setOwnerActivity(activity);
    }

    @Override
    public void onFinished(AlResult<String> response) {
        ALabelSupport.onALabelClick(getOwnerActivity(), this, response.data());
    }

    @Override
    protected void onViewCreated() {
        View accountLayout = findViewById(R.id.m4399_ope_id_fv_ll_account);
        TextView accountView = findViewById(R.id.m4399_ope_id_fv_tv_account);
        View closeView = findViewById(R.id.m4399_ope_id_fv_iv_close);
        View placeholderView = findViewById(R.id.m4399_ope_id_fv_view_placeholder);
        ImageView statusView = findViewById(R.id.m4399_ope_id_fv_iv_status);
        // Status codes 1, 2 and 0 select the success, failure and maintenance images. Limit (3) or
        // any other value keeps the layout's default image.
        if (fVStatusEntity.status == FVStatusProvider.Key.success.type()) {
            statusView.setImageResource(R.drawable.m4399_ope_face_verify_success);
        } else if (fVStatusEntity.status == FVStatusProvider.Key.fail.type()) {
            statusView.setImageResource(R.drawable.m4399_ope_face_verify_failure);
        } else if (fVStatusEntity.status == FVStatusProvider.Key.maintain.type()) {
            statusView.setImageResource(R.drawable.m4399_ope_face_verify_maintenance);
        }
        AlignTextView statusTextView = findViewById(R.id.m4399_ope_id_fv_atv_status);
        AlignTextView narrativeView = findViewById(R.id.m4399_ope_id_fv_atv_narrative);
        TextView doubtView = findViewById(R.id.m4399_ope_id_fv_tv_doubt);
        // The account row appears only when the account button has a name.
        accountLayout.setVisibility(TextUtils.isEmpty(fVStatusEntity.accountButtonEntity.name) ? View.GONE : View.VISIBLE);
        accountView.setText(fVStatusEntity.accountButtonEntity.name);
        accountLayout.setOnClickListener(onSwitchAccountListener);
        // Without a close action, the icon becomes INVISIBLE when the account row shows, so it
        // keeps its space, and GONE otherwise. For example, an empty action with a named account
        // button gives INVISIBLE.
        if (TextUtils.isEmpty(fVStatusEntity.closeButtonEntity.action)) {
            closeView.setVisibility(accountLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE);
        } else {
            closeView.setVisibility(View.VISIBLE);
        }
        // The placeholder is shown only when the close icon is GONE, so one of the two always
        // holds that space.
        placeholderView.setVisibility(closeView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        closeView.setOnClickListener(onCloseListener);
        statusTextView.drawText(fVStatusEntity.title, R.color.m4399_ope_color_333333, 4.5f, 16);
        narrativeView.drawText(fVStatusEntity.content, R.color.m4399_ope_color_333333, 4f, 14);
        if (TextUtils.isEmpty(fVStatusEntity.linkEntity.name)) {
            doubtView.setVisibility(View.GONE);
        } else {
            doubtView.setVisibility(View.VISIBLE);
            // The link name is rendered as HTML, and the link listener is attached only when a
            // name exists.
            doubtView.setText(Html.fromHtml(fVStatusEntity.linkEntity.name));
            doubtView.setOnClickListener(onLinkListener);
        }
        statusTextView.setOnALabelClick(this);
        narrativeView.setOnALabelClick(this);
    }

    /**
     * Each focus change hides the placeholder view and shows it again 500 ms later, posted on that
     * view. Repeated focus changes each schedule their own re-show.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final View placeholder = findViewById(R.id.m4399_ope_id_fv_placeholder);
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * Returns this so the three setters can be chained after construction.
     */
    public FVBaseDialog setOnCloseListener(View.OnClickListener onCloseListener) {
        this.onCloseListener = onCloseListener;
        return this;
    }

    public FVBaseDialog setOnLinkListener(View.OnClickListener onLinkListener) {
        this.onLinkListener = onLinkListener;
        return this;
    }

    public FVBaseDialog setOnSwitchAccountListener(View.OnClickListener onSwitchAccountListener) {
        this.onSwitchAccountListener = onSwitchAccountListener;
        return this;
    }
}
