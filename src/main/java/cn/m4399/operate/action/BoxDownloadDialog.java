/*
 * Dialog that asks the user to download or upgrade the game box app, drawing its texts from the
 * shared GameBoxDownload model. One constructor takes a ready builder and prompt. The other builds
 * its own buttons from the model's download or upgrade texts, where confirming starts the download
 * and both buttons report trace events. When the view is created, it draws the prompt and, if the
 * model has a logo and card text, shows a card section. Label taps in either text come back
 * through onFinished.
 */
package cn.m4399.operate.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.security.Encode;

import org.json.JSONException;
import org.json.JSONObject;

class BoxDownloadDialog extends ActionDialog implements AlListener<String> {
    private final String mPrompt;

    public BoxDownloadDialog(Activity activity, Builder builder, String prompt) {
        super(activity, builder.layout(R.layout.m4399_ope_box_download_dialog_layout)
                .width(R.dimen.m4399_dialog_width_medium)
                .cancelable(true));
        mPrompt = prompt;

        // The owner activity is needed later, because onFinished passes getOwnerActivity() to the
        // label handler.
        setOwnerActivity(activity);
    }

    BoxDownloadDialog(final Activity activity, final UrlProjection p, final boolean upgrade,
                      final String from) {
        super(activity, new Builder()
                .layout(R.layout.m4399_ope_box_download_dialog_layout)
                .width(R.dimen.m4399_dialog_width_medium)
                .cancelable(true)
                .title(upgrade ? GameBoxDownload.provide().upgrade.title : GameBoxDownload.provide().download.title)
                .negativeButton(upgrade ? GameBoxDownload.provide().upgrade.negName : GameBoxDownload.provide().download.negName,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cancelling reports event 197 with the same from trace.
                                report(197, from);
                            }
                        })
                .positiveButton(upgrade ? GameBoxDownload.provide().upgrade.posName : GameBoxDownload.provide().download.posName,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Without a projection nothing is downloaded; the dialog still
                                // closes and the event is still reported.
                                if (null != p) {
                                    p.download();
                                    ActivityExt.toast(R.string.m4399_download_toast_running);
                                }

                                // Confirming reports 198 for an upgrade and 196 for a fresh
                                // download.
                                report(upgrade ? 198 : 196, from);
                            }
                        }));

        // The prompt follows the same upgrade flag as the title and buttons.
        mPrompt = upgrade ? model().upgrade.tips : model().download.tips;
        setOwnerActivity(activity);
    }

    private BoxDownloadModel model() {
        return GameBoxDownload.provide();
    }

    /**
     * from is URL-encoded into "intent_external_trace"; if building the JSON fails, the trace is
     * printed and no event is sent.
     */
    public static void report(int code, String from) {
        try {
            EventReport.reportOnce(code, new JSONObject()
                    .put("intent_external_trace", Encode.urlEncode(from)).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // result.data() holds the tapped label's string, which ALabelSupport handles with this
        // dialog and its owner activity.
        ALabelSupport.onALabelClick(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void onViewCreated() {
        AlignTextView contentView = (AlignTextView) findViewById(R.id.m4399_ope_box_download_dialog_content);
        // A null or empty prompt falls back to the model's download tips, in both constructors.
        contentView.drawText(TextUtils.isEmpty(mPrompt) ? model().download.tips : mPrompt,
                R.color.m4399_ope_color_de000000, 2.0f, 14);
        contentView.setOnALabelClick(this);

        // The card section stays at its layout default unless AlText.nonEmpty accepts both the
        // logo URL and the card text.
        if (AlText.nonEmpty(model().logo, model().card)) {
            setVisible(R.id.m4399_ope_box_download_dialog_card_ll, true);
            // logo
            ((NetworkImageView) findViewById(R.id.m4399_ope_box_download_dialog_NetIv))
                    .setImageUrl(model().logo);
            // card
            AlignTextView cardContentView = (AlignTextView) findViewById(R.id.m4399_ope_box_download_dialog_card_content);
            cardContentView.drawText(model().card,
                    R.color.m4399_ope_color_bind_skip, 2.0f, 11);
            cardContentView.setOnALabelClick(this);
        }
    }
}
