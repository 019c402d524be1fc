/*
 * Assembles the one-tap login page configuration. preBuild reads the login layout into the
 * attribute holders, then copies their values into an AuthPage.Builder in a fixed series of steps.
 * extendView later adjusts the shown activity and returns that same builder. The underscore
 * methods read the holders, so preBuild's parse call must come before them. The privacy page title
 * is read from a second layout inside _privacyActivity, and the login click listener shows and
 * hides a CmProgressDialog using the parsed loading image.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.LoginUiModel;
import cn.m4399.operate.account.onekey.api.PrivacySpannableHolder;
import cn.m4399.operate.account.onekey.cm.CmLoginImpl;
import cn.m4399.operate.account.onekey.component.ViewExtender;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

import q.Closer;

import z.AuthPage;
import z.LoginListener;

public class CmUiAssemble {
    /**
     * Attribute holders shared between preBuild, which fills them, and extendView, which reads the
     * button container's margin and height.
     */
    final CmPhoneText phoneText = new CmPhoneText();
    final CmLoginBtnContainer loginBtnContainer = new CmLoginBtnContainer();
    final CmLoginBtn loginBtn = new CmLoginBtn();

    final CmPrivacyCheckBox privacyCheckBox = new CmPrivacyCheckBox();
    final CmPrivacyEntry privacyEntry = new CmPrivacyEntry();
    final CmPrivacyActivity privacyActivity = new CmPrivacyActivity();
    final CmProgressImage loginProgress = new CmProgressImage();

    private final CmXmlParser authXp = new CmXmlParser();
    private final AuthPage.Builder builder = new AuthPage.Builder();

    /**
     * CmXmlParser.parse receives the login layout and six of the holders; privacyActivity is left
     * out because it scans its own layout.
     */
    public void preBuild(LoginUiModel data) {
        authXp.parse(
                data.loginActivityLayout(),

                phoneText,
                loginBtnContainer,
                loginBtn,
                loginProgress,

                privacyCheckBox,
                privacyEntry
        );

        builder.customLayout = true;
        builder.setDefaults();
        builder.clearViews();

        builder.setLayout(R.layout.umcsdk_auth_layout_4399);
        builder.finishBuild();

        _phoneText(builder);
        _loginBtn(builder);

        _loginProgress(builder);

        _privacyEntry(builder, data.privacyChecked(), data.privacySpannableHolder());
        _privacyActivity(builder, data.privacyContentActivityLayout());
    }

    void _loginBtn(AuthPage.Builder builder) {
        builder.setLoginTextColor(loginBtn.textColor);
        builder.setLoginBgResName(loginBtnContainer.bgResName);
        builder.setLoginText(loginBtn.text, loginBtn.textColor, loginBtn.textSize);
        builder.setLoginMarginTop(loginBtnContainer.marginTop);
        builder.setLoginTopOffset(loginBtnContainer.marginTop);
        builder.setLoginHeight(loginBtnContainer.height);
        // Horizontal margins add the container's value and the label's value, so the parse
        // defaults of 20 and 10 give 30 per side.
        builder.setLoginMargins(
                loginBtnContainer.marginLeft + loginBtn.marginLeft,
                loginBtnContainer.marginRight + loginBtn.marginRight);
    }

    void _loginProgress(AuthPage.Builder builder) {
        // The dialog reference lives in this listener, so a complete call without a prior start
        // does nothing.
        builder.setLoginClickListener(new LoginListener() {
            CmProgressDialog progress;

            @Override
            public void onLoginClickStart(Context context, JSONObject response) {
                // show login loading
                progress = new CmProgressDialog(context, loginProgress.drawable);
                progress.show();
            }

            @Override
            public void onLoginClickComplete(Context context, JSONObject response) {
                // dismiss login loading
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                    progress = null;
                }
            }
        });
    }

    void _phoneText(AuthPage.Builder builder) {
        builder.setPhoneTextSize(phoneText.textSize);
        builder.setPhoneTextColor(phoneText.textColor);
        builder.setPhoneMarginTop(phoneText.marginTop);
        builder.setPhoneTopOffset(phoneText.marginTop);
    }

    void _privacyActivity(AuthPage.Builder builder, int privacyActivityLayoutId) {
        privacyActivity.parse(privacyActivityLayoutId);
        builder.setTitleLayout(R.layout.umcsdk_title_layout);

        builder.setTitleTextSize(privacyActivity.titleTvSize);
        builder.setTitleTextColor(privacyActivity.titleTvColor);
    }

    void _privacyEntry(AuthPage.Builder builder, boolean privacyChecked, PrivacySpannableHolder holder) {
        builder.setCheckedImage(privacyCheckBox.imgChecked);
        builder.setUncheckedImage(privacyCheckBox.imgUnchecked);
        builder.setCheckboxImages(privacyCheckBox.imgChecked, privacyCheckBox.imgUnchecked);

        builder.setPrivacyChecked(privacyChecked);

        // Must run before the text and colors below are read, since it sets the text, the clause
        // list and the operator and app colors.
        privacyEntry.withPrivacy(holder);
        // Only the first four privacy clauses are passed; missing ones are sent as empty name and
        // link strings.
        builder.setPrivacyText(privacyEntry.text,
                privacyEntry.privacyText(0), privacyEntry.privacyHref(0),
                privacyEntry.privacyText(1), privacyEntry.privacyHref(1),
                privacyEntry.privacyText(2), privacyEntry.privacyHref(2),
                privacyEntry.privacyText(3), privacyEntry.privacyHref(3));

        builder.setPrivacyTextStyle(privacyEntry.textSize, privacyEntry.textColor, privacyEntry.opColor());
        builder.setPrivacyLinkStyle(privacyEntry.textColor, privacyEntry.apColor());

        builder.setPrivacyCheckboxFirst();
        builder.setPrivacyTextFirst();
        builder.setPrivacyLinkDefault();
        builder.setPrivacyUncheckedToast(Res.getString(R.string.cmsdk_privacy_unchecked_toast));
        builder.setPrivacyEnd();
    }

    /**
     * Returns the builder configured by preBuild, which must have run first so that the container
     * margin uses the parsed button position.
     */
    public AuthPage.Builder extendView(Activity a, LoginUiModel info) {
        ViewGroup container = (ViewGroup) a.findViewById(R.id.ct_account_extend_view_container);
        if (null != container) {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            // Only margin-capable layout params are changed; any other kind leaves the container
            // where the layout put it.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
                // The int sum selects the int overload of dp2px, which truncates. Example:
                // marginTop 228 and height 42 give 294 dp, or 882 pixels at density 3.0, which
                // places the extra views 24 dp below the login button.
                mlp.topMargin = CmUiSize.dp2px(24 + loginBtnContainer.marginTop + loginBtnContainer.height);
                container.setLayoutParams(mlp);
            }
        }

        View close = a.findViewById(R.id.ct_account_nav_return);
        if (null != close) {
            close.setClickable(true);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CmLoginImpl.authHelper();
                    Closer.closeAuthPage();
                }
            });
        }

        ViewExtender.extend(container, info.extendViewHolders());
        return builder;
    }
}
