package com.ixnolin;

/**
 * Interface for callbacks for BluetoothCommunication operations
 */
interface BluetoothResponse {
    /**
     * Reports a change of the adapter, permission or scanning state
     * @param adapterState State code sent back
     */
    void stateChanged(int adapterState);

    /**
     * Checks if peripheral is cached in bluetooth
     * @param scanDevice BLE Peripheral that is found to be cached
     */
    void cachedDeviceFound(ScanDevice scanDevice);

    /**
     * New BLE peripheral found
     * @param scanDevice BLE peripheral
     */
    void deviceFound(ScanDevice scanDevice);

    /**
     * Error encountered during BLE communications
     * @param statusCode Error code
     */
    void errorEncountered(int statusCode);

    /**
     * Event throughout discovery process
     * @param message Message describing event
     * @param status Progress bar status during discovery process
     */
    void processStep(String message, int status);
}
