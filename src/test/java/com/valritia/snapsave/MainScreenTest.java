/*
 * Checks the main screen's startup content and its menu actions. The first test expects four
 * capture cards with titles in a fixed order. It also expects that ticking the notification item's
 * checkbox stores true under enableNotification. The second test opens settings and expects three
 * number pickers, all shown at one shared, non-zero height.
 */
package com.valritia.snapsave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsCaptureCardsAndStoresTickedNotification() {
        // Permissions are granted before the activity is built, as Host.launch does, but without
        // the overlay setting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        activity_main activity = Robolectric.buildActivity(activity_main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        GridView cards = activity.findViewById(R.id.listView);
        assertEquals(4, cards.getChildCount());
        String[] titles = {"Screenshot", "Screen record", "Snap+", "Snap burst"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) cards.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }

        ((CheckBox) activity_main.notificationMenuItem.getActionView()).performClick();
        // With false as the default, a missing key fails the check, so the click must have written
        // the preference.
        assertTrue(activity.getSharedPreferences("myApp_preferences3", Context.MODE_PRIVATE).getBoolean("enableNotification", false));
    }

    @Test
    public void settingsDialogShowsAllThreePickersWhole() {
        activity_main activity = Host.launch();
        shadowOf(activity).clickMenuItem(R.id.settings);
        Host.idle();

        NumberPicker[] pickers = {activity_main.buttonSizeSetting, activity_main.recordingModeSetting, activity_main.intervalPicker};
        for (NumberPicker picker : pickers) {
            assertTrue(picker.isShown());
            assertTrue(picker.getHeight() > 0);
            // Every picker must match the first picker's height, and the first child of its parent
            // must also be laid out with height.
            assertEquals(pickers[0].getHeight(), picker.getHeight());
            assertTrue(((ViewGroup) picker.getParent()).getChildAt(0).getHeight() > 0);
        }
    }
}
