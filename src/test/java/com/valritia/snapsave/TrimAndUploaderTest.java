/*
 * Exercises the trim screen and the uploader screen. The trim test copies a bundled MP4 into the
 * recordings folder and registers it with Host.media. It then drags the range bar's thumbs by
 * touch and measures the cut file's track length with mp4parser. The uploader test pages through
 * the indicators and answers the image pick through the Gallery provider. It then waits for the
 * busy flag to clear and checks the saved JPEG's size against the display.
 */
package com.valritia.snapsave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrimAndUploaderTest {

    /**
     * Sends one touch event at x on the view's vertical middle, with the down time equal to the
     * event time.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    /** Drags the thumb at one fraction of the bar to another. */
    private static void drag(View bar, float from, float to) {
        // Thumbs are inset by a radius of a third of the bar's height, so a fraction f lands at
        // radius + f * span; on a 300x30 bar the radius is 10 and the span 280, so 0.9 lands at x
        // 262.
        float radius = bar.getHeight() / 3f, span = bar.getWidth() - 2 * radius;
        touch(bar, MotionEvent.ACTION_DOWN, radius + from * span);
        touch(bar, MotionEvent.ACTION_MOVE, radius + to * span);
        touch(bar, MotionEvent.ACTION_UP, radius + to * span);
    }

    /**
     * Track duration is in timescale units, so a duration of 90000 at a timescale of 30000 gives
     * 3.0 s; only the first track is read.
     */
    private static double seconds(String path) throws Exception {
        Movie movie = MovieCreator.build(path);
        return (double) movie.getTracks().get(0).getDuration() / movie.getTracks().get(0).getTrackMetaData().getTimescale();
    }

    @Test
    public void trimCutsTheSelectedPartOfARecording() throws Exception {
        Host.recordings().mkdirs();
        File source = new File(Host.recordings(), "clip.mp4");
        // The clip is copied from the test resources, and Host.media then registers 4000 ms of
        // metadata and frames for that path so the shadow player and retriever can answer for it.
        try (InputStream clip = getClass().getResourceAsStream("/clip.mp4")) {
            Files.copy(clip, source.toPath());
        }
        Host.media(source.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_trimActivity.class).putExtra("video", source.getPath());
        ActivityController<activity_trimActivity> screen = Robolectric.buildActivity(activity_trimActivity.class, intent).setup();
        activity_trimActivity trim = screen.get();
        // A MediaPlayer prepared on the same path is handed to the prepared callback by hand,
        // which must reveal the range bar and show the 4000 ms length as 00:04.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(source.getPath());
        player.prepare();
        shadowOf(trim.videoView).getOnPreparedListener().onPrepared(player);
        assertEquals(View.VISIBLE, trim.rangeSeekbar.getVisibility());
        assertEquals("00:04", trim.endTimeView.getText().toString());

        // With the range untouched, the cut is refused with the select_segment toast.
        trim.cutButton.performClick();
        assertEquals(trim.getString(R.string.select_segment), ShadowToast.getTextOfLatestToast());

        // Only the end moved: the cut runs from the beginning to 3 s.
        drag(trim.rangeSeekbar, 1f, 0.9f);
        assertEquals("00:03", trim.endTimeView.getText().toString());
        trim.cutButton.performClick();
        Host.waitFor(() -> trim.getString(R.string.saved).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // Only outputs start with Rec_, so the source clip.mp4 is not counted; the cut's length
        // must be 3.0 s within 0.05 s.
        File[] cut = Host.files(Host.recordings(), "Rec_", ".mp4");
        assertEquals(1, cut.length);
        assertEquals(3.0, seconds(cut[0].getPath()), 0.05);

        // Left while a cut waits to run: its dialog goes.
        drag(trim.rangeSeekbar, 0f, 0.3f);
        assertEquals("00:01", trim.startTimeView.getText().toString());
        // Dropping every queued task keeps the cut from ever running, so its progress dialog is
        // still up when the screen is paused and stopped, and that must dismiss it.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        trim.cutButton.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        screen.pause().stop();
        assertFalse(progress.isShowing());
    }

    /** The host's gallery: every picked image is the one at its path. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every query; while it is null, queries return an empty cursor.
         */
        static String picked;

        public boolean onCreate() {
            return true;
        }

        /**
         * Answers any URI with one DATA column holding picked, or with no row when picked is null;
         * projection, selection, arguments and order are ignored.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (picked != null) {
                cursor.addRow(new Object[]{picked});
            }
            return cursor;
        }

        /**
         * Every URI reports image/png, and insert, delete and update below change nothing.
         */
        public String getType(Uri uri) {
            return "image/png";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void uploaderPagesPicksAndSavesThePreviewAtScreenSize() throws Exception {
        activity_uploader uploader = Robolectric.buildActivity(activity_uploader.class).setup().get();
        Host.idle();
        assertEquals(15, uploader.viewPager.getAdapter().b());
        View dots = uploader.indicators;
        // A tap at 3.5 fifteenths of the indicator width falls in the middle of the fourth of
        // fifteen equal slots, so the pager must move to index 3.
        touch(dots, MotionEvent.ACTION_DOWN, dots.getWidth() * 3.5f / 15);
        touch(dots, MotionEvent.ACTION_UP, dots.getWidth() * 3.5f / 15);
        assertEquals(3, uploader.viewPager.getCurrentItem());

        uploader.selectButton.performClick();
        Intent pick = shadowOf(uploader).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Robolectric.buildContentProvider(Gallery.class).create("gallery");
        // A pick that finds no row leaves the screen as it was.
        Gallery.picked = null;
        // With picked null the query finds no row, and the upload layout must stay GONE.
        shadowOf(uploader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/0")));
        assertEquals(View.GONE, uploader.uploadLayout.getVisibility());

        uploader.selectButton.performClick();
        pick = shadowOf(uploader).getNextStartedActivityForResult().intent;
        Host.shots().mkdirs();
        // The folder is created first because picture writes into it, and the new file's path
        // becomes the DATA value the next query returns.
        Gallery.picked = GalleryTest.picture(Host.shots(), "Shot_1.png").getPath();
        shadowOf(uploader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        // idleFor advances the looper clock by 100 ms, so posts delayed by up to that much also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, uploader.uploadLayout.getVisibility());
        assertEquals(View.GONE, uploader.mainLayout.getVisibility());

        uploader.processButton.performClick();
        // Processing finishes off the main thread, so the test polls the busy flag until it
        // clears.
        Host.waitFor(() -> !uploader.busy);
        File[] saved = Host.files(new File(Environment.getExternalStorageDirectory(), "Snapchat"), "Snapchat-", ".jpg");
        assertEquals(1, saved.length);
        // Decoding only the bounds reads the JPEG's width and height, which must equal the
        // display's full real size.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), bounds);
        Point screen = new Point();
        uploader.getWindowManager().getDefaultDisplay().getRealSize(screen);
        assertEquals(screen.x, bounds.outWidth);
        assertEquals(screen.y, bounds.outHeight);
        assertEquals(uploader.getString(R.string.open_snapchat), uploader.processButton.getText().toString());

        // A launcher activity is registered for the package named here, so the second press finds
        // it and must start an activity in that package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.snapchat.android");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.snapchat.android";
        app.activityInfo.name = "com.snapchat.android.Main";
        shadowOf(uploader.getPackageManager()).addResolveInfoForIntent(launcher, app);
        uploader.processButton.performClick();
        assertEquals("com.snapchat.android", shadowOf(uploader).getNextStartedActivity().getComponent().getPackageName());
    }
}
