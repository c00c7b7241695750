/*
 * Stand-in for the support library's PagerAdapter, with the shortened member names the app was
 * built against: b() getCount, a(ViewGroup, int) instantiateItem, a(ViewGroup, int, Object)
 * destroyItem, a(View, Object) isViewFromObject, a(Object) getItemPosition.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class p {
    public static final int POSITION_UNCHANGED = -1;

    public abstract int b();

    public abstract Object a(ViewGroup container, int position);

    public abstract void a(ViewGroup container, int position, Object object);

    public abstract boolean a(View view, Object object);

    public int a(Object object) {
        return POSITION_UNCHANGED;
    }
}
