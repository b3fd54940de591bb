/*
 * Shows and edits a connected device's settings: three alarm toggles, a Fahrenheit/Celsius pair, a
 * nickname dialog and a humidity calibration dialog, with each change queued as a command string
 * on the shared BluetoothCommunication queue. setUpView copies the state held by CurrentUser's
 * device and PrefsHelper into the widgets, and the isLoading flag stops that copy from being sent
 * back as commands. Device replies arrive as local broadcasts that reach this screen only between
 * onResume and onPause, while app life-cycle broadcasts are heard from onCreate to onDestroy. Each
 * screen change starts the next activity and finishes this one.
 */
package com.ixnolin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity
{
    /**
     * Bound to the activity itself, so context and SettingsActivity.this refer to the same object.
     */
    private Context context = this;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver lifeCycleReceiver;
    /**
     * Starts true so the alarm listeners send nothing before the first setUpView has filled the
     * switches; setUpView raises it again on each refresh.
     */
    private boolean isLoading = true;

    private ToggleButton switchTempAlarm;
    private ToggleButton switchHumidityAlarm;
    private ToggleButton switchBatteryAlarm;
    private ToggleButton rbF;
    private ToggleButton rbC;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The two receivers are built once here and reused by each register and unregister pair
        // below.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastReceiver = createBroadcastReceiver();
        lifeCycleReceiver = createLifeCycleReceiver();

        Button btnChangeName = findViewById(R.id.btnChangeName);
        btnChangeName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                changeName();
            }
        });

        Button btnDone = findViewById(R.id.btn_settings_done);
        // Done goes to the dashboard as a new activity and closes this one, the same as Back.
        btnDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(context, DashboardActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Button btnChangePresets = findViewById(R.id.btnChangePresets);
        btnChangePresets.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                changePresets();
            }
        });

        Button btnCalibrate = findViewById(R.id.btnCalibrateHumidity);
        btnCalibrate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showCalibrateHumidityDialog();
            }
        });

        switchTempAlarm = findViewById(R.id.switch_temp_alarm);
        switchTempAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // The background follows the checked state on every change, including those made
                // by setUpView; only the command below is held back while loading.
                if (b)
                    compoundButton.setBackground(ContextCompat.getDrawable(context, R.drawable.switch_on_button));
                else
                    compoundButton.setBackground(ContextCompat.getDrawable(context, R.drawable.switch_off_button));

                // A user tap after loading goes through toggleAlarm, which sends the states of all
                // three alarm switches, not just this one.
                if (!isLoading)
                    toggleAlarm();
            }
        });

        switchHumidityAlarm = findViewById(R.id.switch_humid_alarm);
        switchHumidityAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if (b)
                    compoundButton.setBackground(ContextCompat.getDrawable(context, R.drawable.switch_on_button));
                else
                    compoundButton.setBackground(ContextCompat.getDrawable(context, R.drawable.switch_off_button));

                // Same gating as the temperature switch: switches set by setUpView send nothing.
                if (!isLoading)
                    toggleAlarm();
            }
        });

        switchBatteryAlarm = findViewById(R.id.switch_battery_alarm);
        switchBatteryAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if (b)
                    compoundButton.setBackground(ContextCompat.getDrawable(context, R.drawable.switch_on_button));
                else
                    compoundButton.setBackground(ContextCompat.getDrawable(context, R.drawable.switch_off_button));

                if (!isLoading)
                    toggleAlarm();
            }
        });

        rbF = findViewById(R.id.rb_settings_f);
        rbF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    rbF.setBackgroundResource(R.drawable.rb_on2);
                    // The scale is written whenever this button becomes checked, including during
                    // setUpView, where it rewrites the value that was just read.
                    PrefsHelper.getInstance().setScaleType("F");
                }
                else
                {
                    rbF.setBackgroundResource(R.drawable.rb_off2);
                }
                // Keeps the pair exclusive. CompoundButton only notifies a listener when the state
                // really changes, so the bounce stops: checking rbF unchecks rbC, whose listener
                // calls rbF.setChecked(true), a no-op. Tapping the already checked button unchecks
                // it and so checks the other, which flips the scale.
                rbC.setChecked(!isChecked);
            }
        });
        rbC = findViewById(R.id.rb_settings_c);
        rbC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    rbC.setBackgroundResource(R.drawable.rb_on2);
                    PrefsHelper.getInstance().setScaleType("C");
                }
                else
                {
                    rbC.setBackgroundResource(R.drawable.rb_off2);
                }
                // Mirror of rbF's listener; rbF and rbC are both assigned before either listener
                // can fire.
                rbF.setChecked(!isChecked);
            }
        });

        // Registered for the activity's whole life, unlike the Bluetooth receiver, so foreground
        // and background events are handled even while paused; onDestroy unregisters it.
        localBroadcastManager.registerReceiver(lifeCycleReceiver, new IntentFilter("com.vaultek.humidor.app_life_cycle"));
    }

    private BroadcastReceiver createBroadcastReceiver()
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Types not listed in the switch are ignored.
                int type = intent.getIntExtra("broadcast_type", 0);
                switch (type)
                {
                    // A new status or name only needs the widgets refreshed from CurrentUser's
                    // device.
                    case SafeUtils.Broadcasts.STATUS_UPDATED:
                    case SafeUtils.Broadcasts.NAME_UPDATED:
                        setUpView();
                        break;
                    case SafeUtils.Broadcasts.THRESHOLDS_UPDATED:
                        // After thresholds change, a status query is queued instead of redrawing
                        // straight away.
                        BluetoothCommunication.getInstance().addMessage("{[GET(RawStatus)][Auth:auth_code]}");
                        break;
                    case SafeUtils.Broadcasts.RESEND_FAILED:
                        // SettingsActivity.this.context is needed because onReceive's own context
                        // parameter shadows the field.
                        Helper.makeToastLong(SettingsActivity.this.context, "There was an error processing your request");
                        break;
                    case SafeUtils.Broadcasts.DEVICE_BUSY:
                    case SafeUtils.Broadcasts.UNKNOWN_WRONG:
                        // Busy or unrecognised replies retry the last message rather than showing
                        // anything.
                        BluetoothCommunication.getInstance().resendLastMessage();
                        break;
                    case SafeUtils.Broadcasts.AUTH_ERROR:
                        // On OK the link is dropped, queued commands stop and the stored device
                        // becomes the "none" marker, so neither this screen nor the splash tries
                        // to reconnect to it; the user is sent to pairing.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this.context, R.style.alertDialog);
                        dialog.setMessage("You are not authorized to use this device.");
                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                BluetoothCommunication.getInstance().disconnect();
                                BluetoothCommunication.getInstance().stopCommands();
                                PrefsHelper.getInstance().setLastDevice("none");
                                Intent backHome = new Intent(SettingsActivity.this.context, PairingActivity.class);
                                startActivity(backHome);
                                finish();
                                dialogInterface.cancel();
                            }
                        });
                        dialog.create().show();
                        break;
                    case SafeUtils.Broadcasts.ERROR_ENCOUNTERED:
                        AlertDialog.Builder disconnectDialog = new AlertDialog.Builder(SettingsActivity.this.context, R.style.alertDialog);
                        // Concatenating a missing response_data extra puts the text "null" in the
                        // message.
                        disconnectDialog.setMessage("The connection to your device has been lost: " + intent.getStringExtra("response_data"));
                        disconnectDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.cancel();
                                // attemptReconnect finishes this activity on either branch.
                                attemptReconnect();
                            }
                        });
                        disconnectDialog.create().show();
                        break;
                }
            }
        };
    }

    private void attemptReconnect()
    {
        // The "none" marker means no remembered device. Otherwise SyncLoadActivity gets the same
        // three extras the splash uses for a stored device: syncing on, the stored MAC and
        // should_connect false.
        String lastMac = PrefsHelper.getInstance().getLastDevice();
        if (!lastMac.equals("none"))
        {
            Intent intent = new Intent(context, SyncLoadActivity.class);
            intent.putExtra("is_syncing", true);
            intent.putExtra("previous_mac", lastMac);
            intent.putExtra("should_connect", false);
            startActivity(intent);
            finish();
        } else
        {
            returnToSelect();
        }
    }

    private void returnToSelect()
    {
        // Writes the marker even when the caller found it already stored, so later getLastDevice
        // checks see no device.
        PrefsHelper.getInstance().setLastDevice("none");
        Intent intent = new Intent(context, DeviceSelectActivity.class);
        startActivity(intent);
        finish();
    }

    private BroadcastReceiver createLifeCycleReceiver()
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int type = intent.getIntExtra("broadcast_type", 0);
                // Only the foreground event leads to a reconnect; any other type disconnects the
                // Bluetooth link and leaves the screen open.
                if (type == SafeUtils.Broadcasts.APP_ENTERED_FOREGROUND)
                {
                    attemptReconnect();
                }
                else
                {
                    BluetoothCommunication.getInstance().disconnect();
                }
            }
        };
    }

    @Override
    public void onBackPressed()
    {
        // Back starts the dashboard fresh instead of returning along the back stack, matching the
        // Done button.
        Intent intent = new Intent(context, DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshing before registering brings the widgets up to date with any state that changed
        // while paused, when replies were not being received.
        setUpView();
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("com.vaultek.humidor.bluetooth_response"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume, so replies reach this screen only while it is
        // in the foreground.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the life-cycle registration in onCreate.
        localBroadcastManager.unregisterReceiver(lifeCycleReceiver);
        finish();
    }

    void setUpView()
    {
        isLoading = true;
        // CurrentUser.getDevice() must return a device here; its sensor fields are read with no
        // null check.
        Device device = CurrentUser.getDevice();
        System.out.println(String.format(Locale.getDefault(), "Converted Status: (Temp)%.2f, (Humid)%.2f, (Battery)%d, (H_Alarm)%s, (T_Alarm)%s, (BL_Alarm)%s",
                device.sensor.temperature.get(true), device.sensor.humidity.get(), device.sensor.power, device.sensor.h_alarm, device.sensor.t_alarm, device.sensor.bl_alarm));
        switchTempAlarm.setChecked(device.isTempAlarmEnabled());
        switchHumidityAlarm.setChecked(device.isHumidityAlarmEnabled());
        switchBatteryAlarm.setChecked(device.isBatteryAlarmEnabled());

        // Any stored scale other than "F" shows Celsius. The button to check is set first, so its
        // listener already unchecks the other and the second call changes nothing.
        if (PrefsHelper.getInstance().getScaleType().equals("F"))
        {
            rbF.setChecked(true);
            rbC.setChecked(false);
        }
        else
        {
            rbC.setChecked(true);
            rbF.setChecked(false);
        }

        // Lowered only after every setChecked call, so none of them queued an alarm command.
        isLoading = false;
    }

    void changeName()
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View view = View.inflate(context, R.layout.dialog_change_name, null);
        final EditText etName = view.findViewById(R.id.et_edit_name);
        etName.setText(CurrentUser.getDevice().getNickName());
        Button okButton = view.findViewById(R.id.btn_edit_name_ok);
        Button cancelButton = view.findViewById(R.id.btn_edit_name_cancel);
        builder.setView(view);
        // Neither Back nor a touch outside closes the dialog; only its two buttons do.
        builder.setCancelable(false);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The entered text replaces the nick_name token and is sent as typed, an empty
                // string included. The screen redraws when a NAME_UPDATED broadcast arrives, not
                // here.
                String command = "{[SET(Nickname)][Auth:auth_code,Nick:nick_name]}";
                BluetoothCommunication.getInstance().addMessage(command.replace("nick_name", etName.getText().toString()));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    void changePresets()
    {
        // Leaves for the thresholds screen and finishes this one.
        Intent intent = new Intent(context, ThresholdsActivity.class);
        startActivity(intent);
        finish();
    }

    void toggleAlarm()
    {
        // Starts from the request CreateThresholdRequest builds off the sensor and sets all three
        // alarm flags from the switches. Example: turning humidity on while temperature is on and
        // battery off sends humidity true, temperature true, battery false.
        SensorProtocol.ThresholdRequest request = CurrentUser.getDevice().sensor.CreateThresholdRequest();
        request.h_alarm_en = switchHumidityAlarm.isChecked();
        request.t_alarm_en = switchTempAlarm.isChecked();
        request.bl_alarm_en = switchBatteryAlarm.isChecked();

        BluetoothCommunication.getInstance().addMessage(request.toCommand());
    }

    void showCalibrateHumidityDialog()
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View view = View.inflate(context, R.layout.dialog_calibrate_humidity, null);
        Button okButton = view.findViewById(R.id.btn_calibrate_ok);
        Button cancelButton = view.findViewById(R.id.btn_calibrate_cancel);
        final EditText etCurrent = view.findViewById(R.id.et_current_humid);
        final EditText etCorrect = view.findViewById(R.id.et_correct_humid);
        etCorrect.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                System.out.println(s);
                try
                {
                    // Clamps the correct value to 1..100. setText here runs this watcher again,
                    // but "100" and "1" are in range, so it stops after one round. Typing 150
                    // leaves 100, while 0 or -5 becomes 1; empty or non-numeric text is left
                    // alone. Only the 100 case moves the cursor to the end.
                    if (Integer.parseInt(s.toString()) > 100)
                    {
                        etCorrect.setText("100");
                        etCorrect.setSelection(etCorrect.getText().length());
                    }
                    else if (Integer.parseInt(s.toString()) < 1)
                    {
                        etCorrect.setText("1");
                    }
                }
                catch (NumberFormatException ex)
                {

                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        TextView currentOffsetView = view.findViewById(R.id.tv_current_offset);
        Device device = CurrentUser.getDevice();
        // Offsets are stored per device MAC address.
        int currentOffset = PrefsHelper.getInstance().getHumidityOffset(CurrentUser.getDevice().getMac());
        currentOffsetView.setText("Current humidity offset: " + currentOffset + "%");
        // The current field shows humidity.get() minus the stored offset, the correct field
        // humidity.get() itself, both rounded. Example: a reading of 65.4 with offset 3 shows 62
        // and 65; pressing OK unchanged computes 65 - 62 = 3, keeping the offset. Only the correct
        // field is clamped.
        int current = (int) Math.round(device.sensor.humidity.get() - currentOffset);
        etCurrent.setText(String.valueOf(current));
        etCorrect.setText(String.valueOf((int) Math.round(device.sensor.humidity.get())));
        builder.setView(view);
        builder.setCancelable(false);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        //set up buttons
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int current;
                int correct;
                // An empty field keeps the dialog open, with nothing sent.
                try
                {
                    current = Integer.parseInt(etCurrent.getText().toString());
                    correct = Integer.parseInt(etCorrect.getText().toString());
                }
                catch (NumberFormatException ex)
                {
                    return;
                }
                // Measured from the current field, so the result replaces the stored offset rather
                // than adding to it: current 62 and correct 70 give 8.
                int offset = correct - current;
                calibrateHumidity(offset);
                dialog.dismiss();
                // The message shows the offset held in PrefsHelper, which the threshold
                // request's toCommand has just stored.
                Helper.makeToastLong(context, "Your humidity readings and thresholds have been adjusted by " + PrefsHelper.getInstance().getHumidityOffset(CurrentUser.getDevice().getMac()) + "%");
                // Refreshes the switches and scale buttons from CurrentUser's device.
                setUpView();
            }
        });
        dialog.show();
    }

    /**
     * Queues a threshold request that carries the new humidity offset; its toCommand stores the
     * offset for the device.
     */
    void calibrateHumidity(int offset)
    {
        // Only the offset is changed; every other field is whatever CreateThresholdRequest filled
        // in from the sensor.
        SensorProtocol.ThresholdRequest request = CurrentUser.getDevice().sensor.CreateThresholdRequest();
        request.humidity_offset.set(offset);
        BluetoothCommunication.getInstance().addMessage(request.toCommand());
    }
}
