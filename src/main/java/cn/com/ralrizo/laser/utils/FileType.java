package cn.com.ralrizo.laser.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Tells a picture's format ("bmp", "jpg" or "png") from its first bytes; a file whose first bytes
 * match none of them is judged by its extension. A missing file is no type.
 */
public class FileType {

    public static boolean isFileType(String path, String type) {
        if (path == null || type == null) {
            return false;
        }
        byte[] head = new byte[4];
        int n;
        try (InputStream in = new FileInputStream(path)) {
            n = in.read(head);
        } catch (IOException e) {
            return false;
        }
        String found = typeOf(head, n);
        if (found == null) {
            int dot = path.lastIndexOf('.');
            found = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (found.equals("jpeg")) {
                found = "jpg";
            }
        }
        return found.equals(type.toLowerCase(Locale.ROOT));
    }

    private static String typeOf(byte[] head, int n) {
        if (n >= 2 && head[0] == 'B' && head[1] == 'M') {
            return "bmp";
        }
        if (n >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) {
            return "jpg";
        }
        if (n >= 4 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return "png";
        }
        return null;
    }
}
