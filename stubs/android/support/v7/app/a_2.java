/*
 * Stand-in for AppCompat's ActionBar, under the shortened name the app was built against. It
 * hands on to the framework's ActionBar.
 */
package android.support.v7.app;

import android.app.ActionBar;

public class a_2 {
    private final ActionBar actionBar;

    a_2(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** hide. */
    public void b() {
        actionBar.hide();
    }
}
