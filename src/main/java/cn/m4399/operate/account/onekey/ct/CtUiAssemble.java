/*
 * Builds the two configuration objects that the auth SDK (AuthPageConfig, AuthViewConfig) uses to
 * draw its own login page from this module's layouts and LoginUiModel. page() maps layout and view
 * ids plus transition animations. view() inflates the same login layout only to inspect it, then
 * sets the app logo, the clickable privacy text and one shared click listener for the login button
 * and extend views. view() also records in useOtherLoginBtn whether the layout shows the
 * other-login button, so it must run before that flag is read.
 */
package cn.m4399.operate.account.onekey.ct;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.LoginUiModel;
import cn.m4399.operate.account.onekey.api.PrivacySpannableHolder;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.account.onekey.main.PrivacyStringBuilder;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.ArrayList;

/**
 * Assemble UI, UI listeners, and config builder.
 */
class CtUiAssemble {
    /**
     * Filled lazily by mnc(); stays null until a logo fallback is needed.
     */
    private MNC mnc;
    private final LayoutInflater inflater;

    // Internal status. If use other login button, then be true.
    boolean useOtherLoginBtn;

    /**
     * The inflater is used only by view() to inflate the login layout for inspection; nothing
     * inflated here is attached to a window.
     */
    CtUiAssemble(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Reads MNC.current() on the first call only and reuses it afterwards, so a later change of
     * the current MNC is not seen by this instance.
     */
    private MNC mnc() {
        // Cache
        if (null == mnc) {
            mnc = MNC.current();
        }

        return mnc;
    }

    /**
     * Opens the privacy document's url in an HtmlFragment hosted by OperateActivity, with the
     * document name as the page title.
     */
    private void onPrivacyClicked(Activity activity, PrivacySpannableHolder.Privacy privacy) {
        HtmlFragment.Creator().url(privacy.url()).title(privacy.name())
                .start(activity, OperateActivity.class);
    }

    /**
     * Chooses the logo in this order: the model's logo, else whatever drawable the layout already
     * has, else the MNC default. For example, with appLogo() == 0 and an android:src set in the
     * layout, it returns without calling setLogoView, so the layout's own image is left in place.
     */
    private void withAppLogo(
            AuthViewConfig.Builder builder, LoginUiModel model, ViewGroup root
    ) {
        // The view comes from the inflated copy, so its layout params reflect the XML, not a
        // measured on-screen size.
        ImageView appLogoView = root.findViewById(R.id.ct_account_app_logo);
        ViewGroup.LayoutParams layoutParams = appLogoView.getLayoutParams();
        int logo;
        if (model.appLogo() != 0) {
            logo = model.appLogo();
        } else if (null != appLogoView.getDrawable()) {
            return;
        } else {
            logo = mnc().defaultAppLogo();
        }
        // Passes the XML width and height, which may be MATCH_PARENT or WRAP_CONTENT constants, so
        // the logo keeps the size declared in the layout.
        builder.setLogoView(R.id.ct_account_app_logo, logo, layoutParams.width,
                layoutParams.height, false, 0);
    }

    /**
     * Registers the login button and up to three extend views with one SDK listener that routes
     * each click by view id.
     */
    private void withExtentView(final AuthViewConfig.Builder builder, final LoginUiModel model) {
        final LoginUiModel.ExtendViewHolder[] holders = model.extendViewHolders();

        final ArrayList<Integer> views = new ArrayList<>();

        // Login look like any other button.
        views.add(R.id.ct_account_login_btn);

        if (null != holders) {
            // Only the first three holders are registered and null entries are skipped; with five
            // holders where index 1 is null, the list becomes login button, holder 0, holder 2.
            for (int i = 0; i < 3 && i < holders.length; i++) {
                LoginUiModel.ExtendViewHolder holder = holders[i];
                if (null == holder) {
                    continue;
                }
                views.add(holder.view);
            }
        }

        builder.setViewClickListener(views, new OnViewClickListener() {
            @Override
            public void onClick(View view, UiHandler handler) {
                // Ids are compared, so an extend view that reuses the login button's id is handled
                // as the login button.
                int vId = view.getId();
                if (vId == R.id.ct_account_login_btn) {
                    // if check box is not checked, then show dialog.
                    CheckBox checkBox = (CheckBox) handler.findViewById(R.id.ct_auth_privacy_checkbox);
                    // Calling continueExecution lets the SDK proceed with its login; when the box
                    // is unchecked the SDK is not told to continue here.
                    if (checkBox.isChecked()) {
                        // continue flow
                        handler.continueExecution();
                    } else {
                        // show privacy dialog
                        Activity activity = (Activity) view.getContext();
                        // If the host activity is finishing or otherwise invalid, the click
                        // returns without continuing the flow and without showing a dialog.
                        if (!AlChecker.isActivityValid(activity)) {
                            return;
                        }
                        // Agreeing in the dialog both continues the flow and ticks the box, so the
                        // next tap on the login button skips the dialog.
                        PrivacyPromptDialog dialog = new PrivacyPromptDialog(activity, model) {
                            @Override
                            public void onAgreePrivacyProtocol() {
                                // continue flow
                                handler.continueExecution();

                                // switch the login policy
                                checkBox.setChecked(true);
                            }

                            @Override
                            public void onPrivacySpanClicked(Activity activity,
                                    PrivacySpannableHolder.Privacy privacy) {
                                CtUiAssemble.this.onPrivacyClicked(activity, privacy);
                            }
                        };
                        dialog.show();
                    }
                } else if (null != holders) {
                    // The first holder whose view id matches receives the click and the loop
                    // stops; only views registered above can reach this branch.
                    for (LoginUiModel.ExtendViewHolder holder : holders) {
                        if (vId != holder.view) {
                            continue;
                        }
                        holder.listener.onClick(view);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Builds the clickable privacy text from the model and hands it to the SDK for the privacy
     * text view.
     */
    private void withPrivacySpans(AuthViewConfig.Builder builder, final LoginUiModel model) {
        final PrivacyStringBuilder psb = new PrivacyStringBuilder() {
            @Override
            public Activity getActivity(View widget) {
                // Returns null when the span's view is not hosted directly by an Activity, for
                // example when its context is a wrapper.
                if (widget.getContext() instanceof Activity) {
                    return (Activity) widget.getContext();
                }
                return null;
            }

            @Override
            protected void onPrivacySpanClicked(Activity activity, PrivacySpannableHolder.Privacy privacy) {
                CtUiAssemble.this.onPrivacyClicked(activity, privacy);
            }
        };
        SpannableStringBuilder sb = psb.build(model);
        builder.setPrivacyTextView(R.id.ct_auth_privacy_text, sb);

        // The privacy content of terms can be shown in Android Webview, set Webview's title bar.
        builder.setPrivacyWebviewActivity(
                R.id.ct_account_webview_nav_layout, R.id.ct_account_webview_title);
    }

    /**
     * Maps the model's layouts and this module's view ids into the SDK page config;
     * setAuthActivityViewIds takes its ids by position, so each id must stay in its slot.
     */
    AuthPageConfig page(LoginUiModel model) {
        // 1. Build page config
        AuthPageConfig.Builder pageLayoutBuilder = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(model.loginActivityLayout())
                .setAuthActivityViewIds(
                        // Navigation bar.
                        R.id.ct_account_nav_return,
                        // Highlight phone.
                        R.id.ct_account_insensitive_phone,
                        // Service provider's brand view.
                        R.id.ct_account_brand_view,
                        // Login button.
                        R.id.ct_account_login_btn,
                        // The loading icon.
                        R.id.ct_account_login_loading,
                        // The text view in login button.
                        R.id.ct_account_login_text,
                        // Other login way button.
                        R.id.ct_account_other_login_way,
                        // The checkbox for privacy protocol.
                        R.id.ct_auth_privacy_checkbox,
                        // Text view for privacy protocols.
                        R.id.ct_auth_privacy_text)
                // Privacy protocol prompt dialog.
                .setPrivacyDialogLayoutId(model.privacyConfirmDialogLayout())
                .setPrivacyDialogViewIds(
                        R.id.ct_account_dialog_privacy,
                        R.id.ct_account_dialog_cancel,
                        R.id.ct_account_dialog_confirm)
                // Webview for privacy content.
                .setWebviewActivityLayoutId(model.privacyContentActivityLayout())
                .setWebviewActivityViewIds(
                        R.id.ct_account_webview_return,
                        R.id.ct_account_progressbar_gradient,
                        R.id.ct_account_webview);

        // Set animation.
        pageLayoutBuilder.setStartActivityTransition(
                model.startEnterAnimation(), model.startExitAnimation())
                .setFinishActivityTransition(
                        model.finishEnterAnimation(), model.finishExitAnimation());

        // The start and finish transitions come straight from the model.
        return pageLayoutBuilder.build();
    }

    /**
     * Must be called for useOtherLoginBtn to be set; this method only ever sets it to true and
     * never back to false.
     */
    public AuthViewConfig view(LoginUiModel model) {
        // Use the layout directly
        ViewGroup root = (ViewGroup) inflater.inflate(model.loginActivityLayout(), null);
        // The helpers below all write into this one builder, and build() is called only after all
        // three have run.
        AuthViewConfig.Builder viewBuilder = new AuthViewConfig.Builder();

        withAppLogo(viewBuilder, model, root);
        withPrivacySpans(viewBuilder, model);
        withExtentView(viewBuilder, model);

        View otherLoginBtn = root.findViewById(R.id.ct_account_other_login_way);
        // A missing view or one that is INVISIBLE or GONE leaves the flag unchanged.
        if (otherLoginBtn != null && otherLoginBtn.getVisibility() == View.VISIBLE) {
            useOtherLoginBtn = true;
        }

        return viewBuilder.build();
    }
}
