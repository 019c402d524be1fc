package cn.m4399.operate.support.xbus.toolbox;

import cn.m4399.operate.support.xbus.XBus;
import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Queues the states of {@link StatefulUI}s per owner class, ordered by priority (desc) and enqueue
 * time (asc). The state on top gets {@link #S_ENTER}; a state pushed out by a higher priority one
 * gets {@link #S_EXIT}.
 */
public class XState implements Comparable<XState> {
    /**
     * One queue per owner class name, shared by every instance; entries are created in the
     * constructor and never removed.
     */
    private static final Map<String, Queue<XState>> QUEUES = new HashMap<>();
    final XEventTag tag;
    int stage;
    long born;

    private final Class<? extends StatefulUI> owner;
    private final int priority;

    /**
     * @param owner    the ui class, states of the same class share one queue.
     * @param viewAt   id to tell this state from the others of the same owner.
     * @param priority the highest number is more prior.
     */
    public XState(Class<? extends StatefulUI> owner, int viewAt, int priority) {
        tag = new XEventTag(owner, viewAt);
        this.owner = owner;
        this.priority = priority;

        String name = owner.getName();
        if (!XState.QUEUES.containsKey(name)) {
            XState.QUEUES.put(name, new PriorityQueue<>());
        }
    }

    /**
     * Stage values travel in XEvent.what().
     */
    static final int S_ENQ = 0;
    static final int S_ENTER = 1;
    static final int S_EXIT = 2;

    private void enter() {
        stage = S_ENTER;
        XBus.singleton().post(transfer());
    }

    private void exitBus() {
        stage = S_EXIT;
        XBus.singleton().post(transfer());
    }

    private Queue<XState> queue() {
        return QUEUES.get(owner.getName());
    }

    private XEvent transfer() {
        XEvent e = new Evt(tag);
        e.what(stage);
        return e;
    }

    private static class Evt extends XEvent {
        public Evt(XEventTag tag) {
            super(tag);
        }
    }

    void clearState() {
        Queue<XState> queue = queue();
        // Posts no S_EXIT, so uis already shown are not told.
        if (!queue.isEmpty()) {
            queue.clear();
        }
    }

    @Override
    public int compareTo(XState state) {
        // Negative when this has the higher priority, so it sorts first. Example: this 5, other 3
        // gives 3 - 5 = -2.
        int priorityDiff = state.priority - this.priority;
        if (priorityDiff != 0) {
            return priorityDiff;
        }

        // At equal priority the earlier born wins. The long difference is folded to -1/0/1 so it
        // fits the int result.
        long bornOrder = this.born - state.born;
        return bornOrder < 0 ? -1 : bornOrder == 0 ? 0 : 1;
    }

    void enqueue() {
        stage = S_ENQ;
        // Reset on every enqueue, so a re-enqueued state goes behind others of equal priority.
        born = System.currentTimeMillis();

        Queue<XState> queue = queue();
        if (!queue.isEmpty()) {
            XState topOfQueue = queue.peek();
            // Already on top: no second S_ENTER.
            if (topOfQueue == null || id() == topOfQueue.id()) {
                return;
            }
            // Equal priority also waits, since the older top wins the tie; no event is posted.
            if (priority <= topOfQueue.priority) {
                queue.offer(this);
                return;
            }

            // The displaced top is removed rather than requeued, and gets S_EXIT.
            XState poped = queue.poll();
            if (poped != null) {
                poped.exitBus();
            }
        }

        // Sorted by priority(desc) and born(asc).
        queue.offer(this);
        enter();
    }

    void exitState() {
        Queue<XState> queue = queue();
        if (queue.isEmpty()) {
            return;
        }

        XState topOfQueue = queue.peek();
        // Only the top state can exit; a state still waiting stays queued.
        if (topOfQueue == null || topOfQueue.id() != id() || queue.poll() == null) {
            return;
        }

        // Promotes the next state and posts its S_ENTER.
        topOfQueue = queue.peek();
        if (topOfQueue != null) {
            topOfQueue.enter();
        }
    }

    public int id() {
        return tag.id();
    }
}
