/*
 * Stand-in for the MP4 library's Container, under the shortened name the app was built against:
 * an MP4 file's boxes, written out by writeContainer. Handed on to org.mp4parser's Container.
 */
package com.coremedia.iso.boxes;

import org.mp4parser.Container;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public class b {
    private final Container container;

    public b(Container container) {
        this.container = container;
    }

    public void writeContainer(WritableByteChannel channel) throws IOException {
        container.writeContainer(channel);
    }
}
