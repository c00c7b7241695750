/*
 * Full-screen viewer that pages through the files in the recordings directory under external
 * storage, starting at the position given in the intent extras. listFileNames fills fileNames and
 * fileCount, which VideoPagerAdapter reads to build one page per file. currentPosition, set from
 * the callback passed to viewPager.a, decides which file the share, delete and trim buttons act
 * on, and each button rebuilds the full path from the storage root, rec_directory and that name.
 * Tapping a page's play card adds a VideoPlayerFragment for that page's file on the back stack,
 * and onBackPressed removes it again.
 */
package com.valritia.snapsave;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.support.v4.view.p;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.c.b.o;
import com.a.a.c_2;
import com.a.a.g.a.h;

import java.io.File;
import java.util.ArrayList;

public class activity_video_preview extends android.support.v7.app.e {
    /**
     * position is the starting page from the intent, currentPosition is the index the buttons use
     * and stays 0 until the viewPager callback first runs, and fileCount is set by listFileNames
     * to the number of names found.
     */
    int currentPosition,position,fileCount;
    /**
     * Overwritten each time a page is built, so it holds the file of the most recently built page,
     * not necessarily the one on screen.
     */
    File currentFile;
    android.support.v7.app.a_2 actionBar;
    ArrayList<String> fileNames;
    LinearLayout videoLayout;
    activity_HackyViewPager viewPager;
    TextView fileNameView;
    ImageButton shareButton,deleteButton,trimButton;
    FragmentTransaction transaction;
    VideoPlayerFragment previewFragment;

    /**
     * Names come in the order File.listFiles returns them, which is unspecified; for a missing,
     * unreadable or empty directory the result is null and fileCount keeps its earlier value,
     * otherwise fileCount ends equal to the entry count, e.g. 3 files give 3.
     */
    public ArrayList<String> listFileNames (String filePath){
        ArrayList<String> names = new ArrayList<String>();
        File directory = new File(filePath);
        File[] files = directory.listFiles();
        if (files == null || files.length == 0)
        {
            names = null;
        }
        else
        {
            for (int i = 0;i<files.length;i++)
            {
                names.add(files[i].getName());
                fileCount = i+1;
            }
        }
        return names;
    }

    @Override
    public void onBackPressed() {
        // Back stack entries here only come from a playCard tap, which adds the player fragment
        // under the tag "frag"; after a recreation only the fragment manager holds it. It is
        // removed explicitly before super pops the entry.
        if (getFragmentManager().getBackStackEntryCount()>=1)
        {
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("frag")).commit();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.leaf_video_preview);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        videoLayout = findViewById(R.id.vid_linear);
        fileNameView = findViewById(R.id.textView162) ;
        shareButton = findViewById(R.id.sharePics2);
        deleteButton = findViewById(R.id.deletePics2);
        trimButton = findViewById(R.id.trimPic2);
        actionBar = g();
        if (actionBar!=null){
            actionBar.b();
        }
        if (activity_main.adsRemoved==false) {

        }
        View viewer = findViewById(R.id.adView3);
        videoLayout.removeView(viewer);
        // The extras bundle must be present; a missing position int reads as 0.
        position = getIntent().getExtras().getInt("position");
        // The file name is appended straight after rec_directory, so that string must supply the
        // separators on both sides; the share, delete, trim and page code repeat the same
        // concatenation.
        fileNames = listFileNames(Environment.getExternalStorageDirectory().getPath() + getString(R.string.rec_directory));
        viewPager = findViewById(R.id.viewPager2);
        VideoPagerAdapter videoPagerAdapter = new VideoPagerAdapter(this);
        // The adapter reads fileNames and fileCount, so it is created only after listFileNames has
        // run.
        viewPager.setAdapter(videoPagerAdapter);
        // Set after the adapter so the starting position applies to pages that exist.
        viewPager.setCurrentItem(position);
        viewPager.a(new ViewPager.f() {
            @Override
            public void a(int i, float v, int i1) {
                // Keeps the button index and the file-name label in step, using the index this
                // callback receives.
                currentPosition = i;
                fileNameView.setText(fileNames.get(i));
            }

            @Override
            public void a(int i) {
            }

            @Override
            public void b(int i) {
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String selectedFile = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.rec_directory)+ fileNames.get(currentPosition) ;
                Log.d("mess",selectedFile);
                Uri uri = Uri.parse("file://"+selectedFile);
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM,uri);
                share.setType("video/*");
                startActivity(Intent.createChooser(share,getString(R.string.share_via)));
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(activity_video_preview.this);
                builder.a(R.string.delete);
                builder.b(R.string.are_you_sure);
                builder.a(R.string.yes,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick (DialogInterface di,int i){

                        // The path is rebuilt when Yes is pressed, so it uses currentPosition as
                        // of that click, not as of opening the dialog.
                        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.rec_directory) + fileNames.get(currentPosition);
                        File file = new File(filePath);
                        if (file.exists()){
                            // On success the gallery entry is refreshed, the videoDelete broadcast
                            // is sent and the activity finishes; fileNames is not changed here, so
                            // no page is dropped from this screen. A missing file and a failed
                            // delete both end in the same error toast.
                            if (file.delete()){
                                activity_main.refreshGallery(getApplicationContext(),file);
                                di.dismiss();
                                sendBroadcast(new Intent().setAction("videoDelete"));
                                finish();
                                Toast.makeText(activity_video_preview.this, getString(R.string.del_successfully), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(activity_video_preview.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            Toast.makeText(activity_video_preview.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.b(R.string.no,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
                builder.c();

            }
        });
        trimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String selectedFile = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.rec_directory)+ fileNames.get(currentPosition) ;
                Intent intent = new Intent(activity_video_preview.this,activity_trimActivity.class);
                // The trim screen receives the absolute path under the extra key video.
                intent.putExtra("video",selectedFile);
                startActivity(intent);
            }
        });
    }
    /**
     * Builds its pages from the enclosing activity's fileNames and reports fileCount through b().
     */
    public class VideoPagerAdapter extends p {

