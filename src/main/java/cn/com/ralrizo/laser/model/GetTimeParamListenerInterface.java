/*
 * Receives the machine's motion parameters one value per call: the X and Y acceleration values,
 * speed rate, minimum speeds, minimum acceleration and an integer machine type.
 */
package cn.com.ralrizo.laser.model;

public interface GetTimeParamListenerInterface {

    void macGetXAcceleration(double XAcceleration);
    void macGetYAcceleration(double YAcceleration);
    void macGetXAccAcceleration(double XAccAcceleration);
    void macGetYAccAcceleration(double YAccAcceleration);
    void macGetSpeedRate(double SpeedRate);
    void macGetXMinSpeed(double XMinSpeed);
    void macGetYMinSpeed(double YMinSpeed);
    void macGetMinAcc(double MinAcc);
    void macGetMachineType(int MachineType);

}
