/*
 * Shows four capture cards (screenshot, screen record, final-shot record, snap burst) in a grid
 * and runs a two-tap start/stop cycle for each. On a first tap, when no other capture is running
 * and no consent request is pending, it asks the system for screen-capture consent. A granted
 * result stores a clone of the returned intent in a static field and starts the matching service,
 * and a later tap stops that service and resets the card. Four broadcast receivers switch a card
 * to its stop look when their broadcast arrives. The running flags, tap counters and stored
 * intents are static, so they are shared by every instance. The receivers are registered when the
 * layout is inflated and unregistered in the v() override.
 */
package com.valritia.snapsave;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.a.i;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.c_2;
import com.facebook.shimmer.ShimmerFrameLayout;

public class CaptureFragment extends i {
    /**
     * Card titles in grid order. Index 0 to 3 is the same position number used by the click
     * switch, the receivers' child lookup and the background colour switch.
     */
    String[] titles;
    /**
     * Read by every click case to refuse starting one capture while another is marked running, and
     * by getView to redraw a card in its stop state.
     */
    static boolean screenshotRunning;
    static boolean screenrecordRunning;
    static boolean finalshotRunning;
    static boolean snapburstRunning;
    // Tap counters per card: 1 once a capture was started, 2 on the tap that stops it
    static int screenshotCount;
    static int screenrecordCount;
    static int finalshotCount;
    static int snapburstCount;
    GridView gridView;
    CaptureAdapter adapter;
    MediaProjectionManager projectionManager;
    /**
     * Card subtitles, indexed by the same card positions as titles.
     */
    String[] descriptions;
    /**
     * Holds a clone of the consent result intent for screenshots; it is replaced each time consent
     * is granted again.
     */
    static Intent screenshotIntent = null;
    static Intent screenrecordIntent = null;
    static Intent finalshotIntent = null;
    static Intent snapburstIntent = null;
    private final int colorBlue = Color.parseColor("#0109a9");
    private final int colorViolet = Color.parseColor("#46007a");
    private final int colorPurple = Color.parseColor("#46007a");
    private final int colorMagenta = Color.parseColor("#6f0067");
    private final int colorTeal = Color.parseColor("#07688f");
    private final int colorCyan = Color.parseColor("#01bfe9");
    private final int colorGreen = Color.parseColor("#04a800");
    private final int colorLime = Color.parseColor("#95bd00");

    /**
     * Start-state cover drawables, one per card position in the order screenshot, record, final
     * shot, burst.
     */
    int[] startDrawables = {R.drawable.r_start,
            R.drawable.p_start,
            R.drawable.b_start,
            R.drawable.g_start
    };
    // True while a screen capture permission request is waiting for its result
    boolean capturePending = false;

