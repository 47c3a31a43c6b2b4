/*
 * Keeps one BluetoothGatt link at a time and turns its callbacks into app broadcasts. The order is
 * initialize, then connect; once connected, the callback starts service discovery. After
 * ACTION_GATT_SERVICES_DISCOVERED, the services from getSupportedGattServices can be written and
 * subscribed to. Incoming characteristic values arrive as ACTION_DATA_AVAILABLE with their bytes
 * under EXTRA_DATA. The link methods share the mBluetoothGatt field, which connect replaces and
 * close clears.
 */
package soda.com.sodasipo;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.UUID;

/**
 * Bluetooth LE link to one GATT server. Callbacks are passed on as broadcasts.
 */
public abstract class BluetoothLeService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.microchip.android.btle.example.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.microchip.android.btle.example.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.microchip.android.btle.example.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.microchip.android.btle.example.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_WRITTEN = "com.microchip.android.btle.example.ACTION_DATA_WRITTEN";
    public static final String EXTRA_DATA = "com.microchip.android.btle.example.EXTRA_DATA";

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Holds the address passed to the last connect; disconnect and close do not clear it.
     */
    protected String mBluetoothDeviceAddress;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Only the new state is checked, not the status; any state other than connected or
        // disconnected sends nothing.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery starts here, so a connect leads to ACTION_GATT_SERVICES_DISCOVERED
                // without a further call from the client.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sent whatever the status is, so receivers learn that a write finished, not that it
            // succeeded.
            broadcastUpdate(ACTION_DATA_WRITTEN);
        }
    };

    public void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    public void broadcastUpdate(final String action, byte[] data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    /**
     * @return false if the device has no Bluetooth adapter
     */
    public boolean initialize() {
        // Must run before connect, which uses the adapter stored here.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the GATT server of the device with the given (upper case) address. The result
     * comes as ACTION_GATT_CONNECTED.
     */
    public Boolean connect(final String address) {
        if (mBluetoothGatt != null) {
            // Closing the earlier link first keeps only one GATT client open for this service.
            mBluetoothGatt.close();
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        // The result reports only that connectGatt returned a handle; whether the link comes up is
        // told later by broadcast.
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Leaves the handle in place; the drop is reported as ACTION_GATT_DISCONNECTED, and
            // close releases the handle.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // After this, getSupportedGattServices returns null until the next connect.
            mBluetoothGatt = null;
        }
    }

    /**
     * Needs a link made by connect; the write only starts here, and its end arrives as
     * ACTION_DATA_WRITTEN.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        writeClientConfiguration(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        writeClientConfiguration(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    private void writeClientConfiguration(BluetoothGattCharacteristic characteristic, boolean enabled, byte[] enableValue) {
        // Enables local delivery of onCharacteristicChanged for this characteristic; the
        // descriptor write below tells the remote device to send or stop its updates.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // Expects the characteristic to carry the CLIENT_CHARACTERISTIC_CONFIG descriptor.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Turning updates off uses the same disable value for both notifications and indications.
        descriptor.setValue(enabled ? enableValue : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * @return the services found by discovery, null before connecting
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }
}
