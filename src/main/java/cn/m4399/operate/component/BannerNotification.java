/*
 * Shows one content view at a time as a floating panel window over the game activity. Chained
 * setters configure a single shared WindowManager.LayoutParams before show. A static flag records
 * whether any banner is on screen. While it is set, show parks the banner in the shared
 * BannerNotificationQueue; dismiss clears the flag, removes the view and shows the next queued
 * banner. Countdown close buttons post one-second ticks on the button view and end in a delayed
 * dismiss, and an optional slide-in moves params.x from off-screen to its final offset. content
 * must be called before action, negativeAction and show, since these look up views inside it.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;

/**
 * A floating banner shown over the game activity. Banners shown while another
 * one is visible are queued and shown when it is dismissed.
 */
public class BannerNotification {
    /**
     * Per-instance visibility, set only after addView succeeds and cleared by dismiss; dismiss
     * returns at once while it is false.
     */
    public boolean isShowing;
    private View contentView;
    private WindowManager wm;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    /**
     * Shared by all instances so only one banner is attached at a time; while true, show queues
     * the banner instead of attaching it.
     */
    private static boolean sHasShowingInstance;
    /**
     * Static, so the slide-in choice of the most recent show call is reused when dismiss shows the
     * next queued banner.
     */
    private static boolean isTranslate;
    private static final long NUM_COUNTDOWN_INTERVAL = 1000;
    /**
     * Upper bound and preference key for the persisted count of taps on the countdown close button
     * made with recording enabled; the count stops growing at 3.
     */
    public static final int NUM_MAX_CLOSE_COUNTER = 3;
    public static final String KEY_CLOSE_COUNTER = "KEY_CLOSE_COUNTER";
    /**
     * Set by show(long). It skips the default left margin in show, and dismiss uses it to schedule
     * a 5-second auto-dismiss when this banner comes off the queue.
     */
    public boolean isShowDelay;

    /**
     * Private, so instances come only from create. The defaults are a wrap-content window anchored
     * to the top end corner with the banner animation style.
     */
    private BannerNotification() {
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.END | Gravity.TOP;
        params.windowAnimations = R.style.m4399AnimBanner;
    }

    public static BannerNotification create() {
        return new BannerNotification();
    }

