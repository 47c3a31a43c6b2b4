/*
 * Robolectric tests of the plug's life as seen from the launcher: adding it by QR code or by typed
 * address and key, connecting, the plug menu and its rows, renaming, switching the relais,
 * disconnecting, and forgetting. Screens are built by hand from the intents their shadows record,
 * and results are handed back with receiveResult. So the launcher, the add screen and the menu
 * share state only through ValueFactory's paired list and PlugTestSupport's plug and service.
 * Camera frames are made by encoding text as a QR code with ZXing into an NV21 buffer and feeding
 * it to the camera's preview callback.
 */
package soda.com.sodasipo;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static soda.com.sodasipo.PlugTestSupport.follow;
import static soda.com.sodasipo.PlugTestSupport.layout;
import static soda.com.sodasipo.PlugTestSupport.plug;
import static soda.com.sodasipo.PlugTestSupport.service;
import static soda.com.sodasipo.PlugTestSupport.tapMenuRow;
import static soda.com.sodasipo.PlugTestSupport.waitUntil;
import static soda.com.sodasipo.stubs.FakeSipoPlug.KEY;
import static soda.com.sodasipo.stubs.FakeSipoPlug.MAC;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.LogDatabaseHelper;
import soda.com.sodasipo.Model.PhysicalDevice;
import soda.com.sodasipo.Model.ValueFactory;
import soda.com.sodasipo.stubs.CameraShadows;

