/*
 * Checks what stands between launch and a scan: location services, the Bluetooth adapter and the
 * fine-location permission. Each test starts past the privacy screen and launches. It then answers
 * the system request that the screen started, and checks either the alert that follows or the
 * scanned humidor's name. The reconnect path is checked for the same permission request.
 */
package com.ixnolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import humidor.Humidor;

/** Job 4: location services, the adapter and the location permission before a scan. */
public class BluetoothReadinessTest extends OnPhone {

    @Before
    public void pastPairingIntro() {
        // With privacy skipped, launch heads for device selection, where the scan runs.
        prefs().setShowPrivacy(false);
    }

    @Test
    public void locationOffShowsDialogThatClosesTheScreen() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        phone.launch().run(2);
        assertEquals("Location services must be enabled to scan for Bluetooth devices.", alert());
        // Pressing the alert's positive button leaves no screen at all, so the dialog finishes the
        // activity as well as itself.
        phone.tap("button1");
        assertEquals(null, phone.screen());
    }

    @Test
    public void adapterOffAsksToEnableItThenScans() {
        shadowOf(Humidor.adapter()).setEnabled(false);
        phone.launch().run(2);
        ShadowActivity screen = shadowOf(phone.screen());
        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable request uses request code 9000, kept apart from the 9001 that the permission
        // request uses.
        assertEquals(9000, request.requestCode);
        // The adapter is switched on before the OK result arrives, so the scan that follows can
        // find the humidor.
        shadowOf(Humidor.adapter()).setEnabled(true);
        screen.receiveResult(request.intent, Activity.RESULT_OK, null);
        phone.run(1);
        assertEquals(Humidor.NAME, text("tv_select_safe_name"));
    }

    @Test
    public void missingPermissionIsAskedForAndScansOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.launch().run(2);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(Humidor.NAME, text("tv_select_safe_name"));
    }

    @Test
    public void deniedPermissionAlerts() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.launch().run(2);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(alert().startsWith("Bluetooth scanning can expose your location."));
    }

    @Test
    public void reconnectAsksForPermissionToo() {
        remembered();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.launch().run(2);
        assertScreen(SyncLoadActivity.class);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // After the grant, the reconnect goes on and reaches the dashboard within five seconds.
        phone.run(5);
        assertScreen(DashboardActivity.class);
    }

    /**
     * Answers the permission request that the current screen started. It checks the request code,
     * grants the permission only for a granted answer, and delivers a result that names the
     * permission and its outcome.
     */
    private void answerPermission(int result) {
        ShadowActivity screen = shadowOf(phone.screen());
        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        // A denial leaves the permission as the test denied it, so the screen sees it still
        // missing.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        screen.receiveResult(request.intent, Activity.RESULT_OK, answer);
        phone.run(1);
    }
}
