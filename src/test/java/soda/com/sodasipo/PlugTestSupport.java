package soda.com.sodasipo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.app.Application;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import soda.com.sodasipo.Model.PhysicalDevice;
import soda.com.sodasipo.stubs.FakeSipoPlug;

/** Shared by the job tests: the stand-in plug, waiting for PlugService's worker thread, a logged-in PlugService. */
public final class PlugTestSupport {

    /** The one PlugService that installPlug lets the app's screens bind. */
    public static PlugService service;
    /** The stand-in plug that installPlug put in range. */
    public static FakeSipoPlug plug;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Puts the stand-in plug in range (Bluetooth on), grants the permissions the app asks for and
     * lets every bindService of the app reach one PlugService, as on a phone.
     */
    public static FakeSipoPlug installPlug() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        service = Robolectric.buildService(PlugService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlugService.class),
                service.onBind(new Intent(app, PlugService.class)));
        // A fresh app process: no plug screen is resumed yet (these statics outlive a test).
        while (PlugServiceActivity.getResumedInstances() > 0) {
            PlugServiceActivity.decResumedInstances();
        }
        PlugServiceActivity.setKeepConnectionAlive(false);
        plug = FakeSipoPlug.install();
        return plug;
    }

    /** Idles the main looper, giving PlugService's worker thread real time, until the condition holds. */
    public static void waitUntil(Condition condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("not reached within " + seconds + " s");
            }
            Thread.sleep(5);
        }
    }

    /** The actions of the given broadcasts, in the order they arrive. */
    public static List<String> recordBroadcasts(String... actions) {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter);
        return seen;
    }

    /** A bound PlugService that connects to the stand-in and then logs in with the given key. */
    public static PlugService connect(String key) {
        service.initialize();
        service.connect(new PhysicalDevice("My plug", "SIPO", FakeSipoPlug.MAC, key));
        return service;
    }

    /** A PlugService logged in to the (installed) stand-in with its key. */
    public static PlugService login() throws Exception {
        final List<String> result = recordBroadcasts(PlugService.ACTION_GATT_LOGIN_SUCCESS, PlugService.ACTION_GATT_LOGIN_FAILED);
        PlugService service = connect(FakeSipoPlug.KEY);
        waitUntil(() -> !result.isEmpty(), 10);
        assertEquals(PlugService.ACTION_GATT_LOGIN_SUCCESS, result.get(0));
        return service;
    }

    /**
     * The plug menu, as a user gets there: the launcher adds the stand-in with its MAC and
     * key, logs in and opens PlugActivity; the new plug's rename dialog is dismissed.
     */
    public static PlugActivity openPlugMenu() throws Exception {
        installPlug();
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.button_add).performClick();
        Intent connect = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(connect, ConnectDeviceActivity.RESULT_CODE_CONNECT_NEW_DEVICE,
                new PhysicalDevice(null, "SIPO", FakeSipoPlug.MAC, FakeSipoPlug.KEY).toIntent(new Intent()));
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10);
        PlugActivity plug = follow(main);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null, 10);
        ShadowDialog.getLatestDialog().dismiss();
        final RecyclerView menu = plug.findViewById(R.id.recyclerview);
        waitUntil(() -> menu.getAdapter().getItemCount() == 7, 10);
        return plug;
    }

    /** Taps the plug menu's row with that label and opens the screen it starts. */
    public static <T extends Activity> T openFromMenu(PlugActivity plug, int label) throws Exception {
        tapMenuRow(plug, label);
        return follow(plug);
    }

    public static void tapMenuRow(PlugActivity plug, int label) throws Exception {
        RecyclerView menu = plug.findViewById(R.id.recyclerview);
        layout(plug);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (plug.getString(label).equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu row " + plug.getString(label));
    }

    /** Creates the activity that `from` started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws Exception {
        final Activity activity = from;
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Measures and lays out the window, so lists create their rows. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
