package com.valritia.snapsave;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager that the full-screen layouts use for their pages.
 */
public class activity_HackyViewPager extends ViewPager {

    public activity_HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
