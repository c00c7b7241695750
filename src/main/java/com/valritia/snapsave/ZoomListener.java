package com.valritia.snapsave;

/**
 * Told by ShakeDetector: onZoom with the shake's magnitude when the device is shaken, onZoomAt with
 * the three accelerometer axes for every sensor event.
 */
public interface ZoomListener {
    void onZoom(float zoomFactor);

    void onZoomAt(float x, float y, float zoomFactor);
}
