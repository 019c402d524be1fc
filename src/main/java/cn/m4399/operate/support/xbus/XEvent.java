package cn.m4399.operate.support.xbus;

import android.text.TextUtils;

/**
 * Subscribers are matched on id alone. Two events with the same segment and offset reach the same
 * subscribers.
 */
public abstract class XEvent {
    public final int id;
    public final XEventTag tag;
    /**
     * -1 means unset. toString leaves out what and priority while they are -1.
     */
    protected int what = -1;
    protected int priority = -1;
    protected long when;
    String source;
    String target;

    XEvent next;
    protected Object data;

    @Override
    public String toString() {
        String xev = "XEvent{id=" + id;

        if (what > -1) xev += ", what=" + what;
        if (!TextUtils.isEmpty(target)) xev += ", target='" + target + '\'';
        if (!TextUtils.isEmpty(source)) xev += ", source='" + source + '\'';
        if (priority > -1) xev += ", priority=" + priority;
        if (when > 0) xev += ", when=" + when;
        if (tag.sticky) xev += ", sticky=" + tag.sticky;
        if (data != null) xev += ", data=" + data;
        // Only the id of the linked event is printed, so a long chain does not expand into the
        // string.
        if (next != null) xev += ", next=" + next.id;

        return xev + "}";
    }

    public XEvent(int offsetId) {
        // A new tag is made for each event, so sticky(...) here affects only this event. If the
        // class segment were 1000 and offsetId 3, id would be 1003.
        tag = new XEventTag(getClass(), offsetId);
        id = tag.segmentId + tag.offsetId;
    }

    /**
     * The tag may be shared. sticky(...) on this event then changes it for every holder of the
     * tag.
     */
    public XEvent(XEventTag tag) {
        this.tag = tag;
        this.id = tag.segmentId + tag.offsetId;
    }

    /**
     * Associates the arbitrary object with this event.
     */
    public XEvent data(Object data) {
        this.data = data;
        return this;
    }

    /**
     * Returns the arbitrary object associated with this event.
     */
    public Object data() {
        return data;
    }

    public XEvent next() {
        return next;
    }

    /**
     * Links another event to this one.
     *
     * @param next The event linked after this one.
     * @return this.
     */
    public XEvent next(XEvent next) {
        this.next = next;
        return this;
    }

    /**
     * Returns the editable priority property.
     */
    public int priority() {
        return priority;
    }

    /**
     * Set the editable priority property, -1 by default.
     */
    public XEvent priority(int value) {
        priority = value;
        return this;
    }

    public XEvent source(String source) {
        this.source = source;
        return this;
    }

    /**
     * Returns the source which is the sender.
     */
    public String source() {
        return source;
    }

    /**
     * Whether the event is a sticky event. A sticky event posted to XBus is
     * cached and delivered to sticky subscribers registered later.
     */
    public XEvent sticky(boolean sticky) {
        tag.sticky = sticky;
        return this;
    }

    public boolean sticky() {
        return tag.sticky;
    }

    /**
     * Returns the editable target property.
     *
     * @return the target.
     */
    public String target() {
        return target;
    }

    /**
     * Set the editable target property.
     */
    public XEvent target(String target) {
        this.target = target;
        return this;
    }

    /**
     * Returns the editable "what" property.
     */
    public int what() {
        return what;
    }

    /**
     * Set the editable "what" property.
     */
    public XEvent what(int value) {
        what = value;
        return this;
    }

    /**
     * Returns the editable "when" property.
     */
    public long when() {
        return when;
    }

    /**
     * Set the editable "when" property.
     */
    public XEvent when(long value) {
        when = value;
        return this;
    }
}
