/*
 * Drives the screenshot and recording galleries, the screenshot viewer, the video preview and its
 * player under Robolectric, using files made on the emulated external storage through Host. Each
 * test builds a screen and acts on it with clicks, checked grid items, touch events or dialog
 * buttons. It then checks the started intents, broadcasts, toasts, visibility and the files left
 * on disk. Host.idle runs the main looper after steps that post work there. The last test swaps
 * the AsyncTask executor so that queued frame grabs run only after the screen is destroyed.
 */
package com.valritia.snapsave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Writes a 40x30 solid blue PNG at full quality into the folder and returns it; the folder
     * must already exist or FileOutputStream throws, and TrimAndUploaderTest reuses this to get a
     * real image to pick.
     */
    static File picture(File folder, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Opens the tab at the given index and runs the posted work, then measures and lays out the
     * grid at exactly 480x800 so its cells exist and getChildAt returns them; the calls below use
     * index 1 for the screenshots grid and 2 for the recordings grid.
     */
    private static GridView showTab(activity_main main, int tab, int grid) {
        main.tabs[tab].performClick();
        Host.idle();
        GridView view = main.findViewById(grid);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    /**
     * Presses one button of the newest AlertDialog, for example BUTTON_POSITIVE to confirm a
     * delete, and idles so the work it posts finishes before the caller asserts.
     */
    private static void answerDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void screenshotsTabShowsSharesAndDeletesTheFolder() throws Exception {
        activity_main main = Host.launch();
        File first = picture(Host.shots(), "Shot_1.png");
        File second = picture(Host.shots(), "Shot_2.png");
        // Both files are written before the tab opens, so the grid lists them when it loads.
        GridView grid = showTab(main, 1, R.id.photo_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.gridImage)).getDrawable());

        // Tapping the second cell must start the picture viewer with that cell's index, 1, as the
        // position extra.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(activity_picsOpener.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("position", -1));

        // Checking cells enters the fragment's action mode, reached through its static
        // activeActionMode, and its subtitle counts the checked cells.
        grid.setItemChecked(0, true);
        grid.setItemChecked(1, true);
        assertEquals("2 items selected", ScreenshotsFragment.activeActionMode.getSubtitle().toString());
        ScreenshotsFragment.activeActionMode.getMenu().performIdentifierAction(R.id.sharepics, 0);
        // The started activity is a chooser whose EXTRA_INTENT holds the send intent; two checked
        // images go out as ACTION_SEND_MULTIPLE with both URIs in EXTRA_STREAM.
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals(2, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // The test expects the share to have ended the selection, so checking one cell again must
        // give a single-item ACTION_SEND.
        grid.setItemChecked(0, true);
        ScreenshotsFragment.activeActionMode.getMenu().performIdentifierAction(R.id.sharepics, 0);
        shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());

        grid.setItemChecked(1, true);
        // Deleting with cell 1 checked and confirming must remove only Shot_2.png, show a toast
        // starting with del_successfully and shrink the adapter from 2 to 1.
        ScreenshotsFragment.activeActionMode.getMenu().performIdentifierAction(R.id.deletepics, 0);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith(main.getString(R.string.del_successfully)));
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void emptyFolderShowsTheHintAndAFailedDeleteSaysSo() throws Exception {
        activity_main main = Host.launch();
        GridView grid = showTab(main, 1, R.id.photo_gridview);
        // With no screenshots the hint text shows and the grid stays invisible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView5).getVisibility());
        assertEquals(View.INVISIBLE, grid.getVisibility());

        // A directory named like a screenshot is listed by the gallery, but because it holds a
        // file, File.delete cannot remove it, which drives the failure path.
        File stuck = new File(Host.shots(), "Shot_folder.png");
        assertTrue(new File(stuck, "inside").mkdirs());
        View swipe = main.findViewById(R.id.swipe_refresh_layout);
        long now = SystemClock.uptimeMillis();
        // A pull-to-refresh gesture at x 100: press at y 10, move to y 400 and lift there, a 390
        // pixel downward drag with every event stamped with the same time.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 100, step[1], 0));
        }
        // The toast is checked before idling, so the refresh must show it during the touch
        // dispatch itself; the idle after it lets the grid show the new entry.
        assertEquals(main.getString(R.string.refresh_finished), ShadowToast.getTextOfLatestToast());
        Host.idle();
        assertEquals(View.VISIBLE, grid.getVisibility());
        grid.setItemChecked(0, true);
        ScreenshotsFragment.activeActionMode.getMenu().performIdentifierAction(R.id.deletepics, 0);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The failed delete must leave the directory in place and report through a toast starting
        // with the error string.
        assertTrue(stuck.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith(main.getString(R.string.error)));
    }

    @Test
    public void recordingsTabShowsFramesAndOpensThePreview() throws Exception {
        activity_main main = Host.launch();
        // Host.video registers a 4 s playable clip whose frames let the cell show a thumbnail.
        File video = Host.video("Rec_1.mp4");
        GridView grid = showTab(main, 2, R.id.video_gridview);
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.gridIvidmage)).getDrawable());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(activity_video_preview.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("position", -1));

        // Deleting the file by hand and then sending the videoDelete broadcast must make the
        // recordings list reload and show its empty hint.
        assertTrue(video.delete());
        main.sendBroadcast(new Intent("videoDelete"));
        Host.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView4).getVisibility());
    }

    /**
     * Starts the given screen directly with a position extra, as the gallery taps do, and idles so
     * posted loading finishes.
     */
    private static <T extends Activity> T open(Class<T> screen, int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("position", position);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Host.idle();
        return activity;
    }

    @Test
    public void screenshotViewerSharesAndDeletesThePageShown() throws Exception {
        Host.shots().mkdirs();
        picture(Host.shots(), "Shot_1.png");
        picture(Host.shots(), "Shot_2.png");
        // The expected name comes from the same listing the viewer reads, so the test does not
        // depend on the order list() returns.
        String shown = Host.shots().list()[1];
        activity_picsOpener viewer = open(activity_picsOpener.class, 1);
        assertEquals(shown, viewer.fileNameView.getText().toString());

        viewer.findViewById(R.id.picsShare).performClick();
        Intent shared = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared stream URI must end with the shown file's name, which ties the share to the
        // page at position 1.
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(shown));

        viewer.findViewById(R.id.picsDelete).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(Host.shots(), shown).exists());
        // The delete must also announce itself with a photoDelete broadcast and close the viewer.
        assertTrue(Host.broadcast("photoDelete"));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void videoPreviewNamesTrimsAndDeletesTheRecording() throws Exception {
        File video = Host.video("Rec_1.mp4");
        activity_video_preview preview = open(activity_video_preview.class, 0);
        assertEquals("Rec_1.mp4", preview.fileNameView.getText().toString());

        preview.trimButton.performClick();
        Intent trim = shadowOf(preview).getNextStartedActivity();
        assertEquals(activity_trimActivity.class.getName(), trim.getComponent().getClassName());
        // The trim screen must receive the recording's full path in the video extra.
        assertEquals(video.getPath(), trim.getStringExtra("video"));

        preview.deleteButton.performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(video.exists());
        assertTrue(Host.broadcast("videoDelete"));
        assertTrue(preview.isFinishing());
    }

    /**
     * Presses the grab button in the fragment tagged frag and returns that fragment so callers can
     * reach its videoView.
     */
    private static VideoPlayerFragment grab(activity_video_preview preview) {
        VideoPlayerFragment player = (VideoPlayerFragment) preview.getFragmentManager().findFragmentByTag("frag");
        player.getView().findViewById(R.id.imageGrab).performClick();
        return player;
    }

    @Test
    public void videoPlayerPlaysAndGrabsTheFrameShown() throws Exception {
        // Creating the screenshots folder first means Host.files lists an existing folder; a
        // missing folder would give null instead of an empty array.
        Host.shots().mkdirs();
        Host.video("Rec_1.mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_video_preview.class).putExtra("position", 0);
        ActivityController<activity_video_preview> screen = Robolectric.buildActivity(activity_video_preview.class, intent).setup();
        Host.idle();
        activity_video_preview preview = screen.get();
        preview.viewPager.getChildAt(0).findViewById(R.id.playCard).performClick();
        Host.idle();
        VideoPlayerFragment player = grab(preview);
        // The prepared callback is fired by hand with no player passed, and the shadow VideoView
        // must then be in START; the grab pressed just before is awaited below.
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(player.videoView).getCurrentVideoState());
        // Grabs finish off the main thread, so the test polls until one Shot_ PNG exists and the
        // saved toast shows.
        Host.waitFor(() -> Host.files(Host.shots(), "Shot_", ".png").length == 1);
        Host.waitFor(() -> preview.getString(R.string.saved).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // The host has no frame at 1 s.
        player.videoView.seekTo(1000);
        // Position 1000 ms is 1,000,000 µs, between the frames Host registers at 0 and 2,000,000
        // µs, so this grab must end in the error toast and write no second file.
        grab(preview);
        Host.waitFor(() -> preview.getString(R.string.error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, Host.files(Host.shots(), "Shot_", ".png").length);

        // Turned with the player open, two grabs, then Back and the screen left before they run.
        activity_video_preview turned = screen.recreate().get();
        Host.idle();
        List<Runnable> background = new ArrayList<>();
        // Queued AsyncTasks go into the list instead of running, so both grabs stay pending.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        grab(turned);
        player = grab(turned);
        turned.onBackPressed();
        Host.idle();
        // Back must remove the player fragment.
        assertFalse(player.isAdded());
        // The remaining lifecycle steps run before the held grabs, and the grabs must then run and
        // idle without throwing even though the activity and fragment are gone.
        screen.pause().stop().destroy();
        for (Runnable task : background) {
            task.run();
        }
        Host.idle();
    }
}
