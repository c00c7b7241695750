/*
 * Stand-in for the MP4 editing library's MovieCreator, under the shortened name the app was built
 * against: a(source) reads a movie. Handed on to org.mp4parser's MovieCreator.
 */
package com.googlecode.mp4parser.authoring.a.a;

import com.googlecode.mp4parser.authoring.d;
import com.googlecode.mp4parser.c_2;

import org.mp4parser.muxer.container.mp4.MovieCreator;

import java.io.IOException;

public class a_2 {

    public static d a(c_2 source) throws IOException {
        return new d(MovieCreator.build(source.path));
    }
}
