/*
 * Runs the app's side of a BLE link as a process-wide singleton. It checks the adapter and
 * location permission, scans for a peripheral or reuses a cached one, connects, enables
 * notifications and then exchanges text commands. Progress and state go to a BluetoothResponse
 * delegate, while failures and resend outcomes go out as local broadcasts. Callers must run init
 * and then initAdapter before any scan or connect, and must set the selected device before
 * connecting. Outgoing commands pass through messageQueue one at a time: each is cut into chunks
 * sent one per write callback, and the next command is written only when a complete reply arrives
 * in onCharacteristicChanged.
 */
package com.ixnolin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BluetoothCommunication class used for BLE communications
 * Heavy lifting for BLE communications
 * Starts scan to BLE peripherals and connects to them
 * Also handles sending commands and packet slicing to comply with BLE rules
 */
class BluetoothCommunication extends BluetoothGattCallback {

    /**
     * Single shared instance, created by init and null until then, so getInstance returns null if
     * init has not run.
     */
    private static BluetoothCommunication instance;
    private final Context context;

    private BluetoothAdapter bluetoothAdapter;

    private BluetoothLeScanner bluetoothLeScanner;

    private boolean isScanning = false;
    private BluetoothDevice selectedDevice;

    private BluetoothGatt bluetoothGatt;

    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    /**
     * Main-looper handler for the idle status poll. addMessage and stopCommands clear every
     * pending task on it, which leaves the connect and discovery handlers untouched because each
     * Handler removes only its own tasks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posts the delayed service discovery after a connection.
     */
    private Handler bleHandler;
    private Runnable discoverServicesRunnable;

    private BluetoothResponse bluetoothResponse;

    /**
     * Last command handed to writeToCharacteristic, kept so resendLastMessage and onMtuChanged can
     * send it again.
     */
    private String currentMessage = "";
    /**
     * Chunks of the current command not yet written; the front chunk is removed as each write goes
     * out.
     */
    private ArrayList<byte[]> currentMessageBytes = new ArrayList<>();

    /**
     * Commands waiting to be sent; the head is the one in flight and is removed only when a full
     * reply is parsed.
     */
    private ArrayList<String> messageQueue = new ArrayList<>();
    /**
     * Schedules connection attempts and retries.
     */
    private Handler connectHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts resends of the current command, from 0 to 2.
     */
    private int resendCounter = 0;

    /**
     * Counts reconnect attempts after failed connections, up to 3.
     */
    private int connectCounter = 0;

    private static final String TAG = "BluetoothCommunication";

