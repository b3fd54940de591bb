/*
 * Runs a progress screen that either reconnects to a remembered Bluetooth device and syncs it, or,
 * when not syncing, only loads its settings, and then moves on to the dashboard, thresholds,
 * pairing or device-select screen. Intent extras choose the path. With connecting set it connects
 * at once; otherwise it initialises Bluetooth and is led through adapter, permission and scan
 * callbacks in stateChanged, deviceFound and cachedDeviceFound. Device replies arrive as local
 * broadcasts, and each reply type sends the next command while the bar moves through 33, 55 and
 * 100. A 45-second timer on rangeHandler becomes connectionError unless a broadcast or a matching
 * scan result cancels it first.
 */
package com.ixnolin;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Implementing BluetoothResponse lets BluetoothCommunication call back into this screen once it is
 * passed in through setResponseDelegate or initAdapter.
 */
public class SyncLoadActivity extends AppCompatActivity implements BluetoothResponse {
    /**
     * Stays true until the first STATUS_UPDATED reply, which clears it so later status replies
     * skip the setup branch; processStep only updates the UI while it is true.
     */
    private boolean isSyncing;
    private boolean shouldConnect;
    /**
     * MAC address of the device to reconnect to, overwritten in onCreate from the "previous_mac"
     * extra; scan results are matched against it and setup state is stored under it.
     */
    private String previousMac = "none";
    private ProgressBar progressBar;
    private Context context;
    private TextView tvLoadingText;
    private TextView tvProgressText;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver btReceiver;
    private BroadcastReceiver lifeCycleReceiver;
    /**
     * Command queued to request thresholds; this default is kept unless the launching intent
     * supplies "threshold_command".
     */
    private String thresholdsMessage = "{[GET(RawAlertLimit)][Auth:auth_code]}";
    /**
     * Main-looper handler that holds only the out-of-range timeout, so
     * removeCallbacksAndMessages(null) on it cancels that timer.
     */
    private Handler rangeHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_load);
        context = this;
        rangeHandler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        btReceiver = createBTReceiver();
        lifeCycleReceiver = createLifeCycleReceiver();
        progressBar = findViewById(R.id.pb_sync_bar);
        tvLoadingText = findViewById(R.id.txt_syncing);
        tvProgressText = findViewById(R.id.tv_syncing_text);
        // Defaults when extras are missing: not syncing, and connect directly.
        isSyncing = getIntent().getBooleanExtra("is_syncing", false);
        previousMac = getIntent().getStringExtra("previous_mac");
        shouldConnect = getIntent().getBooleanExtra("should_connect", true);
        progressBar.setProgress(0);
        // Only a present extra replaces the default command; a null result keeps it.
        if (getIntent().getStringExtra("threshold_command") != null) {
            thresholdsMessage = getIntent().getStringExtra("threshold_command");
        }
        if (isSyncing) {
            tvLoadingText.setText(R.string.syncing);
        } else {
            tvLoadingText.setText(R.string.loading);
        }
        if (isSyncing) {
            // Direct connect relies on BluetoothCommunication already holding a selected device;
            // the delegate is set right after so replies reach this screen.
            if (shouldConnect) {
                BluetoothCommunication.getInstance().connectToPeripheralWithTimer();
                BluetoothCommunication.getInstance().setResponseDelegate(this);
            } else {
                // Reconnecting from scratch needs location services for scanning; if they are off,
                // the user can only dismiss a dialog that closes the screen.
                if (Helper.isLocationEnabled(context)) {
                    BluetoothCommunication.init(context);
                    BluetoothParser.init(context);
                    // Passing this starts the adapter state callbacks handled in stateChanged.
                    BluetoothCommunication.getInstance().initAdapter(this);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alertDialog);
                    builder.setMessage("Location services must be enabled to use Bluetooth devices.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    builder.create().show();
                }

            }
        } else {
            // Load-only path: jumps the bar to 33 and queues the thresholds request, and the
            // THRESHOLDS_UPDATED reply continues the chain.
            BluetoothCommunication.init(context);
            BluetoothCommunication.getInstance().setResponseDelegate(this);
            progressBar.setProgress(33);
            BluetoothCommunication.getInstance().addMessage(thresholdsMessage);
        }
        // Registered here and removed in onDestroy, so unlike btReceiver it keeps listening while
        // the screen is paused.
        localBroadcastManager.registerReceiver(lifeCycleReceiver, new IntentFilter("com.vaultek.humidor.app_life_cycle"));
    }

    /**
     * On a foreground broadcast, restarts the flow: if a device is remembered it relaunches this
     * screen in reconnect mode (syncing, no direct connect) with that MAC, otherwise it opens
     * device selection, and this instance finishes either way. Any other broadcast type, including
     * a missing type read as 0, disconnects Bluetooth.
     */
    private BroadcastReceiver createLifeCycleReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = intent.getIntExtra("broadcast_type",0);
                if(type==SafeUtils.Broadcasts.APP_ENTERED_FOREGROUND){
                    String lastDevice = PrefsHelper.getInstance().getLastDevice();
                    // "none" is the value connectionError and the auth-error handler store to mean
                    // no remembered device.
                    if(!lastDevice.equals("none")) {
                        Intent i = new Intent(context, SyncLoadActivity.class);
                        i.putExtra("is_syncing", true);
                        i.putExtra("previous_mac", lastDevice);
                        i.putExtra("should_connect", false);
                        startActivity(i);
                        finish();
                    }else{
                        Intent i = new Intent(context, DeviceSelectActivity.class);
                        startActivity(i);
                        finish();
                    }
                }else{
                    BluetoothCommunication.getInstance().disconnect();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("on resume");
        // btReceiver is live only between onResume and onPause, so device replies that arrive
        // while paused are not handled here.
        localBroadcastManager.registerReceiver(btReceiver, new IntentFilter("com.vaultek.humidor.bluetooth_response"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(btReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(lifeCycleReceiver);
        finish();
    }

    /**
     * Left empty so the user stays on this screen until the flow itself navigates away.
     */
    @Override
    public void onBackPressed() {
        //Back navigation is disabled on this screen
    }

    /**
     * Turns each device reply into the next step of the sync chain: status, then thresholds, then
     * nickname, then the dashboard.
     */
    private BroadcastReceiver createBTReceiver() {
        System.out.println("create bt receiver");
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any reply, whatever its type, cancels the pending out-of-range timeout because
                // the device is answering.
                rangeHandler.removeCallbacksAndMessages(null);
                int type = intent.getIntExtra("broadcast_type", 0);
                System.out.println("type = " + type);
                switch (type) {
                    case SafeUtils.Broadcasts.STATUS_UPDATED:
                        if (isSyncing) {
                            isSyncing = false;
                            // A device already set up under this MAC gets its stored threshold
                            // type restored before thresholds are requested. A new device goes to
                            // ThresholdsActivity, and the delegate is cleared first so this
                            // finishing screen gets no more callbacks.
                            if (PrefsHelper.getInstance().isSetup(previousMac)) {
                                progressBar.setProgress(33);
                                tvLoadingText.setText(R.string.loading_settings);
                                CurrentUser.getDevice().setThresholdsType(PrefsHelper.getInstance().getThresholdType(previousMac));
                                BluetoothCommunication.getInstance().addMessage(thresholdsMessage);
                            } else {
                                Intent i = new Intent(SyncLoadActivity.this.context, ThresholdsActivity.class);
                                BluetoothCommunication.getInstance().setResponseDelegate(null);
                                startActivity(i);
                                finish();
                            }
                        }
                        break;
                    case SafeUtils.Broadcasts.THRESHOLDS_UPDATED:
                        // Thresholds arrived, so the nickname is requested next; its NAME_UPDATED
                        // reply ends the chain.
                        progressBar.setProgress(55);
                        BluetoothCommunication.getInstance().addMessage("{[GET(Nickname)][Auth:auth_code]}");
                        break;
                    // A failed resend still ends setup the same way NAME_UPDATED does, but warns
                    // that the data may be incomplete.
                    case SafeUtils.Broadcasts.RESEND_FAILED:
                        progressBar.setProgress(100);
                        Helper.makeToastLong(SyncLoadActivity.this.context,
                                "An error occurred, not all data may be accurate.");
                        PrefsHelper.getInstance().setIsSetup(true, CurrentUser.getDevice().getMac());
                        PrefsHelper.getInstance().setLastDevice(CurrentUser.getDevice().getMac());
                        BluetoothCommunication.getInstance().setResponseDelegate(null);
                        Intent j = new Intent(SyncLoadActivity.this.context, DashboardActivity.class);
                        startActivity(j);
                        finish();
                        break;
                    case SafeUtils.Broadcasts.NAME_UPDATED:
                        progressBar.setProgress(100);
                        // Marking the device as set up and as last device is what lets the
                        // life-cycle receiver reconnect to it later instead of showing device
                        // selection.
                        PrefsHelper.getInstance().setIsSetup(true, CurrentUser.getDevice().getMac());
                        PrefsHelper.getInstance().setLastDevice(CurrentUser.getDevice().getMac());
                        BluetoothCommunication.getInstance().setResponseDelegate(null);
                        Intent i = new Intent(SyncLoadActivity.this.context, DashboardActivity.class);
                        startActivity(i);
                        finish();
                        break;
                    case SafeUtils.Broadcasts.AUTH_ERROR:
                        AlertDialog.Builder builder = new AlertDialog.Builder(SyncLoadActivity.this.context, R.style.alertDialog);
                        builder.setMessage("You are not authorized to use this device");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stops queued commands before disconnecting and forgets the
                                // device, so pairing starts from nothing.
                                BluetoothCommunication.getInstance().stopCommands();
                                BluetoothCommunication.getInstance().disconnect();
                                PrefsHelper.getInstance().setLastDevice("none");
                                Intent i = new Intent(SyncLoadActivity.this.context, PairingActivity.class);
                                startActivity(i);
                                finish();
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                        break;
                    case SafeUtils.Broadcasts.DEVICE_BUSY:
                        System.out.println("resend");
                        // A busy device gets the same last command again; each new reply runs this
                        // receiver once more.
                        BluetoothCommunication.getInstance().resendLastMessage();
                        break;
                    case SafeUtils.Broadcasts.UNKNOWN_WRONG:
                        BluetoothCommunication.getInstance().resendLastMessage();
                        break;
                }
            }
        };
    }




    @Override
    public void stateChanged(int event) {
        switch (event) {
            case SafeUtils.BluetoothManagerState.HAS_ADAPTER:
                BluetoothCommunication.getInstance().checkLocationPermissions();
                break;
            case SafeUtils.BluetoothManagerState.NEEDS_ADAPTER:
                Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(i, SafeUtils.RequestCodes.REQUEST_ENABLE_BT);
                break;
            case SafeUtils.BluetoothManagerState.NEEDS_LOCATION_PERMISSION:
                // The system reports true here when the user has refused before, so a reason is
                // shown before asking again.
                if(ActivityCompat.shouldShowRequestPermissionRationale
                        (this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.alertDialog);
                    builder.setMessage("Location permissions are required to use Bluetooth related equipment.");
                    builder.setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(SyncLoadActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    SafeUtils.RequestCodes.REQUEST_LOCATION);
                        }
                    });
                    builder.setNegativeButton("Deny Permission", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Denying only closes the dialog; no further Bluetooth step is started
                            // from here.
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            SafeUtils.RequestCodes.REQUEST_LOCATION);
                }
                break;
            case SafeUtils.BluetoothManagerState.NO_MANAGER_AVAILABLE:
                connectionError("Unable to initiate Bluetooth services, please ensure that your device supports Bluetooth and is enabled");
                break;
            case SafeUtils.BluetoothManagerState.NO_SCANNER:
                connectionError("Unable to initiate Bluetooth scanning, please ensure that your device supports Bluetooth and is enabled");
                break;
            case SafeUtils.BluetoothManagerState.SCANNER_FAILED:
                connectionError("An error was encountered while scanning for devices.");
                break;
            case SafeUtils.BluetoothManagerState.POWERED_ON:
                System.out.println("here");
                // 45000 ms is 45 s. The timer is posted before the lookup, so a device that never
                // answers ends in connectionError unless deviceFound or a reply broadcast cancels
                // it.
                rangeHandler.postDelayed(movedOutOfRange(), 45000);
                BluetoothCommunication.getInstance().checkCachedConnection(previousMac);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SafeUtils.RequestCodes.REQUEST_LOCATION) {
            // An empty grantResults array counts as a refusal.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // When permission is granted, the flow resumes directly at the cached-connection
                // lookup for previousMac.
                BluetoothCommunication.getInstance().checkCachedConnection(previousMac);
            } else {
                Helper.userAlert(context, "Bluetooth scanning can expose your location. Location permission must be granted to continue");
            }
        }
    }

    //Result from the Bluetooth enable request.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the user chose in the enable prompt, initAdapter is run again and the adapter
        // state it reports decides the next stateChanged call; any other request code is an error.
        if (requestCode == SafeUtils.RequestCodes.REQUEST_ENABLE_BT) {
            BluetoothCommunication.getInstance().initAdapter(this);
        } else {
            connectionError("Unexpected response received while checking for app permissions");
        }
    }

    @Override
    public void deviceFound(ScanDevice device) {
        // Scan results for other devices are ignored; the address must equal previousMac exactly,
        // since String.equals is case-sensitive.
        if (device.getBtDevice().getAddress().equals(previousMac)) {
            processStep("Found your device",50);
            // The device is in range, so the out-of-range timeout is cancelled and the connect
            // timer takes over.
            rangeHandler.removeCallbacksAndMessages(null);
            BluetoothCommunication.getInstance().stopScanningForPeripherals();
            BluetoothCommunication.getInstance().setSelectedDevice(device.getBtDevice());
            BluetoothCommunication.getInstance().connectToPeripheralWithTimer();
        }
    }

    @Override
    public void cachedDeviceFound(ScanDevice device) {
        // Same hand-off as deviceFound, but the timeout keeps running until a reply broadcast
        // cancels it.
        if (device.getBtDevice().getAddress().equals(previousMac)) {
            processStep("Looking for your previous device",50);
            BluetoothCommunication.getInstance().stopScanningForPeripherals();
            BluetoothCommunication.getInstance().setSelectedDevice(device.getBtDevice());
            BluetoothCommunication.getInstance().connectToPeripheralWithTimer();
        }
    }

    @Override
    public void processStep(String step,int number) {
        if (isSyncing) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvProgressText.setText(step);
                    progressBar.setProgress(number);
                }
            });
        }
    }

    @Override
    public void errorEncountered(int error) {
        // Codes 8 and 19 get the terminated message; any other code is shown with its number
        // appended, e.g. 133 gives "...at this time :133".
        if (error == 8 || error == 19) {
            connectionError("The connection was terminated unexpectedly, please try again");
        } else {
            connectionError("Could not connect to the device at this time :" + error);
        }
    }


    /**
     * Builds the timeout task that stateChanged posts for 45 s on POWERED_ON.
     */
    private Runnable movedOutOfRange() {
        return new Runnable() {
            @Override
            public void run() {
                connectionError("Could not connect the device, please make sure it is on and " +
                                "in range."
                );
            }
        };
    }

    /**
     * Common failure exit, run on the main thread: it cancels the timer, forgets the last device
     * so a later foreground return opens device selection, stops scanning, disconnects, then shows
     * a dialog whose OK opens DeviceSelectActivity.
     */
    private void connectionError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rangeHandler.removeCallbacksAndMessages(null);
                PrefsHelper.getInstance().setLastDevice("none");
                BluetoothCommunication.getInstance().stopScanningForPeripherals();
                BluetoothCommunication.getInstance().disconnect();
                AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.alertDialog);
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent i = new Intent(context, DeviceSelectActivity.class);
                        startActivity(i);
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                // A failure to show the dialog is only logged with the message, and because
                // navigation is tied to the OK button, no navigation happens then.
                try {
                    dialog.show();
                } catch (Exception e) {
                    Log.d("SYNC_LOAD", "Error showing connection error window." + message);
                }
            }
        });

    }
}
