/*
 * Reads and writes the 24-byte paths header: path count, status flags, view width and view height
 * as big-endian ints, then 8 zero bytes. The serialize overloads write the count and status passed
 * as arguments, not mPathsCount and mPathsStatus. deserialize is what fills those two fields from
 * the input.
 */
package com.melretro.wkpaintview.view;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PathsHeader implements Cloneable{
    /**
     * Bit flags, each a distinct power of two, so several states can be OR-ed into one status int;
     * for example MOVE | ROTATE is 0x18.
     */
    class PATH_STATUS{
        public static final int NOMAL = 0x00000001;
        public static final int ADD = 0x00000002;
        public static final int DELETE = 0x00000004;
        public static final int MOVE = 0x00000008;
        public static final int ROTATE = 0x00000010;
        public static final int SCALE = 0x00000020;
        public static final int UPDATE = 0x00000040;
        public static final int SELECT = 0x00000080;
    }
    private static final int RESERVED_BYTES = 8;

    public int mPathsCount = 0;
    /**
     * New headers start with only the NOMAL bit set.
     */
    public int mPathsStatus = PATH_STATUS.NOMAL;
    private int viewWidth = 0;
    private int viewHeight = 0;

    public int getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public void serialize(DataOutputStream out, int pathCount, int status) throws IOException {
        byte reserve[] = new byte[RESERVED_BYTES];
        out.writeInt(pathCount);
        out.writeInt(status);
        out.writeInt(this.viewWidth);
        out.writeInt(this.viewHeight);
        out.write(reserve, 0, reserve.length);
    }

    /**
     * Writes the same bytes as the stream overload, starting at the file's current pointer.
     */
    public void serialize(RandomAccessFile out, int pathCount, int status) throws IOException {
        byte reserve[] = new byte[RESERVED_BYTES];
        out.writeInt(pathCount);
        out.writeInt(status);
        out.writeInt(this.viewWidth);
        out.writeInt(this.viewHeight);
        out.write(reserve, 0, reserve.length);
    }

    public static PathsHeader deserialize(DataInputStream in) throws IOException {
        PathsHeader ph = new PathsHeader();
        ph.mPathsCount = in.readInt();
        ph.mPathsStatus = in.readInt();
        ph.viewWidth = in.readInt();
        ph.viewHeight = in.readInt();
        // Skips the reserved bytes written by serialize.
        in.skipBytes(RESERVED_BYTES);
        return ph;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
