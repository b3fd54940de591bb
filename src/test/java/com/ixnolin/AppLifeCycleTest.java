/*
 * Drives the phone to the background and back while the app is on a humidor. With a paired
 * humidor, going to the background drops the link. Coming back reopens the sync screen for the
 * remembered address, which then reconnects and shows the dashboard. If no device was remembered
 * yet, coming back opens device selection instead.
 */
package com.ixnolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import humidor.Humidor;

/** Job 14: the app going to the background and coming back. */
public class AppLifeCycleTest extends OnPhone {

    @Test
    public void backgroundDisconnectsAndForegroundReconnectsToTheLastDevice() {
        launchPaired();
        assertTrue(humidor.isConnected());
        phone.background();
        assertFalse(humidor.isConnected());
        phone.foreground();
        assertScreen(SyncLoadActivity.class);
        // The sync screen learns which address to reconnect to from the "previous_mac" extra.
        assertEquals(Humidor.ADDRESS, phone.screen().getIntent().getStringExtra("previous_mac"));
        phone.run(8);
        assertScreen(DashboardActivity.class);
        assertTrue(humidor.isConnected());
    }

    @Test
    public void foregroundWithNoDeviceRememberedOpensDeviceSelection() {
        prefs().setShowPrivacy(false);
        phone.launch().run(3).tap("tv_select_safe_name").run(3);
        assertScreen(ThresholdsActivity.class);
        phone.background().foreground();
        assertScreen(DeviceSelectActivity.class);
    }
}
