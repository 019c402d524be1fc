package cn.m4399.operate.support.xbus.toolbox;

import android.app.Activity;

import cn.m4399.operate.support.xbus.Subscriber;
import cn.m4399.operate.support.xbus.XBus;
import cn.m4399.operate.support.xbus.XEvent;

/**
 * A UI driven by an {@link XState} over {@link XBus}: among the uis of the same class, only the
 * one whose state is on top of the queue is shown.
 */
public abstract class StatefulUI {
    protected final XState state;
    private final Subscriber subscriber;

    /**
     * @param viewAt   id of this ui within its class, used for the event tag.
     * @param priority a higher number is shown first.
     * @param activity the {@link Activity}, used to render this ui.
     */
    public StatefulUI(int viewAt, int priority, Activity activity) {
        state = new XState(getClass(), viewAt, priority);
        // Reacts only to events posted on this state's tag, and only while show() has it
        // registered.
        subscriber = new Subscriber() {
            @Override
            public void onEvent(XEvent e) {
                switch (e.what()) {
                    case XState.S_ENTER:
                        showUi(activity);
                        break;
                    case XState.S_EXIT:
                        dismiss();
                        break;
                }
            }
        };
    }

    /**
     * Render this ui, called when its state reaches the top of the queue.
     *
     * @param activity the {@link Activity}.
     */
    protected abstract void showUi(Activity activity);

    /**
     * Discard this ui and clear all queued states of the same class.
     */
    public void discard() {
        XBus.singleton().unregister(subscriber);
        state.clearState();
    }

    /**
     * Dismiss this UI.
     */
    public void dismiss() {
        // Also runs on S_EXIT when a higher priority ui takes over; exitState then does nothing
        // unless this state is still on top.
        XBus.singleton().unregister(subscriber);
        state.exitState();
    }

    /**
     * Enqueue this ui, it is shown once its state is on top of the queue.
     */
    public void show() {
        // Registered before enqueue, because enqueue can post S_ENTER right away.
        XBus.singleton().register(state.tag, subscriber);
        state.enqueue();
    }
}
