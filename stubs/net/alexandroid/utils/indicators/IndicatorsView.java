/*
 * Stand-in for the IndicatorsView library, with the shortened click listener name (a_2, whose
 * a(int) gets the tapped index) the app was built against. It draws one dot per pager page, the
 * current one filled and larger, follows the pager, and a tap on a dot tells the listener and,
 * when asked to, turns the pager to that page.
 */
package net.alexandroid.utils.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndicatorsView extends View {

    public interface a_2 {
        void a(int index);
    }

    private ViewPager viewPager;
    private a_2 clickListener;
    private boolean clickChangesPage;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicatorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSmoothTransition(boolean smooth) {
        // Dots switch at once; there is no transition to smooth.
    }

    public void setIndicatorsClickChangePage(boolean changePage) {
        clickChangesPage = changePage;
    }

    public void setIndicatorsClickListener(a_2 listener) {
        clickListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.a(new ViewPager.f() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
                invalidate();
            }

            @Override
            public void a(int position) {
                invalidate();
            }

            @Override
            public void b(int state) {
            }
        });
        invalidate();
    }

    private int count() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().b();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        if (count == 0) {
            return;
        }
        float slot = (float) getWidth() / count;
        float radius = Math.min(slot, getHeight()) / 4f;
        for (int i = 0; i < count; i++) {
            boolean selected = i == viewPager.getCurrentItem();
            paint.setColor(selected ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(slot * (i + 0.5f), getHeight() / 2f, selected ? radius * 1.5f : radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = count();
        if (event.getActionMasked() == MotionEvent.ACTION_UP && count > 0) {
            int index = Math.min(count - 1, (int) (event.getX() * count / getWidth()));
            if (clickChangesPage) {
                viewPager.setCurrentItem(index);
            }
            if (clickListener != null) {
                clickListener.a(index);
            }
        }
        return true;
    }
}
