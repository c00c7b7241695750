/*
 * Stand-in for the image loader's DataSource (see com.a.a.c_2): where a loaded image came from.
 */
package com.a.a.c;

public enum a_2 {
    LOCAL
}
