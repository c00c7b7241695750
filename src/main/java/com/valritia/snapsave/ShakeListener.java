package com.valritia.snapsave;

/**
 * Told by ShakeDetector: onShake with the shake's magnitude when the device is shaken,
 * onAccelerationChanged with the three accelerometer axes for every sensor event.
 */
public interface ShakeListener {
    void onShake(float magnitude);

    void onAccelerationChanged(float x, float y, float z);
}
