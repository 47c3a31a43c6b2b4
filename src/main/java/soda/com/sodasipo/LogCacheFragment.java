/*
 * Lists the stored log series of one device as tappable rows. It also lets the user export that
 * device's stored rows to a CSV file offered through a share chooser, or delete them after a
 * confirmation dialog. The host either passes the series list, device and database through
 * initialize, or passes a PhysicalDevice whose connected devices fill a spinner in onResume.
 * Picking a spinner entry recomputes the series from the database. seriesList, device and db are
 * shared by the click listeners, the spinner and the export code. updateUI does nothing until
 * onCreateView has built the adapter, so onResume calls it again to show data handed over earlier.
 */
package soda.com.sodasipo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.DeviceOptions;
import soda.com.sodasipo.Model.DeviceValue;
import soda.com.sodasipo.Model.LogDatabaseHelper;
import soda.com.sodasipo.Model.LogDatabaseSchema;
import soda.com.sodasipo.Model.LogSeries;
import soda.com.sodasipo.Model.PhysicalDevice;
import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.Model.Value8;
import soda.com.sodasipo.Model.ValueFactory;

public class LogCacheFragment extends PlugServiceActivityFragment {

    /**
     * Database read for the series list, the export and the delete; onCreateView opens one only
     * when no caller has supplied it by then.
     */
    SQLiteDatabase db;
    Device device;
    /**
     * Series shown in the list; it stays null until initialize or a spinner choice sets it, and
     * updateUI skips the refresh while it is null.
     */
    List<LogSeries> seriesList;
    int maxAvailableLogDataIndex;
    /**
     * When set, onResume offers its connected devices in the spinner, or finishes the activity if
     * there are none.
     */
    PhysicalDevice physicalDevice;
    List<Device> deviceList;

    /**
     * Hands over precomputed series and the database; the immediate updateUI only has an effect if
     * the views already exist, otherwise onResume shows the data.
     */
    public void initialize(List<LogSeries> seriesList, int maxAvailableLogDataIndex, Device device, SQLiteDatabase db){
        this.seriesList = seriesList;
        this.maxAvailableLogDataIndex = maxAvailableLogDataIndex;
        this.device = device;
        this.db = db;
        updateUI();
    }

    /**
     * Only stores the device; the spinner is filled later, in onResume, once the views exist.
     */
    public void initialize(PhysicalDevice phys){
        physicalDevice = phys;
    }

    Spinner spinner_sensor;
    RecyclerView recyclerView = null;
    RecyclerAdapter recyclerAdapter = null;
    View log_no_data;
    View container_export_data;
    View container_forget_data;


