/*
 * Stand-in for Facebook's ShimmerFrameLayout, with the shortened member name (b: start the
 * shimmer) the app was built against. The shimmer is a repeating fade of the content between full
 * opacity and the base alpha.
 */
package com.facebook.shimmer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

public class ShimmerFrameLayout extends FrameLayout {
    private float baseAlpha = 0.3f;

    public ShimmerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBaseAlpha(float alpha) {
        baseAlpha = alpha;
    }

    /** startShimmer. */
    public void b() {
        AlphaAnimation shimmer = new AlphaAnimation(1f, baseAlpha);
        shimmer.setDuration(1000);
        shimmer.setRepeatMode(Animation.REVERSE);
        shimmer.setRepeatCount(Animation.INFINITE);
        startAnimation(shimmer);
    }
}
