/*
 * Stand-in for the support library's CardView: a FrameLayout that the layouts and the floating
 * controls use as a card. Elevation and rounded corners are left to the background.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
