/*
 * Tests the layer under the screens. This covers how incoming packets are joined, how commands are
 * chunked, queued and given the auth code, and how replies are routed by id and broadcast. It also
 * covers how SensorProtocol decodes status and limit words and packs them back, and the auth code
 * and offset kept in preferences. Some tests use a paired launch for a live link; others call the
 * classes directly.
 */
package com.ixnolin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import humidor.Humidor;

/** Job 15: the wire protocol and the rules under the jobs. */
public class ProtocolTest extends OnPhone {

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void dataItemJoinsPacketsAndANewBraceDropsAnUnfinishedOne() {
        // Each packet returns an empty array until a whole message is held. The second packet
        // opens a new brace, so the first, unfinished one is dropped, and only the last three
        // packets make up the message.
        assertEquals(0, DataItem.addNewData(bytes("{[ACK(Nickname)][")).length);
        assertEquals(0, DataItem.addNewData(bytes("{[ACK(Nickname)][Ni")).length);
        assertEquals(0, DataItem.addNewData(bytes("ck:Cel")).length);
        assertArrayEquals(bytes("{[ACK(Nickname)][Nick:Cellar]}"), DataItem.addNewData(bytes("lar]}")));
    }

    @Test
    public void commandsGoOutInChunksOneAtATimeAndAreReslicedOnAnMtuChange() {
        launchPaired();
        humidor.chunks.clear();
        humidor.received.clear();
        // The command is queued with the literal auth_code, and the stored code takes its place on
        // the wire.
        String name = "{[SET(Nickname)][Auth:" + prefs().getAuth() + ",Nick:Walk-in]}";
        BluetoothCommunication.getInstance().addMessage("{[SET(Nickname)][Auth:auth_code,Nick:Walk-in]}");
        BluetoothCommunication.getInstance().addMessage("{[GET(Version)][Auth:auth_code]}");
        // Only the first command goes out at once; the second waits for it.
        assertEquals(List.of(name), humidor.received);
        // With the 12-character auth code the command is 49 bytes, so 20-byte chunks give 20, 20
        // and 9.
        assertEquals(3, humidor.chunks.size());
        assertEquals(20, humidor.chunks.get(0).length);
        assertEquals(20, humidor.chunks.get(1).length);
        assertEquals(name, new String(humidor.chunks.get(0), StandardCharsets.UTF_8)
                + new String(humidor.chunks.get(1), StandardCharsets.UTF_8)
                + new String(humidor.chunks.get(2), StandardCharsets.UTF_8));
        phone.run(0.1);
        assertEquals("{[GET(Version)][Auth:" + prefs().getAuth() + "]}", humidor.received.get(1));
        humidor.chunks.clear();
        List<BluetoothGatt> gatts = shadowOf(Humidor.adapter().getRemoteDevice(Humidor.ADDRESS)).getBluetoothGatts();
        // An MTU of 33 gives 30-byte chunks, three bytes under the MTU, just as the default of 23
        // gave 20.
        gatts.get(gatts.size() - 1).requestMtu(23 + 10);
        assertEquals(30, humidor.chunks.get(0).length);
    }

