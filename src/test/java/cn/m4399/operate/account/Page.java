/*
 * Acts as the web page the SDK shows in the top activity under Robolectric. find locates the
 * WebView by walking the view tree, url reads what it last loaded, and authorize, call and
 * navigate produce what a page would do next. navigate hands a URL straight to the WebView's own
 * WebViewClient, so the SDK decides what the navigation means. call invokes a JavaScript-bridge
 * object by reflection. Both settle the host afterwards so the SDK's reaction has run before the
 * caller looks.
 */
package cn.m4399.operate.account;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.operate.samples.Host;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does what a web page shown by the SDK would do under a real WebView: the page in the top
 * activity navigates to a URL (the SDK's WebViewClient sees it first).
 */
public final class Page {
    private Page() {
    }

    public static WebView find(Host host) {
        // Only the top activity's own window is searched, starting from its decor view.
        WebView view = find(host.top().getWindow().getDecorView());
        if (view == null) {
            // The screen dump in the message shows what was on screen instead of a web page.
            throw new IllegalStateException("no web page on screen:\n" + host.screen());
        }
        return view;
    }

    /**
     * Searches depth-first in child order, so the first WebView found wins; returns null if there
     * is none under this view.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The URL the page on screen loaded. */
    public static String url(Host host) {
        // Null when nothing has been loaded, which Player.onLoginPage reads as the page not being
        // ready.
        return shadowOf(find(host)).getLastLoadedUrl();
    }

    /** The login page sends the browser to its redirect_uri with the authorization code. */
    public static void authorize(Host host, String code) {
        // For example, a page loaded with redirect_uri=R and the code 'frank' navigates to
        // R?code=frank; the code is percent-encoded, while redirect_uri is used as Uri decodes it.
        String redirect = Uri.parse(url(host)).getQueryParameter("redirect_uri");
        navigate(host, redirect + "?code=" + Uri.encode(code));
    }

    /** The page calls a method of the object the SDK gave it under the bridge name. */
    public static void call(Host host, String bridge, String method, Object... args) {
        Object target = shadowOf(find(host)).getJavascriptInterface(bridge);
        // The first public method with the right name and argument count is used, so overloads of
        // the same arity are not told apart by type.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.invoke(target, args);
                } catch (Exception e) {
                    // A failure inside the bridge method arrives wrapped by reflection and is
                    // rethrown here unchecked.
                    throw new IllegalStateException(e);
                }
                host.settle();
                return;
            }
        }
        throw new IllegalArgumentException("no " + bridge + "." + method);
    }

    public static void navigate(Host host, String url) {
        WebView view = find(host);
        // Calling shouldOverrideUrlLoading directly, rather than loadUrl, is how a link followed
        // by the page reaches the SDK's client; its return value is ignored.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        host.settle();
    }
}
