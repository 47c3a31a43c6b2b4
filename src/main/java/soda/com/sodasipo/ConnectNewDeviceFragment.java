/*
 * Scans for Bluetooth LE devices until one reports the same address as the PhysicalDevice given
 * through setPhysicalDevice, then stops the scan and passes that PhysicalDevice to the listener.
 * onCreateView asks for coarse and fine location, and a grant of both starts scanning, while
 * anything less finishes the host activity. onResume also starts the scan, and onPause and
 * onDestroy stop it with the same callback instance. The listener and the target device must be
 * set before the first scan result arrives, because the callback reads both.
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

public class ConnectNewDeviceFragment extends Fragment {

    private final static int REQUEST_ENABLE_BT = 1;
    /**
     * Assigned in startScanning; onPause and onDestroy stop the scan through this same adapter.
     */
    private BluetoothAdapter mBluetoothAdapter;
    ConnectNewDeviceFragmentListener listener;
    PhysicalDevice physicalDevice;
    PermissionManager permissionManager;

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

            // Exact String.equals, so the stored address must match the platform's address string
            // in letter case and separators too.
            if(device.getAddress().equals(physicalDevice.getAddress()))
            {
                Log.v(this.getClass().getSimpleName(), "match");
                // The scan is stopped before the listener is told, so later advertisements from
                // the same device do not report it again.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                listener.onDeviceFound(physicalDevice);
            }
            else
                Log.v(this.getClass().getSimpleName(), "no match");
            Log.v("SCAN", device.toString());
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the system result to PermissionManager, which then calls onResult or
        // reasonForPermission below.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_connect_new_device, container, false);

        permissionManager = PermissionManager.newInstance(this.getActivity());
        final List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        this.permissionManager.requestPermissions(permissions, new PermissionManager.PermissionManagerCallback() {
            @Override
            public void onResult(List<String> permissionsGranted, List<String> permissionsDeclined) {
                // List.equals compares element by element and in order, so this holds only when
                // both permissions come back granted in the order they were added.
                if (permissionsGranted.equals(permissions)) {
                    startScanning();
                } else {
                    // Declining either permission closes the whole activity, not only this
                    // fragment.
                    getActivity().finish();
                }
            }

            @Override
            public String reasonForPermission(String permission) {
                // Only coarse location and camera have a reason string; any other permission, fine
                // location included, gets an empty string.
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
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // The callback is a final field so that the same instance can later be passed to
        // stopLeScan.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, since onPause has stopped the scan.
        startScanning();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }


}
