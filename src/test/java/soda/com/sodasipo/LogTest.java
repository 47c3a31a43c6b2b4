package soda.com.sodasipo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static soda.com.sodasipo.PlugTestSupport.layout;
import static soda.com.sodasipo.PlugTestSupport.waitUntil;

import android.database.Cursor;
import android.os.Looper;
import android.widget.Spinner;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import soda.com.sodasipo.Model.LogDatabaseSchema;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private static int rows(LogFragment f) {
        Cursor c = LogDatabaseSchema.getCursor(f.device, f.db);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void downloadsAndDraws() throws Exception {
        PlugActivity plug = PlugTestSupport.openPlugMenu();
        final LogActivity log = PlugTestSupport.openFromMenu(plug, R.string.log_activity_title);
        layout(log);
        final LogFragment f = log.fragment;
        waitUntil(() -> f.device != null && rows(f) == 10, 10);
        GraphView graph = log.findViewById(R.id.graphView);
        waitUntil(() -> graph.getSeries().size() == 1, 5);
        Spinner sensors = log.findViewById(R.id.spinner_sensor);
        System.out.println("sensors " + sensors.getCount() + " values " + ((Spinner) log.findViewById(R.id.spinner_value)).getCount());
        Series s = graph.getSeries().get(0);
        System.out.println("series " + s.getClass() + " " + s.getHighestValueX());
    }
}
