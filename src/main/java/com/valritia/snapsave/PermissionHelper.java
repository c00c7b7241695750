/*
 * Wraps one Activity to check and request three permissions: writing external storage, recording
 * audio and drawing overlays. The two runtime checks compare a result against
 * PackageManager.PERMISSION_GRANTED. The overlay check and request go through Settings, and the
 * request opens the system overlay screen for this app's package.
 */
package com.valritia.snapsave;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

class PermissionHelper {
    private Activity activity;

    PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    boolean hasStoragePermission() {
        int result = android.support.v4.content.a_2.b(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    boolean hasAudioPermission() {
        int result = android.support.v4.content.a_2.b(this.activity, Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Settings.canDrawOverlays exists from API 23 on; the annotation only silences the lint
     * warning for this call.
     */
    @SuppressLint("NewApi")
    boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(this.activity);
    }

    void requestStoragePermission() {
        android.support.v4.a.a_2.a(this.activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 985);
    }

    void requestAudioPermission() {
        android.support.v4.a.a_2.a(this.activity, new String[]{Manifest.permission.RECORD_AUDIO}, 125);
    }

    void requestOverlayPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.activity.getPackageName()));
        // 415 comes back as the request code in the activity's onActivityResult, so the caller can
        // tell this result apart.
        this.activity.startActivityForResult(intent, 415);
    }
}
