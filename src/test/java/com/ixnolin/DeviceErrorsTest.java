/*
 * Checks three device failures. A busy humidor gets the command three times before a toast reports
 * it. An auth error forgets the device and returns to pairing. A dropped link shows its dialog and
 * then goes back through the sync screen to the dashboard.
 */
package com.ixnolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 13: a busy humidor, one bound to another phone, and a lost link. */
public class DeviceErrorsTest extends OnPhone {

    @Test
    public void busyCommandIsResentTwiceThenReported() {
        launchPaired();
        phone.tap("btn_settings");
        humidor.busy = true;
        phone.tap("switch_temp_alarm").run(1);
        // The first send plus two resends makes three copies of the limit command.
        assertEquals(3, humidor.received.stream().filter(command -> command.startsWith("{[SET(RawAlertLimit)]")).count());
        assertEquals("There was an error processing your request", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authErrorForgetsTheDeviceAndOpensPairing() {
        humidor.auth = "another phone";
        remembered();
        phone.launch().run(8);
        assertEquals("You are not authorized to use this device", alert());
        phone.tap("button1");
        assertScreen(PairingActivity.class);
        // Forgetting stores "none" as the last device rather than removing the key.
        assertEquals("none", prefs().getLastDevice());
    }

    @Test
    public void lostConnectionShowsItsDialogAndReconnects() {
        launchPaired();
        humidor.dropConnection();
        phone.run(0.1);
        assertEquals("The connection to your device has been lost: ", alert());
        phone.tap("button1");
        assertScreen(SyncLoadActivity.class);
        phone.run(8);
        assertScreen(DashboardActivity.class);
        assertTrue(humidor.isConnected());
    }
}
