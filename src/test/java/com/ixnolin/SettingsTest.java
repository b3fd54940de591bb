package com.ixnolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import humidor.Humidor;

/** Job 11: the settings of a paired humidor. */
public class SettingsTest extends OnPhone {

    @Before
    public void onSettings() {
        launchPaired();
        phone.tap("btn_settings");
        assertScreen(SettingsActivity.class);
    }

    @Test
    public void alarmSwitchSendsTheThresholdsWithTheNewFlag() {
        assertTrue(((ToggleButton) phone.view("switch_humid_alarm")).isChecked());
        // Index 3 is the low-alarm word and index 0 the high-alarm word; the top 7 bits hold
        // humidity and the low 9 bits temperature. With low above high, Humidor.outside reports no
        // humidity alarm.
        phone.tap("switch_humid_alarm").run(1);
        // The humidity limits are stored the wrong way round, the temperature ones are not.
        assertTrue((humidor.limits[3] & 0xfe00) > (humidor.limits[0] & 0xfe00));
        assertTrue((humidor.limits[3] & 0x1ff) < (humidor.limits[0] & 0x1ff));
        assertFalse(CurrentUser.getDevice().isHumidityAlarmEnabled());
        assertFalse(((ToggleButton) phone.view("switch_humid_alarm")).isChecked());
        assertTrue(((ToggleButton) phone.view("switch_temp_alarm")).isChecked());
    }

    @Test
    public void celsiusIsStoredAndShownOnTheDashboard() {
        phone.tap("rb_settings_c");
        assertEquals("C", prefs().getScaleType());
        assertFalse(((ToggleButton) phone.view("rb_settings_f")).isChecked());
        phone.tap("btn_settings_done");
        assertScreen(DashboardActivity.class);
        // The humidor's 19.5 °C goes out as raw 24154, which decodes to just under 19.5, so 19 is
        // expected.
        assertEquals("19°C", text("tv_temp_number"));
    }

    @Test
    public void newNameIsSentAndShownAfterBack() {
        phone.tap("btnChangeName").type("et_edit_name", "Walk-in").tap("btn_edit_name_ok").run(1);
        assertEquals("Walk-in", humidor.nickname);
        // Back is pressed on the activity itself, outside Phone, so run is needed to close the
        // finished settings screen and resume the dashboard.
        phone.screen().onBackPressed();
        phone.run(0.1);
        assertScreen(DashboardActivity.class);
        assertEquals("Walk-in", text("tv_nickname"));
    }

    @Test
    public void changePresetsOpensTheThresholds() {
        phone.tap("btnChangePresets");
        assertScreen(ThresholdsActivity.class);
    }

    @Test
    public void calibrationKeepsTheCorrectValueInRangeAndStoresTheWholeOffset() {
        phone.tap("btnCalibrateHumidity");
        assertEquals("Current humidity offset: 0%", text("tv_current_offset"));
        assertEquals("68", text("et_current_humid"));
        // The field clamps while its text changes: 150 becomes 100 and 0 becomes 1.
        phone.type("et_correct_humid", "150");
        assertEquals("100", text("et_correct_humid"));
        phone.type("et_correct_humid", "0");
        assertEquals("1", text("et_correct_humid"));
        phone.type("et_correct_humid", "73").tap("btn_calibrate_ok");
        // The offset is the correct value less the current one: 73 − 68 = 5.
        assertEquals(5, prefs().getHumidityOffset(Humidor.ADDRESS));
        assertEquals("Your humidity readings and thresholds have been adjusted by 5%", ShadowToast.getTextOfLatestToast());
        phone.tap("btn_settings_done").run(21);
        assertEquals("73%", text("tvHumidityNumber"));
    }

    @Test
    public void calibrationTakesAFourthDigitAndStaysOpenOnAnEmptyField() {
        phone.tap("btnCalibrateHumidity").type("et_correct_humid", "1000");
        assertEquals("100", text("et_correct_humid"));
        // With an empty field nothing is sent, so the humidor's received count stays the same, and
        // the field can still be read.
        int sent = humidor.received.size();
        phone.type("et_correct_humid", "").tap("btn_calibrate_ok");
        assertEquals(sent, humidor.received.size());
        assertEquals("", text("et_correct_humid"));
    }
}
