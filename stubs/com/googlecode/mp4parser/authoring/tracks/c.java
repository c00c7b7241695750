/*
 * Stand-in for the MP4 editing library's CroppedTrack, under the shortened name the app was built
 * against: the samples from one index up to (not including) another. Handed on to org.mp4parser's
 * ClippedTrack.
 */
package com.googlecode.mp4parser.authoring.tracks;

import com.googlecode.mp4parser.authoring.g;

import org.mp4parser.muxer.tracks.ClippedTrack;

public class c extends g {

    public c(g track, long fromSample, long toSample) {
        super(new ClippedTrack(track.track, fromSample, toSample));
    }
}
