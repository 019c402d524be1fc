/*
 * Stand-in for the China Telecom one-key login SDK (not served by any registry): its auth page.
 * It shows the caller's layout (AuthPageConfig) and fills and wires the views named there and in
 * AuthViewConfig: masked number, brand, logo, privacy text, login, other login way and nav return.
 * A tap on the login button goes to the caller's listener when one is registered for it, else
 * it asks for the privacy box through the privacy dialog layout.
 */
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;

public class AuthActivity extends Activity {
    private CtAuth mAuth;
    private AuthPageConfig mPage;
    private AuthViewConfig mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuth = CtAuth.getInstance();
        mPage = mAuth.pageConfig();
        mView = mAuth.viewConfig();
        setContentView(mPage.authLayoutId);
        mAuth.onPageCreated(this);

        setText(mPage.phoneId, mAuth.number());
        setText(mPage.brandId, mAuth.brand());
        showLogo();
        TextView privacy = findViewById(mView.privacyTextViewId);
        if (privacy != null && mView.privacyText != null) {
            privacy.setText(linkify(mView.privacyText));
            privacy.setMovementMethod(LinkMovementMethod.getInstance());
        }

        wire(mPage.navReturnId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAuth.leave(CtAuth.CODE_CANCEL);
            }
        });
        wire(mPage.otherLoginId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAuth.leave(CtAuth.CODE_OTHER_LOGIN);
            }
        });
        wire(mPage.loginBtnId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mView.clickListener != null && mView.clickIds.contains(mPage.loginBtnId)) {
                    mView.clickListener.onClick(v, handler());
                } else {
                    login();
                }
            }
        });
        for (int id : mView.clickIds) {
            if (id != mPage.loginBtnId) {
                wire(id, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mView.clickListener.onClick(v, handler());
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        mAuth.onPageDestroyed(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        mAuth.leave(CtAuth.CODE_CANCEL);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(mPage.finishEnterAnim, mPage.finishExitAnim);
    }

    private UiHandler handler() {
        return new UiHandler() {
            @Override
            public View findViewById(int id) {
                return AuthActivity.this.findViewById(id);
            }

            @Override
            public void continueExecution() {
                authorize();
            }
        };
    }

    private void login() {
        final CheckBox box = findViewById(mPage.privacyCheckboxId);
        if (box == null || box.isChecked()) {
            authorize();
        } else if (mPage.privacyDialogLayoutId != 0) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(mPage.privacyDialogLayoutId);
            TextView text = dialog.findViewById(mPage.dialogPrivacyId);
            if (text != null && mView.privacyText != null) {
                text.setText(linkify(mView.privacyText));
                text.setMovementMethod(LinkMovementMethod.getInstance());
            }
            View cancel = dialog.findViewById(mPage.dialogCancelId);
            if (cancel != null) {
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
            View confirm = dialog.findViewById(mPage.dialogConfirmId);
            if (confirm != null) {
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        box.setChecked(true);
                        authorize();
                    }
                });
            }
            dialog.show();
        }
    }

    private void authorize() {
        loading(true);
        mAuth.authorize(new Runnable() {
            @Override
            public void run() {
                loading(false);
            }
        });
    }

    private void loading(boolean on) {
        View button = findViewById(mPage.loginBtnId);
        if (button != null) {
            button.setEnabled(!on);
        }
        View text = findViewById(mPage.loginTextId);
        if (text != null) {
            text.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        }
        View progress = findViewById(mPage.loadingId);
        if (progress != null) {
            progress.setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    private void showLogo() {
        ImageView logo = findViewById(mView.logoViewId);
        if (logo == null) {
            return;
        }
        if (mView.logoHidden) {
            logo.setVisibility(View.GONE);
            return;
        }
        logo.setImageResource(mView.logoRes);
        ViewGroup.LayoutParams params = logo.getLayoutParams();
        params.width = mView.logoWidth;
        params.height = mView.logoHeight;
        logo.setLayoutParams(params);
        logo.setTranslationY(mView.logoOffsetY);
    }

    /** Plain links of the text open in the stand-in's privacy web page. */
    private CharSequence linkify(CharSequence text) {
        if (!(text instanceof Spanned)) {
            return text;
        }
        SpannableStringBuilder spans = new SpannableStringBuilder(text);
        for (final URLSpan link : spans.getSpans(0, spans.length(), URLSpan.class)) {
            final int start = spans.getSpanStart(link);
            final int end = spans.getSpanEnd(link);
            final String title = spans.subSequence(start, end).toString();
            spans.removeSpan(link);
            spans.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    startActivity(new Intent(AuthActivity.this, PrivacyWebviewActivity.class)
                            .putExtra(PrivacyWebviewActivity.EXTRA_URL, link.getURL())
                            .putExtra(PrivacyWebviewActivity.EXTRA_TITLE, title));
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spans;
    }

    private void setText(int id, CharSequence text) {
        TextView view = findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    private void wire(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }
}
