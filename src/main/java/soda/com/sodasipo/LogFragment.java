/*
 * Shows a device's logged entries as a graph over a user-chosen range of log indices. Entries come
 * from a local SQLite cache when one cached series covers the range; otherwise they are downloaded
 * through the plug service, and each chunk is written to the cache as it arrives. serviceIsActive
 * fills the sensor spinner through setDeviceList, and a selection calls setDevice, which fetches
 * the available index range and rebuilds logSeriesList via computeLogSeriesForDevice. The begin
 * and end pickers set logSeries, and setEndIndex calls refresh, which loads cached rows or runs
 * downloadData; both paths end in setLogDataList, showLogData and drawLogData. initialize and
 * didForgotData set a flag that makes onResume force setDevice and refresh; db, opened in
 * onCreateView, is shared by the reads and the series computation.
 */
package soda.com.sodasipo;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LabelFormatter;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jjoe64.graphview.series.Series;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.raltalor.android.ViewExtension;

import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.DeviceOptions;
import soda.com.sodasipo.Model.DeviceValue;
import soda.com.sodasipo.Model.LogData;
import soda.com.sodasipo.Model.LogDatabaseHelper;
import soda.com.sodasipo.Model.LogDatabaseSchema;
import soda.com.sodasipo.Model.LogSeries;
import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.Model.Value8;
import soda.com.sodasipo.Model.ValueFactory;

public class LogFragment extends PlugServiceActivityFragment implements View.OnClickListener {

    Button button_begin;
    Button button_end;
    TextView range_label;

    Spinner spinner_sensor;
    Spinner spinner_value;
    GraphView graphView;

    private TextView help_text;
    View view_cached_data;
    private View range_picker_container;
    private ProgressBar graphProgress;

    /**
     * Non-null while the large-download confirmation dialog is open. refresh does nothing during
     * that time, so repeated refreshes cannot stack confirmation dialogs.
     */
    AlertDialog.Builder downloadAlert;

    /**
     * Set by initialize and didForgotData. While true, the sensor spinner's listener skips
     * setDevice, and onResume runs setDevice with force, refreshes, then clears it.
     */
    public boolean didInitFromInitialize = false;

    SQLiteDatabase        db;
    /**
     * When false, setDeviceList ignores the list it gets, updateUI hides the sensor spinner, and
     * showLogCacheFragment opens the cache view without handing over series data.
     */
    private boolean hasDeviceSpinner = true;
    /**
     * Currently chosen index range: start and end bound what is read from the cache or downloaded,
     * and cached records whether a cached series covers it. Access goes through getLogSeries so it
     * is created on demand.
     */
    private LogSeries logSeries = null;

    Device device;
    DeviceOptions deviceOptions;
    DeviceValue deviceValue;
    /**
     * Devices in spinner order; a spinner position indexes this list directly.
     */
    List<Device> deviceList;
    /**
     * Cached and uncached stretches of the current device's log, rebuilt by computLogSeriesList
     * after a device switch and after each download ends or is cancelled.
     */
    List<LogSeries>  logSeriesList;
    /**
     * Available log index range reported by the device; it bounds both pickers and decides whether
     * a kept range is still valid for a newly selected device.
     */
    int firstIndex, lastIndex;
    LogDatabaseHelper     mDbHelper;

    /**
     * Drops the current range so getLogSeries builds the default one again, and flags the fragment
     * so the next onResume reloads the device and refreshes.
     */
    public void didForgotData() {
        didInitFromInitialize = true;
        logSeries = null;
    }

    /**
     * Creates the default range LogSeries(1, 10, false) on first use, so callers never get null
     * from here.
     */
    public LogSeries getLogSeries() {
        if(logSeries == null)
            logSeries = new LogSeries(1, 10, false);
        return logSeries;
    }

    /**
     * Presets device, range and spinner mode from outside. The device is only switched and loaded
     * when onResume sees the flag set here.
     */
    public void initialize(Device adevice, LogSeries aLogSeries, Boolean ahasDeviceSpinner){
        this.logSeries = aLogSeries;
        this.didInitFromInitialize = true;

        this.device = adevice;

        this.hasDeviceSpinner = ahasDeviceSpinner;
    }

