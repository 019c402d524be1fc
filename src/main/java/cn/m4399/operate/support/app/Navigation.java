package cn.m4399.operate.support.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.R;

/**
 * Delegate to control the navigation bar, including
 * rendering the titles and implementing the back button action.
 *
 */
public class Navigation {
    /**
     * Show the navigation bar inside the HTML body.
     */
    public static final int NAVIGATION_INSIDE = 1;

    /**
     * Show the navigation bar at the native end, when the HTML design does not have a navigation bar.
     */
    public static final int NAVIGATION_OUTSIDE = 0;

    /**
     * No navigation bar.
     */
    public static final int NAVIGATION_NONE = 2;

    /**
     * The bar view. Every method below assumes it was found.
     */
    private final ViewGroup mRoot;

    public Navigation(View parent) {
        mRoot = (ViewGroup) parent.findViewById(R.id.m4399_navigation_bar);
    }

    /**
     * A ViewStub can inflate only once and leaves the hierarchy, so a bar supports one tools
     * layout.
     */
    private View inflateToolsLayout(int layoutRes) {
        ViewStub viewStub = (ViewStub) mRoot.findViewById(R.id.m4399_nav_tools_container);
        viewStub.setLayoutResource(layoutRes);
        return viewStub.inflate();
    }

    /**
     * To listen for click events on the back button on the navigation bar.
     *
     * @param listener The [OnClickListener].
     * @return The navigation bar object.
     */
    public Navigation backAction(View.OnClickListener listener) {
        // A view holds one click listener, so repeated calls from onPageFinished replace it rather
        // than stack.
        mRoot.findViewById(R.id.m4399_nav_return).setOnClickListener(listener);
        return this;
    }

    /**
     * Show the close button of the navigation bar and listen for its clicks.
     *
     * @param listener The [OnClickListener].
     * @return The navigation bar object.
     */
    public Navigation closeAction(View.OnClickListener listener) {
        final View view = mRoot.findViewById(R.id.m4399_nav_close);
        // Stays visible through later backAction calls. Only noCloseAction hides it again.
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(listener);
        return this;
    }

    /**
     * Not to show close action button.
     *
     * @return The navigation bar object.
     */
    public Navigation noCloseAction() {
        final View view = mRoot.findViewById(R.id.m4399_nav_close);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        return this;
    }

    public Navigation title(Object val) {
        final TextView tvTitle = (TextView) mRoot.findViewById(R.id.m4399_nav_title);
        // An Integer is treated as a string resource id. Values that are neither Integer nor
        // String are ignored.
        if (val instanceof Integer) {
            tvTitle.setText((int) val);
        } else if (val instanceof String) {
            tvTitle.setText(String.valueOf(val));
        }
        return this;
    }

    public Navigation toolsLayout(int layoutId, View.OnClickListener listener) {
        View toolMenu = inflateToolsLayout(layoutId);
        toolMenu.setOnClickListener(listener);
        return this;
    }

    public Navigation toolsLayout(int res, ToolItem... tools) {
        View toolMenu = inflateToolsLayout(res);
        for (ToolItem tool : tools) {
            // Ids not present in the inflated layout are skipped.
            View view = toolMenu.findViewById(tool.id);
            if (view != null) {
                view.setOnClickListener(tool.listener);
            }
        }
        return this;
    }

    public void useNavigation(boolean use) {
        // Hides or shows the whole bar, not single buttons.
        mRoot.setVisibility(use ? View.VISIBLE : View.GONE);
    }

    public static class ToolItem {
        final int id;
        final View.OnClickListener listener;

        public ToolItem(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    static class Dummy extends Navigation {
        /**
         * Dummy Navigation bar, using when not attach a navigation bar.
         */
        public Dummy(Context context) {
            super(newParent(context));
        }

        /**
         * A detached layout carrying the bar id, so the base constructor's lookup matches it and
         * mRoot is non-null.
         */
        private static ViewGroup newParent(Context context) {
            final RelativeLayout layout = new RelativeLayout(context);
            layout.setId(R.id.m4399_navigation_bar);
            return layout;
        }

        @Override
        public Navigation backAction(View.OnClickListener listener) {
            return this;
        }

        @Override
        public Navigation closeAction(View.OnClickListener listener) {
            return this;
        }

        @Override
        public Navigation noCloseAction() {
            return this;
        }
    }
}
