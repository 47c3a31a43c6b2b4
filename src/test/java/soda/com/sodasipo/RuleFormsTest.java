/*
 * Walks the rule forms the way a user does, from a logged-in plug menu: Rules, then add, then a
 * type row, then filling the form, then save. The saved rule is read back from the FakeSipoPlug's
 * rule map. openForm builds the form screen from the rules list's started intent and keeps its
 * controller for recreation. pick and pickTimeFrame change inputs. settle lays out a tall window
 * and idles the main looper several times, so spinner listeners and posted work take effect. save
 * returns the form's result to the rules list and waits until the plug and the list both hold the
 * new rule, with the rule id equal to the list's length.
 */
package soda.com.sodasipo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static soda.com.sodasipo.PlugTestSupport.follow;
import static soda.com.sodasipo.PlugTestSupport.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import soda.com.sodasipo.Model.Action;
import soda.com.sodasipo.Model.AverageRule;
import soda.com.sodasipo.Model.Condition;
import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.SensorRule;
import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.Model.TimeFrame;
import soda.com.sodasipo.Model.TimeRule;
import soda.com.sodasipo.Model.Value2;
import soda.com.sodasipo.Model.ValueFactory;
import soda.com.sodasipo.stubs.FakeSipoPlug;

/** The device rule, average rule and time frame forms, from the plug menu as a user goes. */
@RunWith(RobolectricTestRunner.class)
public class RuleFormsTest {

    /**
     * Plug menu opened fresh before each test, with the FakeSipoPlug already logged in.
     */
    private PlugActivity menu;
    private FakeSipoPlug plug;
    /**
     * Rules list screen that openForm sets on each call. save hands the form's result to it, and
     * rowText reads its rows.
     */
    private PickRuleActivity rules;
    /**
     * Controller of the last MakeRuleActivity that openForm built, kept so a test can recreate
     * that screen.
     */
    private ActivityController<MakeRuleActivity> makeScreen;

    @Before
    public void openPlugMenu() throws Exception {
        menu = PlugTestSupport.openPlugMenu();
        plug = PlugTestSupport.plug;
    }

    @Test
    public void deviceRuleWithTwoConditionsIsSavedWithTheNextOrder() throws Exception {
        // The plug already holds a rule in slot 1 with order 3, so the new rule is expected at id
        // 2 with order 4.
        TimeRule existing = new TimeRule(TimeRule.TIME_EVENT_DAILY, new Time(2024, 5, 6, 7, 30, 0), new Action(Action.SET));
        existing.setOrder(new Value2(3));
        plug.rules.put(1, existing.toHexString());
        MakeRuleActivity make = openForm(R.id.layout_sensor);
        MakeRuleSensorActivityFragment form = (MakeRuleSensorActivityFragment) make.fragment;

        View row = form.recyclerView.getChildAt(0);                      // Living room, Temperature
        TextView number = row.findViewById(R.id.editText_function_value);
        assertEquals("20.0", number.getText().toString());                 // the value's default
        pick(make, row, R.id.spinner_operator, 2);                        // more than
        number.setText("21.5");
        // Two taps add two condition rows. The third row is deleted again below, which leaves two
        // conditions.
        form.getView().findViewById(R.id.button_add).performClick();
        form.getView().findViewById(R.id.button_add).performClick();
        // Lays out the new rows and binds their spinners before child 1 is read.
        settle(make);
        pick(make, form.recyclerView.getChildAt(1), R.id.spinner_sensor, 2); // Front door, State
        pick(make, form.recyclerView.getChildAt(1), R.id.spinner_value_enum, 1); // open
        form.recyclerView.getChildAt(2).findViewById(R.id.button_delete).performClick();
        settle(make);
        pickTimeFrame(make, form.getView().findViewById(R.id.timeframe_container), 4); // time of day
        form.getView().findViewById(R.id.button_action_alarm).performClick();

        // Id 2 is awaited because one rule already exists and ids follow the list length.
        SensorRule saved = (SensorRule) save(make, 2);
        assertEquals(4, saved.getOrder().toInt());
        assertEquals(2, saved.getConditions().size());
        Condition temperature = saved.getConditions().get(0), door = saved.getConditions().get(1);
        assertEquals("00000001", temperature.getSensorValue().getSensorId().toHexString());
        assertEquals("3", temperature.getOperator().toHexString());
        // 6150 is the stored form of the 21.5 typed in. The door's value picked at enum position 1
        // is stored as 1.
        assertEquals(6150, temperature.getValue().toInt());
        assertEquals("00000003", door.getSensorValue().getSensorId().toHexString());
        assertEquals("1", door.getOperator().toHexString());
        assertEquals(1, door.getValue().toInt());
        // A time-of-day frame carries zero for year, month and day. Its date fields are hidden, so
        // setDateTime sets only hours and minutes.
        assertEquals(new TimeFrame(TimeFrame.TF_TIME, new Time(0, 0, 0, 7, 30, 0), new Time(0, 0, 0, 22, 15, 0)).toHexString(),
                saved.getTimeFrame().toHexString());
        assertEquals(Action.ALARM, saved.getAction().getType());
        // The new rule is the second row, after the existing rule.
        String shown = rowText(1);
        assertTrue(shown, shown.contains("21.5 °C") && shown.contains("open"));
    }

