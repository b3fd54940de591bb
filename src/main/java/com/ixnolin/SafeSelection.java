/*
 * Single-method callback that hands over a chosen ScanDevice.
 */
package com.ixnolin;

interface SafeSelection {
    void safeSelected(ScanDevice device);
}
