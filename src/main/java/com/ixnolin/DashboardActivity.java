/*
 * Shows the selected device's humidity, temperature and battery readings as gauges, and reacts to
 * Bluetooth and app-lifecycle broadcasts. onCreate binds the views, sizes the gauges from the
 * screen width and registers the lifecycle receiver for the activity's whole life. onResume
 * redraws through setUpView and registers the Bluetooth receiver, and onPause removes it, so data
 * broadcasts only update the screen while it is in front. Status, threshold and name broadcasts
 * re-run setUpView, and error broadcasts show dialogs that lead to reconnection or pairing. Every
 * path that leaves the screen also finishes this activity.
 */
package com.ixnolin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import java.util.Locale;

public class DashboardActivity extends AppCompatActivity {

    /**
     * Handles Bluetooth response broadcasts. It is registered only between onResume and onPause.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Handles app foreground and background broadcasts. It is registered from onCreate to
     * onDestroy, so it also fires while the dashboard is paused.
     */
    private BroadcastReceiver lifeCycleReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Kept as a field so the anonymous listeners can reach the activity. Inside onReceive the
     * parameter of the same name shadows it, which is why the code there writes
     * DashboardActivity.this.context.
     */
    private Context context = this;

    private ImageView imgPresetRing;
    private ImageView imgTicksRing;
    private ImageView imgCenterDisc;
    private ImageView imgStatusLight;
    private ImageView imgTempGauge;
    private ImageView imgBatteryGauge;
    private TextView tvNickName;
    private TextView tvHumidityNumber;
    private TextView tvTempNumber;
    private TextView tvBatteryNumber;
    private ImageView imgTempWarning;
    private ImageView imgBatteryWarning;
    private ImageView imgDashLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        //Load Logo

