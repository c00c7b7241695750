/*
 * Records the screen as H.264: configure creates the encoder, takes its input surface and has the
 * projection mirror the screen onto it through a virtual display of the given size and density. No
 * feed step is needed because frames arrive on the surface, and the end of input is signalled on
 * the codec itself.
 */
package com.valritia.snapsave.encoder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;

import java.io.IOException;

/**
 * H.264 video of the screen: the projection mirrors the screen through a virtual display into the
 * encoder's input surface.
 */
public class ScreenEncoder extends MediaEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;

    private final MediaProjection projection;
    private final int width, height, density;
    private VirtualDisplay virtualDisplay;

    public ScreenEncoder(RecordingMuxer muxer, Listener listener, MediaProjection projection, int width, int height, int density) {
        super(muxer, listener);
        this.projection = projection;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    @Override
    void configure() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Four bits per pixel per second, so 1080 by 1920 gives 8,294,400 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // One key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface is taken after configure, as MediaCodec requires.
        virtualDisplay = projection.createVirtualDisplay("ScreenEncoder", width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, codec.createInputSurface(), null, null);
    }

    @Override
    void signalEndOfStream() {
        codec.signalEndOfInputStream();
    }

    @Override
    void releaseSource() {
        // Runs after the codec is released, so the display stops drawing into the surface only
        // once nothing reads it.
        virtualDisplay.release();
    }
}
