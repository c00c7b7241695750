/*
 * Runs the main screen: it builds the three tabs and the settings pickers, creates the screenshot
 * and recordings folders, and asks for storage, audio and overlay permissions one after another.
 * The menu's three CheckBoxes write their state straight to myApp_preferences3, while the static
 * menu items and pickers stay in place for the capture services to read. A broadcast receiver,
 * registered in onCreate and removed in onDestroy, redraws the Capture tab's cards when a mode is
 * closed from its notification.
 */
package com.valritia.snapsave;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.valritia.snapsave.encoder.RecordingMuxer;

import java.io.File;

/**
 * Main screen: the Capture, Screenshots and Recordings tabs, the options menu with the three
 * stored switches, the settings pickers and the way to the uploader. The capture services read
 * the menu items and pickers kept here.
 */
public class activity_main extends android.support.v7.app.e {
    /**
     * Becomes true only in createFolders, after both folders have been asked for.
     */
    static boolean ready = false;
    static boolean adsRemoved = false;
    /**
     * Assigned in onCreateOptionsMenu, so each stays null until the options menu has been built.
     */
    static MenuItem notificationMenuItem, hideButtonMenuItem, muteAudioMenuItem;
    /** Floating button size in px, record mode (0 MediaRecorder, 1 encoders), burst interval in s. */
    static NumberPicker buttonSizeSetting, recordingModeSetting, intervalPicker;

    PermissionHelper permissionHelper;
    View settingsView;
    /**
     * Tab headers in the order that showTab's index uses: 0 Capture, 1 Screenshots, 2 Recordings.
     */
    TextView[] tabs;

    /** A notification's Close stopped a mode: the shown Capture tab binds its cards again. */
    BroadcastReceiver modeClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a shown Capture tab is redrawn; while another tab is shown the broadcast has no
            // effect.
            Fragment shown = getFragmentManager().findFragmentById(R.id.tabContent);
            if (shown instanceof CaptureFragment) {
                ((CaptureFragment) shown).gridView.invalidateViews();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Shares hand out file:// URIs, which the default VM policy refuses.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // Must be set before any RecordingMuxer is built, because its constructor puts this folder
        // in front of the file name.
        RecordingMuxer.directory = Environment.getExternalStorageDirectory().getPath() + getString(R.string.rec_directory);

        // Inflated once and kept, so the picker values survive closing the dialog and stay
        // readable through the static fields.
        settingsView = getLayoutInflater().inflate(R.layout.leaf_settings, null);
        buttonSizeSetting = settingsView.findViewById(R.id.buttonSizePicker);
        // Button size ranges from 50 to 400 and starts at 150.
        buttonSizeSetting.setMinValue(50);
        buttonSizeSetting.setMaxValue(400);
        buttonSizeSetting.setValue(150);
        recordingModeSetting = settingsView.findViewById(R.id.recordModePicker);
        recordingModeSetting.setMinValue(0);
        recordingModeSetting.setMaxValue(1);
        // The two entries of record_modes label the picker's values 0 and 1.
        recordingModeSetting.setDisplayedValues(getResources().getStringArray(R.array.record_modes));
        intervalPicker = settingsView.findViewById(R.id.intervalPicker);
        intervalPicker.setMinValue(1);
        // No value is set, so the picker stays at its minimum, 1, until the user changes it.
        intervalPicker.setMaxValue(10);

        tabs = new TextView[]{findViewById(R.id.tabCapture), findViewById(R.id.tabScreenshots), findViewById(R.id.tabRecordings)};
        for (int i = 0; i < tabs.length; i++) {
            // Copied into a final local so each click listener keeps its own tab index.
            final int index = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTab(index);
                }
            });
        }
        // The Capture tab is shown first.
        showTab(0);
        IntentFilter modeClosed = new IntentFilter("bcNewMessage");
        modeClosed.addAction("bcNewMessage2");
        modeClosed.addAction("bcNewMessage3");
        modeClosed.addAction("bcNewMessage4");
        // All four actions reach the same receiver.
        registerReceiver(modeClosedReceiver, modeClosed);

        permissionHelper = new PermissionHelper(this);
        // Without storage permission, folder creation and the audio request wait for
        // onRequestPermissionsResult.
        if (permissionHelper.hasStoragePermission()) {
            createFolders();
            requestAudio();
        } else {
            permissionHelper.requestStoragePermission();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(modeClosedReceiver);
        super.onDestroy();
    }

    void showTab(int index) {
        // Any index other than 0 or 1 gives the Recordings list.
        Fragment fragment = index == 0 ? new CaptureFragment() : index == 1 ? new ScreenshotsFragment() : new VideoListFragment();
        // Replacing rather than adding keeps a single fragment in tabContent, the one
        // modeClosedReceiver looks up.
        getFragmentManager().beginTransaction().replace(R.id.tabContent, fragment).commit();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
        }
    }

    /** The capture services write into these folders and never create them. */
    void createFolders() {
        new File(Environment.getExternalStorageDirectory().getPath() + getString(R.string.shot_directory)).mkdirs();
        new File(RecordingMuxer.directory).mkdirs();
        ready = true;
    }

    // Permissions are asked one after another: storage, then audio, then overlay.
    void requestAudio() {
        if (permissionHelper.hasAudioPermission()) {
            requestOverlay();
        } else {
            permissionHelper.requestAudioPermission();
        }
    }

    void requestOverlay() {
        // The overlay permission is only requested on Android M and later; on older versions
        // nothing is asked and the chain ends here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionHelper.hasOverlayPermission()) {
            permissionHelper.requestOverlayPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, counts as refused.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // On the 985 result the folders are made only if granted, but the audio step follows
        // either way; on 125 the overlay step follows whatever the answer was.
        if (requestCode == 985) {
            if (granted) {
                createFolders();
            }
            requestAudio();
        } else if (requestCode == 125) {
            requestOverlay();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.leaf_main, menu);
        notificationMenuItem = bindSwitch(menu.findItem(R.id.enableNotification), "enableNotification");
        hideButtonMenuItem = bindSwitch(menu.findItem(R.id.hideButton), "hideButton");
        muteAudioMenuItem = bindSwitch(menu.findItem(R.id.muteAudio), "muteAudio");
        return true;
    }

    /** The item's CheckBox shows and stores one switch of myApp_preferences3. */
    private MenuItem bindSwitch(MenuItem item, final String key) {
        final SharedPreferences preferences = getSharedPreferences("myApp_preferences3", MODE_PRIVATE);
        // The menu item's action view must be a CheckBox, or this cast fails.
        CheckBox checkBox = (CheckBox) item.getActionView();
        checkBox.setText(item.getTitle());
        // A key that was never stored reads as false, so each switch starts off.
        checkBox.setChecked(preferences.getBoolean(key, false));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                preferences.edit().putBoolean(key, checked).apply();
            }
        });
        return item;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            // A view can have only one parent, so it is detached from the previous dialog before
            // going into a new one; without this the second opening would throw.
            if (settingsView.getParent() != null) {
                ((ViewGroup) settingsView.getParent()).removeView(settingsView);
            }
            new AlertDialog.Builder(this).setTitle(R.string.settings).setView(settingsView)
                    .setPositiveButton(android.R.string.ok, null).show();
            return true;
        } else if (item.getItemId() == R.id.uploader) {
            startActivity(new Intent(this, activity_uploader.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells the media store that a file was added or deleted. */
    public static void refreshGallery(Context context, File file) {
        // With null MIME types and a null callback, the scanner infers the type from the file and
        // reports nothing back.
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
    }
}
