/*
 * Runs a floating capture button over other apps and saves a PNG of the whole screen each time the
 * button is tapped. onCreate reads the real display size, starts a MediaProjection from the
 * consent intent stored in CaptureFragment, and mirrors the screen into an ImageReader through a
 * virtual display. A tap hides the button, waits briefly, and then runs ScreenshotTask. That task
 * converts the newest frame into a PNG on external storage and may post a notification that opens
 * the file. onStartCommand moves the service into or out of the foreground, and the close-button
 * receiver stops it and resets CaptureFragment's static state.
 */
package com.valritia.snapsave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class activity_screenshot extends Service {
    /**
     * Static, so the close-button receiver can read it without a service instance; it is cleared
     * the first time a close sees it set, so it applies to one close only.
     */
    public static boolean stopOnClose = false;
    CardView floatView;
    int bubbleSize;
    ScreenshotTask screenshotTask;
    private WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    int screenDensity;
    DisplayMetrics metrics;
    int screenWidth;
    int screenHeight;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    /**
     * Needs CaptureFragment.screenshotIntent to be non-null, which onCreate checks first, and
     * needs screenWidth, screenHeight and screenDensity already set, because setupVirtualDisplay
     * sizes the reader and display from them. The result code is always passed as RESULT_OK, and a
     * copy of the stored intent is handed over.
     */
    private void startProjection() {
        mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK,
                (Intent) CaptureFragment.screenshotIntent.clone());
        setupVirtualDisplay();
    }

    private void showNotification(File file) {
        // Show a notification for the saved capture that opens it when tapped
        Bitmap icon= BitmapFactory.decodeFile(String.valueOf(file));
        // Seconds since the epoch, reduced modulo Integer.MAX_VALUE to fit an int. Saves in
        // different seconds get different ids and stack; two saves within the same second share an
        // id, so the later notification replaces the earlier one.
        int notificationId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);

        NotificationCompat.Builder notification;
        // Below Android O there are no channels, so the builder is used directly; from O on, the
        // "ScreenCapture" channel must exist before posting, and creating it again with the same
        // id reuses that channel.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(this, "ScreenCapture")
                    .b(true)
                    .a(R.mipmap.ic_photo_notify)
                    .setLargeIcon(icon)
                    .setStyle(new NotificationCompat.BigPictureStyle().a(icon).a(getString(R.string.tap_to_open)))
                    .a(getString(R.string.screenshot) + " " + getString(R.string.saved))
                    .b(file.getName());
        } else {
            String name = getString(R.string.app_is_running);
            String description = getString(R.string.screenshot);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("ScreenCapture", name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));
            if(notificationManager!=null) notificationManager.createNotificationChannel(mChannel);
            notification = new NotificationCompat.Builder(this, "ScreenCapture")
                    .b(true)
                    .a(R.mipmap.ic_photo_notify)
                    .setLargeIcon(icon)
                    .setStyle(new NotificationCompat.BigPictureStyle().a(icon).a(getString(R.string.tap_to_open)))
                    .a(getString(R.string.screenshot) + " " + getString(R.string.saved))
                    .b(file.getName());
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(this, "com.valritia.snapsave.fileProvider", file), "image/*");
        } else intent.setDataAndType(Uri.fromFile(file), "image/*");
        notification.a(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) notificationManager.notify(notificationId, notification.a());
    }

    /**
     * Static nested class holding only a WeakReference to the service, so a pending task does not
     * keep the destroyed service reachable. The outcome is carried in the success field, not in
     * the return value.
     */
    private static class ScreenshotTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<activity_screenshot> contextRef;
        boolean success = false;

        ScreenshotTask(activity_screenshot context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... parameters) {
            activity_screenshot context = contextRef.get();
            try {
                // If no frame is available or any step fails, the exception lands in the catch
                // below and the capture is reported as failed.
                Image image = context.imageReader.acquireLatestImage();
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows in the buffer can be wider than the screen. For example, with width 1080,
                // pixelStride 4 and rowStride 4352, rowPadding is 4352 − 4320 = 32 bytes, which is
                // 8 extra pixels, so the temporary bitmap is 1088 wide and its layout matches the
                // buffer for copyPixelsFromBuffer.
                int rowPadding = rowStride - pixelStride * context.metrics.widthPixels;
                Bitmap bitmap = Bitmap.createBitmap(context.metrics.widthPixels + (int) ((float) rowPadding / (float) pixelStride),
                        context.metrics.heightPixels, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                image.close();
                // Crops the padded bitmap back to the true screen width, dropping the padding
                // columns, and then frees the padded copy.
                Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, context.metrics.widthPixels, bitmap.getHeight());
                bitmap.recycle();
                // The name has one-second resolution, so two captures in the same second get the
                // same path; createNewFile then leaves the file in place and the stream below
                // overwrites it.
                @SuppressLint("SimpleDateFormat") final String timestamp = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(new Date());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect; the image is encoded
                // into memory first and then written in one call.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                File file = new File(Environment.getExternalStorageDirectory().getPath() + context.getString(R.string.shot_directory) + "/Shot_" + timestamp + ".png");
                file.createNewFile();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(stream.toByteArray());
                }
                success = true;

                CheckBox checkBox = (CheckBox) activity_main.notificationMenuItem.getActionView();
                boolean enabled = checkBox.isChecked();

                // A notification is posted only when the "enableNotification" preference is true;
                // if it is absent, the default false keeps the notification off.
                if (contextRef.get().getSharedPreferences("myApp_preferences3", Context.MODE_PRIVATE).getBoolean("enableNotification", false)) {
                    context.showNotification(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            // Always returns null; showResult decides on the toast from the success field instead.
            return null;
        }


        /**
         * Runs on the main thread through onPostExecute. The bubble is made visible again whether
         * the capture succeeded or failed, and an error toast is added only on failure.
         */
        protected void showResult(Boolean result) {
            activity_screenshot context = contextRef.get();
            if (!success) {
                Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
            context.floatView.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    private void setupVirtualDisplay() {
        // The reader matches the real display size, and with room for 2 images the virtual display
        // can keep writing while the task reads; acquireLatestImage skips older frames and takes
        // the newest one.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture", screenWidth, screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
    }

    /**
     * Broadcast target for the close button in the foreground notification. It sends
     * "bcNewMessage", stops the service (which triggers onDestroy cleanup), and resets
     * CaptureFragment's count and running flag so a new session starts from zero.
     */
    public static class NotificationCloseButtonHandler extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            context.sendBroadcast(new Intent().setAction("bcNewMessage"));
            if (stopOnClose) {
                intent.setAction("com.valritia.snapsave.action.stopforeground");
                stopOnClose = false;
            }
            context.stopService(new Intent(context,activity_screenshot.class));
            CaptureFragment.screenshotCount = 0;
            CaptureFragment.screenshotRunning = false;
        }
    }

    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, activity_main.class);
        notificationIntent.setAction("com.valritia.snapsave.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification body reopens activity_main in a fresh task, because CLEAR_TASK
        // discards any existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.leaf_custom_notification);
        notificationView.setImageViewResource(R.id.imagenotileft, R.mipmap.ic_launcher);
        notificationView.setTextViewText(R.id.text, getString(R.string.app_is_running));
        notificationView.setTextViewText(R.id.text2, getString(R.string.tap_to_open));

        Intent closeIntent = new Intent(this, NotificationCloseButtonHandler.class);
        closeIntent.putExtra("action", "close");
        // Routes the custom layout's close button to NotificationCloseButtonHandler, which works
        // even when no activity is open.
        PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(this, 0, closeIntent, 0);
        notificationView.setOnClickPendingIntent(R.id.notification_button_close, pendingCloseIntent);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        Notification notification;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(this,"shotNotification")
                    .a(getString(R.string.app_is_running))
                    .c(getString(R.string.app_is_running))
                    .b(getString(R.string.app_name))
                    .a(pendingIntent)
                    .a(R.mipmap.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .a(notificationView)
                    .a(true)
                    .a();
        } else  {
            String name = getString(R.string.app_is_running);
            String description = getString(R.string.screenshot);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("shotNotification", name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));
            if(notificationManager != null) notificationManager.createNotificationChannel(mChannel);
            notification = new NotificationCompat.Builder(this,"shotNotification")
                    .a(getString(R.string.app_is_running))
                    .c(getString(R.string.app_is_running))
                    .b(getString(R.string.app_name))
                    .a(pendingIntent)
                    .a(R.mipmap.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .a(notificationView)
                    .a(true)
                    .a();
        }
        // A foreground service needs a non-zero notification id; the fixed 569 means repeated
        // start actions update the same notification rather than adding new ones.
        startForeground(569,
                notification);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate() {
        super.onCreate();
        CaptureFragment.screenshotRunning = true;
        // Restarted by the system without the consent result: onStartCommand stops the service.
        if (CaptureFragment.screenshotIntent == null) return;
        // Display size comes from the real metrics, including system bars, so the capture covers
        // the full panel. metrics.widthPixels, used by ScreenshotTask, and point.x read the same
        // real width.
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        bubbleSize = activity_main.buttonSizeSetting.getValue();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(metrics);
        Point point = new Point();
        display.getRealSize(point);
        screenDensity = metrics.densityDpi;
        screenWidth = point.x;
        screenHeight = point.y;
        LayoutInflater inflater = LayoutInflater.from(this);
        // Projection starts before the overlay is added and after the size fields are set, because
        // setupVirtualDisplay reads them.
        startProjection();
        // Inflated with no parent because the view is attached directly to the WindowManager
        // below, which supplies its own layout params.
        floatView = (CardView) inflater.inflate(R.layout.leaf_float_screenshot, null, false);
        // Drawing over other apps needs TYPE_APPLICATION_OVERLAY from Android O on and
        // TYPE_SYSTEM_ALERT before it. FLAG_NOT_FOCUSABLE lets key input go to the app underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // With TOP|START gravity, x and y are offsets from the top-left corner, so the bubble
            // starts 20 px from the left and 100 px from the top, sized to the bubbleSize setting.
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            layoutParams.height = bubbleSize;
            layoutParams.width = bubbleSize;
            layoutParams.x = 20;
            layoutParams.y = 100;
            windowManager.addView(floatView, layoutParams);
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            layoutParams.height = bubbleSize;
            layoutParams.width = bubbleSize;
            layoutParams.x = 20;
            layoutParams.y = 100;
            windowManager.addView(floatView, layoutParams);
        }
        // The drag math works in raw screen coordinates measured from the press, not from the
        // previous move, so rounding errors do not build up during a drag.
        floatView.setOnTouchListener(new View.OnTouchListener() {

            private int downX;
            private int downY;
            private float rawDownX;
            private float rawDownY;
            private WindowManager.LayoutParams layoutParams = activity_screenshot.this.layoutParams;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = layoutParams.x;
                        downY = layoutParams.y;
                        rawDownX = event.getRawX();
                        rawDownY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:

                        // Example: press at raw (100, 200) and release at (105, 206) gives offsets
                        // 5 and 6, both under 10, so it counts as a tap; a release at (100, 215)
                        // gives 15 and is treated as the end of a drag.
                        int upX = (int) (event.getRawX() - rawDownX);
                        int upY = (int) (event.getRawY() - rawDownY);

                        // a release close to the press point counts as a tap
                        if (Math.abs(upX) < 10 && Math.abs(upY) < 10) {
                            // The bubble is hidden, and the capture starts 200 ms later on the
                            // main looper, leaving time for the mirrored frame to update without
                            // it; showResult makes it visible again.
                            activity_screenshot.this.floatView.setVisibility(View.INVISIBLE);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    screenshotTask = new ScreenshotTask(activity_screenshot.this);
                                    screenshotTask.execute();
                                }
                            }, 200);
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Example: a press with the bubble at x = 20 and raw x = 50, then a move
                        // to raw x = 150, places the bubble at x = 120.
                        layoutParams.x = downX + (int) (event.getRawX() - rawDownX);
                        layoutParams.y = downY + (int) (event.getRawY() - rawDownY);
                        windowManager.updateViewLayout(floatView, layoutParams);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Sent only after the projection and overlay are set up; the early return above skips it.
        sendBroadcast(new Intent().setAction("screenshotBroadcast"));
    }

    @Override
    public void onDestroy() {
        // floatView stays null when onCreate returned early, so this guard avoids removing a view
        // that was never added.
        if (floatView != null) {
            windowManager.removeView(floatView);
        }
        CaptureFragment.screenshotRunning = false;
        // The virtual display is released before the reader it draws into is closed, and the
        // projection is stopped last; each guard covers the early-return case where these were
        // never created.
        if (virtualDisplay != null) virtualDisplay.release();
        if (imageReader != null) imageReader.close();
        if (mediaProjection != null) mediaProjection.stop();
        // Cancelling with interrupt stops a pending task from running against the torn-down
        // reader.
        if(screenshotTask != null){
            screenshotTask.cancel(true);
            screenshotTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // start or stop the service
        if (intent != null) {
            // Only these two actions change foreground state; any other action leaves the service
            // running as it is.
            if (Objects.equals(intent.getAction(), "com.valritia.snapsave.action.startforeground")) {
                startForegroundNotification();
            } else if (Objects.equals(intent.getAction(), "com.valritia.snapsave.action.stopforeground")) {
                stopForeground(true);
                stopSelf();
            }
        } else {
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY lets the system restart the service with a null intent, which the else
        // branch above answers by stopping it again.
        return Service.START_STICKY;
    }
}
