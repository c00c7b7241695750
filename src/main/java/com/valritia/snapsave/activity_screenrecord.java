/*
 * Runs a foreground service that floats a draggable button over other apps and starts or stops
 * screen recording when it is tapped. Taps are counted: the first starts recording and the second
 * stops it. Mode 0 of activity_main.recordingModeSetting records with MediaRecorder, fed by a
 * VirtualDisplay from a MediaProjection. Mode 1 uses the encoder-and-muxer pipeline. Both modes
 * build the projection from CaptureFragment.screenrecordIntent, so that intent must already hold
 * the user's consent. The static recording flag and the "great" broadcast let the notification's
 * buttons stop recording or close the service, and onDestroy removes the overlay and ends any
 * capture.
 */
package com.valritia.snapsave;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valritia.snapsave.encoder.AudioEncoder;
import com.valritia.snapsave.encoder.MediaEncoder;
import com.valritia.snapsave.encoder.RecordingMuxer;
import com.valritia.snapsave.encoder.ScreenEncoder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class activity_screenrecord extends Service {

    MediaProjectionManager projectionManager;
    Handler handler;
    MediaProjection mediaProjection;
    VirtualDisplay virtualDisplay;
    ProjectionCallback projectionCallback;
    MediaRecorder mediaRecorder;
    CardView overlayView;
    WindowManager.LayoutParams layoutParams;
    ImageView playButton;
    /**
     * Cycles 0 → 1 → 2 → 0. It becomes 1 on the tap that starts recording and 2 on the tap that
     * stops it, and is then reset to 0. RecordReceiver also resets it to 0 when it stops recording
     * from the notification.
     */
    int tapCount=0;
    /**
     * screenWidth and screenHeight are the full physical size from getRealSize and size the
     * MediaRecorder output and its virtual display. iconSize is the side of the square overlay
     * window, in pixels.
     */
    int screenHeight, screenWidth, iconSize;
    DisplayMetrics displayMetrics;
    /**
     * Static so NotificationCloseButtonHandler can read it. While it is true that handler refuses
     * to stop the service.
     */
    static boolean recording;
    int density;
    /**
     * Read and reset by NotificationCloseButtonHandler when the close button is pressed while not
     * recording.
     */
    public static boolean stopForegroundPending = false;
    RecordReceiver receiver;
    /**
     * Set by prepareRecorder on each mode 0 start. It is checked after stopping to decide whether
     * the saved-file notification can be shown.
     */
    File outputFile;
    String fileTimestamp;
    private WindowManager windowManager;
    /**
     * Maps Display.getRotation() values 0 to 3 to MediaRecorder orientation hints in degrees. For
     * example, rotation 1 gives a hint of 0 and rotation 2 gives 270. A key outside 0 to 3 would
     * read back as 0 from the SparseIntArray.
     */
    private static final SparseIntArray orientationMap = new SparseIntArray();
    static{
        orientationMap.append(0,90);
        orientationMap.append(1,0);
        orientationMap.append(2,270);
        orientationMap.append(3,180);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before the layout params are built, because their width and height are both set to
        // this value.
        iconSize = activity_main.buttonSizeSetting.getValue();

        handler = new Handler();
        // Cleared again in onDestroy and in NotificationCloseButtonHandler.
        CaptureFragment.screenrecordRunning = true;

        windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        Display display = windowManager.getDefaultDisplay();
        // getMetrics overwrites the values getRealMetrics just wrote into the same object. So
        // displayMetrics.widthPixels and heightPixels, which size the mode 1 ScreenEncoder, come
        // from getMetrics, while screenWidth and screenHeight below come from getRealSize.
        display.getMetrics(displayMetrics);

        Point point = new Point();

        display.getRealSize(point);
        density = displayMetrics.densityDpi;
        screenWidth = point.x;
        screenHeight = point.y;

        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(this);
        overlayView = (CardView) inflater.inflate(R.layout.leaf_float_screenrecord, null, false);

        // Android O and later need TYPE_APPLICATION_OVERLAY for windows drawn over other apps, and
        // older releases use TYPE_SYSTEM_ALERT. In both branches FLAG_NOT_FOCUSABLE passes key
        // input to the app underneath. The window is placed 20 px from the left and 100 px from
        // the top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            layoutParams.height = iconSize;
            layoutParams.width = iconSize;
            layoutParams.x = 20;
            layoutParams.y = 100;
            windowManager.addView(overlayView, layoutParams);

        }else {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            layoutParams.height = iconSize;
            layoutParams.width = iconSize;
            layoutParams.x = 20;
            layoutParams.y = 100;
            windowManager.addView(overlayView, layoutParams);
        }

        playButton = overlayView.findViewById(R.id.playBtn);

        // One listener handles both dragging the overlay and tapping it. Which one happened is
        // decided on release from how far the finger moved.
        overlayView.setOnTouchListener(new View.OnTouchListener()
        {
            private int downX;
            private int downY;
            private float rawDownX;
            private float rawDownY;

            private WindowManager.LayoutParams layoutParams;

            {
                // Holds the same LayoutParams object as the service, not a copy. Changing x and y
                // here is what updateViewLayout applies to the visible window.
                this.layoutParams = activity_screenrecord.this.layoutParams;
            }

            public boolean onTouch(final View view, final MotionEvent event) {
                // The action codes are MotionEvent's: 0 is ACTION_DOWN, 1 is ACTION_UP and 2 is
                // ACTION_MOVE.
                switch (event.getAction()) {
                    case 2: {
                        // The new position is the window position at touch-down plus the finger's
                        // travel in raw screen coordinates. Raw coordinates stay fixed while the
                        // view moves under the finger. For example, a window at x=20 touched at
                        // raw x=300 and dragged to raw x=350 moves to x=70.
                        this.layoutParams.x = this.downX + (int)(event.getRawX() - this.rawDownX);
                        this.layoutParams.y = this.downY + (int)(event.getRawY() - this.rawDownY);
                        activity_screenrecord.this.windowManager.updateViewLayout(activity_screenrecord.this.overlayView, this.layoutParams);
                        break;
                    }
                    case 0: {
                        // Saves the window position and the finger position at touch-down. Each
                        // MOVE and UP measures from this saved point.
                        this.downX = this.layoutParams.x;
                        this.downY = this.layoutParams.y;
                        this.rawDownX = event.getRawX();
                        this.rawDownY = event.getRawY();
                        break;
                    }
                    case 1: {
                        // The travel is measured from touch-down to release. A drag of 12 px in
                        // either direction fails the tap test below, so it only moves the button.
                        final int diffX = (int)(event.getRawX() - this.rawDownX);
                        final int diffY = (int)(event.getRawY() - this.rawDownY);
                        // A small movement counts as a tap that toggles recording
                        if (Math.abs(diffX) < 10 && Math.abs(diffY) < 10) {
                            activity_screenrecord.this.tapCount++;
                            if (activity_screenrecord.this.tapCount == 1) {
                                activity_screenrecord.this.playButton.setImageResource(R.drawable.stop_button);
                                activity_screenrecord.recording = true;
                                final SharedPreferences preferences = activity_screenrecord.this.getSharedPreferences( "myApp_preferences3", MODE_PRIVATE);
                                Boolean hideButton = ((CheckBox) activity_main.hideButtonMenuItem.getActionView()).isChecked();
                                // The stored "hideButton" preference decides whether the overlay
                                // becomes invisible during recording. A hidden overlay can't be
                                // tapped, so recording is then stopped with the notification's
                                // stop button. That button sends "great" to RecordReceiver, which
                                // makes the overlay visible again.
                                hideButton = preferences.getBoolean("hideButton", false);
                                if (hideButton) {
                                    activity_screenrecord.this.overlayView.setVisibility(View.INVISIBLE);
                                }
                                // The overlay is dimmed to 0.2 while recording. Both stop paths
                                // set it back to 1.0.
                                activity_screenrecord.this.overlayView.setAlpha(0.2f);
                                // The recordings directory is created before either mode starts.
                                // prepareRecorder appends "Rec_" straight after rec_directory, so
                                // that string must end with a path separator.
                                final File file = new File(Environment.getExternalStorageDirectory().getPath() + activity_screenrecord.this.getString(R.string.rec_directory));
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                int value = activity_main.recordingModeSetting.getValue();
                                if (value == 0) { //media projection with MediaRecorder.
                                    try {
                                        activity_screenrecord.this.projectionCallback = new ProjectionCallback();
                                        // The stored consent intent is cloned for each projection.
                                        // The order matters: the recorder is prepared first, then
                                        // the virtual display is created on its surface, then
                                        // recording starts. If any step throws, the catch below
                                        // shows the message in a toast.
                                        activity_screenrecord.this.mediaProjection = activity_screenrecord.this.projectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) CaptureFragment.screenrecordIntent.clone());
                                        // The callback is registered only in mode 0. onDestroy
                                        // relies on this when it picks how to stop the projection.
                                        activity_screenrecord.this.mediaProjection.registerCallback(activity_screenrecord.this.projectionCallback, null);
                                        activity_screenrecord.this.mediaRecorder = new MediaRecorder();
                                        activity_screenrecord.this.prepareRecorder();
                                        activity_screenrecord.this.virtualDisplay = activity_screenrecord.this.createVirtualDisplay();
                                        activity_screenrecord.this.mediaRecorder.start();
                                        activity_screenrecord.this.showToast(activity_screenrecord.this, activity_screenrecord.this.getString(R.string.rec_started), 600);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        activity_screenrecord.this.showToast(activity_screenrecord.this, activity_screenrecord.this.getString(R.string.error) + " " + e.getMessage(), 2000);
                                    }
                                } else if (value == 1) { //encoder and muxer based recording.
                                    // The toast appears before startRecording runs. If the muxer
                                    // fails to prepare, startRecording shows a second, error
                                    // toast.
                                    activity_screenrecord.this.showToast(activity_screenrecord.this, activity_screenrecord.this.getString(R.string.rec_started), 600);
                                    activity_screenrecord.this.startRecording();
                                }
                            }
                            else if (activity_screenrecord.this.tapCount == 2) {
                                // The second tap restores the play icon and full opacity and
                                // resets the counter, so the next tap starts a new recording.
                                activity_screenrecord.this.playButton.setImageResource(R.drawable.play_button);
                                activity_screenrecord.this.overlayView.setAlpha(1.0f);
                                activity_screenrecord.this.tapCount = 0;
                                activity_screenrecord.recording = false;
                                int recordMode = activity_main.recordingModeSetting.getValue();
                                if (recordMode == 0) {
                                    if (activity_screenrecord.this.mediaRecorder != null) {
                                        try {
                                            // The recorder is stopped, reset and released before
                                            // the virtual display is released.
                                            // releaseVirtualDisplay then also stops the
                                            // projection, unregistering ProjectionCallback first.
                                            activity_screenrecord.this.mediaRecorder.stop();
                                            activity_screenrecord.this.mediaRecorder.reset();
                                            activity_screenrecord.this.mediaRecorder.release();
                                            activity_screenrecord.this.releaseVirtualDisplay();
                                            activity_screenrecord.this.showToast(activity_screenrecord.this, activity_screenrecord.this.getString(R.string.saved), 600);
                                            Boolean displayNotification = ((CheckBox) activity_main.notificationMenuItem.getActionView()).isChecked();
                                            displayNotification = activity_screenrecord.this.getSharedPreferences( "myApp_preferences3", MODE_PRIVATE).getBoolean("enableNotification", false);
                                            // The notification is shown only when the
                                            // "enableNotification" preference is on and the file
                                            // from prepareRecorder exists on disk.
                                            if (displayNotification && activity_screenrecord.this.outputFile != null && activity_screenrecord.this.outputFile.exists()) {
                                                activity_screenrecord.this.showSavedNotification(activity_screenrecord.this.outputFile);
                                            }
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                            activity_screenrecord.this.showToast(activity_screenrecord.this, activity_screenrecord.this.getString(R.string.error) + " " + e.getMessage(), 2000);
                                        }
                                    }
                                } else if (recordMode == 1) {
                                    activity_screenrecord.this.stopRecording();
                                    activity_screenrecord.this.showToast(activity_screenrecord.this, activity_screenrecord.this.getString(R.string.saved), 600);
                                    Boolean displayNotification = ((CheckBox) activity_main.notificationMenuItem.getActionView()).isChecked();
                                    displayNotification = activity_screenrecord.this.getSharedPreferences( "myApp_preferences3", MODE_PRIVATE).getBoolean("enableNotification", false);
                                    if (displayNotification) {
                                        // In mode 1 the saved path is read from RecordingMuxer's
                                        // static outputPath, not from outputFile.
                                        File savedFile = new File(RecordingMuxer.outputPath);
                                        if (savedFile.exists()) {
                                            activity_screenrecord.this.showSavedNotification(savedFile);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                return false;
            }
        });
        // Sent once, after the overlay window has been added.
        activity_screenrecord.this.sendBroadcast(new Intent().setAction("screenrecordBroadcast"));
    }


    public void prepareRecorder(){
        // Locale.US keeps the digits ASCII in the dd-MM-yyyy_HH-mm-ss timestamp that names the
        // file.
        fileTimestamp =new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(new Date());
        // Bit rates, frame rate, codecs and audio settings come from the high-quality camcorder
        // profile. The video size comes from the screen instead.
        final CamcorderProfile camcorderProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_HIGH);
        int videoEncodeBitRate = camcorderProfile.videoBitRate;
        int videoFrameRate =  camcorderProfile.videoFrameRate;

        final int videoEncoder = camcorderProfile.videoCodec;
        final int audioEncoder = camcorderProfile.audioCodec;

        final int audioSamplingRate = camcorderProfile.audioSampleRate;
        final int audioEncodingRate = camcorderProfile.audioBitRate;
        final int audioNoOfChannels = camcorderProfile.audioChannels;
        this.outputFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + this.getString(R.string.rec_directory) + "Rec_" + fileTimestamp + ".mp4");

        Boolean muteAudio = ((CheckBox) activity_main.muteAudioMenuItem.getActionView()).isChecked();
        final SharedPreferences preferences = activity_screenrecord.this.getSharedPreferences( "myApp_preferences3", MODE_PRIVATE);
        muteAudio = preferences.getBoolean("muteAudio", false);
        // muteAudio true means the "muteAudio" preference is on. No audio source is set, so the
        // file has video only.
        if (muteAudio){
            try {
                this.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                this.mediaRecorder.setVideoSize(screenWidth, screenHeight);
                this.mediaRecorder.setVideoEncoder(videoEncoder);
                this.mediaRecorder.setVideoEncodingBitRate(videoEncodeBitRate);
                this.mediaRecorder.setVideoFrameRate(videoFrameRate);
                this.mediaRecorder.setOutputFile(String.valueOf(this.outputFile));
                // The rotation is read once, at prepare time, so the whole recording keeps the
                // orientation hint it had when it started.
                int rotation = windowManager.getDefaultDisplay().getRotation();
                int orientation = orientationMap.get(rotation);
                this.mediaRecorder.setOrientationHint(orientation);
                this.mediaRecorder.prepare();
            }catch (IOException e){
                e.printStackTrace();
                // Reported by the caller, which then makes no display for an unprepared recorder.
                throw new IllegalStateException(e);
            }
        }else {
            try {
                // The setter order follows MediaRecorder's state machine: sources first, then
                // output format, then encoders and their parameters, then the output file, and
                // finally prepare. Setting the audio source after the output format would throw.
                this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                this.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

                this.mediaRecorder.setVideoSize(screenWidth, screenHeight);
                this.mediaRecorder.setAudioEncoder(audioEncoder);
                this.mediaRecorder.setVideoEncoder(videoEncoder);

                this.mediaRecorder.setAudioChannels(audioNoOfChannels);
                this.mediaRecorder.setAudioSamplingRate(audioSamplingRate);
                this.mediaRecorder.setAudioEncodingBitRate(audioEncodingRate);
                this.mediaRecorder.setVideoEncodingBitRate(videoEncodeBitRate);
                this.mediaRecorder.setVideoFrameRate(videoFrameRate);

                this.mediaRecorder.setOutputFile(String.valueOf(this.outputFile));

                int rotation = windowManager.getDefaultDisplay().getRotation();
                int orientation = orientationMap.get(rotation);
                this.mediaRecorder.setOrientationHint(orientation);
                this.mediaRecorder.prepare();
            }catch(IOException e){
                e.printStackTrace();
                // Reported by the caller, which then makes no display for an unprepared recorder.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Builds the custom notification with open, close and stop actions and puts the service in the
     * foreground. It also registers RecordReceiver for the "great" stop broadcast, which onDestroy
     * unregisters.
     */
    public void startForegroundNotification(){
        String CHANNEL_ID = "RecNotification";
        Intent notificationIntent = new Intent(this, activity_main.class);
        notificationIntent.setAction("com.valritia.snapsave.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.leaf_custom_notification2);
        notificationView.setImageViewResource(R.id.imagenotileft_2, R.mipmap.ic_launcher);
        notificationView.setTextViewText(R.id.text_2, getString(R.string.app_is_running) );
        notificationView.setTextViewText(R.id.text2_2,  getString(R.string.tap_to_open));

        Boolean hideButtonChecked =  ((CheckBox) activity_main.hideButtonMenuItem.getActionView()).isChecked();
        final SharedPreferences preferences = activity_screenrecord.this.getSharedPreferences( "myApp_preferences3", MODE_PRIVATE);
        // The stop button (button7) stays visible only when the "hideButton" preference is on.
        // That is the case where the overlay is invisible during recording and can't be tapped.
        Boolean hideButton = preferences.getBoolean("hideButton", false);

        if (!hideButton) {
            notificationView.setViewVisibility(R.id.button7, View.GONE);
        }

        // The close button sends a broadcast to NotificationCloseButtonHandler with extra "action"
        // set to "close".
        Intent closeIntent = new Intent(this, NotificationCloseButtonHandler.class);
        closeIntent.putExtra("action", "close");
        PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(this, 0, closeIntent, 0);
        notificationView.setOnClickPendingIntent(R.id.notification_button_close_2, pendingCloseIntent);

        this.receiver = new RecordReceiver();
        IntentFilter stopRecordingFilter = new IntentFilter("great");
        this.registerReceiver(this.receiver, stopRecordingFilter);

        // The stop button broadcasts the same "great" action that RecordReceiver was registered
        // for just above.
        Intent stopIntent = new Intent("great");
        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(this, 0, stopIntent, 0);
        notificationView.setOnClickPendingIntent(R.id.button7, pendingStopIntent);
        Notification notification;
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // The launcher icon is scaled to 128 by 128 pixels without filtering.
        Bitmap icon = Bitmap.createScaledBitmap(largeIcon, 128, 128, false);
        // On Android O and later a notification needs a channel, so "RecNotification" is created
        // with high importance and accent-coloured lights before the notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.app_is_running);
            String description = getString(R.string.screenrecord);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(this.getColor(R.color.colorAccent));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .a(getString(R.string.app_is_running))
                    .c( getString(R.string.app_is_running))
                    .b(getString(R.string.app_name))
                    .a(pendingIntent)
                    .a(R.mipmap.ic_launcher)
                    .a(icon)
                    .a(notificationView)
                    .a(true)
                    .a();
        }else {

            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .a(getString(R.string.app_is_running))
                    .c( getString(R.string.app_is_running))
                    .b(getString(R.string.app_name))
                    .a(pendingIntent)
                    .a(R.mipmap.ic_launcher)
                    .a(icon)
                    .a(notificationView)
                    .a(true)
                    .a();
        }

        // Notification id 101 ties this notification to the foreground state. stopForeground(true)
        // in onStartCommand removes it again.
        startForeground(101, notification);

    }


    /**
     * Performs the same stop as the second tap, but it is triggered by the notification's stop
     * button. It also makes the overlay visible again, since the "hideButton" preference may have
     * hidden it.
     */
    public class RecordReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // If nothing is recording, it only shows a toast asking the user to start recording
            // first.
            if (recording) {
                activity_screenrecord.this.overlayView.setVisibility(View.VISIBLE);
                activity_screenrecord.this.overlayView.setAlpha(1.0f);
                activity_screenrecord.this.tapCount = 0;
                activity_screenrecord.this.playButton.setImageResource(R.drawable.play_button);
                int value = activity_main.recordingModeSetting.getValue();
                if (value == 0) {
                    if (activity_screenrecord.this.mediaRecorder != null) {
                        try {
                            activity_screenrecord.this.mediaRecorder.stop();
                            activity_screenrecord.this.mediaRecorder.reset();
                            activity_screenrecord.this.mediaRecorder.release();
                            activity_screenrecord.this.releaseVirtualDisplay();
                            activity_screenrecord.this.showToast(activity_screenrecord.this, activity_screenrecord.this.getString(R.string.saved), 600);
                            Boolean displayNotification = ((CheckBox) activity_main.notificationMenuItem.getActionView()).isChecked();
                            displayNotification = activity_screenrecord.this.getSharedPreferences( "myApp_preferences3", MODE_PRIVATE).getBoolean("enableNotification", false);
                            if (displayNotification && activity_screenrecord.this.outputFile != null && activity_screenrecord.this.outputFile.exists()) {
                                activity_screenrecord.this.showSavedNotification(activity_screenrecord.this.outputFile);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else if (value == 1) {
                    activity_screenrecord.this.stopRecording();
                    activity_screenrecord.this.showToast(activity_screenrecord.this, activity_screenrecord.this.getString(R.string.saved), 600);
                    Boolean displayNotification = ((CheckBox) activity_main.notificationMenuItem.getActionView()).isChecked();
                    displayNotification = activity_screenrecord.this.getSharedPreferences( "myApp_preferences3", MODE_PRIVATE).getBoolean("enableNotification", false);
                    if (displayNotification) {
                        File savedFile = new File(RecordingMuxer.outputPath);
                        if (savedFile.exists()) {
                            activity_screenrecord.this.showSavedNotification(savedFile);
                        }
                    }
                }
                // Cleared after either mode's stop, including when mode 0's stop throws and the
                // exception is only logged.
                activity_screenrecord.recording = false;
            } else {
                activity_screenrecord.this.showToast(activity_screenrecord.this, activity_screenrecord.this.getString(R.string.start_rec_first), 2000);
            }
        }
    }

    /**
     * Posts a notification with a thumbnail of the saved video. Tapping it opens the file in a
     * video viewer.
     */
    private void showSavedNotification(File file){
        Context context = activity_screenrecord.this;
        String CHANNEL_ID = "ScreenRecord";
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(String.valueOf(file),MediaStore.Video.Thumbnails.MINI_KIND);
        // The id is the current time in whole seconds, taken modulo Integer.MAX_VALUE so it fits
        // an int. For example, 1,000,000,123 ms gives id 1,000,000. A save in a later second gets
        // a new id and adds a notification, while two saves in the same second share an id, so the
        // later replaces the earlier.
        int notificationId = (int) (new Date().getTime() / 1000L % Integer.MAX_VALUE);
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence name = getString(R.string.app_is_running);
            String description = getString(R.string.screenrecord);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(context.getColor(R.color.colorAccent));

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }

            // One of the builder arguments joins rec_started up to its first space with " " and
            // saved. rec_started must contain a space, because indexOf would return -1 and
            // substring would throw.
            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .b(true)
                    .a( R.mipmap.ic_video_notify)
                    .a(thumbnail)
                    .a(new NotificationCompat.BigPictureStyle()
                            .a(thumbnail)
                            .a(getString(R.string.tap_to_open)))
                    .a(getString(R.string.rec_started).substring(0, getString(R.string.rec_started).indexOf(' ')) + " " + getString(R.string.saved))
                    .b(file.getName());
        }else {
            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .b(true)
                    .a( R.mipmap.ic_video_notify)
                    .a(thumbnail)
                    .a(new NotificationCompat.BigPictureStyle()
                            .a(thumbnail)
                            .a(getString(R.string.tap_to_open)))
                    .a(getString(R.string.rec_started).substring(0, getString(R.string.rec_started).indexOf(' ')) + " " + getString(R.string.saved))
                    .b(file.getName());
        }
        /* Access the saved recording */
        Intent videoIntent = new Intent();
        videoIntent.setAction(Intent.ACTION_VIEW);
        videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            videoIntent.setDataAndType(FileProvider.getUriForFile(context, "com.valritia.snapsave.fileProvider", file), "video/*");
        } else {
            videoIntent.setDataAndType(Uri.fromFile(file), "video/*");
        }
        // The intent data differs for each file, so each saved recording gets its own
        // PendingIntent even though the request code is always 0. FLAG_UPDATE_CURRENT only matters
        // when the same file is posted again.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, videoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.a(pIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notificationBuilder.a());
        }
    }


    /** Encoder based audio and video capture, written through a muxer */
    private static final Object LOCK = new Object();
    /**
     * The muxer of the running mode 1 recording, or null when none is running. It is guarded by
     * LOCK and is static, so it is shared by every instance of the service.
     */
    private static RecordingMuxer recorder;

    /**
     * Both callbacks are empty. The encoders are given a listener, but nothing here reacts to
     * their prepare or stop events.
     */
    private static final MediaEncoder.Listener listener = new MediaEncoder.Listener() {

        @Override
        public void onPrepared(MediaEncoder encoder) {

        }

        @Override
        public void onStopped(MediaEncoder encoder) {

        }
    };

    /**
     * Reuses the current projection, or builds one from the stored consent intent. It then creates
     * the muxer, a screen encoder and, unless the "muteAudio" preference is on, an audio encoder.
     * Both encoders are constructed with the muxer and not kept here. The muxer must be prepared
     * before startRecording is called.
     */
    private void startRecording() {
        synchronized ( LOCK ) {
            // A call while a muxer already exists does nothing, so a repeated start does not
            // create a second pipeline.
            if ( recorder == null ) {
                if (mediaProjection == null) {
                    mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, (Intent)CaptureFragment.screenrecordIntent.clone());
                }
                if ( mediaProjection != null ) {

                    try
                    {
                        recorder = new RecordingMuxer(".mp4");
                        // The encoder is sized from displayMetrics, which holds getMetrics values,
                        // at the density read in onCreate.
                        new ScreenEncoder(recorder, listener, mediaProjection, displayMetrics.widthPixels, displayMetrics.heightPixels, density);
                        Boolean muteAudio = ((CheckBox) activity_main.muteAudioMenuItem.getActionView()).isChecked();
                        final SharedPreferences preferences = activity_screenrecord.this.getSharedPreferences( "myApp_preferences3", MODE_PRIVATE);
                        muteAudio = preferences.getBoolean("muteAudio", false);
                        if (!muteAudio){
                            new AudioEncoder( recorder, listener );
                        }
                        recorder.prepare();
                        recorder.startRecording();

                    }
                    catch ( final IOException e )
                    {
                        e.printStackTrace();
                        // Clearing the muxer after a failed prepare lets the next tap try again.
                        // The projection is kept and reused.
                        recorder = null;
                        showToast(activity_screenrecord.this, getString(R.string.error) + " " + e.getMessage(), 2000);
                    }
                }
            }
        }
    }
    /**
     * Uses the same lock as startRecording and does nothing if no muxer exists. Setting the field
     * to null lets the next start build a fresh pipeline.
     */
    private void stopRecording() {
        synchronized ( LOCK ) {
            if ( recorder != null ) {
                recorder.stopRecording();
                recorder = null;
            }
        }
    }

    /**
     * Gives a toast a custom lifetime by cancelling a LENGTH_SHORT toast after duration
     * milliseconds. For example, 600 shortens it. A value at or past the short length has little
     * effect, because the toast has already gone by then.
     */
    public void showToast(Service appService, String string, int duration) {
        final Toast toast = Toast.makeText(appService, string, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() { @Override public void run() { toast.cancel(); } }, duration);
    }

    /**
     * Must run after prepareRecorder, because the recorder's input surface only exists once
     * prepare has succeeded. The display mirrors the screen at screenWidth by screenHeight and the
     * density read in onCreate.
     */
    public VirtualDisplay createVirtualDisplay() {
        return mediaProjection.createVirtualDisplay("MainActivity",
                screenWidth, screenHeight, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
    }

    /**
     * Runs when the system ends the mode 0 projection. It stops and resets the recorder and clears
     * mediaProjection before calling releaseVirtualDisplay. Because the field is already null,
     * stopProjection then finds no projection to stop.
     */
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaProjection = null;
            releaseVirtualDisplay();
        }
    }

    /**
     * The projection is stopped only when a virtual display exists. In mode 1, where no virtual
     * display is created here, onDestroy stops the projection directly.
     */
    public void releaseVirtualDisplay() {
        if ( virtualDisplay != null ) {
            virtualDisplay.release();
            stopProjection();
        }
    }

    /**
     * The callback is unregistered before the projection is stopped, and the field is cleared. The
     * null check makes repeated calls harmless.
     */
    public void stopProjection() {
        if ( mediaProjection != null ) {
            mediaProjection.unregisterCallback( projectionCallback );
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * A start action puts the service in the foreground with its notification, and a stop action
     * removes the notification and stops the service. A null intent, which START_STICKY delivers
     * when the system recreates the killed service, shows an error toast and stops it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If it is being launched, we check if we're requesting the start of a foreground event
        if (intent != null) {
            if (Objects.equals(intent.getAction(), "com.valritia.snapsave.action.startforeground"))
            {
                startForegroundNotification();
            } else if (Objects.equals(intent.getAction(), "com.valritia.snapsave.action.stopforeground")) {
                stopForeground(true);
                stopSelf();
            }
        } else {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Removes the overlay and unregisters the receiver. In encoder mode a running muxer is closed
     * and the projection, which has no callback there, is stopped directly.
     */
    public void onDestroy() {
        // The overlay is removed only if onCreate got far enough to inflate it.
        if (this.overlayView != null) {
            this.windowManager.removeView(this.overlayView);
            CaptureFragment.screenrecordRunning = false;
        }
        // The mode is read again at destroy time. Mode 0 stops the projection through
        // stopProjection, while mode 1 closes the muxer first and then stops the projection
        // itself.
        if (activity_main.recordingModeSetting.getValue() == 0) {
            this.stopProjection();
        } else {
            this.stopRecording();
            if (this.mediaProjection != null) this.mediaProjection.stop();
        }
        // Cleared so NotificationCloseButtonHandler no longer sees a recording in progress.
        recording = false;
        if (this.receiver != null) {
            this.unregisterReceiver(this.receiver);
        }
        super.onDestroy();
    }

    /**
     * Handles the notification's close button. While recording it only shows a toast. Otherwise it
     * broadcasts "bcNewMessage2", stops the service and resets the CaptureFragment state.
     */
    public static class NotificationCloseButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (activity_screenrecord.recording) {
                Toast.makeText(context, R.string.please_stop_screenrecord, Toast.LENGTH_SHORT).show();
            }
            else {
                context.sendBroadcast(new Intent().setAction("bcNewMessage2"));
                if (activity_screenrecord.stopForegroundPending) {
                    // Changes the action only on the intent this receiver was handed, then resets
                    // the pending flag.
                    intent.setAction("com.valritia.snapsave.action.stopforeground");
                    activity_screenrecord.stopForegroundPending = false;
                }
                // Stopping the service runs its onDestroy, which removes the overlay and
                // unregisters RecordReceiver.
                context.stopService(new Intent(context, activity_screenrecord.class));
                CaptureFragment.screenrecordCount = 0;
                CaptureFragment.screenrecordRunning = false;
                activity_screenrecord.recording = false;
            }
        }
    }

}