    private BluetoothCommunication(Context context) {
        // Holding the application context keeps the singleton from pinning an Activity.
        this.context = context.getApplicationContext();
        bleHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the first call creates the instance; later calls with another context are ignored.
     */
    static void init(Context context) {
        if (instance == null) {
            instance = new BluetoothCommunication(context.getApplicationContext());
        }
    }

    static BluetoothCommunication getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Instantiates the adapter necessary for BLE communications
     * @param delegate Delegate for response callbacks
     */
    void initAdapter(BluetoothResponse delegate) {
        this.bluetoothResponse = delegate;
        // A missing system service reports NO_MANAGER_AVAILABLE without any progress step, and a
        // present but disabled adapter is treated the same as no adapter.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                bluetoothResponse.processStep("BLE Adapter found", 10);
                bluetoothResponse.stateChanged(SafeUtils.BluetoothManagerState.HAS_ADAPTER);
            } else {
                bluetoothResponse.processStep("No BLE Adapter found", 5);
                bluetoothResponse.stateChanged(SafeUtils.BluetoothManagerState.NEEDS_ADAPTER);
            }
        } else {
            bluetoothResponse.stateChanged(SafeUtils.BluetoothManagerState.NO_MANAGER_AVAILABLE);
        }
    }

    /**
     * Sets what receives the delegate calls back
     * @param delegate Delegate to receive response
     */
    void setResponseDelegate(BluetoothResponse delegate) {
        this.bluetoothResponse = delegate;
    }

    /**
     * Checks for location permissions necessary for BLE communication on Android devices
     */
    void checkLocationPermissions() {
        bluetoothResponse.processStep("Checking Locations Permissions", 20);
        // Only ACCESS_FINE_LOCATION is checked, and POWERED_ON is reported when it is granted.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            bluetoothResponse.processStep("Location Permissions Found", 30);
            bluetoothResponse.stateChanged(SafeUtils.BluetoothManagerState.POWERED_ON);
        } else {
            bluetoothResponse.processStep("No Location permissions Found", 25);
            bluetoothResponse.stateChanged(SafeUtils.BluetoothManagerState.NEEDS_LOCATION_PERMISSION);
        }
    }

    /**
     * Checks if there is a BLE Peripheral cached in bluetooth
     * Avoids having to start scan process if user is already bonded
     * @param macAddress Mac address to check against
     */
    void checkCachedConnection(String macAddress) {
        // Requires initAdapter to have set bluetoothAdapter, and an invalid MAC string makes
        // getRemoteDevice throw IllegalArgumentException. An unknown device type means the system
        // holds no record of this address, so a scan starts; otherwise the delegate gets the
        // device at once without scanning.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
            System.out.println("Device is not cached!");
            scanForPeripherals();
        } else {
            System.out.println("Device is cached!");
            ScanDevice scanDevice = new ScanDevice();
            String nickName = PrefsHelper.getInstance().getDeviceNickName(device.getAddress());
            // When the stored nickname equals "none", the device's own name is used instead.
            scanDevice.setNickName(nickName.equals("none") ? device.getName() : nickName);
            scanDevice.setBtDevice(device);
            bluetoothResponse.cachedDeviceFound(scanDevice);
        }

    }

    /**
     * Call to initialize the scanning for nearby BLE peripherals
     */
    void scanForPeripherals() {
        Log.d(TAG, "Scan");
        // getBluetoothLeScanner returns null when Bluetooth is off, which is reported as
        // NO_SCANNER.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (bluetoothLeScanner != null) {
            isScanning = true;
            bluetoothResponse.processStep("Looking for your device", 40);
            // Low-latency mode with zero report delay delivers each match to onScanResult as it is
            // seen rather than in batches.
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();
            List<ScanFilter> scanFilters = new ArrayList<>();
            // Only advertisers of the same service UUID that onServicesDiscovered later looks up
            // are reported.
            scanFilters.add(
                    new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(UUID.fromString("0000e0ff-3c17-d293-8e48-14fe2e4da212")))
                            .build()
            );
            bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
        } else {
            bluetoothResponse.stateChanged(SafeUtils.BluetoothManagerState.NO_SCANNER);
        }
    }

    /**
     * Stops scanning
     */
    void stopScanningForPeripherals() {
        // The flag guards stopScan, so a call with no running scan, or before the scanner exists,
        // does nothing.
        if (isScanning) {
            isScanning = false;
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    boolean isScanning() {
        return isScanning;
    }

    /**
     * Cancels pending commands scheduled on the handler
     */
    void stopCommands() {
        if (handler != null) {
            // Passing null removes every pending task on this handler, including a scheduled idle
            // status poll; commands already in messageQueue stay.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Adds a message that is sent over BLE
     * The message is queued and sent right away if the queue was empty
     */
    void addMessage(String command) {
        // Every command has its auth_code placeholder replaced with the stored auth value before
        // it is queued.
        String auth = PrefsHelper.getInstance().getAuth();
        command = command.replace("auth_code", auth);
        // The log shows the placeholder in place of the stored auth value.
        System.out.println("Sending message: " + command.replace(auth, "auth_code"));
        messageQueue.add(command);
        // A size of 1 means nothing was in flight, so the command is written now after any pending
        // idle poll is cancelled. Otherwise it waits until onCharacteristicChanged sends it after
        // the reply to the command ahead.
        if (messageQueue.size() == 1) {
            handler.removeCallbacksAndMessages(null);
            writeToCharacteristic(bluetoothGatt, command, bluetoothGattCharacteristic);
        }

    }

    /**
     * BLE connection function
     * Attempts to connect to BLE peripheral and registers callback for further messages
     */
    private void connectToPeripheral() {
        bluetoothResponse.processStep("Connecting to device", 60);
        // selectedDevice must have been set through setSelectedDevice first. autoConnect is true,
        // so the system keeps the request pending until the device can be reached; API 23 and
        // later also pin the link to LE transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedDevice.connectGatt(context, true, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            selectedDevice.connectGatt(context, true, bluetoothGattCallback);
        }
    }

    /**
     * Sets a timer that attempts to connect to a BLE peripheral
     */
    void connectToPeripheralWithTimer() {
        // The first attempt runs 2000 ms after this call, on the main looper.
        connectHandler.postDelayed(attemptConnect(), 2000L);
    }

    /**
     * Slices the byte array into a more manageable chunk that conforms to BLE packet size restrictions
     * @param bytes     Byte array either sent or received
     * @param chunkSize Max chunk size of packet
     * @return List of byte arrays of appropriate sized packets
     */
    private static ArrayList<byte[]> splitUpPacket(byte[] bytes, int chunkSize) {
        // chunkSize must be positive, since zero makes the division below throw
        // ArithmeticException. arr holds the length of each chunk, full ones first and the
        // remainder last. For 45 bytes and a chunk size of 20, arr is [20, 20, 5] and the loop
        // copies bytes 0–19, 20–39 and 40–44. An empty array yields an empty list.
        ArrayList<byte[]> s = new ArrayList<>();

        ArrayList<Integer> arr = new ArrayList<>();

        for (int x = 0; x < bytes.length / chunkSize; x++) {
            arr.add(chunkSize);
        }

        if (bytes.length % chunkSize > 0) {
            arr.add(bytes.length % chunkSize);
        }


        int pos = 0;
        // The loop steps by chunkSize while pos walks arr, so each chunk gets exactly the length
        // computed for it above.
        for (int i = 0; i < bytes.length; i += chunkSize) {
            byte[] chunk = new byte[arr.get(pos)];
            System.arraycopy(bytes, i, chunk, 0, chunk.length);
            s.add(chunk);
            pos += 1;
        }

        return s;
    }

    /**
     * BLE disconnect method
     * Release all components
     */
    void disconnect() {
        // Does nothing when no GATT connection has been stored, and the field itself is not
        // cleared here.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Creates a runnable that attempts to connect to the selected peripheral
     * @return Runnable for handler
     */
    private Runnable attemptConnect() {
        return new Runnable() {
            @Override
            public void run() {
                connectToPeripheral();
            }
        };
    }

    /**
     * Serializes message, breaks up into manageable packets, then send packets over BLE
     * @param command String message to be sent
     * @param characteristic Characteristic to send over
     */
    private void writeToCharacteristic(BluetoothGatt bluetoothGatt, String command, BluetoothGattCharacteristic characteristic) {
        // Splitting at 20 bytes keeps each write within the default ATT payload, which is the MTU
        // of 23 minus the 3-byte header.
        byte[] payload = command.getBytes(StandardCharsets.UTF_8);
        currentMessage = command;
        currentMessageBytes = splitUpPacket(payload, 20);
        // Chunks are written without asking the peripheral for a write response.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if (currentMessageBytes.size() > 0) {
            // Only the first chunk is written here; onCharacteristicWrite sends each following
            // chunk once the previous write reports success.
            characteristic.setValue(currentMessageBytes.remove(0));
            if (bluetoothGatt != null) {
                bluetoothGatt.writeCharacteristic(characteristic);
            }
        }
    }

    /**
     * Sets selected device for bluetooth connection
     * @param selectedDevice BluetoothDevice to be set
     */
    void setSelectedDevice(BluetoothDevice selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    /**
     * Resends a message if user wasn't able to receive response
     */
    void resendLastMessage() {
        // Allows two resends of currentMessage: calls one and two resend, and the third call gives
        // up, resets the counter and broadcasts RESEND_FAILED. The counter returns to 0 only on
        // that give-up.
        if (resendCounter < 2) {
            resendCounter++;
            // currentMessage already holds the auth value, so the placeholder replacement in
            // addMessage finds nothing to change; the resend queues behind any command still
            // pending.
            addMessage(currentMessage);
        } else {
            resendCounter = 0;
            sendBroadcast(SafeUtils.Broadcasts.RESEND_FAILED,"");
        }
    }

    /**
     * Call callback to provide extra information for certain response types
     * @param type Type of callback
     * @param data Data to be provided in callback
     */
    private void sendBroadcast(int type, String data) {
        // Local broadcasts reach only receivers registered in this process. Each carries a
        // broadcast_type code and a response_data string, which is empty when there is nothing to
        // add.
        LocalBroadcastManager localbroadcastmanager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("com.vaultek.humidor.bluetooth_response");
        intent.putExtra("broadcast_type", type);
        intent.putExtra("response_data", data);
        localbroadcastmanager.sendBroadcast(intent);
    }

    /**
     * All GATT events for the connection made in connectToPeripheral arrive here, not on this
     * class's own BluetoothGattCallback methods.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        // Idle status poll, scheduled 20 s after a reply that leaves the queue empty. It passes
        // through messageQueue like any command, so its reply completes it.
        private Runnable sendNextMessage = new Runnable() {
            @Override
            public void run() {
                String command = "{[GET(RawStatus)][Auth:auth_code]}";
                System.out.println("Send next message: " + command);
                addMessage(command);
            }
        };

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // The gatt from every event is stored, so later writes and discovery use the current
            // connection object.
            bluetoothGatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        bluetoothResponse.processStep("Initial connection successful", 70);
                        // Each successful connection replaces the shared Device with a new one
                        // named after the selected device and carrying its stored humidity offset.
                        Device device = new Device();
                        device.setDeviceName(selectedDevice.getName());
                        device.setMac(selectedDevice.getAddress());
                        device.sensor.humidity_offset.set(PrefsHelper.getInstance().getHumidityOffset(selectedDevice.getAddress()));
                        CurrentUser.setDevice(device);
                        bluetoothResponse.processStep("Discover Services", 75);

                        int bondstate = selectedDevice.getBondState();
                        // Bonded devices on API 24 and earlier wait 1000 ms before discovery;
                        // unbonded devices go at once. While bonding, discovery starts at once, as
                        // nothing here waits for the bond to complete.
                        if(bondstate == BluetoothDevice.BOND_NONE || bondstate == BluetoothDevice.BOND_BONDED){
                            int delayWhenBonded = 0;
                            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N){
                                delayWhenBonded = 1000;
                            }
                            final int delay = bondstate == BluetoothDevice.BOND_BONDED ? delayWhenBonded : 0;
                            discoverServicesRunnable  = new Runnable() {
                                @Override
                                public void run() {
                                    if(!bluetoothGatt.discoverServices()){
                                        Log.d(TAG,"Discover service failed to start");
                                    }
                                    discoverServicesRunnable = null;
                                }
                            };
                            bleHandler.postDelayed(discoverServicesRunnable, delay);
                        }
                        else if(bondstate == BluetoothDevice.BOND_BONDING){
                            // Bonding process in progress
                            Log.d(TAG,"Waiting for bonding to complete");
                            bluetoothGatt.discoverServices();
                        }

                        // This step is reported right after discovery is scheduled or started,
                        // whatever the bond state.
                        bluetoothResponse.processStep("Bonding Complete", 75);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // Closing releases the GATT client, and clearing the field makes
                        // disconnect do nothing until a new connection event stores a gatt.
                        bluetoothGatt.close();
                        bluetoothGatt = null;
                        sendBroadcast(SafeUtils.Broadcasts.ERROR_ENCOUNTERED,"");
                        break;
                    default:
                        Log.d(TAG,"new state detected" + newState);
                }
            } else {
                // Any non-success status closes the stored client first.
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                }

                // Statuses 19 and 8 are reported straight away with no retry, and the broadcast
                // carries the status as its data.
                if (status == 19 || status == 8) {
                    if (bluetoothResponse != null) {
                        bluetoothResponse.errorEncountered(status);
                        Log.d(TAG, "error " + status);
                    }
                    sendBroadcast(SafeUtils.Broadcasts.ERROR_ENCOUNTERED,String.valueOf(status));
                } else {
                    // Clearing pending attempts first keeps at most one retry queued. With
                    // connectCounter at 0, 1 or 2, a new attempt runs 3000 ms later; the next
                    // failure, with the counter at 3, resets it and reports the status to the
                    // delegate.
                    connectHandler.removeCallbacksAndMessages(null);
                    if (connectCounter < 3) {
                        connectCounter++;
                        connectHandler.postDelayed(attemptConnect(), 3000L);
                    } else {
                        connectCounter = 0;
                        bluetoothResponse.errorEncountered(status);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Status 129 drops the connection and skips every later setup step.
            if (status == 129) {
                disconnect();
                return;
            }
            bluetoothResponse.processStep("Services Discovered", 80);
            // The service UUID is the same one used as the scan filter.
            BluetoothGattService service = gatt.getService(UUID.fromString("0000e0ff-3c17-d293-8e48-14fe2e4da212"));
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
            // Notifications need both this local call and a write of the enable value to the
            // characteristic's first descriptor. The characteristic is stored before the
            // descriptor write, so onDescriptorWrite can send through it.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGattCharacteristic = characteristic;
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Each successful write sends the next chunk, so a command's chunks go out in
                // order, one per callback. A failed write only logs, and the rest of that command
                // is not sent.
                if (currentMessageBytes.size() > 0) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    characteristic.setValue(currentMessageBytes.remove(0));
                    gatt.writeCharacteristic(characteristic);
                }
            } else {
                Log.d(TAG, "Error writing char " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // DataItem.addNewData receives every notification, and the code acts only when it
            // returns a non-empty array, which is parsed as one whole response.
            byte[] fullCommand = DataItem.addNewData(characteristic.getValue());
            if (fullCommand.length > 0) {
                BluetoothParser.getInstance().parseResponse(fullCommand);
                // The reply completes the head command. An empty queue, as after the first status
                // request, is left as it is.
                if (messageQueue.size() > 0) {
                    messageQueue.remove(0);
                }

                if (messageQueue.size() > 0) {
                    String command = messageQueue.get(0);
                    Log.i(TAG, "Sending command from Queue: " + command.replace(PrefsHelper.getInstance().getAuth(), "auth_code"));
                    writeToCharacteristic(bluetoothGatt, command, bluetoothGattCharacteristic);
                } else {
                    // With nothing queued, an idle status poll runs 20 s later, unless a call to
                    // addMessage on an empty queue cancels it first.
                    handler.postDelayed(sendNextMessage, 20000);
                }

            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG, "MTU Status" + status + " mtu: " + mtu);
            // The current command is split again at the new MTU minus the 3-byte ATT header and
            // sent from its first chunk; with an MTU of 185, each chunk holds up to 182 bytes.
            currentMessageBytes = splitUpPacket(currentMessage.getBytes(StandardCharsets.UTF_8), mtu - 3);
            if (currentMessageBytes.size() > 0) {
                byte[] data = currentMessageBytes.remove(0);
                bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                bluetoothGattCharacteristic.setValue(data);
                gatt.writeCharacteristic(bluetoothGattCharacteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Runs whatever the descriptor write status is. This first status request does its own
            // auth substitution and skips messageQueue, because addMessage is not used, so its
            // reply finds the queue empty and only schedules the idle poll.
            bluetoothResponse.processStep("Getting device info", 100);
            String command = "{[GET(RawStatus)][Auth:auth_code]}";
            System.out.println("Write to characteristic message: " + command);
            writeToCharacteristic(gatt, command.replace("auth_code", PrefsHelper.getInstance().getAuth()), bluetoothGattCharacteristic);
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Only devices whose advertised name starts with one of two fixed prefixes are passed
            // on, and nameless results are skipped. Each matching result calls deviceFound, and no
            // duplicate filtering happens here.
            if (result.getDevice() != null) {
                BluetoothDevice device = result.getDevice();
                if (device.getName() != null) {
                    System.out.println(device.getName());
                    if (device.getName().startsWith("VT_VCX10") || device.getName().startsWith("VT_VLH10")) {
                        ScanDevice scanDevice = new ScanDevice();
                        String nickName = PrefsHelper.getInstance().getDeviceNickName(device.getAddress());
                        scanDevice.setNickName(nickName.equals("none") ? device.getName() : nickName);
                        scanDevice.setBtDevice(device);
                        bluetoothResponse.deviceFound(scanDevice);
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Clearing the flag means a later stopScanningForPeripherals does not call stopScan
            // for the failed scan.
            isScanning = false;
            bluetoothResponse.stateChanged(SafeUtils.BluetoothManagerState.SCANNER_FAILED);
        }
    };
}
