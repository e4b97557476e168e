// Stand-in for the TakePhoto library's TImage (org.devio.takephoto, served by no registry),
// written from this app's callers: one picked picture, its original file and its compressed copy.
package org.devio.takephoto.model;

import java.io.Serializable;

public class TImage implements Serializable {
    private final String originalPath;
    private String compressPath;

    public TImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    /** Null until compression is enabled and has written the copy. */
    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }
}
