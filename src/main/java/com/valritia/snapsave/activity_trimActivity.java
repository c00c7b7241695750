/*
 * Lets the user choose a time range of a local video and writes that range to a new MP4 file in
 * the background. onCreate takes the path from the "video" extra and plays it in a VideoView. Once
 * the player is prepared, it shows the range seekbar and stores the full length as both the
 * current and the previous selection. Seekbar callbacks keep startMs, endMs, the time labels and
 * the preview position in step. The cut button hands the range in whole seconds and a timestamped
 * target path to trimTask, which crops every track with mp4parser and reports the outcome in a
 * toast.
 */
package com.valritia.snapsave;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.crystal.crystalrangeseekbar.a.a_2;
import com.crystal.crystalrangeseekbar.a.b;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.Channels;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class activity_trimActivity extends android.support.v7.app.e {

    /**
     * Absolute file path from the "video" extra; it feeds the metadata retriever, the preview and
     * the trim.
     */
    String videoPath;


    TextView startTimeView;
    TextView endTimeView;
    CrystalRangeSeekbar rangeSeekbar;
    RelativeLayout confirmLayout;
    VideoView videoView;
    ImageButton cutButton;

    /**
     * Selection bounds in milliseconds. prevStartMs and prevEndMs hold the full range written in
     * onPrepared, so the cut button can tell whether either bound moved; duration is the player's
     * length in milliseconds.
     */
    int startMs, endMs, prevStartMs, prevEndMs = 0, duration;

    /**
     * Most recently started task, kept so onStop can cancel it and close its dialog.
     */
    trimTask trimTask;


    /* Process time in seconds */
    private static double findSyncSampleTime(Track track, double time) {
        // For each entry of track.getSyncSamples() this records the running time at the matching position, then
        // returns the first recorded time at or after time. If none is, it returns the last one.
        // Callers pass only tracks whose getSyncSamples() is non-empty; an empty array would make the final
        // index -1.
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];


        // Count of samples already walked. Sync sample numbers are 1-based, so the sample at index
        // previous is looked up as previous + 1; the binary search also needs getSyncSamples() in
        // ascending order.
        long previous = 0;
        // Start time in seconds of the sample being visited.
        double timeOfSyncSample = 0;
        for (long current : track.getSampleDurations()) {
            // current = duration of the current sample
            // previous = number of samples before it
            for (int i = 0; i < 1; i++) {
                // Add SampleNumbers (Sync) and TimeOfSyncSamples
                if(Arrays.binarySearch(track.getSyncSamples(), previous + 1) >= 0){
                    // With durations of 1000 ticks, timescale 1000 and sync samples {1, 3}, sample
                    // 1 starts at 0.0 and fills slot 0, and sample 3 starts at 2.0 and fills slot
                    // 1.
                    timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), previous + 1)] = timeOfSyncSample;
                }
                Log.e("" ,"");
                // Ticks over the track timescale give seconds, e.g. 3000 ticks at 30000 per second
                // add 0.1.
                timeOfSyncSample += (double) current / (double) track.getTrackMetaData().getTimescale();
                previous++;
            }
        }


        for (double timeOfSyncSampl : timeOfSyncSamples) {
            // A time equal to a candidate keeps it. With candidates 0, 2, 4 and time 2, the result
            // is 2, and time 0 keeps the beginning.
            if (timeOfSyncSampl >= time) {
                return timeOfSyncSampl;
            }
        }
        // With candidates 0, 2, 4 and time 5 the result is 4.
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }

    /**
     * Drops the fraction of a second. For 3725000 ms, 3725 s gives hours 1, minutes 62 - 60 = 2
     * and seconds 3725 - 3600 - 120 = 5, so "01:02:05"; 59999 ms gives "00:59" because hours are
     * shown only from one hour on.
     */
    private String formatTime(int time){
        String returnTime = "00:00";
        time = time / 1000;
        int hours = time / 3600;
        int minutes = (time / 60) - (hours * 60);
        int seconds = time - (hours * 3600) - (minutes * 60);

        if(hours != 0){
            returnTime = String.format("%02d:%02d:%02d",hours,minutes,seconds);
        } else {
            returnTime = String.format("%02d:%02d",minutes,seconds);
        }

        return returnTime;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_leaf_trim);
        android.support.v7.app.a_2 actionBar = this.g();
        if (actionBar != null) {
            actionBar.b();
        }
        Intent intent = getIntent();
        videoPath = intent.getStringExtra("video");

        startTimeView = findViewById(R.id.startTime);
        endTimeView = findViewById(R.id.endTime);

        rangeSeekbar = findViewById(R.id.rangeSeekbar1);
        // Kept hidden until onPrepared knows the duration.
        rangeSeekbar.setVisibility(View.INVISIBLE);

        confirmLayout = findViewById(R.id.button11);
        cutButton = findViewById(R.id.cutBtn);

        videoView = findViewById(R.id.videoViewTrim);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        videoView.setVideoURI(Uri.fromFile(new File(videoPath)));


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Current and previous bounds both become 0 and the full duration, so the cut
                // button refuses until a thumb moves; each run of this callback discards any
                // earlier selection.
                duration = mp.getDuration();
                rangeSeekbar.setVisibility(View.VISIBLE);
                rangeSeekbar.a(0f);
                rangeSeekbar.b(duration);
                startTimeView.setText("" + formatTime(0));
                endTimeView.setText("" + formatTime(duration));

                startMs = 0;
                endMs = duration;

                prevStartMs = 0;
                prevEndMs = duration;
            }
        });

        // The values this callback receives become the selection used by both buttons, and the
        // confirm layout appears so the user can preview it.
        rangeSeekbar.setOnRangeSeekbarFinalValueListener(new b() {
            @Override
            public void a(Number minValue, Number maxValue) {
                startMs = minValue.intValue();
                endMs = maxValue.intValue();
                confirmLayout.setVisibility(View.VISIBLE);
            }
        });

        rangeSeekbar.setOnRangeSeekbarChangeListener(new a_2() {
            @Override
            public void a(Number minValue, Number maxValue) {
                System.out.println("MIN : " + minValue + " MAX : " + maxValue);
                if(videoView.isPlaying()){
                    videoView.pause();
                }

                startTimeView.setText("" + formatTime(minValue.intValue()));
                endTimeView.setText("" + formatTime(maxValue.intValue()));



                // The bound that still equals the stored selection is treated as fixed, and the
                // preview seeks to the other one. With a stored range 0 to 10000 and the right
                // thumb dragged to 8000, min 0 equals startMs, so the preview jumps to 8000; max
                // 8000 differs from endMs, so no second seek follows. If both match, the second
                // seek wins and the preview ends at min.
                if(minValue.intValue() == startMs){
                    videoView.seekTo(maxValue.intValue());
                }
                if(maxValue.intValue() == endMs){
                    videoView.seekTo(minValue.intValue());
                }

            }
        });

        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // prevStartMs and prevEndMs change only in onPrepared, so any move away from the
                // full range enables the cut.
                if(prevStartMs == startMs && prevEndMs == endMs)
                    Toast.makeText(activity_trimActivity.this, R.string.select_segment, Toast.LENGTH_SHORT).show();
                else{
                    String time = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(new Date());
                    // Integer division drops milliseconds, e.g. 1500 ms becomes 1 and 999 ms
                    // becomes 0. The file name carries a timestamp down to the second.
                    trimTask = new trimTask(activity_trimActivity.this, videoPath,Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.rec_directory) + "Rec_" + time + ".mp4", startMs / 1000, endMs / 1000);
                    trimTask.execute(new Void[0]);
                }
            }
        });

        confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmLayout.setVisibility(View.INVISIBLE);
                videoView.seekTo(startMs);
                videoView.start();
            }
        });

    }

    @Override
    protected void onStop() {
        // cancel(true) may interrupt the background work. A cancelled task never reaches
        // showResult, so its dialog is dismissed here. The reference is cleared so a later stop
        // doesn't cancel the task again.
        if (trimTask != null) {
            trimTask.cancel(true);
            trimTask.progressDialog.dismiss();
            trimTask = null;
        }
        super.onStop();
    }

    /**
     * doInBackground hands its work to trimVideo and onPostExecute hands the result to showResult.
     * trimVideo always returns null, so the outcome travels in the success field that showResult
     * reads.
     */
    private static class trimTask extends AsyncTask {

        /**
         * Weak reference so a pending task does not keep the activity reachable.
         */
        private WeakReference<activity_trimActivity> activityRef;
        /**
         * Created and shown in onPreExecute; closed by showResult or by the activity's onStop.
         */
        Dialog progressDialog;

        String sourcePath;
        String targetPath;

        boolean success = false;
        double startSeconds;
        double endSeconds;


        trimTask(activity_trimActivity context, String sourcePath, String targetPath, double start, double end) {
            activityRef = new WeakReference<activity_trimActivity>(context);
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
            this.startSeconds = start;
            this.endSeconds = end;
        }

        protected Boolean trimVideo(Void... params) {
            // A start below one second (0 after the division) trims from the beginning.
            if (startSeconds >= 0) {
                try {
                    // Only one track with sync samples may set the cut times; a second one throws,
                    // and the catch below turns that into success = false and an error toast.
                    boolean startCorrected = false;
                    Movie movie =
                            MovieCreator.build(
                                    new FileDataSourceImpl(sourcePath));

                    List<Track> tracks = movie.getTracks();
                    // The original tracks stay in the local list while the movie is emptied, so
                    // only the cropped copies added in the next loop reach the output.
                    movie.setTracks(new LinkedList<>()); // remove all tracks we will create new tracks from the old
                    // If no track has sync samples, both stay 0, and the loop below then ends with
                    // startSample and endSample both 0 for every track.
                    double startTime = 0;
                    double endTime = 0;


                    for (Track track : tracks) {
                        if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                            if (startCorrected) {
                                throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                            }
                            // Both edges move to the first recorded time at or after the
                            // requested one, so the output can start and end later than selected.
                            startTime = findSyncSampleTime(track, startSeconds);
                            endTime = findSyncSampleTime(track, endSeconds);
                            startCorrected = true;
                        }
                    }

                    for (Track track : tracks) {
                        long currentSample = 0;
                        double currentTime = 0;
                        long startSample = -1;
                        long endSample = -1;

                        Log.e("TRACKLIST", "size track =" + track.getSampleDurations().length);

                        for (int i = 0; i < track.getSampleDurations().length; i++) {//len chancks
                            long delta = track.getSampleDurations()[i];
                            int cached = 0;
                            //Cached video loop
                            while (cached < 1) {
                                // startSample ends as the last sample starting at or before
                                // startTime. With one-second samples, startTime 2 and endTime 4,
                                // sample k starts at k seconds, so startSample becomes 2 and
                                // endSample 4.
                                if (currentTime <= startTime) {
                                    startSample = currentSample; //from this sample we start
                                }

                                if (currentTime <= endTime) {
                                    currentTime = currentTime + ((double) delta / (double) track.getTrackMetaData().getTimescale()); //add chanck duration
                                    cached++;
                                    endSample = currentSample; //while we continue to less of end sample
                                } else {
                                    //if end not found
                                    if (endSample == -1 )
                                        endSample = currentSample;
                                    // Past endTime, currentSample is no longer increased, so every
                                    // later sample takes this branch and endSample stays fixed.
                                    break;
                                }

                                currentSample++;
                            }
                        }
                        // Every track, with or without sync samples, is cut at sample numbers
                        // found from the shared startTime and endTime.
                        movie.addTrack(new CroppedTrack(track, startSample, endSample));
                    }


                    Container out = new DefaultMp4Builder().build(movie);

                    // try-with-resources closes the stream even when writing fails; the exception
                    // then reaches the outer catch.
                    try (FileOutputStream fos =
                            new FileOutputStream(new File(targetPath))) {
                        out.writeContainer(Channels.newChannel(fos));
                    }

                    success = true;
                } catch (Exception e) {
                    success = false;
                    e.printStackTrace();
                }
            } else {
                success = false;
            }

            return null;
        }

        protected void showResult(Boolean result) {

            activity_trimActivity mActivity = activityRef.get();
            if (!success)
                Toast.makeText(mActivity, mActivity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(mActivity, mActivity.getString(R.string.saved), Toast.LENGTH_SHORT).show();

            progressDialog.dismiss();

            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return trimVideo((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            activity_trimActivity mActivity = activityRef.get();
            // The dialog cannot be closed by the user, so showResult and onStop are the only calls
            // that close it.
            progressDialog = new Dialog(mActivity);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setContentView(R.layout.trim_dialog);
            progressDialog.show();
            super.onPreExecute();
        }
    }
}
