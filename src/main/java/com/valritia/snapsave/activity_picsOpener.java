/*
 * Shows the screenshot folder's files one per page in full screen, starting at the page given by
 * the "position" extra. The file names are listed once in onCreate; the pager's scroll callback
 * keeps currentPosition and the name label in step, and the share and delete buttons act on the
 * file at that position. A successful delete refreshes the media store, broadcasts "photoDelete"
 * and closes the screen.
 */
package com.valritia.snapsave;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.p;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.c_2;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen pager over the screenshot folder, opened at the extra "position" of the Screenshots
 * tab, with share and delete for the page shown.
 */
public class activity_picsOpener extends android.support.v7.app.e {
    String folder;
    ArrayList<String> fileNames = new ArrayList<>();
    /**
     * Set by the scroll callback; share and delete read it to pick their file.
     */
    int currentPosition;
    TextView fileNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window calls come before setContentView, which requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.leaf_pics_opener);
        fileNameView = findViewById(R.id.picsName);
        // Listed in the same order as the Screenshots tab, so its position names the same file.
        folder = Environment.getExternalStorageDirectory().getPath() + getString(R.string.shot_directory);
        File[] files = new File(folder).listFiles();
        // listFiles gives null when the folder is missing or unreadable, which leaves the list and
        // the pager empty.
        if (files != null) {
            for (File file : files) {
                fileNames.add(file.getName());
            }
        }
        activity_HackyViewPager viewPager = findViewById(R.id.picsPager);
        // The adapter's methods read fileNames directly, so the list must not change while the
        // pager shows it.
        viewPager.setAdapter(new p() {
            @Override
            public int b() {
                return fileNames.size();
            }

            @Override
            public Object a(ViewGroup container, int position) {
                // Each page is a fresh ImageView loaded from the file at that position and added
                // to the container; the view itself is returned as the page's key.
                ImageView imageView = new ImageView(activity_picsOpener.this);
                c_2.a(activity_picsOpener.this).a(new File(folder + fileNames.get(position))).a(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void a(ViewGroup container, int position, Object object) {
                // Removes the same ImageView that the creating method returned.
                container.removeView((View) object);
            }

            @Override
            public boolean a(View view, Object object) {
                // A page matches its key only when both are the same ImageView object.
                return view == object;
            }
        });
        // An intent without the extra opens the first file.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
        viewPager.a(new ViewPager.f() {
            @Override
            public void a(int position, float offset, int offsetPixels) {
                // Updated on every scroll step, so it follows whichever page the callback reports.
                currentPosition = position;
                fileNameView.setText(fileNames.get(position));
            }

            @Override
            public void a(int position) {
            }

            @Override
            public void b(int state) {
            }
        });
        findViewById(R.id.picsShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + folder + fileNames.get(currentPosition)));
                share.setType("image/*");
                startActivity(Intent.createChooser(share, getString(R.string.share_via)));
            }
        });
        findViewById(R.id.picsDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(activity_picsOpener.this);
                builder.a(R.string.delete);
                builder.b(R.string.are_you_sure);
                // Only Yes deletes, and the file is taken from currentPosition at the moment Yes
                // is pressed.
                builder.a(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(folder + fileNames.get(currentPosition));
                        // On failure the screen stays open and only an error toast is shown.
                        if (file.delete()) {
                            // The media store and receivers of "photoDelete" are both told before
                            // the screen closes.
                            activity_main.refreshGallery(getApplicationContext(), file);
                            sendBroadcast(new Intent().setAction("photoDelete"));
                            Toast.makeText(activity_picsOpener.this, R.string.del_successfully, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(activity_picsOpener.this, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // No only closes the dialog.
                builder.b(R.string.no, null);
                builder.c();
            }
        });
    }
}
