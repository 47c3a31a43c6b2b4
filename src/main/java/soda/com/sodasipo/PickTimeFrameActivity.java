package soda.com.sodasipo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.Model.TimeFrame;
import soda.com.sodasipo.Model.Value1;
import soda.com.sodasipo.Model.ValueFactory;

/**
 * Edits the time frame passed in the "com.soda.timeframe" extra (TimeFrame hex) and returns it
 * with result code 5 in the same extra.
 */
public class PickTimeFrameActivity extends PlugServiceActivity implements AdapterView.OnItemSelectedListener,
        View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    public static final int RESULT_TIME_FRAME = 5;
    public static final String EXTRA_TIME_FRAME = "com.soda.timeframe";

    /** Spinner order: 7 fixed types, then Monday to Sunday, then January to December. */
    static final Value1[] TYPES = {TimeFrame.TF_NEVER, TimeFrame.TF_ALWAYS, TimeFrame.TF_DATETIME,
            TimeFrame.TF_DATE, TimeFrame.TF_TIME, TimeFrame.TF_WORKDAYS, TimeFrame.TF_WEEKENDS,
            TimeFrame.TF_MONDAYS, TimeFrame.TF_TUESDAYS, TimeFrame.TF_WEDNESDAYS, TimeFrame.TF_THURSDAYS,
            TimeFrame.TF_FRIDAYS, TimeFrame.TF_SATURDAYS, TimeFrame.TF_SUNDAYS,
            TimeFrame.TF_JANUARY, TimeFrame.TF_FEBRUARY, TimeFrame.TF_MARCH, TimeFrame.TF_APRIL,
            TimeFrame.TF_MAY, TimeFrame.TF_JUNE, TimeFrame.TF_JULY, TimeFrame.TF_AUGUST,
            TimeFrame.TF_SEPTEMBER, TimeFrame.TF_OCTOBER, TimeFrame.TF_NOVEMBER, TimeFrame.TF_DECEMBER};

    Value1 type;
    Time start, end;
    /** Which of start and end the open date or time dialog writes to. */
    Time currentTime;

    Spinner spinner;
    TextView textView_timeFrame, textView_date0, textView_time0, textView_date1, textView_time1;
    View container_begin, container_end;

    @Override
    void serviceIsActive() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_time_frame);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.pick_time_frame_title);

        TimeFrame timeFrame = new TimeFrame(getIntent().getStringExtra(EXTRA_TIME_FRAME));
        type = timeFrame.getType();
        start = timeFrame.getStart();
        end = timeFrame.getEnd();

        spinner = findViewById(R.id.spinner);
        textView_timeFrame = findViewById(R.id.textView_timeFrame);
        textView_date0 = findViewById(R.id.textView_date0);
        textView_time0 = findViewById(R.id.textView_time0);
        textView_date1 = findViewById(R.id.textView_date1);
        textView_time1 = findViewById(R.id.textView_time1);
        container_begin = findViewById(R.id.container_begin);
        container_end = findViewById(R.id.container_end);
        textView_date0.setOnClickListener(this);
        textView_time0.setOnClickListener(this);
        textView_date1.setOnClickListener(this);
        textView_time1.setOnClickListener(this);

        List<String> names = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.pick_time_frame_types)));
        for (String day : getResources().getStringArray(R.array.days_of_week)) {
            names.add(getString(R.string.pick_time_frame_each, day));
        }
        for (int i = 0; i < 12; i++) {
            names.add(getString(R.string.pick_time_frame_in, new DateFormatSymbols().getMonths()[i]));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_singleline, names);
        spinner.setAdapter(adapter);
        spinner.setSelection(Arrays.asList(TYPES).indexOf(type));
        spinner.setOnItemSelectedListener(this);
        onTimeFrameChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        type = TYPES[position];
        onTimeFrameChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Date-time shows date and time for both ends, date only the dates, time of day, workdays,
     * weekends and a weekday only the times; never, always and a month need neither.
     */
    void onTimeFrameChanged() {
        int index = Arrays.asList(TYPES).indexOf(type);
        boolean date = type.equals(TimeFrame.TF_DATETIME) || type.equals(TimeFrame.TF_DATE);
        // TYPES 4 to 13: time of day, workdays, weekends, Monday to Sunday.
        boolean time = type.equals(TimeFrame.TF_DATETIME) || (index >= 4 && index <= 13);
        int dateVisibility = date ? View.VISIBLE : View.GONE;
        int timeVisibility = time ? View.VISIBLE : View.GONE;
        int containerVisibility = date || time ? View.VISIBLE : View.GONE;

        container_begin.setVisibility(containerVisibility);
        container_end.setVisibility(containerVisibility);
        textView_date0.setVisibility(dateVisibility);
        textView_date1.setVisibility(dateVisibility);
        textView_time0.setVisibility(timeVisibility);
        textView_time1.setVisibility(timeVisibility);

        textView_date0.setText(start.toStringDateOnly());
        textView_time0.setText(start.toStringHourMinuteOnly());
        textView_date1.setText(end.toStringDateOnly());
        textView_time1.setText(end.toStringHourMinuteOnly());
        textView_timeFrame.setText(ValueFactory.toString(this, new TimeFrame(type, start, end)));
    }

    @Override
    public void onClick(View view) {
        currentTime = (view == textView_date0 || view == textView_time0) ? start : end;
        Calendar now = Calendar.getInstance();
        if (view == textView_date0 || view == textView_date1) {
            DatePickerDialog.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), "Datepickerdialog");
        } else {
            TimePickerDialog.newInstance(this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                    0, true).show(getFragmentManager(), "Timepickerdialog");
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The dialog's months start at 0, Time's at 1.
        currentTime.setDate(year, monthOfYear + 1, dayOfMonth);
        onTimeFrameChanged();
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        currentTime.setTime(hourOfDay, minute, 0);
        onTimeFrameChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            Intent intent = new Intent().putExtra(EXTRA_TIME_FRAME, new TimeFrame(type, start, end).toHexString());
            setResult(RESULT_TIME_FRAME, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
