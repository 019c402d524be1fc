/*
 * Runs the login screen as an ordinary activity: it reads the masked phone number and access code
 * from its intent and takes the UI model and result listener from the CuLoginImpl held by
 * LoginContext. onCreate must load the model before setContentView, because the layout id comes
 * from the model, and only then wire up the views. The login button is gated by the privacy
 * checkbox, with a confirmation dialog when it is unchecked. onLoginFinished restores the button,
 * reports success with the access code or failure with an empty payload, and decides whether to
 * close the screen.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.LoginUiModel;
import cn.m4399.operate.account.onekey.api.PrivacySpannableHolder;
import cn.m4399.operate.account.onekey.component.ViewExtender;
import cn.m4399.operate.account.onekey.main.LoginContext;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.account.onekey.main.PrivacyStringBuilder;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Display Unicom login UI, and return login result to receiver.
 *
 * <p>The values of most attributes in views are replaced by ones of {@link LoginUiModel}
 * previously customized.
 * <p>PS: The views on UI are look like ones in CT's UI.
 */
public class CuLoginActivity extends FragmentActivity {

    /**
     * Intent extra keys written by CuLoginImpl when it launches this activity; sender and receiver
     * must use the same constants.
     */
    static final String KEY_DESENSITISED_PHONE_NO =
            "UcLoginActivity.KEY_DESENSITISED_PHONE_NO";
    static final String KEY_DESENSITISED_ACCESS_CODE =
            "UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE";
    /**
     * Result codes checked in onLoginFinished; CODE_CANCEL is the code reported from
     * onBackPressed.
     */
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_CANCEL = 80200;

    /**
     * Prevent user to trigger login repeatedly
     */
    private long lastClickAt;

    /**
     * Copied from CuLoginImpl in iniModel; it can be null if CuLoginImpl has already cleared it,
     * and then onLoginFinished only shows a toast.
     */
    private AlListener<String> mLoginListener;
    private LoginUiModel mUiModel;
    private String mDesensitisedPhoneNo;
    private String mAccessCode;

    /**
     * Debounces login taps; ignored taps do not move lastClickAt. For example, taps at 5000 ms and
     * 6500 ms differ by 1500, so the second is dropped, and a tap at 7001 ms passes.
     */
    private void doLogin() {
        // Process only after 2 seconds.
        long now = System.currentTimeMillis();
        if (now - lastClickAt <= 2000) {
            return;
        }
        lastClickAt = now;

        onLoginStart();

        // Mock for demonstrating to run the flow.
        onLoginFinished(AlResult.OK);
    }

    /**
     * Falls back to a default string when the phone extra is missing or empty; the access code has
     * no fallback and may stay null.
     */
    private void iniModel() {
        // Get params!
        Intent args = getIntent();
        if (args != null) {
            mDesensitisedPhoneNo = args.getStringExtra(KEY_DESENSITISED_PHONE_NO);
            mAccessCode = args.getStringExtra(KEY_DESENSITISED_ACCESS_CODE);
        }
        if (TextUtils.isEmpty(mDesensitisedPhoneNo)) {
            mDesensitisedPhoneNo = getString(R.string.ct_account_label_desensitise_phone_no_default);
        }

        // Get UI Model built from developer!
        CuLoginImpl impl = (CuLoginImpl) LoginContext.get().loginImpl();
        // The cast assumes the current login implementation is CuLoginImpl; any other
        // implementation makes it throw ClassCastException.
        mUiModel = impl.uiModel();
        mLoginListener = impl.loginListener();
    }

