/*
 * Stand-in for the image loader (Glide) the app was built against, under its shortened names:
 * a(Context) and b(Context) give the loader for a screen (j), j.a(model) a request (i), and
 * i.a(ImageView) loads the model into the view. Models are a drawable resource id, a File, a path
 * or a file Uri; a file that is no image is loaded as a frame of its video. Loading is done at
 * once, on the calling thread.
 */
package com.a.a;

import android.content.Context;

public class c_2 {

    /** with(Activity). */
    public static j a(Context context) {
        return new j(context);
    }

    /** with(Context). */
    public static j b(Context context) {
        return new j(context);
    }
}
