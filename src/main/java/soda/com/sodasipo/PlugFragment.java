/*
 * Builds the main control menu for a connected plug and handles taps on it. When the service is
 * reachable, serviceIsActive sends several asynchronous queries (metering support, relay state,
 * name, then device list). Each answer updates a field and rebuilds the menu through initialize,
 * so the metering and relay entries appear only after their answers arrive. initialize builds the
 * entry list and installs a new adapter and click handler on the UI thread. Relay taps send the
 * new state to the service and rebuild on success, and a rename armed by showRenameDialog waits
 * until the plug name is next received.
 */
package soda.com.sodasipo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.raltalor.android.ItemClickSupport;

import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.LogDatabaseHelper;
import soda.com.sodasipo.Model.LogDatabaseSchema;
import soda.com.sodasipo.Model.PhysicalDevice;
import soda.com.sodasipo.Model.Value1;
import soda.com.sodasipo.Model.ValueFactory;

public class PlugFragment extends PlugServiceActivityFragment {
    /**
     * Device passed to showRenameDialog; the rename dialog's confirm handler uses it to update the
     * paired-device list with the new name.
     */
    private PhysicalDevice currentPhysicalDevice;
    /**
     * Set from the service's answer; while false the metering entry is left out of the menu.
     */
    boolean isMeteringAvailable = false;
    /**
     * Stays null until the service reports a relay value equal to ON or OFF; while null the menu
     * has no switch entry.
     */
    PlugService.RelaisValue relaisValue = null;
    /**
     * Set by showRenameDialog and cleared as the dialog is shown, so only the next name answer
     * opens it, and only once.
     */
    private Boolean isRenameDialogEnabled = false;
    RecyclerView recyclerView;
    RecyclerAdapter recyclerAdapter;

