package com.melretro.wkpaintview.svgandroid;

/**
 * Builder of an SVG picture. PathInfo only creates one and keeps no result.
 */
public class SVGBuilder {

    public SVGBuilder() {
    }
}
