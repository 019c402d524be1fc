/*
 * Stand-in for the China Mobile one-key login SDK (not served by any registry): its auth page.
 * It is drawn from the theme the caller hands to q.d.k (title bar layout, custom layout, masked
 * number, login button, privacy checkbox and text); login asks q.d for the token, back and
 * q.Closer report the cancel code.
 */
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import q.Closer;
import q.d;

import z.a_2;

public class GenLoginAuthActivity extends Activity {
    /** Where the caller's privacy text wants the operator's own clause. */
    private static final String OPERATOR_CLAUSE_MARK = "$$运营商条款$$";
    private static final String OPERATOR_CLAUSE = "《认证服务条款》";

    private d mHelper;
    private a_2 mTheme;
    private CheckBox mPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The caller sets the theme from its lifecycle callbacks, which run inside super.onCreate.
        super.onCreate(savedInstanceState);
        mHelper = d.f(this);
        mTheme = mHelper.theme() != null ? mHelper.theme() : new a_2();
        setContentView(page());
        mHelper.onPageCreated(this);
    }

    @Override
    protected void onDestroy() {
        mHelper.onPageDestroyed(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Closer.closeAuthPage();
    }

    private View page() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        boolean titled = mTheme.titleLayout != 0;
        if (titled) {
            View bar = getLayoutInflater().inflate(mTheme.titleLayout, page, false);
            TextView title = firstText(bar);
            if (title != null) {
                style(title, mTheme.titleTextSize, mTheme.titleTextColor);
            }
            page.addView(bar);
        }

        FrameLayout body = new FrameLayout(this);
        page.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (mTheme.customLayout && mTheme.layout != 0) {
            getLayoutInflater().inflate(mTheme.layout, body, true);
        }

        TextView phone = new TextView(this);
        phone.setText(mHelper.maskedNumber());
        style(phone, mTheme.phoneTextSize, mTheme.phoneTextColor);
        body.addView(phone, at(titled ? mTheme.phoneMarginTop : mTheme.phoneTopOffset,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        int loginTop = titled ? mTheme.loginMarginTop : mTheme.loginTopOffset;
        TextView login = new TextView(this);
        login.setText(mTheme.loginText);
        login.setGravity(Gravity.CENTER);
        style(login, mTheme.loginTextSize, mTheme.loginTextColor);
        int background = drawableId(mTheme.loginBgResName);
        if (background != 0) {
            login.setBackgroundResource(background);
        }
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClicked();
            }
        });
        FrameLayout.LayoutParams loginParams = at(loginTop,
                mTheme.loginHeight > 0 ? dp(mTheme.loginHeight) : ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        loginParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        loginParams.leftMargin = dp(mTheme.loginMarginLeft);
        loginParams.rightMargin = dp(mTheme.loginMarginRight);
        body.addView(login, loginParams);

        FrameLayout.LayoutParams rowParams = mTheme.privacyAtEnd
                ? at(0, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
                : at(loginTop + mTheme.loginHeight + 16, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        rowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        body.addView(privacyRow(), rowParams);
        return page;
    }

    private View privacyRow() {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(dp(16), dp(8), dp(16), dp(16));
        mPrivacy = new CheckBox(this);
        Drawable box = checkbox();
        if (box != null) {
            mPrivacy.setButtonDrawable(box);
        }
        mPrivacy.setChecked(mTheme.privacyChecked);

        TextView text = new TextView(this);
        style(text, mTheme.privacyTextSize, mTheme.privacyTextColor);
        text.setGravity(mTheme.privacyTextFirst ? Gravity.START : Gravity.CENTER_HORIZONTAL);
        text.setText(privacyText());
        text.setMovementMethod(LinkMovementMethod.getInstance());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (mTheme.privacyCheckboxFirst) {
            row.addView(mPrivacy);
            row.addView(text, textParams);
        } else {
            row.addView(text, textParams);
            row.addView(mPrivacy);
        }
        return row;
    }

    private CharSequence privacyText() {
        String text = mTheme.privacyText == null ? "" : mTheme.privacyText.replace(OPERATOR_CLAUSE_MARK, OPERATOR_CLAUSE);
        SpannableStringBuilder spans = new SpannableStringBuilder(text);
        mark(spans, OPERATOR_CLAUSE, mTheme.privacyOperatorColor, null);
        for (int i = 0; i + 1 < mTheme.privacyLinks.length; i += 2) {
            mark(spans, mTheme.privacyLinks[i], mTheme.privacyLinkColor, mTheme.privacyLinks[i + 1]);
        }
        return spans;
    }

    private void mark(SpannableStringBuilder spans, String name, int color, final String url) {
        int start = TextUtils.isEmpty(name) ? -1 : spans.toString().indexOf(name);
        if (start < 0) {
            return;
        }
        int end = start + name.length();
        if (color != 0) {
            spans.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (mTheme.privacyLinkInBrowser && !TextUtils.isEmpty(url)) {
            spans.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void onLoginClicked() {
        if (mPrivacy.isChecked()) {
            mHelper.authorize(this);
        } else if (!TextUtils.isEmpty(mTheme.privacyUncheckedToast)) {
            Toast.makeText(this, mTheme.privacyUncheckedToast, Toast.LENGTH_SHORT).show();
        }
    }

    private Drawable checkbox() {
        int checked = drawableId(mTheme.checkedImage);
        int unchecked = drawableId(mTheme.uncheckedImage);
        if (checked == 0 || unchecked == 0) {
            return null;
        }
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_checked}, getResources().getDrawable(checked));
        states.addState(new int[0], getResources().getDrawable(unchecked));
        return states;
    }

    private int drawableId(String name) {
        return TextUtils.isEmpty(name) ? 0 : getResources().getIdentifier(name, "drawable", getPackageName());
    }

    private static TextView firstText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void style(TextView view, int textSize, int textColor) {
        if (textSize > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        if (textColor != 0) {
            view.setTextColor(textColor);
        }
    }

    private FrameLayout.LayoutParams at(int topDp, int height, int gravity) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height, gravity);
        params.topMargin = dp(topDp);
        return params;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
