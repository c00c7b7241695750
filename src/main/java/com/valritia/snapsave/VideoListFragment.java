/*
 * Shows the entries of the recording directory on external storage as a grid, with
 * pull-to-refresh, tap-to-preview and a long-press selection mode for sharing or deleting.
 * reloadVideos posts a task on a Handler that lists the directory, builds a VideoAdapter over
 * fileNames and swaps the grid and the message view on the UI thread. fileNames is shared state:
 * the adapter, the share action and the delete action all index it by grid position, so it must
 * stay the list the current adapter shows. A "videoDelete" broadcast triggers the same reload, and
 * v() drops the pending task and unregisters that receiver.
 */
package com.valritia.snapsave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.a.i;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.c.b.o;
import com.a.a.c_2;
import com.a.a.g.a.h;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends i {
    /**
     * Shown in place of the grid when the recording directory is missing or has no entries.
     */
    TextView messageView;
    GridView gridView;
    /**
     * File names without any directory part, in listing order; position i in the grid is
     * fileNames.get(i).
     */
    ArrayList<String> fileNames;
    Handler handler;
    /**
     * Replaced on every reloadVideos call, so v() can only remove the task posted last.
     */
    Runnable refreshTask;
    ArrayAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    File recordDir;
    /**
     * Static, so it is shared by every instance; set when the selection mode starts and reset to
     * null when it ends.
     */
    public static ActionMode actionMode;

    // CREATE VIEW CALLBACK
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leaf_video_frag, container, false);
        messageView = view.findViewById(R.id.textView4);
        gridView = view.findViewById(R.id.video_gridview);
        messageView.setText(a(R.string.saved_screenrecord_appears));
        // Long-pressing an item starts the multi-selection mode handled by ActionModeCallback.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new ActionModeCallback());
        // Runs before refreshLayout is looked up; reloadVideos touches only the grid and the
        // message view.
        reloadVideos();
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout2);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b() {
            @Override
            public void a() {
                refreshLayout.setRefreshing(true);
                // reloadVideos returns after posting the listing task; the directory itself is
                // read on a later pass of the message loop.
                reloadVideos();
                refreshLayout.setRefreshing(false);
                Toast.makeText(j(), VideoListFragment.this.a(R.string.refresh_finished), Toast.LENGTH_SHORT).show();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(j(), activity_video_preview.class);
                // Only the grid index is sent, not the file name or path.
                intent.putExtra("position", position);
                a(intent);
            }
        });
        // Unregistered in v(); each broadcast it receives rereads the whole directory rather than
        // removing one entry.
        if (j() != null) j().registerReceiver(deleteReceiver, new IntentFilter("videoDelete"));
        return view;
    }

    // LIST FILES IN GIVEN PATH
    public ArrayList<String> listFileNames(String path){
        ArrayList<String> fileNamesList = new ArrayList<>();
        File files[] = new File(path).listFiles();
        if (files.length == 0){
            fileNamesList = null;
        }else {
            for (int i = 0; i < files.length; i++) {
                fileNamesList.add(files[i].getName());
            }
        }
        return fileNamesList;
    }

    // RELOAD VIDEOS METHOD
    public void reloadVideos(){
        if (j() != null){
            handler = new Handler();
            refreshTask = new Runnable() {
                public void run() {
                    // The storage path, the value of a(R.string.rec_directory) and, elsewhere,
                    // each file name are joined with no separator added, so that value has to
                    // begin and end with one.
                    recordDir = new File(Environment.getExternalStorageDirectory().getPath() + a(R.string.rec_directory));
                    // Three outcomes: missing or not a directory, directory with no entries,
                    // directory with entries; only the last replaces the adapter.
                    if (recordDir.isDirectory() && recordDir.exists()){
                        File files[] = recordDir.listFiles();
                        if (files.length < 1){
                            j().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    messageView.setVisibility(View.VISIBLE);
                                    gridView.setVisibility(View.INVISIBLE);
                                }
                            });
                            // The task is posted once and is running here, so this only drops
                            // another pending copy of it.
                            handler.removeCallbacks(refreshTask);
                        }else if (files.length > 0){
                            // Reached only with at least one entry, so listFileNames does not
                            // return null here; the directory is listed a second time to get the
                            // names.
                            fileNames = listFileNames(Environment.getExternalStorageDirectory().getPath() + a(R.string.rec_directory));
                            // A new adapter per reload over the new fileNames list keeps grid
                            // positions and fileNames in step.
                            adapter = new VideoAdapter(j(), R.layout.leaf_video_item, fileNames);
                            j().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gridView.setVisibility(View.VISIBLE);
                                    gridView.setAdapter(adapter);
                                    messageView.setVisibility(View.INVISIBLE);
                                }
                            });
                            handler.removeCallbacks(refreshTask);
                        }
                    }else {
                        j().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messageView.setVisibility(View.VISIBLE);
                                gridView.setVisibility(View.INVISIBLE);
                            }
                        });
                        handler.removeCallbacks(refreshTask);
                    }
                }
            };
            handler.post(refreshTask);
        }
    }

    // RECEIVE DELETE BROADCAST
    BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadVideos();
        }
    };

    // STOP PENDING REFRESH AND UNREGISTER RECEIVER
    @Override
    public void v() {
        if (j() != null){
            // Removes the listing task if it is still queued so it cannot touch the views
            // afterwards, then unregisters the receiver registered when the view was created.
            handler.removeCallbacks(refreshTask);
            j().unregisterReceiver(deleteReceiver);
        }
        super.v();
    }

    // VIDEO ADAPTER
    public class VideoAdapter extends ArrayAdapter<String> {
        VideoAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder = null;
            // New rows inflate the layout and cache their child views in a ViewHolder tag;
            // recycled rows read the holder back and skip the lookups.
            if (rowView == null) {
                LayoutInflater inflater = j().getLayoutInflater();
                rowView = inflater.inflate(R.layout.leaf_video_item, parent, false);
                holder = new ViewHolder();
                holder.icon = rowView.findViewById(R.id.gridIvidmage);
                holder.shimmer = rowView.findViewById(R.id.shimmer_view_container);
                holder.progress = rowView.findViewById(R.id.progressBar);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            // An unchanging copy, because the anonymous listener below may only capture
            // effectively final locals and holder is assigned twice.
            ViewHolder finalHolder = holder;
            // The path comes from the outer fileNames list rather than from this adapter, so that
            // list has to be the one this adapter was built on.
            c_2.a(j()).a(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + a(R.string.rec_directory)+fileNames.get(position)))).a(1.0f).a(new com.a.a.g.c<Drawable>() {
                @Override
                public boolean a(o e, Object model, h<Drawable> target, boolean isFirstResource) {
                    finalHolder.progress.setVisibility(View.INVISIBLE);
                    return false;
                }

                @Override
                public boolean a(Drawable resource, Object model, h<Drawable> target, com.a.a.c.a_2 dataSource, boolean isFirstResource) {
                    finalHolder.progress.setVisibility(View.INVISIBLE);
                    return false;
                }
            }).a(holder.icon);
            holder.shimmer.b();
            return rowView;
        }
    }

    /**
     * Holds a row's three child views so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView icon;
        ShimmerFrameLayout shimmer;
        ProgressBar progress;
    }

    // MULTIPLE SELECTION MODAL
    public class ActionModeCallback implements AbsListView.MultiChoiceModeListener {

        /**
         * The mode starts with the first checked item, so the subtitle begins at one item; the
         * mode is also kept in the static actionMode.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.select_item);
            mode.setSubtitle(R.string.one_item_selected);
            j().getMenuInflater().inflate(R.menu.leaf_contextual, menu);
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because nothing in the menu changes after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.sharepics){

                // getCheckedItemPositions can also hold positions whose value is false after being
                // unchecked, so only true entries are kept; {2: true, 5: false, 7: true} gives [2,
                // 7].
                SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
                final List listToDelete = new ArrayList();
                listToDelete.clear();
                int checkedItemCount = checkedItems.size();
                for (int i=0; i < checkedItemCount; i++) {
                    if (checkedItems.valueAt(i)) {
                        listToDelete.add(checkedItems.keyAt(i));
                    }
                }
                // Two or more selections go out as one ACTION_SEND_MULTIPLE with a list of file
                // URIs, otherwise as a single ACTION_SEND. At least one position is present here,
                // because the mode is finished as soon as the count drops to zero.
                if (listToDelete.size() > 1){
                    ArrayList<Uri> files = new ArrayList<>();
                    files.clear();
                    for (int i = 0; i < listToDelete.size(); i++){
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + a(R.string.rec_directory) + fileNames.get((int)listToDelete.get(i));
                        Uri uri = Uri.parse("file://" + path);
                        files.add(uri);
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("video/*");
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    a(Intent.createChooser(shareIntent, a(R.string.share_via)));
                }else{
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + a(R.string.rec_directory) + fileNames.get((int)listToDelete.get(0));
                    Uri uri = Uri.parse("file://" + path);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("video/*");
                    a(Intent.createChooser(shareIntent, a(R.string.share_via)));
                }
                // Ending the mode clears the selection and resets actionMode through
                // onDestroyActionMode.
                mode.finish();
            }
            else if (item.getItemId() == R.id.deletepics) {
                // Deletion waits for confirmation in a dialog; the yes handler reads the checked
                // positions again at that moment.
                android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(j());
                builder.a(R.string.delete);
                builder.b(R.string.are_you_sure);
                builder.a(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
                        final List listToDelete = new ArrayList();
                        listToDelete.clear();
                        int checkedItemCount = checkedItems.size();
                        for (int i=0; i < checkedItemCount; i++) {
                            if (checkedItems.valueAt(i)) {
                                listToDelete.add(checkedItems.keyAt(i));
                            }
                        }
                        ArrayList<Uri> deletedFiles = new ArrayList<>();
                        ArrayList<Uri> failedFiles = new ArrayList<>();
                        deletedFiles.clear();
                        failedFiles.clear();
                        for (int i = 0; i < listToDelete.size(); i++){
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + a(R.string.rec_directory) + fileNames.get((int)listToDelete.get(i));
                            File file = new File(path);
                            // Files that are already gone are skipped and land in neither list;
                            // each deleted file is passed to activity_main.refreshGallery.
                            if(file.exists()){
                                if(file.delete()){
                                    activity_main.refreshGallery(i(), file);
                                    deletedFiles.add(Uri.fromFile(file));
                                }
                                else {
                                    failedFiles.add(Uri.fromFile(file));
                                }
                            }
                        }
                        if (deletedFiles.size() > 0){
                            reloadVideos();
                            // Replacing commas splits the list text across lines, so "[u1, u2]"
                            // shows as "[u1" and " u2]" on two lines.
                            Toast.makeText(j(), a(R.string.del_successfully) + ": " + deletedFiles.toString().replace(",","\n"), Toast.LENGTH_SHORT).show();
                        }if (failedFiles.size() > 0){
                            Toast.makeText(j(), a(R.string.error) + ": " + failedFiles, Toast.LENGTH_SHORT).show();
                        }
                        adapter.notifyDataSetChanged();
                        mode.finish();
                        dialog.dismiss();
                    }
                });
                builder.b(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Finishing the mode on no also clears the selection.
                        mode.finish();
                    }
                });
                builder.c();
            }
            // Always false, whichever item was picked.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Reads the grid's own count instead of tracking it. With 3 checked items the subtitle
            // is "3 " followed by the items_selected text, and a count of 0 ends the mode.
            final int checkedCount = gridView.getCheckedItemCount();
            switch (checkedCount) {
                case 0:
                    mode.finish();
                    break;
                case 1:
                    mode.setSubtitle(R.string.one_item_selected);
                    break;
                default:
                    mode.setSubtitle("" + checkedCount + " " + k().getString(R.string.items_selected));
                    break;
            }
        }
    }

}
