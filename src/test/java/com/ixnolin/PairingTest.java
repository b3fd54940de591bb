/*
 * Before each test, scans to device selection. Each test then picks the humidor and follows it
 * through sync, thresholds and the alarm choice to the dashboard. It checks the commands the
 * humidor received, the device held in CurrentUser, and the preferences that mark the device set
 * up and remembered.
 */
package com.ixnolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import humidor.Humidor;

/** Jobs 6 to 8: a picked humidor is connected, given thresholds and alarms, and remembered. */
public class PairingTest extends OnPhone {

    @Before
    public void scanned() {
        prefs().setShowPrivacy(false);
        // Three seconds gets past the splash and lets the scan list the humidor's name for
        // tapping.
        phone.launch().run(3);
    }

    @Test
    public void pickedHumidorIsConnectedAndReadThenGoesToThresholds() {
        phone.tap("tv_select_safe_name");
        assertScreen(SyncLoadActivity.class);
        phone.run(3);
        assertScreen(ThresholdsActivity.class);
        // One service discovery, so one status request.
        assertEquals(List.of("{[GET(RawStatus)][Auth:" + prefs().getAuth() + "]}"), humidor.received);
        assertEquals(Humidor.ADDRESS, CurrentUser.getDevice().getMac());
        // The sensor holds the 68 % that the humidor reports, which the dashboard test also shows.
        assertEquals(68.0, CurrentUser.getDevice().sensor.humidity.get(), 0.01);
    }

    @Test
    public void herbPresetWithSilentAlarmsIsSentAndTheDeviceRemembered() {
        phone.tap("tv_select_safe_name").run(3).tap("btn_choose_herb").tap("btn_thresholds_done");
        assertScreen(EnableAlarmsActivity.class);
        assertEquals(2, prefs().getThresholdType(Humidor.ADDRESS));
        phone.tap("btn_enable_alarms_no").run(1);
        assertScreen(DashboardActivity.class);
        // The setup screens are gone, leaving the dashboard as the only screen.
        assertEquals(1, phone.screenCount());
        assertEquals(Humidor.ADDRESS, prefs().getLastDevice());
        assertTrue(prefs().isSetup(Humidor.ADDRESS));
        assertEquals("Cellar", text("tv_nickname"));
        // Silent alarms go to the device as limits the wrong way round; herb is 54 to 66 %.
        SensorProtocol sensor = CurrentUser.getDevice().sensor;
        assertFalse(sensor.h_alarm_en);
        assertFalse(sensor.t_alarm_en);
        assertEquals(54, sensor.humidity_low.get(), 0.8);
        assertEquals(66, sensor.humidity_high.get(), 0.8);
    }

    @Test
    public void audibleAlarmsAreEnabledOnTheDevice() {
        phone.tap("tv_select_safe_name").run(3).tap("btn_thresholds_done").tap("btn_enable_alarms_yes").run(1);
        // The expected command carries the humidor's four stored limits as four-digit lowercase
        // hex after the auth code, and ends in 1.
        assertTrue(humidor.received.contains(String.format(
                "{[SET(RawAlertLimit)][Auth:%s,Values:%04x,%04x,%04x,%04x,1]}", prefs().getAuth(),
                humidor.limits[0], humidor.limits[1], humidor.limits[2], humidor.limits[3])));
        assertTrue(CurrentUser.getDevice().sensor.h_alarm_en);
        assertTrue(CurrentUser.getDevice().sensor.t_alarm_en);
    }
}
