package soda.com.sodasipo.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in radio for the SIPO plug (the device itself can't be had here): Robolectric shadows
 * that pass the app's writes to FakeSipoPlug and let LE scans see its advertisement.
 * Registered in src/test/resources/robolectric.properties.
 */
public class PlugShadows {

    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        FakeSipoPlug plug;

        @Implementation(minSdk = Build.VERSION_CODES.O)
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            boolean accepted = super.writeCharacteristic(characteristic);
            if (accepted && plug != null) {
                plug.onWrite(characteristic, value);
            }
            return accepted;
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(serviceUuids, callback);
            if (started) {
                FakeSipoPlug.advertiseTo(callback);
            }
            return started;
        }
    }
}
