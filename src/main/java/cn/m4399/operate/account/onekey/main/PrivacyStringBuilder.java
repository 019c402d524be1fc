/*
 * Builds the styled privacy text. Each content name is first formatted into a template, then found
 * in the result, coloured and, for privacy items, made clickable. Taps go through getActivity to
 * find an Activity that is still valid, then to onPrivacySpanClicked; the subclass supplies both.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.m4399.operate.account.onekey.api.LoginUiModel;
import cn.m4399.operate.account.onekey.api.PrivacySpannableHolder;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;

public abstract class PrivacyStringBuilder {

    /**
     * Wraps one privacy item in an underline-free span. A tap is dropped when the activity is not
     * valid, and any exception from the handler is printed rather than propagated.
     */
    private PrivacySpan addClickable(final PrivacySpannableHolder.Privacy privacy) {
        return new PrivacySpan() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity(view);
                if (!AlChecker.isActivityValid(activity)) {
                    return;
                }

                try {
                    onPrivacySpanClicked(activity, privacy);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Names are passed in content order, so the template's placeholders must follow that order;
     * e.g. "Read %s and %s" with names A and B gives "Read A and B". A non-null fmtValue takes
     * precedence over fmtId.
     */
    private String buildContent(PrivacySpannableHolder stringHolder) {
        PrivacySpannableHolder.Content[] contents = stringHolder.contentHolders();
        String[] args = new String[contents.length];
        for (int i = 0; i < contents.length; i++) {
            args[i] = contents[i].name();
        }

        String fmtValue = stringHolder.fmtValue();
        if (fmtValue != null) {
            return String.format(fmtValue, args);
        } else {
            return Res.getString(stringHolder.fmtId(), args);
        }
    }

    public SpannableStringBuilder build(LoginUiModel uiModel) {
        PrivacySpannableHolder stringHolder = uiModel.privacySpannableHolder();
        String content = buildContent(stringHolder);
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        try {
            // Set color or set clickable for each content.
            for (PrivacySpannableHolder.Content contentHolder : stringHolder.contentHolders()) {
                String each = contentHolder.name();
                // Only the first occurrence of each name is styled. A name absent from the text
                // gives an index of -1, setSpan then throws, and the catch below leaves this and
                // all later contents without spans.
                int index = content.indexOf(each);
                // A colour of 0 means no colour span is added.
                if (contentHolder.color() != 0) {
                    style.setSpan(new ForegroundColorSpan(contentHolder.color()),
                            index, index + each.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                if (contentHolder instanceof PrivacySpannableHolder.Privacy) {
                    style.setSpan(addClickable((PrivacySpannableHolder.Privacy) contentHolder),
                            index, index + each.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return style;
    }

    public abstract Activity getActivity(View view);

    protected abstract void onPrivacySpanClicked(Activity activity, PrivacySpannableHolder.Privacy privacy);

    private static abstract class PrivacySpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
}
