/* Stand-in for the AnyChat SDK (outside code no registry serves): follows the accelerometer
 * while a call is up, as the SDK does to know the device orientation. */
package com.bairuitech.anychat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AnyChatSensorHelper implements SensorEventListener {
    private SensorManager mSensorManager;
    private final float[] mLastValues = new float[3];

    public void InitSensor(Context context) {
        DestroySensor();
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            return;
        }
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void DestroySensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        System.arraycopy(event.values, 0, mLastValues, 0, Math.min(3, event.values.length));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
