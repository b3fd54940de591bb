package com.ixnolin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import humidor.Humidor;
import humidor.Phone;

/** The app on the phone stand-in, with the humidor stand-in in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {
    Application app;
    Phone phone;
    Humidor humidor;

    @Before
    public void setUpPhone() {
        phone = new Phone();
        app = RuntimeEnvironment.getApplication();
        humidor = Humidor.placeInRange();
    }

    PrefsHelper prefs() {
        PrefsHelper.init(app);
        return PrefsHelper.getInstance();
    }

    /** The humidor was paired before: set up and remembered as the last device. */
    void remembered() {
        prefs().setShowPrivacy(false);
        prefs().setIsSetup(true, Humidor.ADDRESS);
        prefs().setLastDevice(Humidor.ADDRESS);
    }

    /** The app reconnects to the remembered humidor at launch and shows the dashboard. */
    void launchPaired() {
        remembered();
        phone.launch().run(8);
        assertScreen(DashboardActivity.class);
    }

    void assertScreen(Class<?> screen) {
        assertEquals(phone.describe(), screen, phone.screen() == null ? null : phone.screen().getClass());
    }

    String text(String idName) {
        return ((android.widget.TextView) phone.view(idName)).getText().toString();
    }

    /** The message of the showing alert, or null. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }
}
