/*
 * Shows a two-button intercept dialog filled from an InterceptEntity: content text with clickable
 * labels, a tips line and an optional detail row. The dialog is its own listener for label clicks.
 * The detail row opens the linked post in the game box app when that app can route it, or else as
 * a web page.
 */
package cn.m4399.operate.recharge.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.aga.anti.BBSFragment;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class InterceptDialog extends ActionDialog implements AlListener<String> {
    private final InterceptEntity entity;

    /**
     * The width is the big dimension only when tips is non-empty; null tips, as from an entity
     * parsed from null JSON, gives the normal width. The button labels are the parsed button
     * names.
     */
    InterceptDialog(Activity ctx, final InterceptEntity entity, DialogInterface.OnClickListener cancelListener,
                    DialogInterface.OnClickListener confirmListener) {
        super(ctx, new AbsDialog.Builder().layout(R.layout.m4399_ope_pay_index_intercept_dialog)
                .width(TextUtils.isEmpty(entity.tips) ? R.dimen.m4399_dialog_width_normal : R.dimen.m4399_ope_dialog_width_big)
                .negativeButton(entity.negativeButtonEntity.name, cancelListener)
                .positiveButton(entity.positiveButtonEntity.name, confirmListener)
        );

        // Label clicks and the detail row both read the owner activity back, so it has to be set
        // here.
        setOwnerActivity(ctx);
        this.entity = entity;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.onALabelClick(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void onViewCreated() {
        final AlignTextView mTvContent = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_content);
        TextView mTvFindOut = (TextView) findViewById(R.id.m4399_ope_id_tv_tips);
        LinearLayout mLayoutDetail = (LinearLayout) findViewById(R.id.m4399_ope_id_ll_detail);
        TextView mTvDetail = (TextView) findViewById(R.id.m4399_ope_id_tv_detail);

        mTvContent.drawText(entity.content, R.color.m4399_ope_color_333333, 4, 14);
        mTvFindOut.setText(entity.tips);
        // The detail row is hidden when the link has no name. LinkEntity.parse defaults name to
        // "", so an absent name hides the row.
        mLayoutDetail.setVisibility(TextUtils.isEmpty(entity.linkEntity.name) ? View.GONE : View.VISIBLE);
        mTvDetail.setText(entity.linkEntity.name);

        mTvContent.setOnALabelClick(this);
        mLayoutDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGameBoxPage(getOwnerActivity(), entity.linkEntity);
            }
        });
    }

    /**
     * Logs and returns without opening anything when the activity is not valid or the link is
     * null.
     */
    private void startGameBoxPage(Activity activity, InterceptEntity.LinkEntity entity) {
        String tag = "WARNING: ";
        if (!AlChecker.isActivityValid(activity)) {
            AlLog.e(tag + " error for activity is null");
            return;
        }

        if (entity == null) {
            AlLog.e(tag + " error for entity is null");
            return;
        }

        // Open the post in the game box app when it can handle it, otherwise fall back to the web page
        if (AlChecker.isActionSupported("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter") && entity.tid != 0) {
            // A tid of 0, which is the parse default when the link JSON has none, always takes the
            // web branch even when the app is installed.
            new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_fv)
                    .post(entity.tid, entity.forumsId, "extra_main_anti")
                    .start(activity);
        } else {
            HtmlFullScreenFragment54.Creator()
                    .clazz(BBSFragment.class)
                    .title(entity.name)
                    .navigation(1)
                    .url(entity.url)
                    .start(activity, OperateActivity.class);
        }
    }
}