    @Test
    public void averageRuleOverTwoPickedDevicesIsSaved() throws Exception {
        MakeRuleActivity make = openForm(R.id.layout_average);
        MakeRuleAverageActivityFragment form = (MakeRuleAverageActivityFragment) make.fragment;
        View root = form.getView();

        root.findViewById(R.id.devices_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView devices = dialog.getListView();
        assertEquals(2, devices.getCount());                              // Living room, Bathroom
        // Clicks both entries before confirming, so both devices become the averaged sensors.
        devices.performItemClick(null, 0, 0);
        devices.performItemClick(null, 1, 1);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        pick(make, root, R.id.spinner_operator, 4);                       // less than
        ((TextView) root.findViewById(R.id.materialEditText_threshold)).setText("18.5");
        pickTimeFrame(make, root.findViewById(R.id.textView_timeFrame), 2); // date and time
        root.findViewById(R.id.button_action_release).performClick();

        // With no earlier rule, this one gets id 1 and order 1.
        AverageRule saved = (AverageRule) save(make, 1);
        assertEquals(1, saved.getOrder().toInt());
        assertEquals(2, saved.getSensorValues().size());
        assertEquals("00000001", saved.getSensorValues().get(0).getSensorId().toHexString());
        assertEquals("00000002", saved.getSensorValues().get(1).getSensorId().toHexString());
        assertEquals("5", saved.getOperator().toHexString());
        assertEquals(5850, saved.getThreshold().toInt());
        // The month index 2 passed to onDateSet is zero-based as in Android's date dialogs, so the
        // frame holds month 3.
        assertEquals(new TimeFrame(TimeFrame.TF_DATETIME, new Time(2024, 3, 4, 7, 30, 0), new Time(2024, 3, 8, 22, 15, 0)).toHexString(),
                saved.getTimeFrame().toHexString());
        assertEquals(Action.RELEASE, saved.getAction().getType());
        assertTrue(rowText(0).contains("18.5 °C"));
    }

    /** A device row bound again to another device, as on recycling, leaves the picked devices be. */
    @Test
    public void averageRuleRowBoundAgainKeepsThePick() throws Exception {
        MakeRuleActivity make = openForm(R.id.layout_average);
        MakeRuleAverageActivityFragment form = (MakeRuleAverageActivityFragment) make.fragment;
        form.getView().findViewById(R.id.devices_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);              // Living room only
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle(make);
        // A copy is taken, so the comparison below is against the selection as it was before
        // rebinding.
        List<Device> picked = new ArrayList<>(form.adapter.getSelectedDevices());
        assertEquals(1, picked.size());

        // Binds the holder shown at position 0 with position 1's data, as RecyclerView does when
        // it reuses a row.
        form.adapter.onBindViewHolder(form.recyclerView.findViewHolderForAdapterPosition(0), 1);
        assertEquals(picked, form.adapter.getSelectedDevices());
    }

    /** The type chosen for a new rule stays chosen when the screen is recreated, as on rotation. */
    @Test
    public void chosenRuleTypeSurvivesRecreation() throws Exception {
        openForm(R.id.layout_sensor);
        // Destroys and rebuilds the form screen from the same controller, as a rotation would.
        MakeRuleActivity make = makeScreen.recreate().get();
        settle(make);

        assertEquals(SensorRule.class.getName(), make.getRuletype());
        assertTrue(make.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MakeRuleSensorActivityFragment);
        assertEquals(make.getString(R.string.make_rule_activity_title_device_rule), make.getTitle().toString());
    }

    @Test
    public void deviceRuleNeedsAnActiveDevice() throws Exception {
        // Column 2 of every device entry is set to "0". After that no device qualifies, and
        // choosing the device rule type fails.
        for (String[] device : plug.devices.values()) {
            device[2] = "0";
        }
        MakeRuleActivity make = openForm(R.id.layout_sensor);

        // The type stays null when the check fails, and the snackbar carries the reason.
        assertNull(make.getRuletype());
        assertEquals(make.getString(R.string.error_no_devices), snackbar(make));
    }

    @Test
    public void averageRuleNeedsTwoActiveDevices() throws Exception {
        // Only the first device keeps a non-zero column 2, which is too few for an average rule.
        plug.devices.get("00000002")[2] = "0";
        plug.devices.get("00000003")[2] = "0";
        MakeRuleActivity make = openForm(R.id.layout_average);

        assertNull(make.getRuletype());
        assertEquals(make.getString(R.string.error_no_devices_average), snackbar(make));
        // The device rule type is still accepted, so the average check blocks only its own type.
        make.findViewById(R.id.layout_sensor).performClick();
        assertEquals(SensorRule.class.getName(), make.getRuletype());
    }

    /** Plug menu → Rules → add → the type's row. */
    private MakeRuleActivity openForm(int typeRow) throws Exception {
        // The rules list loads from the plug asynchronously, so the add button is used only after
        // its adapter is set.
        rules = PlugTestSupport.openFromMenu(menu, R.string.rules_activity_title);
        final RecyclerView list = rules.findViewById(R.id.recyclerview);
        waitUntil(() -> list.getAdapter() != null, 10);
        rules.findViewById(R.id.button_add).performClick();
        waitUntil(() -> shadowOf(rules).peekNextStartedActivity() != null, 10);
        // Builds the started intent directly instead of calling follow, so the controller is kept
        // for recreate.
        makeScreen = Robolectric.buildActivity(MakeRuleActivity.class, shadowOf(rules).getNextStartedActivity()).setup();
        MakeRuleActivity make = makeScreen.get();
        make.findViewById(typeRow).performClick();
        // Runs the fragment transaction and the spinner bindings that the type row starts.
        settle(make);
        return make;
    }

    /**
     * The time frame picker from a form: it opens with the form's frame, takes the type (spinner position)
     * and, where shown, start 2024-03-04 07:30 and end 2024-03-08 22:15 through its date and time
     * dialogs; its result goes back to the form, which shows it.
     */
    private void pickTimeFrame(MakeRuleActivity make, View opener, int type) throws Exception {
        TextView shown = make.findViewById(R.id.textView_timeFrame);
        // Each form starts with the "always" frame, and the picker receives that same frame, whose
        // type reads "1".
        assertEquals(make.getString(R.string.model_tf_always), shown.getText().toString());
        opener.performClick();
        PickTimeFrameActivity picker = follow(make);
        assertEquals("1", new TimeFrame(picker.getIntent().getStringExtra("com.soda.timeframe")).getType().toHexString());
        pick(picker, picker.getWindow().getDecorView(), R.id.spinner, type);
        setDateTime(picker, R.id.textView_date0, R.id.textView_time0, 4, 7, 30);
        setDateTime(picker, R.id.textView_date1, R.id.textView_time1, 8, 22, 15);
        // Saving must finish the picker with RESULT_TIME_FRAME. Its result intent is then
        // delivered to the form by hand, because Robolectric does not deliver it.
        shadowOf(picker).clickMenuItem(R.id.action_save);

        assertTrue(picker.isFinishing());
        assertEquals(PickTimeFrameActivity.RESULT_TIME_FRAME, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        TimeFrame frame = new TimeFrame(result.getStringExtra("com.soda.timeframe"));
        shadowOf(make).receiveResult(picker.getIntent(), PickTimeFrameActivity.RESULT_TIME_FRAME, result);
        // The form must show the frame formatted by ValueFactory.toString.
        assertEquals(ValueFactory.toString(make, frame), shown.getText().toString());
    }

    /** Taps the shown date and time fields and answers their dialogs as a user's pick would. */
    private static void setDateTime(PickTimeFrameActivity picker, int date, int time, int day, int hour, int minute) {
        View dateView = picker.findViewById(date), timeView = picker.findViewById(time);
        // Only visible fields are filled, so a time-of-day type sets no date and a date-only type
        // sets no time.
        if (dateView.getVisibility() == View.VISIBLE) {
            dateView.performClick();
            idle();
            // Checks that the tap opened the dialog, then answers it through the picker's own
            // listener method.
            assertNotNull(picker.getFragmentManager().findFragmentByTag("Datepickerdialog"));
            picker.onDateSet(null, 2024, 2, day);
        }
        if (timeView.getVisibility() == View.VISIBLE) {
            timeView.performClick();
            idle();
            assertNotNull(picker.getFragmentManager().findFragmentByTag("Timepickerdialog"));
            picker.onTimeSet(null, hour, minute, 0);
        }
    }

    /** Saves the form and hands its result to the rules list; the rule the plug then holds as its id. */
    private soda.com.sodasipo.Model.Rule save(MakeRuleActivity make, final int id) throws Exception {
        shadowOf(make).clickMenuItem(R.id.action_save);
        assertTrue(make.isFinishing());
        // The rules list gets the form's own result, which makes it send the rule to the plug.
        shadowOf(rules).receiveResult(make.getIntent(), shadowOf(make).getResultCode(), shadowOf(make).getResultIntent());
        // Waits for both the plug's map and the list's data, so rowText afterwards sees the
        // refreshed list.
        waitUntil(() -> plug.rules.containsKey(id) && rules.fragment.data.size() == id, 10);
        return ValueFactory.from(plug.rules.get(id));
    }

    private String rowText(int position) {
        RecyclerView list = rules.findViewById(R.id.recyclerview);
        // Layout makes the RecyclerView create its rows. Child index equals list position only
        // while the first rows fill the screen.
        PlugTestSupport.layout(rules);
        return ((TextView) list.getChildAt(position).findViewById(R.id.textView_rule)).getText().toString();
    }

    /** Picks a spinner position; the spinner tells its listener on layout, as on a phone. */
    private static void pick(Activity activity, View parent, int spinner, int position) {
        ((Spinner) parent.findViewById(spinner)).setSelection(position);
        // Layout lets the spinner report the new selection to its listener, which Robolectric does
        // not do on setSelection alone.
        settle(activity);
    }

    /** Lays the window out and runs what that posts, a few rounds for cascading spinners. */
    private static void settle(Activity activity) {
        // Four rounds allow a selection to change another spinner's entries and that spinner to
        // report again. The 4000-pixel height lays out form rows that a phone-sized window would
        // leave unbuilt.
        for (int i = 0; i < 4; i++) {
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 4000);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String snackbar(Activity activity) {
        // Idles first so a posted snackbar is shown. When none is shown this returns null, which
        // then fails the string comparison.
        idle();
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
