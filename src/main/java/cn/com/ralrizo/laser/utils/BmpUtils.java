/*
 * Image helpers: type checks delegated to FileType, drawing a View into a bitmap, finding an
 * image's resolution, decoding a file at that density, and writing a bitmap as an uncompressed
 * 24-bit BMP. loadBitmap calls getPicResolution to set the decode density. fileSaveToBmp chains
 * loadBitmap into saveBmp, which derives the BMP pixels-per-metre fields from the bitmap's
 * density. JniBmpHelper supplies the black-and-white test and any resolution the Java side does
 * not read.
 */
package cn.com.ralrizo.laser.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.helper.JniBmpHelper;

import com.melretro.wkpaintview.utils.BitMapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The type Bmp utils.
 */
public class BmpUtils {
    private static final String TAG = "BmpUtils";

    public static boolean isBmpFile(String filePath){
        return FileType.isFileType(filePath, "bmp");
    }

    public static boolean isJpgFile(String filePath) {
        return FileType.isFileType(filePath, "jpg");
    }

    public static boolean isPng(String filePath) {
        return FileType.isFileType(filePath, "png");
    }

    public static Bitmap createViewBitmap(View v, int width, int height){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bitmap);

        // 白色背景
        float ratioX = (float) width / (float) v.getWidth();
        float ratioY = (float) height / (float) v.getHeight();
        c.scale(ratioX, ratioY);
        c.drawColor(Color.WHITE);

