/*
 * Runs the add-a-device flow. A ConnectPlugScannerFragment fills fragment_container first, and a
 * scan result swaps in a ConnectNewDeviceFragment for that device. When that fragment reports the
 * device, the device is packed into the result Intent and the activity finishes. On every resume
 * it asks to turn Bluetooth on when an adapter exists but is off, and any cancelled activity
 * result closes the screen.
 */
package soda.com.sodasipo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.lang.reflect.Constructor;

import soda.com.sodasipo.Model.PhysicalDevice;

public class ConnectDeviceActivity extends AppCompatActivity implements ConnectPlugScannerFragment.CodeScannerFragmentListener, ConnectNewDeviceFragment.ConnectNewDeviceFragmentListener {
    /**
     * Sent as the result code in place of RESULT_OK, so the calling activity has to compare
     * against this value.
     */
    public static int RESULT_CODE_CONNECT_NEW_DEVICE = 45641;

    ConnectPlugScannerFragment scannerFragment;
    @Override
    public void onDeviceFound(PhysicalDevice physicalDevice) {
        Intent intent = physicalDevice.toIntent(new Intent());
        setResult(RESULT_CODE_CONNECT_NEW_DEVICE, intent);
        finish();
    }

    @Override
    public void codeScannerGotResult(PhysicalDevice physicalDevice) {
        // The device and listener are set right after the transaction is scheduled, before the new
        // fragment is necessarily attached.
        ConnectNewDeviceFragment connectNewDeviceFragment = (ConnectNewDeviceFragment) presentFragment(ConnectNewDeviceFragment.class, true);
        connectNewDeviceFragment.setPhysicalDevice(physicalDevice);
        connectNewDeviceFragment.setListener(this);
    }

    /**
     * Same lookup-or-create logic as ActivityExtension.presentFragment, fixed to
     * fragment_container. An existing fragment tagged with the class name is reused, and any
     * failure gives null.
     */
    public Fragment presentFragment(Class<?> c, Boolean animations) {
        Fragment ret;
        try {
            FragmentManager fm = getSupportFragmentManager();
            ret = fm.findFragmentByTag(c.getName());
            if (ret != null) {
            }
            else {
                FragmentTransaction ft = fm.beginTransaction();
                if (animations) {
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                }
                Constructor<?> ctor = c.getConstructor();
                ret = (Fragment) ctor.newInstance();
                ft.replace(R.id.fragment_container, ret, c.getName());
                ft.commit();
            }
        } catch (Exception e) {
            ret =  null;
        }
        return ret;
    }

    public Fragment presentFragment(Class c) {
        return presentFragment(c, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);

        setTitle(R.string.text_connect_device_title);

        // After recreation the fragment manager already holds the tagged scanner, so the existing
        // instance is returned and gets the delegate again.
        scannerFragment = (ConnectPlugScannerFragment) presentFragment(ConnectPlugScannerFragment.class);
        scannerFragment.setDelegate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // BluetoothManager.getAdapter returns null on hardware without Bluetooth, and the enable
        // prompt is then skipped.
        if (mBluetoothAdapter != null && ! mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (scannerFragment != null) {
            scannerFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled result, including a refused Bluetooth prompt started with request code 1,
        // finishes the activity; other results go to the default handling.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