        imgDashLogo = findViewById(R.id.img_dash_logo);
        // The logo is loaded only once layout reports a measured height above 120 pixels, so the
        // listener waits for a global layout pass rather than loading into an unmeasured view.
        final ViewTreeObserver viewTreeObserver = imgDashLogo.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (imgDashLogo.getMeasuredHeight() > 120) {
                        Glide.with(context)
                                .load(R.drawable.dash_logo)
                                .into(imgDashLogo);
                    }
                }
            });
        }

        //Find Views by ID
        tvNickName = findViewById(R.id.tv_nickname);
        tvHumidityNumber = findViewById(R.id.tvHumidityNumber);
        tvTempNumber = findViewById(R.id.tv_temp_number);
        tvBatteryNumber = findViewById(R.id.tv_battery_number);
        imgPresetRing = findViewById(R.id.img_preset_ring);
        imgTicksRing = findViewById(R.id.img_ticks_ring);
        imgCenterDisc = findViewById(R.id.img_center_disc);
        imgStatusLight = findViewById(R.id.img_status_light);
        imgTempGauge = findViewById(R.id.img_temp_gauge);
        imgBatteryGauge = findViewById(R.id.img_battery_gauge);
        imgBatteryWarning = findViewById(R.id.img_battery_warning);
        imgTempWarning = findViewById(R.id.img_temp_warning);

        //Instantiate Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Both receivers are built here, but only the lifecycle one is registered now. The
        // response receiver waits for onResume.
        broadcastReceiver = createBroadcastReceiver();
        lifeCycleReceiver = createLifeCycleReceiver();

        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settings = new Intent(context, SettingsActivity.class);
                startActivity(settings);
                finish();
            }
        });
        findViewById(R.id.btn_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button ends the current connection before leaving. The settings and
                // more buttons navigate without touching it.
                BluetoothCommunication.getInstance().stopCommands();
                BluetoothCommunication.getInstance().disconnect();
                Intent select = new Intent(context, DeviceSelectActivity.class);
                startActivity(select);
                finish();
            }
        });
        findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent menuMore = new Intent(context, MenuMoreActivity.class);
                startActivity(menuMore);
                finish();
            }
        });

        // Runs in onCreate before the first layout pass, so the changed layout params are used
        // when the views are first measured.
        doSizing();
        localBroadcastManager.registerReceiver(lifeCycleReceiver, new IntentFilter("com.vaultek.humidor.app_life_cycle"));
    }

    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast type not matched below is ignored.
                int type = intent.getIntExtra("broadcast_type", 0);
                switch (type) {
                    case SafeUtils.Broadcasts.ERROR_ENCOUNTERED:
                        // The dialog is built on the activity, not on the receiver's context
                        // parameter. Pressing OK tries to reconnect.
                        AlertDialog.Builder disconnectDialog = new AlertDialog.Builder(DashboardActivity.this.context, R.style.alertDialog);
                        disconnectDialog.setMessage("The connection to your device has been lost: " + intent.getStringExtra("response_data"));
                        disconnectDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                attemptReconnect();
                            }
                        });
                        AlertDialog disconnectDialogBox = disconnectDialog.create();
                        disconnectDialogBox.show();
                        break;

                    case SafeUtils.Broadcasts.AUTH_ERROR:
                        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(DashboardActivity.this.context, R.style.alertDialog);
                        permissionDialog.setMessage("You are not authorized to use this device.");
                        permissionDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                BluetoothCommunication.getInstance().disconnect();
                                BluetoothCommunication.getInstance().stopCommands();
                                // Storing "none" here means a later attemptReconnect goes to
                                // device select instead of retrying this device.
                                PrefsHelper.getInstance().setLastDevice("none");

                                Intent pair = new Intent(DashboardActivity.this.context, PairingActivity.class);
                                startActivity(pair);
                                finish();

                                dialog.cancel();
                            }
                        });
                        AlertDialog permissionDialogBox = permissionDialog.create();
                        permissionDialogBox.show();
                        break;

                    // All three cases redraw the whole dashboard from the device held by
                    // CurrentUser.
                    case SafeUtils.Broadcasts.STATUS_UPDATED:
                    case SafeUtils.Broadcasts.THRESHOLDS_UPDATED:
                    case SafeUtils.Broadcasts.NAME_UPDATED:
                        setUpView();
                        break;

                    case SafeUtils.Broadcasts.DEVICE_BUSY:
                        // When the device reports it is busy, the previous message is sent again.
                        BluetoothCommunication.getInstance().resendLastMessage();
                        break;
                }

            }
        };
    }

    /**
     * Chooses between the sync screen for the remembered MAC and device select, with "none" as the
     * marker for no stored device. The sync screen receives the MAC together with is_syncing set
     * to true and should_connect set to false.
     */
    private void attemptReconnect() {
        //attempt reconnect to the last device if one is stored
        String lastMac = PrefsHelper.getInstance().getLastDevice();
        if (!lastMac.equals("none")) {
            Intent reconnect = new Intent(context, SyncLoadActivity.class);
            reconnect.putExtra("is_syncing", true);
            reconnect.putExtra("previous_mac", lastMac);
            reconnect.putExtra("should_connect", false);
            startActivity(reconnect);
            finish();
        } else {
            //No previous connection on record, return to DeviceSelect.
            returnToSelect();
        }
    }

    /**
     * Clears the stored device first, so later reconnect attempts also end up on device select.
     */
    private void returnToSelect() {
        PrefsHelper.getInstance().setLastDevice("none");
        Intent select = new Intent(context, DeviceSelectActivity.class);
        startActivity(select);
        finish();
    }

    private BroadcastReceiver createLifeCycleReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = intent.getIntExtra("broadcast_type", 0);
                // Entering the foreground tries a reconnect. Any other broadcast type disconnects.
                if (type == SafeUtils.Broadcasts.APP_ENTERED_FOREGROUND) {
                    attemptReconnect();
                } else {
                    BluetoothCommunication.getInstance().disconnect();
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so this receiver is registered at most once at
        // a time.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpView();
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("com.vaultek.humidor.bluetooth_response"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        localBroadcastManager.unregisterReceiver(lifeCycleReceiver);
        finish();
    }

    /**
     * Back is swallowed, so the dashboard can only be left through its buttons or the reconnect
     * and pairing flows.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }

    private void doSizing() {
        //Resize center gauge
        final RelativeLayout centerGauge = findViewById(R.id.center_gauge_area);

        //Resize temperature gauge
        final RelativeLayout tempGauge = findViewById(R.id.temp_gauge);

        //Resize battery gauge
        final RelativeLayout batteryGauge = findViewById(R.id.battery_gauge);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Point screenSize = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(screenSize);
        // Both sizes are fractions of the screen width and are truncated to whole pixels. For
        // example, a width of 1080 gives a 702 square for the center gauge and 280 squares for the
        // side gauges (280.8 truncated).
        int ancillaryGaugeSize = (int) (screenSize.x * 0.26f);
        int centerGaugeSize = (int) (screenSize.x * 0.65f);
        centerGauge.getLayoutParams().width = centerGaugeSize;
        centerGauge.getLayoutParams().height = centerGaugeSize;
        tempGauge.getLayoutParams().width = ancillaryGaugeSize;
        tempGauge.getLayoutParams().height = ancillaryGaugeSize;
        batteryGauge.getLayoutParams().width = ancillaryGaugeSize;
        batteryGauge.getLayoutParams().height = ancillaryGaugeSize;
    }

    /**
     * Redraws every gauge from CurrentUser.getDevice(). It is called from onResume and on status,
     * threshold and name broadcasts, and it logs the threshold and status values to standard
     * output first.
     */
    private void setUpView() {
        Device currentDevice = CurrentUser.getDevice();

        System.out.println(String.format(Locale.getDefault(), "Threshold Data: (H_Low)%.2f, (H_High)%.2f, (T_Low)%.2f, (T_High)%.2f, (H_Alarm_en)%s, (T_Alarm_en)%s, (BL_Alarm_en)%s",
                currentDevice.sensor.humidity_low.get(),
                currentDevice.sensor.humidity_high.get(),
                currentDevice.sensor.temp_low.get(true),
                currentDevice.sensor.temp_high.get(true),
                currentDevice.sensor.h_alarm_en,
                currentDevice.sensor.t_alarm_en,
                currentDevice.sensor.bl_alarm_en));

        System.out.println(String.format(Locale.getDefault(), "Converted Status: (Temp)%.2f, (Humid)%.2f, (Battery)%d, (H_Alarm)%s, (T_Alarm)%s, (BL_Alarm)%s",
                currentDevice.sensor.temperature.get(true),
                currentDevice.sensor.humidity.get(),
                currentDevice.sensor.power,
                currentDevice.sensor.h_alarm,
                currentDevice.sensor.t_alarm,
                currentDevice.sensor.bl_alarm));

        // If either raw value is -1, nothing is drawn and a status request is queued instead. This
        // method runs again when a STATUS_UPDATED broadcast arrives.
        if (currentDevice.sensor.humidity.getRaw() == -1 || currentDevice.sensor.temperature.getRaw() == -1) {
            BluetoothCommunication.getInstance().addMessage("{[GET(RawStatus)][Auth:auth_code]}");
        } else {
            //Set numeric fields
            tvNickName.setText(currentDevice.getNickName());

            // Example: 67.5 shows as 68.
            int humidityValue = (int) Math.round(currentDevice.sensor.humidity.get());
            tvHumidityNumber.setText(getResources().getString(R.string.percent_placeholder, String.valueOf(humidityValue)));

            String current_scale = PrefsHelper.getInstance().getScaleType();
            // get(true) is passed only when the stored scale is "F", and any other scale passes
            // false. The rounded value is shown with the scale letter, for example 21.6 shows as
            // 22.
            int tempValue = (int) Math.round(currentDevice.sensor.temperature.get(current_scale.equals("F")));
            tvTempNumber.setText(getResources().getString(R.string.degrees_placeholder, String.valueOf(tempValue), current_scale));
            // The battery level comes straight from the sensor's power value through getPower,
            // with no rounding.
            tvBatteryNumber.setText(getResources().getString(R.string.percent_placeholder, String.valueOf(currentDevice.getPower())));

            //Set ring preset and ticks
            switch (currentDevice.getThresholdsType()) {

                // Thresholds types 1 and 2 have their own preset rings. Any other value falls to
                // the custom ring.
                case 1:
                    Glide.with(context).load(R.drawable.preset_tobacco).into(imgPresetRing);
                    break;
                case 2:
                    Glide.with(context).load(R.drawable.preset_herb).into(imgPresetRing);
                    break;
                default:
                    Glide.with(context).load(R.drawable.preset_custom).into(imgPresetRing);

            }
            Glide.with(context).load(R.drawable.ticks).into(imgTicksRing);
            // Invalidating schedules a redraw of the pointer view, so it is repainted along with
            // the refreshed gauges.
            CustomPointer pointer = findViewById(R.id.dash_canvas);
            pointer.invalidate();

            //Set disc and status light
            if (currentDevice.sensor.h_alarm) {
                // With the humidity alarm on, the status light is hidden and the disc shows low or
                // high humidity. A reading at or below 2 above the low threshold counts as low:
                // with a low threshold of 62, a reading of 63.5 gives the low image and 70 gives
                // the high one.
                imgStatusLight.setVisibility(View.INVISIBLE);
                if (currentDevice.sensor.humidity.get() <= currentDevice.sensor.humidity_low.get() + 2) {
                    Glide.with(context).load(R.drawable.low_humid).into(imgCenterDisc);
                } else {
                    Glide.with(context).load(R.drawable.high_humid).into(imgCenterDisc);
                }
            } else {
                // With no humidity alarm, the normal disc is shown and the status light is made
                // visible again.
                Glide.with(context).load(R.drawable.primary_gauge).into(imgCenterDisc);
                Glide.with(context).load(R.drawable.status_led).into(imgStatusLight);
                imgStatusLight.setVisibility(View.VISIBLE);
            }

            //Do Temperature Gauge
            if (currentDevice.sensor.t_alarm) {
                // An active temperature alarm swaps in the alert gauge and turns the warning icon
                // on. The battery gauge below follows the same pattern.
                Glide.with(context).load(R.drawable.secondary_gauge_alert).into(imgTempGauge);
                Glide.with(context).load(R.drawable.warning_on).into(imgTempWarning);
            } else {
                Glide.with(context).load(R.drawable.secondary_gauge).into(imgTempGauge);
                Glide.with(context).load(R.drawable.warning_off).into(imgTempWarning);
            }

            //Do Battery Gauge
            if (currentDevice.sensor.bl_alarm) {
                Glide.with(context).load(R.drawable.secondary_gauge_alert).into(imgBatteryGauge);
                Glide.with(context).load(R.drawable.warning_on).into(imgBatteryWarning);
            } else {
                Glide.with(context).load(R.drawable.secondary_gauge).into(imgBatteryGauge);
                Glide.with(context).load(R.drawable.warning_off).into(imgBatteryWarning);
            }
        }
    }
}
