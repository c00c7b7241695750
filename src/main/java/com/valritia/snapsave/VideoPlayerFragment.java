/*
 * Plays one video whose path arrives in the "message" argument, starting as soon as it is prepared
 * and going back when playback ends or fails. The share and trim buttons pass the same path to a
 * share chooser or to activity_trimActivity. The grab button starts a FrameGrabTask that saves the
 * frame at the current playback position as a PNG. A MediaMetadataRetriever is pointed at that
 * path once, when the view is created, and each grab reads it on a background thread; onDestroy
 * cancels the grab started last.
 */
package com.valritia.snapsave;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoPlayerFragment extends Fragment {

    MediaMetadataRetriever retriever;
    VideoView videoView;
    FrameGrabTask grabTask;
    /**
     * Lets the first touch install the player controls; later touches keep the same controller.
     */
    boolean controllerAttached = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leaf_video_opener, container, false);
        final String path = getArguments().getString("message");
        ImageButton shareButton = view.findViewById(R.id.imageButton);
        ImageButton trimButton = view.findViewById(R.id.imageButton2);
        Button grabButton = view.findViewById(R.id.imageGrab);
        final ProgressBar progressBar = view.findViewById(R.id.progressBarPlay);
        videoView = view.findViewById(R.id.videoViewPlay);
        videoView.setVideoPath(path);
        // No controls appear until the first touch.
        videoView.setMediaController(null);
        // PROGRESS BAR CONTROLLER
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts playback as soon as it is ready and hides the loading spinner.
                videoView.start();
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end leaves this screen.
                getActivity().onBackPressed();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                getActivity().onBackPressed();
                // Handled, so the completion listener does not go back a second time.
                return true;
            }
        });
        retriever = new MediaMetadataRetriever();
        // Set once here and reused by every grab.
        retriever.setDataSource(path);
        grabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts a new task and overwrites grabTask, so onDestroy cancels only
                // the one started last.
                grabTask = new FrameGrabTask(VideoPlayerFragment.this);
                grabTask.execute();
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!controllerAttached){
                    PlayerController controller = new PlayerController(getActivity());
                    videoView.setMediaController(controller);
                    controllerAttached = true;
                }
                // Returning false lets VideoView handle the touch itself, which shows or hides the
                // controls.
                return false;
            }
        });
        // SHARE FILE
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("file://" + path);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("video/*");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
            }
        });
        // TRIM
        trimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), activity_trimActivity.class);
                i.putExtra("video", path);
                startActivity(i);
                // Leaves the player once the trim screen has been started.
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        if (grabTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no toast is
            // shown for it.
            grabTask.cancel(true);
            grabTask = null;
        }
        super.onDestroy();
    }

    private final class PlayerController extends MediaController {

        private PlayerController(Context context) {
            // Wraps the context so the controller's views use Theme_Player.
            super(new ContextThemeWrapper(context, R.style.Theme_Player));
        }

    }

    /**
     * Static with a WeakReference so that a running grab does not keep the fragment alive. The
     * outcome travels in saved, not in the Boolean result, which is always null.
     */
    private static class FrameGrabTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<VideoPlayerFragment> fragmentRef;
        int position;
        boolean saved = false;

        FrameGrabTask(VideoPlayerFragment fragment){
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VideoPlayerFragment fragment = fragmentRef.get();
            // The screen was left before this grab ran.
            Context activity = fragment == null ? null : fragment.getActivity();
            if (activity == null) return null;
            // getFrameAtTime takes microseconds and position is in milliseconds, so 2500 ms
            // becomes 2,500,000.
            Bitmap frame = fragment.retriever.getFrameAtTime(position * 1000);
            // No frame at that position: saved stays false.
            if (frame == null) return null;
            // Locale.US keeps the digits in the file name ASCII.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US);
            Date now = new Date();
            String imageName = formatter.format(now);
            // The file goes directly into the shot directory; if that directory is missing,
            // FileOutputStream throws an IOException and saved stays false.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + activity.getString(R.string.shot_directory), "Shot_" + imageName + ".png");
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                // Registers the new PNG with the media scanner so gallery apps list it; the
                // completion callback does nothing.
                MediaScannerConnection.scanFile(activity, new String[] { String.valueOf(file) }, new String[] { "image/*" }, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
                saved = false;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            VideoPlayerFragment fragment = fragmentRef.get();
            // Runs on the UI thread before doInBackground, so the playback position is read where
            // the VideoView may be touched and matches the moment of the click.
            position = fragment.videoView.getCurrentPosition();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            VideoPlayerFragment fragment = fragmentRef.get();
            // An earlier grab can finish after the screen was left.
            if (fragment == null || fragment.getActivity() == null) return;
            if (!saved){
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.saved), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(aBoolean);
        }
    }

}
