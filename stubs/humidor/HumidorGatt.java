/*
 * Part of the stand-in for the humidor's Bluetooth LE sensor: the GATT shadow that hands each
 * chunk the app writes to the humidor in range. Installed for every Robolectric run through
 * robolectric.properties (shadows=humidor.HumidorGatt).
 */
package humidor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class HumidorGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    /**
     * Both of BluetoothGatt's writeCharacteristic forms end here; the chunk is recorded before
     * super calls the app's onCharacteristicWrite, which writes the next chunk.
     */
    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        Humidor humidor = Humidor.current;
        if (humidor != null && characteristic.getUuid().equals(Humidor.CHARACTERISTIC)) {
            humidor.chunkWritten(gatt, characteristic);
        }
        return super.writeIncomingCharacteristic(characteristic);
    }
}
