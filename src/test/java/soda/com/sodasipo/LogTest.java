package soda.com.sodasipo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static soda.com.sodasipo.PlugTestSupport.follow;
import static soda.com.sodasipo.PlugTestSupport.layout;
import static soda.com.sodasipo.PlugTestSupport.waitUntil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.numberpicker.NumberPicker;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.PointsGraphSeries;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import soda.com.sodasipo.Model.LogDatabaseHelper;
import soda.com.sodasipo.Model.LogDatabaseSchema;
import soda.com.sodasipo.Model.PhysicalDevice;
import soda.com.sodasipo.Model.ValueFactory;

/** The log of the stand-in plug's "Living room" sensor (entry i reads 20 + 0.5·((i+1) % 8) °C). */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private static double temperature(int i) {
        return 20 + 0.5 * ((i + 1) % 8);
    }

    /** Plug menu → Log: the first device's entries 1..10 are downloaded and drawn. */
    private static LogActivity openLog(PlugActivity plug) throws Exception {
        LogActivity log = PlugTestSupport.openFromMenu(plug, R.string.log_activity_title);
        layout(log);
        final LogFragment f = log.fragment;
        waitUntil(() -> f.device != null && rows(f) == 10 && f.graphView.getSeries().size() == 1, 10);
        return log;
    }

    private static int rows(LogFragment f) {
        Cursor c = LogDatabaseSchema.getCursor(f.device, f.db);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static BaseSeries<?> series(LogActivity log) {
        return (BaseSeries<?>) ((GraphView) log.findViewById(R.id.graphView)).getSeries().get(0);
    }

    private static int downloads() {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            n += dialog instanceof ProgressDialog ? 1 : 0;
        }
        return n;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the number into the open betterpickers dialog and taps its set button. */
    private static void pick(LogActivity log, int number) {
        idle();
        NumberPickerDialogFragment dialog = (NumberPickerDialogFragment) log.getSupportFragmentManager().findFragmentByTag("number_dialog");
        NumberPicker picker = dialog.getView().findViewById(com.codetroopers.betterpickers.R.id.number_picker);
        picker.reset();
        picker.setNumber(number, null, null);
        dialog.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        idle();
    }

    /** Begin button, then the end picker that opens 500 ms later. */
    private static void pickRange(LogActivity log, int begin, int end) {
        log.findViewById(R.id.button_begin).performClick();
        pick(log, begin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        pick(log, end);
    }

    private static AlertDialog alert(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return (AlertDialog) dialog;
    }

    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.textView_data)).getText().toString());
        }
        return texts;
    }

    private static String snackbar(LogActivity log) {
        idle();
        TextView text = log.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }

    /** Pickers, stored rows, graph, a tapped point, and a cached range drawn without download. */
    @Test
    public void downloadsARangeAndRedrawsItFromTheCache() throws Exception {
        SQLiteDatabase db = new LogDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("insert into LogDataTable (plug, device, logindex, date, payload) values (?, '00000001', 5, '10000000', '1770')",
                new Object[]{"00:1E:C0:AA:BB:CC"});                 // another plug's entry 5 of a device with that id
        LogActivity log = openLog(PlugTestSupport.openPlugMenu());
        LogFragment f = log.fragment;
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "LogDataTable", "plug = ?", new String[]{"00:1E:C0:AA:BB:CC"}));
        assertEquals(4, ((Spinner) log.findViewById(R.id.spinner_sensor)).getCount());
        assertEquals(1, ((Spinner) log.findViewById(R.id.spinner_value)).getCount());
        assertEquals("Entries 1 to 10 of 200", ((TextView) log.findViewById(R.id.range_label)).getText().toString());
        BaseSeries<?> series = series(log);
        assertEquals(9, series.getHighestValueX(), 0);
        assertEquals(23.5, series.getHighestValueY(), 0.001);
        assertEquals(20.0, series.getLowestValueY(), 0.001);

        Field tap = BaseSeries.class.getDeclaredField("mOnDataPointTapListener");
        tap.setAccessible(true);
        DataPointInterface point = series.getValues(3, 3).next();
        ((OnDataPointTapListener) tap.get(series)).onTap(series, point);
        assertTrue(snackbar(log).endsWith(" : " + String.format("%.02f", point.getY())));

        pickRange(log, 3, 7);
        assertEquals(1, downloads());
        series = series(log);
        assertEquals(4, series.getHighestValueX(), 0);
        assertEquals(temperature(6), series.getHighestValueY(), 0.001);
        assertEquals("Entries 3 to 7 of 200", ((TextView) log.findViewById(R.id.range_label)).getText().toString());
        assertEquals(10, rows(f));

        // Bathroom 3..7 (humidity 40 + (i+2) % 8 %), its second value; then the door's states as points
        ((Spinner) log.findViewById(R.id.spinner_sensor)).setSelection(1);
        layout(log);
        waitUntil(() -> downloads() == 2 && !ShadowDialog.getLatestDialog().isShowing(), 10);
        ((Spinner) log.findViewById(R.id.spinner_value)).setSelection(1);
        layout(log);
        assertEquals(47, series(log).getHighestValueY(), 0.001);
        assertEquals(40, series(log).getLowestValueY(), 0.001);
        ((Spinner) log.findViewById(R.id.spinner_sensor)).setSelection(2);
        layout(log);
        waitUntil(() -> downloads() == 3 && !ShadowDialog.getLatestDialog().isShowing(), 10);
        layout(log);
        assertTrue(series(log) instanceof PointsGraphSeries);
        assertEquals(2, series(log).getHighestValueY(), 0.001);
    }

    /**
     * Above 50 entries the download asks first; a long flat run offers to compress the graph.
     * Either question closed with back is asked again the next time.
     */
    @Test
    public void largeDownloadAsksAndFlatRunsCompress() throws Exception {
        final LogActivity log = openLog(PlugTestSupport.openPlugMenu());
        final LogFragment f = log.fragment;
        String large = log.getString(R.string.log_data_download_large_confirm_message).replace("%time", " 1 second");
        pickRange(log, 1, 100);
        alert(large).cancel();
        pickRange(log, 1, 100);
        alert(large).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(f) == 100 && series(log).getHighestValueX() == 99, 20);

        pickRange(log, 90, 110);
        waitUntil(() -> rows(f) == 110 && ShadowDialog.getLatestDialog() instanceof AlertDialog, 10);
        alert(log.getString(R.string.log_short_interval_message)).cancel();
        pickRange(log, 90, 110);
        alert(log.getString(R.string.log_short_interval_message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // drawn newest first: 110..100 read the same and keep their ends, the changing 99..90 all stay
        List<Double> expected = new ArrayList<>(Arrays.asList(20.0, 20.0)), shown = new ArrayList<>();
        for (int i = 99; i >= 90; i--) {
            expected.add(temperature(i));
        }
        series(log).getValues(0, 11).forEachRemaining(point -> shown.add(((DataPointInterface) point).getY()));
        assertEquals(expected, shown);
    }

    /** Cached and missing ranges, show one, export the CSV through a chooser, forget the rows. */
    @Test
    public void cacheListsShowsExportsAndForgets() throws Exception {
        LogActivity log = openLog(PlugTestSupport.openPlugMenu());
        LogFragment f = log.fragment;
        log.findViewById(R.id.textView_view_cached_data).performClick();
        idle();
        layout(log);
        RecyclerView list = log.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Entries 1 to 10: show", "Entries 11 to 200: download"), rowTexts(list));

        log.findViewById(R.id.container_export_data).performClick();
        Intent chooser = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        List<String> csv = Files.readAllLines(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath(), StandardCharsets.ISO_8859_1);
        assertEquals("Index;Time;Temperature", csv.get(0));
        assertEquals(11, csv.size());
        for (int i = 1; i <= 10; i++) {
            String[] cells = csv.get(i).split(";");
            assertEquals("" + i, cells[0]);
            assertEquals(temperature(i), Float.parseFloat(cells[2]), 0.001);
        }

        list.getChildAt(0).findViewById(R.id.view).performClick();
        idle();
        layout(log);
        waitUntil(() -> log.findViewById(R.id.graphView) != null && series(log).getHighestValueX() == 9, 5);
        assertEquals(1, downloads());

        log.findViewById(R.id.textView_view_cached_data).performClick();
        idle();
        log.findViewById(R.id.container_forget_data).performClick();
        alert(log.getString(R.string.log_delete_data_confirm)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows(f));
        assertEquals(0, ((RecyclerView) log.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /** After a disconnect the launcher's log action shows the stored devices' cached series. */
    @Test
    public void offlineLogShowsWhatWasCached() throws Exception {
        PlugActivity plug = PlugTestSupport.openPlugMenu();
        openLog(plug).finish();
        PlugTestSupport.tapMenuRow(plug, R.string.plug_menu_disconnect);
        waitUntil(() -> !PlugTestSupport.service.isConnected(), 5);
        ValueFactory.sharedInstance().addToPairedDevices(RuntimeEnvironment.getApplication(),
                new PhysicalDevice("Spare", "SIPO", "00:1E:C0:00:00:01", "KEY"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        layout(main);
        RecyclerView plugs = main.findViewById(R.id.recyclerView);

        plugs.getChildAt(0).findViewById(R.id.button_log).performClick();
        final LogActivity log = follow(main);
        layout(log);
        assertEquals(4, ((Spinner) log.findViewById(R.id.spinner_sensor)).getCount());
        RecyclerView list = log.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Entries 1 to 10: show"), rowTexts(list));
        list.getChildAt(0).findViewById(R.id.view).performClick();
        idle();
        layout(log);
        waitUntil(() -> log.findViewById(R.id.graphView) != null && series(log).getHighestValueX() == 9, 5);
        assertEquals(View.GONE, log.findViewById(R.id.range_picker).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.spinner_sensor).getVisibility());
        assertFalse(PlugTestSupport.service.isConnected());

        plugs.getChildAt(1).findViewById(R.id.button_log).performClick();
        assertTrue(follow(main).isFinishing());
    }
}
