/*
 * Stand-in for the image loader's GlideException (see com.a.a.c_2): why a load failed.
 */
package com.a.a.c.b;

public class o extends Exception {

    public o(String message) {
        super(message);
    }
}
