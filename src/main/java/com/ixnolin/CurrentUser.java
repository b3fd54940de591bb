/*
 * Holds the process-wide Device that a successful BLE connection replaces and that the parser and
 * pointer view read.
 */
package com.ixnolin;

/**
 * Device and user information
 */
class CurrentUser {
    private static Device device = new Device();
    private static boolean isDemo = false;


    static boolean isDemo() {
        return isDemo;
    }

    static Device getDevice() {
        return device;
    }

    static void setDevice(Device device) {
        CurrentUser.device = device;
    }
}
