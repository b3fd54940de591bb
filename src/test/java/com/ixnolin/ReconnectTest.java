/*
 * Each test starts with the humidor remembered, set up and given preset 2, then launches. The app
 * finds the humidor again by scan, or connects straight away when the adapter already knows it as
 * an LE device. An address that is never found gives an error after 45 s and is forgotten. A
 * refused connection gives a single error carrying its status.
 */
package com.ixnolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

import humidor.Humidor;

/** Job 9: a remembered humidor is found again and read into the dashboard. */
public class ReconnectTest extends OnPhone {

    @Before
    public void rememberedWithTheHerbPreset() {
        remembered();
        prefs().setThresholdType(Humidor.ADDRESS, 2);
    }

    @Test
    public void scanFindsTheRememberedHumidorAndReadsItIntoTheDashboard() {
        phone.launch().run(8);
        assertScreen(DashboardActivity.class);
        String auth = prefs().getAuth();
        // The limits request is not the first command sent, and the nickname request follows it.
        assertTrue(humidor.received.indexOf("{[GET(RawAlertLimit)][Auth:" + auth + "]}") > 0);
        assertTrue(humidor.received.indexOf("{[GET(Nickname)][Auth:" + auth + "]}") > humidor.received.indexOf("{[GET(RawAlertLimit)][Auth:" + auth + "]}"));
        assertEquals("Cellar", text("tv_nickname"));
        // The preset stored for the address is copied onto the current device.
        assertEquals(2, CurrentUser.getDevice().getThresholdsType());
        assertTrue(CurrentUser.getDevice().sensor.h_alarm_en);
    }

    @Test
    public void cachedHumidorIsConnectedWithoutScanning() {
        // Because the adapter knows the device as LE, the app connects without a scan, so none is
        // active.
        shadowOf(Humidor.adapter().getRemoteDevice(Humidor.ADDRESS)).setType(BluetoothDevice.DEVICE_TYPE_LE);
        phone.launch().run(8);
        assertScreen(DashboardActivity.class);
        assertTrue(shadowOf(Humidor.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void humidorOutOfRangeFor45SecondsGivesTheErrorThenDeviceSelection() {
        prefs().setLastDevice("C0:FF:EE:99:99:99");
        phone.launch().run(3);
        assertScreen(SyncLoadActivity.class);
        // The 45 s wait ends between 46 and 48 s after launch, which these two checks bracket.
        phone.run(43);
        assertEquals(null, alert());
        phone.run(2);
        assertEquals("Could not connect the device, please make sure it is on and in range.", alert());
        assertEquals("none", prefs().getLastDevice());
        phone.tap("button1");
        assertScreen(DeviceSelectActivity.class);
    }

    @Test
    public void refusedConnectionGivesOneErrorAndNoOutOfRangeOneAfterIt() {
        BluetoothDevice device = Humidor.adapter().getRemoteDevice(Humidor.ADDRESS);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Each connection attempt is answered on the main looper as disconnected with status 133.
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() ->
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)));
        phone.launch().run(20);
        assertEquals("Could not connect to the device at this time :133", alert());
        // Forty more seconds, past the 45 s limit, still show the same alert, so no out-of-range
        // error follows.
        phone.run(40);
        assertEquals("Could not connect to the device at this time :133", alert());
    }
}