    @Test
    public void authCodeGoesToTheHumidorButNotIntoTheLog() {
        // Standard output is captured so it can be searched for the code; finally restores it even
        // when launch fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            launchPaired();
            BluetoothCommunication.getInstance().addMessage("{[GET(Nickname)][Auth:auth_code]}");
            BluetoothCommunication.getInstance().addMessage("{[GET(Version)][Auth:auth_code]}");
            phone.run(21);
        } finally {
            System.setOut(out);
        }
        String auth = prefs().getAuth();
        assertTrue(humidor.received.contains("{[GET(Version)][Auth:" + auth + "]}"));
        assertFalse(printed.toString().contains(auth));
        // The log shadow keeps the Android log calls, so this checks the Android log as well as
        // standard output.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(auth)));
    }

    @Test
    public void statusPollWaitsInTheQueueLikeAnyCommand() {
        launchPaired();
        humidor.received.clear();
        String status = "{[GET(RawStatus)][Auth:" + prefs().getAuth() + "]}";
        // Steps the main looper one task at a time, at most 1000 tasks, and stops as soon as the
        // poll is sent.
        for (int i = 0; humidor.received.isEmpty() && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(List.of(status), humidor.received);
        BluetoothCommunication.getInstance().addMessage("{[GET(Version)][Auth:auth_code]}");
        // While the poll is still open, the new command is held back.
        assertEquals(List.of(status), humidor.received);
        phone.run(0.1);
        assertEquals(List.of(status, "{[GET(Version)][Auth:" + prefs().getAuth() + "]}"), humidor.received);
    }

    @Test
    public void adapterSendsRegisteredIdsToTheirCallbackAndTheRestToTheFallback() {
        List<String> calls = new ArrayList<>();
        ProtocolAdapter adapter = new ProtocolAdapter((head, id, data) -> calls.add("fallback " + head + " " + id + " " + data));
        adapter.RegisterCallback("RawStatus", (head, id, data) -> calls.add("status " + head + " " + data));
        adapter.processLine("{[ACK(RawStatus)][Values:1,2]}");
        adapter.processLine("{[ACK(Version)][Version:1,2]}");
        // For a NACK, the id passed on is the error text with empty data, so it misses the
        // RawStatus callback. A garbled line makes no call.
        adapter.processLine("{[NACK(RawStatus)][BLE BUSY]}");
        adapter.processLine("garbled");
        assertEquals(List.of("status ACK Values:1,2", "fallback ACK Version Version:1,2", "fallback NACK BLE BUSY "), calls);
    }

    @Test
    public void parserBroadcastsErrorsNamesAndVersions() {
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getIntExtra("broadcast_type", 0) + " " + intent.getStringExtra("response_data"));
            }
        }, new IntentFilter(SafeUtils.IntentFilters.BLUETOOTH_RESPONSE));
        prefs();
        BluetoothParser.init(app);
        for (String reply : new String[]{"{[NACK(Nickname)][BLE BUSY]}", "{[NACK(Nickname)][Auth Error]}",
                "{[NACK(Nickname)][Bad]}", "{[ACK(Nickname)][Nick:Cellar]}", "{[ACK(Version)][Version:1.4.2,B]}"}) {
            BluetoothParser.getInstance().parseResponse(bytes(reply));
        }
        // Local broadcasts are delivered through the main looper, so they arrive only once the
        // phone runs.
        phone.run(0.1);
        // Each entry is the broadcast type and then the data. The NACKs carry no data; the
        // nickname and version ACKs carry their values.
        assertEquals(List.of("8005 ", "8010 ", "8006 ", "8002 Cellar", "8008 1.4.2,B"), broadcasts);
        assertEquals("Cellar", CurrentUser.getDevice().getNickName());
    }

    @Test
    public void rawStatusWithSixFieldsSetsPowerAndFlagsAndShorterKeepsThem() {
        SensorProtocol sensor = new SensorProtocol();
        // Limits come first, because without them a status raises no alarm.
        sensor.processLine("ACK", "RawAlertLimit", "Values:c2d3,c0cd,a8ba,a4b7,1");
        // With six fields, power and the flags are set; here the third field of -3 leaves power at
        // 0.
        sensor.processLine("ACK", "RawStatus", "Values:5e5a,ae13,-3,1,0,1");
        assertEquals(0, sensor.power);
        assertTrue(sensor.t_alarm);
        assertTrue(sensor.bl_alarm);
        assertEquals(0x5e5a, sensor.temperature.getRaw());
        // Two fields update the reading but keep power and the battery flag from before.
        sensor.processLine("ACK", "RawStatus", "Values:5e5b,ae13");
        assertEquals(0x5e5b, sensor.temperature.getRaw());
        assertEquals(0, sensor.power);
        assertTrue(sensor.bl_alarm);
    }

    @Test
    public void statusBeforeAnyLimitsRaisesNoAlarm() {
        SensorProtocol sensor = new SensorProtocol();
        sensor.processLine("ACK", "RawStatus", "Values:5e5a,ae13,87,0,0,0");
        assertFalse(sensor.h_alarm);
        assertFalse(sensor.t_alarm);
    }

    @Test
    public void offsetIsAddedToReadingsAndLimits() {
        SensorProtocol sensor = new SensorProtocol();
        sensor.humidity_offset.setRaw(0x0200);
        sensor.processLine("ACK", "RawStatus", "Values:5e5a,8000,87,0,0,0");
        sensor.processLine("ACK", "RawAlertLimit", "Values:c2d3,c0cd,a8ba,a4b7,1");
        // The offset word 0x0200 is added to each humidity value: 0x8000 becomes 0x8200, and the
        // limits 0xc200 and 0xa400 become 0xc400 and 0xa600.
        assertEquals(0x8200, sensor.humidity.getRaw());
        assertEquals(0xc400, sensor.humidity_high.getRaw());
        assertEquals(0xa600, sensor.humidity_low.getRaw());
    }

    @Test
    public void alertLimitWordsDecodeAndReversedLimitsMeanTheAlarmIsOff() {
        SensorProtocol sensor = new SensorProtocol();
        // The first word's high byte a4 is below the fourth word's c2. So the humidity limits are
        // stored swapped and that alarm reads as off. The temperature bytes d3 and b7 are in order
        // and shifted left by 7. The final 0 turns the battery alarm off.
        sensor.processLine("ACK", "RawAlertLimit", "Values:a4d3,c0cd,a8ba,c2b7,0");
        assertEquals(0xc200, sensor.humidity_high.getRaw());
        assertEquals(0xa400, sensor.humidity_low.getRaw());
        assertEquals(0xd3 << 7, sensor.temp_high.getRaw());
        assertEquals(0xb7 << 7, sensor.temp_low.getRaw());
        assertFalse(sensor.h_alarm_en);
        assertTrue(sensor.t_alarm_en);
        assertFalse(sensor.bl_alarm_en);
    }

    @Test
    public void thresholdCommandPacksWhatTheReplyReadsBack() {
        prefs();
        SensorProtocol sensor = CurrentUser.getDevice().sensor;
        sensor.humidity_low.set(62.0);
        sensor.humidity_high.set(74.0);
        sensor.temp_low.setC(15.0);
        sensor.temp_high.setC(27.0);
        SensorProtocol.ThresholdRequest request = sensor.CreateThresholdRequest();
        // The request's own flags are packed, so the read-back shows humidity on and temperature
        // off.
        request.t_alarm_en = false;
        request.h_alarm_en = true;
        String command = request.toCommand();
        assertTrue(command, command.startsWith("{[SET(RawAlertLimit)][Auth:auth_code,Values:"));
        SensorProtocol readBack = new SensorProtocol();
        // The parser gets only the Values part, without the closing ]}.
        readBack.processLine("ACK", "RawAlertLimit", command.substring(command.indexOf("Values:"), command.length() - 2));
        // Packing loses precision: percent comes back within 0.8 and Celsius within 0.4.
        assertEquals(62.0, readBack.humidity_low.get(), 0.8);
        assertEquals(74.0, readBack.humidity_high.get(), 0.8);
        assertEquals(15.0, readBack.temp_low.asC(), 0.4);
        assertEquals(27.0, readBack.temp_high.asC(), 0.4);
        assertTrue(readBack.h_alarm_en);
        assertFalse(readBack.t_alarm_en);
        assertTrue(readBack.bl_alarm_en);
        // A high limit of 100 % still packs into a 4-digit word.
        request.humidity_high.set(100.0);
        command = request.toCommand();
        assertTrue(command, command.matches("\\{\\[SET\\(RawAlertLimit\\)]\\[Auth:auth_code,Values:(\\p{XDigit}{4},){4}1]}"));
    }

    @Test
    public void authCodeIsMadeOnceAndKept() {
        String auth = prefs().getAuth();
        // Twelve letters or digits, and a second read returns the same code.
        assertTrue(auth.matches("[0-9A-Za-z]{12}"));
        assertEquals(auth, prefs().getAuth());
    }

    @Test
    public void oldDevicelessOffsetMovesToTheDeviceKey() throws ReflectiveOperationException {
        // The file name is private, so reflection reads it to write the old key directly.
        Field file = PrefsHelper.class.getDeclaredField("FILE_NAME");
        file.setAccessible(true);
        SharedPreferences settings = app.getSharedPreferences((String) file.get(prefs()), Context.MODE_PRIVATE);
        settings.edit().putInt("humidity_offset", 3).apply();
        // The first read finds the old device-less key, returns its 3 and moves it under the
        // device. The second read gets 3 from the new key.
        assertEquals(3, prefs().getHumidityOffset(Humidor.ADDRESS));
        assertFalse(settings.contains("humidity_offset"));
        assertEquals(3, prefs().getHumidityOffset(Humidor.ADDRESS));
    }
}
