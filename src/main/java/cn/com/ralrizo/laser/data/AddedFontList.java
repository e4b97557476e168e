/*
 * Keeps a list of font strings in insertion order, with duplicates allowed; delete removes only
 * the first equal entry, and getList returns the internal list itself rather than a copy.
 */
package cn.com.ralrizo.laser.data;

import java.util.ArrayList;

public class AddedFontList {
    ArrayList<String> mAddedFontList;
    public AddedFontList() {
        mAddedFontList = new ArrayList<>();
    }

    public void add(String font) {
        mAddedFontList.add(font);
    }

    public void delete(String font) {
        mAddedFontList.remove(font);
    }

    public ArrayList<String> getList() {
        return mAddedFontList;
    }
}
