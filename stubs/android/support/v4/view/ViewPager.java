/*
 * Stand-in for the support library's ViewPager, with the shortened names the app was built
 * against: its page listener f (a(int, float, int) onPageScrolled, a(int) onPageSelected, b(int)
 * onPageScrollStateChanged), a(f) addOnPageChangeListener, and the adapter p. It keeps the current
 * page and its neighbours, shows the current one full size, and a horizontal swipe of a quarter
 * of its width turns the page. Pages change without animation.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {

    public interface f {
        void a(int position, float positionOffset, int positionOffsetPixels);

        void a(int position);

        /**
         * This stub never calls b, while the real ViewPager reports dragging, settling and idle
         * states through it.
         */
        void b(int state);
    }

    private p adapter;
    private int current;
    private int reported = -1;
    private float downX;
    private final SparseArray<Object> pages = new SparseArray<>();
    private final List<f> listeners = new ArrayList<>();

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(p adapter) {
        if (this.adapter != null) {
            for (int i = 0; i < pages.size(); i++) {
                this.adapter.a(this, pages.keyAt(i), pages.valueAt(i));
            }
        }
        pages.clear();
        this.adapter = adapter;
        current = 0;
        reported = -1;
        populate();
    }

    public p getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.b() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.b() - 1));
        if (item != current) {
            current = item;
            populate();
            for (f listener : new ArrayList<>(listeners)) {
                listener.a(item);
            }
        }
    }

    /** addOnPageChangeListener. */
    public void a(f listener) {
        listeners.add(listener);
    }

    private void populate() {
        if (adapter == null) {
            return;
        }
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (Math.abs(pages.keyAt(i) - current) > 1) {
                adapter.a(this, pages.keyAt(i), pages.valueAt(i));
                pages.removeAt(i);
            }
        }
        for (int position = Math.max(0, current - 1); position <= Math.min(adapter.b() - 1, current + 1); position++) {
            if (pages.get(position) == null) {
                pages.put(position, adapter.a(this, position));
            }
        }
        requestLayout();
    }

    private int positionOf(View child) {
        for (int i = 0; i < pages.size(); i++) {
            if (adapter.a(child, pages.valueAt(i))) {
                return pages.keyAt(i);
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = (positionOf(child) - current) * width;
            child.layout(left, 0, left + width, b - t);
        }
        if (adapter != null && adapter.b() > 0 && reported != current) {
            reported = current;
            for (f listener : new ArrayList<>(listeners)) {
                // Offsets are reported only here, once per page and always zero, while the real
                // ViewPager reports them all through a page change.
                listener.a(current, 0f, 0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        // The real ViewPager starts a drag after the system touch slop and moves the pages with
        // the finger; here nothing moves until the finger lifts.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > getWidth() / 16f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float travel = event.getX() - downX;
            if (Math.abs(travel) > getWidth() / 4f) {
                // Speed is not counted, while the real ViewPager also turns the page on a fast,
                // short fling.
                setCurrentItem(current + (travel < 0 ? 1 : -1));
            }
        }
        return true;
    }
}
