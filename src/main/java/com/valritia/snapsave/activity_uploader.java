/*
 * Shows an image picked from the gallery and saves it as a JPEG scaled to the display's real size
 * in a fixed folder on external storage, then launches another installed app by package name. Both
 * pick buttons start ACTION_PICK with request code 245. onActivityResult turns the returned URI
 * into a file path, hands it and previewImage to c_2, swaps layouts and resets clickCount. The
 * first process click runs ScreenshotTask, which scales and writes previewImage's drawing cache;
 * the second click launches the package. The busy flag, set in onPreExecute and cleared in
 * showResult, makes pick and process ignore clicks while the task runs.
 */
package com.valritia.snapsave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.p;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.a.a.c_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import net.alexandroid.utils.indicators.IndicatorsView;

public class activity_uploader extends android.support.v7.app.e {

    ImageView previewImage;
    Button selectButton, processButton, pickButton, watchButton;
    RelativeLayout uploadLayout, mainLayout;
    activity_HackyViewPager viewPager;
    IndicatorsView indicators;
    /**
     * Latest save task, cancelled in onDestroy.
     */
    ScreenshotTask screenshotTask;

    /**
     * Process clicks since the last pick: 1 starts the save, 2 launches the package, later clicks
     * do nothing. It returns to 0 on a new pick and when the write fails, so the next click saves
     * again.
     */
    int clickCount = 0;
    /**
     * True from onPreExecute until showResult; the pick and process buttons ignore clicks
     * meanwhile, while selectButton does not check it.
     */
    boolean busy = false;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 245 is the request code both pick buttons use; a cancelled pick or missing data is
        // ignored.
        if (requestCode == 245 && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            // The DATA column of a MediaStore row holds the image's file path.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = null;
            if (selectedImage != null) {
                cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
            }
            // A null cursor, from a missing URI or a query that returned none, leaves the screen
            // unchanged.
            if(cursor != null){
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // No row or no path column: nothing was picked.
                if (!cursor.moveToFirst() || columnIndex < 0) {
                    cursor.close();
                    return;
                }
                String picturePath = cursor.getString(columnIndex);

                c_2.a(activity_uploader.this).a(picturePath).a(previewImage);
                cursor.close();
                // Switches from the main layout to the upload layout and resets the process button
                // to its first step, so the next click saves the newly picked image.
                uploadLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                processButton.setText(R.string.process);
                clickCount = 0;
            }
        }
    }

    /**
     * Fifteen entries; the pager shows one page per entry, and page i uses entry i.
     */
    String[] imagePaths = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.leaf_uploader);
        android.support.v7.app.a_2 aS = g();
        if (aS != null) {
            aS.b();
        }
        previewImage = findViewById(R.id.imageView9);
        selectButton = findViewById(R.id.selectBtn);
        processButton = findViewById(R.id.button4);
        pickButton = findViewById(R.id.button2);
        watchButton = findViewById(R.id.watchVid);
        uploadLayout = findViewById(R.id.relUpload);
        mainLayout = findViewById(R.id.relUploadMain);
        uploadLayout.setVisibility(View.GONE);

        viewPager = findViewById(R.id.tut_viewPAger);
        indicators = findViewById(R.id.indicatorsView);

        indicators.setSmoothTransition(false);

        indicators.setIndicatorsClickChangePage(true);
        indicators.setIndicatorsClickListener(new IndicatorsView.a_2() {
            @Override
            public void a(int index) {
                // A tap on an indicator moves the pager to that page.
                viewPager.setCurrentItem(index);
            }
        });

        ImagePagerAdapter adapter = new ImagePagerAdapter(activity_uploader.this, imagePaths);
        viewPager.setAdapter(adapter);

        indicators.setViewPager(viewPager);

        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://"));
                activity_uploader.this.startActivity(intent);
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 245);
            }
        });

        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a save runs.
                if(!busy) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, 245);
                }
            }
        });


        processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!busy) {
                    clickCount++;
                    // The count rises before the task starts; busy then blocks further clicks
                    // until showResult.
                    if (clickCount == 1) {
                        screenshotTask = new ScreenshotTask(activity_uploader.this);
                        screenshotTask.execute(new Void[0]);
                    } else if (clickCount == 2) {
                        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.snapchat.android");
                        activity_uploader.this.startActivity(LaunchIntent);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt captureScreen; a cancelled task skips onPostExecute, so
        // showResult does not run for it.
        if(screenshotTask != null)
            screenshotTask.cancel(true);
        super.onDestroy();
    }

    /**
     * onPreExecute marks the activity busy and builds the drawing cache on the main thread.
     * doInBackground hands off to captureScreen, and onPostExecute hands off to showResult, which
     * reads the success field because captureScreen returns null.
     */
    private static class ScreenshotTask extends AsyncTask {

        private WeakReference<activity_uploader> activityRef;

        File outputFile;

        boolean success = false;

        ScreenshotTask(activity_uploader context) {
            this.activityRef = new WeakReference<activity_uploader>(context);
        }

        protected Boolean captureScreen(Void... params) {

            activity_uploader mActivity = activityRef.get();


            // Reads the cache built in onPreExecute, so the bitmap shows previewImage as it was
            // then.
            Bitmap image = mActivity.previewImage.getDrawingCache();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            Point realPoint = new Point();
            // getRealSize gives the full display size, including system bars.
            display.getRealSize(realPoint);

            // Stretched to exactly that size whatever the source ratio, e.g. a 720x720 cache on a
            // 1080x2340 display becomes 1080x2340.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, realPoint.x, realPoint.y, true);


            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapchat/";
            long dateTaken = System.currentTimeMillis();
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // The millisecond timestamp keeps the names of successive saves apart.
            outputFile = new File(path, "Snapchat-" + dateTaken + ".jpg");
            try {
                FileOutputStream fos = new FileOutputStream(outputFile);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                // The media scanner indexes the new file so gallery apps list it; the callback
                // does nothing.
                MediaScannerConnection.scanFile(mActivity, new String[]{String.valueOf(outputFile)}, new String[]{"image/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });

                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                // Resetting clickCount makes the next process click retry the save rather than
                // launch the package; the cache is dropped as well.
                mActivity.clickCount = 0;
                mActivity.previewImage.destroyDrawingCache();
                success = false;
            }

            return null;
        }

        protected void showResult(Boolean result) {

            activity_uploader mActivity = activityRef.get();

            // Both branches remove the left drawable set in onPreExecute; only success releases
            // the cache and relabels the button for the launch step.
            if (!success){
                Toast.makeText(mActivity, mActivity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                mActivity.processButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            else{
                mActivity.previewImage.destroyDrawingCache();
                mActivity.processButton.setText(R.string.open_snapchat);
                mActivity.processButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            }
            // Cleared on both outcomes so the buttons respond again.
            mActivity.busy = false;
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return captureScreen((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            activity_uploader mActivity = activityRef.get();
            // Set first so clicks during the save are ignored; the cache built next is what
            // captureScreen reads.
            mActivity.busy = true;
            mActivity.previewImage.buildDrawingCache();

            mActivity.processButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.progress_rotate_white_2, 0, 0, 0);
            super.onPreExecute();
        }
    }

    /**
     * The creation override inflates leaf_uploader_item, passes paths[position], 0.5f and the
     * item's image view to a chain of c_2 calls, adds the row to the container and returns the row
     * itself as the page key. The removal override takes that row out again, and the comparison
     * override matches by identity. b() reports paths.length pages.
     */
    private class ImagePagerAdapter extends p {

        String[] paths;
        Context context;

        ImagePagerAdapter(Context context, String[] paths) {
            this.context = context;
            this.paths = paths;
        }

        @Override
        public int a(Object object) {
            return super.a(object);
        }

        @Override
        public Object a(ViewGroup view, int position) {
            View rowView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.leaf_uploader_item, view, false);
            final ImageView imageView = rowView.findViewById(R.id.imageView10);

            c_2.a(activity_uploader.this).a(paths[position]).a(.5f).a(imageView);

            view.addView(rowView);
            return rowView;
        }

        @Override
        public void a(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean a(View view, Object object) {
            return view == object;
        }

        @Override
        public int b() {
            return paths.length;
        }
    }
}
