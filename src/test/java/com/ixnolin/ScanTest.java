package com.ixnolin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import humidor.Humidor;

/** Job 5: the scan and the list of humidors found. */
public class ScanTest extends OnPhone {

    @Before
    public void pastPairingIntro() {
        prefs().setShowPrivacy(false);
    }

    @Test
    public void scanListsTheHumidorOnceAndTheButtonStopsIt() {
        humidor = Humidor.placeInRange();
        // Three seconds of app time let the scan start and pick up the one scan result that
        // placeInRange adds.
        phone.launch().run(3);
        assertEquals("Scanning for humidors…", text("tv_scanning_text"));
        assertEquals("Stop scanning", text("btn_device_select_scan"));
        assertEquals(Humidor.NAME, text("tv_select_safe_name"));
        assertEquals(1, ((RecyclerView) phone.view("rv_device_select")).getAdapter().getItemCount());
        phone.tap("btn_device_select_scan");
        assertEquals("Begin scanning", text("btn_device_select_scan"));
        assertEquals("", text("tv_scanning_text"));
    }

    @Test
    public void storedNicknameNamesTheRow() {
        prefs().setDeviceNickName("Cellar", Humidor.ADDRESS);
        phone.launch().run(3);
        assertEquals("Cellar", text("tv_select_safe_name"));
    }

    @Test
    public void eachRowIsNamedForItsPositionInWhateverOrderItIsMade() {
        ScanDevice cellar = new ScanDevice();
        cellar.setNickName("Cellar");
        ScanDevice walkIn = new ScanDevice();
        walkIn.setNickName("Walk-in");
        deviceSelectAdapter adapter = new deviceSelectAdapter(new ArrayList<>(List.of(cellar, walkIn)), device -> { });
        FrameLayout parent = new FrameLayout(app);
        // The holder for position 1 is made before the one for position 0, so a name that followed
        // creation order rather than position would fail here.
        assertEquals("Walk-in", adapter.onCreateViewHolder(parent, adapter.getItemViewType(1)).tvName.getText().toString());
        assertEquals("Cellar", adapter.onCreateViewHolder(parent, adapter.getItemViewType(0)).tvName.getText().toString());
    }

    @Test
    public void stoppedScanThatFoundNoneSaysSo() {
        // Renames the device away from the humidor's advertised name; the test expects such a
        // device not to count as a humidor.
        shadowOf(Humidor.adapter().getRemoteDevice(Humidor.ADDRESS)).setName("Other sensor");
        phone.launch().run(3).tap("btn_device_select_scan");
        assertEquals("No humidors found", text("tv_scanning_text"));
    }
}
