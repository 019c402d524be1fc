package cn.m4399.operate.support.xbus;

import android.os.Looper;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * XBus is the basic event routing component in SDK.
 *
 * @see {@link cn.m4399.operate.support.xbus.AddressLocator} XEvent must be
 * unique, so strategy used to create ID of {@link cn.m4399.operate.support.xbus.XEvent}.
 */
public class XBus {
    /**
     * Created eagerly when the class loads, so AlContext.executor() has to be usable at that
     * point.
     */
    private static final XBus XBUS = new XBus();

    final Executor executorService;

    private final Poster mainThreadPoster;
    private final Poster backgroundPoster;
    private final Poster asyncPoster;

    /**
     * Each thread keeps its own queue and flags, so posts from different threads never share one
     * drain loop. initialValue gives every thread a fresh state on its first get().
     */
    private final ThreadLocal<PostingThreadState> currentPostingThreadState =
            new ThreadLocal<PostingThreadState>() {
                @Override
                protected PostingThreadState initialValue() {
                    return new PostingThreadState();
                }
            };

    /**
     * Keyed by event id. It holds at most one cached event per id, and a later sticky post with
     * the same id replaces it.
     */
    private final Map<Integer, XEvent> mStickyEvents = new ConcurrentHashMap<>();
    private final Map<Integer, Subscription> mSubscriptions = new ConcurrentHashMap<>();
    /**
     * Maps an event id to subscription ids. unregister never touches this map, so ids here can
     * outlive their subscription until a post prunes them.
     */
    private final Map<Integer, List<Integer>> mSubscriptionsByEid = new ConcurrentHashMap<>();

    private XBus() {
        executorService = AlContext.executor();
        mainThreadPoster = new HandlerPoster(Looper.getMainLooper(), 10);
        // Event subscribers processing is in a separate thread, instead of main.
        backgroundPoster = new BackgroundPoster();
        asyncPoster = new AsyncPoster();
    }

    private void checkStickyEventToSubscription(int eid, Subscription subscription) {
        XEvent event = mStickyEvents.get(eid);
        // The sticky event is delivered on the registering thread, so the thread-mode decision
        // depends on that thread.
        if (null != event) postToSubscription(subscription, event, isMainThread());
    }

