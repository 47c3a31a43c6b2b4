/*
 * Shows the devices the plug reports and lets the user rename or delete one through dialogs.
 * Listing, renaming and deleting all share the showDevices callback. Each answer therefore
 * replaces the list on screen and hides the progress indicator that the request showed. The
 * adapter starts with an empty list and fills when serviceIsActive asks for the devices.
 */
package soda.com.sodasipo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import soda.com.sodasipo.Model.Device;

/**
 * The plug's linked devices; rename and delete show the list the plug answers with.
 */
public class DevicesActivity extends PlugServiceActivity implements DevicesRecyclerAdapter.Callbacks {
    DevicesRecyclerAdapter adapter;

    /**
     * Shared by all three requests: each caller shows progress before asking, and this hides it
     * once the answer has arrived.
     */
    private final PlugService.ObjectCallback<List<Device>> showDevices = new PlugService.ObjectCallback<List<Device>>() {
        @Override
        public void onAnswer(List<Device> devices) {
            adapter.setModel(devices);
            hideProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        setTitle(R.string.devices_activity_title);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DevicesRecyclerAdapter(this, new ArrayList<Device>(), this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    void serviceIsActive() {
        showProgress();
        // Runs on each serviceIsActive call, so the list is fetched again every time the host
        // reports the service as active.
        mBluetoothLeService.getDevices(showDevices);
    }

    @Override
    public void renameDevice(final Device device) {
        final EditText editText = new EditText(this);
        editText.setText(device.getName());
        new AlertDialog.Builder(this)
                .setTitle(R.string.screens_rename_device)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress();
                        // The new Device keeps the id, type and link status and takes only the
                        // typed name, sent as typed even when empty. The shown device stays
                        // unchanged until the answer replaces the list.
                        mBluetoothLeService.renameDevice(new Device(device.getId(), device.getType(),
                                editText.getText().toString(), device.getLinkstatus()), showDevices);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void deleteDevice(final Device device) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.sure)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress();
                        // The progress shown just above is hidden only by showDevices, when the
                        // plug answers.
                        mBluetoothLeService.deleteDevice(device, showDevices);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
