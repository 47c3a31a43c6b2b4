/*
 * Lets the user build or edit a time-triggered rule: a spinner picks the recurrence type, and the
 * date, time, weekday or minute fields for that type are shown and filled through picker dialogs.
 * onCreateView finds the views, then runs initTimeEventSpinner and initTimePicker. A spinner
 * selection sets time_event and reruns initTimePicker, which resets time and chooses which
 * containers are visible. Every picker callback writes into the shared time object and calls
 * onTimeChanged to redraw all labels. initialize must run before onCreateView for an edited rule
 * to prefill the form, and getRule assembles the result from time_event, time and the inherited
 * action.
 */
package soda.com.sodasipo;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import me.raltalor.android.ViewExtension;

import soda.com.sodasipo.Model.Rule;
import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.Model.TimeRule;
import soda.com.sodasipo.Model.Value1;

public class MakeRuleTimeActivityFragment extends AbstractMakeRuleWithActionFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Containers that initTimePicker hides on every type change and then shows again only for the
     * chosen event type.
     */
    View container_date;
    View container_date_day_of_month;
    View container_time;
    View container_time_minutes;

    Spinner time_event_spinner = null;
    TimeRule rule = null;
    /**
     * Event type as a numeric string, one above the spinner position; null until the spinner
     * reports a selection, and cleared again by onNothingSelected.
     */
    Value1 time_event = null;
    /**
     * Shared Time edited by every picker; its day slot holds a weekday index for weekly rules and
     * a day of month for monthly ones.
     */
    Time time = new Time();

    /**
     * Rule given to initialize for editing, or null when creating; it is read while the view is
     * built to preselect the type, the time and the action.
     */
    private TimeRule ruleToEdit;

    TextView textView_date;
    TextView textView_date_day_of_month;
    TextView textView_time;
    TextView textView_time_minutes;

    Spinner spinner_day_of_week;

    /**
     * Checks the parts in order and shows a Snackbar for the first one missing, returning null so
     * the caller gets no rule; only when all three are set is a new TimeRule built and kept in
     * rule.
     */
    @Override
    public Rule getRule() {
        if (time_event == null) {
            Snackbar.make(getView(), getString(R.string.error_no_time_event_type), Snackbar.LENGTH_LONG).show();
        } else if(time == null) {
            Snackbar.make(getView(), getString(R.string.error_no_time), Snackbar.LENGTH_LONG).show();
        } else if(action == null) {
            Snackbar.make(getView(), getString(R.string.error_no_action), Snackbar.LENGTH_LONG).show();
        } else {
            rule = new TimeRule(time_event, time, action);
            return rule;
        }
        return null;
    }

    /**
     * Builds one spinner row; the keys title and subtitle must match the from array given to
     * SimpleAdapter, which binds them to text1 and text2.
     */
    private static Map<String,String> makeEntry(String title, String subtitle) {
        Map<String,String> data = new HashMap<String,String>(2);
        data.put("title",title);
        data.put("subtitle",subtitle);
        return data;
    }

    private void initTimeEventSpinner() {
        ArrayList<Map<String, String>> spinnerArray = new ArrayList<Map<String, String>>();
        spinnerArray.add(makeEntry(getString(R.string.TIME_EVENT_SINGLE),getString(R.string.TIME_EVENT_SINGLE_DESC)));
        spinnerArray.add(makeEntry(getString(R.string.TIME_EVENT_HOURLY),getString(R.string.TIME_EVENT_HOURLY_DESC)));
        spinnerArray.add(makeEntry(getString(R.string.TIME_EVENT_DAILY),getString(R.string.TIME_EVENT_DAILY_DESC)));
        spinnerArray.add(makeEntry(getString(R.string.TIME_EVENT_WEEKLY),getString(R.string.TIME_EVENT_WEEKLY_DESC)));
        spinnerArray.add(makeEntry(getString(R.string.TIME_EVENT_MONTHLY),getString(R.string.TIME_EVENT_MONTHLY_DESC)));
        spinnerArray.add(makeEntry(getString(R.string.TIME_EVENT_YEARLY),getString(R.string.TIME_EVENT_YEARLY_DESC)));
        spinnerArray.add(makeEntry(getString(R.string.TIME_EVENT_WORKDAYS),getString(R.string.TIME_EVENT_WORKDAYS_DESC)));
        spinnerArray.add(makeEntry(getString(R.string.TIME_EVENT_WEEKENDS),getString(R.string.TIME_EVENT_WEEKENDS_DESC)));

        SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), spinnerArray, R.layout.cell_time_event,
                new String[] {"title", "subtitle"}, new int[] {android.R.id.text1, android.R.id.text2});
        time_event_spinner.setAdapter(adapter);
        time_event_spinner.setOnItemSelectedListener(this);
        if (ruleToEdit != null) {
            // Inverts the mapping in onItemSelected: a type value of 3 selects position 2, so the
            // order of the rows above fixes which value each row stands for.
            time_event_spinner.setSelection(ruleToEdit.getTimeEventType().toInt()-1);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == time_event_spinner) {
            // Position 0 becomes value "1" and position 7 becomes "8", so the row order in
            // initTimeEventSpinner decides the stored type.
            time_event = new Value1(""+(position+1));
            onTimeEventChanged();
        }
        if (parent == spinner_day_of_week) {
            // The equality check skips the redraw when the spinner reports the day already stored,
            // such as the one initTimePicker has just selected.
            if (time.getDay() != position) {
                time.setDay(position);
                onTimeChanged();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Clearing the type hides every field and makes getRule report the missing type.
        if (parent == time_event_spinner) {
            time_event = null;
            onTimeEventChanged();
        }
    }


    void onTimeEventChanged() {
        initTimePicker();
    }

    void initTimePicker() {
        // Replaces the current time on every type change, so a date picked before switching type
        // is lost; when editing, the rule's own time is used instead.
        time = new Time();
        if (ruleToEdit != null) {
            time = ruleToEdit.getTime();
        }

        textView_date_day_of_month.setOnClickListener(this);
        textView_date.setOnClickListener(this);
        textView_time.setOnClickListener(this);
        textView_time_minutes.setOnClickListener(this);

        spinner_day_of_week.setOnItemSelectedListener(this);
        spinner_day_of_week.setVisibility(View.GONE);

        // Hide everything first so that only the containers for the current type remain visible
        // afterwards.
        container_date.setVisibility(View.GONE);;
        container_date_day_of_month.setVisibility(View.GONE);;
        container_time.setVisibility(View.GONE);;
        container_time_minutes.setVisibility(View.GONE);;

        if (time_event != null) {
            if (time_event.equals(TimeRule.TIME_EVENT_SINGLE)) {
                container_date.setVisibility(View.VISIBLE);;
                container_time.setVisibility(View.VISIBLE);;
            } else if (time_event.equals(TimeRule.TIME_EVENT_HOURLY)) {
                container_time_minutes.setVisibility(View.VISIBLE);;
            } else if (time_event.equals(TimeRule.TIME_EVENT_DAILY)) {
                container_time.setVisibility(View.VISIBLE);;
            } else if (time_event.equals(TimeRule.TIME_EVENT_WEEKLY)) {
                // A day of 7 or more is not a weekday index (for example 15 left from an edited
                // monthly rule), so the first weekday is selected instead.
                if (time.getDay()<7) {
                    spinner_day_of_week.setSelection(time.getDay());
                } else {
                    spinner_day_of_week.setSelection(0);
                }
                spinner_day_of_week.setVisibility(View.VISIBLE);
                container_time.setVisibility(View.VISIBLE);;
            } else if (time_event.equals(TimeRule.TIME_EVENT_MONTHLY)) {
                container_date_day_of_month.setVisibility(View.VISIBLE);;
                container_time.setVisibility(View.VISIBLE);;
            } else if (time_event.equals(TimeRule.TIME_EVENT_YEARLY)) {
                container_date.setVisibility(View.VISIBLE);;
                container_time.setVisibility(View.VISIBLE);;
            } else if (time_event.equals(TimeRule.TIME_EVENT_WORKDAYS)) {
                container_time.setVisibility(View.VISIBLE);;
            } else if (time_event.equals(TimeRule.TIME_EVENT_WEEKENDS)) {
                container_time.setVisibility(View.VISIBLE);;
            }
        }
        // Labels are redrawn even when no type is selected, showing the values of the fresh Time.
        onTimeChanged();
    }

    void pickDate() {
        // The dialog opens on today's date rather than on the stored one.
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
        // Limits entry to whole numbers from 1 to 31, with no sign or decimal, and starts from the
        // stored day; the handler writes the result back into the shared day slot.
        NumberPickerBuilder npb = new NumberPickerBuilder()
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                .setMinNumber(new BigDecimal(1))
                .setMaxNumber(new BigDecimal(31))
                .setCurrentNumber(time.getDay())
                .setDecimalVisibility(View.GONE)
                .setPlusMinusVisibility(View.GONE)
                .setTargetFragment(this)
                .addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                    @Override
                    public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                        time.setDay(fullNumber.intValue());
                        onTimeChanged();
                    }
                })
                .setLabelText(getString(R.string.day_of_month));
        npb.show();
    }

    void pickDate_day_of_week() {
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker counts months from 0, as Calendar does, so March arrives as 2 and is stored
        // as 3.
        time.setDate(year,monthOfYear+1,dayOfMonth);
        onTimeChanged();
    }

    void pickTime() {
        // Opens at the current hour and minute in 24-hour mode.
        Calendar now = Calendar.getInstance();
        TimePickerDialog dpd = TimePickerDialog.newInstance(
                this,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND),
                true);
        dpd.show(getActivity().getFragmentManager(), "Timepickerdialog");
    }
    void pickTime_minute() {
        // Only the minute matters for hourly rules, so the handler stores hour 0 and second 0 with
        // the chosen minute; entering 45 gives 00:45:00.
        NumberPickerBuilder npb = new NumberPickerBuilder()
                .setFragmentManager(getActivity().getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                .setMinNumber(new BigDecimal(0))
                .setMaxNumber(new BigDecimal(59))
                .setCurrentNumber(time.getMinutes())
                .setDecimalVisibility(View.GONE)
                .setPlusMinusVisibility(View.GONE)
                .setTargetFragment(this)
                .addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                    @Override
                    public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                        time.setTime(0,  fullNumber.intValue(), 0);
                        onTimeChanged();
                    }
                })
                .setLabelText(getString(R.string.minutes));
        npb.show();
    }
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // Seconds from the dialog are dropped, and the time is stored with second 0.
        time.setTime(hourOfDay, minute, 0);
        onTimeChanged();
    }

    void onTimeChanged() {

        // Yearly rules show the day and month without the year; every other type, or no type,
        // shows the full date.
        if (time_event != null && time_event.equals(TimeRule.TIME_EVENT_YEARLY)) {
            textView_date.setText(time.toStringDayMonthOnly());
        } else {
            textView_date.setText(time.toStringDateOnly());
        }
        // The day-of-month label appends a dot, so day 15 reads "15.".
        textView_date_day_of_month.setText(""+time.getDay()+".");

        // Hidden labels are refreshed too, so their text is already current when a later type
        // change makes their container visible.
        textView_time.setText(""+time.toStringHourMinuteOnly());
        textView_time_minutes.setText(time.toStringMinutesOnly());

    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id so each label opens the picker that edits its part of time;
        // clicks from other ids do nothing.
        if (view.getId() == R.id.textView_date) {
            pickDate();
        } else if (view.getId() == R.id.textView_date_day_of_week) {
            pickDate_day_of_week();
        } else  if (view.getId() == R.id.textView_date_day_of_month) {
            pickDate_day_of_month();
        } else if (view.getId() == R.id.textView_time) {
            pickTime();
        } else  if (view.getId() == R.id.textView_time_minutes) {
            pickTime_minute();
        }
    }

    @Override
    public void initialize(Rule ruleToEdit) {
        // The cast throws ClassCastException for any other Rule type; the value is only read in
        // onCreateView, so this call must come first to prefill the form.
        this.ruleToEdit = (TimeRule) ruleToEdit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_make_rule_time, container, false);

        // The views are looked up before initTimeEventSpinner and initTimePicker run, because both
        // use them without null checks.
        time_event_spinner = rootView.findViewById(R.id.spinner);
        spinner_day_of_week = rootView.findViewById(R.id.spinner_day_of_week);

        textView_date = rootView.findViewById(R.id.textView_date);
        textView_date_day_of_month =  rootView.findViewById(R.id.textView_date_day_of_month);
        textView_time = rootView.findViewById(R.id.textView_time);
        textView_time_minutes =  rootView.findViewById(R.id.textView_time_minutes);

        container_date = rootView.findViewById(R.id.container_date);
        container_date_day_of_month =  rootView.findViewById(R.id.container_date_day_of_month);
        container_time = rootView.findViewById(R.id.container_time);
        container_time_minutes = rootView.findViewById(R.id.container_time_minutes);

        initTimeEventSpinner();
        initTimePicker();
        initActionButtons(rootView);
        // When editing, the rule's action is preset after initActionButtons has built the action
        // buttons.
        if (ruleToEdit != null) {
            setAction(ruleToEdit.getAction());
        }

        // init help_text
        TextView help_text = rootView.findViewById(R.id.help_text);
        help_text.setText(R.string.help_text_time_rule);
        ViewExtension.removeTextViewWhenEmpty(help_text);

        return rootView;
    }
}
