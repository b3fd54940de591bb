/*
 * Checks what the dashboard shows for the humidor's readings: the number texts, the pointer drawn
 * on the canvas, and the images loaded for the disc, gauges, battery flag and preset ring. Each
 * state has a placeholder of its own colour. Alarm states are set on the humidor before launch.
 * Running 21 seconds of phone time lets a status poll refresh the screen.
 */
package com.ixnolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.stream.IntStream;

import org.junit.Test;

import humidor.Humidor;

/** Job 10: the dashboard's readings, rings, alarms and buttons. */
public class DashboardTest extends OnPhone {

    @Test
    public void showsTheReadingsAndRedrawsOnTheStatusPoll() throws InterruptedException {
        launchPaired();
        assertEquals("Cellar", text("tv_nickname"));
        assertEquals("68%", text("tvHumidityNumber"));
        assertEquals("67°F", text("tv_temp_number"));
        assertEquals("87%", text("tv_battery_number"));
        assertShows(0xFFA5D6A7, "img_center_disc");
        assertEquals(View.VISIBLE, phone.view("img_status_light").getVisibility());
        // The pointer turns 3.6 degrees a percent.
        Canvas canvas = new Canvas(Bitmap.createBitmap(208, 208, Bitmap.Config.ARGB_8888));
        // The canvas shadow records each drawing step as text. At 68 % the pointer turns 68 × 3.6
        // = 244.8 degrees, which prints as 244.79… in float.
        phone.view("dash_canvas").draw(canvas);
        assertTrue(shadowOf(canvas).getDescription().contains("pointer_0 scaled to 208 x 208 transformed by Matrix[pre=[], set={}, post=[translate -104.0 -104.0, rotate 244.79"));
        humidor.humidity = 71;
        // Twenty-one seconds is enough for at least one status poll to read the new humidity of
        // 71.
        phone.run(21);
        assertEquals("71%", text("tvHumidityNumber"));
    }

    @Test
    public void alarmsShowOnTheDiscAndGauges() throws InterruptedException {
        prefs().setScaleType("C");
        humidor.humidity = 80;
        humidor.celsius = 30;
        humidor.battery = 10;
        launchPaired();
        assertEquals("30°C", text("tv_temp_number"));
        // At 80 % and 30 °C, the disc takes a different placeholder from the normal case, and the
        // status light is hidden.
        assertShows(0xFFFFCC80, "img_center_disc");
        assertEquals(View.INVISIBLE, phone.view("img_status_light").getVisibility());
        assertShows(0xFFEF9A9A, "img_temp_gauge");
        // The battery flag of the first status, read before the limits, counts from the next poll.
        phone.run(21);
        assertShows(0xFFD50000, "img_battery_warning");
    }

    @Test
    public void presetRingFollowsTheStoredType() throws InterruptedException {
        prefs().setThresholdType(Humidor.ADDRESS, 2);
        launchPaired();
        // Stored threshold type 2, the one the herb button saves in the pairing tests, picks its
        // own ring placeholder.
        assertShows(0xFF43A047, "img_preset_ring");
    }

    @Test
    public void selectDisconnectsAndOpensDeviceSelection() {
        launchPaired();
        phone.tap("btn_select");
        assertScreen(DeviceSelectActivity.class);
        assertFalse(humidor.isConnected());
    }

    /** The image that a view shows is of this colour: one placeholder of its own per state. */
    private void assertShows(int colour, String idName) throws InterruptedException {
        // Glide decodes on threads of its own: the image may take a moment to arrive.
        for (int wait = 0; wait < 250 && !shows(colour, idName); wait++) {
            // Twenty milliseconds per wait, at most 250 times, caps the wait at about five seconds
            // of real time. Running the looper without advancing time lets posted results reach
            // the view.
            Thread.sleep(20);
            phone.run(0);
        }
        assertTrue(idName, shows(colour, idName));
    }

    private boolean shows(int colour, String idName) {
        Drawable drawable = ((ImageView) phone.view(idName)).getDrawable();
        // Until a bitmap arrives, the view holds some other drawable or none, so this counts as no
        // match yet.
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // One pixel of exactly the expected ARGB value is enough.
        return IntStream.of(pixels).anyMatch(pixel -> pixel == colour);
    }
}
