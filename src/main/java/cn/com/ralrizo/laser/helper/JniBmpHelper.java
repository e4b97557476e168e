/*
 * Provides a Java front for a native library that is loaded once when the class initialises. Most
 * public methods forward their arguments unchanged to a matching native method and return its
 * result. The bitmap operations take a source path and, in most cases, a target path, plus
 * parameters such as dpi, pitch, angle, brightness or contrast. Other calls open and close a
 * connection, set up and tear down an environment, pass per-job settings such as file name, speed,
 * power and coordinate type, and ask for a time estimate. The class holds no fields, so setters
 * that return void leave their effect entirely to the native code.
 */
package cn.com.ralrizo.laser.helper;

import cn.com.ralrizo.laser.data.CMechanicalInfo;
import cn.com.ralrizo.laser.data.SpeedInterItem;
import cn.com.ralrizo.laser.model.MAC_ONLINE_OPS;

import java.util.ArrayList;

public class JniBmpHelper {


    static {
        // Runs once during class initialisation; if the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and no method of this class can be
        // reached.
        System.loadLibrary("native-lib");
    }

    //PS 二值化算法，并生成新的文件
    public boolean bwProcessBitmapFile(String source, String target, int dpi) {
        return nativeBwProcessBitmapFile(source, target, dpi);
    }

    public boolean grayProcessBitmapFile(String source, String target, int dpi) {
        return nativeGrayProcessBitmapFile(source, target, dpi);
    }
    public boolean reserProcessBitmapFile(String source, String target, int dpi) {
        return nativeReserveProgressBitmapFile(source, target, dpi);
    }

    public boolean grayBrightProcessBitmapFile(String source, String target, double brightness, int dpi) {
        return nativeGrayBrightProcessBitmapFile(source, target, brightness, dpi);
    }

    public boolean grayContrastProcessBitmapFile(String source, String target, double contrast, int dpi) {
        return nativeGrayContrastProcessBitmapFile(source, target, contrast, dpi);
    }

    public boolean grayBmpToDots(String source, int angle, double pitch, String target, int dpi, int flag) {
        return nativeGrayBmpToDots(source, angle, pitch, target, dpi, flag);
    }

    public boolean grayBmpToDiffDither(String source, String target, int dpi, int flag) {
        return nativeGrayBmpToDiffDither(source, target, dpi, flag);
    }

    public boolean grayBmpToCarve(String source, String target, double pitch) {
        return nativeGrayBmpToCarve(source, target, pitch);
    }

    /**
     * The success flag comes straight from the native call; nothing on the Java side records
     * whether a connection exists.
     */
    public boolean connect(String ipAddr) {
        return nativeConnect(ipAddr);
    }

    public boolean isConnect() {
        // Sends MAC_GET_MACHINE_STAT through onlineOperate with a fresh 1024-byte buffer and
        // needrd 1. The buffer is not read afterwards, and the method returns true in every case.
        byte[] buffer = new byte[1024];
        onlineOperate((byte)1, MAC_ONLINE_OPS.MAC_GET_MACHINE_STAT, buffer, 1);
        return true;
    }

    public boolean disconnect() {
        return nativeDisconnect();
    }

    public boolean getMacStat() {
        // Sends the same request, buffer and needrd as isConnect and likewise returns true in
        // every case.
        byte[] buffer = new byte[1024];
        onlineOperate((byte)1, MAC_ONLINE_OPS.MAC_GET_MACHINE_STAT, buffer, 1);
        return true;
    }

    /**
     * Reports the native result directly; destroyEnv is the matching teardown call.
     */
    public boolean initEnv() {
        return nativeInitEnv();
    }

    public boolean destroyEnv() {
        return nativeDestroyEnv();
    }

    public double getXDimension(String fileName) {
        return nativeGetXDimension(fileName);
    }

    public double getYDimension(String fileName) {
        return nativeGetYDimension(fileName);
    }

    /**
     * mac_op takes an operation code such as MAC_ONLINE_OPS.MAC_GET_MACHINE_STAT. The method
     * returns void, so callers receive no success or failure signal from it.
     */
    public void onlineOperate(byte trans, long mac_op, byte[] payload, long needrd) {
        nativeOnlineOperate(trans, mac_op, payload, needrd);
    }

