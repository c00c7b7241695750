/*
 * Captures microphone sound as 16-bit mono PCM at 44.1 kHz and encodes it to AAC-LC at 64 kbit/s.
 * configure builds both the codec and the AudioRecord, startRecording starts the microphone before
 * the encoder thread, and each feed call copies up to one chunk of samples into a free codec input
 * buffer stamped with the shared clock.
 */
package com.valritia.snapsave.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC audio from the microphone: 16-bit mono PCM read from AudioRecord is queued into the encoder.
 */
public class AudioEncoder extends MediaEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /** 1024 samples of 16 bits, one AAC frame. */
    private static final int CHUNK_BYTES = 2048;

    private AudioRecord audioRecord;

    public AudioEncoder(RecordingMuxer muxer, Listener listener) {
        super(muxer, listener);
    }

    @Override
    void configure() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The record buffer holds at least four chunks, 8192 bytes, or the platform minimum if
        // that is larger.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, CHUNK_BYTES * 4));
    }

    @Override
    void startRecording() {
        // The microphone starts before the encoder thread, so the first feed call already has
        // samples to read.
        audioRecord.startRecording();
        super.startRecording();
    }

    @Override
    void feed() {
        // If no input buffer frees up within TIMEOUT_US, this round queues nothing and the loop
        // moves on to draining output.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            // The read is capped at one chunk even when the codec's buffer is larger.
            int read = audioRecord.read(buffer, Math.min(buffer.capacity(), CHUNK_BYTES));
            // A negative read result is queued as an empty buffer, so the index still goes back to
            // the codec.
            codec.queueInputBuffer(index, 0, Math.max(read, 0), presentationTimeUs(), 0);
        }
    }

    @Override
    void signalEndOfStream() {
        int index;
        // Waits as long as needed for a free input buffer, because the end-of-stream flag can only
        // be sent inside one.
        do {
            index = codec.dequeueInputBuffer(TIMEOUT_US);
        } while (index < 0);
        codec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Override
    void releaseSource() {
        // Runs after MediaEncoder.run has stopped and released the codec.
        audioRecord.stop();
        audioRecord.release();
    }
}
