/*
 * Carries one verification request: the user id and order number that FvChecker requires, plus an
 * optional passthrough string.
 */
package cn.m4399.operate.fv.port.api;

public class FvWorkOrder {
    public final String uid;
    public final String orderNo;
    private String passthrough;

    public FvWorkOrder(String uid, String orderNo) {
        this.uid = uid;
        this.orderNo = orderNo;
    }

    public FvWorkOrder passthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    /**
     * Returns "{}" when no passthrough was set, so callers always get a non-null string.
     */
    public String passthrough() {
        return passthrough == null ? "{}" : passthrough;
    }

    @Override
    public String toString() {
        return "FvWorkOrder{"
                + "uid='" + uid + '\''
                + ", orderNo='" + orderNo + '\''
                + ", passthrough='" + passthrough + '\''
                + '}';
    }
}
