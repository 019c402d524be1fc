/*
 * Drives one sample activity under Robolectric and keeps a stack of activity controllers whose
 * last entry is the screen on top. settle() is the single pump: it runs the main looper, pops
 * finished activities, starts the intents the top one fired and folds toasts, SDK init and log
 * lines into the seen text. click() and the constructor both end in settle(), while type() does
 * not, so typed text only takes effect once a later click or settle runs the looper. find(),
 * shown() and screen() all search roots() in the same order: dialogs first, then the top activity.
 */
package cn.m4399.operate.samples;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.initilize.ApiInitialize;
import standin.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part for a sample activity under Robolectric: starts it with the server
 * stand-in running, lets the main looper and the SDK's worker threads run, starts the activities
 * the SDK asks for, types and clicks by view id name, and describes what a person would see.
 */
public class Host {
    /**
     * A stack of controllers; the first one is the sample and is never popped, and each started
     * activity is pushed on top.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Every line note() has written so far, in order, returned as-is by seen().
     */
    private final StringBuilder seen = new StringBuilder();
    /**
     * Set once the init line is written, so it appears only once even though collect() runs every
     * round.
     */
    private boolean initNoted;
    /**
     * How many toasts had been counted at the last collect(), compared with the running total to
     * spot new ones.
     */
    private int toasts;
    /**
     * Index of the next ShadowLog entry to look at, so each log line is checked only once.
     */
    private int logs;

    /**
     * GameServer must be running before the activity's setup() lets the SDK reach the server.
     */
    public Host(Class<? extends Activity> sample) {
        GameServer.start();
        activities.add(Robolectric.buildActivity(sample).setup());
        // Runs the default settle so that the work started by onCreate and onResume has a chance
        // to finish before the test looks.
        settle();
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /**
     * Runs the main looper for about the given real time, advancing its clock 100 ms a round. A
     * round runs a bounded number of tasks, so an animation that posts itself again at the same
     * instant can't hold it.
     */
    public Host settle(long millis) {
        // The limit is wall-clock time, because the SDK's worker threads run in real time while
        // the looper clock only moves in 100 ms steps.
        long end = System.currentTimeMillis() + millis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            // The cap of 500 tasks ends a round even if the queue never empties.
            for (int i = 0; i < 500 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            // Each round sleeps 20 ms, so settle(500) makes at most about 25 rounds and moves the
            // looper clock forward by up to 2.5 s.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            // Only one finishing activity is popped per round, and never the sample itself,
            // because the size must be above one.
            if (activities.size() > 1 && top().isFinishing()) {
                note("finished " + top().getClass().getSimpleName());
                activities.remove(activities.size() - 1).pause().stop().destroy();
            }
            // getNextStartedActivity consumes the intent it returns, so each round handles at most
            // one start from the current top.
            Intent next = shadowOf(top()).getNextStartedActivity();
            // An intent with no component, such as a view of a URL, is only noted and never
            // started.
            if (next != null && next.getComponent() == null) {
                note("intent " + next.getAction() + " " + next.getData());
            } else if (next != null) {
                try {
                    // The class must be on the test classpath; if it is not, the start is noted as
                    // refused and the stack stays as it was.
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    activities.add(Robolectric.buildActivity(cls, next).setup());
                    note("started " + cls.getSimpleName());
                } catch (ClassNotFoundException e) {
                    note("start refused, no such activity: " + next.getComponent().getClassName());
                }
            }
            // Collect runs every round so that a toast is noted close to the activity changes
            // around it.
            collect();
            try {
                // The sleep leaves the worker threads real time to post their results to the
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    public Host settle() {
        // The default wait comes from the system property "settle", falling back to 3000 ms when
        // it is not set.
        return settle(Long.getLong("settle", 3000L));
    }

    /**
     * Clicks the first visible view with that id name, then settles so the click's effects can
     * play out.
     */
    public Host click(String idName) {
        View view = shown(idName);
        note("click " + idName);
        view.performClick();
        return settle();
    }

    /**
     * Throws ClassCastException if the view is not an EditText, and runs no looper work.
     */
    public Host type(String idName, String text) {
        ((EditText) find(idName)).setText(text);
        note("type " + idName + " = " + text);
        return this;
    }

    /** Finds a view by id name in the dialog on top, else in the top activity. */
    public View find(String idName) {
        for (View root : roots()) {
            // getIdentifier returns 0 for an unknown name; the code treats 0 as no match instead
            // of calling findViewById with it.
            int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " on screen:\n" + screen());
    }

    /** The first shown view of the id name, the one a person presses; else the first at all. */
    private View shown(String idName) {
        for (View root : roots()) {
            int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
            View view = id == 0 ? null : shown(root, id);
            if (view != null) {
                return view;
            }
        }
        return find(idName);
    }

    /**
     * A depth-first search that skips every hidden subtree, so a hidden parent hides all its
     * children even when they are VISIBLE.
     */
    private static View shown(View view, int id) {
        if (!view.isShown()) {
            return null;
        } else if (view.getId() == id) {
            return view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Showing dialogs come first, newest first, because the last one shown is taken to be on top;
     * the top activity's decor view always comes last.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).getWindow() != null) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** What the screen shows now: the top activity, its fragments and each showing dialog. */
    public String screen() {
        // The header line is the top activity's simple name, and the fragment lines below it
        // appear only for FragmentActivity.
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        if (top() instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
                out.append("  fragment ").append(f.getClass().getSimpleName()).append('\n');
            }
        }
        for (View root : roots()) {
            // Roots other than the activity's own decor view are dialogs, so each gets its own
            // heading.
            if (root != top().getWindow().getDecorView()) {
                out.append("  dialog\n");
            }
            describe(root, out, "    ");
        }
        return out.toString();
    }

    /** The toasts and sample log lines seen so far, and the activities started. */
    public String seen() {
        // Collects first so that anything that happened since the last settle round is included.
        collect();
        return seen.toString();
    }

    private void collect() {
        // The init line records the login state at the moment init is first seen to be finished.
        if (!initNoted && ApiInitialize.finished()) {
            initNoted = true;
            note("init finished, logged in: " + OperateCenter.getInstance().isLogin());
        }
        // If several toasts appear between two collects, only the latest text is noted, while the
        // count catches up to the total.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            note("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            ShadowLog.LogItem item = items.get(logs);
            // A log line is kept when its tag contains Demo or Sample, or for any tag when the
            // system property sdklog is true; lines with a null tag are always dropped.
            if (item.tag != null && (item.tag.contains("Demo") || item.tag.contains("Sample")
                    || Boolean.getBoolean("sdklog"))) {
                note("log: " + item.msg);
            }
        }
    }

    private void note(String line) {
        seen.append(line).append('\n');
    }

    /**
     * Writes one line per visible view that has a named id or non-empty text, indenting two spaces
     * per level; a view that is not VISIBLE hides its whole subtree.
     */
    private static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        // Views with no id have -1, so only positive ids are looked up by name.
        if (view.getId() > 0) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
                // ids made at run time have no name
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // An empty TextView is still listed when it has a named id, so inputs with no text can be
        // found by id.
        if (!id.isEmpty() || !text.equals(" \"\"") && !text.isEmpty()) {
            out.append(indent).append(view.getClass().getSimpleName()).append(id).append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent + "  ");
            }
        }
    }
}