    /**
     * Runs on the "screenshotBroadcast" action and redraws card 0 as stoppable; it changes only
     * the views, not the flags or counters.
     */
    BroadcastReceiver screenshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getChildAt indexes only the grid's attached children, so card position 0 is shifted
            // by the first visible position. With the grid scrolled to the top, that is child 0.
            // The card must be laid out for this lookup to find it.
            View singleView = gridView.getChildAt(0 - gridView.getFirstVisiblePosition());
            TextView statusText = singleView.findViewById(R.id.textView3);
            // Both the plain status text and the shimmer overlay text carry the same label, so
            // both are updated together.
            statusText.setText(a(R.string.tap_to_stop));
            TextView shimmerText = singleView.findViewById(R.id.shimmerText);
            shimmerText.setText(a(R.string.tap_to_stop));
            ImageView bg = singleView.findViewById(R.id.iv_cover);
            // Passes the stop drawable for this card and its cover ImageView through c_2.
            c_2.b(context).a(Integer.valueOf(R.drawable.r_stop)).a(bg);
        }
    };

    /**
     * Same as the screenshot receiver, but for card 1 on "screenrecordBroadcast", using the record
     * stop drawable.
     */
    BroadcastReceiver screenrecordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View singleView = gridView.getChildAt(1 - gridView.getFirstVisiblePosition());
            TextView statusText = singleView.findViewById(R.id.textView3);
            statusText.setText(a(R.string.tap_to_stop));
            TextView shimmerText = singleView.findViewById(R.id.shimmerText);
            shimmerText.setText(a(R.string.tap_to_stop));
            ImageView bg = singleView.findViewById(R.id.iv_cover);
            c_2.b(context).a(Integer.valueOf(R.drawable.p_stop)).a(bg);
        }
    };

    /**
     * Same as the screenshot receiver, but for card 2 on "finalshotBroadcast".
     */
    BroadcastReceiver finalshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View singleView = gridView.getChildAt(2 - gridView.getFirstVisiblePosition());
            TextView statusText = singleView.findViewById(R.id.textView3);
            statusText.setText(a(R.string.tap_to_stop));
            TextView shimmerText = singleView.findViewById(R.id.shimmerText);
            shimmerText.setText(a(R.string.tap_to_stop));
            ImageView bg = singleView.findViewById(R.id.iv_cover);
            c_2.b(context).a(Integer.valueOf(R.drawable.b_stop)).a(bg);
        }
    };

    /**
     * Same as the screenshot receiver, but for card 3 on "snapburstBroadcast".
     */
    BroadcastReceiver snapburstReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View singleView = gridView.getChildAt(3 - gridView.getFirstVisiblePosition());
            TextView statusText = singleView.findViewById(R.id.textView3);
            statusText.setText(a(R.string.tap_to_stop));
            TextView shimmerText = singleView.findViewById(R.id.shimmerText);
            shimmerText.setText(a(R.string.tap_to_stop));
            ImageView bg = singleView.findViewById(R.id.iv_cover);
            c_2.b(context).a(Integer.valueOf(R.drawable.g_stop)).a(bg);
        }
    };

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the four titles in card order. Their count sets how many cards the adapter shows.
        titles = new String[]{k().getString(R.string.screenshot), k().getString(R.string.screenrecord), a(R.string.snapplus), a(R.string.snapburt)};
        descriptions = new String[]{a(R.string.capture_screenshot), a(R.string.capture_record), a(R.string.capture_finalshotrec), a(R.string.capture_snapburst)};

        if (!activity_main.ready) {

        }

        View view = inflater.inflate(R.layout.leaf_omega_frag, container, false);
        gridView = view.findViewById(R.id.listView);

        // The titles array is the adapter's backing list, so the grid shows exactly four
        // positions.
        adapter = new CaptureAdapter(j(), titles, descriptions, startDrawables);
        gridView.setAdapter(adapter);
        // Kept for the four request methods, which each build a consent intent from it.
        projectionManager = (MediaProjectionManager) j().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Each action string registered here is matched by one receiver. All four are unregistered
        // together in v(), so registration and removal must stay paired.
        j().registerReceiver(screenshotReceiver, new IntentFilter("screenshotBroadcast"));
        j().registerReceiver(screenrecordReceiver, new IntentFilter("screenrecordBroadcast"));
        j().registerReceiver(finalshotReceiver, new IntentFilter("finalshotBroadcast"));
        j().registerReceiver(snapburstReceiver, new IntentFilter("snapburstBroadcast"));

        return view;
    }

    /**
     * Caches the card's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private static class CardViewHolder {
        CardView cardView;
        TextView titleText;
        TextView subtitleText;
        ImageView thumbnail;
        TextView statusText;
        TextView shimmerText;
        ShimmerFrameLayout shimmerLayout;
        RelativeLayout cardRelative;
    }

    private class CaptureAdapter extends ArrayAdapter<String> {
        final Activity activity;
        final String[] titles;
        final String[] descriptions;
        final int[] drawables;

        /**
         * The arrays are kept as given. titles is also passed to the superclass as the item list.
         */
        CaptureAdapter(Activity activity, String[] titles, String[] descriptions, int[] drawables) {
            super(activity, R.layout.leaf_card, titles);
            this.activity = activity;
            this.titles = titles;
            this.drawables = drawables;
            this.descriptions = descriptions;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            CardViewHolder mainViewHolder;
            // A new row is inflated only when there is nothing to recycle; otherwise the holder
            // stored in the tag is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.leaf_card, null, true);
                mainViewHolder = new CardViewHolder();
                mainViewHolder.titleText = convertView.findViewById(R.id.textView);
                mainViewHolder.cardRelative = convertView.findViewById(R.id.card_relative);
                mainViewHolder.subtitleText = convertView.findViewById(R.id.textView2);
                mainViewHolder.thumbnail = convertView.findViewById(R.id.iv_cover);
                mainViewHolder.cardView = convertView.findViewById(R.id.ly_root);
                mainViewHolder.statusText = convertView.findViewById(R.id.textView3);
                mainViewHolder.shimmerText = convertView.findViewById(R.id.shimmerText);
                mainViewHolder.shimmerLayout = convertView.findViewById(R.id.shimmer);
                convertView.setTag(mainViewHolder);
            } else {
                mainViewHolder = (CardViewHolder) convertView.getTag();
            }

            final CardViewHolder viewHolder = mainViewHolder;
            viewHolder.titleText.setText(CaptureFragment.this.titles[position]);
            viewHolder.subtitleText.setText(descriptions[position]);
            // Resets the card to the start label first. The running checks below then overwrite it
            // for any capture still active.
            viewHolder.statusText.setText(a(R.string.tap_to_start));
            viewHolder.shimmerText.setText(a(R.string.tap_to_start));
            c_2.a(j()).a(Integer.valueOf(drawables[position])).a(viewHolder.thumbnail);
            // Sets the shimmer's base alpha to zero so that only the highlight band is drawn over
            // the card.
            viewHolder.shimmerLayout.setBaseAlpha(0.0f);
            viewHolder.shimmerLayout.b();

            // A new listener is attached on each bind. It captures this row's final position and
            // holder, so taps act on the card currently shown.
            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Each case follows the same rules. Taps are ignored while a consent request
                    // is pending. A toast appears if another capture is running. Otherwise the
                    // card's counter is advanced, and 1 asks for consent while 2 stops the
                    // service.
                    switch (position) {
                        case 0:
                            if (!capturePending) {
                                if (!screenrecordRunning && !finalshotRunning && !snapburstRunning) {
                                    screenshotCount++;
                                    // Trace: the counter goes from 0 to 1, consent is requested,
                                    // startCapture keeps it at 1; the next tap makes it 2, stops
                                    // the service and sets it back to 0. If consent is denied, the
                                    // result handler sets it to 0.
                                    if (screenshotCount == 1) {
                                        // The pending flag is set before the request, so further
                                        // taps are ignored until the result handler or
                                        // startCapture clears it.
                                        capturePending = true;
                                        requestScreenshotPermission();
                                    } else if (screenshotCount == 2) {
                                        Intent intent = new Intent(j(), activity_screenshot.class);
                                        // When the service's flag is set, the stop intent carries
                                        // the stop-foreground action and the flag is cleared, so
                                        // that action is sent once.
                                        if (activity_screenshot.stopOnClose) {
                                            intent.setAction("com.valritia.snapsave.action.stopforeground");
                                            activity_screenshot.stopOnClose = false;
                                        }
                                        j().stopService(intent);
                                        viewHolder.statusText.setText(a(R.string.tap_to_start));
                                        viewHolder.shimmerText.setText(a(R.string.tap_to_start));
                                        c_2.a(j()).a(Integer.valueOf(R.drawable.r_start)).a(viewHolder.thumbnail);
                                        // Back to 0, so the next tap counts as a first tap and
                                        // asks for consent again.
                                        screenshotCount = 0;
                                    }
                                } else {
                                    Toast.makeText(getContext(), R.string.please_stop_screenrecord, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;

                        case 1:
                            if (!capturePending) {
                                if (!screenshotRunning && !finalshotRunning && !snapburstRunning) {
                                    screenrecordCount++;
                                    if (screenrecordCount == 1) {
                                        capturePending = true;
                                        requestScreenrecordPermission();
                                    } else if (screenrecordCount == 2) {
                                        // Stopping is refused while the record service reports it
                                        // is recording.
                                        if (!activity_screenrecord.recording) {
                                            Intent intent = new Intent(j(), activity_screenrecord.class);
                                            if (activity_screenrecord.stopForegroundPending) {
                                                intent.setAction("com.valritia.snapsave.action.stopforeground");
                                                activity_screenrecord.stopForegroundPending = false;
                                            }
                                            j().stopService(intent);
                                            viewHolder.statusText.setText(a(R.string.tap_to_start));
                                            viewHolder.shimmerText.setText(a(R.string.tap_to_start));
                                            c_2.a(j()).a(Integer.valueOf(R.drawable.p_start)).a(viewHolder.thumbnail);
                                            screenrecordCount = 0;
                                        } else {
                                            Toast.makeText(getContext(), R.string.please_stop_screenrecord, Toast.LENGTH_SHORT).show();
                                            // The counter is put back to 1, so the next tap
                                            // reaches 2 again and retries the stop instead of
                                            // asking for new consent.
                                            screenrecordCount = 1;
                                        }
                                    }

                                } else
                                    Toast.makeText(getContext(), R.string.please_stop_screenshot, Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 2:
                            if (!capturePending) {
                                if (!screenshotRunning && !screenrecordRunning && !snapburstRunning) {
                                    finalshotCount++;
                                    if (finalshotCount == 1) {
                                        capturePending = true;
                                        requestFinalshotPermission();
                                    } else if (finalshotCount == 2) {
                                        // Same guard as the record card, based on the final-shot
                                        // service's recording flag.
                                        if (!activity_finalshotrecord.recordingActive) {
                                            Intent intent = new Intent(j(), activity_finalshotrecord.class);
                                            if (activity_finalshotrecord.startedForeground) {
                                                intent.setAction("com.valritia.snapsave.action.stopforeground");
                                                activity_finalshotrecord.startedForeground = false;
                                            }
                                            j().stopService(intent);
                                            viewHolder.statusText.setText(a(R.string.tap_to_start));
                                            viewHolder.shimmerText.setText(a(R.string.tap_to_start));
                                            c_2.a(j()).a(Integer.valueOf(R.drawable.b_start)).a(viewHolder.thumbnail);
                                            finalshotCount = 0;
                                        } else {
                                            Toast.makeText(getContext(), R.string.please_stop_screenrecord, Toast.LENGTH_SHORT).show();
                                            // Restores 1 so the following tap retries the stop.
                                            finalshotCount = 1;
                                        }
                                    }
                                } else
                                    Toast.makeText(getContext(), R.string.please_stop_screenshot, Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 3:
                            if (!capturePending) {
                                if (!screenshotRunning && !screenrecordRunning && !finalshotRunning) {
                                    snapburstCount++;
                                    if (snapburstCount == 1) {
                                        requestSnapburstPermission();
                                        capturePending = true;
                                    } else if (snapburstCount == 2) {
                                        // Stopping is refused while the burst service reports it
                                        // is capturing.
                                        if (!activity_snapburst.capturing) {
                                            Intent intent = new Intent(j(), activity_snapburst.class);
                                            if (activity_snapburst.foregroundRunning) {
                                                intent.setAction("com.valritia.snapsave.action.stopforeground");
                                                activity_snapburst.foregroundRunning = false;
                                            }
                                            j().stopService(intent);
                                            viewHolder.statusText.setText(a(R.string.tap_to_start));
                                            viewHolder.shimmerText.setText(a(R.string.tap_to_start));
                                            c_2.a(j()).a(Integer.valueOf(R.drawable.g_start)).a(viewHolder.thumbnail);
                                            snapburstCount = 0;
                                        } else {
                                            Toast.makeText(j(), j().getString(R.string.please_stop_screenrecord), Toast.LENGTH_SHORT).show();
                                            // Restores 1 so the following tap retries the stop.
                                            snapburstCount = 1;
                                        }
                                    }
                                } else
                                    Toast.makeText(getContext(), R.string.please_stop_screenshot, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            });

            // A card whose capture is still running is redrawn as stoppable. Its counter is forced
            // to 1, so the next tap makes it 2 and stops the service, even after the fragment was
            // rebuilt.
            if (position == 0 && screenshotRunning) {
                viewHolder.statusText.setText(a(R.string.tap_to_stop));
                viewHolder.shimmerText.setText(a(R.string.tap_to_stop));
                c_2.a(j()).a(Integer.valueOf(R.drawable.r_stop)).a(viewHolder.thumbnail);
                screenshotCount = 1;
            }
            if (position == 1 && screenrecordRunning) {
                viewHolder.statusText.setText(a(R.string.tap_to_stop));
                viewHolder.shimmerText.setText(a(R.string.tap_to_stop));
                c_2.a(j()).a(Integer.valueOf(R.drawable.p_stop)).a(viewHolder.thumbnail);
                screenrecordCount = 1;
            }
            if (position == 2 && finalshotRunning) {
                viewHolder.statusText.setText(a(R.string.tap_to_stop));
                viewHolder.shimmerText.setText(a(R.string.tap_to_stop));
                c_2.a(j()).a(Integer.valueOf(R.drawable.b_stop)).a(viewHolder.thumbnail);
                finalshotCount = 1;
            }
            if (position == 3 && snapburstRunning) {
                viewHolder.statusText.setText(a(R.string.tap_to_stop));
                viewHolder.shimmerText.setText(a(R.string.tap_to_stop));
                c_2.a(j()).a(Integer.valueOf(R.drawable.g_stop)).a(viewHolder.thumbnail);
                snapburstCount = 1;
            }

            // Sets a fixed background colour for each card position. Any position outside 0 to 3
            // keeps the layout's own colour.
            switch (position) {
                case 0:
                    viewHolder.cardRelative.setBackgroundColor(-15286491);
                    break;
                case 1:
                    viewHolder.cardRelative.setBackgroundColor(-13404161);
                    break;
                case 2:
                    viewHolder.cardRelative.setBackgroundColor(-4226026);
                    break;
                case 3:
                    viewHolder.cardRelative.setBackgroundColor(-9759041);
                    break;
            }
            return convertView;
        }
    }

    /**
     * Picks the card by a substring test on the capture name passed by onCaptureGranted. The
     * counter is set to 1 so the next tap stops, and the pending flag is cleared so taps are
     * accepted again.
     */
    private void startCapture(Intent data, String capture) {
        if (capture.contains("screenshot")) {
            // The consent data is cloned before being stored, so the static field keeps its own
            // Intent object rather than the one handed to the result callback.
            setScreenshotIntent((Intent) data.clone());
            // Passes the service's current static flag as inForeground, so that flag decides
            // whether the start-foreground action is attached.
            launchService(activity_screenshot.class, activity_screenshot.stopOnClose, "com.valritia.snapsave.action.startforeground");
            screenshotCount = 1;
            capturePending = false;
        } else if (capture.contains("screenrecord")) {
            setScreenrecordIntent((Intent) data.clone());
            launchService(activity_screenrecord.class, activity_screenrecord.stopForegroundPending, "com.valritia.snapsave.action.startforeground");
            screenrecordCount = 1;
            capturePending = false;
        } else if (capture.contains("finalshot")) {
            setFinalshotIntent((Intent) data.clone());
            launchService(activity_finalshotrecord.class, activity_finalshotrecord.startedForeground, "com.valritia.snapsave.action.startforeground");
            finalshotCount = 1;
            capturePending = false;
        } else if (capture.contains("snapburst")) {
            setSnapburstIntent((Intent) data.clone());
            launchService(activity_snapburst.class, activity_snapburst.foregroundRunning, "com.valritia.snapsave.action.startforeground");
            snapburstCount = 1;
            capturePending = false;
        }
    }

    /**
     * Builds an explicit intent for the given service class.
     */
    private void launchService(Class<?> cls, boolean inForeground, String action) {
        Intent svc = new Intent(j(), cls);
        // The action is attached only when inForeground is false. For example, launchService(X,
        // false, a) sends action a, while launchService(X, true, a) sends an intent with no
        // action.
        if (!inForeground) svc.setAction(action);
        // The service is started only when j() returns non-null.
        if (j() != null) j().startService(svc);
    }

    private void noOp() {

    }

    /**
     * Forwards a granted consent result to startCapture unchanged.
     */
    private void onCaptureGranted(Intent data, String capture) {
        startCapture(data, capture);
    }

    /**
     * Each of the four request methods uses its own request code. The result handler switches on
     * that code to know which card asked, so the codes must stay distinct and in step with its
     * cases.
     */
    public void requestScreenshotPermission() {
        Intent intent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, 265);
    }

    public void requestScreenrecordPermission() {
        Intent intent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, 748);
    }

    public void requestFinalshotPermission() {
        Intent intent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, 945);
    }

    public void requestSnapburstPermission() {
        Intent intent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, 145);
    }

    /**
     * Routes a consent result by request code. A grant starts the capture. A refusal shows a
     * toast, sets that card's counter to 0 and clears the pending flag, so the card can be tapped
     * to ask again.
     */
    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 265:
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureGranted(data, "screenshot");
                } else {
                    Toast.makeText(j(), R.string.please_grant, Toast.LENGTH_SHORT).show();
                    screenshotCount = 0;
                    capturePending = false;
                }
                break;

            case 748:
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureGranted(data, "screenrecord");
                } else {
                    Toast.makeText(j(), R.string.please_grant, Toast.LENGTH_SHORT).show();
                    screenrecordCount = 0;
                    capturePending = false;
                }
                break;

            case 945:
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureGranted(data, "finalshot");
                } else {
                    Toast.makeText(j(), R.string.please_grant, Toast.LENGTH_SHORT).show();
                    finalshotCount = 0;
                    capturePending = false;
                }
                break;

            case 145:
                if (resultCode == Activity.RESULT_OK) {
                    onCaptureGranted(data, "snapburst");
                } else {
                    Toast.makeText(j(), R.string.please_grant, Toast.LENGTH_SHORT).show();
                    snapburstCount = 0;
                    capturePending = false;
                }
                break;

            // Any request code other than the four consent codes only shows an error toast; no
            // counter or flag is touched.
            default:
                Toast.makeText(j(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
        }

        // The superclass call runs for every request code, after the fragment's own handling.
        super.a(requestCode, resultCode, data);
    }

    @Override
    public void v(){
        if(j()!=null) {
            j().unregisterReceiver(screenshotReceiver);
            j().unregisterReceiver(screenrecordReceiver);
            j().unregisterReceiver(finalshotReceiver);
            j().unregisterReceiver(snapburstReceiver);
        }
        super.v();
    }


    /**
     * Replaces the stored screenshot consent intent; the other three setters do the same for their
     * own capture type.
     */
    protected static void setScreenshotIntent(Intent intent) {
        screenshotIntent = intent;
    }

    protected static void setScreenrecordIntent(Intent intent) {
        screenrecordIntent = intent;
    }

    protected static void setFinalshotIntent(Intent intent) {
        finalshotIntent = intent;
    }

    protected static void setSnapburstIntent(Intent intent) {
        snapburstIntent = intent;
    }

}
