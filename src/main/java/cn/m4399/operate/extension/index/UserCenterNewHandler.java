/*
 * Lays out and dismisses a user-center panel and a secondary "vice" panel, shown as dialogs or
 * activities, and sizes them from screen dimensions cached in static fields. Each panel registers
 * an application-level receiver for a close action whose name ends with the game key. dismissAll
 * broadcasts both actions, so every open panel cancels its dialog or finishes its activity. The
 * calculate overloads split a landscape screen into a left block, a middle band and a right
 * padding; in portrait they give a bottom sheet of 13/16 of the height. On API 28+ in landscape,
 * the display cutout size is read asynchronously and used to shift windows and to size a notch
 * view.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.List;

public class UserCenterNewHandler {
  /**
   * Set by reSizeScreen. It forces the Window-based calculate to re-read the screen size once, and
   * is then cleared.
   */
  private static boolean sReSizeScreen = false;
  /**
   * Cached screen width, shared with height by both calculate overloads. A fresh reading replaces
   * it only when it differs by more than 50dp, and cloud portrait mode may swap it with height.
   */
  private static int width;
  private static int height;
  /**
   * Time of the last ACTION_DOWN on either user-center backdrop, compared on ACTION_UP to detect
   * taps shorter than 200 ms.
   */
  private static long actionDownTimeMillis;
  /**
   * Built once at class initialization from the configured game key, so OperateCenter must be
   * configured before this class is first used.
   */
  private static final String CLOSE_USER_CENTER_ACTION =
      "new.handler.close.user.center" + OperateCenter.getInstance().getConfig().getGameKey();
  private static final String CLOSE_VICE_ACTION =
      "new.handler.close.vice" + OperateCenter.getInstance().getConfig().getGameKey();
  /**
   * Cutout size in pixels, cached once getNotchHeight measures it. Zero means it has not been
   * measured or no cutout rectangle was found.
   */
  private static int notchHeight = 0;

  @SuppressLint("AnnotateVersionCheck")
  private static boolean androidP() {
    return Build.VERSION.SDK_INT >= 28;
  }

  /**
   * Returns the current display rotation (a Surface.ROTATION_* constant) read through the
   * application context. Callers treat ROTATION_90 specially when applying the notch offset.
   */
  private static int getOrientation() {
    final android.view.WindowManager wm =
        (android.view.WindowManager) AlContext.appContext()
            .getSystemService(Context.WINDOW_SERVICE);
    return wm.getDefaultDisplay().getRotation();
  }

  /**
   * Registers a receiver that cancels the dialog, or finishes the activity when there is no dialog,
   * on the close broadcast of the given type
   */
  public static BroadcastReceiver registerReceiver(final Activity activity, final Dialog dialog,
      String type) {
    // The receiver captures activity and dialog. Exceptions from finish or cancel are printed
    // rather than thrown out of onReceive.
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          if (dialog == null) {
            activity.finish();
          } else {
            dialog.cancel();
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    };

    // Registered on the Application context, so it stays active after the activity ends unless the
    // returned object is passed to unregisterReceiver.
    activity.getApplication().registerReceiver(receiver, getIntentFilter(type));
    return receiver;
  }

  /**
   * Maps "userCenter" or "vice" to its close action. Any other type yields a filter with no
   * actions, so the receiver never fires. A null type throws, because a String switch dereferences
   * its argument.
   */
  public static IntentFilter getIntentFilter(String type) {
    IntentFilter intentFilter = new IntentFilter();
    switch (type) {
      case "userCenter":
        intentFilter.addAction(CLOSE_USER_CENTER_ACTION);
        break;
      case "vice":
        intentFilter.addAction(CLOSE_VICE_ACTION);
      // The "vice" case falls into default, which only breaks, so the result is the same as with a
      // break.
      default:
        break;
    }

    return intentFilter;
  }

  public static void unregisterReceiver(final Activity activity, BroadcastReceiver receiver) {
    if (activity == null || receiver == null) {
      return;
    }
    // The catch absorbs the IllegalArgumentException raised when the receiver was never registered
    // or was already removed.
    try {
      activity.getApplication().unregisterReceiver(receiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  // ==============================viceHandle=====================================

  public static void viceHandle(final Activity activity) {
    if (activity == null) {
      return;
    }
    // All four views are dereferenced below without null checks, so the activity layout must
    // contain every one of them.
    View view = activity.findViewById(R.id.m4399_ope_id_container);
    View closeView = activity.findViewById(R.id.m4399_ope_id_iv_close);
    View placeHolderContainer = activity.findViewById(R.id.m4399_ope_id_placeholder_container);
    View placeHolderView = activity.findViewById(R.id.m4399_ope_id_iv_placeholder_close);
    // In landscape, left is 11/32 of the width and right is a quarter of the width minus 16dp;
    // both are 0 in portrait. Example: width 1920 with 16dp = 32px gives left 660 and right 448.
    int left = calculate(activity.getWindow(), "left");
    int right = calculate(activity.getWindow(), "right");
    final boolean isPort = OperateProvider.get().getBallController().isPort();
    // In portrait the window fills the screen and is anchored to the bottom. Tapping the outer
    // parent dismisses both panels, and the container takes 13/16 of the height plus 20dp for the
    // close strip.
    if (isPort) {
      Window window = activity.getWindow();
      activity.findViewById(R.id.m4399_ope_id_parent).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismissAll(activity);
        }
      });

      WindowManager.LayoutParams windowParams = window.getAttributes();
      window.setGravity(Gravity.BOTTOM);
      windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
      ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      layoutParams.height = calculate(window, "height") + Res.dip2px(20);
      view.setLayoutParams(layoutParams);
    } else {
      // In landscape, padding keeps the content and the placeholder inside the middle band between
      // the left block and the right padding.
      view.setPadding(left, 0, right, 0);
      placeHolderContainer.setPadding(left, 0, right, 0);
    }

    closeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAll(activity);
      }
    });

    activity.findViewById(R.id.m4399_ope_id_iv_placeholder_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAll(activity);
      }
    });

    // Close and placeholder share one LayoutParams object: a 64x20dp horizontal strip in portrait,
    // or a 16x48dp vertical tab in landscape.
    ViewGroup.LayoutParams layoutParams = placeHolderView.getLayoutParams();
    layoutParams.width = isPort ? Res.dip2px(64) : Res.dip2px(16);
    layoutParams.height = isPort ? Res.dip2px(20) : Res.dip2px(48);
    closeView.setLayoutParams(layoutParams);
    placeHolderView.setLayoutParams(layoutParams);
  }

  @SuppressLint("RtlHardcoded")
  public static void viceHandle(final Dialog dialog, final boolean setX, final boolean showClose) {
    // Sizes the dialog as a bottom sheet in portrait or as a left-anchored middle column in
    // landscape. With setX, the window is shifted right past the left block and lets outside
    // touches through; without it, x stays 0 and the divider lines are hidden.
    final Window window = dialog.getWindow();
    if (window == null) {
      return;
    }
    final WindowManager.LayoutParams windowParams = window.getAttributes();
    final boolean isPort = OperateProvider.get().getBallController().isPort();
    windowParams.gravity = isPort ? Gravity.BOTTOM : Gravity.LEFT;
    final View closeView = dialog.findViewById(R.id.m4399_ope_id_iv_close);
    final View placeHolderView = dialog.findViewById(R.id.m4399_ope_id_iv_placeholder_close);
    // The callback runs at once with the cached notch size. On API 28+ while nothing is cached, it
    // runs again after the decor view is laid out if a cutout is found, so the window attributes
    // can be applied twice.
    getNotchHeight(window, new AlListener<Integer>() {
      @Override public void onFinished(AlResult<Integer> data) {
        // This local width shadows the static field; it holds only the notch offset.
        int width = 0;
        // The cutout size is added to the x offset only in landscape at ROTATION_90; otherwise the
        // offset stays 0.
        if (getOrientation() == Surface.ROTATION_90 && !isPort) {
          width = data.data();
        }
        if (setX) {
          // FLAG_NOT_TOUCH_MODAL passes touches outside the window to windows behind it, and
          // FLAG_WATCH_OUTSIDE_TOUCH reports them as ACTION_OUTSIDE.
          window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
              WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
          window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
              WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
          // Example: width 1920 with a 80px notch at ROTATION_90 gives x = 660 + 80 = 740.
          windowParams.x = calculate(window, "left") + width;
        } else {
          View lineView = dialog.findViewById(R.id.m4399_ope_id_line);
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          View placeholderLine = dialog.findViewById(R.id.m4399_ope_id_placeholder_line);
          if (placeholderLine != null) {
            placeholderLine.setVisibility(View.GONE);
          }
          // This return ends only the callback, so the window is left unsized when either view is
          // missing.
          if (closeView == null || placeHolderView == null) {
            return;
          }
          // A positive scrollTo x shifts the views' drawn content 0.5dp to the left.
          closeView.scrollTo(Res.dip2px(0.5f), 0);
          placeHolderView.scrollTo(Res.dip2px(0.5f), 0);
        }
        // Landscape width is the middle band, width - left - right, with 0.5dp added on API 26+.
        // Example: 1920 - 660 - 448 = 812, plus 0.5dp.
        windowParams.width = isPort ? ViewGroup.LayoutParams.MATCH_PARENT
            : calculate(window, "viceWidth") + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Res.dip2px(0.5f)
            : 0);
        // Portrait height is 13/16 of the screen height plus 20dp for the close strip. Example:
        // height 1920 gives 1560 plus 20dp.
        windowParams.height = isPort ? calculate(window, "height") + Res.dip2px(20)
            : ViewGroup.LayoutParams.MATCH_PARENT;
        // Any exception from setAttributes is swallowed, so a window that cannot be updated does
        // not crash the caller.
        try {
          window.setAttributes(windowParams);
        } catch (Exception e) {
        }
      }
    });
    // Everything below runs synchronously and does not wait for the notch callback.
    if (closeView == null || placeHolderView == null) {
      return;
    }
    ViewGroup.LayoutParams layoutParams = placeHolderView.getLayoutParams();
    layoutParams.width = isPort ? Res.dip2px(64) : Res.dip2px(16);
    layoutParams.height = isPort ? Res.dip2px(20) : Res.dip2px(48);
    closeView.setLayoutParams(layoutParams);
    placeHolderView.setLayoutParams(layoutParams);
    // At alpha 0 the controls are invisible but still laid out and still receive clicks.
    closeView.setAlpha(showClose ? 1f : 0f);
    placeHolderView.setAlpha(showClose ? 1f : 0f);
    closeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // dismissAll sends broadcasts through the activity it is given, so the dialog must have an
        // owner activity set.
        dismissAll(dialog.getOwnerActivity());
      }
    });

    dialog.findViewById(R.id.m4399_ope_id_container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAll(dialog.getOwnerActivity());
      }
    });

    placeHolderView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAll(dialog.getOwnerActivity());
      }
    });
  }

  @SuppressLint("RtlHardcoded")
  public static void viceHandle(final Dialog dialog, final boolean showClose) {
    // Unlike the three-argument overload, this one has no notch offset: x stays 0 and the divider
    // lines are always hidden. Sizing uses the boolean calculate, which re-reads the screen size
    // on every call.
    Window window = dialog.getWindow();
    if (window == null) {
      return;
    }
    WindowManager.LayoutParams windowParams = window.getAttributes();
    boolean isForCloud = OperateCenter.getInstance().getConfig().isForCloud();
    // cloud mode is always laid out as portrait
    final boolean isPort = isForCloud || OperateProvider.get().getBallController().isPort();
    windowParams.gravity = isPort ? Gravity.BOTTOM : Gravity.LEFT;
    View closeView = dialog.findViewById(R.id.m4399_ope_id_iv_close);
    View placeHolderView = dialog.findViewById(R.id.m4399_ope_id_iv_placeholder_close);
    View lineView = dialog.findViewById(R.id.m4399_ope_id_line);
    if (lineView != null) {
      lineView.setVisibility(View.GONE);
    }
    View placeholderLine = dialog.findViewById(R.id.m4399_ope_id_placeholder_line);
    if (placeholderLine != null) {
      placeholderLine.setVisibility(View.GONE);
    }
    // A missing close or placeholder view returns here, before any window size is applied.
    if (closeView == null || placeHolderView == null) {
      return;
    }
    closeView.scrollTo(Res.dip2px(0.5f), 0);
    placeHolderView.scrollTo(Res.dip2px(0.5f), 0);
    windowParams.width = isPort ? ViewGroup.LayoutParams.MATCH_PARENT :
        calculate(false, "viceWidth")
            + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Res.dip2px(0.5f) : 0);
    // calculate(true, ...) applies the portrait rule that height is at least the screen width, so
    // the sheet is measured against the longer side.
    windowParams.height = isPort ? calculate(true, "height") + Res.dip2px(20) :
        ViewGroup.LayoutParams.MATCH_PARENT;
    try {
      window.setAttributes(windowParams);
    } catch (Exception e) {
    }

    ViewGroup.LayoutParams layoutParams = placeHolderView.getLayoutParams();
    layoutParams.width = isPort ? Res.dip2px(64) : Res.dip2px(16);
    layoutParams.height = isPort ? Res.dip2px(20) : Res.dip2px(48);
    closeView.setLayoutParams(layoutParams);
    placeHolderView.setLayoutParams(layoutParams);
    closeView.setAlpha(showClose ? 1f : 0f);
    placeHolderView.setAlpha(showClose ? 1f : 0f);
    closeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAll(dialog.getOwnerActivity());
      }
    });

    dialog.findViewById(R.id.m4399_ope_id_container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAll(dialog.getOwnerActivity());
      }
    });

    placeHolderView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAll(dialog.getOwnerActivity());
      }
    });
  }

  public static int calculate(final boolean isPort, String type) {
    // The screen is read on every call. The cached width and height are replaced only when a new
    // reading moves by more than 50dp; smaller changes keep the old value.
    int w = Res.screenWidth();
    if (Math.abs(w - width) > Res.dip2px(50)) {
      width = w;
    }
    int h = Res.screenHeight();
    // In portrait, the height used is the larger of the screen height and the screen width.
    if (isPort) {
      if (h < Res.screenWidth()) {
        h = Res.screenWidth();
      }
    }

    if (Math.abs(h - height) > Res.dip2px(50)) {
      height = h;
    }

    boolean isForCloud = OperateCenter.getInstance().getConfig().isForCloud();
    // Cloud portrait swaps the cached values so width becomes the shorter side. The swap stays in
    // the static fields for later calls of either overload.
    if (isForCloud && isPort) {
      if (width > height) {
        int temp = width;
        width = height;
        height = temp;
      }
    }

    // In portrait both side and rfp are 0, so "width" and "viceWidth" return the full width and
    // "mainRight" returns 0.
    int side = isPort ? 0 : width * (10 + 1) / 32;
    int rfp = isPort ? 0 : width / 4 - Res.dip2px(16);
    // Results are in pixels. Example for landscape width 1920, height 1080 and 16dp = 32px: left
    // 660, right 448, width 1472, mainRight 1228, viceWidth 812, height 877, heightPadding 162.
    switch (type) {
      case "left":
        return side;
      case "right":
        return rfp;
      case "height":
        return height * 13 / 16;
      case "heightPadding":
        return height * 3 / 16 - Res.dip2px(20);
      case "width":
        return width - rfp;
      case "mainRight":
        return isPort ? 0 : width - side - Res.dip2px(16);
      case "viceWidth":
        return width - side - rfp;
      // An unknown type returns 0.
      default:
        return 0;
    }
  }

  public static int calculate(final Window window, String type) {
    final boolean isPort = OperateProvider.get().getBallController().isPort();
    // The cache is refreshed only when it is empty, after the ball controller reports an
    // orientation change, or once after reSizeScreen(true); otherwise the cached values are
    // reused.
    if (width == 0 || OperateProvider.get().getBallController().oriChange() || sReSizeScreen) {
      int w = Res.screenWidth();
      if (Math.abs(w - width) > Res.dip2px(50)) {
        width = w;
      }
      int h = Res.screenHeight();
      if (isPort) {
        if (h < Res.screenWidth()) {
          h = Res.screenWidth();
        }
      }
      if (Math.abs(h - height) > Res.dip2px(50)) {
        height = h;
      }
      // Cleared after one refresh so that later calls reuse the cache.
      sReSizeScreen = false;
    }

    boolean isForCloud = OperateCenter.getInstance().getConfig().isForCloud();
    if (isForCloud && isPort) {
      if (width > height) {
        int temp = width;
        width = height;
        height = temp;
      }
    }

    int side = isPort ? 0 : width * (10 + 1) / 32;
    int rfp = isPort ? 0 : width / 4 - Res.dip2px(16);
    switch (type) {
      case "left":
        return side;
      case "right":
        return rfp;
      case "height":
        return height * 13 / 16;
      case "heightPadding":
        return height * 3 / 16 - Res.dip2px(20);
      case "width":
        return width - rfp;
      case "mainRight":
        return isPort ? 0 : width - side - Res.dip2px(16);
      case "viceWidth":
        return width - side - rfp;
      default:
        return 0;
    }
  }

  public static void reSizeScreen(boolean resize) {
    // Pass true to make the next Window-based calculate re-measure the screen.
    sReSizeScreen = resize;
  }

  public static void dismissAll(Activity activity) {
    // Sends both close broadcasts; each receiver from registerReceiver cancels its dialog or
    // finishes its activity. The activity must be non-null.
    dismissUserCenterDialog(activity);
    dismissViceDialog(activity);
  }

  private static void dismissUserCenterDialog(final Activity activity) {
    activity.sendBroadcast(new Intent(CLOSE_USER_CENTER_ACTION));

  }

  public static void dismissViceDialog(Activity activity) {
    activity.sendBroadcast(new Intent(CLOSE_VICE_ACTION));
  }

  /**
   * All three callbacks are empty, so any behaviour has to come from a subclass override.
   */
  public static class CustomDisplayListener implements DisplayManager.DisplayListener {
    @Override
    public void onDisplayAdded(int i) {

    }

    @Override
    public void onDisplayRemoved(int i) {

    }

    @Override
    public void onDisplayChanged(int i) {

    }
  }

  /**
   * 注册屏幕状态监听
   */
  public static void registerDisplayListener(Activity activity,
      CustomDisplayListener displayListener) {
    // Below API 17 nothing is registered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
      // new Handler() binds to the calling thread's Looper, so this must be called on a thread
      // that has one, normally the main thread.
      dm.registerDisplayListener(displayListener, new Handler());
    }
  }

  /**
   * 解注册屏幕状态监听
   */
  public static void unregisterDisplayListener(Activity activity,
      CustomDisplayListener displayListener) {
    // Null arguments and APIs below 17 are ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity != null && displayListener != null) {
      DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
      dm.unregisterDisplayListener(displayListener);
    }
  }

  public static void translucentNavigationHandle(Window window) {
    if (window == null) {
      return;
    }

    // Applies only in landscape. On API 21+ the window draws its own system bar backgrounds with a
    // transparent navigation bar; on API 19-20 it falls back to the translucent navigation flag.
    boolean isPort = OperateProvider.get().getBallController().isPort();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isPort) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setNavigationBarColor(Color.TRANSPARENT);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isPort) {
      window
          .addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
    // On API 29+, both WindowContrastHelper calls run in every orientation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      WindowContrastHelper.disableStatusBarContrast(window);
      WindowContrastHelper.disableNavigationBarContrast(window);
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  public static void userCenterHandle(final Dialog dialog) {
    // In landscape, the container and the placeholder are sized to the left block plus 16dp for
    // the close tab; in portrait, to the bottom-sheet height plus 20dp.
    View view = dialog.findViewById(R.id.m4399_ope_id_container);
    View closeView = dialog.findViewById(R.id.m4399_ope_id_iv_close);
    View placeHolderContainer = dialog.findViewById(R.id.m4399_ope_id_placeholder_container);
    View placeHolderView = dialog.findViewById(R.id.m4399_ope_id_iv_placeholder_close);
    boolean isPort = OperateProvider.get().getBallController().isPort();
    Window window = dialog.getWindow();
    if (view == null || placeHolderContainer == null) {
      return;
    }
    // The cast requires the container's parent to be a RelativeLayout; any other params type
    // throws ClassCastException.
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
    if (layoutParams == null) {
      return;
    }
    layoutParams.width =
        isPort ? ViewGroup.LayoutParams.MATCH_PARENT : calculate(window, "left") + Res.dip2px(16);
    layoutParams.height = isPort ? calculate(window, "height") + Res.dip2px(20)
        : ViewGroup.LayoutParams.MATCH_PARENT;
    view.setLayoutParams(layoutParams);

    RelativeLayout.LayoutParams placeholderParams =
        (RelativeLayout.LayoutParams) placeHolderContainer.getLayoutParams();
    if (placeholderParams == null) {
      return;
    }
    placeholderParams.width =
        isPort ? ViewGroup.LayoutParams.MATCH_PARENT : calculate(window, "left") + Res.dip2px(16);
    placeholderParams.height = isPort ? calculate(window, "height") + Res.dip2px(20)
        : ViewGroup.LayoutParams.MATCH_PARENT;
    placeHolderContainer.setLayoutParams(placeholderParams);

    // A press released within 200 ms counts as a tap and dismisses both panels. Returning false
    // lets the view's own touch handling continue.
    dialog.findViewById(R.id.m4399_ope_id_parent).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          actionDownTimeMillis = System.currentTimeMillis();
        } else if ((event.getAction() == MotionEvent.ACTION_UP) && (System.currentTimeMillis() - actionDownTimeMillis < 200)) {
          dismissAll(dialog.getOwnerActivity());
        }
        return false;
      }
    });

    dialog.findViewById(R.id.m4399_ope_id_placeholder_parent).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          actionDownTimeMillis = System.currentTimeMillis();
        } else if ((event.getAction() == MotionEvent.ACTION_UP) && (System.currentTimeMillis() - actionDownTimeMillis < 200)) {
          dismissAll(dialog.getOwnerActivity());
        }
        return false;
      }
    });

    ViewGroup.LayoutParams layoutParams1 = placeHolderView.getLayoutParams();
    layoutParams1.width = isPort ? Res.dip2px(64) : Res.dip2px(16);
    layoutParams1.height = isPort ? Res.dip2px(20) : Res.dip2px(48);
    closeView.setLayoutParams(layoutParams1);
    placeHolderView.setLayoutParams(layoutParams1);
  }

  public static void userCenterPlaceholderVisibility(Dialog dialog, int visibility) {
    // Shows or hides the whole placeholder layer, using a View visibility constant.
    View view = dialog.findViewById(R.id.m4399_ope_id_placeholder_parent);
    if (view != null) {
      view.setVisibility(visibility);
    }
  }

  public static void onProgressChanged(Dialog dialog, int newProgress) {
    // While loading, the placeholder container shows and the close button is INVISIBLE, which
    // keeps its space. From progress 100 on, the placeholder is hidden and the close button shown.
    // Example: 99 keeps the placeholder, 100 swaps them.
    View view = dialog.findViewById(R.id.m4399_ope_id_placeholder_container);
    if (view != null) {
      view.setVisibility(newProgress > 99 ? View.GONE : View.VISIBLE);
    }

    View closeView = dialog.findViewById(R.id.m4399_ope_id_iv_close);
    if (closeView != null) {
      closeView.setVisibility(newProgress > 99 ? View.VISIBLE : View.INVISIBLE);
    }
  }

  public static void getNotchHeight(final Window activity, final AlListener<Integer> result) {
    AlResult res = null;
    // The result is reported at once with the cached value. On API 28+ with nothing cached, it is
    // reported once more after the decor view is attached, but only if a cutout rectangle exists.
    if (androidP() && activity != null && notchHeight == 0) {
      final View decorView = activity.getDecorView();

      // Posted so the insets are read after attachment; before that, getRootWindowInsets returns
      // null.
      decorView.post(new Runnable() {
         public void run() {
           WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
           if (rootWindowInsets == null) {
             return;
           }
           DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
           if (displayCutout == null) {
             return;
           }
           List<Rect> rs = displayCutout.getBoundingRects();
           if (rs == null || rs.size() <= 0) {
             return;
           }
           boolean isPort = OperateProvider.get().getBallController().isPort();
           // Only the first bounding rect is used: its height in portrait, its width in landscape.
           // Example: a landscape rect with left 0 and right 90 gives 90.
           notchHeight = isPort ? rs.get(0).bottom - rs.get(0).top : rs.get(0).right - rs.get(0).left;
           AlResult n = new AlResult(AlResult.OK, notchHeight);
           result.onFinished(n);
         }
       });
      // The posted runnable has not run yet, so this result still carries 0.
      res = new AlResult(AlResult.OK, notchHeight);
    } else {
      res = new AlResult(AlResult.OK, notchHeight);
    }

    result.onFinished(res);
  }

  public static void userCenterBlackNotch(final Window activity) {
    if (activity == null) {
      return;
    }
    final View view = activity.findViewById(R.id.m4399_ope_id_notch);
    if (view == null) {
      return;
    }
    boolean isPort = OperateProvider.get().getBallController().isPort();
    // In landscape on API 28+, the window may extend into short-edge cutouts. At ROTATION_90 the
    // layout goes fullscreen and the notch view is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isPort) {
      try {
        WindowManager.LayoutParams lp = activity.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.setAttributes(lp);
      } catch(Exception e) {

      }
      View decorView = activity.getDecorView();
      int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      // At ROTATION_90 the visibility is replaced by just the two layout flags, which drops any
      // others. At other rotations only those two flags are cleared.
      decorView.setSystemUiVisibility(getOrientation() == Surface.ROTATION_90 ? layoutFlags
          : decorView.getSystemUiVisibility() & ~layoutFlags);
      view.setVisibility(getOrientation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);
      // The width may first be set to 0 and then updated when the measured cutout size arrives.
      getNotchHeight(activity, new AlListener<Integer>() {
        @Override public void onFinished(AlResult<Integer> result) {
          ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          layoutParams.width = result.data();
          layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
          view.setLayoutParams(layoutParams);
        }
      });
    } else {
      // In portrait or below API 28 the notch view is always hidden.
      view.setVisibility(View.GONE);
    }
  }
}
