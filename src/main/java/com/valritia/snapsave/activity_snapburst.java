/*
 * Runs a burst screenshot service. It mirrors the screen into an image reader through a media
 * projection built from the consent result held by CaptureFragment, and shows a draggable floating
 * bubble. A tap on the bubble hides it and starts a handler loop that copies the newest frame,
 * with a timestamp, into a list: first after 200 ms, then every chosen interval. A shake or the
 * notification's capture button ends the burst by running CaptureTask, which stops the loop,
 * writes PNG files, reports the count and shows the bubble again. The static capturing flag is
 * shared by the loop, both triggers and the close button.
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
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class activity_snapburst extends Service implements ShakeListener {

    /**
     * Static so the static close-button receiver can reach it without a service instance.
     */
    public static boolean foregroundRunning = false;

    /**
     * Static so the close-button receiver, which has no service instance, can refuse to stop the
     * service mid-burst. True from the bubble tap until CaptureTask finishes.
     */
    static boolean capturing = false;
    /**
     * Holds the latest save task. A new one is started only when this is null or finished, so two
     * saves never overlap.
     */
    CaptureTask captureTask;
    ScreenshotReceiver screenshotReceiver;

    private WindowManager windowManager;

    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    private ImageReader imageReader;

    WindowManager.LayoutParams layoutParams;
    Runnable captureRunnable;
    MediaProjectionManager projectionManager;
    DisplayMetrics metrics;
    Handler handler;
    CardView floatView;
    /**
     * Frames and timestamps are appended together, so index i in both lists belongs to the same
     * capture. Both are cleared on each new tap, not after saving.
     */
    ArrayList< Bitmap > bitmaps;
    ArrayList< String > timestamps;
    /**
     * Counts the files written by the last save and is reset to 0 once that count is reported.
     */
    int savedCount = 0;
    int screenDensity;
    int screenHeight;
    int screenWidth;
    /**
     * Delay between captures in milliseconds: the picker value times 1000, so 3 gives 3000.
     */
    int intervalMs;
    int bubbleSize;

    private void startProjection() {
        // The consent intent is cloned before use, so the copy stored in CaptureFragment is passed
        // on unchanged. It must be non-null, which onCreate checks first.
        mediaProjection = projectionManager.getMediaProjection( Activity.RESULT_OK, (Intent) CaptureFragment.snapburstIntent.clone() );
        createVirtualDisplay();
    }

    private void showSavedNotification( int count ) {

        String NOTIFICATION_CHANNEL_ID = "SnapBurst";

        // Seconds since the epoch, reduced modulo Integer.MAX_VALUE to fit an int. Notifications
        // from different seconds get different ids and stay side by side, while two in the same
        // second share one id and the later replaces the earlier.
        int notificationId = (int) ( new Date().getTime() / 1000L % Integer.MAX_VALUE );
        NotificationCompat.Builder notificationBuilder = null;

        // Channels exist only from Android O. Creating one with an existing id does not add a
        // second channel, so this runs on each call.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

            NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

            String channelName = getString( R.string.app_is_running );
            String channelDescription = getString( R.string.screenshot );
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel( NOTIFICATION_CHANNEL_ID, channelName, importance );
            notificationChannel.setDescription( channelDescription );
            notificationChannel.enableLights( true );
            notificationChannel.setLightColor( getColor( R.color.colorAccent ) );

            if ( notificationManager != null ) notificationManager.createNotificationChannel( notificationChannel );

            notificationBuilder = new NotificationCompat.Builder( this, NOTIFICATION_CHANNEL_ID )
                    .b( true )
                    .a( R.mipmap.ic_burst_notify )
                    .a( count + " " + getString( R.string.screenshot ) + " " + getString( R.string.saved ) );
        }
        else {

            notificationBuilder = new NotificationCompat.Builder( this, NOTIFICATION_CHANNEL_ID )
                    .b( true )
                    .a( R.mipmap.ic_burst_notify )
                    .a( count + " " + getString( R.string.screenshot ) + " " + getString( R.string.saved ) );
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

        Intent notificationIntent = new Intent( this, activity_main.class );
        notificationIntent.setAction( Intent.ACTION_VIEW );

        // Request code 0 with FLAG_UPDATE_CURRENT means every saved notification shares one
        // PendingIntent, which is updated in place.
        PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        notificationBuilder.a( pendingIntent );

        if ( notificationManager != null ) {
            notificationManager.notify( notificationId, notificationBuilder.a() );
        }
    }

    private void createVirtualDisplay() {

        // The reader holds at most 2 images. Its size is the real display size, which includes the
        // system bars, as do the real metrics that the capture loop crops with.
        imageReader = ImageReader.newInstance( screenWidth, screenHeight, PixelFormat.RGBA_8888, 2 );

        virtualDisplay = mediaProjection.createVirtualDisplay(
                "ShotCapture",
                screenWidth, screenHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(),
                null,
                null );
    }

    private void startForegroundNotification() {

        Intent notificationIntent = new Intent( this, activity_main.class );
        notificationIntent.setAction( "com.valritia.snapsave.action.main" );
        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, notificationIntent, 0 );

        RemoteViews customNotificationView = new RemoteViews( getPackageName(), R.layout.leaf_custom_notification4 );

        customNotificationView.setImageViewResource( R.id.imagenotileft_4, R.mipmap.ic_launcher );
        customNotificationView.setTextViewText( R.id.text_4, getString( R.string.app_is_running ) );
        customNotificationView.setTextViewText( R.id.text2_4, getString( R.string.tap_to_open ) );

        // The close button sends an explicit broadcast to the nested static receiver, which stops
        // the service only when no burst runs.
        Intent intentClose = new Intent( this, activity_snapburst.NotificationCloseButtonHandler.class );
        intentClose.putExtra( "action", "close" );
        PendingIntent notificationIntentClose = PendingIntent.getBroadcast( this, 0, intentClose, 0 );
        customNotificationView.setOnClickPendingIntent( R.id.notification_button_close_4, notificationIntentClose );

        // A second start action would otherwise register a second receiver, and both would start a
        // save on one tap.
        if ( screenshotReceiver != null ) unregisterReceiver( screenshotReceiver );
        screenshotReceiver = new ScreenshotReceiver();
        // The notification's capture button broadcasts the action "great", which this receiver
        // turns into a save of the current burst.
        registerReceiver( screenshotReceiver, new IntentFilter( "great" ) );
        customNotificationView.setOnClickPendingIntent( R.id.button7_4, PendingIntent.getBroadcast( this, 0, new Intent( "great" ), 0 ) );

        String NOTIFICATION_CHANNEL_ID = "BurstNotification";

        Notification notification = null;
        Bitmap notificationIcon = BitmapFactory.decodeResource( getResources(), R.mipmap.ic_launcher );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

            NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

            String channelName = getString( R.string.app_is_running );
            String channelDescription = getString( R.string.screenrecord );
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel( NOTIFICATION_CHANNEL_ID, channelName, importance );
            notificationChannel.setDescription( channelDescription );
            notificationChannel.enableLights( true );
            notificationChannel.setLightColor( getColor( R.color.colorAccent ) );

            if ( notificationManager != null ) notificationManager.createNotificationChannel( notificationChannel );

            notification = new NotificationCompat.Builder( this, NOTIFICATION_CHANNEL_ID )
                    .a( getString( R.string.app_is_running ) )
                    .c( getString( R.string.app_is_running ) )
                    .b( getString( R.string.app_name ) )
                    .a( pendingIntent )
                    .a( R.mipmap.ic_launcher )
                    .a( Bitmap.createScaledBitmap( notificationIcon, 128, 128, false ) )
                    .a( customNotificationView )
                    .a( true )
                    .a();
        }
        else {

            notification = new NotificationCompat.Builder( this, NOTIFICATION_CHANNEL_ID )
                    .a( getString( R.string.app_is_running ) )
                    .c( getString( R.string.app_is_running ) )
                    .b( getString( R.string.app_name ) )
                    .a( pendingIntent )
                    .a( R.mipmap.ic_launcher )
                    .a( Bitmap.createScaledBitmap( notificationIcon, 128, 128, false ) )
                    .a( customNotificationView )
                    .a( true )
                    .a();
        }

        // Fixed id 101, so calling again replaces the same foreground notification instead of
        // adding another.
        startForeground( 101, notification );
    }

    // Ends a running burst and saves what was captured.
    @Override
    public void onShake( float magnitude ) {

        // Acts only during a burst; a shake outside a burst is ignored.
        if ( capturing && ( captureTask == null || captureTask.getStatus() == AsyncTask.Status.FINISHED ) ) {

            captureTask = new CaptureTask( this );
            captureTask.execute();
        }
    }

    /**
     * Only shakes matter here, so raw acceleration updates are ignored.
     */
    @Override
    public void onAccelerationChanged( float x, float y, float z ) {

    }

    /**
     * Public class which receives the capture button broadcast from the notification custom view.
     */
    public class ScreenshotReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            // Same guard as onShake: ignored when no burst runs or while a save is still in
            // progress.
            if (capturing && ( captureTask == null || captureTask.getStatus() == AsyncTask.Status.FINISHED ) ) {

                captureTask = new CaptureTask( activity_snapburst.this );
                captureTask.execute();
            }
        }
    }

    /**
     * Public class which handles close touch event within the notification custom view.
     */
    public static class NotificationCloseButtonHandler extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            // Refused during a burst, so the projection is not torn down before the captured
            // frames are saved.
            if ( !capturing ) {

                // Broadcasts to other parts of the app before the service is stopped.
                context.sendBroadcast( new Intent().setAction( "bcNewMessage4" ) );

                if ( foregroundRunning ) {

                    intent.setAction( "com.valritia.snapsave.action.stopforeground" );
                    foregroundRunning = false;
                }

                context.stopService( new Intent( context, activity_snapburst.class ) );
                // Resets the fragment's shared burst state so it sees the service as stopped.
                CaptureFragment.snapburstCount = 0;
                CaptureFragment.snapburstRunning = false;
            }
            else {

                Toast.makeText( context, context.getString( R.string.please_stop_screenrecord ), Toast.LENGTH_SHORT ).show();
            }
        }
    }

    @Override
    public IBinder onBind( Intent intent ) {

        // Started, not bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Set before the early return below, so the flag is true even when the service is about to
        // stop; onDestroy clears it.
        CaptureFragment.snapburstRunning = true;

        // Created on the main thread, so the capture loop, touch handling and CaptureTask's
        // pre-step all run on one thread and need no locking.
        handler = new Handler();
        bitmaps = new ArrayList<>();
        timestamps = new ArrayList<>();
        // Restarted by the system without the consent result: onStartCommand stops the service.
        if ( CaptureFragment.snapburstIntent == null ) return;

        projectionManager = ( MediaProjectionManager ) getSystemService( MEDIA_PROJECTION_SERVICE );
        // Bubble size in pixels, used as both the width and the height of the overlay.
        bubbleSize = activity_main.buttonSizeSetting.getValue();
        intervalMs = activity_main.intervalPicker.getValue() * 1000;

        windowManager = ( WindowManager ) getSystemService( WINDOW_SERVICE );

        metrics = new DisplayMetrics();
        // The values from getMetrics are overwritten by getRealMetrics just below. Only the
        // density and the real pixel sizes are used afterwards.
        windowManager.getDefaultDisplay().getMetrics( metrics );

        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics( metrics );

        // Real size includes the system bars, as the real metrics do, so the virtual display
        // covers the whole screen.
        Point size = new Point();
        display.getRealSize( size );

        screenDensity = metrics.densityDpi;
        screenWidth = size.x;
        screenHeight = size.y;

        LayoutInflater inflater = LayoutInflater.from( this );

        // The projection starts here, before any tap, so frames reach the reader for as long as
        // the service runs.
        startProjection();
        floatView = ( CardView ) inflater.inflate( R.layout.leaf_float_snapburst, null, false);

        // From Android O overlays must use TYPE_APPLICATION_OVERLAY, and older releases use
        // TYPE_SYSTEM_ALERT. Both branches place the bubble 20 px from the left and 100 px from
        // the top.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            layoutParams.gravity = Gravity.TOP | Gravity.START;

            layoutParams.height = bubbleSize;
            layoutParams.width = bubbleSize;

            layoutParams.x = 20;
            layoutParams.y = 100;

            windowManager.addView( floatView, layoutParams );
        }
        else {

            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            layoutParams.gravity = Gravity.TOP | Gravity.START;

            layoutParams.height = bubbleSize;
            layoutParams.width = bubbleSize;

            layoutParams.x = 20;
            layoutParams.y = 100;

            windowManager.addView( floatView, layoutParams );
        }

        floatView.setOnTouchListener( new View.OnTouchListener() {

            private int startX;
            private int startY;
            private float downRawX;
            private float downRawY;
            // The same object the window uses, so changing x and y here and calling
            // updateViewLayout moves the bubble.
            private WindowManager.LayoutParams params = layoutParams;

            @Override
            public boolean onTouch( View view, MotionEvent event ) {

                switch ( event.getAction() ) {

                    case MotionEvent.ACTION_DOWN:

                        // Remembers the bubble position and the finger's screen position, so moves
                        // apply as offsets from where the drag began.
                        startX = params.x;
                        startY = params.y;
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:

                        // Total finger travel since ACTION_DOWN, in pixels. A move of 4 px right
                        // and 6 px down counts as a tap; 12 px right counts as a drag.
                        int x = ( int ) ( event.getRawX() - downRawX );
                        int y = ( int ) ( event.getRawY() - downRawY );

                        // A tap (not a drag) starts the burst capture
                        if ( Math.abs( x ) < 10 && Math.abs( y ) < 10 ) {

                            capturing = true;
                            // Hidden so the bubble does not appear in the captured frames.
                            floatView.setVisibility( View.INVISIBLE );

                            // Shake detection starts only when the sensor exists. Without it, the
                            // notification button is the only way to end the burst.
                            if ( ShakeDetector.checkSensorAvailable( activity_snapburst.this ) )
                                ShakeDetector.start( activity_snapburst.this, activity_snapburst.this );

                            bitmaps.clear();
                            timestamps.clear();

                            handler.postDelayed( new Runnable() {

                                @Override
                                public void run() {

                                    // Stored on each run so onDestroy and CaptureTask can remove
                                    // the pending repeat. The next run is posted before capturing,
                                    // so the loop continues even when this tick yields no frame.
                                    captureRunnable = this;
                                    handler.postDelayed( captureRunnable, intervalMs );

                                    Bitmap bitmap = null;
                                    // Returns the newest frame and discards older queued ones. It
                                    // returns null when no new frame has arrived since the last
                                    // call, and then nothing is stored this tick.
                                    Image image = imageReader.acquireLatestImage();

                                    if ( image != null ) {

                                        Image.Plane[] planes = image.getPlanes();
                                        ByteBuffer buffer = planes[0].getBuffer();
                                        int pixelStride = planes[0].getPixelStride();
                                        int rowStride = planes[0].getRowStride();
                                        // Buffer rows can be wider than the screen. With width
                                        // 1080, pixel stride 4 and row stride 4352, the padding is
                                        // 4352 - 4320 = 32 bytes, or 8 pixels. The temporary
                                        // bitmap is then 1088 wide, and the crop below cuts it
                                        // back to 1080.
                                        int rowPadding = rowStride - pixelStride * metrics.widthPixels;

                                        bitmap = Bitmap.createBitmap( metrics.widthPixels + ( rowPadding / pixelStride ), metrics.heightPixels, Bitmap.Config.ARGB_8888 );
                                        bitmap.copyPixelsFromBuffer( buffer );
                                        // Closing returns the buffer to the reader, which holds
                                        // only 2 images at a time.
                                        image.close();

                                        Bitmap croppedBitmap = Bitmap.createBitmap( bitmap, 0, 0, metrics.widthPixels, bitmap.getHeight() );
                                        bitmaps.add( croppedBitmap );
                                        bitmap.recycle();

                                        SimpleDateFormat sdf = new SimpleDateFormat( "dd-MM-yyyy_HH-mm-ss", Locale.US );
                                        String currentDateandTime = sdf.format( new Date() );
                                        timestamps.add( currentDateandTime );
                                    }
                                }
                            }, 200 );
                        }

                        // Consumes the up event, whether it ended a tap or a drag.
                        return true;

                    case MotionEvent.ACTION_MOVE:

                        // Moves the bubble by the finger's offset from where the drag began.
                        params.x = startX + ( int ) ( event.getRawX() - downRawX );
                        params.y = startY + ( int ) ( event.getRawY() - downRawY );
                        windowManager.updateViewLayout( floatView, params );
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                }

                return false;
            }
        } );

        // Sent last, once the projection and bubble are set up.
        sendBroadcast( new Intent().setAction( "snapburstBroadcast" ) );
    }

    @Override
    public void onDestroy() {

        // When onCreate returned early, these fields are still null, so each release is guarded.
        // The handler and lists are always set, because they are created before that return.
        if ( floatView != null ) windowManager.removeView( floatView );

        CaptureFragment.snapburstRunning = false;

        if ( virtualDisplay != null ) {

            Log.d( "debug", "release VirtualDisplay" );
            virtualDisplay.release();
        }

        if ( imageReader != null ) imageReader.close();

        // Released in order: the virtual display that draws into the reader, then the reader, then
        // the projection.
        if ( mediaProjection != null ) mediaProjection.stop();

        // Stops the capture loop if a burst is still running.
        handler.removeCallbacks( captureRunnable );

        if ( ShakeDetector.isRunning() ) ShakeDetector.stop();

        if ( captureTask != null ) {

            // A cancelled AsyncTask does not call onPostExecute. No result toast or notification
            // appears, and the bubble is not shown again on a service being destroyed.
            captureTask.cancel( true );
            captureTask = null;
        }

        if ( screenshotReceiver != null ) unregisterReceiver( screenshotReceiver );

        super.onDestroy();
    }

    private static class CaptureTask extends AsyncTask< Void, Integer, Boolean > {

        /**
         * Weak reference, so a pending task does not keep a destroyed service alive.
         */
        private WeakReference< activity_snapburst > activityRef;

        /**
         * Runs on the main thread from onPostExecute. The message takes its number from
         * savedCount, not from the passed result.
         */
        protected void showResult( Boolean result ) {

            activity_snapburst appService = activityRef.get();

            Toast.makeText( appService, appService.getString( R.string.saved ) + ": " + appService.savedCount + " " + appService.getString( R.string.screenshot ), Toast.LENGTH_LONG ).show();

            CheckBox notificationCheckBox = ( CheckBox ) activity_main.notificationMenuItem.getActionView();
            boolean notificationChecked = notificationCheckBox.isChecked();
            SharedPreferences prefs = appService.getSharedPreferences("myApp_preferences3", MODE_PRIVATE);
            // The saved-count notification appears only when this preference is on; it defaults to
            // off.
            Boolean enableNotification = prefs.getBoolean("enableNotification", false);

            if ( enableNotification )
                appService.showSavedNotification( appService.savedCount );

            // Reset after reporting so the next burst counts from zero.
            appService.savedCount = 0;

            appService.floatView.setVisibility( View.VISIBLE );

            // Cleared last. This ends the burst, so shakes and the capture button are ignored
            // until the next tap.
            capturing = false;

            super.onPostExecute( result );
        }

        CaptureTask( activity_snapburst context ) {

            activityRef = new WeakReference<>( context );
        }

        // Stops capturing and writes the captured bitmaps to PNG files.
        @Override
        protected Boolean doInBackground( final Void... args ) {

            activity_snapburst appService = activityRef.get();

            // Ends shake detection for this burst; the next tap starts it again.
            if ( ShakeDetector.isRunning() ) ShakeDetector.stop();

            // Each frame is written on its own. A failure is printed and skipped, so savedCount
            // counts only files actually written.
            for ( int i = 0; i < appService.bitmaps.size(); i++ ) {

                try {

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    appService.bitmaps.get( i ).compress( Bitmap.CompressFormat.PNG, 100, stream );

                    // The path is the external storage root, the directory from the string
                    // resource, then "Shot_" plus the timestamp. Timestamps have second
                    // resolution, so two frames from the same second get one name, and the later
                    // write replaces the earlier file.
                    File file = new File( Environment.getExternalStorageDirectory().getPath() + appService.getString( R.string.shot_directory ) + "/" + "Shot_" + appService.timestamps.get( i ) + ".png" );
                    // Returns false when the file already exists; the stream below then overwrites
                    // it.
                    file.createNewFile();
                    try ( FileOutputStream outputStream = new FileOutputStream( file ) ) {
                        outputStream.write( stream.toByteArray() );
                    }

                    appService.savedCount++;
                } catch ( Exception e ){ e.printStackTrace(); }
            }

            // The returned value is not used by the result step.
            return null;
        }

        @Override
        protected void onPostExecute( final Boolean result ) {

            showResult( result );
        }

        @Override
        protected void onPreExecute() {

            activity_snapburst appService = activityRef.get();

            // Stops the capture loop on the main thread, where it runs, before writing, so no
            // further frames are taken while the lists are being saved.
            appService.handler.removeCallbacks( appService.captureRunnable );

            // Closes system dialogs, which collapses the notification shade after the capture
            // button is pressed there.
            appService.sendBroadcast( new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS ) );

            Toast.makeText( appService, "Processing captured images...", Toast.LENGTH_SHORT ).show();

            super.onPreExecute();
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {

        // Only the two foreground actions are acted on; any other action leaves the service as it
        // is.
        if ( intent != null ) {

            if ( Objects.equals( intent.getAction(), "com.valritia.snapsave.action.startforeground" ) ) startForegroundNotification();
            else if ( Objects.equals( intent.getAction(), "com.valritia.snapsave.action.stopforeground" ) ) {

                stopForeground( true );
                stopSelf();
            }
        }
        else {

            // A null intent means the system restarted the sticky service. There is no consent
            // result to capture with, so it stops at once.
            stopForeground( true );
            stopSelf();
        }

        // Sticky: after the process is killed, the system may restart the service with a null
        // intent, which is handled above.
        return START_STICKY;
    }
}
