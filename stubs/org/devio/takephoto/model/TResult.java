// Stand-in for the TakePhoto library's TResult (org.devio.takephoto, served by no registry),
// written from this app's callers: the pictures one pick or capture produced.
package org.devio.takephoto.model;

import java.util.ArrayList;

public class TResult {
    private final ArrayList<TImage> images = new ArrayList<>();

    public ArrayList<TImage> getImages() {
        return images;
    }
}
