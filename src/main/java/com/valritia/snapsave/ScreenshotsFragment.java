/*
 * Shows the files in a screenshot folder on external storage as a multi-select grid, and lets the
 * user open, share or delete them. Creating the view wires up the grid, a pull-to-refresh gesture
 * and a "photoDelete" broadcast receiver. Each of these, and any successful delete, calls
 * loadScreenshots, which rereads the folder and either installs a new GridAdapter or shows the
 * hint text. The fileNames field is shared state: the adapter, the share action and the delete
 * action all index it by grid position. activeActionMode is public and static; it is set while a
 * contextual bar is open and cleared when the bar closes.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScreenshotsFragment extends i {

    GridView gridView;
    SwipeRefreshLayout swipeRefresh;
    ArrayAdapter adapter;
    /**
     * Holds bare names in listFiles order, and grid positions index it directly. Each full path is
     * rebuilt as the storage path, plus the shot_directory string, plus a name, so that string
     * needs separators at both ends.
     */
    ArrayList<String> fileNames;
    Menu menu;
    File screenshotDir;
    TextView messageView;
    Handler handler;
    Runnable refreshRunnable;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode.
     */
    public static ActionMode activeActionMode;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leaf_photo_frag, container, false);
        messageView = view.findViewById(R.id.textView5);
        gridView = view.findViewById(R.id.photo_gridview);
        messageView.setText(R.string.saved_screenshot_appears);
        // In modal multi-choice mode, a long press starts a contextual action mode, and every
        // later check change is routed to ActionModeCallback.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new ActionModeCallback());
        loadScreenshots();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only the grid index is passed; it matches a fileNames entry only while the
                // folder listing is unchanged.
                Intent intent = new Intent(j(), activity_picsOpener.class);
                intent.putExtra("position", position);
                a(intent);
            }
        });
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.b() {
            @Override
            public void a() {
                // loadScreenshots only posts its work to a Handler, so setRefreshing(false) and
                // the toast run before the grid is reloaded.
                swipeRefresh.setRefreshing(true);
                loadScreenshots();
                swipeRefresh.setRefreshing(false);
                Toast.makeText(j(), ScreenshotsFragment.this.a(R.string.refresh_finished), Toast.LENGTH_SHORT).show();
            }
        });
        // The same j() null check guards unregistering in v().
        if (j() != null)
            j().registerReceiver(deleteReceiver, new IntentFilter("photoDelete"));
        return view;
    }

    /**
     * Every "photoDelete" broadcast triggers a full reload, and the intent's contents are ignored.
     */
    BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadScreenshots();
        }
    };

    /**
     * Returns bare names, not paths, for every entry directly inside the directory, subfolders
     * included. An empty folder gives null, not an empty list; a folder holding a.png and b.png
     * gives [a.png, b.png] in listFiles order.
     */
    public ArrayList<String> listFileNames(String files) {
        ArrayList<String> fileNames = new ArrayList<>();
        File directory = new File(files);
        File[] filesArray = directory.listFiles();
        if (filesArray.length == 0) {
            fileNames = null;
        } else {
            for (int i = 0; i < filesArray.length; i++) {
                fileNames.add(filesArray[i].getName());
            }
        }
        return fileNames;
    }

    // Shows the grid when the screenshot folder has files, otherwise the hint text.
    public void loadScreenshots() {
        if (j() == null) {
            return;
        }
        // A new Handler is made on each call, bound to the calling thread's looper. The work is
        // queued, so it runs after the current callback returns.
        handler = new Handler();
        refreshRunnable = new Runnable() {
            @Override
                public void run() {
            screenshotDir = new File(Environment.getExternalStorageDirectory().getPath() + a(R.string.shot_directory));
            // A missing folder, or a plain file at that path, also falls through to the hint-text
            // branch.
            if (screenshotDir.isDirectory() && screenshotDir.exists()) {
                File[] files = screenshotDir.listFiles();
                if (files.length < 1) {
                    j().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageView.setVisibility(View.VISIBLE);
                            gridView.setVisibility(View.INVISIBLE);
                        }
                    });
                    // Removes whatever runnable the field holds at this moment from this handler's
                    // queue; the runnable already running is unaffected.
                    handler.removeCallbacks(refreshRunnable);
                } else if (files.length > 0) {
                    // The folder is listed a second time. The field is replaced here, before the
                    // UI runnable swaps in the adapter built on this same list.
                    fileNames = listFileNames(Environment.getExternalStorageDirectory().getPath() + a(R.string.shot_directory));
                    // Each reload builds a new adapter instead of updating the old one.
                    adapter = new GridAdapter(j(), R.layout.leaf_photo_item, fileNames);
                    j().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gridView.setVisibility(View.VISIBLE);
                            gridView.setAdapter(adapter);
                            messageView.setVisibility(View.INVISIBLE);
                        }
                    });
                    handler.removeCallbacks(refreshRunnable);
                }
            } else {
                j().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageView.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.INVISIBLE);
                    }
                });
                handler.removeCallbacks(refreshRunnable);
            }
        }
    };
        handler.post(refreshRunnable);
    }

    @Override
    public void t() {
        super.t();

    }

    @Override
    public void v() {
        // Unregisters the receiver and drops the pending reload only under the same j() check that
        // guarded registration.
        if (j() != null) {
            handler.removeCallbacks(refreshRunnable);
            j().unregisterReceiver(deleteReceiver);
        }
        super.v();
    }

    /**
     * Caches a cell's two child views on the cell through setTag, so recycled cells skip
     * findViewById.
     */
    static class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }

    /**
     * The list given to the superclass sets the number of cells, but getView reads names from the
     * fileNames field. Both must be the same list, which is how loadScreenshots builds them.
     */
    public class GridAdapter extends ArrayAdapter<String> {
        GridAdapter(Context context, int resource, ArrayList<String> fileList) {
            super(context, resource, fileList);
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder viewHolder;
            // A null convertView means there is no cell to recycle, so one is inflated and tagged;
            // otherwise the cached holder is reused.
            if (convertView == null) {
                LayoutInflater inflater = j().getLayoutInflater();
                convertView = inflater.inflate(R.layout.leaf_photo_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.gridImage);
                viewHolder.progressBar = convertView.findViewById(R.id.progressBar2);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Passes a file URI built from the storage path, shot_directory and the name at this
            // position into the c_2 chain, together with 1.0f and a listener, and ends the chain
            // with the cell's ImageView.
            c_2.a(j())
                    .a(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + a(R.string.shot_directory) + fileNames.get(position))))
                    .a(1.0f)
                    .a(new com.a.a.g.c<Drawable>() {
                        // Both overrides of a hide this cell's progress bar and return false, so
                        // the bar is hidden whichever of the two is called.
                        @Override
                        public boolean a(o e, Object model, h<Drawable> target, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            return false;
                        }

                        @Override
                        public boolean a(Drawable resource, Object model, h<Drawable> target, com.a.a.c.a_2 dataSource, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .a(viewHolder.imageView);
        return convertView;
        }
    }

    /**
     * Runs the contextual bar: it inflates the menu, keeps the subtitle in step with the checked
     * count, and handles share and delete.
     */
    public class ActionModeCallback implements GridView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.select_item);
            mode.setSubtitle(R.string.one_item_selected);
            j().getMenuInflater().inflate(R.menu.leaf_contextual, menu);
            // Keeps the menu in the fragment's field and the mode in the static field.
            ScreenshotsFragment.this.menu = menu;
            activeActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.sharepics) {
                // The sparse array can hold entries whose value is false, so only true entries are
                // collected. For example, {2:true, 5:false, 7:true} gives [2, 7].
                SparseBooleanArray touchedPositions = gridView.getCheckedItemPositions();
                List<Integer> positions = new ArrayList<>();
                positions.clear();
                for (int i = 0, l = touchedPositions.size(); i < l; i++) {
                    if (touchedPositions.valueAt(i)) {
                        positions.add(touchedPositions.keyAt(i));
                    }
                }
                // Two or more positions use ACTION_SEND_MULTIPLE with a list of stream URIs;
                // otherwise ACTION_SEND carries a single URI for the first collected position.
                if (positions.size() > 1) {
                    ArrayList<Uri> imageUris = new ArrayList<>();
                    imageUris.clear();
                    for (int i = 0; i < positions.size(); i++) {
                        String shotPath = Environment.getExternalStorageDirectory().getAbsolutePath() + a(R.string.shot_directory) + fileNames.get(positions.get(i));
                        Uri uri = Uri.parse("file://" + shotPath);
                        imageUris.add(uri);
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("image/*");
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    a(Intent.createChooser(shareIntent, a(R.string.share_via)));
                } else {
                    String shotPath = Environment.getExternalStorageDirectory().getAbsolutePath() + a(R.string.shot_directory) + fileNames.get(positions.get(0));
                    Uri uri = Uri.parse("file://" + shotPath);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("image/*");
                    a(Intent.createChooser(shareIntent, a(R.string.share_via)));
                }

                // The bar closes right after the chooser intent is handed to a.
                mode.finish();
            } else if (item.getItemId() == R.id.deletepics) {
                android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(j());
                builder.a(R.string.delete);
                builder.b(R.string.are_you_sure);

                builder.a(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The selection is read again when yes is clicked, not when the dialog
                        // opened.
                        SparseBooleanArray touchedPositions = gridView.getCheckedItemPositions();
                        List<Integer> positions = new ArrayList<>();
                        positions.clear();
                        for (int i = 0, l = touchedPositions.size(); i < l; i++) {
                            if (touchedPositions.valueAt(i)) {
                                positions.add(touchedPositions.keyAt(i));
                            }
                        }
                        List<Uri> notDeleted = new ArrayList<>();
                        List<Uri> deleted = new ArrayList<>();
                        notDeleted.clear();
                        deleted.clear();
                        for (int i = 0; i < positions.size(); i++) {
                            String shotPath = Environment.getExternalStorageDirectory().getAbsolutePath() + a(R.string.shot_directory) + fileNames.get(positions.get(i));
                            File shotFile = new File(shotPath);
                            // Files already gone land in neither list; only existing files that
                            // fail to delete are reported as errors.
                            if (shotFile.exists()) {
                                if (shotFile.delete()) {
                                    // activity_main.refreshGallery is called with i() and the
                                    // file, once for each successful delete.
                                    activity_main.refreshGallery(i(), shotFile);
                                    deleted.add(Uri.fromFile(shotFile));
                                } else {
                                    notDeleted.add(Uri.fromFile(shotFile));
                                }
                            }
                        }
                        if (deleted.size() > 0) {
                            loadScreenshots();
                            Toast.makeText(j(), a(R.string.del_successfully) + ": " + deleted.toString().replace(",", "\n"), Toast.LENGTH_SHORT).show();
                        }
                        if (notDeleted.size() > 0) {
                            Toast.makeText(j(), a(R.string.error) + ": " + notDeleted, Toast.LENGTH_SHORT).show();
                        }
                        // The reload requested above is only queued, so this notifies the adapter
                        // that still holds the old list.
                        adapter.notifyDataSetChanged();
                        mode.finish();
                        dialog.dismiss();
                    }
                });
                builder.b(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // No only closes the dialog and the bar, and nothing is deleted.
                        dialog.dismiss();
                        mode.finish();
                    }
                });
                builder.c();

            }
            // Returns false for both share and delete.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            activeActionMode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            // The subtitle follows the grid's total checked count, not the single changed item.
            // Zero closes the bar, one uses the singular string, and three gives "3 " plus
            // items_selected.
            int checkedCount = gridView.getCheckedItemCount();
            switch (checkedCount) {
                case 0:
                    mode.finish();
                    break;
                case 1:
                    mode.setSubtitle(R.string.one_item_selected);
                    break;
                default:
                    mode.setSubtitle(checkedCount + " " + a(R.string.items_selected));
                    break;
            }
        }
    }
}
