/*
 * Binds PlugService from onCreate to onDestroy, shows the stored paired plugs, and starts a
 * connection when a row is tapped or a new plug comes back from ConnectDeviceActivity. A
 * connection shows progress and waits for a login broadcast. mLoginReceiver then hides the
 * progress and either opens PlugActivity, passing whether the plug was just added, or drops the
 * link and shows a toast. The paired list is read again from ValueFactory on each resume and after
 * a plug is forgotten, and the adapter reads the pairedDevices field directly.
 */
package soda.com.sodasipo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import soda.com.sodasipo.Model.LogDatabaseHelper;
import soda.com.sodasipo.Model.LogDatabaseSchema;
import soda.com.sodasipo.Model.PhysicalDevice;
import soda.com.sodasipo.Model.ValueFactory;

/**
 * Launcher: lists the paired plugs, adds one and connects to one. It binds PlugService itself and
 * is no PlugServiceActivity, so the plug screens' disconnects do not finish it.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Passed to startActivityForResult; onActivityResult checks only the result code, not this
     * value.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; connect and the login
     * receiver both use it.
     */
    PlugService mService;
    /**
     * showPairedDevices replaces this list instead of changing it, and the adapter always reads
     * this field, so the new list shows after notifyDataSetChanged.
     */
    List<PhysicalDevice> pairedDevices = new ArrayList<>();
    RecyclerView recyclerView;
    TextView textViewEmpty;
    View progressBar;
    /**
     * True while the plug being connected was just added: its menu then asks for a name.
     */
    boolean isNewPlug = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mService = ((PlugService.LocalBinder) service).getService();
            // The service is initialized here on every binding.
            mService.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    private final BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any login answer ends the wait, whether it is a success or a failure.
            progressBar.setVisibility(View.GONE);
            if (PlugService.ACTION_GATT_LOGIN_SUCCESS.equals(intent.getAction())) {
                // EXTRA_NEW_PLUG carries the isNewPlug value from the connect that started this
                // login.
                startActivity(new Intent(MainActivity.this, PlugActivity.class)
                        .putExtra(PlugActivity.EXTRA_NEW_PLUG, isNewPlug));
            } else {
                // Dropping the link lets the next connect to this plug start afresh.
                mService.disconnect();
                Toast.makeText(MainActivity.this, R.string.screens_login_failed, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progressBar = findViewById(R.id.progressBar);
        textViewEmpty = findViewById(R.id.textView_empty);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PairedDevicesAdapter());

        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, ConnectDeviceActivity.class), REQUEST_CONNECT_DEVICE);
            }
        });

        bindService(new Intent(this, PlugService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(PlugService.ACTION_GATT_LOGIN_SUCCESS);
        filter.addAction(PlugService.ACTION_GATT_LOGIN_FAILED);
        // Registered only while the screen is resumed, so login answers that arrive while another
        // screen is in front are not handled here.
        registerReceiver(mLoginReceiver, filter);
        // Reloads the stored list every time this screen comes back to the front.
        showPairedDevices();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mLoginReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(mServiceConnection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a cancel, connects nothing; data is read as PhysicalDevice
        // extras only in this case.
        if (resultCode == ConnectDeviceActivity.RESULT_CODE_CONNECT_NEW_DEVICE) {
            connect(new PhysicalDevice(data), true);
        }
    }

    /**
     * PlugService logs in once connected and answers with a login broadcast.
     */
    void connect(PhysicalDevice device, boolean isNew) {
        // Stored for the login receiver, which reads it when the answer arrives.
        isNewPlug = isNew;
        progressBar.setVisibility(View.VISIBLE);
        // Expects mService to have been set by onServiceConnected.
        mService.connect(device);
    }

    void showPairedDevices() {
        pairedDevices = ValueFactory.sharedInstance().getPairedDevices(this);
        // Because the adapter reads pairedDevices, notifying after the field is replaced is enough
        // to redraw every row.
        recyclerView.getAdapter().notifyDataSetChanged();
        textViewEmpty.setVisibility(pairedDevices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the plug's cached log without connecting.
     */
    void showLog(PhysicalDevice device) {
        startActivity(device.toIntent(new Intent(this, LogActivity.class)));
    }

    void forget(final PhysicalDevice device) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.screens_forget_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showPairedDevices at the end reloads the list from ValueFactory, so the
                        // screen shows the stored pairs as they are after the removal.
                        ValueFactory.sharedInstance().removePairedDevice(MainActivity.this, device);
                        LogDatabaseSchema.forgetAllData(device, new LogDatabaseHelper(MainActivity.this).getWritableDatabase());
                        showPairedDevices();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private class PairedDevicesAdapter extends RecyclerView.Adapter<PairedDeviceViewHolder> {
        @Override
        public int getItemCount() {
            return pairedDevices.size();
        }

        @Override
        public PairedDeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new PairedDeviceViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.cell_paired_plug, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(PairedDeviceViewHolder holder, int position) {
            // Each bind captures the device at this position in its listeners, replacing the ones
            // set when the holder showed another row.
            final PhysicalDevice device = pairedDevices.get(position);
            holder.name.setText(device.getName());
            holder.address.setText(device.getAddress());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A paired plug connects as not new, so PlugActivity gets false for
                    // EXTRA_NEW_PLUG.
                    connect(device, false);
                }
            });
            holder.log.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLog(device);
                }
            });
            holder.forget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forget(device);
                }
            });
        }
    }

    /**
     * Finds the four views of a cell_paired_plug row once, so binding does no view lookups.
     */
    private static class PairedDeviceViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView address;
        View log;
        View forget;

        PairedDeviceViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.text1);
            address = v.findViewById(R.id.text2);
            log = v.findViewById(R.id.button_log);
            forget = v.findViewById(R.id.button_forget);
        }
    }
}
