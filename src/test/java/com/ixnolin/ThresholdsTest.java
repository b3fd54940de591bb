/*
 * Opens the custom thresholds screen for the humidor found by the scan and checks the humidity and
 * temperature dialogs. It checks the alerts that reject bad ranges, the values stored one step
 * wider on each side, and the button labels. The save helper types both fields, taps save and
 * dismisses any alert, so a test can run several saves in one dialog.
 */
package com.ixnolin;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import humidor.Humidor;

/** Job 7: the custom humidity and temperature dialogs. */
public class ThresholdsTest extends OnPhone {
    private SensorProtocol.ThresholdRequest request;

    @Before
    public void custom() {
        prefs().setShowPrivacy(false);
        phone.launch().run(3).tap("tv_select_safe_name").run(3).tap("btn_choose_custom");
        // The request is read once here; the tests read its fields after each save.
        request = CurrentUser.getDevice().sensor.currentThresholdRequest;
    }

    @Test
    public void humidityDialogRejectsOutOfRangeAndNarrowRanges() {
        phone.tap("btn_rh_custom_numbers");
        assertEquals("The threshold for low humidity cannot be lower than 1%", humidity("0", "70"));
        assertEquals("The threshold for high humidity cannot exceed 100%", humidity("60", "101"));
        // 62 − 60 = 2, which is not greater than 2, so the range is rejected.
        assertEquals("The difference between the low and high thresholds must be greater than 2%", humidity("60", "62"));
    }

    @Test
    public void humidityRangeIsStoredOneWider() {
        phone.tap("btn_rh_custom_numbers");
        // An accepted range is widened by one on each side: 65–72 is stored as 64–73, while the
        // button shows the typed values.
        assertEquals(null, humidity("65", "72"));
        assertEquals(64, request.humidity_low.get(), 0.01);
        assertEquals(73, request.humidity_high.get(), 0.01);
        assertEquals("Low 65% | High 72%", text("btn_rh_custom_numbers"));
        phone.tap("btn_thresholds_done");
        assertEquals(3, prefs().getThresholdType(Humidor.ADDRESS));
    }

    @Test
    public void temperatureDialogRejectsOutOfRangeAndNarrowRanges() {
        phone.tap("btn_temp_custom_numbers").tap("rb_settings_c");
        assertEquals("The threshold for low temperature cannot be lower than -12°C/11°F", temperature("-20", "20"));
        assertEquals("The threshold for high temperature cannot exceed 54°C/129°F", temperature("10", "60"));
        assertEquals("The difference between the low and high thresholds must be greater than 2°C", temperature("20", "20"));
    }

    @Test
    public void scaleToggleConvertsAndTheRangeIsStoredOneWider() {
        phone.tap("btn_temp_custom_numbers");
        assertEquals("65", text("etLowTemp"));
        assertEquals("80", text("etHighTemp"));
        phone.tap("rb_settings_c");
        // The conversion rounds inward: 65 °F is 18.3 °C, shown as 19, and 80 °F is 26.7 °C, shown
        // as 26.
        assertEquals("19", text("etLowTemp"));
        assertEquals("26", text("etHighTemp"));
        assertEquals(null, temperature("18", "24"));
        // 18–24 °C is stored as 17–25 °C, the same one-step widening as humidity.
        assertEquals(17, request.temp_low.asC(), 0.01);
        assertEquals(25, request.temp_high.asC(), 0.01);
        assertEquals("Low 18°C | High 24°C", text("btn_temp_custom_numbers"));
    }

    @Test
    public void temperatureDialogTakesAnEmptyFieldAndALoneMinus() {
        // After the low field is emptied, switching the scale still fills it, expected as 19.
        phone.tap("btn_temp_custom_numbers").type("etLowTemp", "").tap("rb_settings_c");
        assertEquals("19", text("etLowTemp"));
        // A lone minus is saved with no alert; the label then expects a low of 16 °C.
        assertEquals(null, temperature("-", "24"));
        assertEquals("Low 16°C | High 24°C", text("btn_temp_custom_numbers"));
    }

    private String humidity(String low, String high) {
        return save("et_low_humid", low, "et_high_humid", high, "btn_save_humidity");
    }

    private String temperature(String low, String high) {
        return save("etLowTemp", low, "etHighTemp", high, "btn_save_temp");
    }

    /** Saves the dialog's fields; returns the alert that rejects them, closed again, or null. */
    private String save(String lowField, String low, String highField, String high, String button) {
        phone.type(lowField, low).type(highField, high).tap(button);
        String alert = alert();
        if (alert != null) {
            // Phone.view falls back to Android's own ids, so button1 is the alert's positive
            // button. Closing the alert leaves the threshold dialog ready for the next save.
            phone.tap("button1");
        }
        return alert;
    }
}