    /**
     * Slide-in loop. Starting from params.x = -width, each tick adds width/8 and re-lays out the
     * window, repeating every 20 ms until x reaches -1 or more, when it snaps to padding. Example:
     * width 800 and padding 24 give -700, -600, ..., -100, then 0, which becomes 24 after eight
     * steps. The no-argument Handler binds to the calling thread's looper, so show must run on a
     * looper thread.
     */
    private void executeHandle(final int width, final int padding) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                params.x = params.x + width / 8;
                params.x = params.x >= -1 ? padding : params.x;
                // Layout update failures are logged and the loop still decides whether to
                // continue, so one failed update does not stop the animation.
                try {
                    wm.updateViewLayout(contentView, params);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (params.x < -1) {
                    handler.postDelayed(this, 20);
                } else {
                    handler.removeCallbacks(this);
                }
            }
        }, 10);
    }

    /**
     * Attaches the listener to the child with this id; does nothing if content is unset or the id
     * is not in it.
     */
    public BannerNotification action(int id, View.OnClickListener listener) {
        if (contentView != null) {
            View view = contentView.findViewById(id);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
        return this;
    }

    /**
     * Empties the queue first, so the following dismiss finds nothing to show after this banner.
     */
    public void clearBanner() {
        BannerNotificationQueue.getInstance().clear();
        dismiss();
    }

    public BannerNotification content(View view) {
        contentView = view;
        return this;
    }

    public BannerNotification dismiss() {
        if (!isShowing) {
            return this;
        }
        // Removal errors are only logged; the shared flag is still cleared below so later banners
        // are not blocked.
        if (wm != null && contentView != null) {
            try {
                wm.removeView(contentView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sHasShowingInstance = false;
        isShowing = false;

        // Hands the slot to the next queued banner, shown with the last slide-in setting. A banner
        // queued through show(long) is closed automatically 5 seconds after it appears.
        final BannerNotification bannerNotification = BannerNotificationQueue.getInstance().poll();
        if (bannerNotification != null) {
            bannerNotification.show(isTranslate);

            if (bannerNotification.isShowDelay) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bannerNotification.isShowing) {
                            bannerNotification.dismiss();
                        }
                    }
                }, 5000);
            }
        }
        return this;
    }

    /**
     * Posts to the main looper, so the dismissal runs on the UI thread after delay milliseconds,
     * whatever thread calls this.
     */
    public BannerNotification dismiss(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delay);
        return this;
    }

    public BannerNotification gravity(int gravity) {
        params.gravity = gravity;
        return this;
    }

    /**
     * Turns the negative button into a countdown of l/1000 whole seconds that closes the banner.
     * Example: l = 5000 shows 5, then 4, 3, 2 and 1 at one-second ticks; the tick after 1
     * schedules dismiss(1000), so the banner closes 6 seconds after the call. Below 1000 ms the
     * count is 0, neither branch runs, and no auto-close happens.
     */
    public BannerNotification negativeAction(long l, final boolean recordCloseCounterEnable) {
        final TextView tvNegative = (TextView) contentView.findViewById(R.id.m4399_ope_id_banner_action_negative);
        if (tvNegative != null) {
            long secends = l / 1000;
            tvNegative.setText(Res.getString(R.string.m4399_ope_close_count, secends));
            final Runnable runnable = new Runnable() {
                private long left = secends;

                @Override
                public void run() {

                    if (left > 1) {
                        tvNegative.setText(Res.getString(R.string.m4399_ope_close_count, --left));
                        tvNegative.postDelayed(this, NUM_COUNTDOWN_INTERVAL);
                    } else if (left == 1) {
                        tvNegative.removeCallbacks(this);
                        dismiss(1000);
                    }
                }
            };
            tvNegative.postDelayed(runnable, NUM_COUNTDOWN_INTERVAL);

            tvNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With recording on, each tap adds one to the persisted close counter until it
                    // reaches NUM_MAX_CLOSE_COUNTER; the pending tick is then removed before
                    // closing.
                    if (recordCloseCounterEnable && SdkPreference.get(KEY_CLOSE_COUNTER, 0) < NUM_MAX_CLOSE_COUNTER) {
                        SdkPreference.set(KEY_CLOSE_COUNTER,
                                SdkPreference.get(KEY_CLOSE_COUNTER, 0) + 1);

                    }
                    tvNegative.removeCallbacks(runnable);
                    dismiss();
                }
            });
        }
        return this;
    }

    /**
     * Same countdown with caller text. text is a format string that takes the remaining seconds as
     * its single argument and is rendered as HTML; for example "Close (%d)" with l = 3000 first
     * shows "Close (3)". With l of 0 or less, text is shown literally and a tap just dismisses.
     */
    public BannerNotification negativeAction(final String text, final long l) {
        final TextView tvNegative = (TextView) contentView.findViewById(R.id.m4399_ope_id_banner_action_negative);
        if (tvNegative == null) return this;

        View.OnClickListener fahter = null;
        if (l > 0) {
            long secends = l / 1000;
            tvNegative.setText(Html.fromHtml(String.format(text, secends)));
            final Runnable runnable = new Runnable() {
                private long left = secends;

                @Override
                public void run() {
                    if (left > 1) {
                        tvNegative.setText(Html.fromHtml(String.format(text, --left)));
                        tvNegative.postDelayed(this, NUM_COUNTDOWN_INTERVAL);
                    } else if (left == 1) {
                        tvNegative.removeCallbacks(this);
                        dismiss(1000);
                    }
                }
            };
            tvNegative.postDelayed(runnable, NUM_COUNTDOWN_INTERVAL);

            fahter = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvNegative.removeCallbacks(runnable);
                    dismiss();
                }
            };
        }else {
            tvNegative.setText(text);
            fahter = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };
        }

        tvNegative.setOnClickListener(fahter);
        return this;
    }


    public BannerNotification positiveAction(View.OnClickListener listener) {
        return action(R.id.m4399_ope_id_banner_action_positive, listener);
    }

    /**
     * Unlike the other setters this returns nothing, so it must end a chain; null or empty text
     * keeps the label from the layout.
     */
    public void positiveAction(Spanned text, View.OnClickListener listener) {
        if (contentView != null) {
            TextView view = (TextView) contentView.findViewById(R.id.m4399_ope_id_banner_action_positive);
            if (view != null) {
                if (!TextUtils.isEmpty(text))
                    view.setText(text);
                view.setOnClickListener(listener);
            }
        }
    }

    /**
     * @param l millisecond
     */
    public BannerNotification show(long l) {
        // The flag is set before posting, so the delayed show skips the default margin and gets
        // the 5-second auto-close if it ends up queued. The delayed show never slides in.
        isShowDelay = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                show(false);
            }
        }, l);

        return this;
    }

    @SuppressLint("WrongConstant")
    public BannerNotification show(boolean isTranslate_) {
        try {
            // Stored in the static field even when this call then aborts or queues the banner.
            isTranslate = isTranslate_;
            Activity activity = OperateProvider.get().gameActivity();
            // Without content or a valid game activity nothing happens, and the banner is not
            // queued either.
            if (null == contentView || !AlChecker.isActivityValid(activity)) {
                return this;
            }

            wm =  ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE));

            // The queue check comes after the activity check, so a queued banner has content; it
            // is shown later by the dismiss of the current one.
            if (sHasShowingInstance) {
                BannerNotificationQueue.getInstance().addBanner(this);
                return this;
            }

            if (wm == null) {
                return this;
            }

            // A panel window tied to the game activity through its decor view's window token.
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            params.flags = 520;// FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_NO_LIMITS
            params.format = PixelFormat.TRANSLUCENT;
            params.token = activity.getWindow().getDecorView().getWindowToken();
            final int width = activity.getResources().getDimensionPixelOffset(R.dimen.m4399_ope_banner_width);
            // The default left margin applies only when no x was set and the show is not delayed.
            // padding saves this final x as the slide-in target before x is moved off-screen to
            // -width.
            if (params.x == 0 && !isShowDelay) {
                params.x = activity.getResources().getDimensionPixelOffset(R.dimen.m4399_ope_banner_margin_left);
            }
            final int padding = params.x;
            if (isTranslate) {
                params.x = -width;
            }
            // The top offset reuses the left-margin dimension.
            params.y = activity.getResources().getDimensionPixelOffset(R.dimen.m4399_ope_banner_margin_left);

            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                if (NotchScreenCompat.notchWidth() != 0) {
                    // keep the banner below the status bar on notch screens
                    params.y = params.y + NotchScreenCompat.statusHeight(activity);
                }else {
                    // The same status bar offset is added for this one device model even when no
                    // notch is reported.
                    if (Device.Model.equals("ZTE A7000")) {
                        params.y = params.y + NotchScreenCompat.statusHeight(activity);
                    }
                }
            }

            // The timestamp gives each banner window a distinct title.
            params.setTitle("BannerNotification:" + System.currentTimeMillis());
            wm.addView(contentView, params);
            // Starts only after addView, because executeHandle updates the layout of the attached
            // view.
            if (isTranslate) {
                executeHandle(width, padding);
            }
            // Set only once addView has succeeded; if any step throws, both flags stay false, so
            // the next show is not queued behind a banner that never appeared.
            sHasShowingInstance = true;
            isShowing = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public BannerNotification transition(int transition) {
        params.windowAnimations = transition;
        return this;
    }

    public BannerNotification width(int width) {
        params.width = width;
        return this;
    }

    /**
     * Writes straight into the shared params for the next show; a non-zero x here also bypasses
     * the default margin.
     */
    public BannerNotification x(int x) {
        params.x = x;
        return this;
    }

}
