/*
 * Robolectric tests drive the plug's rule list (PickRuleActivity) and rule form (MakeRuleActivity)
 * against a FakeSipoPlug whose rules map is seeded before the list opens. openRules stores each
 * given rule's hex string under ids 1, 2, … and then waits until the list adapter holds that many
 * items. Form tests click a rule type, fill fields and pickers, and press save; save then hands
 * the form's result to the list. Each test builds the expected Rule with the same constructors and
 * order and compares its hex string with the plug's map, and its ValueFactory text with the row.
 */
package soda.com.sodasipo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static soda.com.sodasipo.PlugTestSupport.follow;
import static soda.com.sodasipo.PlugTestSupport.layout;
import static soda.com.sodasipo.PlugTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.numberpicker.NumberPicker;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import soda.com.sodasipo.Model.Action;
import soda.com.sodasipo.Model.Condition;
import soda.com.sodasipo.Model.Operator;
import soda.com.sodasipo.Model.PresenceRule;
import soda.com.sodasipo.Model.Rule;
import soda.com.sodasipo.Model.SensorRule;
import soda.com.sodasipo.Model.SensorValue;
import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.Model.TimeFrame;
import soda.com.sodasipo.Model.TimeRule;
import soda.com.sodasipo.Model.Value2;
import soda.com.sodasipo.Model.Value8;
import soda.com.sodasipo.Model.ValueFactory;
import soda.com.sodasipo.stubs.FakeSipoPlug;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Set by openRules; tests seed its rules map and read it back to see what the app wrote.
     */
    FakeSipoPlug plug;
    PickRuleActivity rules;

    /**
     * Returns the same rule so the order can be set inline where a rule is built or passed on.
     */
    static Rule ordered(Rule rule, int order) {
        rule.setOrder(new Value2(order));
        return rule;
    }

    /**
     * A sensor rule with an always-on time frame and the SET action. In the list test it is given
     * 00000004, which the fake plug lists with link status "0", and 00000009, which it does not
     * list; both rows are expected to show an error.
     */
    static Rule deviceRule(String sensorId) {
        Condition condition = new Condition();
        condition.setSensorValue(new SensorValue(new Value8(sensorId), new Value2(0), new Value2(16)));
        condition.setOperator(new Operator(Operator.MORE));
        condition.setValue(new Value8(6150));
        return new SensorRule(Arrays.asList(condition), new TimeFrame(TimeFrame.TF_ALWAYS, new Time(), new Time()),
                new Action(Action.SET));
    }

    /** The plug menu, then Rules with these rules on the plug (ids 1, 2, ...). */
    void openRules(Rule... onPlug) throws Exception {
        // The plug is read from PlugTestSupport only after the menu is open, and it is seeded
        // before Rules opens, so the list loads these rules on its first read.
        PlugActivity menu = PlugTestSupport.openPlugMenu();
        plug = PlugTestSupport.plug;
        for (int i = 0; i < onPlug.length; i++) {
            // Ids start at 1, and the fake plug gives a new rule lastKey + 1, so after n seeded
            // rules the next one saved lands at id n + 1.
            plug.rules.put(i + 1, onPlug[i].toHexString());
        }
        rules = PlugTestSupport.openFromMenu(menu, R.string.rules_activity_title);
        // The adapter is null until the list is set up, so it is checked before the count. With no
        // rules the wait ends once the adapter exists and is empty.
        waitUntil(() -> rules.fragment.adapter != null && rules.fragment.adapter.getItemCount() == onPlug.length, 10);
    }

    View row(int position) {
        // Laying out the activity attaches the rows; with these few rows the child index matches
        // the list position.
        layout(rules);
        return ((RecyclerView) rules.findViewById(R.id.recyclerview)).getChildAt(position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The snackbar showing now (earlier ones animate away first). */
    static String snackbar(Activity activity) {
        // Runs a second of main-looper time so earlier snackbars finish animating away and the
        // current one is in the window when its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
    }

    MakeRuleActivity add() throws Exception {
        rules.findViewById(R.id.button_add).performClick();
        return follow(rules);
    }

    /** Saves through the menu and hands the result back to the rules list, as Android would. */
    void save(MakeRuleActivity make) {
        shadowOf(make).clickMenuItem(R.id.action_save);
        // Finishing means every check of the form passed; a refused save keeps the form open, and
        // no result would be delivered.
        assertTrue(make.isFinishing());
        // Passes the form's intent, result code and data to the list as its activity result; the
        // tests then wait for the plug's map and the adapter to change.
        shadowOf(rules).receiveResult(make.getIntent(), shadowOf(make).getResultCode(), shadowOf(make).getResultIntent());
    }

    static void pickDate(Activity activity, int year, int month, int day) {
        // Lets the pending dialog fragment transaction run; otherwise findFragmentByTag can return
        // null.
        idle();
        DatePickerDialog dialog = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // The month is 0-based here: pickDate(make, 2030, 2, 15) is expected as Time(2030, 3, 15,
        // …), so Time months start at 1.
        dialog.onDayOfMonthSelected(year, month, day);
        dialog.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle();
    }

    static void pickTime(Activity activity, int hour, int minute) {
        idle();
        TimePickerDialog dialog = (TimePickerDialog) activity.getFragmentManager().findFragmentByTag("Timepickerdialog");
        ((RadialPickerLayout) dialog.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker))
                .setTime(new Timepoint(hour, minute));
        dialog.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle();
    }

    /** Rules with text, kind and icon; a rule on an unlinked or unknown device shows its error and no edit. */
    @Test
    public void listShowsRulesAndMarksInvalidOnes() throws Exception {
        Rule time = ordered(new TimeRule(TimeRule.TIME_EVENT_DAILY, new Time(2024, 5, 6, 7, 30, 0), new Action(Action.SET)), 1);
        openRules(time, ordered(deviceRule("00000004"), 2), ordered(deviceRule("00000009"), 3));

        View first = row(0);
        assertEquals(ValueFactory.toSimpleString(rules, time), text(first, R.id.textView_title));
        assertEquals(ValueFactory.toString(rules, time), text(first, R.id.textView_rule));
        assertEquals(R.drawable.rule_time, shadowOf(((ImageView) first.findViewById(R.id.imageView_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, first.findViewById(R.id.button_edit).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.textView_error).getVisibility());
        // Rows 1 and 2 hold the two sensor rules, which must both show an error, hide edit and
        // still carry the sensor icon.
        for (int i = 1; i < 3; i++) {
            View invalid = row(i);
            assertEquals(View.VISIBLE, invalid.findViewById(R.id.textView_error).getVisibility());
            assertEquals(View.GONE, invalid.findViewById(R.id.button_edit).getVisibility());
            assertEquals(R.drawable.rule_sensor, shadowOf(((ImageView) invalid.findViewById(R.id.imageView_icon)).getDrawable()).getCreatedFromResId());
        }
    }

    /** Delete, confirm: the rule is gone on the plug and in the list. */
    @Test
    public void deleteAfterConfirmRemovesTheRule() throws Exception {
        Rule kept = ordered(new TimeRule(TimeRule.TIME_EVENT_HOURLY, new Time(2024, 5, 6, 0, 15, 0), new Action(Action.RELEASE)), 2);
        openRules(ordered(new TimeRule(TimeRule.TIME_EVENT_DAILY, new Time(2024, 5, 6, 7, 30, 0), new Action(Action.SET)), 1), kept);

        row(0).findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rules.fragment.adapter.getItemCount() == 1, 10);
        // Row 0 was stored at id 1, so only id 2 may remain on the plug.
        assertEquals("[2]", plug.rules.keySet().toString());
        assertEquals(ValueFactory.toString(rules, kept), text(row(0), R.id.textView_rule));
    }

    /** Add, Time, yearly on a picked date and time, alarm: saved with the next order and listed. */
    @Test
    public void timeRuleIsSavedWithTheNextOrder() throws Exception {
        openRules(ordered(new TimeRule(TimeRule.TIME_EVENT_DAILY, new Time(2024, 5, 6, 7, 30, 0), new Action(Action.SET)), 3));
        MakeRuleActivity make = add();
        make.findViewById(R.id.layout_time).performClick();
        idle();
        ((Spinner) make.findViewById(R.id.spinner)).setSelection(5);
        layout(make);
        idle();
        assertEquals(View.VISIBLE, make.findViewById(R.id.container_date).getVisibility());
        assertEquals(View.GONE, make.findViewById(R.id.container_time_minutes).getVisibility());
        make.findViewById(R.id.textView_date).performClick();
        pickDate(make, 2030, 2, 15);
        make.findViewById(R.id.textView_time).performClick();
        pickTime(make, 7, 45);
        make.findViewById(R.id.button_action_alarm).performClick();
        save(make);

        // Order 4 is one past the highest order on the plug (3); month 2 from the picker becomes 3
        // as explained in pickDate.
        Rule expected = ordered(new TimeRule(TimeRule.TIME_EVENT_YEARLY, new Time(2030, 3, 15, 7, 45, 0), new Action(Action.ALARM)), 4);
        waitUntil(() -> plug.rules.size() == 2 && rules.fragment.adapter.getItemCount() == 2, 10);
        // The plug held id 1, so the new rule is stored at id 2 and listed as the second row.
        assertEquals(expected.toHexString(), plug.rules.get(2));
        assertEquals(ValueFactory.toString(rules, expected), text(row(1), R.id.textView_rule));
    }

    /**
     * Values go in the order min events, max events, min pause, max pause; fewer than four values
     * throw an ArrayIndexOutOfBoundsException.
     */
    static void fill(Activity form, String... values) {
        int[] ids = {R.id.editText_minNumEvents, R.id.editText_maxNumEvents, R.id.editText_minTimePause, R.id.editText_maxTimePause};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
    }

    /**
     * A refused save must show the given message in a snackbar and leave the form open.
     */
    static void refused(MakeRuleActivity form, int message) {
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(form.getString(message), snackbar(form));
        assertFalse(form.isFinishing());
    }

    /** Each check of the presence form refuses the save; a valid daily rule goes to the empty plug with order 1. */
    @Test
    public void presenceFormChecksThenSaves() throws Exception {
        // No rules on the plug, so the new rule is expected at id 1 with order 1.
        openRules();
        MakeRuleActivity make = add();
        make.findViewById(R.id.layout_presence).performClick();
        idle();
        layout(make);
        idle();
        // Each row breaks one check, matched by position with messages: "x" is not a number, min
        // events 6 above max 5, min pause 70 above max pause 60, max events 16 and max pause 241
        // too high, min events 0 and min pause 0 too low. Every other value in a row is valid (1,
        // 5, 10 and 60 pass below).
        String[][] values = {{"x", "5", "10", "60"}, {"6", "5", "10", "60"}, {"2", "5", "70", "60"},
                {"2", "16", "10", "60"}, {"0", "5", "10", "60"}, {"2", "5", "10", "241"}, {"2", "5", "0", "60"}};
        int[] messages = {R.string.not_a_number, R.string.maxmin_issue_count, R.string.maxmin_issue_duration,
                R.string.maxnumeventsthresholdvalidation, R.string.minnumeventsthresholdvalidation,
                R.string.maxtimepausethresholdvalidation, R.string.mintimepausethresholdvalidation};
        for (int i = 0; i < messages.length; i++) {
            fill(make, values[i]);
            refused(make, messages[i]);
        }
        fill(make, "1", "5", "10", "60");
        make.findViewById(R.id.textView_date0).performClick();
        // A start date of 2031 after the end date of 2030 is refused first; moving the start to
        // 2020 then trips the check for a start in the past.
        pickDate(make, 2031, 0, 1);
        make.findViewById(R.id.textView_date1).performClick();
        pickDate(make, 2030, 0, 1);
        refused(make, R.string.maxmin_issue_time);
        make.findViewById(R.id.textView_date0).performClick();
        pickDate(make, 2020, 0, 1);
        refused(make, R.string.startdate_is_in_the_past);
        // None of the refused saves may reach the plug.
        assertTrue(plug.rules.isEmpty());

        ((Spinner) make.findViewById(R.id.spinner)).setSelection(1);
        layout(make);
        idle();
        assertEquals(View.GONE, make.findViewById(R.id.container_date0).getVisibility());
        make.findViewById(R.id.textView_time0).performClick();
        pickTime(make, 18, 0);
        make.findViewById(R.id.textView_time1).performClick();
        pickTime(make, 23, 30);
        save(make);

        Rule expected = ordered(new PresenceRule(PresenceRule.DAILY, new Time(2020, 1, 1, 18, 0, 0), new Time(2030, 1, 1, 23, 30, 0),
                new Value2(1), new Value2(5), new Value2(10), new Value2(60)), 1);
        waitUntil(() -> rules.fragment.adapter.getItemCount() == 1, 10);
        assertEquals(expected.toHexString(), plug.rules.get(1));
    }

    /** With a presence rule on the plug, Presence offers to edit it; the edit replaces it keeping its order. */
    @Test
    public void secondPresenceRuleOffersTheFirst() throws Exception {
        // A presence rule with order 3 is already on the plug at id 2, so choosing Presence again
        // must offer it for editing instead of creating a second one.
        Rule presence = ordered(new PresenceRule(PresenceRule.WEEKENDS, new Time(2024, 1, 1, 18, 0, 0), new Time(2024, 1, 1, 23, 0, 0),
                new Value2(2), new Value2(5), new Value2(10), new Value2(60)), 3);
        openRules(ordered(new TimeRule(TimeRule.TIME_EVENT_DAILY, new Time(2024, 5, 6, 7, 30, 0), new Action(Action.SET)), 1), presence);
        MakeRuleActivity make = add();
        make.findViewById(R.id.layout_presence).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(make.getString(R.string.presence_rule_limit_violation), text(offer.getWindow().getDecorView(), android.R.id.message));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        layout(make);
        idle();
        assertEquals(make.getString(R.string.make_rule_activity_title_presence_rule_edit), make.getTitle().toString());
        // Position 3 is WEEKENDS, loaded from the existing rule along with its counts.
        assertEquals(3, ((Spinner) make.findViewById(R.id.spinner)).getSelectedItemPosition());
        EditText max = make.findViewById(R.id.editText_maxNumEvents);
        assertEquals("5", max.getText().toString());
        max.setText("7");
        save(make);

        Rule expected = ordered(new PresenceRule(PresenceRule.WEEKENDS, new Time(2024, 1, 1, 18, 0, 0), new Time(2024, 1, 1, 23, 0, 0),
                new Value2(2), new Value2(7), new Value2(10), new Value2(60)), 3);
        // The edit replaces the old entry, so the plug still holds two rules; its id is not
        // checked, only that the new hex string with order 3 is present.
        waitUntil(() -> plug.rules.size() == 2 && plug.rules.containsValue(expected.toHexString()), 10);
    }

    /** A row's edit opens the form filled from the rule; save replaces it on the plug keeping its order. */
    @Test
    public void editReplacesTheRuleKeepingItsOrder() throws Exception {
        // The monthly rule is stored at id 1 with order 2; the other rule has order 5.
        Rule monthly = ordered(new TimeRule(TimeRule.TIME_EVENT_MONTHLY, new Time(2024, 1, 15, 7, 30, 0), new Action(Action.SET)), 2);
        openRules(monthly, ordered(new TimeRule(TimeRule.TIME_EVENT_DAILY, new Time(2024, 5, 6, 9, 0, 0), new Action(Action.RELEASE)), 5));

        row(0).findViewById(R.id.button_edit).performClick();
        MakeRuleActivity make = follow(rules);
        layout(make);
        idle();
        assertEquals(make.getString(R.string.make_rule_activity_title_time_rule_edit), make.getTitle().toString());
        // Position 4 is MONTHLY; the day of month is shown as "15." and the time as "07:30".
        assertEquals(4, ((Spinner) make.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("15.", text(make.getWindow().getDecorView(), R.id.textView_date_day_of_month));
        assertEquals("07:30", text(make.getWindow().getDecorView(), R.id.textView_time));
        make.findViewById(R.id.textView_date_day_of_month).performClick();
        idle();
        View picker = make.getSupportFragmentManager().findFragmentByTag("number_dialog").getView();
        NumberPicker number = picker.findViewById(com.codetroopers.betterpickers.R.id.number_picker);
        // Clears the picker's existing entry so setting 20 does not add to the digits already
        // there.
        number.reset();
        number.setNumber(20, null, null);
        picker.findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        save(make);

        Rule expected = ordered(new TimeRule(TimeRule.TIME_EVENT_MONTHLY, new Time(2024, 1, 20, 7, 30, 0), new Action(Action.SET)), 2);
        // The old id 1 is removed and the replacement goes to id 3 (the highest id 2 plus 1),
        // keeping order 2.
        waitUntil(() -> plug.rules.size() == 2 && !plug.rules.containsKey(1), 10);
        assertEquals(expected.toHexString(), plug.rules.get(3));
        // The list reloads asynchronously, so the wait covers row 0 being redrawn with the new
        // day; with order 2 below 5 it stays the first row.
        waitUntil(() -> ValueFactory.toString(rules, expected).equals(text(row(0), R.id.textView_rule)), 10);
    }

    /** MakeRuleActivity's back: a new rule returns to the type choice after yes; an edited one leaves without a result. */
    @Test
    public void backAsksBeforeDiscarding() {
        // The form is built directly, without the list, so the plug is set up here first.
        PlugTestSupport.installPlug();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MakeRuleActivity.class);
        // Each activity gets a copy of the base intent so the extras of the new-rule and edit
        // cases stay apart.
        MakeRuleActivity make = Robolectric.buildActivity(MakeRuleActivity.class, new Intent(intent).putExtra("resultCode", 1)).setup().get();
        make.findViewById(R.id.layout_time).performClick();
        idle();
        make.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the discard on a new rule clears the chosen type and removes the time form,
        // but keeps the activity open at the type choice.
        assertNull(make.getRuletype());
        assertNull(make.findViewById(R.id.container_time));
        assertFalse(make.isFinishing());
        // With no type chosen, back leaves straight away.
        make.onBackPressed();
        assertTrue(make.isFinishing());

        Rule rule = new TimeRule(TimeRule.TIME_EVENT_DAILY, new Time(2024, 5, 6, 7, 30, 0), new Action(Action.SET));
        MakeRuleActivity edit = Robolectric.buildActivity(MakeRuleActivity.class, new Intent(intent).putExtra("resultCode", 2)
                .putExtra("com.soda.rule", rule.toHexString())).setup().get();
        // An edit opened with a rule hex string asks on back as well, and confirming finishes it
        // with RESULT_CANCELED, so the list keeps the rule unchanged.
        edit.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }
}