    /**
     * Called when the service is available. The queries are independent and their answers may
     * arrive in any order; each one rebuilds the menu on its own.
     */
    void serviceIsActive() {
        getService().isMeteringAvaiable(new PlugService.ObjectCallback<Boolean>() {
            @Override
            public void onAnswer(Boolean isMeteringAvailable) {
                PlugFragment.this.isMeteringAvailable = isMeteringAvailable;
                initialize();

            }
        });
        getService().getRelaisValue(new PlugService.ObjectCallback<Value1>() {
            @Override
            public void onAnswer(Value1 relaisValue) {
                // Compared by hex string; a value matching neither ON nor OFF leaves the field and
                // the menu unchanged.
                if (relaisValue.toHexString().equals(PlugService.RelaisValue.ON.toHexString())) {
                    PlugFragment.this.relaisValue = PlugService.RelaisValue.ON;
                    initialize();
                }
                if (relaisValue.toHexString().equals(PlugService.RelaisValue.OFF.toHexString())) {
                    PlugFragment.this.relaisValue = PlugService.RelaisValue.OFF;
                    initialize();
                }
            }
        });

        getService().getSipoName(new PlugService.ObjectCallback<String>() {
            @Override
            public void onAnswer(final String data) {
                // The name goes straight into the action bar title; the cast requires the host to
                // be an AppCompatActivity.
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                activity.getSupportActionBar().setTitle(data);
                if (PlugFragment.this.isRenameDialogEnabled) {
                    showNameDeviceDialog(data);
                }

                // The device list is fetched only after the name answer, and stored log data is
                // dropped for devices the plug no longer reports.
                getService().getDevices(new PlugService.ObjectCallback<List<Device>>() {
                    @Override
                    public void onAnswer(List<Device> devices) {
                        LogDatabaseHelper dbHelper = new LogDatabaseHelper(getContext());
                        SQLiteDatabase database = dbHelper.getWritableDatabase();

                        LogDatabaseSchema.forgetDataForUnknownDevices(ValueFactory.
                                sharedInstance().getCurrentPhysicalDevice(), devices, database);
                        // Closed right after the call, so each answer opens and releases its own
                        // database handle.
                        dbHelper.close();
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the whole menu from the current fields and may run many times, from onCreateView
     * and from service callbacks. Order: devices, rules, optional metering, log, optional relay
     * switch, settings, disconnect.
     */
    private void initialize() {
        final List<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(getString(R.string.devices_activity_title), DevicesActivity.class));

        items.add(new MenuItem(getString(R.string.rules_activity_title), PickRuleActivity.class));

        if (isMeteringAvailable) {
            items.add(new MenuItem(getString(R.string.metering_activity_title), MeteringActivity.class));
        }

        items.add(new MenuItem(getString(R.string.log_activity_title), LogActivity.class));

        if (this.relaisValue != null) {
            // The switch offers the opposite action: when the relay is ON the entry turns it off,
            // and for any other value it offers on.
            if (this.relaisValue.toHexString().equals(PlugService.RelaisValue.ON.toHexString())) {
                items.add(new MenuItem(getString(R.string.plug_menu_off), "relais_off"));
            } else {
                items.add(new MenuItem(getString(R.string.plug_menu_on), "relais_on"));
            }
        }

        items.add(new MenuItem(getString(R.string.settings_activity_title), SettingsActivity.class));

        items.add(new MenuItem(getString(R.string.plug_menu_disconnect), "disconnect"));

        // Callbacks may arrive off the UI thread, so the view is touched only here. Each rebuild
        // installs a fresh adapter and click listener over the new list.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerAdapter = new RecyclerAdapter(items, R.layout.cell_menu_item);
                recyclerView.setAdapter(recyclerAdapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                        // The position indexes the list captured by this rebuild, which is the
                        // same list the adapter shows.
                        MenuItem item = items.get(position);
                        if (item.activity != null) {
                            // Log opens only when the plug reports at least one device; with an
                            // empty list a short snackbar is shown instead.
                            if (item.activity == LogActivity.class) {
                                getService().getDevices(new PlugService.ObjectCallback<List<Device>>() {
                                    @Override
                                    public void onAnswer(List<Device> data) {
                                        if (data.size() == 0) {
                                            Snackbar.make(getView(), R.string.error_no_devices, Snackbar.LENGTH_SHORT).show();
                                        } else {
                                            getPlugActivity().showActivity(LogActivity.class);
                                        }
                                    }
                                });
                            } else {
                                getPlugActivity().showActivity(item.activity);
                            }
                        }
                        // Entries with a type are actions, not screens; both fields are checked,
                        // so an entry with neither does nothing.
                        if (item.type != null) {
                            if ("disconnect".equals(item.type)) {
                                // Disconnect is handed to the host, which must be a PlugActivity.
                                PlugActivity activity = (PlugActivity) getActivity();
                                activity.finishAndDisconnect();
                            }
                            if ("relais_on".equals(item.type)) {
                                getService().setRelaisValue(PlugService.RelaisValue.ON, new PlugService.ObjectCallback<Boolean>() {
                                    @Override
                                    public void onAnswer(Boolean data) {
                                        // Only a true answer updates local state and redraws, so
                                        // the label stays the same when switching fails.
                                        if (data) {
                                            PlugFragment.this.relaisValue = PlugService.RelaisValue.ON;
                                            initialize();
                                        }
                                    }
                                });
                            }
                            if ("relais_off".equals(item.type)) {
                                getService().setRelaisValue(PlugService.RelaisValue.OFF, new PlugService.ObjectCallback<Boolean>() {
                                    @Override
                                    public void onAnswer(Boolean data) {
                                        if (data) {
                                            PlugFragment.this.relaisValue = PlugService.RelaisValue.OFF;
                                            initialize();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Callers assume the host is a PlugActivity; any other host makes the cast throw.
     */
    PlugActivity getPlugActivity() {
        return (PlugActivity) this.getActivity();
    }

    /**
     * Opens nothing right away: it arms the dialog for the next time serviceIsActive receives the
     * plug name, and keeps the device to rename.
     */
    public void showRenameDialog(PhysicalDevice physicalDevice) {
        this.isRenameDialogEnabled = true;
        this.currentPhysicalDevice = physicalDevice;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_control_device_main, container, false);

        // The recycler view must be set before initialize installs the adapter; metering and relay
        // state are still defaults here, so only the base entries show.
        recyclerView = rootView.findViewById(R.id.recyclerview);
        initialize();

        return rootView;
    }

    /**
     * Shows an edit box filled with the current name. Clearing the flag first stops later name
     * answers from opening it again.
     */
    private void showNameDeviceDialog(String name) {
        this.isRenameDialogEnabled = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        @SuppressLint("ViewHolder") View dialogView = inflater.inflate(R.layout.dialog_plug_name, null);

        EditText editTextName = dialogView.findViewById(R.id.scan_plug_name);
        editTextName.setText(name);

        builder.setView(dialogView)
                .setPositiveButton(R.string.scan_plug_button_positiv, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read from the shown dialog at click time, not from the field
                        // captured above.
                        EditText editTextName = ((Dialog) dialog).findViewById(R.id.scan_plug_name);
                        final String name = editTextName.getText().toString();
                        // Title and paired-device list are updated only when the service answers,
                        // using the typed name rather than the answer's value.
                        getService().setSipoName(name, new PlugService.ObjectCallback<String>() {
                            @Override
                            public void onAnswer(String data) {
                                AppCompatActivity activity = (AppCompatActivity) getActivity();
                                activity.getSupportActionBar().setTitle(name);

                                // update name in device list
                                ValueFactory.sharedInstance().renamePairedDevice(
                                        PlugFragment.this.getContext(), currentPhysicalDevice, name);
                            }
                        });

                    }
                });
        builder.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * One menu row: either a screen to open (activity) or an action tag (type) matched in the
     * click handler; the adapter shows only the title.
     */
    public class MenuItem {
        public Class<? extends Activity> activity = null;
        public String icon;
        public int iconRes;
        public String title;
        public String type;

        public MenuItem(String icon, String title, String type) {
            this.icon = icon;
            this.title = title;
            this.type = type;
        }

        public MenuItem(String title, Class<? extends Activity> activity) {
            this.title = title;
            this.activity = activity;
        }

        public MenuItem(String title, String type) {
            this.title = title;
            this.type = type;
        }

        public MenuItem(String title) {
            this.title = title;
        }

        public MenuItem(int iconRes, String title, String type) {
            this.iconRes = iconRes;
            this.title = title;
            this.type = type;
        }
    }

    /**
     * Binds only each item's title into the given row layout; icon fields are not read.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        private List<MenuItem> model;
        private int layout_resource;

        /**
         * Replaces the list and redraws all rows.
         */
        public void setModel(List<MenuItem> lst) {
            this.model = lst;
            notifyDataSetChanged();
        }

        public RecyclerAdapter(List<MenuItem> model, int layout_resource) {
            this.model = model;
            this.layout_resource = layout_resource;
        }

        @Override
        public int getItemCount() {
            return model.size();
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder vh_, final int position) {
            vh_.title.setText(model.get(position).title);
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layout_resource, viewGroup, false);
            return new RecyclerViewHolder(view);
        }
    }

    /**
     * Holds the row's title view, looked up once when the row is created.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;

        public RecyclerViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
        }
    }
}
