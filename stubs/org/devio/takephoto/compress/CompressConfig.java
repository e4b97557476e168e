// Stand-in for the TakePhoto library's CompressConfig (org.devio.takephoto, served by no registry),
// written from this app's callers: the limits a picked picture is compressed to.
package org.devio.takephoto.compress;

import java.io.Serializable;

public class CompressConfig implements Serializable {
    /** Largest size of the compressed file in bytes. */
    private int maxSize = 200 * 1024;
    /** Largest width or height of the compressed picture in pixels. */
    private int maxPixel = 1200;

    private CompressConfig() {
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getMaxPixel() {
        return maxPixel;
    }

    public static class Builder {
        private final CompressConfig config = new CompressConfig();

        public Builder setMaxSize(int maxSize) {
            config.maxSize = maxSize;
            return this;
        }

        public Builder setMaxPixel(int maxPixel) {
            config.maxPixel = maxPixel;
            return this;
        }

        public CompressConfig create() {
            return config;
        }
    }
}