/** Adding, connecting, the plug menu, disconnecting and forgetting, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraShadows.Hardware.class, CameraShadows.Display.class})
public class PairingTest {
    // launch and openAdd reassign launcher, main and addScreen, and the helpers read them, so
    // launch must run before openAdd, row, pair or tapPairedPlug.
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> launcher;
    private MainActivity main;
    private ActivityController<ConnectDeviceActivity> addScreen;

    @Before
    public void setUp() {
        PlugTestSupport.installPlug();
        // Cleared so that preview waits for a camera opened in this test, not one left from an
        // earlier test.
        CameraShadows.Hardware.lastOpened = null;
    }

    /** The QR code seen by the chosen camera adds the plug; its menu opens asking for a name. */
    @Test
    public void addsAPlugByItsQrCode() throws Exception {
        // Camera 0 keeps the default info, which faces back, and camera 1 faces front. The chooser
        // numbers them from one.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        launch();
        ConnectDeviceActivity add = openAdd();
        // The add screen opens camera 0 first.
        preview(add, 0);

        add.findViewById(R.id.camera_button).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog cameras = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = cameras.getListView();
        assertEquals(asList("Camera 1 (back)", "Camera 2 (front)"), asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        // Picking position 1 and confirming must reopen the preview on camera 1, and the QR code
        // is then shown only to that camera.
        list.performItemClick(null, 1, 1);
        clickOk(cameras);
        // The code holds four fields separated by |; the name, MAC and key are the last three.
        show(preview(add, 1), "x|Hall plug|" + MAC + "|" + KEY);

        pair(add);
        assertEquals(asList("Hall plug", MAC), asList(paired().get(0).getName(), paired().get(0).getAddress()));
        // The rename dialog is prefilled with the fake plug's own name.
        waitUntil(() -> renameDialog() != null, 10);
        assertEquals(plug.name, ((EditText) renameDialog().findViewById(R.id.scan_plug_name)).getText().toString());
    }

    /** The QR code's reading rule: a code that is no plug's keeps the camera scanning; `+` separates too. */
    @Test
    public void scannerSkipsOtherCodesAndReadsPlusSeparatedOnes() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        launch();
        ConnectDeviceActivity add = openAdd();
        // Three fields without a key are not accepted, so after idling the screen is still open.
        show(preview(add, 0), "x|Hall plug|" + MAC);
        shadowOf(getMainLooper()).idle();
        assertFalse(add.isFinishing());

        // + also works as the separator, and the screen finishes with the plug as its result.
        show(preview(add, 0), "x+Hall plug+" + MAC + "+" + KEY);
        waitUntil(add::isFinishing, 10);
        // The result intent is read back through PhysicalDevice's intent constructor.
        PhysicalDevice found = new PhysicalDevice(shadowOf(add).getResultIntent());
        assertEquals(asList("Hall plug", MAC, KEY), asList(found.getName(), found.getAddress(), found.getPassword()));
    }

    /** The add screen gives up the camera and the radio scan while paused and takes them back on resume. */
    @Test
    public void addScreenLetsCameraAndScanGoWhilePaused() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        launch();
        ConnectDeviceActivity add = openAdd();
        Camera camera = preview(add, 0);
        // Pausing must stop the preview. lastOpened is cleared so that preview only accepts a
        // camera opened again on resume.
        addScreen.pause();
        assertFalse(shadowOf(camera).isPreviewing());
        CameraShadows.Hardware.lastOpened = null;
        addScreen.resume();
        show(preview(add, 0), "x|Hall plug|" + MAC + "|" + KEY);
        waitUntil(add::isFinishing, 10);

        add = openAdd();
        typeByHand(add, "00:1E:C0:AA:BB:CC", KEY);                  // not in range: the scan goes on
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        // A registered LE scan callback means the scan runs. Pause must remove it, and resume must
        // register it again.
        assertFalse(shadowOf(radio).getLeScanCallbacks().isEmpty());
        addScreen.pause();
        assertTrue(shadowOf(radio).getLeScanCallbacks().isEmpty());
        addScreen.resume();
        assertFalse(shadowOf(radio).getLeScanCallbacks().isEmpty());
    }

    /** A wrong key fails and pairs nothing; the typed MAC is upper-cased without spaces. */
    @Test
    public void addsAPlugByHand() throws Exception {
        launch();
        ConnectDeviceActivity add = openAdd();
        // returnResult is used instead of pair because a failed login opens no menu; the toast is
        // the only sign of failure.
        typeByHand(add, "00:1e:c0:12:34:56", "WRONG");
        returnResult(add);
        waitUntil(() -> ShadowToast.getLatestToast() != null, 10);
        assertEquals(app.getString(R.string.screens_login_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(paired().isEmpty());

        add = openAdd();
        // Lower case and a space in the MAC still pair, and the stored address equals the MAC
        // constant.
        typeByHand(add, "00:1e:c0: 12:34:56", KEY);
        pair(add);
        assertEquals(MAC, paired().get(0).getAddress());
        waitUntil(() -> renameDialog() != null, 10);
    }

    /** A paired plug is listed; a tap connects, logs in and opens its menu. */
    @Test
    public void tapOnAPairedPlugOpensItsMenu() throws Exception {
        launchWithPairedPlug();
        // text1 and text2 of the first row hold the name and the address.
        assertEquals(asList("Hall plug", MAC), asList(text(row(), R.id.text1), text(row(), R.id.text2)));

        tapPairedPlug();
        assertTrue(service.isLoggedIn());
        // A plug that is already paired gets no rename dialog.
        assertNull(renameDialog());
    }

    /** The title is the plug's name; every row is there and opens its screen. */
    @Test
    public void plugMenuRowsOpenTheirScreens() throws Exception {
        final PlugActivity menu = PlugTestSupport.openPlugMenu();
        // The title changes to the plug's name once the menu has talked to the plug.
        waitUntil(() -> plug.name.equals(menu.getSupportActionBar().getTitle()), 10);
        assertEquals(labels(R.string.devices_activity_title, R.string.rules_activity_title, R.string.metering_activity_title,
                R.string.log_activity_title, R.string.plug_menu_on, R.string.settings_activity_title,
                R.string.plug_menu_disconnect), rows(menu));

        // The relais and Disconnect rows start no screen, so they are left out. For the other
        // five, getNextStartedActivity consumes each recorded intent, so each check sees only its
        // own tap.
        int[] labels = {R.string.devices_activity_title, R.string.rules_activity_title, R.string.metering_activity_title,
                R.string.log_activity_title, R.string.settings_activity_title};
        Class<?>[] screens = {DevicesActivity.class, PickRuleActivity.class, MeteringActivity.class, LogActivity.class,
                SettingsActivity.class};
        for (int i = 0; i < labels.length; i++) {
            tapMenuRow(menu, labels[i]);
            waitUntil(() -> shadowOf(menu).peekNextStartedActivity() != null, 5);
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Without a meter there is no Metering row; without devices Log only says so. */
    @Test
    public void plugMenuWithoutMeterAndDevices() throws Exception {
        // Both changes are made on the fake plug before launch, so the menu is built from them.
        plug.metering = false;
        plug.devices.clear();
        launchWithPairedPlug();
        final PlugActivity menu = tapPairedPlug().get();
        // The Metering row is missing; every other row keeps its place.
        assertEquals(labels(R.string.devices_activity_title, R.string.rules_activity_title, R.string.log_activity_title,
                R.string.plug_menu_on, R.string.settings_activity_title, R.string.plug_menu_disconnect), rows(menu));

        // With no devices, the Log row shows error_no_devices in a snackbar and starts nothing.
        tapMenuRow(menu, R.string.log_activity_title);
        waitUntil(() -> menu.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text) != null, 5);
        assertEquals(app.getString(R.string.error_no_devices),
                text(menu.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    /** The name typed in the new plug's dialog goes to the plug, the title and the paired list. */
    @Test
    public void renamesTheNewPlug() throws Exception {
        launch();
        ConnectDeviceActivity add = openAdd();
        // The fake plug's own MAC and KEY, so pairing succeeds at once.
        typeByHand(add, MAC, KEY);
        final PlugActivity menu = pair(add);
        waitUntil(() -> renameDialog() != null, 10);
        AlertDialog dialog = renameDialog();
        ((EditText) dialog.findViewById(R.id.scan_plug_name)).setText("Kitchen");
        clickOk(dialog);

        waitUntil(() -> "Kitchen".equals(menu.getSupportActionBar().getTitle()), 10);
        assertEquals("Kitchen", plug.name);
        // After pausing and resuming the launcher, the test expects its first row to show the new
        // name.
        launcher.pause().resume();
        assertEquals("Kitchen", text(row(), R.id.text1));
    }

    /** The relais row switches the plug and offers the other state once the plug confirms. */
    @Test
    public void relaisRowSwitchesThePlug() throws Exception {
        final PlugActivity menu = PlugTestSupport.openPlugMenu();
        // Off is offered only after the fake plug's relais has become 1, and On again after it
        // returns to 0.
        tapMenuRow(menu, R.string.plug_menu_on);
        waitUntil(() -> rows(menu).contains(app.getString(R.string.plug_menu_off)), 5);
        assertEquals(1, plug.relais);

        tapMenuRow(menu, R.string.plug_menu_off);
        waitUntil(() -> rows(menu).contains(app.getString(R.string.plug_menu_on)), 5);
        assertEquals(0, plug.relais);
    }

    /** The Disconnect row ends the link and closes the menu; the launcher stays. */
    @Test
    public void disconnectRowEndsTheLink() throws Exception {
        launchWithPairedPlug();
        PlugActivity menu = tapPairedPlug().get();
        tapMenuRow(menu, R.string.plug_menu_disconnect);
        // Disconnecting also leaves the fake plug locked, and it finishes the menu but not the
        // launcher.
        waitUntil(() -> !service.isConnected(), 5);
        assertFalse(plug.unlocked);
        assertTrue(menu.isFinishing());
        assertFalse(main.isFinishing());
    }

    /** Leaving the last plug screen disconnects one second later; the launcher stays. */
    @Test
    public void leavingThePlugScreensDisconnectsAfterASecond() throws Exception {
        launchWithPairedPlug();
        ActivityController<PlugActivity> menu = tapPairedPlug();

        // The back press and destroy end the last plug screen. At 900 ms the link is still up;
        // after 100 ms more the one-second delay has passed and disconnection follows.
        menu.get().onBackPressed();
        menu.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(service.isConnected());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        waitUntil(() -> !service.isConnected(), 5);
        assertFalse(main.isFinishing());
    }

    /** The log action opens the plug's stored devices offline. */
    @Test
    public void logActionOpensThePlugsLogOffline() throws Exception {
        // The current plug and its two devices are stored before launch, so the log button finds
        // stored devices without any connection.
        ValueFactory.sharedInstance().setCurrentPhysicalDevice(new PhysicalDevice("Hall plug", "SIPO", MAC, KEY));
        ValueFactory.sharedInstance().setConnectedDevices(Device.toList("00000001:0001:Living room:1;00000002:0003:Bathroom:1"), app);
        launch();
        row().findViewById(R.id.button_log).performClick();

        LogActivity log = follow(main);
        Spinner devices = log.findViewById(R.id.spinner_sensor);
        assertEquals(asList("Living room", "Bathroom"), asList(devices.getAdapter().getItem(0), devices.getAdapter().getItem(1)));
        // Opening the log offline must not connect.
        assertFalse(service.isConnected());
    }

    /** Forgetting a plug removes it from the list and deletes its cached log, not others'. */
    @Test
    public void forgettingAPlugDeletesItAndItsLog() throws Exception {
        // Two log rows for different plugs: the paired MAC and another address. Only the paired
        // plug's row may be deleted.
        SQLiteDatabase db = new LogDatabaseHelper(app).getWritableDatabase();
        String insert = "insert into LogDataTable (plug, device, logindex, date, payload) values (?, ?, 1, '10000000', '1770')";
        db.execSQL(insert, new Object[]{MAC, "00000001"});
        db.execSQL(insert, new Object[]{"00:1E:C0:AA:BB:CC", "00000002"});
        launchWithPairedPlug();

        row().findViewById(R.id.button_forget).performClick();
        clickOk((AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(paired().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_empty).getVisibility());
        // Exactly one row remains, and it is the other plug's.
        Cursor left = db.rawQuery("select plug from LogDataTable", null);
        assertTrue(left.moveToFirst());
        assertEquals(asList(1, "00:1E:C0:AA:BB:CC"), asList(left.getCount(), left.getString(0)));
    }

    // Pairs before launch so the launcher's list shows the plug's row.
    private void launchWithPairedPlug() {
        ValueFactory.sharedInstance().addToPairedDevices(app, new PhysicalDevice("Hall plug", "SIPO", MAC, KEY));
        launch();
    }

    private void launch() {
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        main = launcher.get();
    }

    // The add screen is built from the intent the add button recorded. It is kept in addScreen so
    // tests can pause and resume it.
    private ConnectDeviceActivity openAdd() throws Exception {
        main.findViewById(R.id.button_add).performClick();
        addScreen = Robolectric.buildActivity(ConnectDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return addScreen.get();
    }

    // Fills in the manual-entry dialog and confirms; clickOk idles the looper so the dialog's work
    // runs.
    private void typeByHand(ConnectDeviceActivity add, String mac, String key) {
        add.findViewById(R.id.button_enter_manual).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.manual_plug_mac)).setText(mac);
        ((EditText) dialog.findViewById(R.id.manual_plug_key)).setText(key);
        clickOk(dialog);
    }

    /** Waits until the camera with that id shows its preview, then lays the scanner out. */
    private Camera preview(ConnectDeviceActivity add, final int cameraId) throws Exception {
        waitUntil(() -> ShadowCamera.getLastOpenedCameraId() == cameraId && CameraShadows.Hardware.lastOpened != null
                && shadowOf(CameraShadows.Hardware.lastOpened).isPreviewing(), 10);
        // The scanner is laid out before any frame is fed, and only once the preview is running.
        layout(add);
        return CameraShadows.Hardware.lastOpened;
    }

    /** Feeds the camera one preview frame (NV21) showing the text as a QR code. */
    private static void show(Camera camera, String text) throws Exception {
        // An NV21 frame is width × height luma bytes followed by half as many chroma bytes. All of
        // them start at 128; a 640 × 480 preview would need 460800 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height;
        // The code is square, with a side of half the frame height, which leaves a blank margin
        // around it.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // qx and qy shift the code to the centre: for width 640 and a 240-wide code, qx is
                // x - 200.
                int qx = x - (width - qr.getWidth()) / 2, qy = y - (height - qr.getHeight()) / 2;
                boolean black = qx >= 0 && qy >= 0 && qx < qr.getWidth() && qy < qr.getHeight() && qr.get(qx, qy);
                // Only the luma plane is written: black modules become 0 and everything else 255.
                frame[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The add screen's result goes back to the launcher, which logs in and opens the plug menu. */
    private PlugActivity pair(ConnectDeviceActivity add) throws Exception {
        // follow is given main because the launcher, not the add screen, starts the menu.
        returnResult(add);
        return follow(main);
    }

    private void returnResult(ConnectDeviceActivity add) throws Exception {
        // The add screen must have finished before its result is read. Its own starting intent is
        // passed as the request being answered.
        waitUntil(add::isFinishing, 10);
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    /** Taps the launcher's first plug and opens the menu it starts once logged in. */
    private ActivityController<PlugActivity> tapPairedPlug() throws Exception {
        // Returns only once the menu's title shows the plug's name, so callers get a menu that has
        // already heard from the plug.
        row().performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10);
        final ActivityController<PlugActivity> menu =
                Robolectric.buildActivity(PlugActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitUntil(() -> plug.name.equals(menu.get().getSupportActionBar().getTitle()), 10);
        return menu;
    }

    // The launcher is laid out first because RecyclerView creates no child views before layout.
    private View row() {
        layout(main);
        return ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0);
    }

    private List<PhysicalDevice> paired() {
        return ValueFactory.sharedInstance().getPairedDevices(app);
    }

    // Collects the title of each laid-out row, in order.
    private List<String> rows(PlugActivity menu) {
        layout(menu);
        RecyclerView list = menu.findViewById(R.id.recyclerview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.title));
        }
        return rows;
    }

    // Turns string resource ids into their texts so they can be compared with rows.
    private List<String> labels(int... ids) {
        List<String> labels = new ArrayList<>();
        for (int id : ids) {
            labels.add(app.getString(id));
        }
        return labels;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The new plug's name dialog, when it is showing. */
    private static AlertDialog renameDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing and holds the name field, so any other
        // dialog, or a dismissed one, gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.scan_plug_name) != null ? (AlertDialog) dialog : null;
    }

    // Idles the main looper after the click so that work the button posts has run before the
    // caller goes on.
    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
