package com.valritia.snapsave.encoder;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One encoder of a recording: prepare configures its codec, startRecording runs it on its own
 * thread, which hands every encoded sample to the muxer, and stopRecording ends the stream and
 * waits for that thread.
 */
public abstract class MediaEncoder implements Runnable {

    public interface Listener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    static final int TIMEOUT_US = 10000;
    /** How many empty waits for the end of stream, after it was asked for, before giving up. */
    private static final int END_OF_STREAM_WAITS = 100;

    private final RecordingMuxer muxer;
    private final Listener listener;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    MediaCodec codec;
    private volatile boolean recording;
    private Thread thread;
    private int trackIndex = -1;

    MediaEncoder(RecordingMuxer muxer, Listener listener) {
        this.muxer = muxer;
        this.listener = listener;
        muxer.addEncoder(this);
    }

    /** Creates and configures the codec and its source. */
    abstract void configure() throws IOException;

    /** Gives the codec input while recording; a surface-fed codec needs none. */
    void feed() {
    }

    /** Tells the codec that its input has ended. */
    abstract void signalEndOfStream();

    /** Frees the source. */
    void releaseSource() {
    }

    void prepare() throws IOException {
        configure();
        listener.onPrepared(this);
    }

    void startRecording() {
        codec.start();
        recording = true;
        thread = new Thread(this, getClass().getSimpleName());
        thread.start();
    }

    void stopRecording() {
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        while (recording) {
            feed();
            drain(false);
        }
        signalEndOfStream();
        drain(true);
        codec.stop();
        codec.release();
        releaseSource();
        muxer.encoderFinished();
        listener.onStopped(this);
    }

    private void drain(boolean untilEndOfStream) {
        int waits = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEndOfStream || ++waits > END_OF_STREAM_WAITS) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0 && trackIndex >= 0) {
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** Presentation time in microseconds, on one clock for every encoder of the recording. */
    static long presentationTimeUs() {
        return System.nanoTime() / 1000;
    }
}
