/*
 * Holds one device's identity, its thresholds preset number and its SensorProtocol readings. The
 * power and alarm-enable accessors pass straight through to that sensor object.
 */
package com.ixnolin;

class Device {
    private String mac;
    private String nickName;
    private String deviceName;
    private int thresholdsType;

    final SensorProtocol sensor;

    Device() {
        mac = "";
        nickName = "";
        deviceName = "";
        // Defaults to preset 1, which the dashboard draws with its first preset ring.
        thresholdsType = 1;
        sensor = new SensorProtocol();
    }

    String getMac() {
        return mac;
    }

    void setMac(String mac) {
        this.mac = mac;
    }

    String getNickName() {
        return nickName;
    }

    /**
     * A blank or "0" nickname falls back to the device name. Whichever name is kept is also saved
     * through PrefsHelper under this device's MAC, so deviceName and mac should be set before
     * calling this.
     */
    void setNickName(String nickName) {

        if (nickName.equals("") || nickName.equals("0")) {
            PrefsHelper.getInstance().setDeviceNickName(deviceName, this.getMac());
            this.nickName = deviceName;
        } else {
            PrefsHelper.getInstance().setDeviceNickName(nickName, this.getMac());
            this.nickName = nickName;
        }
    }

    int getPower() {
        return sensor.power;
    }

    void setPower(int power) {
        sensor.power = power;
    }

    boolean isHumidityAlarmEnabled() {
        return sensor.h_alarm_en;
    }

    void setHumidityAlarmEnabled(boolean h_alarm_en) {
        sensor.h_alarm_en = h_alarm_en;
    }

    boolean isTempAlarmEnabled() {
        return sensor.t_alarm_en;
    }

    void setTempAlarmEnabled(boolean t_alarm_en) {
        sensor.t_alarm_en = t_alarm_en;
    }

    boolean isBatteryAlarmEnabled() {
        return sensor.bl_alarm_en;
    }

    void setBatteryAlarmEnabled(boolean bl_alarm_en) {
        sensor.bl_alarm_en = bl_alarm_en;
    }

    int getThresholdsType() {
        return thresholdsType;
    }

    void setThresholdsType(int thresholdsType) {
        this.thresholdsType = thresholdsType;
    }

    String getDeviceName() {
        return deviceName;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
