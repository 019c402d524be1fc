/*
 * Contract for passing a MotionEvent on to extra touch handling.
 */
package cn.m4399.operate.aga.anti;

import android.view.MotionEvent;

interface OnExtraEventHandleListener {
    /**
     * 处理触摸事件
     */
    void onHandleTouchEvent(MotionEvent event);
}