    /**
     * Always returns this activity as the span host, so privacy clicks open pages from here.
     */
    private void initPrivacyText() {

        final TextView tvPrivacyText = findViewById(R.id.ct_auth_privacy_text);
        final PrivacyStringBuilder psb = new PrivacyStringBuilder() {
            @Override
            public Activity getActivity(View widget) {
                return CuLoginActivity.this;
            }

            @Override
            protected void onPrivacySpanClicked(Activity activity, PrivacySpannableHolder.Privacy privacy) {
                CuLoginActivity.this.onPrivacyClicked(privacy);
            }
        };
        tvPrivacyText.setText(psb.build(mUiModel));
        // Without a LinkMovementMethod the spans would render but taps on them would not reach
        // their click handlers.
        tvPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps a tapped link from showing a selection background.
        tvPrivacyText.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * setAction skips ids the custom layout omits, but the logo, phone, brand and checkbox lookups
     * below expect their views to be present.
     */
    private void initView() {
        setAction(R.id.ct_account_nav_return, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setAction(R.id.ct_account_other_login_way, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 80201 is one of the codes that makes onLoginFinished close this screen.
                onLoginFinished(new AlResult<>(80201, false, R.string.unicom_message_80201));
            }
        });

        final ImageView appLogoView = findViewById(R.id.ct_account_app_logo);
        // Same logo rule as the SDK page: model logo first, a drawable already in the layout
        // second, the MNC default last.
        if (mUiModel.appLogo() != 0) {
            appLogoView.setImageResource(mUiModel.appLogo());
        } else if (null == appLogoView.getDrawable()) {
            appLogoView.setImageResource(MNC.current().defaultAppLogo());
        }


        final TextView tvPhoneNo = findViewById(R.id.ct_account_insensitive_phone);
        tvPhoneNo.setText(mDesensitisedPhoneNo);

        // Set the brand icon with label.
        final TextView tvBrand = findViewById(R.id.ct_account_brand_view);
        tvBrand.setText(R.string.unicom_label_service_provider);
        final Drawable brand = getResources().getDrawable(R.drawable.unicom_account_brand_logo);
        tvBrand.setCompoundDrawablesWithIntrinsicBounds(brand, null, null, null);

        // Set the click listener of login button
        setAction(R.id.ct_account_login_btn, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final CheckBox checkBox = findViewById(R.id.ct_auth_privacy_checkbox);
                // The box is read at click time, so a state set later by the model or by the
                // dialog is honoured.
                if (checkBox.isChecked()) {
                    doLogin();
                } else {
                    final LoginUiModel model = mUiModel;
                    // On agreement, login runs and the box is ticked so the next tap skips this
                    // dialog.
                    PrivacyPromptDialog dialog = new PrivacyPromptDialog(CuLoginActivity.this, model) {
                        @Override
                        public void onAgreePrivacyProtocol() {
                            CuLoginActivity.this.doLogin();

                            checkBox.setChecked(true);
                        }

                        @Override
                        public void onPrivacySpanClicked(Activity activity, PrivacySpannableHolder.Privacy privacy) {
                            CuLoginActivity.this.onPrivacyClicked(privacy);
                        }
                    };
                    dialog.show();
                }
            }
        });

        initPrivacyText();

        // Support extend views.
        final ViewGroup root = (ViewGroup) getWindow().getDecorView();
        // Extend views are attached before the checkbox state is applied and before the extra
        // handler runs.
        ViewExtender.extend(root, mUiModel.extendViewHolders());

        // Set privacy checkbox checked status after all widgets be setup
        CheckBox cbCheckBox = findViewById(R.id.ct_auth_privacy_checkbox);
        cbCheckBox.setChecked(mUiModel.privacyChecked());

        // Provide an extra handler for other business if needed.
        LoginContext.get().extraLoginHandler().apply(this);
    }

    /**
     * Restores the login button and hides the spinner, reversing onLoginStart, then reports to the
     * listener. On success the payload is mAccessCode; on any other code it is an empty string
     * with the original message.
     */
    private void onLoginFinished(AlResult<Void> result) {
        findViewById(R.id.ct_account_login_btn).setEnabled(true);
        findViewById(R.id.ct_account_login_text).setVisibility(View.VISIBLE);
        ImageView ivLoadingView = findViewById(R.id.ct_account_login_loading);
        ivLoadingView.clearAnimation();
        ivLoadingView.setVisibility(View.GONE);

        long code = result.code();
        // With no listener, only a toast is shown, but the finish check below still runs.
        if (null == mLoginListener) {
            Toast.makeText(this, R.string.m4399_login_error_no_login_listener, Toast.LENGTH_SHORT).show();
        } else if (code == CODE_SUCCESS) {
            // The message is replaced by "success" and only the code is kept from the incoming
            // result.
            mLoginListener.onFinished(new AlResult<>(
                    result.code(), true, "success", mAccessCode));
        } else {
            mLoginListener.onFinished(new AlResult<>(result.code(), false, result.message(), ""));
        }

        // Close activity if login successful(0), other login way chosen(80201),
        // or CuLoginActivity be closed(80200).
        if (code == CODE_SUCCESS || code == 80201 || code == 80200
                || mUiModel.noExtendView() && !useOtherLoginBtn()) {
            // Because && binds tighter than ||, any code also closes the screen when the model has
            // no extend views and the other-login button is hidden; for example, code 1 with
            // noExtendView() true and that button GONE leads to finish().
            finish();
        }
    }

    /**
     * Disables the button so it cannot be tapped again while the spinner runs.
     */
    private void onLoginStart() {
        findViewById(R.id.ct_account_login_btn).setEnabled(false);
        findViewById(R.id.ct_account_login_text).setVisibility(View.GONE);

        ImageView ivLoadingView = findViewById(R.id.ct_account_login_loading);
        ivLoadingView.setVisibility(View.VISIBLE);

        // The animation keeps running until onLoginFinished clears it.
        ivLoadingView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ct_account_rotate_anim_iv));
    }

    private void onPrivacyClicked(PrivacySpannableHolder.Privacy privacy) {
        HtmlFragment.Creator()
                .url(privacy.url())
                .title(privacy.name())
                .start(this, OperateActivity.class);
    }

    /**
     * Views missing from a custom layout are ignored rather than throwing.
     */
    private void setAction(int resId, View.OnClickListener clickListener) {
        View actionView = findViewById(resId);
        if (null != actionView) {
            actionView.setClickable(true);
            actionView.setFocusable(true);
            actionView.setOnClickListener(clickListener);
        }
    }

    /**
     * Checked live on each call, unlike the flag cached by CtUiAssemble.
     */
    private boolean useOtherLoginBtn() {
        View otherLoginBtn = findViewById(R.id.ct_account_other_login_way);
        return otherLoginBtn != null && otherLoginBtn.getVisibility() == View.VISIBLE;
    }

    /**
     * The model's finish animations are applied each time finish() runs, including finishes
     * started by the system back path.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(mUiModel.finishEnterAnimation(), mUiModel.finishExitAnimation());
    }

    /**
     * Both the system back key and the navigation return button end here, reporting code 80200
     * after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        onLoginFinished(new AlResult<>(CODE_CANCEL, false, R.string.unicom_message_80200));
    }

    /**
     * Order matters: iniModel supplies mUiModel, which setContentView and initView both read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iniModel();
        // Set the content layout of the activity
        setContentView(mUiModel.loginActivityLayout());
        // Initialize UI and listeners.
        initView();
    }
}
