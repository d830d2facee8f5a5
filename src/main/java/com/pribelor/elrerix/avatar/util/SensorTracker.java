/*
 * Singleton listener that registers the gyroscope, magnetometer, accelerometer and gravity
 * sensors, whichever exist, at game rate. Gyroscope rates are integrated into rotationAngles,
 * while magnetometer and accelerometer events only keep their latest readings. A gravity event
 * that moves any axis by more than 0.05 combines gravity with the latest magnetometer reading into
 * a rotation matrix and reports part of it to the AngleListener. stop unregisters everything and
 * clears the shared instance, so the next getInstance builds a fresh tracker.
 */
package com.pribelor.elrerix.avatar.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorTracker implements SensorEventListener {

    /**
     * Seconds per nanosecond (1e-9), used to turn sensor timestamp differences into seconds.
     */
    private static final float NANOS_PER_SECOND = 1f / 1000000000;

    private float[] rotationAngles = new float[3];
    private float lastTimestamp;
    private SensorManager sensorManager;
    //陀螺仪
    private Sensor gyroscope;
    //磁力计
    private Sensor magnetometer;
    //加速度计
    private Sensor accelerometer;
    private int counter = 0;
    private static SensorTracker instance;

    private float[] accelValues = new float[3];
    private float[] gravityValues = new float[3];
    private float[] magnetValues = new float[3];

    private Sensor gravitySensor;
    /**
     * Last gravity reading that was reported; it moves only when a change passes the threshold.
     */
    private float[] lastGravity = new float[3];
    private float[] tempValues = new float[3];

    private boolean hasOrientationChanged() {
        boolean changed = false;
        // Compared with the last reported reading rather than the previous event, so slow drift
        // adds up: from 9.80, a reading of 9.83 is ignored, but a later 9.86 differs by 0.06 and
        // is reported.
        if (Math.abs((lastGravity[0] - gravityValues[0])) > 0.05
                || Math.abs(lastGravity[1] - gravityValues[1]) > 0.05
                || Math.abs((lastGravity[2] - gravityValues[2])) > 0.05) {
            lastGravity[0] = gravityValues[0];
            lastGravity[1] = gravityValues[1];
            lastGravity[2] = gravityValues[2];
            changed = true;
        }
        return changed;
    }

    public static SensorTracker getInstance() {
        if (instance == null) {
            synchronized (SensorTracker.class) {
                instance = new SensorTracker();
            }
        }
        return instance;
    }

    /**
     * Sensor types the device lacks come back null and are not registered.
     */
    public void start(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

        if (gyroscope != null) {
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        }

        if (magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }

        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }


        if (gravitySensor != null) {
            sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                // A zero lastTimestamp means no earlier gyroscope event, so the first event only
                // records its time. Example: events 20,000,000 ns apart give dt = 0.02 s, and a
                // rate of 1.5 rad/s adds 0.03 rad.
                if (lastTimestamp != 0) {
                    final float dt = (event.timestamp - lastTimestamp) * NANOS_PER_SECOND;
                    rotationAngles[0] += event.values[0] * dt;
                    rotationAngles[1] += event.values[1] * dt;
                    rotationAngles[2] += event.values[2] * dt;
                }
                lastTimestamp = event.timestamp;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magnetValues = event.values;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                accelValues = event.values;
                break;
            case Sensor.TYPE_GRAVITY:

                gravityValues = event.values;
                if (hasOrientationChanged()) {
                    float[] values = new float[3];
                    float[] rotate = new float[9];
                    SensorManager.getRotationMatrix(rotate, null, gravityValues, magnetValues);
                    SensorManager.getOrientation(rotate, values);
                    values[0] = (float) Math.toDegrees(values[0]);
                    values[1] = (float) Math.toDegrees(values[1]);
                    values[2] = (float) Math.toDegrees(values[2]);
                    if (angleListener != null) {
                        // Indices 2, 5 and 8 form the third column of the row-major 3x3 matrix;
                        // each is negated before being passed on.
                        angleListener.onAngle(-rotate[2], -rotate[5], -rotate[8]);
                    }
                }
                break;
        }
    }

    private AngleListener angleListener;

    public void setAngleListener(AngleListener listener) {
        this.angleListener = listener;
    }

    public void stop() {
        // The listener is cleared first so no further angles are reported; each sensor is
        // unregistered and nulled, so a repeated stop skips them.
        angleListener = null;
        if (sensorManager != null) {
            if (magnetometer != null) {
                sensorManager.unregisterListener(this, magnetometer);
                magnetometer = null;
            }

            if (accelerometer != null) {
                sensorManager.unregisterListener(this, accelerometer);
                accelerometer = null;
            }

            if (gyroscope != null) {
                sensorManager.unregisterListener(this, gyroscope);
                gyroscope = null;
            }

            if (gravitySensor != null) {
                sensorManager.unregisterListener(this, gravitySensor);
                gravitySensor = null;
            }
            sensorManager = null;
        }
        rotationAngles = null;
        accelValues = null;
        gravityValues = null;
        magnetValues = null;
        lastGravity = null;
        tempValues = null;
        instance = null;
    }

    public interface AngleListener {
        void onAngle(float anglePitch, float angleRearBack, float angleFacing);

        void onGravity(float x, float y, float z);
    }
}
