/*
 * Hands out a fixed id segment per event class, numbering classes in the order they are first
 * asked for. The map and its size are shared static state guarded by the class lock.
 */
package cn.m4399.operate.support.xbus;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each event class its own segment of ids: an event's id is its class segment plus its
 * offset, so offsets below {@link #SEGMENT_SIZE} never collide across classes.
 */
public class AddressLocator {
    static final int SEGMENT_SIZE = 1000;
    private static final Map<Class<?>, Integer> SEGMENTS = new HashMap<>();

    /**
     * The same class always gets the same segment: 1000 for the first class asked for, 2000 for
     * the next, and so on.
     */
    public static synchronized int allocClassSegment(Class<?> cls) {
        Integer segment = SEGMENTS.get(cls);
        if (segment == null) {
            // The size is read and the entry put under the same lock, so two classes never share a
            // segment. The third new class gets 3000, and its offset 5 becomes event id 3005.
            segment = (SEGMENTS.size() + 1) * SEGMENT_SIZE;
            SEGMENTS.put(cls, segment);
        }
        return segment;
    }
}
