/*
 * Asks whether audible alarms should be on, writes the answer into the current device's pending
 * threshold request, and passes the built command to the sync screen to send. The request is read
 * from CurrentUser's device as the screen is created, so that device must already be set. A local
 * life-cycle receiver is registered in onCreate and removed in onDestroy.
 */
package com.ixnolin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

public class EnableAlarmsActivity extends AppCompatActivity {

    private Context context = this;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver lifeCycleReceiver;
    /**
     * Holds the same object as the device's currentThresholdRequest field, so the alarm flags set
     * below change the device's pending request too.
     */
    private SensorProtocol.ThresholdRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = CurrentUser.getDevice().sensor.currentThresholdRequest;
        setContentView(R.layout.activity_enable_alarms);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        lifeCycleReceiver = createLifeCycleReceiver();

        Button yesButton = findViewById(R.id.btn_enable_alarms_yes);
        Button noButton  = findViewById(R.id.btn_enable_alarms_no);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               setThresholds(true);
            }
        });
        localBroadcastManager.registerReceiver(lifeCycleReceiver, new IntentFilter("com.vaultek.humidor.app_life_cycle"));

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setThresholds(false);
            }
        });

        ImageView logo = findViewById(R.id.img_alarms);
        Glide.with(context).load(R.drawable.audible_alarms).into(logo);
    }

    /**
     * Yes and No set both the humidity and temperature alarm enables to the same value. The
     * battery alarm flag is copied from the device's own setting whatever was chosen. toCommand
     * runs only after all three flags are set, and its string travels to the sync screen with
     * is_loading true and is_syncing false. Demo mode skips the command and goes straight to the
     * dashboard.
     */
    private void setThresholds(boolean audible) {
        if (!CurrentUser.isDemo()) {
            request.h_alarm_en = audible;
            request.t_alarm_en = audible;
            request.bl_alarm_en = CurrentUser.getDevice().isBatteryAlarmEnabled();
            String command = request.toCommand();
            Intent loadIntent = new Intent(context, SyncLoadActivity.class);
            loadIntent.putExtra("is_syncing", false);
            loadIntent.putExtra("is_loading", true);
            loadIntent.putExtra("threshold_command", command);
            startActivity(loadIntent);
            finish();
        }
        else {
            Intent dash = new Intent(context, DashboardActivity.class);
            startActivity(dash);
            finish();
        }
    }

    // Reconnects or returns to device selection on life-cycle broadcasts, otherwise disconnects
    private BroadcastReceiver createLifeCycleReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without this extra reads as 0 and falls to the default branch.
                int broadcast_type = intent.getIntExtra("broadcast_type",0);
                switch (broadcast_type) {
                    case SafeUtils.Broadcasts.APP_ENTERED_FOREGROUND: {
                        String mac = PrefsHelper.getInstance().getLastDevice();
                        // "none" is the value stored when no device is remembered.
                        if (!mac.equals("none")) {
                            Intent loadIntent = new Intent(context,SyncLoadActivity.class);
                            loadIntent.putExtra("is_syncing",true);
                            loadIntent.putExtra("previous_mac", mac);
                            loadIntent.putExtra("should_connect",false);
                            startActivity(loadIntent);
                            finish();
                        }
                        else {
                            Intent selectIntent = new Intent(context, DeviceSelectActivity.class);
                            startActivity(selectIntent);
                            finish();
                        }
                        break;
                    }
                    default: BluetoothCommunication.getInstance().disconnect();
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(lifeCycleReceiver);
        finish();
    }
}
