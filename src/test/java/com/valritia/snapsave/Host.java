package com.valritia.snapsave;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

/**
 * What the host gives a real phone and Robolectric does not: granted permissions, the system's
 * screen-capture consent, the screen's frames; and ways to drive the app as a user does.
 */
final class Host {
    private Host() {
    }

    static File shots() {
        return new File(Environment.getExternalStorageDirectory(), "SnapSave/Screenshots");
    }

    static File recordings() {
        return new File(Environment.getExternalStorageDirectory(), "SnapSave/Recordings");
    }

    static activity_main launch() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        activity_main activity = Robolectric.buildActivity(activity_main.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result the consent dialog sends: it carries a projection token the system accepts. */
    static Intent consent() {
        final Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return token;
                        case "isValid":
                        case "canProjectVideo":
                            return true;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? false : type == int.class ? 0 : null;
                    }
                });
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    }

    static View card(Activity main, int position) {
        return ((GridView) main.findViewById(R.id.listView)).getChildAt(position);
    }

    static String cardLabel(Activity main, int position) {
        return ((TextView) card(main, position).findViewById(R.id.textView3)).getText().toString();
    }

    /** Taps a card and answers the consent request it makes. */
    static void answerConsent(Activity main, int position, int resultCode) {
        card(main, position).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, resultCode, resultCode == Activity.RESULT_OK ? consent() : null);
        idle();
    }

    /** Taps a card, grants consent and runs the service the card starts. */
    static <T extends Service> ServiceController<T> startMode(Activity main, int position, Class<T> service) {
        answerConsent(main, position, Activity.RESULT_OK);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<T> controller = Robolectric.buildService(service, started).create().startCommand(0, 1);
        idle();
        return controller;
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Presses the view and moves the finger by dx, dy before lifting it. */
    static void drag(View view, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("condition not reached", condition.call());
    }

    private static long sensorTime = 1L << 40;

    /**
     * Sends accelerometer samples, each its gap of nanoseconds after the one before. The shake
     * detector keeps its last sample from one start to the next, so the clock only moves on.
     */
    static void sense(SensorManager sensors, long[] gaps, float[]... samples) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < samples.length; i++) {
            sensorTime += gaps[i];
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(samples[i]).setTimestamp(sensorTime).build());
        }
    }

    /** Gives the context's sensor manager an accelerometer. */
    static SensorManager accelerometer(Context context) {
        SensorManager sensors = context.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return sensors;
    }

    /**
     * A recording the host can play: 4 s of 320x240, with a blue frame at its start and at its
     * middle (where thumbnails are taken).
     */
    static File video(String name) throws IOException {
        recordings().mkdirs();
        File file = new File(recordings(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        media(file.getPath());
        return file;
    }

    /** Registers a media file with the host's media framework, as video() describes. */
    static void media(String path) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        ShadowMediaMetadataRetriever.addFrame(path, 2_000_000, frame);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    static boolean broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    static File[] files(File folder, String prefix, String suffix) {
        return folder.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
    }

    /**
     * Robolectric takes every compat change as on. The app targets SDK 28, where a projection needs
     * no callback before its display is made.
     */
    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        @Implementation
        protected boolean shouldMediaProjectionRequireCallback() {
            return false;
        }
    }

    /** The screen: every frame is the reader's size, all opaque red, in one RGBA plane. */
    @Implements(ImageReader.class)
    public static class ShadowScreen {
        @RealObject
        ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            final int width = reader.getWidth(), height = reader.getHeight();
            final ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            for (int i = 0; i < width * height; i++) {
                pixels.put((byte) 255).put((byte) 0).put((byte) 0).put((byte) 255);
            }
            pixels.rewind();
            final Image.Plane plane = new Image.Plane() {
                public int getRowStride() { return width * 4; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return pixels; }
            };
            return new Image() {
                public int getFormat() { return reader.getImageFormat(); }
                public int getWidth() { return width; }
                public int getHeight() { return height; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public Image.Plane[] getPlanes() { return new Image.Plane[]{plane}; }
                public void close() { }
            };
        }
    }
}
