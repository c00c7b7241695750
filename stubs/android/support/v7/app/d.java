/*
 * Stand-in for AppCompat's AlertDialog and its Builder (a_2), under the shortened names the app
 * was built against. The Builder hands on to the framework's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class d {

    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setTitle. */
        public a_2 a(int title) {
            builder.setTitle(title);
            return this;
        }

        /** setMessage. */
        public a_2 b(int message) {
            builder.setMessage(message);
            return this;
        }

        /** setPositiveButton. */
        public a_2 a(int text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** setNegativeButton. */
        public a_2 b(int text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /** show. */
        public AlertDialog c() {
            return builder.show();
        }
    }
}
