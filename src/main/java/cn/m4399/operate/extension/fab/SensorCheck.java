/*
 * Watches the gravity sensor and shows the floating ball again when the device is turned from face
 * up to face down within two seconds. init looks up the sensor, register and unRegister attach
 * this listener to it and detach it, and onSensorChanged keeps the flip state between events.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.AlLog;

public class SensorCheck implements SensorEventListener {
    // 纳秒转秒
    private static final float NS2S = 1.0f / 1000000000.0f;
    /**
     * Despite its name, false means a face-up reading has been seen and a flip is armed; it goes
     * back to true once the face-down reading completes the flip.
     */
    private boolean isFaceUp = true;
    private boolean isRegister;
    private long mLastTimestamp = 0;
    /**
     * Static, so once any instance finds a gravity sensor, supportSensor reports true for all
     * instances.
     */
    private static boolean support;
    private SensorManager mSensorManager;
    private Sensor mGravitySensor;

    public static boolean supportSensor() {
        return support;
    }

    /**
     * Type 9 is the platform's gravity sensor type. Without such a sensor the manager is dropped,
     * so unRegister does nothing.
     */
    public void init(Activity context) {
        // 重力传感器
        int SensorType = 9;
        AlLog.i("Init, get sensor %s", SensorType);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mGravitySensor = mSensorManager.getDefaultSensor(SensorType);
        if (mGravitySensor == null) {
            mSensorManager = null;
        } else {
            support = true;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignore.
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != 9) {
            return;
        }

        final double z = event.values[2];
        // A z value just under standard gravity means the screen faces up. Each such reading
        // refreshes mLastTimestamp, so the two-second window counts from the last face-up sample.
        if (z > 9.7 && z < 9.8) {
            mLastTimestamp = event.timestamp;
            if (isFaceUp) {
                isFaceUp = false;
            }
        } else if (!isFaceUp && z < -9.77 && z > -9.8) {
            isFaceUp = true;
            // 2 秒内完成翻转。
            final float dT = (float) (event.timestamp - mLastTimestamp) * NS2S;
            // Timestamps are in nanoseconds, so a gap of 1,500,000,000 ns gives a dT of 1.5 and
            // shows the ball, while a gap of 2.5 s does nothing.
            if (dT < 2.0f) {
                if (!OperateProvider.get().getBallController().isShow()) {
                    OperateProvider.get().getBallController().show(FabController.ShowSource.ASSIST_HIDE_DIALOG);
                    EventReport.reportOnce(144);
                }
            }
        }
    }

    public void register() {
        // When AssistHideDialog.selectStartup() is true, the listener is removed instead of added.
        if (AssistHideDialog.selectStartup()) {
            unRegister();
            return;
        }

        // isRegister stops the listener from being registered twice.
        if (support && !isRegister) {
            mSensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_UI);
            isRegister = true;
        }
    }

    public void unRegister() {
        if (mSensorManager != null && isRegister) {
            mSensorManager.unregisterListener(this, mGravitySensor);
            isRegister = false;
        }
    }
}
