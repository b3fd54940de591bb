package com.ixnolin;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;

/**
 * Protocol handler for protocol specific commands. Protocol handler classes are split to help make class development
 * more streamlined and cleaner. This handler parses BLE receive data.
 */
class BluetoothParser implements ProtocolAdapter.LineReceived {

    public Context getContext() {
        return context;
    }

    private static BluetoothParser instance;
    private final Context context;
    private final ProtocolAdapter protocol;

    /**
     * Class constructor, callbacks and protocol handling instantiated here
     * @param context Application context
     */
    private BluetoothParser (Context context) {
        // Only these two reply types are registered; each updates the current device's sensor and
        // then broadcasts 8000 or 8001.
        this.context = context.getApplicationContext();
        protocol = new ProtocolAdapter(this);
        protocol.RegisterCallback("RawStatus", ( header, command, data ) -> {
            // CurrentUser starts with a Device, so getDevice is not null here.
            CurrentUser.getDevice().sensor.processLine(header,command,data);
            sendBroadcast(SafeUtils.Broadcasts.STATUS_UPDATED, "");
        });

        protocol.RegisterCallback("RawAlertLimit", ( header, command, data ) -> {
            CurrentUser.getDevice().sensor.processLine(header,command,data);
            sendBroadcast(SafeUtils.Broadcasts.THRESHOLDS_UPDATED, "");
        });
    }

    /**
     * Only the first call creates the instance; later calls are ignored.
     */
    static void init(Context context) {
        if (instance == null) {
            instance = new BluetoothParser(context.getApplicationContext());
        }
    }

    static BluetoothParser getInstance() {
        return instance;
    }

    /**
     * Main data parser
     * Handles received bytes after, potentially before, they are serialized
     * Calls to protocol adapter to handle serialized bytes
     * @param data Data received by peripheral
     */
    void parseResponse(byte[] data) {

        // The whole reply is decoded as UTF-8 and handed over as a single line.
        String command = new String(data, StandardCharsets.UTF_8);
        System.out.println("received response: " + command);
        protocol.processLine(command);
    }

    /**
     * Handles the error of the command
     * Appropriate callbacks are called based on error detected
     * @param type Error reason given in the NACK
     * @param data Data received by peripheral
     */
    private void handleError(String type, String data) {
        // "BLE BUSY" is checked before "Auth Error"; any other text broadcasts 8006.
        if(type.contains("BLE BUSY")) {
            sendBroadcast(SafeUtils.Broadcasts.DEVICE_BUSY, "");
        } else if (type.contains("Auth Error")) {
            sendBroadcast(SafeUtils.Broadcasts.AUTH_ERROR, "");
        } else {
            sendBroadcast(SafeUtils.Broadcasts.UNKNOWN_WRONG, "");
        }
    }

    /**
     * Handle success data received by peripheral
     * Parsed response are given to responseCallback to handle successful data received with appropriate callbacks
     * @param type Type of command
     * @param data Data received by peripheral
     */
    private void handleSuccess(String type, String data){
        switch (type) {
            case "Status":
                sendBroadcast(SafeUtils.Broadcasts.STATUS_UPDATED, "");
                break;
            case "AlertLimit":
                sendBroadcast(SafeUtils.Broadcasts.THRESHOLDS_UPDATED, "");
                break;
            case "Nickname":
            case "Nick":
                String nickName;
                // "Nick:Cellar" gives "Cellar"; "a:b:c" gives "b". Without a colon, the device
                // name is used.
                String[] nick = data.split(":");
                if (nick.length > 1) {
                    nickName = nick[1];
                } else {
                    nickName = CurrentUser.getDevice().getDeviceName();
                }
                CurrentUser.getDevice().setNickName(nickName);
                sendBroadcast(SafeUtils.Broadcasts.NAME_UPDATED, nickName);
                break;
            case "Version":
                // A Version reply without a colon broadcasts nothing.
                String[] ver = data.split(":");
                if (ver.length > 1) {
                    sendBroadcast(SafeUtils.Broadcasts.VERSION_INFO_RETURNED, ver[1]);
                }
                break;
        }
    }

    /**
     * Call callback to provide extra information for certain response types
     * @param type Type of callback
     * @param data Data to be provided in callback
     */
    private void sendBroadcast(int type, String data) {
        LocalBroadcastManager localbroadcastmanager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("com.vaultek.humidor.bluetooth_response");
        intent.putExtra("broadcast_type", type);
        intent.putExtra("response_data", data);
        localbroadcastmanager.sendBroadcast(intent);
    }

    /**
     * Overridden Line Received method.
     * Determines whether processed line is a success and error message and handles differently accordingly
     * @param head Protocol character in brackets ([])
     * @param cmd The data after the colon and until comma
     * @param data Data in the {}
     */
    @Override
    public void processLine(String head, String cmd, String data) {
        // Any header containing NACK counts as an error; every other header is treated as a
        // success.
        if (head.contains("NACK")) {
            handleError(cmd,data);
        } else {
            handleSuccess(cmd,data);
        }
    }
}
