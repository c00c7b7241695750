/*
 * Turns accelerometer readings into shake callbacks. start registers one shared
 * SensorEventListener with the first accelerometer at game rate. Each sample is compared with the
 * previous accepted one, and when the change in the summed axes exceeds shakeThreshold and at
 * least minShakeInterval ms have passed since the last above-threshold sample, the ShakeListener
 * gets onShake. Every sample is also passed on through onAccelerationChanged. stop clears running
 * and unregisters, while checkSensorAvailable answers once whether any accelerometer exists and
 * caches the answer.
 */
package com.valritia.snapsave;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * All state is static: only one shake listener at a time. The event listener's baselines persist
 * across stop and start.
 */
class ShakeDetector {
    /**
     * Limit on the absolute change of x+y+z between consecutive accepted samples, in the sensor's
     * units (m/s² for an accelerometer); a change exactly equal to it does not count, since the
     * test is strictly greater.
     */
    private static float shakeThreshold = 15f;
    /**
     * Minimum gap in milliseconds between above-threshold samples for onShake to fire.
     */
    private static int minShakeInterval = 200;
    private static SensorManager sensorManager;
    private static boolean running = false;
    /**
     * Null means not yet checked; once checkSensorAvailable sets it, it is never recomputed.
     */
    private static Boolean sensorAvailable;

    private static ShakeListener listener;
    private static SensorEventListener sensorListener = new SensorEventListener() {

        private long timestamp = 0;
        private long interval = 0;
        private long lastSampleTime = 0;
        private long lastShakeTime = 0;
        private float accelX = 0.0F;
        private float accelY = 0.0F;
        private float accelZ = 0.0F;
        private float lastAccelX = 0.0F;
        private float lastAccelY = 0.0F;
        private float lastAccelZ = 0.0F;
        private float shakeMagnitude = 0.0F;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent se) {

            timestamp = se.timestamp;
            accelX = se.values[0];
            accelY = se.values[1];
            accelZ = se.values[2];

            // If first frame, initialize
            if (lastSampleTime == 0) {
                // A lastSampleTime of 0 marks the not-yet-initialised state, so the first event
                // only seeds the baselines and never counts as a shake.
                lastSampleTime = timestamp;
                // Starting the shake window at the first sample means a shake within
                // minShakeInterval of it is suppressed; the millisecond check uses integer
                // division, so a gap of 199,999,999 ns gives 199 and is suppressed while
                // 200,000,000 ns gives 200 and fires.
                lastShakeTime = timestamp;
                lastAccelX = accelX;
                lastAccelY = accelY;
                lastAccelZ = accelZ;
            } else {
                interval = timestamp - lastSampleTime;
                // A zero or negative gap (a repeated or reordered timestamp) skips the sample
                // entirely and leaves the baselines untouched.
                if (interval > 0) {

                    // magnitude
                    shakeMagnitude = Math.abs(
                            accelX + accelY + accelZ
                                    - lastAccelX - lastAccelY - lastAccelZ
                    );

                    // check is this shaking?
                    if (Float.compare(shakeMagnitude, shakeThreshold) > 0) {
                        // Example: (1, 2, 9.8) then (10, 5, 12) gives |27 - 12.8| = 14.2, below
                        // 15, so no shake. A change of +10 on x with -10 on y sums to 0 and is
                        // never seen.
                        // Sensor timestamps are in nanoseconds, minShakeInterval in milliseconds.
                        if ((timestamp - lastShakeTime) / 1000000 >= minShakeInterval) {
                            // trigger change event
                            listener.onShake(shakeMagnitude);
                        }
                        // Updated even when onShake was suppressed. Continuous shaking keeps
                        // pushing the window forward, so another event needs a gap between
                        // above-threshold samples.
                        lastShakeTime = timestamp;
                    }

                    // Baselines move only for accepted samples, so each comparison is against the
                    // previous sample rather than a resting position.
                    lastAccelX = accelX;
                    lastAccelY = accelY;
                    lastAccelZ = accelZ;
                    lastSampleTime = timestamp;
                }
            }
            // Runs for every event, including the first one and any skipped by the interval check.
            listener.onAccelerationChanged(accelX,accelY,accelZ);
        }
    };

    static void start(ShakeListener shakeListener, Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

        if (list.size() > 0) {
            Sensor sensor = list.get(0);
            // running holds the result of registration; with no accelerometer nothing here runs,
            // leaving running and listener as they were.
            running = sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            listener = shakeListener;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean checkSensorAvailable(Context context) {
        if (sensorAvailable == null) {
            if (context != null) {
                sensorManager =
                        (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                // Caches whether any accelerometer exists, and also replaces the shared
                // sensorManager.
                sensorAvailable = new Boolean(sensorManager.getSensorList(
                        Sensor.TYPE_ACCELEROMETER
                ).size() > 0);
            } else {
                // A null context on the first call caches false for all later calls, even ones
                // that pass a context.
                sensorAvailable = Boolean.FALSE;
            }
        }
        return sensorAvailable.booleanValue();
    }

    public static void stop() {
        running = false;
        try {
            if (sensorManager != null && sensorListener != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }
    }
}