    /**
     * No work is done here; connection state is read on demand when a series is tapped.
     */
    @Override
    void serviceIsActive() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_log_cache, container, false);

        spinner_sensor = rootView.findViewById(R.id.spinner_sensor);
        // Hidden until setDeviceList supplies devices to choose from.
        spinner_sensor.setVisibility(View.GONE);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        log_no_data = rootView.findViewById(R.id.log_no_data);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Starts with an empty list; updateUI swaps in seriesList once it is known.
        recyclerAdapter = new RecyclerAdapter(getContext(), new ArrayList<LogSeries>(), new RecyclerAdapterCallbacks() {
            @Override
            public void didSelectSeries(LogSeries series) {
                // Opens the detail fragment for the tapped series and tells it whether the service
                // is connected; getService() is null-checked before isConnected is asked.
                LogActivity logActivity = (LogActivity)getActivity();
                boolean isconnected = getService() != null && getService().isConnected();
                logActivity.showLogFragment(true).initialize(device, series, isconnected);
            }
        });
        recyclerView.setAdapter(recyclerAdapter);

        container_export_data = rootView.findViewById(R.id.container_export_data);
        container_forget_data = rootView.findViewById(R.id.container_forget_data);

        container_export_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping does nothing while no series are listed, which matches the dimmed
                // buttons set in updateUI.
                if (seriesList.size() != 0) {
                    dumbDatabaseForDevice();
                }
            }
        });

        container_forget_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seriesList.size() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.log_delete_data_confirm);

                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes the device's stored rows, then on the UI thread empties the
                            // shown list and notifies the log fragment, if the activity has one,
                            // through didForgotData.
                            LogDatabaseSchema.forgetData(device, db);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    seriesList.clear();
                                    recyclerAdapter.setModel(seriesList);
                                    LogFragment logFragment = ((LogActivity)getActivity()).fragment;
                                    if (logFragment != null) {
                                        logFragment.didForgotData();
                                    }
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setCancelable(true);

                    builder.create().show();
                }
            }
        });


        // A database passed in through initialize before this point is kept; otherwise a writable
        // one is opened here.
        if (db == null) {
            db = new LogDatabaseHelper(getContext()).getWritableDatabase();
        }

        return rootView;
    }

    /**
     * With no series, it shows the empty-data view and dims both action buttons to half opacity;
     * otherwise it hides that view and restores full opacity.
     */
    private void updateUI() {
        if (recyclerAdapter != null && seriesList != null) {
            recyclerAdapter.setModel(seriesList);
            if (seriesList.size() == 0) {
                log_no_data.setVisibility(View.VISIBLE);
                container_forget_data.setAlpha(0.5f);
                container_export_data.setAlpha(0.5f);
            } else {
                log_no_data.setVisibility(View.GONE);
                container_forget_data.setAlpha(1f);
                container_export_data.setAlpha(1f);
            }
        }
    }

    /**
     * Fills the spinner with device names in list order, so a spinner position indexes deviceList
     * directly; it touches spinner_sensor, so it must run after onCreateView.
     */
    public void setDeviceList(final List<Device> deviceList){
        spinner_sensor.setVisibility(View.VISIBLE);

        this.deviceList = deviceList;
        List<String> list = new ArrayList<String>();
        for (Device device : deviceList) {
            list.add(device.getName());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sensor.setAdapter(dataAdapter);

        // select the current one
        if (device != null){
            // indexOf relies on Device.equals; if the current device is not in the list, no
            // selection is set here.
            int index = deviceList.indexOf(device);
            if (index>=0){
                spinner_sensor.setSelection(index);
            }
        }

        // Each selection replaces the current device and reloads its series from the database
        // through setDevice.
        spinner_sensor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setDevice(deviceList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * This reloads the series for the newly selected device. The maximum index passed is 0, so only
     * cached ranges are listed.
     */
    private void setDevice(Device device){
        this.device = device;
        seriesList = LogFragment.computeLogSeriesForDevice(db, device, 0);
        updateUI();
    }

    /**
     * Writes every row returned for the device to log_<name>.csv in the external cache directory.
     * Columns are separated by semicolons: index, formatted time, then one column per device
     * value. The file is then offered through a send chooser.
     */
    private void dumbDatabaseForDevice() {
        try {
            // CSV
            PlugServiceActivity.setKeepConnectionAlive(true);
            Cursor cursor= LogDatabaseSchema.getCursor(device, db);

            String filename = "log_" + device.getName() + ".csv";
            File filelocation = new File(getActivity().getExternalCacheDir(), filename);

            DeviceOptions deviceOptions = ValueFactory.sharedInstance().getDeviceOptions(device);
            BufferedWriter bw = null;
            try {
                // ISO-8859-1 writes each character as a single byte.
                String charset = "ISO-8859-1";
                int BUFFER_SIZE = 8192;
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filelocation), charset), BUFFER_SIZE);
                // The header holds the index and time labels, then the names from getValueNames;
                // rows follow getValues, so both lists must keep the same order for the columns to
                // line up.
                String head = getString(R.string.log_export_data_index) + ";" + getString(R.string.log_export_data_time);
                for(String name : deviceOptions.getValueNames()){
                    head += ";" + name;
                }
                bw.write(head);
                bw.newLine();

                // An empty cursor still produces a file containing only the header row.
                if (cursor.moveToFirst()){
                    do{
                        int itemId = cursor.getInt(cursor.getColumnIndexOrThrow(LogDatabaseSchema.LogDataTable.COLUMN_NAME_INDEX));
                        String date = cursor.getString(cursor.getColumnIndexOrThrow(LogDatabaseSchema.LogDataTable.COLUMN_NAME_DATE));
                        String payload = cursor.getString(cursor.getColumnIndexOrThrow(LogDatabaseSchema.LogDataTable.COLUMN_NAME_PAYLOAD));

                        String line = "" + itemId + ";" + new Time(date).toStringFull();
                        for(DeviceValue deviceValue : deviceOptions.getValues()){
                            float value = deviceValue.getValue(payload);
                            // Function values are written as the decoded float; other values are
                            // mapped to a display name.
                            if(deviceValue.isFunction()){
                                line += ";" + value;
                            }else{
                                // The decoded value is truncated to int and looked up among the
                                // value's Value8 entries. For example, 2.7 becomes 2; if that
                                // matches the entry at position 1, the cell holds name 1 of
                                // getValueNames. With no match, the cell is left empty but its
                                // separator stays, so the columns remain aligned.
                                int v = (int)value;
                                Value8 v8 = new Value8(v);
                                int index = deviceValue.getValues().indexOf(v8);
                                if(index>=0){
                                    line += ";" + deviceValue.getValueNames().get(index);
                                }else{
                                    line += ";";
                                }
                            }
                        }
                        bw.write(line);
                        bw.newLine();
                    } while (cursor.moveToNext());
                }

                // The writer is flushed and closed before the URI is built, so the shared file is
                // complete.
                bw.flush();

                bw.close();

                Uri path = Uri.fromFile(filelocation);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // set the type to 'email'
                emailIntent.setType("vnd.android.cursor.dir/email");
                // the attachment
                emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                // the mail subject
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, filename);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(emailIntent, getString(R.string.log_export_data)));
            } catch (Exception e) {
                // A failure while writing or sharing ends the keep-alive and is shown; no chooser
                // appears.
                e.printStackTrace();
                PlugServiceActivity.setKeepConnectionAlive(false);
                Snackbar.make(getView(), getString(R.string.error), Snackbar.LENGTH_SHORT).show();
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException ignore) {
                    }
                }
            } finally {
                // The cursor is closed whether the export succeeds or fails.
                cursor.close();
            }
        }
        catch (Exception e)
        {
            // Failures outside the writing block, such as opening the cursor or looking up device
            // options, are only logged.
            Log.e("DATABASE", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any resume, including the return from the export chooser, ends the keep-alive set by the
        // export.
        PlugServiceActivity.setKeepConnectionAlive(false);
        if (physicalDevice != null) {
            // With no connected devices there is nothing to choose, so the hosting activity is
            // finished.
            if (physicalDevice.getConnectedDevices().size() > 0) {
                setDeviceList(physicalDevice.getConnectedDevices());
            } else {
                // close activity
                getActivity().finish();
            }
        }

        // Shows data that was handed over before the views existed.
        updateUI();
    }

    /**
     * Binds each LogSeries to one row layout; every row uses the same view type, and taps are
     * forwarded to the callbacks.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private static final int typeViewHolderSeries = 2;
        private List<LogSeries> model;
        private Context context;
        private RecyclerAdapterCallbacks callbacks;

        /**
         * Keeps the caller's list reference and redraws all rows; later changes to that list show
         * only after another notify.
         */
        public void setModel(List<LogSeries> model) {
            this.model = model;
            notifyDataSetChanged();
        }

        public RecyclerAdapter(Context context, List<LogSeries> model, RecyclerAdapterCallbacks callbacks) {
            this.model = model;

            this.context = context;
            this.callbacks = callbacks;
        }

        @Override
        public int getItemCount() {
            return model.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                final LogSeries series = model.get(position);
                viewHolder.setObject(series);

                // The listener is set again on every bind because rows are recycled; capturing
                // series fixes which item a tap reports.
                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callbacks.didSelectSeries(series);
                    }
                });
            }
        }


        @Override
        public int getItemViewType(int position) {
                return typeViewHolderSeries;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemViewType) {
            return new ViewHolder(LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.cell_log_cache_series, viewGroup, false));
        }

        @Override
        public void onClick(View v) {
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            protected TextView textView_data;
            protected View view;

            public ViewHolder(View v) {
                super(v);
                view =  v.findViewById(R.id.view);
                textView_data = v.findViewById(R.id.textView_data);
            }

            /**
             * Fills the #1 and #2 placeholders of the template with start and end, so start 10 and
             * end 40 give 10 and 40. Uncached series overwrite the text using the download
             * template.
             */
            public void setObject(LogSeries series) {

                textView_data.setText(getString(R.string.cell_log_cache_series_data_show).replaceFirst("#1", "" + series.start).replaceFirst("#2", "" + series.end));
                if (!series.cached) {
                    textView_data.setText(getString(R.string.cell_log_cache_series_data_download).replaceFirst("#1", "" + series.start).replaceFirst("#2", "" + series.end));
                }
            }
        }
    }

    /**
     * Lets the fragment, not the adapter, decide what selecting a series does.
     */
    public interface RecyclerAdapterCallbacks{
        public void didSelectSeries(LogSeries series);
    }
}
