package cn.com.ralrizo.laser.model;

/**
 * Receives values and file info read back from the machine; the two string callbacks also carry a
 * strlen value.
 */
public interface OnlineOperateListenerInterface {

    void macParamGetKeySpeedXY(double data);
    void macParamGetKeySpeedZ(double data);
    void macParamGetKeySpeedU(double data);
    void macParamGetX(double data);
    void macParamGetY(double data);
    void macParamGetZ(double data);
    void macParamGetU(double data);

    void macParamFilenameCb(String filename,int strlen);
    void macParamPreviewImageCb(String filename,int strlen);
    void macParamWorkNumCb(int workNum,int previewImageSize);
    /**
     * Both arguments are named in seconds.
     */
    void macParamFileTimeCb(int sec, int sec1);
    void macParamFileSelectNumberCb(int select_number);
    void macParamGetFileNOCb(int fileNo);
}
