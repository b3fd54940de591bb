/*
 * Checks the screens at launch. The splash waits two seconds, then opens privacy on a first run,
 * device selection once privacy is off, or the sync screen when a device is remembered. Privacy
 * followed by the pairing intro leads to device selection.
 */
package com.ixnolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import humidor.Humidor;

/** Jobs 1 to 3: the splash, the privacy screen and the pairing intro. */
public class FirstRunTest extends OnPhone {

    @Test
    public void splashOpensPrivacyAfterTwoSecondsOnFirstRun() {
        // At 1.9 seconds the splash is still up; the next 0.1 crosses the two-second mark.
        phone.launch().run(1.9);
        assertScreen(SplashActivity.class);
        phone.run(0.1);
        assertScreen(PrivacyActivity.class);
    }

    @Test
    public void splashClosedBeforeTwoSecondsOpensNothing() {
        phone.launch().run(1);
        phone.screen().finish();
        phone.run(2);
        // Finishing the splash before its delay means nothing opens when the delay runs out.
        assertEquals(0, phone.screenCount());
    }

    @Test
    public void privacyNextThenPairingContinueReachDeviceSelection() {
        phone.launch().run(2).tap("btn_privacy_next");
        assertScreen(PairingActivity.class);
        assertFalse(prefs().shouldShowPrivacy());
        phone.tap("btn_pairing_continue");
        assertScreen(DeviceSelectActivity.class);
    }

    @Test
    public void laterRunsSkipPrivacy() {
        prefs().setShowPrivacy(false);
        phone.launch().run(2);
        assertScreen(DeviceSelectActivity.class);
    }

    @Test
    public void rememberedDeviceReconnectsAtStart() {
        prefs().setShowPrivacy(false);
        prefs().setLastDevice(Humidor.ADDRESS);
        phone.launch().run(2);
        assertScreen(SyncLoadActivity.class);
    }
}
