/*
 * Lets the user scan for nearby Bluetooth peripherals, lists each one found once, and hands the
 * chosen one to the sync screen. In demo mode it shows one fixed entry instead and builds a
 * made-up device. Outside demo mode the activity registers itself through initAdapter, and the
 * stateChanged switch walks the setup chain: a missing adapter asks the system to enable
 * Bluetooth, an adapter leads to a location permission check, and power-on or a granted permission
 * starts the scan. deviceList is the shared state, and each change to it is followed by setUpList.
 * scanStateChanged keeps the button and status text in step with whether a scan is running.
 */
package com.ixnolin;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DeviceSelectActivity extends AppCompatActivity implements BluetoothResponse, SafeSelection {

    private Context context = this;
    private Button btnScan;
    private TextView tvScanText;
    private RecyclerView deviceTable;
    /**
     * Rows shown in the list, one per distinct Bluetooth address. A new scan replaces this with a
     * fresh list, so setUpList must run after the replacement for the list to show it.
     */
    private ArrayList<ScanDevice> deviceList = new ArrayList<>();
    /**
     * One decoration instance is kept so setUpList can remove it before adding it again; adding a
     * new instance on each rebuild would stack the spacing.
     */
    private VerticalSpaceItemDecoration decoration = new VerticalSpaceItemDecoration(20);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select);

        tvScanText = findViewById(R.id.tv_scanning_text);
        btnScan = findViewById(R.id.btn_device_select_scan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one button toggles: it stops a running scan, or clears the list and starts a
                // new one.
                if (BluetoothCommunication.getInstance().isScanning()) {
                    BluetoothCommunication.getInstance().stopScanningForPeripherals();
                    scanStateChanged(false);
                }
                else {
                    // Because the list is cleared here, devices found in an earlier scan appear
                    // again only when this scan reports them.
                    deviceList = new ArrayList<>();
                    setUpList();
                    scanStateChanged(true);
                    BluetoothCommunication.getInstance().scanForPeripherals();
                }
            }
        });
        deviceTable = findViewById(R.id.rv_device_select);
        // Bluetooth is set up only outside demo mode and only when system location is on. With
        // location off, the dialog's OK closes the activity, since no scan can run.
        if (!CurrentUser.isDemo()) {
            if (Helper.isLocationEnabled(context)) {
                BluetoothParser.init(context);
                BluetoothCommunication.init(context);
                // initAdapter reports back through stateChanged, which drives the rest of setup
                // and starts the first scan without a button press.
                BluetoothCommunication.getInstance().initAdapter(this);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.alertDialog);
                builder.setMessage("Location services must be enabled to scan for Bluetooth devices.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        DeviceSelectActivity.this.finish();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
        else {
            // Demo mode never touches Bluetooth. The single listed entry carries only a nick name,
            // and choosing it goes through the demo branch of safeSelected.
            ScanDevice device = new ScanDevice();
            device.setNickName("VT_VLH10-1234");
            deviceList.add(device);
        }
        setUpList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a running scan, updating the button text, and then calls stopCommands on the
        // shared BluetoothCommunication.
        if (!CurrentUser.isDemo()) {
            if (BluetoothCommunication.getInstance() != null) {
                if (BluetoothCommunication.getInstance().isScanning()) {
                    BluetoothCommunication.getInstance().stopScanningForPeripherals();
                    scanStateChanged(false);
                }
                BluetoothCommunication.getInstance().stopCommands();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    /**
     * Rebuilds the list from scratch with a new adapter over deviceList rather than notifying the
     * old one, so it works whether deviceList was appended to or replaced. The decoration is
     * removed first so that only one spacing decoration stays attached.
     */
    private void setUpList() {
        deviceSelectAdapter adapter = new deviceSelectAdapter(deviceList,this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        deviceTable.removeItemDecoration(decoration);
        deviceTable.setLayoutManager(layoutManager);
        deviceTable.addItemDecoration(decoration);
        deviceTable.setAdapter(adapter);
        deviceTable.invalidate();
    }

    private void scanStateChanged(boolean isScanning) {
        if (!isScanning) {
            btnScan.setText(R.string.begin_scanning);
            // When a scan stops with an empty list, the status line reports that nothing was
            // found. Otherwise it is blanked so the list is shown alone.
            if (deviceList.size() > 0) tvScanText.setText("");
            else tvScanText.setText(R.string.no_humidors_found);
        }
        else {
            btnScan.setText(R.string.stop_scanning);
            tvScanText.setText(R.string.scanning_for_humidors);
        }
    }

    @Override
    public void onBackPressed() {
        // Do not allow the user to return to the page
    }

    /**
     * Each state triggers the next step of setup. NEEDS_ADAPTER opens the system enable prompt,
     * whose result comes back in onActivityResult. HAS_ADAPTER asks for a location permission
     * check, and POWERED_ON starts scanning. States not listed are ignored.
     */
    @Override
    public void stateChanged(int state) {
        switch (state) {
            case SafeUtils.BluetoothManagerState.NO_MANAGER_AVAILABLE: {
                Helper.userAlert(context,"Unable to initiate Bluetooth services, please ensure that your device supports Bluetooth and is enabled");
                break;
            }
            case SafeUtils.BluetoothManagerState.NEEDS_ADAPTER: {
                Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(btIntent, SafeUtils.RequestCodes.REQUEST_ENABLE_BT);
                break;
            }
            case SafeUtils.BluetoothManagerState.NEEDS_LOCATION_PERMISSION: {
                // The explanation dialog is shown only when the system reports that a rationale
                // should be given. Choosing Deny only closes the dialog, so no scan starts.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.alertDialog);
                    builder.setMessage("Location permissions are required to use Bluetooth related equipment.");
                    builder.setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(DeviceSelectActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, SafeUtils.RequestCodes.REQUEST_LOCATION);
                        }
                    });
                    builder.setNegativeButton("Deny Permission", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, SafeUtils.RequestCodes.REQUEST_LOCATION);
                break;
            }
            case SafeUtils.BluetoothManagerState.NO_SCANNER: {
                scanStateChanged(false);
                Helper.userAlert(context,"Unable to initiate Bluetooth scanning, please ensure that your device supports Bluetooth and is enabled");
                break;
            }
            // A failed scan only resets the button and status text, so the user can try again with
            // Scan.
            case SafeUtils.BluetoothManagerState.SCANNER_FAILED: {
                scanStateChanged(false);
                break;
            }
            case SafeUtils.BluetoothManagerState.POWERED_ON: {
                scanStateChanged(true);
                BluetoothCommunication.getInstance().scanForPeripherals();
                break;
            }
            case SafeUtils.BluetoothManagerState.HAS_ADAPTER: {
                BluetoothCommunication.getInstance().checkLocationPermissions();
                break;
            }
        }
    }

    /**
     * Adds a device only if no listed device shares its Bluetooth address, so repeated reports of
     * the same peripheral during a scan produce one row. The check is a linear pass over the list,
     * and setUpList rebuilds the whole list for each new address.
     */
    @Override
    public void deviceFound(ScanDevice device) {
        boolean unique = true;
        for (ScanDevice d : deviceList) {
            if (device.getBtDevice().getAddress().equals(d.getBtDevice().getAddress())) {
                unique = false;
                break;
            }
        }
        if (unique) {
            deviceList.add(device);
            setUpList();
        }
    }

    @Override
    public void cachedDeviceFound(ScanDevice device) {

    }

    @Override
    public void processStep(String message, int step) {
        System.out.println(message);
    }

    /**
     * Any error shows an alert, disconnects, and opens this same screen as a new instance before
     * finishing the current one.
     */
    @Override
    public void errorEncountered(int error) {
        Intent pairIntent = new Intent(context, DeviceSelectActivity.class);
        Helper.userAlert(context,"The connection was terminated unexpectedly, please try again");
        BluetoothCommunication.getInstance().disconnect();
        startActivity(pairIntent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request is handled. A granted first result starts the scan directly,
        // while an empty result (a cancelled request) or a denial only shows the explanation.
        switch (requestCode) {
            case SafeUtils.RequestCodes.REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanStateChanged(true);
                    BluetoothCommunication.getInstance().scanForPeripherals();
                }
                else Helper.userAlert(context,"Bluetooth scanning can expose your location. Location permission must be granted to continue");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SafeUtils.RequestCodes.REQUEST_ENABLE_BT: {
                // The adapter is checked again after the enable prompt whatever the user chose, so
                // stateChanged receives the outcome. Any other request code is reported as
                // unexpected.
                BluetoothCommunication.getInstance().initAdapter(this);
                break;
            }
            default: {
                Helper.userAlert(context,"Unexpected response received while checking for app permissions");
                break;
            }
        }
    }

    /**
     * In demo mode a fixed Device is built with set readings, thresholds and alarm flags, and the
     * thresholds screen opens directly. Otherwise the chosen peripheral becomes the selected
     * device and scanning stops. The sync screen is then opened with should_connect true and the
     * peripheral's address as previous_mac.
     */
    @Override
    public void safeSelected(ScanDevice device) {
        if (CurrentUser.isDemo()) {
            Device demoDevice = new Device();
            SensorProtocol sensor = demoDevice.sensor;
            demoDevice.setMac("123456789");
            demoDevice.setPower(95);
            demoDevice.setNickName("My Humidor");
            sensor.humidity_low.set(64.0);
            sensor.humidity_high.set(75.0);
            sensor.temperature.setC(30.0);
            sensor.humidity.set(65.0);
            sensor.h_alarm = true;
            sensor.bl_alarm = false;
            sensor.t_alarm = false;
            CurrentUser.setDevice(demoDevice);
            Intent thresholdIntent = new Intent(context,ThresholdsActivity.class);
            startActivity(thresholdIntent);
            finish();
        }
        else {
            BluetoothCommunication.getInstance().setSelectedDevice(device.getBtDevice());
            BluetoothCommunication.getInstance().stopScanningForPeripherals();
            scanStateChanged(false);
            Intent loadingIntent = new Intent(context,SyncLoadActivity.class);
            loadingIntent.putExtra("is_syncing", true);
            loadingIntent.putExtra("previous_mac", device.getBtDevice().getAddress());
            loadingIntent.putExtra("should_connect",true);
            startActivity(loadingIntent);
            finish();
        }
    }
}
