/*
 * Stand-in for the image loader's RequestBuilder (see c_2): a(float) the thumbnail size
 * multiplier, a(listener) the listener, a(ImageView) loads into the view and tells the listener.
 */
package com.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.a.a.c.b.o;
import com.a.a.g.c;

import java.io.File;

public class i {
    private final Context context;
    private final Object model;
    private float sizeMultiplier = 1f;
    private c<Drawable> listener;

    i(Context context, Object model) {
        this.context = context;
        this.model = model;
    }

    /** thumbnail(sizeMultiplier). */
    public i a(float multiplier) {
        sizeMultiplier = multiplier;
        return this;
    }

    /** listener. */
    public i a(c<Drawable> listener) {
        this.listener = listener;
        return this;
    }

    private Drawable load() {
        if (model instanceof Integer) {
            return context.getDrawable((Integer) model);
        }
        String path = model instanceof File ? ((File) model).getPath()
                : model instanceof Uri ? ((Uri) model).getPath() : String.valueOf(model);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Real Glide's thumbnail(float) shows a scaled copy first and then the full image; here
        // the multiplier only subsamples the one load, 0.25 giving inSampleSize 4.
        options.inSampleSize = Math.max(1, Math.round(1f / sizeMultiplier));
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** into. */
    public void a(ImageView view) {
        Drawable drawable;
        try {
            drawable = load();
        } catch (RuntimeException e) {
            drawable = null;
        }
        if (drawable == null) {
            o failure = new o("Failed to load " + model);
            if (listener == null || !listener.a(failure, model, null, true)) {
                view.setImageDrawable(null);
            }
        } else if (listener == null || !listener.a(drawable, model, null, com.a.a.c.a_2.LOCAL, true)) {
            view.setImageDrawable(drawable);
        }
    }
}
