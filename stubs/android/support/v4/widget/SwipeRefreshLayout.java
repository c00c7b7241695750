/*
 * Stand-in for the support library's SwipeRefreshLayout, with the shortened listener name (b,
 * whose a() is onRefresh) the app was built against. A downward pull that starts while the
 * content is at its top and travels past a threshold calls the listener. No spinner is drawn.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface b {
        void a();
    }

    private b listener;
    private boolean refreshing;
    private float downY;
    private final float pullDistance = 64 * getResources().getDisplayMetrics().density;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(b listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    private boolean contentAtTop() {
        View content = getChildAt(0);
        return content == null || content.getVisibility() != VISIBLE || !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && contentAtTop() && event.getY() - downY > pullDistance / 4;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !refreshing && event.getY() - downY > pullDistance && listener != null) {
            listener.a();
        }
        return true;
    }
}
