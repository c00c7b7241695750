/*
 * Stand-in for the image loader's RequestManager (see c_2): a(model) starts a request.
 */
package com.a.a;

import android.content.Context;

public class j {
    private final Context context;

    j(Context context) {
        this.context = context;
    }

    /** load: a drawable resource id, a File, a path or a file Uri. */
    public i a(Object model) {
        return new i(context, model);
    }
}
