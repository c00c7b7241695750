/*
 * Robolectric tests that drive the main screen's four capture modes end to end: each test launches
 * activity_main through Host, starts a mode from its card, works the floating controls and then
 * checks the saved files, toasts, notifications and card labels. Further tests cover services
 * restarted without stored intents, a refused consent and the thresholds of ShakeDetector.
 * Host.ShadowScreen and Host.ShadowProjection are installed as shadows for every test.
 */
package com.valritia.snapsave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;

import com.valritia.snapsave.encoder.RecordingMuxer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.ShadowScreen.class, Host.ShadowProjection.class})
public class CaptureModesTest {
    // Sensor timestamps are in nanoseconds, so this is one second.
    private static final long SECOND = 1_000_000_000L;
    private activity_main main;

    @Before
    public void setUp() {
        // One back camera and a 1280 by 720 QUALITY_HIGH camcorder profile are registered, so code
        // that looks up either finds one.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H264,
                8000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
        main = Host.launch();
    }

    private static String latestToast() {
        // String.valueOf turns a missing toast into "null", so comparisons fail without throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private Notification notified(String title) {
        // Returns the first posted notification whose title matches, or null when none does.
        for (Notification n : shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    /** The scheme of the link that the saved recording's notification opens. */
    private String savedRecordingLink() {
        // Throws a NullPointerException if no "Recording saved" notification was posted.
        return shadowOf(notified("Recording saved").contentIntent).getSavedIntent().getData().getScheme();
    }

    /** A navigation bar: the real screen is taller than the app's area. Returns its height. */
    private int withNavigationBar() {
        Display display = main.getWindowManager().getDefaultDisplay();
        // The real height is 96 px more than the height the display reports for the app.
        int realHeight = display.getHeight() + 96;
        shadowOf(display).setRealHeight(realHeight);
        return realHeight;
    }

    private void afterBubbleDelay() {
        // Advances the main looper's clock by 200 ms, so tasks posted with that delay or less run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    // Notifications are switched on before the mode starts, so the saved shot can be checked for
    // its notification.
    @Test
    public void screenshotBubbleSavesTheScreenWhileOtherModesWait() throws Exception {
        ((CheckBox) activity_main.notificationMenuItem.getActionView()).setChecked(true);
        int realHeight = withNavigationBar();
        ServiceController<activity_screenshot> service = Host.startMode(main, 0, activity_screenshot.class);
        assertEquals("Tap to stop", Host.cardLabel(main, 0));

        // While screenshot mode runs, tapping the recording card only shows a toast and starts no
        // consent screen.
        Host.card(main, 1).performClick();
        assertEquals(main.getString(R.string.please_stop_screenshot), latestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        final View bubble = service.get().floatView;
        Host.tap(bubble);
        afterBubbleDelay();
        // The bubble is hidden during the capture, so seeing it again marks the end of the shot.
        Host.waitFor(() -> bubble.getVisibility() == View.VISIBLE);
        File[] shots = Host.files(Host.shots(), "Shot_", ".png");
        assertEquals(1, shots.length);
        Bitmap saved = BitmapFactory.decodeFile(shots[0].getPath());
        assertEquals(service.get().metrics.widthPixels, saved.getWidth());
        // The shot's height matches the real screen including the navigation bar, not the app's
        // area.
        assertEquals(realHeight, saved.getHeight());
        assertNotNull(notified("Screenshot saved"));

        Host.card(main, 0).performClick();
        // Tapping the running card stops the service; only after it is destroyed does the card
        // return to start.
        assertEquals(activity_screenshot.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals("Tap to start", Host.cardLabel(main, 0));
    }

    @Test
    public void screenRecordButtonRecordsWithMediaRecorderAndWithEncoders() {
        ServiceController<activity_screenrecord> service = Host.startMode(main, 1, activity_screenrecord.class);
        activity_screenrecord recorder = service.get();

        // recordingModeSetting has not been changed, so it is 0 and this tap records with
        // MediaRecorder.
        Host.tap(recorder.overlayView);
        assertTrue(activity_screenrecord.recording);
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder.mediaRecorder).getAudioSource());
        assertEquals(Host.recordings(), recorder.outputFile.getParentFile());
        assertTrue(recorder.outputFile.getName().matches("Rec_.*\\.mp4"));
        // While recording, the notification's Close only shows a toast and leaves the recording
        // running.
        new activity_screenrecord.NotificationCloseButtonHandler().onReceive(main, new Intent());
        assertEquals(main.getString(R.string.please_stop_screenrecord), latestToast());
        // The "great" broadcast is what stops this recording and brings the saved toast.
        main.sendBroadcast(new Intent("great"));
        Host.idle();
        assertFalse(activity_screenrecord.recording);
        assertEquals(main.getString(R.string.saved), latestToast());

        ((CheckBox) activity_main.notificationMenuItem.getActionView()).setChecked(true);
        activity_main.recordingModeSetting.setValue(1);
        Host.tap(recorder.overlayView);
        // Read between the two taps because each new RecordingMuxer sets outputPath for its file.
        File recording = new File(RecordingMuxer.outputPath);
        Host.tap(recorder.overlayView);
        assertTrue(recording.isFile());
        // With notifications on, the saved notification opens the recording through a content URI.
        assertEquals("content", savedRecordingLink());
        assertEquals(Host.recordings(), recording.getParentFile());
        assertTrue(recording.getName().matches("Rec_.*\\.mp4"));

        // Once nothing is recording, Close ends the mode and the card returns to start.
        new activity_screenrecord.NotificationCloseButtonHandler().onReceive(main, new Intent());
        Host.idle();
        assertEquals("Tap to start", Host.cardLabel(main, 1));
        service.destroy();
    }

    @Test
    public void snapPlusShotAndRecordButtons() throws Exception {
        // Stored before the mode starts, so its recorder must later pick an audio source other
        // than the microphone.
        main.getSharedPreferences("myApp_preferences3", Context.MODE_PRIVATE).edit().putBoolean("muteAudio", true).commit();
        ServiceController<activity_finalshotrecord> service = Host.startMode(main, 2, activity_finalshotrecord.class);
        assertEquals("Tap to stop", Host.cardLabel(main, 2));

        // The buttons' root view is the overlay that hides during a shot.
        View overlay = service.get().shotButton.getRootView();
        // Dragged left and up by either button, the overlay neither shoots nor records.
        Host.drag(service.get().shotButton, -50, -50);
        Host.drag(service.get().recordButton, -50, -50);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(activity_finalshotrecord.recordingActive);

        service.get().shotButton.performClick();
        afterBubbleDelay();
        Host.waitFor(() -> Host.files(Host.shots(), "Shot_", ".png").length == 1);
        Host.waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        // A second shot must reuse this ImageReader rather than make a new one.
        ImageReader screen = service.get().imageReader;
        service.get().shotButton.performClick();
        assertSame(screen, service.get().imageReader);
        afterBubbleDelay();
        Host.waitFor(() -> overlay.getVisibility() == View.VISIBLE);

        service.get().recordButton.performClick();
        assertTrue(activity_finalshotrecord.recordingActive);
        assertNotEquals(MediaRecorder.AudioSource.MIC, shadowOf(service.get().mediaRecorder).getAudioSource());
        assertTrue(service.get().outputFile.getName().matches("Rec_.*\\.mp4"));
        service.get().recordButton.performClick();
        assertFalse(activity_finalshotrecord.recordingActive);

        ((CheckBox) activity_main.notificationMenuItem.getActionView()).setChecked(true);
        activity_main.recordingModeSetting.setValue(1);
        // Two clicks start and stop a recording with the encoders.
        service.get().recordButton.performClick();
        service.get().recordButton.performClick();
        assertEquals("content", savedRecordingLink());
        // Notifications were off while shooting, so no screenshot notification exists.
        assertNull(notified("Screenshot saved"));
        service.destroy();
    }

    @Test
    public void snapBurstCapturesEveryIntervalUntilShaken() throws Exception {
        int realHeight = withNavigationBar();
        ServiceController<activity_snapburst> service = Host.startMode(main, 3, activity_snapburst.class);
        SensorManager sensors = Host.accelerometer(service.get());

        Host.tap(service.get().floatView);
        assertTrue(activity_snapburst.capturing);
        // 200 ms of bubble delay plus two intervals of one second, the interval picker's starting
        // value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200 + 2 * 1000));
        // The second reading's axes sum to 49.8, 40 more than the first reading's 9.8.
        Host.sense(sensors, new long[]{1, SECOND}, new float[]{0, 0, 9.8f}, new float[]{20, 20, 9.8f});
        Host.waitFor(() -> !activity_snapburst.capturing);
        // Three shots were taken in the 2.2 s before the shake.
        assertEquals("saved: 3 Screenshot", latestToast());
        File[] shots = Host.files(Host.shots(), "Shot_", ".png");
        // Only the first file's height is checked against the real screen.
        assertTrue(shots.length >= 1);
        assertEquals(realHeight, BitmapFactory.decodeFile(shots[0].getPath()).getHeight());
        service.destroy();
    }

    @Test
    public void servicesRestartedByTheSystemWithoutConsentStopThemselves() {
        // With both stored intents cleared, neither service has anything to start capturing with.
        CaptureFragment.screenshotIntent = null;
        CaptureFragment.snapburstIntent = null;
        for (Class<? extends Service> mode : Arrays.asList(activity_screenshot.class, activity_snapburst.class)) {
            ServiceController<? extends Service> service = Robolectric.buildService(mode).create();
            // A null intent is what the system passes when it restarts a sticky service.
            service.get().onStartCommand(null, 0, 1);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
    }

    @Test
    public void refusedConsentLeavesTheCardAtStart() {
        // Cancelling consent for the Screenshot card shows please_grant, starts no service and
        // leaves the card at start.
        Host.answerConsent(main, 0, Activity.RESULT_CANCELED);
        assertEquals(main.getString(R.string.please_grant), latestToast());
        assertEquals("Tap to start", Host.cardLabel(main, 0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The next tap asks again.
        Host.answerConsent(main, 0, Activity.RESULT_CANCELED);
        assertEquals("Tap to start", Host.cardLabel(main, 0));
    }

    @Test
    public void shakeNeedsTheThresholdAndAGapBetweenShakes() {
        SensorManager sensors = Host.accelerometer(main);
        final List<Float> shakes = new ArrayList<>();
        ShakeDetector.start(new ShakeListener() {
            public void onShake(float magnitude) {
                shakes.add(magnitude);
            }

            public void onAccelerationChanged(float x, float y, float z) {
            }
        }, main);
        // The six readings' axis sums are 0, 12.8, 27, 64, 0 and 0; the asserted 37 is the rise
        // from 27 to 64.
        Host.sense(sensors, new long[]{1, SECOND, SECOND, SECOND, SECOND / 10, SECOND},
                new float[]{0, 0, 0}, new float[]{1, 2, 9.8f}, new float[]{10, 5, 12},
                new float[]{30, 20, 14}, new float[]{0, 0, 0}, new float[]{10, -10, 0});
        // Stopped before the asserts so no later reading can add a shake.
        ShakeDetector.stop();
        // 12.8 and 14.2 stay under 15; 37 is a shake; 64 only 100 ms later is not; +10/-10 sums to 0.
        assertEquals(1, shakes.size());
        assertEquals(37f, shakes.get(0), 0.01f);
    }
}
