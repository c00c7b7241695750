/*
 * Stand-in for the image loader's RequestListener (see com.a.a.c_2): a(exception, ...) when a
 * load failed, a(resource, ...) when it worked. Returning true keeps the view as it is.
 */
package com.a.a.g;

import com.a.a.c.a_2;
import com.a.a.c.b.o;
import com.a.a.g.a.h;

public interface c<R> {
    boolean a(o e, Object model, h<R> target, boolean isFirstResource);

    boolean a(R resource, Object model, h<R> target, a_2 dataSource, boolean isFirstResource);
}