        Context context;
        VideoPagerAdapter(Context context){
            this.context = context;
        }
        @Override
        public int b() {
            // Equals the number of names once listFileNames has succeeded; if listing returned
            // null it keeps its earlier value.
            return fileCount;
        }
        @Override
        public Object a(ViewGroup container, final int position) {
            // Each call inflates a fresh page, adds it to container and returns the view itself,
            // which a(View, Object) later compares by identity.
            View itemView = ((Activity)context).getLayoutInflater().inflate(R.layout.leaf_videoitem, container, false);
            final ImageView imageView = itemView.findViewById(R.id.imageView8);
            final ProgressBar progressBar = itemView.findViewById(R.id.progressBar4);
            RelativeLayout playCard = itemView.findViewById(R.id.playCard);
            currentFile = new File(Environment.getExternalStorageDirectory().getPath()+getString(R.string.rec_directory)+fileNames.get(position));
            c_2.a(activity_video_preview.this).a(currentFile).a(new com.a.a.g.c <Drawable>(){

                @Override
                public boolean a(Drawable resource, Object model, h<Drawable> target, com.a.a.c.a_2 dataSource, boolean isFirstResource) {
                    // The progress bar is hidden whichever of the two callbacks runs, and both
                    // return false.
                    progressBar.setVisibility(View.INVISIBLE);
                    return false;
                }

                @Override
                public boolean a(o e, Object model, h<Drawable> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.INVISIBLE);
                    return false;
                }
            }).a(imageView);
            playCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Bundle bundle = new Bundle();
                    // The path uses the position captured when this page was built, not
                    // currentPosition, so it always matches the tapped page.
                    bundle.putString("message",Environment.getExternalStorageDirectory().getPath()+getString(R.string.rec_directory)+fileNames.get(position));
                    previewFragment = new VideoPlayerFragment();
                    previewFragment.setArguments(bundle);
                    FragmentManager manager = getFragmentManager();
                    transaction = manager.beginTransaction();
                    // The tag frag is what onBackPressed looks up to remove the player, and
                    // addToBackStack gives that handler a non-zero entry count.
                    transaction.add(R.id.your_placeholder,previewFragment,"frag");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
            container.addView(itemView);
            return itemView;
        }
        @Override
        public boolean a(View view, Object object) {
            // Each page's key object is the page view itself, so identity comparison is enough.
            return view == object;
        }
        @Override
        public void a(ViewGroup container, int position, Object object) {
            // Removes the same view that a(ViewGroup, int) added and returned.
            container.removeView((View) object);
        }
    }
}
