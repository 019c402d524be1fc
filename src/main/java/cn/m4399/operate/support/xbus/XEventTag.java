package cn.m4399.operate.support.xbus;

public class XEventTag {
    public final int segmentId;
    public final int offsetId;
    /**
     * Use sticky event. XBus will cache sticky event, when new subscription is
     * registered, the cached event will be received by the new subscription
     */
    boolean sticky = false;

    public XEventTag(Class<?> cls, int offsetId) {
        segmentId = AddressLocator.allocClassSegment(cls);
        this.offsetId = offsetId;
    }

    public int id() {
        // This must equal XEvent.id (segmentId + offsetId), or registered subscribers never match
        // posted events.
        return segmentId + offsetId;
    }

    public XEventTag sticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    @Override
    public String toString() {
        return "XEventTag{" +
                "segmentId=" + segmentId +
                ", offsetId=" + offsetId +
                ", sticky=" + sticky +
                "}";
    }
}
