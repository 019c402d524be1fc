/*
 * Hosts an AlWebView either as a dialog fragment or inside an AbsActivity. Creator packs the entry
 * URL, progress style, navigation style and title into an argument Bundle, then creates, adds,
 * replaces, shows or launches the fragment. onCreate reads the arguments through initModel,
 * initView builds the navigation bar and the web clients, and onViewCreated starts loading with
 * the subclass interceptors. Load errors swap the web view for a retry view. Back and close
 * buttons go through onHostBackPressed, and onDestroy destroys the native WebView.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.webview.AlWebClient;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class HtmlFragment extends AbsFragment implements UrlErrorHandler {
    /**
     * Argument keys shared with Creator: an int navigation style and a String entry URL.
     */
    static final String KEY_NAVIGATION_STYLE = "HtmlFragment.KEY_NAVIGATION";
    static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";

    protected AlWebView mWebView;
    protected FileChooseWebChromeClient mWebChromeClient;
    protected String mEntryUrl;
    protected View mViewError;
    protected Navigation mNavigation;
    /**
     * Read from the arguments with a default of 0 and passed to the web view in initView.
     */
    protected int mProgressStyle;

    /**
     * Each call starts a fresh Bundle with HtmlFragment as the fragment class.
     */
    public static Creator Creator() {
        return new Creator();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initModel();
        setStyle(STYLE_NORMAL, AlContext.activityTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Adding animation for dialog, and it also disables canceling when back is pressed.
        dialog.setCancelable(false);
        // The window is null-checked before the animation is set.
        Window win = dialog.getWindow();
        if (win != null) {
            win.setWindowAnimations(AlContext.options().dialogAnim);
        }

        return dialog;
    }

    @Override
    protected boolean initModel() {
        // When the provider is not ready the arguments are not read, so mEntryUrl stays null and
        // mProgressStyle stays 0.
        if (!OperateProvider.get().isReady()) {
            return false;
        }

        Bundle args = getArguments();
        if (args != null) {
            mProgressStyle = args.getInt("HtmlFragment.kEY_PROGRESS_STYLE", 0);
            // A missing URL key yields "".
            mEntryUrl = args.getString(KEY_ENTRY_URL, "");
        }
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_support_fragment_html;
    }

    @Override
    protected void initView() {
        // Navigation is built first because the web client callbacks below use mNavigation.
        mNavigation = newNavigation();

        mWebView = (AlWebView) findViewById(R.id.m4399_webview_parent);
        mWebView.setProgressStyle(mProgressStyle);
        mWebView.setWebViewClient(new AlWebClient(getContext(), mWebView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Buttons are rebound after every finished page: if history allows going back,
                // back goes back and close leaves the host; otherwise back leaves the host.
                if (mWebView.allowGoBack(url)) {
                    // Render the back button & close button on navigation bar after loading page.
                    mNavigation.backAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mWebView.goBack();
                        }
                    }).closeAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onHostBackPressed();
                        }
                    });
                } else {
                    onCannotGoBack();
                }

                super.onPageFinished(view, url);
            }
        });
        // The chrome client is kept in a field so onActivityResult can forward file-chooser
        // results to it.
        mWebChromeClient = new FileChooseWebChromeClient(this, mWebView);
        mWebView.setWebChromeClient(mWebChromeClient);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loading starts only here, after initView has set both clients; this fragment is the
        // error handler.
        mWebView.loadUrl(mEntryUrl, this, newInterceptors());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded, whatever its request code.
        mWebChromeClient.onActivityResult(requestCode, resultCode, data);
    }

    private Navigation newNavigation() {
        // Without arguments the style is NONE; with arguments but no style key it is OUTSIDE, so a
        // Creator given only url() yields OUTSIDE.
        int style = getArguments() != null ? getArguments().getInt(KEY_NAVIGATION_STYLE,
                Navigation.NAVIGATION_OUTSIDE) : Navigation.NAVIGATION_NONE;
        boolean inside = (style == Navigation.NAVIGATION_OUTSIDE
                || style == Navigation.NAVIGATION_INSIDE);
        if (!inside) {
            // Dummy overrides backAction, closeAction and noCloseAction as no-ops, so the code
            // above can call mNavigation without checking the style.
            return new Navigation.Dummy(getContext());
        }

        // Inflate navigation layout
        final int stubId = style == Navigation.NAVIGATION_INSIDE
                ? R.id.m4399_webview_stub_inside_nav : R.id.m4399_webview_stub_outside_nav;
        ((ViewStub) findViewById(stubId)).inflate();

        // Navigation looks up the bar by its id inside the root view.
        Navigation navigation = new Navigation(mRootView);

        // Only show default title if outside style.
        final String title = getTitle();
        // The title appears only for the outside style and only when it is non-empty.
        if (style == Navigation.NAVIGATION_OUTSIDE && !TextUtils.isEmpty(title)) {
            navigation.title(title);
        }
        return navigation;
    }

    private void onCannotGoBack() {
        // Render a button to close the dialog if can not goBack.
        mNavigation.backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHostBackPressed();
            }
        });
    }

    /**
     * Replaces the client set in initView with the same back and close logic. It also reports
     * AlResult.OK to the listener on every page start. It does nothing if called before initView
     * or with a null listener.
     */
    protected void setHtmlWebViewClient(final AlListener<Void> listener) {
        if (mWebView != null && listener != null) {
            mWebView.setWebViewClient(new AlWebClient(getContext(), mWebView) {
                         public void onPageFinished(WebView view, String url) {
                             if (mWebView.allowGoBack(url)) {
                                 // Render the back button & close button on navigation bar after loading page.
                                 mNavigation.backAction(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         mWebView.goBack();
                                     }
                                 }).closeAction(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         onHostBackPressed();
                                     }
                                 });
                             } else {
                                onCannotGoBack();
                             }

                             super.onPageFinished(view, url);
                         }

                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            listener.onFinished(AlResult.OK);
                        }
                    }
            );
        }
    }

    @Override
    public void onUrlError(String url, String description) {
        // Make the view showing a soft 'NETWORK ERROR' if load abnormal.
        if (mViewError == null) {
            // A ViewStub inflates only once, so the inflated view is cached and reused on later
            // errors.
            mViewError = ((ViewStub) findViewById(R.id.m4399_webview_stub_error_view)).inflate();
        }

        mViewError.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);

        // Can not go back on error url.
        onCannotGoBack();

        // Retry to load url while error.
        mViewError.findViewById(R.id.m4399_webview_error_view_container)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When a loading exception occurs; click the retry action to reload the page.
                        mWebView.setVisibility(View.VISIBLE);
                        mViewError.setVisibility(View.GONE);
                        // Retry always reloads the entry URL, not the URL that failed.
                        mWebView.reloadUrl(mEntryUrl);
                    }
                });

        // Go to the settings page of the phone
        mViewError.findViewById(R.id.m4399_webview_error_view_header)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The settings screen is started through the fragment.
                        HtmlFragment.this.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Dismiss the dialog if shown as one, otherwise pass the back press to the hosting activity.
     */
    protected void onHostBackPressed() {
        // A non-null dialog means the fragment is shown as a dialog, so it is dismissed; otherwise
        // the back press goes to the hosting activity.
        if (getDialog() != null) {
            dismiss();
        } else {
            onActivityBackPressed();
        }
    }

    /**
     * Other interceptors need to be added.
     *
     * @return The array of url interceptors.
     */
    protected UrlInterceptor[] newInterceptors() {
        // Empty by default; subclasses override this to add interceptors.
        return new UrlInterceptor[]{};
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached error view belongs to the destroyed hierarchy; clearing it makes the next
        // onUrlError inflate the stub in the new view.
        mViewError = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null-checked because initView may never have run.
        if (mWebView != null) {
            final WebView webView = (WebView) mWebView.findViewById(R.id.m4399_native_webview);
            if (webView != null) {
                webView.destroy();
            }
        }
    }

    public static class Creator {
        protected final Bundle args;
        protected Class<? extends HtmlFragment> clazz;

        /**
         * Reached only through the static Creator() factory or a subclass.
         */
        protected Creator() {
            clazz = HtmlFragment.class;
            args = new Bundle();
        }

        public Creator clazz(Class<? extends HtmlFragment> clazz) {
            this.clazz = clazz;
            return this;
        }

        public Creator url(String val) {
            args.putString(HtmlFragment.KEY_ENTRY_URL, val);
            return this;
        }

        public Creator progress(int val) {
            args.putInt("HtmlFragment.kEY_PROGRESS_STYLE", val);
            return this;
        }

        public Creator navigation(int style) {
            args.putInt(HtmlFragment.KEY_NAVIGATION_STYLE, style);
            return this;
        }

        public Creator title(String text) {
            // Both title overloads use the same key, so a later call replaces an earlier one.
            args.putString("AbsFragment.KEY_FRAGMENT_TITLE", text);
            return this;
        }

        public Creator title(Integer resId) {
            args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", resId);
            return this;
        }

        public AbsFragment create() {
            return AbsFragment.create(clazz, args);
        }

        public void add(FragmentActivity activity) {
            // add and replace do nothing when the activity is not an AbsActivity.
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = create();
                ((AbsActivity) activity).addFragment(fragment);
            }
        }

        public void replace(FragmentActivity activity, boolean addToBackStack) {
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = create();
                ((AbsActivity) activity).replaceFragment(fragment, addToBackStack);
            }
        }

        /**
         * Show the HTML container as a {@link DialogFragment} into an Activity.
         *
         * @param activity The current activity to attach {@link DialogFragment}.
         * @see Creator#start(Activity, int, Class)
         */
        public void show(FragmentActivity activity) {
            // The fragment class name is used as the fragment tag.
            create().show(activity.getSupportFragmentManager(), clazz.getName());
        }

        /**
         * Start the HTML container in the given activity class with a full-screen theme.
         *
         * @param act        The calling Activity.
         * @param container  The activity class hosting the fragment.
         */
        public void start(Activity act, Class<? extends AbsActivity> container) {
            start(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen, container);
        }

        /**
         * Start the HTML container in the given activity class with the specified theme.
         *
         * @param act        The calling Activity.
         * @param theme      The theme appearance to show the fragment.
         * @param clazz      The activity class hosting the fragment.
         */
        public void start(Activity act, int theme, Class<? extends AbsActivity> clazz) {
            // this.clazz is the fragment class; the clazz parameter is the host activity class.
            AbsActivity.Launcher(act, clazz).fragment(this.clazz).theme(theme).args(args).start();
        }
    }
}
