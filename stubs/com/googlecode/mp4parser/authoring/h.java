/*
 * Stand-in for the MP4 editing library's TrackMetaData, under the shortened name the app was built
 * against: b() the timescale, in units per second.
 */
package com.googlecode.mp4parser.authoring;

public class h {
    private final long timescale;

    h(long timescale) {
        this.timescale = timescale;
    }

    public long b() {
        return timescale;
    }
}
