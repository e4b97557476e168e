/*
 * Reads and writes the fixed 20-byte file header: a 4-byte type tag, then size, format version and
 * user id as big-endian ints, then 4 zero bytes. The two serialize overloads write the same layout
 * to a stream or to a random-access file, and deserialize reads it back. The format version is a
 * static field, so all instances share it, and a deserialize call overwrites it for later
 * serialize calls.
 */
package com.melretro.wkpaintview.view;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PathFileHeader implements Cloneable{
    public static String FILE_TYPE = "CCPA";
    public static final int FORMAT_VERSION_V1 = 2;
    public static int mFormatVersion = FORMAT_VERSION_V1;
    public static int mTheLastFormatVersion = FORMAT_VERSION_V1;

    private static final int RESERVED_BYTES = 4;

    public String mType = FILE_TYPE;
    public int mSize = 0;
    private int mUserId = 0;
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(FILE_TYPE).append(Integer.toString(mSize)).append(Integer.toString(mFormatVersion)).append(Integer.toString(mUserId));
        return sb.toString();
    }

    public void serialize(DataOutputStream out) throws IOException {
        byte reserve[] = new byte[RESERVED_BYTES];
        // writeBytes keeps only the low byte of each char, so the tag takes one byte per
        // character.
        out.writeBytes(mType);
        out.writeInt(mSize);
        out.writeInt(mFormatVersion);
        out.writeInt(mUserId);
        out.write(reserve, 0, reserve.length);
    }

    public void  serialize(RandomAccessFile out) throws IOException {
        byte reserve[] = new byte[RESERVED_BYTES];
        out.writeBytes(mType);
        out.writeInt(mSize);
        out.writeInt(mFormatVersion);
        out.writeInt(mUserId);
        out.write(reserve, 0, reserve.length);
    }

    public static PathFileHeader deserialize(DataInputStream in) throws IOException {
        byte reserve[] = new byte[RESERVED_BYTES];
        PathFileHeader pfh = new PathFileHeader();
        in.read(reserve, 0, 4);
        pfh.mType = new String(reserve);
        // A tag other than FILE_TYPE yields null and leaves the rest of the header unread.
        if (!pfh.mType.equals(PathFileHeader.FILE_TYPE))
            return null;
        pfh.mSize = in.readInt();
        mFormatVersion = in.readInt();
        pfh.mUserId = in.readInt();
        in.skipBytes(RESERVED_BYTES);
        return pfh;
    }

    public int getUserId(){
        return mUserId;
    }
    public void setUserId(int userId){
        this.mUserId = userId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
