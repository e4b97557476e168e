package com.melretro.wkpaintview.parser;

import com.melretro.wkpaintview.view.SerPath;

import org.xmlpull.v1.XmlSerializer;

/**
 * SerPathParserBase
 *
 */
public abstract class SerPathParserBase {

    /**
     * Debug flag
     */
    public static final boolean SERPATH_DEBUG = false;

    /**
     * SerPath to Xml
     *
     * @param serPath    SerPath
     * @param serializer Xml serializer
     */
    public abstract void toSvg(SerPath serPath, XmlSerializer serializer);
}