    /**
     * Replaces all graph series with one point per entry: x is the entry's position in data, y its
     * payload decoded by the selected DeviceValue. Function values draw as a connected line,
     * discrete values as separate points.
     */
    private void drawLogData(final List<LogData> data) {
        graphView.removeAllSeries();

        DataPoint[] dataPoints = new LogDataPoint[data.size()];

        for(int i=0; i<data.size(); i++) {
            dataPoints[i] = new LogDataPoint(i, data.get(i), getDeviceValue());
        }

        Series<DataPoint> series;
        if(getDeviceValue().isFunction()) {
            series = new LineGraphSeries<>(dataPoints);
        } else {
            series = new PointsGraphSeries<>(dataPoints);
        }

        // X labels turn the position back into the entry's time, and positions past the end of
        // data get a null label. Y labels show two decimals for function values; for discrete
        // values they show the name whose index matches the axis value in getValues().
        graphView.getGridLabelRenderer().setLabelFormatter(new LabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                String s;
                if(isValueX) {
                    int v = (int)value;
                    if(v < data.size())
                    {
                        Time t = data.get(v).getTime();
                        s = t.toString();
                    } else {
                        s = null;
                    }
                } else {
                    if(isValueX || getDeviceValue().isFunction())
                        s = String.format("%.02f", value);
                    else {
                        // The axis value is truncated to int, so e.g. 2.0 can match Value8(2) and
                        // show its name, while 2.5 also maps to 2; values not found in getValues()
                        // fall back to two decimals.
                        int v = (int)value;

                        Value8 v8 = new Value8(v);

                        int index = getDeviceValue().getValues().indexOf(v8);
                        if(index >= 0)
                            return getDeviceValue().getValueNames().get(index);
                        s=  String.format("%.02f", value);
                    }
                }

                return s;
            }
            @Override
            public void setViewport(Viewport viewport) {
            }
        });

        graphView.getGridLabelRenderer().setNumHorizontalLabels(2);

        // Tapping a point shows its full time and value in a Snackbar. The point's x is its index
        // into data, and the size check skips taps whose x is outside the list.
        series.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                int index = (int) dataPoint.getX();

                if(data.size() > index) {
                    LogData logData  = data.get(index);
                    String val = "";

                    if(!getDeviceValue().isFunction()) {
                        // Discrete values show the matching value name, or an empty string when
                        // the decoded number is not in getValues(); function values show two
                        // decimals.
                        int v = (int) getDeviceValue().getValue(logData.getPayload());
                        Value8 v8 = new Value8(v);
                        int vindex = getDeviceValue().getValues().indexOf(v8);
                        if(vindex >= 0)
                            val = getDeviceValue().getValueNames().get(vindex);
                    } else {
                        val = String.format("%.02f", getDeviceValue().getValue(logData.getPayload()));

                    }
                    Snackbar.make(getView(), logData.getTime().toStringFull() + " : " + val, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // Reads the deviceValue field directly. Function values get their y bounds reset to the
        // float forms of the value's min and max on every draw.
        if(deviceValue.isFunction()) {
            graphView.getViewport().setMinY(ValueFactory.makeFloat(deviceValue, new Value8(deviceValue.getValMin())));
            graphView.getViewport().setMaxY(ValueFactory.makeFloat(deviceValue, new Value8(deviceValue.getValMax())));
        }
        graphView.addSeries(series);
    }

    /**
     * Applies the requested transforms one at a time, removing each from actions and recursing,
     * and draws once none are left. The list passed in is changed. Because of the branch order,
     * invert always runs before removeSeries.
     */
    private void showLogData(final List<LogData> data, List<String> actions) {
        if(actions.contains("invert")) {
            actions.remove("invert");
            // Builds a new list in reverse order, so the last entry is drawn at x = 0.
            List<LogData> inverted = new ArrayList<>();
            for (int i = data.size() - 1; i >= 0; i--) {
                inverted.add(data.get(i));
            }
            showLogData(inverted, actions);
        } else if(actions.contains("removeSeries")) {
            actions.remove("removeSeries");

            // Collapses runs of equal consecutive y values down to the run's first and last entry.
            // For example, y values 5,5,5,5,7 form runs [5,5,5,5] and [7] and are kept as 5,5,7.
            // Runs of one or two entries stay whole. The tmp lists hold the y values matching
            // buffer and filtered.
            List<Double> tmpFiltered = new ArrayList<>();
            List<Double> tmpBuffer = new ArrayList<>();

            List<LogData> filtered = new ArrayList<> ();
            List<LogData> buffer = new ArrayList<> ();
            Double lastValue = null;
            for(int i=0; i<data.size();i++) {
                LogDataPoint point = new LogDataPoint(i, data.get(i), getDeviceValue());
                if(lastValue == null) {
                    buffer.add(data.get(i));
                    tmpBuffer.add(point.getY());
                }
                else {
                    // Unboxes lastValue, so this is a numeric comparison. Only exactly equal
                    // decoded doubles extend a run.
                    if(point.getY() == lastValue) {
                        buffer.add(data.get(i));
                        tmpBuffer.add(lastValue);
                    } else {
                        // The value changed, so the finished run is flushed: whole if it has at
                        // most two entries, otherwise only its two ends.
                        if(buffer.size() <=2) {
                            filtered.addAll(buffer);
                            tmpFiltered.addAll(tmpBuffer);
                        } else {

                            filtered.add(buffer.get(0));
                            filtered.add(buffer.get(buffer.size() - 1));

                            tmpFiltered.add(tmpBuffer.get(0));
                            tmpFiltered.add(tmpBuffer.get(tmpBuffer.size() - 1));
                        }
                        buffer.clear();
                        tmpBuffer.clear();
                        // The changed value starts the next run.
                        buffer.add(data.get(i));
                        tmpBuffer.add(point.getY());
                    }
                }
                lastValue = point.getY();
            }

            // Flushes the last run, which the loop never closes. With empty data the buffer is
            // empty and filtered stays empty.
            if(buffer.size() <=2) {
                filtered.addAll(buffer);
                tmpFiltered.addAll(tmpBuffer);
            } else {
                filtered.add(buffer.get(0));
                filtered.add(buffer.get(buffer.size() - 1));

                tmpFiltered.add(tmpBuffer.get(0));
                tmpFiltered.add(tmpBuffer.get(tmpBuffer.size() - 1));
            }

            showLogData(filtered, actions);
        } else {
            drawLogData(data);
        }
    }

    /**
     * Decodes the entries and scans for a stretch of repeated values. If one is found, a dialog
     * asks whether to thin it out; otherwise the data is drawn inverted. Both dialog buttons
     * invert, and only yes also adds removeSeries.
     */
    private void showLogData(final List<LogData> data) {
        final DeviceValue deviceValue = getDeviceValue();



        DataPoint[] dataPoints = new LogDataPoint[data.size()];

        for(int i=0; i<data.size(); i++) {
            dataPoints[i] = new LogDataPoint(i, data.get(i), deviceValue);
        }

        final int minInterval = 5;
        int interval = 0;
        Boolean ask = false;
        Double lastY = null;

        // lastY is the reference value, and interval counts the points after it that equal it. Six
        // equal values in a row, e.g. 4,4,4,4,4,4, reach interval 5 and trigger the question.
        // After a change lastY is reset, so the changed point itself is not a reference: in
        // 1,2,2,2,2,2,2 the reference becomes the second 2, and only four matches follow.
        for(int i=0; i<dataPoints.length; i++) {
            if(lastY == null) {
                lastY = dataPoints[i].getY();
            } else {
                if(lastY == dataPoints[i].getY()) {
                    interval++;
                    if(interval >= (minInterval))
                    {
                        ask = true;
                        break;
                    }
                } else {
                    interval = 0;
                    lastY = null;
                }
            }
        }

        if(ask) {
            // Stops a second dialog while one is open. While it is open, another call that finds
            // repeats draws nothing.
            if (showSeriesDialogVisible == false) {
            showSeriesDialogVisible = true;
            AlertDialog.Builder alertbuilder = new AlertDialog.Builder(getActivity());

            alertbuilder.setTitle(R.string.log_short_interval_title);
            alertbuilder.setMessage(R.string.log_short_interval_message);
            alertbuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showSeriesDialogVisible = false;

                    // Each button builds a fresh actions list, because showLogData(data, actions)
                    // removes entries as it handles them.
                    final ArrayList<String> actions = new ArrayList<>();
                    actions.add("invert");
                    actions.add("removeSeries");

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLogData(data, actions);
                        }
                    });
                }
            });
            alertbuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showSeriesDialogVisible = false;

                    final ArrayList<String> actions = new ArrayList<>();
                    actions.add("invert");

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLogData(data, actions);
                        }
                    });
                }
            });
            alertbuilder.setCancelable(true);
            alertbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling only clears the flag, so the graph stays as it was before this
                    // call.
                    showSeriesDialogVisible = false;
                }
            });
            alertbuilder.show();
            }
        }
        else {
            ArrayList<String> actions = new ArrayList<>();
            actions.add("invert");
            showLogData(data, actions);
        }
    }

    /**
     * True when a range exists and lies within the available indices. With available 1..500, a
     * range of 20..80 is valid and 20..600 is not.
     */
    public boolean isCurrentLogSeriesValid() {
        return
            logSeries != null
            && getFirstIndex() <= logSeries.start
            && getLastIndex() >= logSeries.end
        ;
    }

    /**
     * Fills the sensor spinner with device names in list order, so spinner positions map to
     * indices of deviceList.
     */
    public void setDeviceList(final List<Device> deviceList) {
        if(this.hasDeviceSpinner) {
            this.deviceList = deviceList;

            // Spinner Drop down elements, TODO: Should be a custom class
            List<String> list = new ArrayList<>();

            for (Device device : deviceList) {
                list.add(device.getName());
            }

            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, list);

            // Drop down layout style - list view with radio button
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spinner_sensor.setAdapter(dataAdapter);

            // Preselects the current device when it is in the list. ignoreNext then makes the
            // listener skip its next selection event, so the preset device is not set a second
            // time.
            if(this.device != null) {
                int index = deviceList.indexOf(this.device);
                if(index >= 0) {
                    spinner_sensor.setSelection(index);
                    ignoreNext = true;
                }
            }

            // Picking a sensor switches the device (setDevice)
            spinner_sensor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (ignoreNext == true) {
                        ignoreNext = false;
                    } else {
                        // While a setup started by initialize is pending, the listener leaves
                        // setDevice to onResume.
                        if (didInitFromInitialize == false) {
                            setDevice(deviceList.get(position), false, new SetDeviceCallback() {
                                @Override
                                public void onDeviceSet() {
                                    // If the old range does not fit the new device's available
                                    // indices, a fresh range 1..10 is set, and setEndIndex
                                    // refreshes it. Otherwise the kept range is relabelled and
                                    // reloaded.
                                    if (isCurrentLogSeriesValid() == false) {
                                        logSeries = new LogSeries();
                                        setStartIndex(1);
                                        setEndIndex(10);
                                    } else {
                                        updateUI();
                                        refresh();
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Picks the singular resource only for exactly 1; zero and every other count use the plural.
     */
    private int singularity(int value, int singular, int plural) {
        return  value == 1 ? singular : plural;
    }

    /**
     * Lowest and highest log index received during the current download. The sentinel values mean
     * nothing has arrived yet, which the cancel handler checks.
     */
    int minDownloaded = Integer.MAX_VALUE;
    int maxDownloaded = Integer.MIN_VALUE;
    /**
     * Reads the device's cached rows for the range from SQLite into LogData objects, in cursor
     * order. numData is only the list's starting capacity.
     */
    private List<LogData> getLogData(LogSeries logSeries) {
        Cursor mCursor = LogDatabaseSchema.getCursor(device, logSeries, db);
        Integer numData = logSeries.end - logSeries.start;
        List<LogData> logDataList = new ArrayList<>(numData);

        if (mCursor.moveToFirst()) {
            do {
                int itemId = mCursor.getInt(mCursor.getColumnIndexOrThrow(LogDatabaseSchema.LogDataTable.COLUMN_NAME_INDEX));
                String date = mCursor.getString(mCursor.getColumnIndexOrThrow(LogDatabaseSchema.LogDataTable.COLUMN_NAME_DATE));
                String payload = mCursor.getString(mCursor.getColumnIndexOrThrow(LogDatabaseSchema.LogDataTable.COLUMN_NAME_PAYLOAD));
                logDataList.add(new LogData(new Value8(itemId), new Time(date), payload));
            } while (mCursor.moveToNext());
        }
        mCursor.close();

        return logDataList;
    }

    /**
     * Splits seconds into hours, minutes and seconds, each part with a leading space. Minutes
     * appear whenever hours or minutes are non-zero, and seconds only when hours are zero. For
     * example, 3725 gives 1 hour and 2 minutes, 75 gives 1 minute and 15 seconds, and 0 gives 0
     * seconds.
     */
    private String secondsToText(int totalSeconds) {

        Integer remaining = totalSeconds;

        int hours = remaining / 3600;
        remaining %= 3600;
        int minutes = remaining / 60;
        Integer seconds = remaining % 60;

        return
            (
                (hours > 0 ? " " + hours + " " + getString(singularity(hours, R.string.log_downloading_timeleft_hour, R.string.log_downloading_timeleft_hours)) : "")
                + ((hours > 0) || (minutes > 0) ? " " + minutes + " " + getString(singularity(minutes, R.string.log_downloading_timeleft_minute, R.string.log_downloading_timeleft_minutes)) : "")
                + (hours == 0 ? " " + seconds + " " + getString(singularity(seconds, R.string.log_downloading_timeleft_second, R.string.log_downloading_timeleft_seconds)) : "")
            );
    }

    /**
     * Estimates at a fixed 50 entries per second, truncating to whole seconds: 3000 entries give
     * 60 seconds, shown as 1 minute 0 seconds.
     */
    private String timeToTransfer(int numData) {
        double dataPerSecond = 50;
        return secondsToText((int)(numData / dataPerSecond));
    }

    /**
     * Fetches the current range from the plug service behind a progress dialog. Chunks arrive
     * through the second callback and are written to the database right away; the first callback
     * draws everything received once the transfer completes. numData is at least 1, so the
     * progress maximum is never zero.
     */
    private void downloadData() {
        showProgress();

        final Integer numData = getLogSeries().end == getLogSeries().start ? 1 : getLogSeries().end - getLogSeries().start;

        // Reset so the cancel handler can tell whether this download stored anything.
        minDownloaded = Integer.MAX_VALUE;
        maxDownloaded = Integer.MIN_VALUE;

        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMax(numData);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setTitle(getString(R.string.log_downloading_data));
        progress.setMessage(getString(R.string.log_downloading_data_message));
        progress.setCancelable(true);

        // Cancelling stops the transfer and narrows the range to the index span that reached the
        // database, or resets to an uncached 1..10 when nothing did. The series list is then
        // rebuilt, so refresh can find the stored span in the cache.
        progress.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    getService().cancelHistory();
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    graphProgress.setVisibility(View.GONE);
                    if(minDownloaded == Integer.MAX_VALUE) {
                        // Nothing downloaded - no changes
                        getLogSeries().cached = false;
                        getLogSeries().start = 1;
                        getLogSeries().end = 10;

                    } else {
                        // Some data was downloaded - synchronize db
                        getLogSeries().cached = true;
                        getLogSeries().start = minDownloaded;
                        getLogSeries().end = maxDownloaded;
                    }

                    computLogSeriesList();
                    refresh();
                    updateUI();
                }
            }
        );

        // Keeps the screen on during the transfer. Cleared when the completion callback or a
        // cancel runs.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        progress.show();

        // Collects every chunk for drawing at completion; by then the same entries are also in the
        // database.
        final List<LogData> newData = new ArrayList<>();
        final Date startDate = new Date();

        getService().getHistory(device, getLogSeries().start, getLogSeries().end
            , new PlugService.ObjectCallback<Boolean>() {
                @Override
                public void onAnswer(Boolean data) {
                    // Completion path: draws all received entries, rebuilds the series list to
                    // include them, and clears the screen-on flag.
                    setLogDataList(newData);
                    computLogSeriesList();
                    showGraph();
                    progress.dismiss();
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
            ,new PlugService.ObjectCallback<List<LogData>>() {
                @Override
                public void onAnswer(List<LogData> data) {
                    newData.addAll(data);
                    // Progress
                    Date now = new Date();
                    // Rate and time left come from elapsed wall-clock time. For example, 200
                    // entries after 4 s give 50 per second and 0.02 s per entry; with 1000
                    // expected, the remaining 800 take an estimated 16 s.
                    double secondsSinceStart = (double) (now.getTime() - startDate.getTime()) / 1000;

                    double dataPerSecond = newData.size() / secondsSinceStart;
                    double secondsPerData = secondsSinceStart / newData.size();

                    Integer numDataLeft = numData - newData.size();
                    Integer estimatedSecondsLeft = (int)(numDataLeft * secondsPerData);

                    // Same hour, minute and second split as secondsToText, done inline here.
                    int hours = estimatedSecondsLeft / 3600;
                    estimatedSecondsLeft %= 3600;
                    int minutes = estimatedSecondsLeft / 60;
                    Integer seconds = estimatedSecondsLeft % 60;

                    progress.setMessage(getString(R.string.log_downloading_data_message)  + " " + new DecimalFormat("##.##").format(dataPerSecond) + " " + getString(R.string.log_downloading_speed)
                                +(hours > 0 ? " " + hours + " " + getString(singularity(hours, R.string.log_downloading_timeleft_hour, R.string.log_downloading_timeleft_hours)) : "")
                                + ((hours > 0) || (minutes > 0) ? " " + minutes + " " + getString(singularity(minutes, R.string.log_downloading_timeleft_minute, R.string.log_downloading_timeleft_minutes)) : "")
                                + (hours == 0 ? " " + seconds + " " + getString(singularity(seconds, R.string.log_downloading_timeleft_second, R.string.log_downloading_timeleft_seconds)) : "")
                                +  " " + getString(R.string.log_downloading_timeleft)
                    );

                    progress.incrementProgressBy(data.size());

                    addDataToDatabase(data);

                    // Takes each chunk's first id as its lowest and its last id as its highest,
                    // widening the stored span. Empty chunks leave the span unchanged.
                    if(data.size() > 0) {
                        if (data.get(0).getId().toInt() < minDownloaded)
                            minDownloaded = data.get(0).getId().toInt();

                        if (data.get(data.size()-1).getId().toInt() > maxDownloaded)
                            maxDownloaded = data.get(data.size()-1).getId().toInt();
                    }
                }
            });
    }

    /**
     * Hides the graph, then shows the range from the cache if a cached series covers it, or
     * downloads it otherwise. While a confirmation dialog is open, calls return without doing
     * anything, so the graph stays hidden until that dialog is resolved.
     */
    private void refresh() {
        hideGraph();

        if(downloadAlert == null) {

            getLogSeries().cached = isLogSeriesCached();

            if (getLogSeries().cached == true) {
                setLogDataList(getLogData(getLogSeries()));
                showGraph();
            } else {
                // end equal to start counts as one entry; otherwise the count is end minus start,
                // e.g. 1..10 counts as 9. Counts above 50 ask before downloading.
                Integer numData = getLogSeries().end == getLogSeries().start ? 1 : getLogSeries().end - getLogSeries().start;
                if (numData > 50) {
                    AlertDialog.Builder alertbuilder = new AlertDialog.Builder(getContext());

                    downloadAlert = alertbuilder;
                    alertbuilder.setTitle(R.string.log_data_download_large_confirm);
                    // %time in the message is replaced by the estimate from timeToTransfer.
                    alertbuilder.setMessage(getString(R.string.log_data_download_large_confirm_message).replace("%time", timeToTransfer(numData)));
                    alertbuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadData();
                            downloadAlert = null;
                        }
                    });
                    // Declining resets the range to an uncached 1..10 and refreshes. At 9 entries
                    // that refresh downloads without asking again.
                    alertbuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadAlert = null;

                            graphProgress.setVisibility(View.GONE);
                            getLogSeries().cached = false;
                            getLogSeries().start = 1;
                            getLogSeries().end = 10;

                            refresh();
                            updateUI();
                        }
                    });
                    alertbuilder.setCancelable(true);
                    // Dismissing only clears the pending flag; the graph stays hidden with the
                    // progress bar showing.
                    alertbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            downloadAlert = null;
                        }
                    });
                    alertbuilder.show();
                } else {
                    downloadData();
                }
            }
        }
    }

    /**
     * Inserts every entry as one row inside a single transaction, so the chunk commits together.
     * Null or empty lists write nothing.
     */
    private void addDataToDatabase(List<LogData> logDataList) {
        if(logDataList != null && logDataList.size() > 0) {
            Log.v("DATABASE", "Adding " + logDataList.size() + " elements to the database - " + logDataList.get(0).getId().toInt() + " - " + logDataList.get(logDataList.size() - 1).getId().toInt());
            // Takes its own writable handle from mDbHelper rather than using the db field.
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            db.beginTransaction();

            for (LogData logData : logDataList) {
                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                // A row is identified by plug address, device id and log index.
                values.put(LogDatabaseSchema.LogDataTable.COLUMN_NAME_PLUG, ValueFactory.sharedInstance().getCurrentPhysicalDevice().getAddress());
                values.put(LogDatabaseSchema.LogDataTable.COLUMN_NAME_DEVICE, device.getId().toHexString());
                values.put(LogDatabaseSchema.LogDataTable.COLUMN_NAME_DATE, logData.getTime().toHexString());
                values.put(LogDatabaseSchema.LogDataTable.COLUMN_NAME_INDEX, logData.getId().toInt());
                values.put(LogDatabaseSchema.LogDataTable.COLUMN_NAME_PAYLOAD, logData.getPayload());

                // Insert the new row, returning the primary key value of the new row
                db.insert(LogDatabaseSchema.LogDataTable.TABLE_NAME, null, values);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Rebuilds the cached and uncached series for the current device, up to the last available
     * index.
     */
    private void computLogSeriesList() {
        logSeriesList = computeLogSeriesForDevice(db, device, lastIndex);
    }

    /**
     * Called once the device's options, and when online its index range, are in place.
     */
    private interface SetDeviceCallback {
        void onDeviceSet();
    }

    /**
     * True while the repeated-values dialog is open.
     */
    boolean showSeriesDialogVisible = false;
    /**
     * Set when setDeviceList preselects a device, so the spinner listener skips the selection
     * event that follows.
     */
    boolean ignoreNext = false;

    /**
     * Switches device unless the same object is passed again without force (objects are compared
     * by reference); such calls never run the callback. The value spinner is rebuilt from the
     * device's options. Online, it fetches the index range before computing the series and calling
     * back; offline, it uses the indices already stored.
     */
    public void setDevice(Device device, Boolean force, final SetDeviceCallback callback) {
        if(this.device == null || this.device != device  || force == true) {
            this.device = device;

            setDeviceOptions(ValueFactory.sharedInstance().getDeviceOptions(device));

                if (getService() != null && getService().isConnected()) {
                    getService().getHistoryIndexRange(device, new PlugService.ObjectCallback<Value8[]>() {
                        @Override
                        public void onAnswer(Value8[] range) {
                            // range[0] becomes the first and range[1] the last available index;
                            // both setters relabel the range.
                            setFirstIndex(range[0].toInt());
                            setLastIndex(range[1].toInt());
                            computLogSeriesList();

                            if (callback != null)
                                callback.onDeviceSet();
                        }
                    });
                } else {
                    // Offline, the series list is built with whatever lastIndex was set before.
                    computLogSeriesList();
                    callback.onDeviceSet();
                }
            }
    }

    public Integer getFirstIndex() {
        return firstIndex;
    }

    public Integer getLastIndex() {
        return lastIndex;
    }

    /**
     * Each bound setter also refreshes the range label.
     */
    public void setFirstIndex(Integer firstIndex) {
        this.firstIndex = firstIndex;
        updateUI();
    }

    public void setLastIndex(Integer lastIndex) {
        this.lastIndex = lastIndex;
        updateUI();
    }

    /**
     * Moves only the start and relabels, without a refresh. setEndIndex triggers the refresh, and
     * callers set the end after the start.
     */
    public void setStartIndex(Integer startIndex) {
        getLogSeries().start = startIndex;
        updateUI();
    }

    /**
     * True only when a single cached series fully contains the current range. With cached 1..100,
     * a range of 20..80 is cached. With cached 1..50 and 60..100, a range of 40..70 is not.
     */
    private Boolean isLogSeriesCached() {
        LogSeries currentSeries = getLogSeries();

        if(logSeriesList != null) {
            for(LogSeries cachedSeries : logSeriesList) {
                if(cachedSeries.cached == true) {
                    if (currentSeries.start >= cachedSeries.start  && currentSeries.end <= cachedSeries.end) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A new end marks the range uncached before refresh rechecks the cache, so an old cached flag
     * never skips that check.
     */
    public void setEndIndex(Integer endIndex) {
        getLogSeries().end = endIndex;
        getLogSeries().cached = false;
        // Not yet downloaded

        updateUI();
        refresh();
    }

    /**
     * Sets up the y axis for the chosen value. Discrete values fix the bounds to the first and
     * last entry of getValues(), use one label per name and disable y zoom. Function values use
     * the float min and max, five labels and y zoom.
     */
    public void setDeviceValue(DeviceValue deviceValue) {
        this.deviceValue = deviceValue;

        if(deviceValue.isFunction() == false) {
            int min = deviceValue.getValues().get(0).toInt();
            int max = deviceValue.getValues().get(deviceValue.getValues().size() - 1).toInt();

            maxDeviceValueCount = max;
            graphView.getGridLabelRenderer().setNumVerticalLabels(deviceValue.getValueNames().size());
            graphView.getViewport().setMinY(min);
            graphView.getViewport().setMaxY(max);
            graphView.getViewport().setYAxisBoundsManual(true);
            graphView.getViewport().setScalableY(false);
        } else {
            double min = ValueFactory.makeFloat(deviceValue, new Value8(deviceValue.getValMin()));
            double max = ValueFactory.makeFloat(deviceValue, new Value8(deviceValue.getValMax()));
            graphView.getViewport().setMinY(min);
            graphView.getViewport().setMaxY(max);
            graphView.getViewport().setYAxisBoundsManual(true);

            graphView.getGridLabelRenderer().setNumVerticalLabels(5);
            graphView.getViewport().setScalableY(true);

        }
    }

    int maxDeviceValueCount = 0;

    /**
     * Entries last handed to the graph; they are redrawn when another value is picked in the value
     * spinner.
     */
    List<LogData> logDataList;

    /**
     * Lists with more than 1001 entries keep only their first 1000, and the range start and end
     * become the ids at positions 0 and 999. A list of exactly 1001 entries is kept whole.
     */
    public void setLogDataList(List<LogData> logDataList) {
        this.logDataList = logDataList;

        if(this.logDataList != null && this.logDataList.size() > 1001){
            this.logDataList = this.logDataList.subList(0, 1000);
            logSeries.start = this.logDataList.get(0).getId().toInt();
            logSeries.end = this.logDataList.get(999).getId().toInt();

            Snackbar.make(getView(), getString(R.string.log_graph_shortened), Snackbar.LENGTH_SHORT).show();

            updateUI();
        }
        showLogData(this.logDataList);
    }

    public Device getDevice() { return device; }
    /**
     * Loads options for the current device on first use. setDeviceOptions also rebuilds the value
     * spinner.
     */
    public DeviceOptions getDeviceOptions() {
        if(deviceOptions == null)
            setDeviceOptions(ValueFactory.sharedInstance().getDeviceOptions(getDevice()));

        return deviceOptions;
    }

    /**
     * When no value has been chosen, defaults to the first value in the device options.
     */
    public DeviceValue getDeviceValue() {
        if(deviceValue == null) {
            deviceValue = getDeviceOptions().getValues().get(0);
        }
        return deviceValue;
    }

    /**
     * Stores the options and lists their value names in the value spinner. Spinner positions map
     * by index to entries of getValues().
     */
    public void setDeviceOptions(final DeviceOptions deviceOptions) {
        this.deviceOptions = deviceOptions;
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, deviceOptions.getValueNames());

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner_value.setAdapter(dataAdapter);
        spinner_value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection switches the value and redraws the loaded entries with it, going
                // through the repeated-values check again.
                setDeviceValue(deviceOptions.getValues().get(position));

                if(LogFragment.this.logDataList != null)
                    showLogData(LogFragment.this.logDataList);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    void serviceIsActive() {
        showProgress();
        if(deviceList != null) {
            this.setDeviceList(deviceList);
        }
        else {
            if (this.getService() != null && this.getService().isConnected()) {
                this.getService().getDevices(
                        new PlugService.ObjectCallback<List<Device>>() {
                            @Override
                            public void onAnswer(List<Device> deviceList) {
                                LogFragment.this.setDeviceList(deviceList);
                                range_picker_container.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                // Offline mode
                setDeviceList(ValueFactory.sharedInstance().getCurrentPhysicalDevice().getConnectedDevices());
                range_picker_container.setVisibility(View.GONE);

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Swaps the graph for the progress bar and also calls showProgress; showGraph does the
     * reverse.
     */
    private void hideGraph() {
        graphView.setVisibility(View.INVISIBLE);
        graphProgress.setVisibility(View.VISIBLE);
        showProgress();
    }

    private void showGraph() {
        graphView.setVisibility(View.VISIBLE);
        graphProgress.setVisibility(View.GONE);
        hideProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_log, container, false);
        // Opened before any view work needs db, once for the fragment: a view created again reuses
        // it. A failure is only logged, and db stays null.
        if (db == null) {
            initializeDatabase();
        }

        spinner_sensor = rootView.findViewById(R.id.spinner_sensor);
        spinner_value = rootView.findViewById(R.id.spinner_value);

        graphView = rootView.findViewById(R.id.graphView);

        // X bounds are set by hand, with scrolling and zoom on both axes.
        graphView.getViewport().setXAxisBoundsManual(true);

        graphView.getViewport().setScrollable(true);
        graphView.getViewport().setScrollableY(true);

        graphView.getViewport().setScalable(true);
        graphView.getViewport().setScalableY(true);

        graphView.removeAllSeries();

        graphProgress = rootView.findViewById(R.id.progressBar);

        hideGraph();

        range_label = rootView.findViewById(R.id.range_label);
        button_begin = rootView.findViewById(R.id.button_begin);
        button_end = rootView.findViewById(R.id.button_end);

        // The begin button leads on to the end picker, while the end button opens only the end
        // picker.
        button_begin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBegin();
            }
        });

        button_end.setOnClickListener(new PickEndClickListener(this));

        view_cached_data = rootView.findViewById(R.id.textView_view_cached_data);
        view_cached_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogCacheFragment();
            }
        });

        range_picker_container = rootView.findViewById(R.id.range_picker);

        help_text  = rootView.findViewById(R.id.help_text);

        help_text.setText(R.string.help_text_log);

        ViewExtension.removeTextViewWhenEmpty(help_text);

        updateUI();

        return rootView;
    }



    /**
     * Opens the cache view in LogActivity. With a device spinner, it also passes the series list,
     * last index, device and database, building the list first if it was never computed.
     */
    private void showLogCacheFragment() {
        LogActivity logActivity = (LogActivity) getActivity();

        if(logSeriesList == null) computLogSeriesList();

        if(hasDeviceSpinner) {
            logActivity.showLogCacheFragment(true).initialize(logSeriesList, lastIndex, device, db);
        } else {
            logActivity.showLogCacheFragment(true);
        }
    }

    /**
     * The picker is limited to the device's available indices and starts at the current range
     * start. Setting a number stores the start, then opens the end picker 500 ms later.
     */
    final void pickBegin()
    {
        NumberPickerBuilder npb = new NumberPickerBuilder()
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                .setMinNumber(new BigDecimal(firstIndex))
                .setMaxNumber(new BigDecimal(lastIndex))
                .setCurrentNumber(getLogSeries().start)
                .setDecimalVisibility(View.GONE)
                .setPlusMinusVisibility(View.GONE)
                .setTargetFragment(this)
                .addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                    @Override
                    public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber)
                    {
                        setStartIndex(number.intValue());

                        // Begin picker must terminate before end picker begins
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pickEnd();
                                    }
                                }, 500);
                            }
                        });
                    }
                }
        ).setLabelText(getString(R.string.begin));

        npb.show();
    }

    /**
     * The end is limited to the chosen start up to the last available index, which keeps end >=
     * start. The chosen value goes through setEndIndex, which refreshes.
     */
    final void pickEnd()
    {

        NumberPickerBuilder npb = new NumberPickerBuilder()
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                .setMinNumber(new BigDecimal(getLogSeries().start))
                .setMaxNumber(new BigDecimal(lastIndex))
                .setCurrentNumber(getLogSeries().end)
                .setDecimalVisibility(View.GONE)
                .setPlusMinusVisibility(View.GONE)
                .setTargetFragment(this)
                .addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                    @Override
                    public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber)
                    {
                        setEndIndex(number.intValue());
                    }
                }
        ).setLabelText(getString(R.string.end));

        npb.show();
    }
    /**
     * Fills the range label by replacing %start and %end in the string resource. With a device and
     * a connected service, it also replaces %all with lastIndex; otherwise it uses the offline
     * text. Also shows or hides the sensor spinner according to hasDeviceSpinner.
     */
    private void updateUI() {

        if(getDevice() != null && getService().isConnected() == true) {
            range_label.setText(getString(R.string.range)
                    .replaceAll("%start", "" + getLogSeries().start)
                    .replaceAll("%end", "" + getLogSeries().end)
                    .replaceAll("%all", "" + lastIndex)
            );
        } else {
            range_label.setText(getString(R.string.range_offline)
                    .replaceAll("%start", "" + getLogSeries().start)
                    .replaceAll("%end", "" + getLogSeries().end)
            );
        }

        if(hasDeviceSpinner == false) {
            spinner_sensor.setVisibility(View.GONE);
        } else {
            spinner_sensor.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Keeps the helper in mDbHelper, which addDataToDatabase uses for its own writable handle.
     */
    private void initializeDatabase() {
        try {
            mDbHelper = new LogDatabaseHelper(getContext());

            db = mDbHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.v("DATABASE", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forces setDevice and refreshes once the device is ready. The flag is cleared right after
        // the call returns, before any asynchronous answer arrives.
        if(didInitFromInitialize == true) {
            setDevice(device, true, new SetDeviceCallback() {
                @Override
                public void onDeviceSet() {
                    refresh();
                }
            });

            didInitFromInitialize = false;
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Walks the device's cached indices and groups consecutive ones into cached series. It adds an
     * uncached series for each gap, and one for the stretch after the last cached index up to
     * maxAvailableLogDataIndex. For example, cached 1,2,3,7,8 with max 12 gives 1..3 cached, 4..6
     * uncached, 7..8 cached and 9..12 uncached. This relies on ascending order from the cursor; an
     * empty table gives an empty list.
     */
    public static List<LogSeries> computeLogSeriesForDevice(SQLiteDatabase database, Device device, int maxAvailableLogDataIndex) {
        Cursor cursor = LogDatabaseSchema.getCursor(device, database);

        LogSeries gapSeries, cachedRun = null;
        List<LogSeries> seriesList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                int logIndex = cursor.getInt(cursor.getColumnIndexOrThrow(LogDatabaseSchema.LogDataTable.COLUMN_NAME_INDEX));

                if(cachedRun == null) {
                    cachedRun = new LogSeries();
                    cachedRun.start = logIndex;
                    cachedRun.end = logIndex;
                    cachedRun.cached = true;

                } else {
                    // An index equal to or below the run's end matches neither branch and is
                    // ignored.
                    if(cachedRun.end == logIndex - 1) {
                        cachedRun.end = logIndex;
                    } else if(cachedRun.end < logIndex - 1) {
                        // Finalize cachedRun
                        seriesList.add(new LogSeries(cachedRun));
                        // end < logIndex - 1 <=> end + 1 < logIndex
                        // we must now check the interval [end + 1, logIndex - 1]
                        // compute limits

                        if(maxAvailableLogDataIndex >= logIndex) {
                            // The gap is only listed when the new index is within the available
                            // range.
                            int lastSeriesEnd = cachedRun.end;

                            gapSeries = new LogSeries();

                            gapSeries.start = lastSeriesEnd + 1;
                            gapSeries.end = logIndex - 1;
                            gapSeries.cached = false;

                            seriesList.add(gapSeries);


                            // Start a new cached run at logIndex
                            cachedRun = new LogSeries();

                            cachedRun.start = logIndex;
                            cachedRun.end = logIndex;
                            cachedRun.cached = true;
                        } else {
                            // Start a new cached run at logIndex
                            cachedRun = new LogSeries();

                            // An index beyond the available range starts a new run with no gap
                            // series before it.
                            cachedRun.start = logIndex;
                            cachedRun.end = logIndex;
                            cachedRun.cached = true;
                        }
                    }
                }
            } while (cursor.moveToNext());

            // Closes the last run, then adds a trailing uncached series if indices remain up to
            // the available maximum.
            seriesList.add(cachedRun);

            if(cachedRun.end < maxAvailableLogDataIndex) {
                int lastSeriesEnd = cachedRun.end;

                gapSeries = new LogSeries();

                gapSeries.start = lastSeriesEnd + 1;
                gapSeries.end = maxAvailableLogDataIndex;
                gapSeries.cached = false;

                seriesList.add(gapSeries);
            }
        }
        cursor.close();

        return seriesList;
    }

    /**
     * Graph point that keeps its LogData. Its y is the payload decoded through the fragment's
     * getDeviceValue().
     */
    private class LogDataPoint extends DataPoint{
        LogData logData;

        public LogDataPoint(int x, LogData data, DeviceValue deviceValue) {
            super(x, getDeviceValue().getValue(data.getPayload()));
            logData = data;
        }

        @Override
        public double getX() {
            return super.getX();
        }

        @Override
        public double getY() {
            return super.getY();
        }
    }
}
