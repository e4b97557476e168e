package cn.com.ralrizo.laser.model;

/**
 * Receives values and file info read back from the machine; each per-file callback also carries
 * the file's index.
 */
public interface OnlineOperateListenerInterface {

    void macParamGetKeySpeedXY(double data);
    void macParamGetKeySpeedZ(double data);
    void macParamGetKeySpeedU(double data);
    void macParamGetX(double data);
    void macParamGetY(double data);
    void macParamGetZ(double data);
    void macParamGetU(double data);

    void macParamFilenameCb(String filename,int fileIndex);
    void macParamPreviewImageCb(String imagePath,int fileIndex);
    void macParamWorkNumCb(int workNum,int fileIndex);
    /**
     * The time is in seconds.
     */
    void macParamFileTimeCb(int sec, int fileIndex);
    void macParamFileSelectNumberCb(int select_number);
    void macParamGetFileNOCb(int fileNo);
}
