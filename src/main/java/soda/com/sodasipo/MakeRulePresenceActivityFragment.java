/*
 * Lets the user build or edit a presence rule: a simulation type, a start and end Time, a range
 * for the number of events and a range for the pause. onCreateView binds the views, copies the
 * edited rule's start and end into time0 and time1, and fills the spinner and the text fields;
 * initialize must run before it for edit mode to take effect. Choosing a spinner entry stores
 * simulationType and re-runs initTimePicker, which shows only the date and time rows that type
 * uses. Tapping a date or time label opens a picker and points currentTime at time0 or time1, so
 * the dialog callback writes into that Time and refreshes every label. getRule reads and checks
 * all inputs and returns a new PresenceRule, or null after showing a Snackbar.
 */
package soda.com.sodasipo;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.raltalor.android.ViewExtension;

import soda.com.sodasipo.Model.Helpers.Helper;
import soda.com.sodasipo.Model.PresenceRule;
import soda.com.sodasipo.Model.Rule;
import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.Model.Value1;
import soda.com.sodasipo.Model.Value2;

public class MakeRulePresenceActivityFragment extends AbstractMakeRuleFragment implements
        AdapterView.OnItemSelectedListener, View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    Spinner spinner_simulation_type = null;

    /**
     * Time that the next date or time dialog result is written into; onClick sets it to time0 or
     * time1, and while it is null the dialog callbacks only refresh the labels.
     */
    Time currentTime = null;

    /**
     * Rule passed to initialize for editing, or null when a new rule is being made; onCreateView
     * and the init methods read it to prefill the controls and select the spinner entry.
     */
    private PresenceRule ruleToEdit;

    /**
     * Labels ending in 0 show and pick time0 (the start), those ending in 1 show and pick time1
     * (the end); onClick maps each label id to its picker and its Time.
     */
    TextView textView_date0, textView_date1,
            textView_date_day_of_month0, textView_date_day_of_month1,
            textView_date_day_of_week0, textView_date_day_of_week1,
            textView_time0, textView_time1,
            textView_time_minutes0, textView_time_minutes1;

    /**
     * Rows wrapping the labels above; initTimePicker decides which of them are visible.
     */
    View container_date0, container_date1,
            container_date_day_of_month0, container_date_day_of_month1,
            container_date_day_of_week0, container_date_day_of_week1,
            container_time0, container_time1,
            container_time_minutes0, container_time_minutes1;

    EditText editText_minTimePause, editText_maxTimePause, editText_minNumEvents, editText_maxNumEvents;

    /**
     * Last rule built by getRule, replaced on each successful call.
     */
    PresenceRule rule = null;

    /**
     * Set from the spinner position; becomes null when the spinner reports nothing selected, which
     * getRule rejects.
     */
    Value1 simulationType = null;
    /**
     * Start and end of the simulation, changed in place by the picker callbacks; onCreateView
     * swaps in the edited rule's values.
     */
    Time time0 = new Time(), time1 = new Time();
    /**
     * Filled by getRule from the four text fields on each call.
     */
    Value2 minTimePause, maxTimePause, minNumEvents, maxNumEvents;

    /**
     * Parses the four fields, then checks in order: a type is chosen, min is not above max for
     * both counts and pauses, counts lie between 1 and 15, pauses between 1 and 240, and for a
     * single run the start is neither after the end nor in the past. The first failing check shows
     * its Snackbar and returns null; e.g. min events 3 with max 2 stops at the count comparison.
     * Only when every check passes is a PresenceRule built and kept in rule.
     */
    @Override
    public Rule getRule() {

        // The fragment's root view anchors every Snackbar below.
        View v = getView();

        // An empty or non-numeric field makes Integer.parseInt throw, so the method returns null
        // before any other check; fields parsed before the failing one keep their new values.
        try {
            minNumEvents = new Value2(Integer.parseInt(editText_minNumEvents.getText().toString()));
            maxNumEvents = new Value2(Integer.parseInt(editText_maxNumEvents.getText().toString()));
            minTimePause = new Value2(Integer.parseInt(editText_minTimePause.getText().toString()));
            maxTimePause = new Value2(Integer.parseInt(editText_maxTimePause.getText().toString()));
        } catch (NumberFormatException ex) {
            Snackbar
                .make(v, getString(R.string.not_a_number), Snackbar.LENGTH_LONG)
                .show();
            return null;
        }

        if (simulationType == null) {
            Snackbar
                    .make(v, "Please select a simulation type", Snackbar.LENGTH_LONG)
                    .show();
            return null;
        }

        if (time0 == null) {
            Snackbar
                    .make(v, "Please select a start time", Snackbar.LENGTH_LONG)
                    .show();
            return null;
        }

        if (time1 == null) {
            Snackbar
                    .make(v, "Please select an end time", Snackbar.LENGTH_LONG)
                    .show();
            return null;
        }

        if (minNumEvents == null) {
            Snackbar
                    .make(v, "Please select a minimal number of events", Snackbar.LENGTH_LONG)
                    .show();
            return null;
        }

        if (maxNumEvents == null) {
            Snackbar
                    .make(v, "Please select a maximal number of events", Snackbar.LENGTH_LONG)
                    .show();
            return null;
        }

        if (minTimePause == null) {
            Snackbar
                    .make(v, "Please select a minimal pause time", Snackbar.LENGTH_LONG)
                    .show();
            return null;
        }

        if (maxTimePause == null) {
            Snackbar
                    .make(v, "Please select a maximal pause time", Snackbar.LENGTH_LONG)
                    .show();
            return null;
        }

        // Equal bounds pass, so min 5 and max 5 gives a fixed count.
        if (minNumEvents.toInt() > maxNumEvents.toInt()) {
            Snackbar
                .make(v, getString(R.string.maxmin_issue_count), Snackbar.LENGTH_LONG)
                .show();
            return null;
        }

        if (minTimePause.toInt() > maxTimePause.toInt()) {
            Snackbar
                .make(v, getString(R.string.maxmin_issue_duration), Snackbar.LENGTH_LONG)
                .show();
            return null;
        }

        // Together with the check below, counts must satisfy 1 ≤ min ≤ max ≤ 15.
        if (maxNumEvents.toInt() > 15) {
            Snackbar
                    .make(v, getString(R.string.maxnumeventsthresholdvalidation), Snackbar.LENGTH_LONG)
                    .show();
            return null;
        }

        if (minNumEvents.toInt() < 1) {
            Snackbar
                    .make(v, getString(R.string.minnumeventsthresholdvalidation), Snackbar.LENGTH_LONG)
                    .show();
            return null;
        }

        // Likewise pauses must satisfy 1 ≤ min ≤ max ≤ 240.
        if (maxTimePause.toInt() > 240) {
            Snackbar
                    .make(v, getString(R.string.maxtimepausethresholdvalidation), Snackbar.LENGTH_LONG)
                    .show();
            return null;
        }

        // TODO account for half minute threshold?
        if (minTimePause.toInt() < 1) {
            Snackbar
                    .make(v, getString(R.string.mintimepausethresholdvalidation), Snackbar.LENGTH_LONG)
                    .show();
            return null;
        }

        // a single-run simulation needs a valid range starting in the future
        if (PresenceRule.SINGLE.toInt() == simulationType.toInt()) {
            // Compares epoch milliseconds, so a start equal to the end passes; the repeating types
            // skip both date checks, as only their clock-time rows are shown.
            if (time0.getDate().getTime() > time1.getDate().getTime()) {
                Snackbar
                    .make(v, getString(R.string.maxmin_issue_time), Snackbar.LENGTH_LONG)
                    .show();
                return null;
            }
            // The start is compared with the instant at which getRule runs, not when it was
            // picked.
            if (time0.getDate().getTime() < new Date().getTime()) {
                Snackbar
                    .make(v, getString(R.string.startdate_is_in_the_past), Snackbar.LENGTH_LONG)
                    .show();
                return null;
            }
        }

        rule = new PresenceRule(simulationType, time0, time1, minNumEvents, maxNumEvents, minTimePause, maxTimePause);

        return rule;
    }

    private static Map<String, String> makeEntry(String title, String subtitle) {
        Map<String, String> data = new HashMap<>(2);
        data.put("title", title);
        data.put("subtitle", subtitle);
        return data;
    }

    /**
     * Fills the spinner with four entries and registers this fragment for selections. Position p
     * becomes type value p+1 in onItemSelected, and an edited rule's type value v selects position
     * v-1 here, so the order of the list fixes which type each entry stands for.
     */
    private void initSimulationTypeSpinner() {

        // Spinner Drop down elements
        List<String> spinnerArray = new ArrayList<>();
        spinnerArray.add(getString(R.string.PRESENCE_SINGLE));
        spinnerArray.add(getString(R.string.PRESENCE_DAILY));
        spinnerArray.add(getString(R.string.PRESENCE_WEEKDAYS));
        spinnerArray.add(getString(R.string.PRESENCE_WEEKENDS));

        // Creating adapter for spinner
        ArrayAdapter adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_singleline, spinnerArray);

        // attaching data adapter to spinner
        spinner_simulation_type.setAdapter(adapter);

        // Registered before setSelection so that the selection made below also reaches
        // onItemSelected and sets simulationType.
        spinner_simulation_type.setOnItemSelectedListener(this);

        if (ruleToEdit != null) {
            // E.g. a stored type value of 3 selects position 2, the third entry.
            spinner_simulation_type.setSelection(ruleToEdit.getSimulationType().toInt() - 1);
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Only the simulation spinner is handled; selections from any other AdapterView are
        // ignored.
        if (parent == spinner_simulation_type) {
            // Position 0 becomes the value "1", position 3 the value "4".
            simulationType = new Value1("" + (position + 1));
            onSimulationTypeChanged();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (parent == spinner_simulation_type) {
            simulationType = null;
            onSimulationTypeChanged();
        }
    }

    /**
     * Every type change, including a reset to null, rebuilds the row visibility and the labels.
     */
    void onSimulationTypeChanged() {
        initTimePicker();
    }

    /**
     * Hides all ten rows first so no row from the previous type stays visible, then shows date and
     * time rows for a single run and only time rows for the daily, weekday and weekend types. The
     * day-of-week, day-of-month and minutes rows are never made visible here, and with
     * simulationType null every row stays hidden.
     */
    void initTimePicker() {

        // setOnClickListener replaces the previous listener, so calling this method again does not
        // stack listeners.
        textView_date_day_of_week0.setOnClickListener(this);
        textView_date_day_of_month0.setOnClickListener(this);
        textView_date0.setOnClickListener(this);
        textView_time0.setOnClickListener(this);
        textView_time_minutes0.setOnClickListener(this);
        container_date0.setVisibility(View.GONE);
        container_date_day_of_week0.setVisibility(View.GONE);
        container_date_day_of_month0.setVisibility(View.GONE);
        container_time0.setVisibility(View.GONE);
        container_time_minutes0.setVisibility(View.GONE);

        textView_date_day_of_week1.setOnClickListener(this);
        textView_date_day_of_month1.setOnClickListener(this);
        textView_date1.setOnClickListener(this);
        textView_time1.setOnClickListener(this);
        textView_time_minutes1.setOnClickListener(this);
        container_date1.setVisibility(View.GONE);
        container_date_day_of_week1.setVisibility(View.GONE);
        container_date_day_of_month1.setVisibility(View.GONE);
        container_time1.setVisibility(View.GONE);
        container_time_minutes1.setVisibility(View.GONE);

        if (simulationType != null) {
            if (simulationType.equals(PresenceRule.SINGLE)) {
                container_date0.setVisibility(View.VISIBLE);
                container_date1.setVisibility(View.VISIBLE);
                container_time0.setVisibility(View.VISIBLE);
                container_time1.setVisibility(View.VISIBLE);
            } else if (simulationType.equals(PresenceRule.DAILY)) {
                container_time0.setVisibility(View.VISIBLE);
                container_time1.setVisibility(View.VISIBLE);
            } else if (simulationType.equals(PresenceRule.WEEKDAYS)) {
                container_time0.setVisibility(View.VISIBLE);
                container_time1.setVisibility(View.VISIBLE);
            } else if (simulationType.equals(PresenceRule.WEEKENDS)) {
                container_time0.setVisibility(View.VISIBLE);
                container_time1.setVisibility(View.VISIBLE);
            }
        }

        // Labels are refreshed even while hidden, so they are current once a row is shown.
        onTimeChanged();

    }

    /**
     * Opens a date dialog preset to today, whose result comes back through onDateSet; the two
     * methods below do the same.
     */
    void pickDate() {

        Calendar now = Calendar.getInstance();

        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    void pickDate_day_of_month() {

        Calendar now = Calendar.getInstance();

        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    void pickDate_day_of_week() {

        Calendar now = Calendar.getInstance();

        DatePickerDialog dpd = DatePickerDialog.newInstance(
            this,
            now.get(Calendar.YEAR),
            now.get(Calendar.MONTH),
            now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        if (currentTime != null) {
            // The picker's month is zero-based as in Calendar, so one is added before storing: a
            // March pick arrives as 2 and is passed on as 3.
            currentTime.setDate(year, monthOfYear + 1, dayOfMonth);
        }

        // Labels are refreshed even when there is no target Time to write into.
        onTimeChanged();

    }

    /**
     * Opens a 24-hour dialog preset to the current hour, minute and second; the result comes back
     * through onTimeSet.
     */
    void pickTime() {
        Calendar now = Calendar.getInstance();

        TimePickerDialog dpd = TimePickerDialog.newInstance(
                this,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND),
                true
        );
        dpd.show(getActivity().getFragmentManager(), "Timepickerdialog");
    }

    /**
     * Presets hour and second to 0 and only the minute to now; onTimeSet still stores whatever
     * hour is chosen.
     */
    void pickTime_minute() {
        Calendar now = Calendar.getInstance();

        TimePickerDialog dpd = TimePickerDialog.newInstance(
                this,
                0,
                now.get(Calendar.MINUTE),
                0,
                true
        );
        dpd.show(getActivity().getFragmentManager(), "Timepickerdialog");
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {

        if (currentTime != null) {
            // Seconds from the dialog are dropped, so a time set here always has second 0.
            currentTime.setTime(hourOfDay, minute, 0);
        }

        onTimeChanged();
    }

    /**
     * Writes both Times into all ten labels, visible or not; the minute labels show getMinutes()
     * after a literal "XX:" prefix.
     */
    void onTimeChanged() {

        textView_date0.setText("" + time0.toStringDateOnly());
        textView_date_day_of_week0.setText("" + time0.getDay());
        textView_date_day_of_month0.setText(time0.getMonth() + "/" + time0.getDay());
        textView_time0.setText("" + time0.toStringHourMinuteOnly());
        textView_time_minutes0.setText("XX:" + time0.getMinutes());

        textView_date1.setText("" + time1.toStringDateOnly());
        textView_date_day_of_week1.setText("" + time1.getDay());
        textView_date_day_of_month1.setText(time1.getMonth() + "/" + time1.getDay());
        textView_time1.setText("" + time1.toStringHourMinuteOnly());
        textView_time_minutes1.setText("XX:" + time1.getMinutes());

    }

    /**
     * In edit mode shows the rule's stored counts and pauses as plain integers; otherwise loads
     * the default values from string resources.
     */
    private void initNumAndPausePickers() {
        if (ruleToEdit != null) {
            editText_minNumEvents.setText(ruleToEdit.getMinNumEvents().toInt() + "");
            editText_maxNumEvents.setText(ruleToEdit.getMaxNumEvents().toInt() + "");
            editText_minTimePause.setText(ruleToEdit.getMinTimePause().toInt() + "");
            editText_maxTimePause.setText(ruleToEdit.getMaxTimePause().toInt() + "");
        } else {
            editText_minNumEvents.setText(R.string.presence_rule_default_min_actions);
            editText_maxNumEvents.setText(R.string.presence_rule_default_max_actions);
            editText_minTimePause.setText(R.string.presence_rule_default_min_duration);
            editText_maxTimePause.setText(R.string.presence_rule_default_max_duration);
        }
    }

    /**
     * Each label opens its picker and then points currentTime at the Time its suffix names; the
     * dialog result reaches onDateSet or onTimeSet only after the user confirms, by which point
     * currentTime is set.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.textView_date0) {
            pickDate();
            currentTime = time0;
        } else if (view.getId() == R.id.textView_date_day_of_week0) {
            pickDate_day_of_week();
            currentTime = time0;
        } else if (view.getId() == R.id.textView_date_day_of_month0) {
            pickDate_day_of_month();
            currentTime = time0;
        } else if (view.getId() == R.id.textView_time0) {
            pickTime();
            currentTime = time0;
        } else if (view.getId() == R.id.textView_time_minutes0) {
            pickTime_minute();
            currentTime = time0;
        } else if (view.getId() == R.id.textView_date1) {
            pickDate();
            currentTime = time1;
        } else if (view.getId() == R.id.textView_date_day_of_week1) {
            pickDate_day_of_week();
            currentTime = time1;
        } else if (view.getId() == R.id.textView_date_day_of_month1) {
            pickDate_day_of_month();
            currentTime = time1;
        } else if (view.getId() == R.id.textView_time1) {
            pickTime();
            currentTime = time1;
        } else if (view.getId() == R.id.textView_time_minutes1) {
            pickTime_minute();
            currentTime = time1;
        }
    }


    /**
     * The cast throws ClassCastException for any rule that is not a PresenceRule, while null is
     * accepted and means a new rule. Call it before onCreateView, where ruleToEdit is first read.
     */
    @Override
    public void initialize(Rule ruleToEdit) {
        this.ruleToEdit = (PresenceRule) ruleToEdit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_make_rule_presence, container, false);

        // dropdown spinner
        spinner_simulation_type = rootView.findViewById(R.id.spinner);

        // between date picker
        textView_date0 = rootView.findViewById(R.id.textView_date0);
        textView_date_day_of_week0 = rootView.findViewById(R.id.textView_date_day_of_week0);
        textView_date_day_of_month0 = rootView.findViewById(R.id.textView_date_day_of_month0);
        textView_time0 = rootView.findViewById(R.id.textView_time0);
        textView_time_minutes0 = rootView.findViewById(R.id.textView_time_minutes0);

        textView_date1 = rootView.findViewById(R.id.textView_date1);
        textView_date_day_of_week1 = rootView.findViewById(R.id.textView_date_day_of_week1);
        textView_date_day_of_month1 = rootView.findViewById(R.id.textView_date_day_of_month1);
        textView_time1 = rootView.findViewById(R.id.textView_time1);
        textView_time_minutes1 = rootView.findViewById(R.id.textView_time_minutes1);

        container_date0 = rootView.findViewById(R.id.container_date0);
        container_date_day_of_week0 = rootView.findViewById(R.id.container_date_day_of_week0);
        container_date_day_of_month0 = rootView.findViewById(R.id.container_date_day_of_month0);
        container_time0 = rootView.findViewById(R.id.container_time0);
        container_time_minutes0 = rootView.findViewById(R.id.container_time_minutes0);

        container_date1 = rootView.findViewById(R.id.container_date1);
        container_date_day_of_week1 = rootView.findViewById(R.id.container_date_day_of_week1);
        container_date_day_of_month1 = rootView.findViewById(R.id.container_date_day_of_month1);
        container_time1 = rootView.findViewById(R.id.container_time1);
        container_time_minutes1 = rootView.findViewById(R.id.container_time_minutes1);

        // In edit mode the pickers then write into the Time objects the rule returned.
        if (ruleToEdit != null) {
            time0 = ruleToEdit.getStart();
            time1 = ruleToEdit.getEnd();
        }

        // Both calls need the spinner, label and row views looked up above, and the spinner also
        // needs ruleToEdit.
        initSimulationTypeSpinner();
        initTimePicker();

        // The edit texts are looked up only here, after initTimePicker; initNumAndPausePickers and
        // getRule depend on them.
        editText_minTimePause = rootView.findViewById(R.id.editText_minTimePause);
        editText_maxTimePause = rootView.findViewById(R.id.editText_maxTimePause);
        editText_minNumEvents = rootView.findViewById(R.id.editText_minNumEvents);
        editText_maxNumEvents = rootView.findViewById(R.id.editText_maxNumEvents);

        // setFilters replaces the whole filter array, so any filter declared in the layout is
        // dropped in favour of this one.
        editText_minNumEvents.setFilters(new InputFilter[] {Helper.ASCIIInputFilter});
        editText_maxNumEvents.setFilters(new InputFilter[] {Helper.ASCIIInputFilter});
        editText_minTimePause.setFilters(new InputFilter[] {Helper.ASCIIInputFilter});
        editText_maxTimePause.setFilters(new InputFilter[] {Helper.ASCIIInputFilter});

        TextView help_text = rootView.findViewById(R.id.help_text);
        help_text.setText(R.string.help_text_presence_rule);
        ViewExtension.removeTextViewWhenEmpty(help_text);

        // Runs last because it needs the four edit texts bound above.
        initNumAndPausePickers();

        return rootView;
    }
}
