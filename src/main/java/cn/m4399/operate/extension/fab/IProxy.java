package cn.m4399.operate.extension.fab;

/**
 * Contract for the floating assist ball. isAttached reports the state that attacheToWindow and
 * detachFromWindow change, and messages can be added with or without a pop-event listener.
 */
interface IProxy {
    /**
     * 向悬浮窗中添加消息，默认无动作监听。
     *
     * @param msg 消息内容
     */
    void addMessage(AssistBall.Message msg);

    /**
     * 向悬浮窗中添加消息，带动作监听。
     *
     * @param msg     消息内容
     * @param onPopEv 动作监听
     */
    void addMessage(AssistBall.Message msg, AssistBall.OnAssistPopEventListener onPopEv);

    /**
     * 清空消息。
     */
    void clearMessage();

    /**
     * 设置悬浮球监听
     *
     * @param listener 监听
     */
    void setBallEventListener(final AssistBall.OnAssistBallEventListener listener);

    /**
     * 设置小红点是否可见
     *
     * @param visible 可见为 true
     */
    void setRedDot(boolean visible);

    /**
     * 悬浮球当前是否附着
     *
     * @return 如果已附着，则返回 {@code true}
     */
    boolean isAttached();

    /**
     * 悬浮球挂靠到窗口
     */
    void attacheToWindow();

    /**
     * 悬浮球从窗口解除挂靠
     */
    void detachFromWindow();
}
