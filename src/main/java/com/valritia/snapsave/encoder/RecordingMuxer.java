package com.valritia.snapsave.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes the encoders of one recording into one MP4 file, Rec_<time> plus the given extension in
 * the recordings folder. Muxing starts once every encoder has its track; samples that come before
 * are dropped.
 */
public class RecordingMuxer {
    /** The recordings folder, ending with a separator; set by activity_main. */
    public static String directory;
    /** The file of the newest recording. */
    public static String outputPath;

    private final MediaMuxer muxer;
    private final List<MediaEncoder> encoders = new ArrayList<>();
    private int trackCount;
    private int finishedCount;
    private boolean started;

    public RecordingMuxer(String extension) throws IOException {
        outputPath = directory + "Rec_" + new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(new Date()) + extension;
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void addEncoder(MediaEncoder encoder) {
        encoders.add(encoder);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : encoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : encoders) {
            encoder.startRecording();
        }
    }

    /** Returns once every encoder has written its last sample and the file is closed. */
    public void stopRecording() {
        for (MediaEncoder encoder : encoders) {
            encoder.stopRecording();
        }
    }

    synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        if (++trackCount == encoders.size()) {
            muxer.start();
            started = true;
        }
        return track;
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) {
            muxer.writeSampleData(track, data, info);
        }
    }

    synchronized void encoderFinished() {
        if (++finishedCount == encoders.size()) {
            if (started) {
                muxer.stop();
            }
            muxer.release();
        }
    }
}
