/*
 * Edits one sensor rule: a list of conditions in a RecyclerView, a time frame chosen in
 * PickTimeFrameActivity, and an action handled by the base class. initialize must run before
 * onCreateView so that the edited rule's conditions, action and time frame are loaded into the new
 * views. Otherwise the list starts with one empty condition and the always-on frame.
 * onActivityResult and setTimeFrame write into a text view that exists only after onCreateView.
 * getRule reads the adapter's condition list, the time frame and the action back out when the rule
 * is saved.
 */
package soda.com.sodasipo;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.raltalor.android.KeyboardUtils;
import me.raltalor.android.ViewExtension;

import soda.com.sodasipo.Model.Condition;
import soda.com.sodasipo.Model.Rule;
import soda.com.sodasipo.Model.SensorRule;
import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.Model.TimeFrame;
import soda.com.sodasipo.Model.ValueFactory;

/**
 * Also acts as click listener for the add button and the time frame row, telling them apart by
 * view id.
 */
public class MakeRuleSensorActivityFragment extends AbstractMakeRuleWithActionFragment implements View.OnClickListener{

    RecyclerView recyclerView;

    MakeRuleSensorRecyclerAdapter adapter;

    TextView textView_timeFrame;

    /**
     * The time frame shown in textView_timeFrame and used by getRule; it is replaced only through
     * setTimeFrame.
     */
    TimeFrame timeFrame;

    /**
     * Set by initialize; when non-null, onCreateView fills the form from it instead of from
     * defaults.
     */
    private SensorRule ruleToEdit;

    public MakeRuleSensorActivityFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks, in order, that there is a condition, a time frame and an action, and shows a
     * Snackbar for the first one missing; it returns null in every failing case. On success the
     * rule gets the adapter's own list object, so it holds whatever the condition rows wrote into
     * it.
     */
    @Override
    public Rule getRule() {
        if(adapter.getConditions().size() == 0){
            Snackbar.make(getView(),getString(R.string.error_no_condition),Snackbar.LENGTH_SHORT).show();
        }else if(timeFrame == null){
            Snackbar.make(getView(),getString(R.string.error_no_timeframe),Snackbar.LENGTH_SHORT).show();
        }else if(action != null){
            return new SensorRule(adapter.getConditions(),timeFrame,action);
        }else{
            Snackbar.make(getView(),getString(R.string.error_no_action),Snackbar.LENGTH_SHORT).show();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // After appending an empty condition, the list scrolls to its last row so the new
        // condition is in view.
        if(v.getId() == R.id.button_add){
            adapter.addCondition();
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
        // Sends the current frame as a hex string so the picker opens on it.
        if(v.getId() == R.id.timeframe_container) {
            Intent pick = new Intent(getActivity(), PickTimeFrameActivity.class);
            pick.putExtra("type", SensorRule.class.getName());
            pick.putExtra(PickTimeFrameActivity.EXTRA_TIME_FRAME, timeFrame.toHexString());
            // The request is started on the hosting activity with request code 5. onActivityResult
            // below tests only the result code, not this request code.
            getActivity().startActivityForResult(pick, 5);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picked frame is read back as a hex string from the EXTRA_TIME_FRAME extra. A
        // missing extra yields an empty string, which is still passed to TimeFrame.
        if (resultCode == PickTimeFrameActivity.RESULT_TIME_FRAME) {
            String timeframeS = data.getExtras().getString(PickTimeFrameActivity.EXTRA_TIME_FRAME, "");
            Log.v("SODA",timeframeS);
            setTimeFrame(new TimeFrame(timeframeS));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null is allowed and shows a placeholder string instead of a formatted frame.
     */
    public void setTimeFrame(TimeFrame timeFrame){
        this.timeFrame = timeFrame;
        if(timeFrame != null)
            textView_timeFrame.setText(ValueFactory.toString(getContext(),timeFrame));
        else
            textView_timeFrame.setText(getString(R.string.null_timeframe));
    }


    /**
     * Only stores the rule, which must be a SensorRule or the cast throws; the views are filled
     * later in onCreateView.
     */
    @Override
    public void initialize(Rule ruleToEdit) {
        this.ruleToEdit = (SensorRule) ruleToEdit;
    }

    /**
     * Last keyboard state seen, so the margins change only when visibility actually flips.
     */
    private boolean keyboardVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_make_rule_sensor, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerview);

        // use a linear layout manager
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        // specify an adapter
        adapter = new MakeRuleSensorRecyclerAdapter(getContext(),new ArrayList<Condition>(), ValueFactory.sharedInstance().getConnectedAndActiveDevices());
        recyclerView.setAdapter(adapter);

        // Editing starts with the rule's conditions; a new rule starts with one blank condition,
        // so the list never opens on the add placeholder.
        if(ruleToEdit != null){
            adapter.addConditions(ruleToEdit.getConditions());
        }else {
            adapter.addCondition();
        }

        RelativeLayout timeframe_container = rootView.findViewById(R.id.timeframe_container);
        timeframe_container.setOnClickListener(this);

        final View top_container = rootView.findViewById(R.id.top_container);

        final TextView help_text = rootView.findViewById(R.id.help_text);
        help_text.setText(getText(R.string.help_text_device_rule));
        ViewExtension.removeTextViewWhenEmpty(help_text);

        final Button button_add = rootView.findViewById(R.id.button_add);
        button_add.setOnClickListener(this);
        button_add.setText(getString(R.string.device_rule_add_condition));

        textView_timeFrame = rootView.findViewById(R.id.textView_timeFrame);

        KeyboardUtils.addKeyboardToggleListener(getActivity(), new KeyboardUtils.SoftKeyboardToggleListener()
        {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible)
            {

                // Toggle events can repeat the current state; comparing against the stored value
                // skips those.
                Boolean oldVisible = keyboardVisible;
                keyboardVisible = isVisible;
                if(isVisible != oldVisible) {
                    Log.d("keyboard", "keyboard visible: "+isVisible);
                    // A negative top margin equal to its height slides the top container up out of
                    // view, and a negative bottom margin hides the add button below. This leaves
                    // the screen to the condition being typed into; both margins go back to zero
                    // when the keyboard closes.
                    if(isVisible) {
                        ViewExtension.setMargins(top_container,0,-top_container.getHeight(),0,0);
                        ViewExtension.setMargins(button_add,0,0,0,-button_add.getHeight());
                    }else{
                        ViewExtension.setMargins(button_add,0,0,0,0);
                        ViewExtension.setMargins(top_container,0,0,0,0);
                    }
                }
            }
        });

        // Default frame for a new rule: TF_ALWAYS with all-zero start and end times.
        setTimeFrame(new TimeFrame(TimeFrame.TF_ALWAYS,new Time(0,0,0,0, 0, 0),new Time(0,0,0,0, 0, 0)));

        initActionButtons(rootView);

        // Runs after the default frame and after initActionButtons, so an edited rule's action and
        // frame replace the defaults.
        if(ruleToEdit != null){
            setAction(ruleToEdit.getAction());
            setTimeFrame(ruleToEdit.getTimeFrame());
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs with the view the listener holds. This removes every keyboard toggle listener
        // registered through KeyboardUtils, not only this fragment's.
        KeyboardUtils.removeAllKeyboardToggleListeners();
    }

}
