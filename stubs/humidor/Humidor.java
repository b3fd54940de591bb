/*
 * Stand-in for the humidor's Bluetooth LE sensor, played on Robolectric's Bluetooth LE shadows.
 * It is not the device's firmware: it keeps the readings, limits, nickname and versions that the
 * app asks for and answers the app's commands from them, in the frames that the app parses.
 */
package humidor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Humidor {
    public static final String ADDRESS = "C0:FF:EE:10:20:30";
    public static final String NAME = "VT_VLH10-2030";
    static final UUID SERVICE = UUID.fromString("0000e0ff-3c17-d293-8e48-14fe2e4da212");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Pattern FRAME = Pattern.compile("^\\{\\[(GET|SET)\\((\\w+)\\)\\]\\[(.*)\\]\\}$");
    private static final int LOW_BATTERY = 20;

    /** The humidor that the phone has in range now, if any. */
    static Humidor current;

    public double celsius = 19.5;
    public double humidity = 68.0;
    public int battery = 87;
    /** Limit words: high alarm, high warning, low warning, low alarm, as the app packs them. */
    public int[] limits = {pack(74, 27), pack(72, 25), pack(64, 17), pack(62, 15)};
    public boolean batteryAlarm = true;
    public String nickname = "Cellar";
    public String firmware = "1.4.2";
    public String hardware = "B";
    /** The auth code that the humidor is bound to; null until the first command. */
    public String auth;
    /** While set, every command is answered with BLE BUSY. */
    public boolean busy;
    /** Every command that the humidor has received, joined from its chunks, and the chunks. */
    public final List<String> received = new ArrayList<>();
    public final List<byte[]> chunks = new ArrayList<>();

    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;

    /** Puts a new humidor in range: advertised to a scan, and accepting a connection. */
    public static Humidor placeInRange() {
        current = new Humidor();
        BluetoothAdapter adapter = adapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(current::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, 0L));
        return current;
    }

    public static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Flags, the 128-bit service UUID and the complete name, as advertising data. */
    private static byte[] advertisement() {
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        ByteBuffer adv = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[]{2, 0x01, 0x06});
        adv.put((byte) 17).put((byte) 0x07);
        adv.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        adv.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return adv.array();
    }

    /** The app's connectGatt reached this humidor: offer the service and report the connection. */
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        main.post(() -> shadow.notifyConnection(ADDRESS));
    }

    /** The link drops from the humidor's side, as when it goes out of range. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /** True while the app holds an open link to this humidor. */
    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** One chunk written by the app; a command is complete from '{' to '}'. */
    void chunkWritten(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] chunk = characteristic.getValue();
        chunks.add(chunk);
        if (chunk.length > 0 && chunk[0] == '{') {
            incoming.reset();
        }
        incoming.write(chunk, 0, chunk.length);
        if (chunk.length > 0 && chunk[chunk.length - 1] == '}') {
            String command = incoming.toString(StandardCharsets.UTF_8);
            incoming.reset();
            received.add(command);
            notifyReply(gatt, characteristic, answer(command));
        }
    }

    /** The reply goes back in notifications of up to 20 bytes, after the app's write returns. */
    private void notifyReply(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String reply) {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        for (int from = 0; from < bytes.length; from += 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + 20));
            main.post(() -> {
                characteristic.setValue(chunk);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
            });
        }
    }

    String answer(String command) {
        Matcher frame = FRAME.matcher(command);
        if (!frame.matches()) {
            return "{[NACK(Unknown)][Unknown Command]}";
        }
        String verb = frame.group(1);
        String id = frame.group(2);
        String[] fields = frame.group(3).split(",", 2);
        String code = fields[0].startsWith("Auth:") ? fields[0].substring(5) : "";
        if (auth == null) {
            auth = code;
        }
        if (!auth.equals(code)) {
            return "{[NACK(" + id + ")][Auth Error]}";
        }
        if (busy) {
            return "{[NACK(" + id + ")][BLE BUSY]}";
        }
        String payload = fields.length > 1 ? fields[1] : "";
        boolean set = verb.equals("SET");
        switch (id) {
            case "RawStatus":
                return ack(id, String.format("Values:%04x,%04x,%d,%d,%d,%d", rawTemperature(celsius), rawHumidity(humidity), battery,
                        flag(outside(rawTemperature(celsius), limits[3] & 0x1ff, limits[0] & 0x1ff, 7)),
                        flag(outside(rawHumidity(humidity), limits[3] & 0xfe00, limits[0] & 0xfe00, 0)),
                        flag(batteryAlarm && battery < LOW_BATTERY)));
            case "RawAlertLimit":
                if (set) {
                    String[] values = payload.replace("Values:", "").split(",");
                    for (int i = 0; i < 4; i++) {
                        limits[i] = Integer.parseInt(values[i], 16);
                    }
                    batteryAlarm = values[4].equals("1");
                }
                return ack(id, String.format("Values:%04x,%04x,%04x,%04x,%d", limits[0], limits[1], limits[2], limits[3],
                        flag(batteryAlarm)));
            case "Nickname":
                if (set) {
                    nickname = payload.replace("Nick:", "");
                }
                return ack(id, "Nick:" + nickname);
            case "Version":
                return ack(id, "Version:" + firmware + "," + hardware);
            default:
                return "{[NACK(" + id + ")][Unknown Command]}";
        }
    }

    private static String ack(String id, String data) {
        return "{[ACK(" + id + ")][" + data + "]}";
    }

    private static int flag(boolean on) {
        return on ? 1 : 0;
    }

    /**
     * A reading outside its limits raises the alarm; limits stored the wrong way round mean the
     * alarm is off. The temperature limit fields hold the raw value shifted right by 7 bits.
     */
    private static boolean outside(int raw, int low, int high, int shift) {
        low <<= shift;
        high <<= shift;
        return low <= high && (raw < low || raw > high);
    }

    /** Raw 0..65535 over -45..130 °C, and over 0..100 %RH, as the sensor reports them. */
    static int rawTemperature(double celsius) {
        return (int) ((celsius + 45.) * 65535. / 175.);
    }

    static int rawHumidity(double humidity) {
        return (int) (humidity * 65535. / 100.);
    }

    /** A limit word: the humidity's top 7 bits and the temperature's raw value less 7 bits. */
    public static int pack(double humidity, double celsius) {
        return (rawHumidity(humidity) & 0xfe00) + (rawTemperature(celsius) >> 7);
    }
}
