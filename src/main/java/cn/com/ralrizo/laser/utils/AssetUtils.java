/*
 * Static helpers for bundled assets: listing the entries under an asset folder as folder-prefixed
 * paths, and loading a protocol text picked by the device locale. Both methods catch IOException,
 * print the stack trace and return an empty result instead of failing.
 */
package cn.com.ralrizo.laser.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AssetUtils {
    private static final String TAG = "AssetUtils";
    /**
     * Returns a raw List of Strings. For example, path "fonts" with entry "a.ttf" yields
     * "fonts/a.ttf". If listing throws, the empty initial array is kept and an empty list is
     * returned.
     */
    public static List assetList(String path, Context context){
        AssetManager assets = context.getAssets();


        String list[] = {};

        try {
            list = assets.list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        List listAsset = new ArrayList();
        for (int j = 0; j < list.length; j++) {
            String absolutePath = path.concat("/").concat(list[j]);
            listAsset.add(absolutePath);
        }

        return listAsset;
    }

    public static String readProtocol(Context context) {
        // Languages that match neither the English nor the Chinese LanguageType keep this default.
        // Chinese with country TW picks protocol-tw.txt; Chinese with any other country picks
        // protocol-zh.txt.
        String fileName = "protocol/protocol.txt";
        String language =context.getResources().getConfiguration().locale.getLanguage();
        String country = context.getResources().getConfiguration().locale.getCountry();
        Log.i(TAG, "readProtocol language = " + language);
        Log.i(TAG, "readProtocol country = " + country);
        if (language.equals(LanguageType.ENGLISH.getLanguage())) {
            fileName = "protocol/protocol.txt";
        } else if (language.equals(LanguageType.CHINESE.getLanguage())) {
            if (!country.equals("TW")) {
                fileName = "protocol/protocol-zh.txt";
            } else {
                fileName = "protocol/protocol-tw.txt";
            }
        }

        AssetManager am = context.getResources().getAssets();//获得该应用的AssetManager

        String strProtocol = "";
        try
        {
            InputStream is = am.open(fileName);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;

                // readLine strips line endings, so "\n" is added back after every line and the
                // result ends with a newline. A missing or unreadable file yields "".
                while ((line = br.readLine()) != null) {
                    strProtocol += line;
                    strProtocol += "\n";
                }
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return strProtocol;
    }
}
