package cn.com.ralrizo.laser.data;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

/**
 * A font of the font list: a bundled asset ("fonts/x.ttf") or a font file the user added (an
 * absolute path).
 */
public class FontInfo {

    public FontInfo() {
    }

    /**
     * The typeface of the font at src, or null when it cannot be loaded.
     */
    public static Typeface getTypeface(Context context, String src) {
        if (src == null) {
            return null;
        }
        try {
            if (src.startsWith(File.separator)) {
                File file = new File(src);
                return file.isFile() ? Typeface.createFromFile(file) : null;
            }
            return Typeface.createFromAsset(context.getAssets(), src);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
