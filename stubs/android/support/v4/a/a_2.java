/*
 * Stand-in for the support library's ActivityCompat permission request, under the shortened
 * name the app was built against. It hands on to Activity.requestPermissions.
 */
package android.support.v4.a;

import android.app.Activity;

public class a_2 {

    /** requestPermissions. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
