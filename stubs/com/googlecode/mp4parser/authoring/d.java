/*
 * Stand-in for the MP4 editing library's Movie, under the shortened name the app was built
 * against: a() its tracks, a(list) replaces them, a(track) adds one. Handed on to org.mp4parser's
 * Movie.
 */
package com.googlecode.mp4parser.authoring;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;

import java.util.ArrayList;
import java.util.List;

public class d {
    public final Movie movie;

    public d(Movie movie) {
        this.movie = movie;
    }

    public List<g> a() {
        List<g> tracks = new ArrayList<>();
        for (Track track : movie.getTracks()) {
            tracks.add(new g(track));
        }
        return tracks;
    }

    public void a(List<g> tracks) {
        List<Track> inner = new ArrayList<>();
        for (g track : tracks) {
            inner.add(track.track);
        }
        movie.setTracks(inner);
    }

    public void a(g track) {
        movie.addTrack(track.track);
    }
}
