/*
 * Stand-in for the MP4 editing library's DefaultMp4Builder: a(movie) lays the movie out as an MP4
 * file. Handed on to org.mp4parser's DefaultMp4Builder.
 */
package com.googlecode.mp4parser.authoring.builder;

import com.coremedia.iso.boxes.b;
import com.googlecode.mp4parser.authoring.d;

public class DefaultMp4Builder {

    public b a(d movie) {
        return new b(new org.mp4parser.muxer.builder.DefaultMp4Builder().build(movie.movie));
    }
}
