/*
 * Stand-in for the MP4 editing library's Track, under the shortened name the app was built
 * against: b() the sync samples (null when every sample is one), l() the sample durations, n()
 * the track's metadata. Handed on to org.mp4parser's Track.
 */
package com.googlecode.mp4parser.authoring;

import org.mp4parser.muxer.Track;

public class g {
    public final Track track;

    public g(Track track) {
        this.track = track;
    }

    public long[] b() {
        return track.getSyncSamples();
    }

    public long[] l() {
        return track.getSampleDurations();
    }

    public h n() {
        return new h(track.getTrackMetaData().getTimescale());
    }
}
