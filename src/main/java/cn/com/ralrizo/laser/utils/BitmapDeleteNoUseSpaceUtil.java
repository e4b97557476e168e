/*
 * Converts a bitmap to opaque gray and trims the rows and columns along its four edges whose
 * pixels are all exactly white. getGrayImg rewrites the caller's pixel array in place with
 * luminance values and wraps it in an RGB_565 bitmap. deleteNoUseWhiteSpace then scans that gray
 * image inward from each edge, counts fully white rows or columns, and copies the remaining
 * rectangle into a new ARGB_8888 bitmap. The result is gray even when nothing is trimmed.
 */
package cn.com.ralrizo.laser.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Crops the white border around a bitmap.
 */
public class BitmapDeleteNoUseSpaceUtil {
    /**
     * Change to gray bitmap.
     *
     * @param w the w
     * @param h the h
     * @param grayData the gray data
     * @return the bitmap
     */
    private static Bitmap getGrayImg(int w, int h, int[] grayData)
    {
        int alpha = 0xFF << 24;
        int red = 0x00FF0000;
        int green = 0x0000FF00;
        int blue = 0x000000FF;
        for(int i = 0; i < h; i++){
            for(int j = 0; j < w; j++){
                // Channels are taken from the packed ARGB int and the source alpha is ignored. For
                // pure red, 0xFFFF0000, r is 255 and g and b are 0, so grey becomes (int)76.5 =
                // 76, stored as 0xFF4C4C4C.
                int grey = grayData[w * i + j];
                // 分离三原色
                float r = (grey & red) >> 16;
                float g = (grey & green) >> 8;
                float b = grey & blue;
                // 转化成灰度像素（不透明）
                grey = (int)(r * 0.3 + g * 0.59 + b * 0.11);
                grey = (alpha | grey << 16 | grey << 8 | grey);
                grayData[w * i + j] = grey;
            }
        }
        // RGB_565 keeps 5, 6 and 5 bits per channel, so values read back with getPixel are
        // quantized versions of the computed gray.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bitmap.setPixels(grayData, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Delete no use white space bitmap.
     *
     * @param sourceImg the source img
     * @return the bitmap
     */
    public static Bitmap deleteNoUseWhiteSpace(Bitmap sourceImg) {
        //     选出一个color：white = -1 ，black = -16777216
        int white = Color.WHITE;

        int width = sourceImg.getWidth();
        int height = sourceImg.getHeight();

        int[] grayData = new int[width * height];
        // 得到图片的所有的颜色数据
        sourceImg.getPixels(grayData, 0, sourceImg.getWidth(), 0, 0,
                sourceImg.getWidth(), sourceImg.getHeight());

        // grayData is overwritten in place; it holds gray pixels from here on.
        Bitmap grayImg = getGrayImg(sourceImg.getWidth(), sourceImg.getHeight(), grayData);

        // 顶部空白的行数
        int firstBlockHeight = 0;
        // A row counts as blank only if getPixel equals Color.WHITE at every column. The scan
        // stops at the first row that is not blank, so an all-white image counts every row.
        for (int h = 0; h < grayImg.getHeight(); h++) {
            boolean noUse = true;
            for (int w = 0; w < grayImg.getWidth(); w++) {
                if (grayImg.getPixel(w, h) != white) {
                    // 证明这个点不是空白
                    noUse = false;
                    break;
                }
            }

            if (!noUse) {
                // 跳出高的循环
                break;
            }
            firstBlockHeight++;
        }

        // 左侧空白的列数
        int firstBlockWidth = 0;
        for (int w = 0; w < grayImg.getWidth(); w++) {
            boolean noUse = true;
            for (int h = 0; h < grayImg.getHeight(); h++) {
                if (grayImg.getPixel(w, h) != white) {
                    // 证明这个点不是空白
                    noUse = false;
                    break;
                }
            }
            if (!noUse) {
                // 跳出宽的循环
                break;
            }
            firstBlockWidth++;
        }

        // 右侧空白的列数
        int rightBlankWidth = 0;
        // Same test as the left scan, run from the last column backward.
        for (int w = grayImg.getWidth() - 1; w >= 0; w--) {
            boolean noUse = true;
            for (int h = 0; h < grayImg.getHeight(); h++) {
                if (grayImg.getPixel(w, h) != white) {
                    // 证明这个点不是空白
                    noUse = false;
                    break;
                }
            }
            if (!noUse) {
                // 跳出宽的循环
                break;
            }
            rightBlankWidth++;
        }

        // 底部空白的行数
        int bottomBlankHeight = 0;
        // Same test as the top scan, run from the last row upward.
        for (int h = grayImg.getHeight() - 1; h >= 0; h--) {
            boolean noUse = true;
            for (int w = 0; w < grayImg.getWidth(); w++) {
                if (grayImg.getPixel(w, h) != white) {
                    // 证明这个点不是空白
                    noUse = false;
                    break;
                }
            }

            if (!noUse) {
                break;
            }
            bottomBlankHeight++;
        }

        // Example: a 100x80 image with 10 blank rows at the top, 5 at the bottom, 3 blank columns
        // on the left and 7 on the right keeps 65 rows and 90 columns, starting at row 10, column
        // 3.
        int newBitmapHeight = grayImg.getHeight() - bottomBlankHeight - firstBlockHeight;
        int newBitmapWidth = grayImg.getWidth() - firstBlockWidth - rightBlankWidth;
        // In an all-white 50x50 image the top and bottom counts are both 50, giving 50-50-50 =
        // -50. Resetting the offsets too keeps the copy loop inside the image.
        if (newBitmapHeight <= 0 || newBitmapWidth <= 0) {
            // 全部空白：不裁剪，保留整幅白图
            firstBlockHeight = 0;
            firstBlockWidth = 0;
            newBitmapHeight = grayImg.getHeight();
            newBitmapWidth = grayImg.getWidth();
        }
        // 创建一个新的数组。
        int newBitmapData[] = new int[newBitmapWidth * newBitmapHeight];
        int index = 0;
        // Copies row by row with a running index, which matches the row-major layout createBitmap
        // expects, with stride equal to newBitmapWidth.
        for (int h = firstBlockHeight; h < (firstBlockHeight + newBitmapHeight); h++){
            for(int w = firstBlockWidth; w < (firstBlockWidth + newBitmapWidth); w++){
                newBitmapData[index++] = grayImg.getPixel(w, h);
            }
        }
        return Bitmap.createBitmap(newBitmapData, newBitmapWidth,
                newBitmapHeight, Bitmap.Config.ARGB_8888);
    }
}
