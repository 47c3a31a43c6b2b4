/*
 * Looks for one plug over Bluetooth LE by comparing each scanned device's address with the
 * PhysicalDevice set on the fragment, and hands that PhysicalDevice to the listener on the first
 * match. Scanning starts once both location permissions are granted, and the activity finishes if
 * they are not. It starts again on each resume and stops on pause and on destroy. The listener and
 * the target device must be set before scanning reports a device, since the callback uses both
 * without checks.
 */
package soda.com.sodasipo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.raltalor.android.PermissionManager;

import soda.com.sodasipo.Model.PhysicalDevice;

/**
 * This is the same scan flow as ConnectNewDeviceFragment, except that it logs neither a
 * non-matching address nor each scanned device.
 */
public class ConnectPlugFragment extends Fragment {

    private final static int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter mBluetoothAdapter;
    ConnectNewDeviceFragmentListener listener;
    PhysicalDevice physicalDevice;
    PermissionManager permissionManager;

    /**
     * Declared inside this class, so it is a different type from the equally named interface in
     * ConnectNewDeviceFragment; a listener for this fragment must implement this one.
     */
    public interface ConnectNewDeviceFragmentListener {
        public void onDeviceFound(PhysicalDevice physicalDevice);
    }

    public void setListener(ConnectNewDeviceFragmentListener l) {
        listener = l;
    }
    public void setPhysicalDevice(PhysicalDevice pd) {physicalDevice = pd;}

    // Device scan callback.
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            Log.v(this.getClass().getSimpleName(), device.getAddress() + " vs " + physicalDevice.getAddress());

            // Case and format must match exactly, since plain String.equals is used.
            if(device.getAddress().equals(physicalDevice.getAddress()))
            {
                Log.v(this.getClass().getSimpleName(), "match");
                // Stopping first means a device that keeps advertising is reported only once per
                // scan.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                listener.onDeviceFound(physicalDevice);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Without this forwarding, PermissionManager would never deliver onResult.
        this.permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_connect_new_device, container, false);

        this.permissionManager = PermissionManager.newInstance(this.getActivity());
        // Kept final so onResult can compare the granted list against it.
        final List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        this.permissionManager.requestPermissions(permissions, new PermissionManager.PermissionManagerCallback() {
            @Override
            public void onResult(List<String> permissionsGranted, List<String> permissionsDeclined) {
                // Passes only if the granted list equals this list in both content and order.
                if (permissionsGranted.equals(permissions)) {
                    startScanning();
                } else {
                    getActivity().finish();
                }
            }

            @Override
            public String reasonForPermission(String permission) {
                // Fine location has no reason text and gets an empty string.
                return permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                        ? getString(R.string.reason_ACCESS_COARSE_LOCATION)
                        : (permission.equals(Manifest.permission.CAMERA)
                        ? getString(R.string.reason_CAMERA)
                        : "" );
            }
        });
        return rootView;
    }

    private void startScanning() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // A new adapter is fetched each time scanning starts, and the stop calls use the latest
        // one.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the scan that onPause stopped.
        startScanning();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops with the callback instance that started the scan, which the platform needs in
        // order to match the request.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the scan once more in case the fragment is destroyed while it is still running.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }


}