        v.draw(c);
        return bitmap;
    }

    public static Bitmap saveBitmapWithBg(View drawingView) {
        // 打开图形缓存
        drawingView.setDrawingCacheEnabled(true);
        // 必须调用此方法，否则不会生成缓存
        drawingView.buildDrawingCache(true);
        // 获取图形缓存，必须在buildDrawingCache之后进行，否则获取到是null
        Bitmap bitmap = drawingView.getDrawingCache(true);

        // 复制一份缓存图
        Bitmap nBitmap = BitMapUtils.duplicateBitmap(bitmap);
        // 复制后回收缓存图
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // 清理图形缓存
        drawingView.setDrawingCacheEnabled(false);
        return nBitmap;
    }


    public static boolean isBmpBW(String bmpFileNameWithPath) {
        // Paths that fail the BMP check return false without calling native code.
        if (!isBmpFile(bmpFileNameWithPath)) {
            return false;
        }

        JniBmpHelper bmpHelper = new JniBmpHelper();
        return bmpHelper.isBmpBW(bmpFileNameWithPath);
    }

    public static double getPicResolution(String bmpFileNameWithPath) {

        // JPG files use the EXIF X resolution, falling back to native parsing. PNG files keep 96.
        // Every other type, BMP included, is read natively. For example, a JPG whose EXIF says 300
        // returns 300, while a JPG with no EXIF value whose native read gives 0 ends at 96.
        double resolution = 96;
        if (isJpgFile(bmpFileNameWithPath)) {
            try {
                // Set to -1 first so that an exception from the ExifInterface constructor also
                // leads to the native fallback below.
                resolution = -1;
                ExifInterface exifInterface = new ExifInterface(bmpFileNameWithPath);
                // 读取EXIF中的水平分辨率
                resolution = exifInterface.getAttributeDouble(ExifInterface.TAG_X_RESOLUTION, -1);
                Log.i(TAG, "getJpgResolution resolution = " + resolution);
                Log.i("getJpgResolution", "path = " + bmpFileNameWithPath);
                // Width and height are read only for logging.
                double width = exifInterface.getAttributeDouble(ExifInterface.TAG_IMAGE_WIDTH, -1);
                double height = exifInterface.getAttributeDouble(ExifInterface.TAG_IMAGE_LENGTH, -1);
                Log.i(TAG, "getJpgResolution width = " + width);
                Log.i(TAG, "getJpgResolution height = " + height);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (resolution < 0) {
                JniBmpHelper bmpHelper = new JniBmpHelper();
                resolution = bmpHelper.getJpgResolution(bmpFileNameWithPath);
                Log.i(TAG, "getJpgResolution height》》》》 = " + resolution);
            }
        } else if (isPng(bmpFileNameWithPath)) {
            // PNG 使用默认分辨率
        } else {
            JniBmpHelper bmpHelper = new JniBmpHelper();
            resolution = bmpHelper.getBmpResolution(bmpFileNameWithPath);
            Log.i(TAG, "getPicResolution bmp = " + resolution);
            // Stored before the clamp below, so MyApplication.resolution can hold 0 or a negative
            // value even when this method returns 96.
            MyApplication.resolution = (int) resolution;
        }
        Log.i(TAG, "getPicResolution = " + resolution);

        // Any value of 1 or less, including the -1 marker, becomes 96.
        if (resolution <= 1) {
            resolution = 96;
        }

        return resolution;
    }


    /**
     * Load bitmap.
     *
     * @param fileName the file name
     * @return the bitmap
     */
    public static Bitmap loadBitmap(String fileName) {
        Bitmap bitmap = null;
        try {
            // Convert file name path to bitmap
            double resolution = getPicResolution(fileName);
            Log.i(TAG, "resolution final = " + resolution);
            BitmapFactory.Options options;
            InputStream fi = new FileInputStream(fileName);
            options = new BitmapFactory.Options();
            // The resolution is truncated to int, so 72.5 gives a density of 72. The bitmap is
            // null on IOException or when decoding fails.
            options.inDensity = (int)resolution;//图片分辨率
            bitmap = BitmapFactory.decodeStream(fi,null, options);
            fi.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Convert a picture file to a bmp file.
     *
     * @param sourceFilePath the source file path
     * @param bmpFilePath the bmp file path
     */
    public static void fileSaveToBmp(String sourceFilePath, String bmpFilePath) {
        Bitmap bitmap = loadBitmap(sourceFilePath);
        // Nothing is written when the source cannot be decoded.
        if(bitmap != null) {
            saveBmp(bitmap, bmpFilePath);
        }
    }

    /**
     * Save bmp.
     *
     * @param bitmap the bitmap
     * @param bmpFilePath the bmp file name
     */
    public static void saveBmp(Bitmap bitmap, String bmpFilePath) {
        if(bitmap == null) return;

        int nBmpWidth = bitmap.getWidth();
        int nBmpHeight = bitmap.getHeight();

        Log.i(TAG, "nBmpWidth = " + nBmpWidth);
        Log.i(TAG, "nBmpHeight = " + nBmpHeight);
        //保证每行字节数是4的倍数
        int nBmpMod = nBmpWidth % 4;
        //计算像素数据的总字节数
        int nfileBufSize = (nBmpWidth * 3 + nBmpMod) * nBmpHeight;

        try {
            // 第一部分文件头信息
            //创建文件的位置
            File bitmapfile = new File(Environment.getExternalStorageDirectory().getPath() + "/laser/");
            //没有的话就创建
            bitmapfile.mkdirs();
            bitmapfile = new File(bmpFilePath);
            //没有的话就创建
            if (!bitmapfile.exists()) {
                bitmapfile.createNewFile();
            }
            FileOutputStream fio = new FileOutputStream(bmpFilePath);
            //bitmap文件头 占2个字节
            writeWord(fio, 0x4D42);
            //bitmap文件大小 占4个字节
            writeDword(fio, 14 + 40 + nfileBufSize);
            //文件保留的字，保留字为0 占2个字节
            writeWord(fio, 0);
            //文件保留的字，保留字为0 占2个字节
            writeWord(fio, 0);
            //bitmap文件的偏移位置 占4个字节
            writeDword(fio, 14 + 40);

            int density = bitmap.getDensity();
            Log.i(TAG, "density = " + bitmap.getDensity());
            // Converts pixels per inch to pixels per metre with 1000/25.4, rounding half up. For
            // example, 96 gives 3779.53 + 0.5, truncated to 3780.
            long resolution = (long)(density * 1000f / 25.4f + 0.5f);
            /*------------------------------------------------*/
            //下面是第二部分信息头
            // 信息头的长度 占4个字节
            writeDword(fio, 40);
            // 图像的宽度 ，占4个字节
            writeLong(fio, nBmpWidth);
            // 图像的高度 ，占4个字节
            writeLong(fio, nBmpHeight);
            // 图像的位面 占2个字节
            writeWord(fio, 1);
            // 图像的每个像素的位数 占2个字节
            writeWord(fio, 24);
            // 图像是否经过压缩 占4个字节
            writeDword(fio, 0);
            // 图像数据的大小 占4个字节
            writeDword(fio, 0);
            // 图像的水平分辨率 占4个字节，单位为像素/米
            writeLong(fio, resolution);
            // 图像的垂直分辨率 占4个字节，单位为像素/米
            writeLong(fio, resolution);
            // 图像使用的颜色数 占4个字节
            writeDword(fio, 0);
            // 图像有重要影响的颜色索引的数目 占4个字节
            writeDword(fio, 0);
            // 第三部分画图
            byte[] byteBuffer = new byte[nfileBufSize];
            int x, y, red, blue, green;
            //正常顺序
            int linebyte = (nBmpWidth * 3) + (nBmpWidth % 4);
            int color;
            //位图，横行，自下而上，从左往右
            for (y = nBmpHeight - 1; y >= 0; y--) {
                for (x = 0; x < nBmpWidth; x++) {
                    color = bitmap.getPixel(x, y);
                    red = Color.red(color);
                    green = Color.green(color);
                    blue = Color.blue(color);
                    byteBuffer[(nBmpHeight - 1 - y) * linebyte + x * 3] = (byte) blue;
                    byteBuffer[(nBmpHeight - 1 - y) * linebyte + x * 3 + 1] = (byte) green;
                    byteBuffer[(nBmpHeight - 1 - y) * linebyte + x * 3 + 2] = (byte) red;
                }
            }
            //输出图像
            fio.write(byteBuffer);
            fio.flush();
            fio.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write word.
     *
     * @param stream the stream
     * @param value the value
     * @throws IOException the io exception
     */
    protected static void writeWord(FileOutputStream stream, int value) throws IOException
    {
        byte[] bytes = new byte[2];
        // Little-endian, low byte first; 40 becomes 0x28, 0x00. Bits above 16 are dropped.
        bytes[0] = (byte)(value & 0xFF);
        bytes[1] = (byte)(value >> 8 & 0xFF);
        stream.write(bytes);
    }

    /**
     * Write dword.
     *
     * @param stream the stream
     * @param value the value
     * @throws IOException the io exception
     */
    protected static void writeDword(FileOutputStream stream, long value) throws IOException
    {
        byte[] bytes = new byte[4];
        // Four bytes, little-endian; bits above 32 are dropped. For example, 3780 (0x0EC4) becomes
        // 0xC4, 0x0E, 0x00, 0x00.
        bytes[0] = (byte)(value & 0xFF);
        bytes[1] = (byte)(value >> 8 & 0xFF);
        bytes[2] = (byte)(value >> 16 & 0xFF);
        bytes[3] = (byte)(value >> 24 & 0xFF);
        stream.write(bytes);
    }

    /**
     * Write long.
     *
     * @param stream the stream
     * @param value the value
     * @throws IOException the io exception
     */
    protected static void writeLong(FileOutputStream stream, long value) throws IOException
    {
        byte[] bytes = new byte[4];
        // Same encoding as writeDword, used for the signed width, height and resolution fields;
        // negative values come out in two's complement.
        bytes[0] = (byte)(value & 0xFF);
        bytes[1] = (byte)(value >> 8 & 0xFF);
        bytes[2] = (byte)(value >> 16 & 0xFF);
        bytes[3] = (byte)(value >> 24 & 0xFF);
        stream.write(bytes);
    }
}
