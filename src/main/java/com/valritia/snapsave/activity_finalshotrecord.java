/*
 * Runs a floating overlay with two buttons over other apps: one saves a screenshot as a PNG, the
 * other starts and stops screen recording. Both buttons work from a MediaProjection built from the
 * consent intent kept in CaptureFragment.finalshotIntent. Screenshots come from an ImageReader fed
 * by a VirtualDisplay and are written by a background ScreenshotTask. Recording uses MediaRecorder
 * in mode 0 or the RecordingMuxer encoders in mode 1, as activity_main.recordingModeSetting
 * selects. onStartCommand moves the service to the foreground with a custom notification whose
 * buttons broadcast to StopRecordReceiver and NotificationCloseButtonHandler, which share the
 * static recordingActive and startedForeground flags with the service.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valritia.snapsave.encoder.MediaEncoder;
import com.valritia.snapsave.encoder.RecordingMuxer;
import com.valritia.snapsave.encoder.ScreenEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class activity_finalshotrecord extends Service {

    private View overlayView;
    private WindowManager windowManager;
    private MediaProjection mediaProjection;
    /**
     * Set by startRecording and stopRecording and read by both receivers, so the notification's
     * close button can refuse to stop the service while a recording is running.
     */
    static boolean recordingActive = false;
    MediaRecorder mediaRecorder;
    VirtualDisplay virtualDisplay;
    ImageReader imageReader;
    StopRecordReceiver stopReceiver;
    ProjectionStopCallback projectionCallback;
    MediaProjectionManager projectionManager;
    /**
     * recordToggleCount counts taps on the record button: the first tap (count 1) starts and the
     * second (count 2) stops and resets it to 0. StopRecordReceiver also resets it to 0 so the
     * next tap starts again.
     */
    int buttonSize, screenWidth, screenHeight, recordToggleCount, densityDpi;
    DisplayMetrics displayMetrics;
    ScreenshotTask screenshotTask;
    ImageView shotButton, recordButton;
    /**
     * Indexed by the display rotation constant (0 to 3). For example, rotation 0 gives an
     * orientation hint of 90 and rotation 1 gives 0.
     */
    private static final int ORIENTATIONS[] = {90, 0, 270, 180};
    private static final SparseIntArray orientationHints = new SparseIntArray( ORIENTATIONS.length );
    static {
        // Copies ORIENTATIONS into orientationHints under keys 0 to 3, so prepareMediaRecorder can
        // look a hint up by rotation.
        for (int i=0; i<ORIENTATIONS.length; i++) {
            orientationHints.append(i, ORIENTATIONS[i] );
        }
    }
    /**
     * Cleared by NotificationCloseButtonHandler when it closes the service.
     */
    public static boolean startedForeground = false;
    /**
     * Set by prepareMediaRecorder for each mode 0 recording and read by stopRecording to post the
     * video notification.
     */
    File outputFile;

    /**
     * Used only by the record mode 1 path. It is static and guarded by recorderLock, so at most
     * one RecordingMuxer is open at a time.
     */
    private static RecordingMuxer recorder;
    private static final Object recorderLock = new Object();
    /**
     * Both encoders in mode 1 get this shared listener, and its callbacks take no action.
     */
    private static final MediaEncoder.Listener recordingListener=new MediaEncoder.Listener() {
        @Override
        public void onPrepared(MediaEncoder encoder) {
        }
        @Override
        public void onStopped(MediaEncoder encoder) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Marks the overlay as running for CaptureFragment; onDestroy and
        // NotificationCloseButtonHandler clear the flag again.
        CaptureFragment.finalshotRunning = true;
        buttonSize = activity_main.buttonSizeSetting.getValue();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        // The real metrics include the system bars, like screenWidth and screenHeight from
        // getRealSize, so screenshots are sized and cropped to the whole screen.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        Display mDisplay = windowManager.getDefaultDisplay();
        mDisplay.getRealMetrics(displayMetrics);
        Point size = new Point();
        mDisplay.getRealSize(size);
        // densityDpi and the real screen size define every VirtualDisplay this service creates.
        densityDpi = displayMetrics.densityDpi;
        screenWidth = size.x;
        screenHeight = size.y;
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        final WindowManager.LayoutParams params;
        // Inflated with no parent, because the window manager hosts the view under the params
        // built below.
        overlayView = LayoutInflater.from(this).inflate(R.layout.leaf_float_finalshotrecord, null);
        final int LAYOUT_FLAG;
        // From Android O, apps must use TYPE_APPLICATION_OVERLAY for windows drawn over other
        // apps, and older versions use TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE leaves key input with
        // the app underneath. In both cases the window starts 20 px from the left and 100 px from
        // the top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = 20;
            params.y = 100;
            windowManager.addView(overlayView, params);
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = 20;
            params.y = 100;
            windowManager.addView(overlayView, params);
        }
        shotButton = overlayView.findViewById(R.id.img_shot);
        recordButton = overlayView.findViewById(R.id.img_rec);
        // Both buttons are made square, buttonSize pixels on each side.
        ViewGroup.LayoutParams layoutParamsShot = shotButton.getLayoutParams();
        layoutParamsShot.width = buttonSize;
        layoutParamsShot.height = buttonSize;
        ViewGroup.LayoutParams layoutParamsRecord = recordButton.getLayoutParams();
        layoutParamsRecord.width = buttonSize;
        layoutParamsRecord.height = buttonSize;
        // The first tap builds the ImageReader and its VirtualDisplay, creating the projection
        // first if none exists yet; later taps reuse them.
        shotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMediaProjection gets RESULT_OK and a clone of the saved consent intent, so
                // the stored intent stays as it is for later projections.
                if (mediaProjection == null) {
                mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK,
                        (Intent) CaptureFragment.finalshotIntent.clone());
                    setupImageReader();
                } else if (imageReader == null) {
                    setupImageReader();
                }
                // The overlay is hidden, and the capture runs 200 ms later, so the buttons do not
                // appear in the frame. ScreenshotTask.onPostExecute makes the overlay visible
                // again.
                overlayView.setVisibility(View.INVISIBLE);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        screenshotTask = new ScreenshotTask(activity_finalshotrecord.this);
                        screenshotTask.execute();
                    }
                }, 200);
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while recording moves the count from 1 to 2, which stops recording and
                // resets the count to 0.
                recordToggleCount += 1;
                if (recordToggleCount == 1) {
                    recordButton.setImageResource(R.drawable.stop_button);
                    overlayView.setAlpha(0.2f);
                    startRecording();
                } else if (recordToggleCount == 2) {
                    recordButton.setImageResource(R.drawable.play_button);
                    overlayView.setAlpha(1f);
                    stopRecording();
                    recordToggleCount = 0;
                }
            }
        });
        // Lets the shot button both drag the overlay and act as a tap. ACTION_DOWN records the
        // window and finger positions, and ACTION_MOVE shifts the window by the finger's offset.
        // On ACTION_UP, a move under 10 px on both axes counts as a tap. Example: down at
        // (300,500) and up at (306,497) gives a difference of (6,-3), which is a tap. Up at
        // (340,500) is a drag and does not click.
        shotButton.setOnTouchListener(new View.OnTouchListener() {
            // This is the same params object the overlay was added with, so moving it moves the
            // whole overlay window.
            private WindowManager.LayoutParams overlayParams = params;
            private float initialTouchX, initialTouchY;
            private int initialX;
            private int initialY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = overlayParams.x;
                        initialY = overlayParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        int xDiff = (int) (event.getRawX() - initialTouchX);
                        int yDiff = (int) (event.getRawY() - initialTouchY);
                        if (Math.abs(xDiff) < 10 && Math.abs(yDiff) < 10) {
                            shotButton.callOnClick();
                        }
                        // Returning true here keeps the view's own click handling from running, so
                        // a tap produces exactly one click, through callOnClick.
                        return true;

                    case MotionEvent.ACTION_MOVE:

                        overlayParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        overlayParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(overlayView, overlayParams);
                        break;
                }
                return false;
            }
        });
        // Same drag-or-tap handling as the shot button. Both listeners share one params object, so
        // dragging either button moves the whole overlay.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            private WindowManager.LayoutParams overlayParams = params;
            private float initialTouchX, initialTouchY;
            private int initialX;
            private int initialY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = overlayParams.x;
                        initialY = overlayParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        int xDiff = (int) (event.getRawX() - initialTouchX);
                        int yDiff = (int) (event.getRawY() - initialTouchY);
                        if (Math.abs(xDiff) < 10 && Math.abs(yDiff) < 10) {
                            recordButton.callOnClick();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        overlayParams.x = initialX
                                + (int) (event.getRawX() - initialTouchX);
                        overlayParams.y = initialY
                                + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(overlayView, overlayParams);
                        break;
                }
                return false;
            }
        });
        // Announces that the overlay is up, using the action finalshotBroadcast.
        sendBroadcast(new Intent().setAction("finalshotBroadcast"));
    }

    @Override
    public void onDestroy() {
        // The overlay is removed first, then capture resources are released: display, then reader,
        // then projection.
        if (overlayView != null) {
            windowManager.removeView(overlayView);
        }
        CaptureFragment.finalshotRunning = false;
        if (virtualDisplay != null) {
            Log.d("debug", "release VirtualDisplay");
            virtualDisplay.release();
        }
        if (imageReader != null) {
            imageReader.close();
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        // In mode 0, stopProjection also unregisters projectionCallback and clears the
        // mediaProjection field.
        if (activity_main.recordingModeSetting.getValue() == 0) {
            stopProjection();
        }
        // stopReceiver exists only after showForegroundNotification has run, so the null check
        // covers a service that was never put in the foreground.
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
        }
        // Cancels any screenshot still pending, so it does not run against a destroyed service.
        if (screenshotTask != null) {
            screenshotTask.cancel(true);
            screenshotTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY, the system can restart the service with a null intent. That case and
        // the stopforeground action both stop the service.
        if (intent != null) {
            if (Objects.equals(intent.getAction(), "com.valritia.snapsave.action.startforeground")) {
                showForegroundNotification();
            } else if (Objects.equals(intent.getAction(), "com.valritia.snapsave.action.stopforeground")) {
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                stopForeground(true);
                stopSelf();
            }
        } else {
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }

    private void showForegroundNotification() {
        NotificationCompat.Builder notificationBuilder;
        // Tapping the notification body opens activity_main in a fresh task.
        Intent notificationIntent = new Intent(this, activity_main.class);
        notificationIntent.setAction("com.valritia.snapsave.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // The close button sends a broadcast to NotificationCloseButtonHandler with the extra
        // action=close.
        Intent notificationIntentClose = new Intent(this, NotificationCloseButtonHandler.class);
        RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.leaf_custom_notification3);
        notificationView.setImageViewResource(R.id.imagenotileft_3, R.mipmap.ic_launcher);
        notificationView.setTextViewText(R.id.text_3, getString(R.string.app_is_running));
        notificationView.setTextViewText(R.id.text2_3, getString(R.string.tap_to_open));
        ((CheckBox) activity_main.hideButtonMenuItem.getActionView()).isChecked();
        // The stop button in the notification is only shown when the floating buttons get hidden
        if (!getSharedPreferences("myApp_preferences3", MODE_PRIVATE).getBoolean("hideButton", false)) {
            notificationView.setViewVisibility(R.id.button7_2, View.GONE);
        }
        notificationIntentClose.putExtra("action", "close");
        notificationView.setOnClickPendingIntent(R.id.notification_button_close_3,
                PendingIntent.getBroadcast(this, 0,
                        notificationIntentClose, 0));
        // The stop button (button7_2) sends the action great, which this dynamically registered
        // receiver handles. onDestroy unregisters it.
        stopReceiver = new StopRecordReceiver();
        registerReceiver(stopReceiver, new IntentFilter("great"));
        notificationView.setOnClickPendingIntent(R.id.button7_2,
                PendingIntent.getBroadcast(this, 0,
                        new Intent("great"), 0));
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);
        // From Android O, a notification needs a channel, so the channel SnapPlusNotification is
        // created before building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.app_is_running);
            String desc = getString(R.string.screenrecord);
            String CHANNEL_ID = "SnapPlusNotification";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(desc);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .a(getString(R.string.app_is_running))
                    .c(getString(R.string.app_is_running))
                    .b(getString(R.string.app_name))
                    .a(pendingIntent)
                    .a(R.mipmap.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .a(notificationView)
                    .a(true);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, "SnapPlusNotification")
                    .a(getString(R.string.app_is_running))
                    .c(getString(R.string.app_is_running))
                    .b(getString(R.string.app_name))
                    .a(pendingIntent)
                    .a(R.mipmap.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .a(notificationView)
                    .a(true);
        }
        // Posting with id 101 through startForeground moves the service to the foreground, where
        // it shows this notification.
        Notification notification = notificationBuilder.a();
        startForeground(101, notification);
    }

    /**
     * Holds the service only through a WeakReference, so the pending task does not keep the
     * service reachable. doInBackground reads the frame and writes the file; onPostExecute runs on
     * the main thread and restores the overlay.
     */
    private static class ScreenshotTask extends AsyncTask<Void, Boolean, Boolean> {

        private WeakReference<activity_finalshotrecord> ownerRef;
        /**
         * Success is passed to onPostExecute through this flag, not through the returned value,
         * which is always null.
         */
        boolean saved = false;

        ScreenshotTask(activity_finalshotrecord activity) {
            ownerRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... result) {
            final activity_finalshotrecord activity = ownerRef.get();
            try {
                // acquireLatestImage returns the newest frame and drops older ones. If no frame is
                // ready it returns null, the next call throws, and the catch marks the shot as
                // failed.
                Image image = activity.imageReader.acquireLatestImage();
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows in the buffer can be wider than the screen. Example: width 1080,
                // pixelStride 4 and rowStride 4352 give rowPadding 4352 - 4320 = 32 bytes. The
                // bitmap is then 1080 + 32/4 = 1088 pixels wide, so copyPixelsFromBuffer reads
                // each row whole.
                int rowPadding = rowStride - pixelStride * activity.displayMetrics.widthPixels;
                Bitmap bitmap = Bitmap.createBitmap(activity.displayMetrics.widthPixels + rowPadding / pixelStride, activity.displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                image.close();
                // Cropping back to widthPixels drops the padding columns, and the wide bitmap is
                // recycled once the cropped copy exists.
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, activity.displayMetrics.widthPixels, bitmap.getHeight());
                bitmap.recycle();
                // Names the file by local time as day-month-year_hour-minute-second. Two shots in
                // the same second get the same name.
                String timeStamp = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(new Date());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // If the directory named by shot_directory does not exist, createNewFile throws
                // and the catch marks the shot as failed.
                File file = new File(Environment.getExternalStorageDirectory().getPath() + activity.getString(R.string.shot_directory) + "/Shot_" + timeStamp + ".png");
                file.createNewFile();
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(stream.toByteArray());
                }
                saved = true;
                ((CheckBox) activity_main.notificationMenuItem.getActionView()).isChecked();
                // The notification is posted only when the enableNotification preference is true.
                if (activity.getSharedPreferences("myApp_preferences3", MODE_PRIVATE).getBoolean("enableNotification", false)) {
                    activity.notifyScreenshot(file);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                saved = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. It shows an error toast only on failure and makes the
            // overlay visible in every case.
            final activity_finalshotrecord activity = ownerRef.get();
            if (!saved) {
                Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
            activity.overlayView.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }
    }

    /**
     * Mode 0 records through MediaRecorder into outputFile. Mode 1 records through RecordingMuxer.
     * Any other value only sets the flag and creates the directory.
     */
    private void startRecording() {

        // Read by both receivers, so the close button is refused while this is true.
        recordingActive = true;
        ((CheckBox) activity_main.hideButtonMenuItem.getActionView()).isChecked();
        // With hideButton set, the overlay is hidden while recording. The notification's stop
        // button, shown only under the same preference, then stops it, and StopRecordReceiver
        // shows the overlay again.
        if (getSharedPreferences("myApp_preferences3", MODE_PRIVATE).getBoolean("hideButton", false)) {
            overlayView.setVisibility(View.INVISIBLE);
        }

        // Creates the recording directory if needed. prepareMediaRecorder writes into it in mode
        // 0.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + getString(R.string.rec_directory));
        if (!file.exists()) {
            file.mkdirs();
        }
        if (activity_main.recordingModeSetting.getValue() == 0) {
            try {
                projectionCallback = new ProjectionStopCallback();
                if (mediaProjection == null) {
                    mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK,
                            (Intent) CaptureFragment.finalshotIntent.clone());
                }
                // With a null handler, the callback runs on the calling thread's looper, which is
                // the main thread here.
                mediaProjection.registerCallback(projectionCallback, null);
                mediaRecorder = new MediaRecorder();
                // The recorder must be prepared before createRecordingDisplay reads its surface,
                // and the display must exist before start. If preparation fails, it throws before
                // any display is made.
                prepareMediaRecorder();
                virtualDisplay = createRecordingDisplay();
                mediaRecorder.start();
                showToast(activity_finalshotrecord.this, getString(R.string.rec_started), 600);
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity_finalshotrecord.this, getString(R.string.error) + " " + e.getMessage(), 2000);// Show a toast for 2 seconds
            }
        } else if (activity_main.recordingModeSetting.getValue() == 1) {
            showToast(activity_finalshotrecord.this, getString(R.string.rec_started), 600);
            // startSessionWriter does nothing if a mode 1 recorder is already open.
            startSessionWriter();
        }
    }

    private void stopRecording() {

        recordingActive = false;
        if (activity_main.recordingModeSetting.getValue() == 0) {
            if (mediaRecorder != null) {
                try {
                    // MediaRecorder.stop throws if no valid data was recorded, for example when
                    // stop follows start almost at once. The catch then reports the error and
                    // skips the saved toast.
                    mediaRecorder.stop();
                    // reset() returns the recorder to its idle state. startRecording builds a new
                    // MediaRecorder each time, so this one is released.
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    // Releases the recording VirtualDisplay that startRecording created.
                    releaseImageDisplay();
                    showToast(activity_finalshotrecord.this, getString(R.string.saved), 600);
                    ((CheckBox) activity_main.notificationMenuItem.getActionView()).isChecked();
                    if (getSharedPreferences("myApp_preferences3", MODE_PRIVATE).getBoolean("enableNotification", false)) {
                        // outputFile is the file named by the last prepareMediaRecorder call.
                        if (outputFile != null && outputFile.exists()) {
                            notifyVideo(outputFile);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(activity_finalshotrecord.this, getString(R.string.error) + " " + e.getMessage(), 2000);// Show a toast for 2 seconds
                }
            }
        } else if (activity_main.recordingModeSetting.getValue() == 1) {
            stopSessionWriter();
            showToast(activity_finalshotrecord.this, getString(R.string.saved), 600);
            ((CheckBox) activity_main.notificationMenuItem.getActionView()).isChecked();
            if (getSharedPreferences("myApp_preferences3", MODE_PRIVATE).getBoolean("enableNotification", false)) {
                // RecordingMuxer.outputPath is read after close, so it still names the file that was
                // just written.
                File file = new File(RecordingMuxer.outputPath);
                if (file.exists()) {
                    notifyVideo(file);
                }
            }
        }

    }

    /**
     * Runs when the projection stops, whether through stop() or from the system. It releases the
     * display and unregisters itself so it is not called again.
     */
    private class ProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            releaseImageDisplay();
            if (mediaProjection != null) {
                mediaProjection.unregisterCallback(projectionCallback);
            }
        }
    }

    /**
     * Mirrors the screen at real size into the recorder's input surface. It needs a prepared
     * mediaRecorder and a non-null mediaProjection.
     */
    public VirtualDisplay createRecordingDisplay() {
        return mediaProjection.createVirtualDisplay("MainActivity", screenWidth, screenHeight,
                densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
    }

    /**
     * Releases whichever display the shared virtualDisplay field holds, either the screenshot one
     * or the recording one. It leaves the field set.
     */
    public void releaseImageDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
    }

    /**
     * Unregisters the callback before stopping the projection, then clears the field, so the next
     * capture builds a new projection.
     */
    public void stopProjection() {
        if (mediaProjection != null) {
            if (projectionCallback != null) {
                mediaProjection.unregisterCallback(projectionCallback);
            }
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * RGBA_8888 gives 4 bytes per pixel, which matches the ARGB_8888 bitmap the task copies into.
     * Up to 5 frames can be held. The display assigned here replaces the shared virtualDisplay
     * field.
     */
    private void setupImageReader() {
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 5);
        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture",
                screenWidth, screenHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);
    }

    /**
     * Does nothing if a RecordingMuxer is already open, so a repeated start cannot open a second
     * file.
     */
    private void startSessionWriter() {
        int widthPix;
        int heightPix;
        synchronized (recorderLock) {
            if (recorder == null) {
                if (mediaProjection == null) {
                    mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK,
                            (Intent) CaptureFragment.finalshotIntent.clone());
                }
                if (mediaProjection != null) {
                    final Resources resources = getResources();
                    // These are the resource display metrics, not the real size read in onCreate.
                    // On devices with system bars, the encoded size can be smaller than
                    // screenWidth and screenHeight.
                    final DisplayMetrics display = resources.getDisplayMetrics();
                    final int density = display.densityDpi;
                    widthPix = display.widthPixels;
                    heightPix = display.heightPixels;
                    try {
                        recorder = new RecordingMuxer(".mp4");
                        // The encoders are built on recorder and not kept in fields here. Only
                        // recorder is kept for stopping later.
                        new ScreenEncoder(recorder, recordingListener,
                                mediaProjection, widthPix, heightPix, density);
                        ((CheckBox) activity_main.muteAudioMenuItem.getActionView()).isChecked();
                        // An audio encoder is added only when muteAudio is false.
                        if (!getSharedPreferences("myApp_preferences3", MODE_PRIVATE).getBoolean("muteAudio", false)) {
                            new com.valritia.snapsave.encoder.AudioEncoder(recorder, recordingListener);
                        }
                        // prepare is called before startRecording, after the encoders are set up.
                        recorder.prepare();
                        recorder.startRecording();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Clearing recorder after a failure lets the next start try again, instead
                        // of being skipped as already open.
                        recorder = null;
                        showToast(activity_finalshotrecord.this, getString(R.string.error) + " " + e.getMessage(), 2000);
                    }
                }
            }
        }
    }

    /**
     * Stops and clears the open recorder, so the next start opens a new file. With no recorder
     * open it does nothing.
     */
    private void stopSessionWriter() {
        synchronized (recorderLock) {
            if (recorder != null) {
                recorder.stopRecording();
                recorder = null;
            }
        }
    }

    /**
     * Reads bit rates, frame rate, codecs, audio sample rate and channel count from the device's
     * QUALITY_HIGH camcorder profile and applies them to mediaRecorder. The two branches differ
     * only in whether microphone audio is set up.
     */
    public void prepareMediaRecorder() {

        String timeStamp = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(new Date());
        int bitRate, frameRate, videoEncoder, audioEncoder, sampleRate, audioBitRate, channels;
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        bitRate = camcorderProfile.videoBitRate;
        frameRate = camcorderProfile.videoFrameRate;
        videoEncoder = camcorderProfile.videoCodec;
        audioEncoder = camcorderProfile.audioCodec;
        sampleRate = camcorderProfile.audioSampleRate;
        audioBitRate = camcorderProfile.audioBitRate;
        channels = camcorderProfile.audioChannels;
        // rec_directory is joined directly with the name, so it must end with a separator for the
        // file to land inside that directory.
        outputFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.rec_directory) + "Rec_" + timeStamp + ".mp4");

        ((CheckBox) activity_main.muteAudioMenuItem.getActionView()).isChecked();
        // MediaRecorder requires this order: sources, then output format, then size, encoders and
        // rates, then output file, then prepare. When muted, no audio source or encoder is set.
        if (getSharedPreferences("myApp_preferences3", MODE_PRIVATE).getBoolean("muteAudio", false)) {
            try {
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setVideoSize(screenWidth, screenHeight);
                mediaRecorder.setVideoEncoder(videoEncoder);
                mediaRecorder.setVideoEncodingBitRate(bitRate);
                mediaRecorder.setVideoFrameRate(frameRate);
                mediaRecorder.setOutputFile(String.valueOf(outputFile));
                // The hint follows the rotation at prepare time only. Example: rotation 1 maps to
                // a hint of 0, and rotation 0 maps to 90.
                int rotation = windowManager.getDefaultDisplay().getRotation();
                int orientation = orientationHints.get(rotation);
                mediaRecorder.setOrientationHint(orientation);
                mediaRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // Reported by the caller, which then makes no display for an unprepared recorder.
                throw new IllegalStateException(e);
            }
        } else {
            try {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setVideoSize(screenWidth, screenHeight);
                mediaRecorder.setAudioEncoder(audioEncoder);
                mediaRecorder.setVideoEncoder(videoEncoder);
                mediaRecorder.setAudioChannels(channels);
                mediaRecorder.setAudioSamplingRate(sampleRate);
                mediaRecorder.setAudioEncodingBitRate(audioBitRate);
                mediaRecorder.setVideoEncodingBitRate(bitRate);
                mediaRecorder.setVideoFrameRate(frameRate);
                mediaRecorder.setOutputFile(String.valueOf(outputFile));
                int rotation = windowManager.getDefaultDisplay().getRotation();
                int orientation = orientationHints.get(rotation);
                mediaRecorder.setOrientationHint(orientation);
                mediaRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // Reported by the caller, which then makes no display for an unprepared recorder.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Handles the notification's stop button. It acts only while recording, and resets the
     * overlay, alpha, icon and toggle count so the next tap on the record button starts again.
     */
    public class StopRecordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recordingActive) {
                overlayView.setVisibility(View.VISIBLE);
                recordToggleCount = 0;
                recordButton.setImageResource(R.drawable.play_button);
                overlayView.setAlpha(1f);
                stopRecording();
            }
        }
    }

    private void notifyScreenshot(File file) {
        NotificationCompat.Builder notificationBuilder;
        CharSequence name = getString(R.string.app_is_running);
        String desc = getString(R.string.screenshot);
        String CHANNEL_ID = "SnapPlus1";
        // The saved PNG is decoded again to serve as both the large icon and the big picture.
        Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(file));
        // The id is the current time in seconds, wrapped into int range. A second notification
        // posted in the same second reuses the id and replaces the first.
        int notifyID = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(desc);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .b(true)
                    .a(R.mipmap.ic_photo_notify)
                    .setLargeIcon(bitmap)
                    .setStyle(new NotificationCompat.BigPictureStyle().a(bitmap).a(getString(R.string.tap_to_open)))
                    .a(getString(R.string.screenshot) + " " +
                            getString(R.string.saved))
                    .b(file.getName());
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .b(true)
                    .a(R.mipmap.ic_photo_notify)
                    .setLargeIcon(bitmap)
                    .setStyle(new NotificationCompat.BigPictureStyle().a(bitmap).a(getString(R.string.tap_to_open)))
                    .a(getString(R.string.screenshot) + " " +
                            getString(R.string.saved))
                    .b(file.getName());
        }
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(activity_finalshotrecord.this, "com.valritia.snapsave.fileProvider", file), "image/*");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "image/*");
        }
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.a(resultPendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notifyID, notificationBuilder.a());
        }
    }

    private void notifyVideo(File file) {
        NotificationCompat.Builder notificationBuilder;
        CharSequence name = getString(R.string.app_is_running);
        String desc = getString(R.string.screenrecord);
        String CHANNEL_ID = "SnapPlus2";
        int notifyID = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        // createVideoThumbnail returns null if the file cannot be decoded, in which case the
        // notification has no picture.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(String.valueOf(file),
                MediaStore.Images.Thumbnails.MINI_KIND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(desc);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .b(true)
                    .a(R.mipmap.ic_video_notify)
                    .setLargeIcon(thumb)
                    .setStyle(new NotificationCompat.BigPictureStyle().a(thumb).a(getString(R.string.tap_to_open)))
                    .a(getString(R.string.rec_started).
                            substring(0, getString(R.string.rec_started).indexOf(' ')) + " " +
                            getString(R.string.saved))
                    .b(file.getName());
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .b(true)
                    .a(R.mipmap.ic_video_notify)
                    .setLargeIcon(thumb)
                    .setStyle(new NotificationCompat.BigPictureStyle().a(thumb).a(getString(R.string.tap_to_open)))
                    .a(getString(R.string.rec_started).
                            substring(0, getString(R.string.rec_started).indexOf(' ')) + " " +
                            getString(R.string.saved))
                    .b(file.getName());
        }
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(activity_finalshotrecord.this, "com.valritia.snapsave.fileProvider", file), "video/*");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "video/*");
        }
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.a(resultPendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notifyID, notificationBuilder.a());
        }
    }

    /**
     * Shows a short toast at the top and cancels it after duration milliseconds. A duration of 600
     * ends it early, and values above the short length add nothing. new Handler() uses the calling
     * thread's looper, so this must run on a looper thread such as the main thread.
     */
    public void showToast(final Service context, String text, int duration) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, duration);
    }

    /**
     * Handles the notification's close button. While recording it only shows a toast. Otherwise it
     * sends bcNewMessage3, stops the service, and resets the shared CaptureFragment and recording
     * flags.
     */
    public static class NotificationCloseButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (recordingActive) {
                Toast.makeText(context, R.string.please_stop_screenrecord, Toast.LENGTH_SHORT).show();
            } else {
                context.sendBroadcast(new Intent().setAction("bcNewMessage3"));
                if (startedForeground) {
                    intent.setAction("com.valritia.snapsave.action.stopforeground");
                    startedForeground = false;
                }
                // Stopping the service runs onDestroy, which removes the overlay and releases the
                // display, reader and projection.
                context.stopService(new Intent(context, activity_finalshotrecord.class));
                CaptureFragment.finalshotCount = 0;
                CaptureFragment.finalshotRunning = false;
                recordingActive = false;
            }
        }
    }
}
