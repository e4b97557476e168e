/*
 * Holds nine motion parameters (minimum speeds, a speed rate, accelerations, a minimum
 * acceleration and a machine type), each starting from a preset default, and tracks which of them
 * were set explicitly. Each setter stores its value and ORs its own bit into mParamFlags.
 * isParamOk reports true only once all nine setters have each been called at least once, in any
 * order and any number of times. Getters and toString return the stored value whether or not its
 * setter has run.
 */
package cn.com.ralrizo.laser.data;

public class CMechanicalInfo {

    /**
     * Each setter owns one distinct bit, so the flags combine with OR and never overlap.
     */
    private static final int FLAG_X_MIN_SPEED = 0x1;
    private static final int FLAG_Y_MIN_SPEED = 0x2;
    private static final int FLAG_SPEED_RATE = 0x4;
    private static final int FLAG_X_ACC = 0x8;
    private static final int FLAG_X_ACC_ACC = 0x10;
    private static final int FLAG_Y_ACC = 0x20;
    private static final int FLAG_Y_ACC_ACC = 0x40;
    private static final int FLAG_MIN_ACC = 0x80;
    private static final int FLAG_MAC_TYPE = 0x100;

    /**
     * All nine bits ORed together: 0x1|0x2|0x4|0x8|0x10|0x20|0x40|0x80|0x100 = 0x1ff.
     */
    private static final int FLAG_PARAM_OK = 0x1ff;

    /**
     * Bitmask of setters called; bits are only ever set and never cleared.
     */
    private int mParamFlags = 0;

    /**
     * These defaults stay in effect until the matching setter runs, and they are returned even
     * while isParamOk is false.
     */
    double m_x_min_speed = 20000;
    double m_y_min_speed = 20000;
    double m_speed_rate = 250;
    double m_x_acceleration = 2000000;
    double m_x_acc_acceleration = 6000000;
    double m_y_acceleration = 2000000;
    double m_y_acc_acceleration = 6000000;
    double m_min_acc = 500000;
    int m_machine_type = 0;

    public double get_x_min_speed() {
        return m_x_min_speed;
    }

    public void set_x_min_speed(double m_x_min_speed) {
        this.m_x_min_speed = m_x_min_speed;
        mParamFlags |= FLAG_X_MIN_SPEED;
    }

    public double get_y_min_speed() {
        return m_y_min_speed;
    }

    public void set_y_min_speed(double m_y_min_speed) {
        this.m_y_min_speed = m_y_min_speed;
        mParamFlags |= FLAG_Y_MIN_SPEED;
    }

    public double get_speed_rate() {
        return m_speed_rate;
    }

    public void set_speed_rate(double m_speed_rate) {
        this.m_speed_rate = m_speed_rate;
        mParamFlags |= FLAG_SPEED_RATE;
    }

    public double get_x_acceleration() {
        return m_x_acceleration;
    }

    public void set_x_acceleration(double m_x_acceleration) {
        this.m_x_acceleration = m_x_acceleration;
        mParamFlags |= FLAG_X_ACC;
    }

    public double get_x_acc_acceleration() {
        return m_x_acc_acceleration;
    }

    public void set_x_acc_acceleration(double m_x_acc_acceleration) {
        this.m_x_acc_acceleration = m_x_acc_acceleration;
        mParamFlags |= FLAG_X_ACC_ACC;
    }

    public double get_y_acceleration() {
        return m_y_acceleration;
    }

    public void set_y_acceleration(double m_y_acceleration) {
        this.m_y_acceleration = m_y_acceleration;
        mParamFlags |= FLAG_Y_ACC;
    }

    public double get_y_acc_acceleration() {
        return m_y_acc_acceleration;
    }

    public void set_y_acc_acceleration(double m_y_acc_acceleration) {
        this.m_y_acc_acceleration = m_y_acc_acceleration;
        mParamFlags |= FLAG_Y_ACC_ACC;
    }

    public double get_min_acc() {
        return m_min_acc;
    }

    public void set_min_acc(double m_min_acc) {
        this.m_min_acc = m_min_acc;
        mParamFlags |= FLAG_MIN_ACC;
    }

    public int get_machine_type() {
        return m_machine_type;
    }

    public void set_machine_type(int m_machine_type) {
        this.m_machine_type = m_machine_type;
        mParamFlags |= FLAG_MAC_TYPE;
    }

    /**
     * Exact equality works because bits are only ever added. For example, if every setter except
     * set_machine_type has run, the flags are 0xff rather than 0x1ff and this returns false.
     * Calling a setter a second time leaves the result unchanged.
     */
    public boolean isParamOk() {
        return (mParamFlags == FLAG_PARAM_OK);
    }

    @Override
    public String toString() {
        return "CMechanicalInfo{" +
                "m_x_min_speed=" + m_x_min_speed +
                ", m_y_min_speed=" + m_y_min_speed +
                ", m_speed_rate=" + m_speed_rate +
                ", m_x_acceleration=" + m_x_acceleration +
                ", m_x_acc_acceleration=" + m_x_acc_acceleration +
                ", m_y_acceleration=" + m_y_acceleration +
                ", m_y_acc_acceleration=" + m_y_acc_acceleration +
                ", m_min_acc=" + m_min_acc +
                ", m_machine_type=" + m_machine_type +
                '}';
    }
}
