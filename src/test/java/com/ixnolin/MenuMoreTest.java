/*
 * Opens More from the dashboard and checks it. Its three link buttons leave the app with view
 * intents, the version button shows the humidor's firmware and hardware, and Done returns to the
 * dashboard.
 */
package com.ixnolin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

/** Job 12: the links, the version and Done. */
public class MenuMoreTest extends OnPhone {

    @Test
    public void linksVersionAndDone() {
        launchPaired();
        phone.tap("btn_more").tap("btn_visit").tap("btn_support").tap("btn_privacy");
        assertEquals(3, phone.leftApp.size());
        for (Intent link : phone.leftApp) {
            assertEquals(Intent.ACTION_VIEW, link.getAction());
        }
        assertEquals("https://humidor-maker.example/company/privacy-policy/", phone.leftApp.get(2).getDataString());
        phone.tap("btn_version").run(1);
        assertEquals("FW: 1.4.2\nHW: B", alert());
        phone.tap("button1").tap("btn_more_done");
        assertScreen(DashboardActivity.class);
    }
}
