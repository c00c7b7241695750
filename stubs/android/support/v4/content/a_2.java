/*
 * Stand-in for the support library's ContextCompat permission check, under the shortened name the
 * app was built against. It hands on to Context.checkSelfPermission.
 */
package android.support.v4.content;

import android.content.Context;

public class a_2 {

    /** checkSelfPermission. */
    public static int b(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
