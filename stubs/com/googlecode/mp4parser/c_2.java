/*
 * Stand-in for the MP4 editing library's FileDataSourceImpl, under the shortened name the app was
 * built against: the MP4 file a movie is read from. The reading is handed on to org.mp4parser.
 */
package com.googlecode.mp4parser;

import java.io.File;
import java.io.FileNotFoundException;

public class c_2 {
    public final String path;

    public c_2(String path) throws FileNotFoundException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        this.path = path;
    }
}
