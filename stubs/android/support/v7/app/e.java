/*
 * Stand-in for AppCompat's AppCompatActivity, under the shortened name the app was built against.
 * It is the framework's Activity; only the members the app calls.
 */
package android.support.v7.app;

import android.app.Activity;

public class e extends Activity {

    /** getSupportActionBar: null when the window has no action bar. */
    public a_2 g() {
        return getActionBar() == null ? null : new a_2(getActionBar());
    }
}
