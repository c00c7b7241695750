/*
 * Stand-in for the image loader's Target (see com.a.a.c_2). The stand-in loads straight into an
 * ImageView, so listeners are given no target.
 */
package com.a.a.g.a;

public interface h<R> {
}
