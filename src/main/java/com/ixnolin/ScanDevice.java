package com.ixnolin;

import android.bluetooth.BluetoothDevice;

/**
 * This class is pretty empty for now, but it contains data that we may want to track
 * with each device.
 */
class ScanDevice {

    /**
     * Starts as an empty string, so getNickName returns null only if null was set.
     */
    private String nickName = "";
    private BluetoothDevice btDevice = null;

    String getNickName() {
        return nickName;
    }

    void setNickName(String nickName) {
        this.nickName = nickName;
    }

    BluetoothDevice getBtDevice() {
        return btDevice;
    }

    void setBtDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
    }
}
