/*
 * Offers outside links, a firmware and hardware version query, and a return to the dashboard,
 * while reacting to Bluetooth and app life-cycle broadcasts. The version button only queues a
 * command. Its answer arrives later as a VERSION_INFO_RETURNED broadcast on btReceiver, which is
 * registered only between onResume and onPause. The life-cycle receiver lives from onCreate to
 * onDestroy. Both a lost connection and a return to the foreground go through attemptReconnect,
 * which opens the sync screen for the last saved device, or device selection when none is saved.
 */
package com.ixnolin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MenuMoreActivity extends AppCompatActivity {

    private Context context = this;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver lifeCycleReceiver;
    /**
     * Registered in onResume and unregistered in onPause, so its broadcasts are handled only while
     * the screen is in front.
     */
    BroadcastReceiver btReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_more);
        lifeCycleReceiver = createLifeCycleReceiver();
        btReceiver        = createBTReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Button btnVisit = findViewById(R.id.btn_visit);
        // Each link button opens its address with an ACTION_VIEW intent, leaving the choice of app
        // to the system.
        btnVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.humidor-maker.example";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        Button btnSupport = findViewById(R.id.btn_support);
        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://humidor-maker.example/support/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        Button btnPrivacy = findViewById(R.id.btn_privacy);
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://humidor-maker.example/company/privacy-policy/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        Button btnVersion = findViewById(R.id.btn_version);
        btnVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queued as a fixed string through BluetoothCommunication; the reply is handled in
                // btReceiver.
                String command = "{[GET(Version)][Auth:auth_code]}";
                BluetoothCommunication.getInstance().addMessage(command);
            }
        });
        Button btnDone = findViewById(R.id.btn_more_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dashboard is started anew and this screen is finished, rather than going
                // back through the stack.
                Intent dash = new Intent(context, DashboardActivity.class);
                startActivity(dash);
                finish();
            }
        });
        localBroadcastManager.registerReceiver(lifeCycleReceiver, new IntentFilter("com.vaultek.humidor.app_life_cycle"));
    }

    private BroadcastReceiver createLifeCycleReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without this extra reads as 0 and falls to the default branch, which
                // disconnects.
                int broadcast_type = intent.getIntExtra("broadcast_type",0);
                switch (broadcast_type) {
                    case SafeUtils.Broadcasts.APP_ENTERED_FOREGROUND: {
                        attemptReconnect();
                        break;
                    }
                    default: BluetoothCommunication.getInstance().disconnect();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    private BroadcastReceiver createBTReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int broadcast_type = intent.getIntExtra("broadcast_type",0);
                switch (broadcast_type) {
                    // When the device reports it is busy, the last queued message is sent again.
                    case SafeUtils.Broadcasts.DEVICE_BUSY: {
                        BluetoothCommunication.getInstance().resendLastMessage();
                        break;
                    }
                    // On an authorization failure, OK disconnects and stops queued commands. It
                    // then stores "none" as the last device, so later reconnect attempts lead to
                    // device selection, and returns to the pairing screen.
                    case SafeUtils.Broadcasts.AUTH_ERROR: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MenuMoreActivity.this.context, R.style.alertDialog);
                        builder.setMessage("You are not authorized to use this device.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                BluetoothCommunication.getInstance().disconnect();
                                BluetoothCommunication.getInstance().stopCommands();
                                PrefsHelper.getInstance().setLastDevice("none");
                                Intent mainIntent = new Intent(MenuMoreActivity.this.context, PairingActivity.class);
                                startActivity(mainIntent);
                                finish();
                                dialog.cancel();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    }
                    // On connection loss, the reason from response_data is appended to the
                    // message, and OK tries to reconnect.
                    case SafeUtils.Broadcasts.ERROR_ENCOUNTERED: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MenuMoreActivity.this.context, R.style.alertDialog);
                        String message = intent.getStringExtra("response_data");
                        builder.setMessage("The connection to your device has been lost: " + message);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                attemptReconnect();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    }
                    case SafeUtils.Broadcasts.VERSION_INFO_RETURNED: {
                        // The reply is expected as two comma-separated parts, firmware then
                        // hardware. For example, "1.2,3" shows FW 1.2 and HW 3. Any other number
                        // of parts, or a missing extra, shows nothing.
                        String version = intent.getStringExtra("response_data");
                        if (version != null) {
                            String[] components = version.split(",");
                            if (components.length == 2) {
                                Helper.userAlert(MenuMoreActivity.this.context,"FW: " + components[0] + "\nHW: " + components[1]);
                            }
                        }
                        break;
                    }
                }
            }
        };
    }

    /**
     * With a saved address, the sync screen opens with should_connect false and that address as
     * previous_mac. Otherwise the user is sent to device selection.
     */
    private void attemptReconnect() {
        String mac = PrefsHelper.getInstance().getLastDevice();
        if (!mac.equals("none")) {
            Intent loadIntent = new Intent(MenuMoreActivity.this.context,SyncLoadActivity.class);
            loadIntent.putExtra("is_syncing",true);
            loadIntent.putExtra("previous_mac", mac);
            loadIntent.putExtra("should_connect",false);
            startActivity(loadIntent);
            finish();
        }
        else returnToSelect();
    }

    /**
     * Stores "none" as the last device before opening selection, so later reconnect attempts also
     * come here.
     */
    private void returnToSelect() {
        PrefsHelper.getInstance().setLastDevice("none");
        Intent pairIntent = new Intent(MenuMoreActivity.this.context, DeviceSelectActivity.class);
        startActivity(pairIntent);
        finish();
    }
}
