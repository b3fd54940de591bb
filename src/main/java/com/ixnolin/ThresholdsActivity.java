/*
 * Lets the user pick humidity and temperature thresholds for the current device. The choices are a
 * tobacco preset, a herb preset, or custom values typed into two dialogs. onCreate builds a
 * threshold request from the device's sensor, reads the stored type and applies the matching
 * choice, so the request holds whatever the last choice or saved dialog wrote. Each pair is shown
 * one unit inside its stored values (low plus one, high minus one), and the dialogs take that unit
 * back off when saving. Done stores the type, zeroes the humidity offset and opens the alarms
 * screen, while a local lifecycle broadcast can redirect to a sync or device-selection screen
 * instead.
 */
package com.ixnolin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ThresholdsActivity extends AppCompatActivity {

    /**
     * Loaded from the scale preference, but the toggles in the temperature dialog also flip it,
     * which changes how refreshTemperature labels the custom row from then on.
     */
    private boolean fahrenheit = false;
    private Button btnChooseTobacco;
    private Button btnChooseHerb;
    private Button btnChooseCustom;
    private RelativeLayout viewTobacco;
    private TextView tvTobaccoRHLabel;
    private TextView tvTobaccoRHNum;
    private TextView tvTobaccoTempLabel;
    private TextView tvTobaccoTempNum;
    private RelativeLayout viewHerb;
    private TextView tvHerbRHLabel;
    private TextView tvHerbRHNum;
    private TextView tvHerbTempLabel;
    private TextView tvHerbTempNum;
    private RelativeLayout viewCustom;
    private TextView tvCustomRHLabel;
    private TextView tvCustomRHNum;
    private TextView tvCustomTempLabel;
    private TextView tvCustomTempNum;
    /**
     * Working copy of the thresholds: presets and dialogs write into it, and every number shown on
     * this screen is read back from it.
     */
    private SensorProtocol.ThresholdRequest request;
    private BroadcastReceiver lifeCycleReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by each choose method; it reaches preferences and the device only when Done is pressed.
     */
    private int thresholdType = 1;
    /**
     * Raised while the temperature dialog sets its toggles' starting state, so their listeners
     * only restyle and leave the fields and the scale alone.
     */
    private boolean isLoading = false;
    private Context context = this;
    private boolean useOffset = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thresholds);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        lifeCycleReceiver = createLifeCycleReceiver();
        // Any scale setting other than "F" means Celsius.
        fahrenheit = PrefsHelper.getInstance().getScaleType().equals("F");

        // Tobacco
        viewTobacco = findViewById(R.id.layout_tobacco);
        btnChooseTobacco = findViewById(R.id.btn_choose_tobacco);
        tvTobaccoRHLabel = findViewById(R.id.txt_rh_tobacco);
        tvTobaccoRHNum = findViewById(R.id.txt_rh_tobacco_numbers);
        tvTobaccoTempLabel = findViewById(R.id.txt_temp_tobacco);
        tvTobaccoTempNum = findViewById(R.id.txt_temp_tobacco_numbers);
        btnChooseTobacco.setOnClickListener(tobaccoClick);
        tvTobaccoRHLabel.setOnClickListener(tobaccoClick);
        tvTobaccoRHNum.setOnClickListener(tobaccoClick);
        tvTobaccoTempLabel.setOnClickListener(tobaccoClick);
        tvTobaccoTempNum.setOnClickListener(tobaccoClick);
        viewTobacco.setOnClickListener(tobaccoClick);

        // Herb
        viewHerb = findViewById(R.id.layout_herb);
        btnChooseHerb = findViewById(R.id.btn_choose_herb);
        tvHerbRHLabel = findViewById(R.id.txt_rh_herb);
        tvHerbRHNum = findViewById(R.id.txt_rh_herb_numbers);
        tvHerbTempLabel = findViewById(R.id.txt_temp_herb);
        tvHerbTempNum = findViewById(R.id.txt_temp_herb_numbers);
        viewHerb.setOnClickListener(herbClick);
        btnChooseHerb.setOnClickListener(herbClick);
        tvHerbRHLabel.setOnClickListener(herbClick);
        tvHerbRHNum.setOnClickListener(herbClick);
        tvHerbTempLabel.setOnClickListener(herbClick);
        tvHerbTempNum.setOnClickListener(herbClick);

        // Custom
        viewCustom = findViewById(R.id.layout_custom);
        btnChooseCustom = findViewById(R.id.btn_choose_custom);
        tvCustomRHLabel = findViewById(R.id.txt_rh_custom);
        tvCustomRHNum = findViewById(R.id.btn_rh_custom_numbers);
        tvCustomTempLabel = findViewById(R.id.txt_temp_custom);
        tvCustomTempNum = findViewById(R.id.btn_temp_custom_numbers);
        viewCustom.setOnClickListener(customClick);
        btnChooseCustom.setOnClickListener(customClick);
        tvCustomRHLabel.setOnClickListener(customClick);
        tvCustomTempLabel.setOnClickListener(customClick);
        // These two fields open editors instead of selecting the row; a disabled view gets no
        // clicks, so the editors only open after chooseCustom enables them.
        tvCustomRHNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editHumidity();
            }
        });
        tvCustomTempNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTemperature();
            }
        });
        // request and thresholdType must be set before the refresh calls and the switch below,
        // which read the request and then overwrite it.
        Device d = CurrentUser.getDevice();
        request = d.sensor.CreateThresholdRequest();
        thresholdType = d.getThresholdsType();
        refreshTemperature();
        refreshHumidity(false);

        Button btnDone = findViewById(R.id.btn_thresholds_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type goes both to preferences, keyed by the device MAC, and to the in-memory
                // device; the humidity offset for that MAC is reset to 0 at the same time.
                PrefsHelper.getInstance().setThresholdType(CurrentUser.getDevice().getMac(), thresholdType);
                CurrentUser.getDevice().setThresholdsType(thresholdType);
                Intent intent = new Intent(context, EnableAlarmsActivity.class);
                PrefsHelper.getInstance().setHumidityOffset(0,CurrentUser.getDevice().getMac());
                ThresholdsActivity.this.startActivity(intent);
                finish();
            }
        });

        // Registered here and unregistered in onDestroy, so it listens for the whole life of the
        // activity, not only while it is visible.
        localBroadcastManager.registerReceiver(lifeCycleReceiver, new IntentFilter("com.vaultek.humidor.app_life_cycle"));

        // 1 = tobacco, 2 = herb, 3 = custom
        switch (thresholdType) {
            case 3:
                chooseCustom();
                break;
            case 2:
                chooseHerb();
                break;
            case 1:
            default:
                chooseTobacco();
        }
    }

    private BroadcastReceiver createLifeCycleReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = intent.getIntExtra("broadcast_type", 0);
                // Every broadcast type other than the foreground one disconnects Bluetooth and
                // leaves this screen open.
                if (type == SafeUtils.Broadcasts.APP_ENTERED_FOREGROUND) {
                    String lastDevice = PrefsHelper.getInstance().getLastDevice();
                    // With a remembered device it goes to the sync screen for that MAC with
                    // connecting turned off; with "none" it goes back to device selection; in both
                    // cases this activity finishes.
                    if (!lastDevice.equals("none")) {
                        Intent lastIntent = new Intent(context, SyncLoadActivity.class);
                        lastIntent.putExtra("is_syncing", true);
                        lastIntent.putExtra("previous_mac", lastDevice);
                        lastIntent.putExtra("should_connect", false);
                        startActivity(lastIntent);
                        finish();
                    } else {
                        Intent lastIntent = new Intent(context, DeviceSelectActivity.class);
                        startActivity(lastIntent);
                        finish();
                    }
                } else {
                    BluetoothCommunication.getInstance().disconnect();
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(lifeCycleReceiver);
        finish();
    }

    /**
     * Back is ignored, so the screen is left only through Done or a lifecycle redirect.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Opens a non-cancellable dialog (back and outside touches don't close it) that edits the
     * request's temperature pair in the current scale. Its F and C toggles convert the typed
     * values when switched. Save checks the values in Celsius and writes them into the request
     * only if every check passes.
     */
    private void editTemperature() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View dialogView = View.inflate(context, R.layout.dialog_temp_thresholds, null);
        final EditText lowEditText = dialogView.findViewById(R.id.etLowTemp);
        final EditText highEditText = dialogView.findViewById(R.id.etHighTemp);
        Button save = dialogView.findViewById(R.id.btn_save_temp);
        final ToggleButton rbTempF = dialogView.findViewById(R.id.rb_settings_f);
        final ToggleButton rbTempC = dialogView.findViewById(R.id.rb_settings_c);

        // Writes the shown values into the request in the scale that is current when it runs. The
        // toggles call it before they flip the fahrenheit field. A field that does not parse, such
        // as an empty one, leaves its value in the request as it was.
        final Runnable readFieldsRunnable = new Runnable() {
            public void run() {
                try {
                    double temp = Double.parseDouble(lowEditText.getText().toString());
                    request.temp_low.set(temp - 1.0d, fahrenheit);
                } catch (NumberFormatException e) {
                }
                try {
                    double temp = Double.parseDouble(highEditText.getText().toString());
                    request.temp_high.set(temp + 1.0d, fahrenheit);
                } catch (NumberFormatException e) {
                }
            }
        };

        // Shows the request one degree inside its stored pair, in the current scale: a low stored
        // as 64°F shows 65 and a high of 81°F shows 80.
        final Runnable displayRunnable = new Runnable() {
            public void run() {
                int temp = (int) Math.round(request.temp_low.get(fahrenheit) + 1.0d);
                int highTemp = (int) Math.round(request.temp_high.get(fahrenheit) - 1.0d);
                lowEditText.setText(String.valueOf(temp));
                highEditText.setText(String.valueOf(highTemp));
            }
        };

        // The toggles work as a pair: checking one unchecks the other, and that listener re-checks
        // the first, which is already checked and so fires no further callback, ending the chain
        // after one round.
        rbTempF.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (isChecked) {
                rbTempF.setBackgroundResource(R.drawable.rb_on2);
                if (!isLoading) {
                    readFieldsRunnable.run();
                    fahrenheit = true;
                    displayRunnable.run();
                }
            } else {
                rbTempF.setBackgroundResource(R.drawable.rb_off2);
            }
            rbTempC.setChecked(!isChecked);
        });

        rbTempC.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (isChecked) {
                rbTempC.setBackgroundResource(R.drawable.rb_on2);
                if (!isLoading) {
                    readFieldsRunnable.run();
                    fahrenheit = false;
                    displayRunnable.run();
                }
            } else {
                rbTempC.setBackgroundResource(R.drawable.rb_off2);
            }
            rbTempF.setChecked(!isChecked);
        });

        // The setChecked calls below fire the listeners; isLoading limits them to restyling, and
        // the fields are then filled once from the request.
        isLoading = true;
        rbTempF.setChecked(fahrenheit);
        rbTempC.setChecked(!fahrenheit);
        displayRunnable.run();
        isLoading = false;

        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lowStr = lowEditText.getText().toString();
                String highStr = highEditText.getText().toString();
                // An empty field, or a lone minus sign, falls back to 16 or 21, read in whichever
                // scale is current.
                if (lowStr.equals("") || lowStr.equals("-")) {
                    lowStr = "16";
                }
                if(highStr.equals("") || highStr.equals("-")) {
                    highStr = "21";
                }
                // Undoes the display offset: the typed low drops by one and the high rises by one,
                // so in Celsius 20 and 25 become 19 and 26.
                double displayLow = Double.parseDouble(lowStr) - 1.0d;
                double displayHigh = Double.parseDouble(highStr) + 1.0d;
                SensorProtocol.RawTemperature tlow = new SensorProtocol.RawTemperature(displayLow, fahrenheit);
                SensorProtocol.RawTemperature thigh = new SensorProtocol.RawTemperature(displayHigh, fahrenheit);
                // All checks run in Celsius, whatever scale was typed.
                double low = tlow.asC();
                double high = thigh.asC();
                long lowRound = Math.round(low);
                long highRound = Math.round(high);
                // The range checks use rounded Celsius: a low of -12.4 rounds to -12 and passes,
                // while -12.6 rounds to -13 and is refused.
                if (lowRound < -12) {
                    Helper.userAlert(context, "The threshold for low temperature cannot be lower than -12°C/11°F");
                    return;
                }
                if (highRound > 54) {
                    Helper.userAlert(context, "The threshold for high temperature cannot exceed 54°C/129°F");
                    return;
                }
                // The gap check instead truncates toward zero and works on the widened values:
                // typed 20 and 20 give 19 and 21, a gap of 2, and are refused, while 20 and 21
                // give 19 and 22 and pass.
                if ((((int) high) - ((int) low)) < 3) {
                    Helper.userAlert(context, "The difference between the low and high thresholds must be greater than 2°C");
                    return;
                }
                // Only after every check passes are the values passed through checkValue and
                // written into the request; refreshTemperature then redraws the custom row.
                displayLow = checkValue(displayLow, fahrenheit);
                tlow.set(displayLow, fahrenheit);
                displayHigh = checkValue(displayHigh, fahrenheit);
                thigh.set(displayHigh, fahrenheit);
                request.temp_low.set(tlow);
                request.temp_high.set(thigh);
                refreshTemperature();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * In Fahrenheit, a value exactly equal to one of the whole numbers 18, 26, 34 and so on up to
     * 122, eight apart, gets 0.4 added, so 74.0 becomes 74.4. Any other value, and every Celsius
     * value, comes back unchanged. Double.compare means only an exact match counts, so 74.01
     * passes through unchanged.
     */
    private double checkValue(double raw, boolean fahrenheit) {
        if (fahrenheit) {
            if (Double.compare(raw, 18.0d) == 0) {
                return 18.4d;
            }
            if (Double.compare(raw, 26.0d) == 0) {
                return 26.4d;
            }
            if (Double.compare(raw, 34.0d) == 0) {
                return 34.4d;
            }
            if (Double.compare(raw, 42.0d) == 0) {
                return 42.4d;
            }
            if (Double.compare(raw, 50.0d) == 0) {
                return  50.4d;
            }
            if (Double.compare(raw, 58.0d) == 0) {
                return 58.4d;
            }
            if (Double.compare(raw, 66.0d) == 0) {
                return  66.4d;
            }
            if (Double.compare(raw, 74.0d) == 0) {
                return 74.4d;
            }
            if (Double.compare(raw, 82.0d) == 0) {
                return  82.4d;
            }
            if (Double.compare(raw, 90.0d) == 0) {
                return 90.4d;
            }
            if (Double.compare(raw, 98.0d) == 0) {
                return 98.4d;
            }
            if (Double.compare(raw, 106.0d) == 0) {
                return 106.4d;
            }
            if (Double.compare(raw, 114.0d) == 0) {
                return 114.4d;
            }
            if (Double.compare(raw, 122.0d) == 0) {
                return 122.4d;
            }
            return raw;
        }

        return raw;
    }

    /**
     * Opens a non-cancellable dialog showing the request's humidity pair one point inside its
     * stored values. Save checks the typed percents, widens them back and stores them in the
     * request.
     */
    private void editHumidity() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View dialogView = View.inflate(context, R.layout.dialog_humidity_thresholds, null);
        final EditText lowEditText = dialogView.findViewById(R.id.et_low_humid);
        final EditText highEditText = dialogView.findViewById(R.id.et_high_humid);
        Button save_humidity = dialogView.findViewById(R.id.btn_save_humidity);
        lowEditText.setText(String.valueOf((int) Math.round(request.humidity_low.get() + 1.0d)));
        highEditText.setText(String.valueOf((int) Math.round(request.humidity_high.get() - 1.0d)));


        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        save_humidity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lowStr = lowEditText.getText().toString();
                String highStr = highEditText.getText().toString();
                // An empty low becomes 0, which the first check then refuses; an empty high
                // becomes 99.
                if (lowStr.equals("") || lowStr.equals("-")) {
                    lowStr = "0";
                }
                if (highStr.equals("") || highStr.equals("-")) {
                    highStr = "99";
                }
                double low = Double.parseDouble(lowStr);
                double high = Double.parseDouble(highStr);
                // Written as a negated comparison so that a NaN parse, which fails every
                // comparison, is refused too.
                if (!(low >= 1)) {
                    Helper.userAlert(context, "The threshold for low humidity cannot be lower than 1%");
                    return;
                }
                if (!(high <= 100)) {
                    Helper.userAlert(context, "The threshold for high humidity cannot exceed 100%");
                    return;
                }
                // The gap is checked on the typed values: 60 and 63 pass, 60 and 62 are refused.
                if ((high - low) < 3) {
                    Helper.userAlert(context, "The difference between the low and high thresholds must be greater than 2%");
                    return;
                }
                // Widens by one each way, clamped to 1..100: typed 65 and 75 store 64 and 76,
                // while typed 1 and 100 store 1 and 100.
                low = (low - 1 > 1) ? low - 1 : 1;
                high = (high + 1 <= 100) ? high + 1 : 100;
                request.humidity_low.set(low);
                request.humidity_high.set(high);
                refreshHumidity(false);
                // Cleared after a manual humidity save; both presets set it back to true.
                useOffset = false;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Writes the request humidity into the custom row, one point inside the stored values: stored
     * 64 and 76 read "Low 65% | High 75%". The row is updated whichever option is selected.
     */
    private void refreshHumidity(boolean custom) {
        String low = String.valueOf((int) Math.round(request.humidity_low.get() + 1.0d));
        String high = String.valueOf((int) Math.round(request.humidity_high.get() - 1.0d));
        tvCustomRHNum.setText("Low " + low + "% | " + "High " + high + "%");
    }

    /**
     * Rounds each stored temperature in the current scale, then steps it one degree inward; in
     * Fahrenheit the presets' 64 and 81 read "Low 65°F | High 80°F".
     */
    private void refreshTemperature() {
        String low = String.valueOf((int) Math.round(request.temp_low.get(fahrenheit)) + 1);
        String high = String.valueOf((int) Math.round(request.temp_high.get(fahrenheit)) - 1);
        String scale = "C";
        if (fahrenheit) {
            scale = "F";
        }
        tvCustomTempNum.setText("Low " + low + "°" + scale + " | " + "High " + high + "°" + scale);
    }

    /**
     * Every view in the tobacco row shares this listener, so tapping anywhere on the row selects
     * the preset.
     */
    private View.OnClickListener tobaccoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chooseTobacco();
        }
    };

    /**
     * Overwrites the request with fixed values: humidity 64 to 76 and temperature 64 to 81, given
     * in Fahrenheit. It then highlights this row, dims the other two to half alpha and disables
     * the custom number fields.
     */
    private void chooseTobacco() {
        useOffset = true;
        request.humidity_low.set(64d);
        request.humidity_high.set(76d);
        request.temp_low.set(64d, true);
        request.temp_high.set(81d, true);
        setCustomAlpha(.5f);
        setHerbAlpha(.5f);
        setTobaccoAlpha(1f);
        thresholdType = 1;
        viewCustom.setBackgroundResource(0);
        viewHerb.setBackgroundResource(0);
        viewTobacco.setBackgroundResource(R.drawable.bg_selected);
        tvCustomRHNum.setEnabled(false);
        tvCustomTempNum.setEnabled(false);
        refreshHumidity(false);
        refreshTemperature();
    }

    private View.OnClickListener herbClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chooseHerb();
        }
    };

    /**
     * Works like chooseTobacco but with humidity 54 to 66; the temperature pair is the same.
     */
    private void chooseHerb() {
        useOffset = true;
        request.humidity_low.set(54d);
        request.humidity_high.set(66d);
        request.temp_low.set(64d, true);
        request.temp_high.set(81d, true);
        setCustomAlpha(.5f);
        setHerbAlpha(1f);
        setTobaccoAlpha(.5f);
        thresholdType = 2;
        viewCustom.setBackgroundResource(0);
        viewHerb.setBackgroundResource(R.drawable.bg_selected);
        viewTobacco.setBackgroundResource(0);
        tvCustomRHNum.setEnabled(false);
        tvCustomTempNum.setEnabled(false);
        refreshTemperature();
        refreshHumidity(false);
    }

    private View.OnClickListener customClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chooseCustom();
        }
    };

    /**
     * Copies only the humidity pair from the device's sensor into the request. The temperature
     * pair keeps whatever the request already held, from onCreate or the last preset, and only the
     * humidity text is redrawn. It also enables the custom number fields so their dialogs can
     * open.
     */
    private void chooseCustom() {
        setCustomAlpha(1f);
        setHerbAlpha(.5f);
        setTobaccoAlpha(.5f);
        Device d = CurrentUser.getDevice();
        request.humidity_low.set(d.sensor.humidity_low.get());
        request.humidity_high.set(d.sensor.humidity_high.get());
        thresholdType = 3;
        viewCustom.setBackgroundResource(R.drawable.bg_selected);
        viewHerb.setBackgroundResource(0);
        viewTobacco.setBackgroundResource(0);
        tvCustomRHNum.setEnabled(true);
        tvCustomTempNum.setEnabled(true);
        refreshHumidity(true);
    }

    /**
     * Applies one alpha to a row's container and each of its views; the choose methods pass 1 for
     * the selected row and 0.5 for the others.
     */
    private void setTobaccoAlpha(float alpha) {
        viewTobacco.setAlpha(alpha);
        tvTobaccoRHLabel.setAlpha(alpha);
        btnChooseTobacco.setAlpha(alpha);
        tvTobaccoRHNum.setAlpha(alpha);
        tvTobaccoTempLabel.setAlpha(alpha);
        tvTobaccoTempNum.setAlpha(alpha);
    }

    private void setHerbAlpha(float alpha) {
        viewHerb.setAlpha(alpha);
        tvHerbRHLabel.setAlpha(alpha);
        btnChooseHerb.setAlpha(alpha);
        tvHerbRHNum.setAlpha(alpha);
        tvHerbTempLabel.setAlpha(alpha);
        tvHerbTempNum.setAlpha(alpha);
    }

    private void setCustomAlpha(float alpha) {
        viewCustom.setAlpha(alpha);
        tvCustomRHLabel.setAlpha(alpha);
        btnChooseCustom.setAlpha(alpha);
        tvCustomRHNum.setAlpha(alpha);
        tvCustomTempLabel.setAlpha(alpha);
        tvCustomTempNum.setAlpha(alpha);
    }
}
