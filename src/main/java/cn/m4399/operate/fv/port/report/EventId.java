/*
 * Names the action strings passed to Event.create, each sent as the action field of one monitor
 * request.
 */
package cn.m4399.operate.fv.port.report;

public interface EventId {
    /**
     * Each value matches its constant's name in lower case, so a reported action can be traced
     * back to the constant that produced it.
     */
    String ACTION_FV_NEW_ORDER = "action_fv_new_order";
    String ACTION_FV_CHECK_START = "action_fv_check_start";
    String ACTION_FV_CHECK_END = "action_fv_check_end";
    String ACTION_FV_FETCH_START = "action_fv_fetch_start";
    String ACTION_FV_FETCH_END = "action_fv_fetch_end";
    String ACTION_TX_FV_START = "action_tx_fv_start";
    String ACTION_TX_FV_END = "action_tx_fv_end";
    String ACTION_TX_INIT = "action_tx_init";
    String ACTION_TX_LOGIN = "action_tx_login";
    String ACTION_TX_OPEN_CAMERA = "action_tx_open_camera";
}