    private synchronized void inspect() {
        AlLog.v("======");
        AlLog.v("Subscription set: %s", mSubscriptions.keySet());
        AlLog.v("SubscriptionByEid: ");
        for (Map.Entry<Integer, List<Integer>> entry : mSubscriptionsByEid.entrySet()) {
            AlLog.v("\t %s: %s", entry.getKey(),
                    Arrays.toString(entry.getValue().toArray()));
        }
        AlLog.v("======");
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private void postSingleEvent(final XEvent event, PostingThreadState postingState)
            throws Error {
        boolean posted = postSingleEventForEventId(event, postingState);

        if (!posted) {
            String message;
            if (event.tag.sticky)
                message = "Sticky event now mismatch subscriber,  " + event;
            else
                message = "No subscribers registered for " + event;
            AlLog.wtf(message);
        }
    }

    // Called in the same thread
    private boolean postSingleEventForEventId(final XEvent event,
                                              PostingThreadState postingState) {
        // Each list is a CopyOnWriteArrayList, so removing from it inside the for-each loop below
        // is allowed. The loop walks a snapshot.
        List<Integer> catalogs = mSubscriptionsByEid.get(event.id);

        if (catalogs != null) {
            List<Subscription> set = new ArrayList<>();

            // Make clean every time.
            for (Integer sid : catalogs) {
                Subscription subscription = mSubscriptions.get(sid);

                if (subscription != null) {
                    set.add(subscription);
                    continue;
                }

                AlLog.v("Subscription not exist," +
                        " but it's id(%s) in SubscriptionsByEid," +
                        " so remove it", sid);
                // sid is an Integer, so this calls remove(Object) and drops the id itself, not the
                // element at index sid.
                catalogs.remove(sid);
            }

            // This is also reached when every id in the list was stale and has just been pruned.
            if (set.isEmpty()) return false;
            // Judge where the event should be posted
            Collections.sort(set);

            boolean posted = false;
            for (Subscription subscription : set) {
                // Enable abort behaviour, so we need this var
                postingState.event = event;
                postingState.subscription = subscription;
                boolean aborted = false;
                try {
                    postToSubscription(subscription, event, postingState.isMainThread);
                    posted = true;
                    // canceled is read after the handler returns, because the handler itself sets
                    // it through cancelEventDelivery.
                    aborted = postingState.canceled;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    postingState.event = null;
                    postingState.subscription = null;
                    // Reset for every subscriber, so a cancel never leaks into the next delivery.
                    postingState.canceled = false;
                }
                if (aborted) {
                    break;
                }
            }

            return posted;
        }

        return false;
    }

    // Called in the same thread
    private void postToSubscription(Subscription subscription, XEvent event,
                                    boolean isMainThread) {
        switch (subscription.threadMode) {
            case POSTING:
                invokeSubscriber(event, subscription);
                break;

            case MAIN: {
                // Runs inline on the main thread. From any other thread it is queued onto the main
                // looper.
                if (isMainThread) invokeSubscriber(event, subscription);
                else mainThreadPoster.enqueue(subscription, event);
            }
            break;

            case MAIN_ORDERED:
                // Always queued, even when posting from the main thread, so it never runs inside
                // the post call.
                mainThreadPoster.enqueue(subscription, event);
                break;

            case BACKGROUND:
                // Moved off the thread only when posting from main. From any other thread it runs
                // inline.
                if (isMainThread) backgroundPoster.enqueue(subscription, event);
                else invokeSubscriber(event, subscription);
                break;

            case ASYNC:
                asyncPoster.enqueue(subscription, event);
                break;

            default:
                AlLog.e("Unknown thread mode: " + subscription.threadMode);
                break;
        }
    }

    /**
     * Get the unique {@code XBus} instance in current process.
     */
    public static XBus singleton() {
        return XBUS;
    }

    /**
     * Cancels further delivery of the event currently being handled.
     */
    public void cancelEventDelivery(XEvent event) {
        PostingThreadState postingState = currentPostingThreadState.get();
        if (postingState == null) {
            AlLog.e("currentPostingThreadState not exist");
            return;
        }
        if (!postingState.isPosting) {
            AlLog.e("This method may only be called" +
                    " from inside event handling methods on the posting thread");
            postingState.canceled = false;
            return;
        }
        if (event == null) {
            AlLog.e("Event may not be null");
            postingState.canceled = false;
            return;
        }
        if (postingState.event != event) {
            AlLog.e("Only the currently handled event may be aborted");
            postingState.canceled = false;
            return;
        }

        // Only POSTING handlers run inside the delivery loop, so only they can stop the remaining
        // subscribers.
        if (postingState.subscription.threadMode != ThreadMode.POSTING) {
            AlLog.e("Event handlers may only abort the incoming event");
            postingState.canceled = false;
            return;
        }

        postingState.canceled = true;
    }

    void invokeSubscriber(PendingPost pendingPost) {
        XEvent event = pendingPost.event;
        Subscription subscription = pendingPost.subscription;
        // The event and subscription are read first, so nothing below uses pendingPost after it is
        // released.
        PendingPost.releasePendingPost(pendingPost);
        // active is checked at delivery time, so a subscription deactivated while queued is
        // skipped.
        if (subscription.active) invokeSubscriber(event, subscription);
    }

    void invokeSubscriber(XEvent event, Subscription subscription) {
        AlLog.v("[Invoke] %s, %s", event, subscription);
        // If onEvent throws, a snap subscription is not unregistered. unregister removes every
        // subscription of this subscriber, not just this one.
        subscription.subscriber.onEvent(event);
        // Remove the subscription if it want to be a temporary one,
        // prevent it being called again if receive the other event which has the
        // same id
        if (subscription.snap) unregister(subscription.subscriber);
    }

    /**
     * Post an event to be processed in context of all subscribers which has the
     * same event id with {@code ev} within the same process.
     */
    public void post(XEvent ev) {
        AlLog.v("[Post] %s", ev);
        PostingThreadState postingState = currentPostingThreadState.get();
        if (postingState == null) return;
        List<XEvent> eventQueue = postingState.eventQueue;
        // A post made from inside a handler on the same thread is only queued here. The running
        // loop delivers it after the current event, not nested.
        eventQueue.add(ev);
        if (!postingState.isPosting) {
            // Captured once for the whole drain, so queued events use the thread of the outermost
            // post.
            postingState.isMainThread = isMainThread();
            postingState.isPosting = true;
            if (postingState.canceled) {
                AlLog.v("Internal error. Abort state was not reset");
                return;
            }
            try {
                // FIFO order. If an exception escapes, the events left in the queue are delivered
                // by the next post from this thread.
                while (!eventQueue.isEmpty())
                    postSingleEvent(eventQueue.remove(0), postingState);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                postingState.isPosting = false;
                postingState.isMainThread = false;
            }
        }
    }

    /**
     * Posts the given event to the XBus, which event is "sticky".
     *
     * @param ev the {@code ev} which is "sticky"
     */
    public void postStickyEvent(XEvent ev) {
        // This changes the tag object itself, so every event and registration sharing this tag
        // becomes sticky.
        ev.tag.sticky = true;
        synchronized (mStickyEvents) {
            mStickyEvents.put(ev.id, ev);
        }
        post(ev);
    }

    /**
     * Register the subscriber of ev.
     */
    public XBus register(XEventTag tag, Subscriber subscriber) {
        return register(tag, new Subscription(subscriber));
    }

    /**
     * Register the subscription for the ev.
     */
    public XBus register(XEventTag tag, Subscription subscription) {
        int eid = tag.id();
        int sid = subscription.id;
        // Synchronous lock for concurrent case, get or create is atomic
        synchronized (this) {
            // Store subscription in case we need it later, put will replace the
            // old;
            mSubscriptions.put(sid, subscription);
            List<Integer> subscriptions = mSubscriptionsByEid.get(eid);
            if (null != subscriptions) {
                subscriptions.add(sid);
            } else {
                subscriptions = new CopyOnWriteArrayList<>();
                subscriptions.add(sid);
                mSubscriptionsByEid.put(eid, subscriptions);
            }
            // If necessary, deliver the sticky event at once
            if (tag.sticky) checkStickyEventToSubscription(eid, subscription);
        }
        AlLog.v("[Register] XEvent{id=%s} %s, num(XEvent):%s, num(Subscription): %s",
                eid, subscription, mSubscriptionsByEid.size(), mSubscriptions.size());
        return this;
    }

    /**
     * Register a temporary subscriber of ev, who will be unregistered after
     * the first receiving.
     */
    public XBus registerSnap(XEventTag tag, Subscriber subscriber) {
        Subscription subscription = new Subscription(subscriber);
        subscription.snap = true;

        return register(tag, subscription);
    }

    /**
     * Register a temporary subscriber of ev, who will be unregistered after
     * the first receiving.
     */
    public XBus registerSnap(XEventTag tag, Subscription subscription) {
        // This marks the caller's Subscription object itself.
        subscription.snap = true;
        return register(tag, subscription);
    }

    /**
     * Remove the sticky ev, together with the subscription ids registered
     * for its event id.
     */
    public void removeStickyEvent(XEvent event) {
        AlLog.v("[Remove sticky event] %s", event);
        synchronized (this) {
            final int eid = event.id;
            mStickyEvents.remove(eid);
            // All subscribers of this id stop receiving it until they register again. Their
            // Subscription entries stay in mSubscriptions.
            mSubscriptionsByEid.remove(eid);
        }
    }

    /**
     * Unregister the given subscriber.
     */
    public synchronized XBus unregister(Subscriber... subscribers) {
        // Subscribers are matched by identity (==), not equals.
        if (subscribers.length == 0) return this;
        // ConcurrentHashMap allows removing entries while iterating over it. Stale ids in
        // mSubscriptionsByEid are pruned on the next post of their event id.
        for (Map.Entry<Integer, Subscription> entry : mSubscriptions.entrySet()) {
            Subscription subscription = entry.getValue();
            // Remove this subscription
            for (Subscriber subscriber : subscribers) {
                if (subscriber == subscription.subscriber) {
                    int sid = subscription.id;
                    mSubscriptions.remove(sid);
                    subscription.active = false;
                    AlLog.v("[Unregister] Remove subscription, id(%d), %s", sid,
                            subscriber);
                }
            }
        }
        return this;
    }

    final static class PostingThreadState {
        final List<XEvent> eventQueue = new ArrayList<>();
        boolean isPosting;
        boolean isMainThread;
        boolean canceled;
        XEvent event;
        Subscription subscription;
    }
}