    public void setUpCoorType(char coorType) {
        nativeSetupCoorType(coorType);
    }

    public void setUpLocationType(char locationType) {
        nativeSetupLocationType(locationType);
    }

    public void setFileName(String name) {
        nativeSetFileName(name);
    }

    public void setMainPathstring(String pathName) {
        nativeSetMainPathstr(pathName);
    }

    public void setCurrentFileSum(int num, boolean isFirstFile) {
        nativesetCurrentFileSum(num, isFirstFile);
    }

    public String getFilename() {
        return nativeGetFileName();
    }

    public void setUpSpeed(int speed) {
        nativeSetupSpeed(speed);
    }

    public void setUpPower(double power) {
        nativeSetupPower(power);
    }

    /**
     * machinfo is passed as the object itself and isParamOk is not checked, so a CMechanicalInfo
     * whose setters were not all called reaches native code with defaults in its unset fields.
     */
    public long getTime(String fileName, String drvPath, CMechanicalInfo machinfo, double pitch) {
        return nativeGetTime(fileName, drvPath, machinfo, pitch);
    }

    /**
     * Reads the first four items by index, so a list with fewer than four throws
     * IndexOutOfBoundsException and any extras are ignored. Passing SpeedInter.toArrayList
     * supplies them in ascending speed, for example (300,0), (400,-0.02), (500,-0.05), (600,-0.1)
     * with the defaults.
     */
    public void setSpeedInter(ArrayList<SpeedInterItem> al) {
        nativeSetupSpeedInter(al.get(0).speed, al.get(0).inter,
                              al.get(1).speed, al.get(1).inter,
                              al.get(2).speed, al.get(2).inter,
                              al.get(3).speed, al.get(3).inter);
    }

    /**
     * Under default JNI linkage each native is found by the name
     * Java_cn_com_ralrizo_laser_helper_JniBmpHelper_ followed by the method name. Renaming a
     * method, this class or its package therefore makes the call fail with UnsatisfiedLinkError.
     */
    private native boolean nativeBwProcessBitmapFile(String source, String target, int dpi);
    /**
     * This native and isBmpBW, getBmpResolution and getJpgResolution are public and are called
     * directly, with no Java wrapper.
     */
    public native boolean nativeResolutionBitmapFile(String source, float factor, int dpi);
    private native boolean nativeGrayProcessBitmapFile(String source, String target, int dpi);
    private native boolean nativeReserveProgressBitmapFile(String source, String target, int dpi);
    private native boolean nativeGrayBrightProcessBitmapFile(String source, String target, double brightness, int dpi);
    private native boolean nativeGrayContrastProcessBitmapFile(String source, String target, double contrast, int dpi);
    private native boolean nativeGrayBmpToDots(String source, int angle, double pitch, String target, int dpi, int flag);
    private native boolean nativeGrayBmpToDiffDither(String source, String target, int dpi, int flag);
    private native boolean nativeGrayBmpToCarve(String source, String target, double pitch);
    private native boolean nativeConnect(String ipAddr);
    private native boolean nativeDisconnect();
    private native boolean nativeInitEnv();
    private native boolean nativeDestroyEnv();
    private native double nativeGetXDimension(String bmp);
    private native double nativeGetYDimension(String bmp);
    private native void nativeOnlineOperate(byte trans, long mac_op, byte[] payload, long needrd);
    private native void nativeSetupCoorType(char coorType);
    private native void nativeSetupLocationType(char locationType);
    private native void nativeSetFileName(String name);
    private native void nativeSetMainPathstr(String pathName);
    private native void nativesetCurrentFileSum(int num, boolean isFirstFile);
    private native String nativeGetFileName();
    private native void nativeSetupSpeed(int speed);
    private native void nativeSetupPower(double power);
    private native long nativeGetTime(String fileName, String drvPath, CMechanicalInfo machinfo, double pitch);
    public native boolean isBmpBW(String bmpfile);
    public native long getBmpResolution(String bmpfile);
    public native int getJpgResolution(String jpgfile);
    private native void nativeSetupSpeedInter(int speed1, float inter1, int speed2, float inter2,
                                              int speed3, float inter3, int speed4, float inter4);
}
