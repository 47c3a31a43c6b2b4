/*
 * Adds a four-way action picker to rule-editing fragments. Each of four buttons selects one Action
 * type, and the chosen Action is kept in action and shown highlighted while the other buttons are
 * dimmed. initActionButtons must run before setAction, since setAction uses the button fields.
 */
package soda.com.sodasipo;

import android.view.View;
import android.widget.Button;

import soda.com.sodasipo.Model.Action;

public abstract class AbstractMakeRuleWithActionFragment extends AbstractMakeRuleFragment {

    protected Action action;
    Button button_action_set;
    Button button_action_release;
    Button button_action_alarm;
    Button button_action_alarm_toggle;

    /**
     * Finds the four buttons in rootView, wires each one to its action type, and starts with SET
     * selected, so action holds a value as soon as setup ends.
     */
    void initActionButtons(View rootView) {
        button_action_set = rootView.findViewById(R.id.button_action_set);
        button_action_release = rootView.findViewById(R.id.button_action_release);
        button_action_alarm = rootView.findViewById(R.id.button_action_alarm);
        button_action_alarm_toggle = rootView.findViewById(R.id.button_action_alarm_toggle);

        button_action_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAction(new Action(Action.SET));
            }
        });
        button_action_release.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAction(new Action(Action.RELEASE));
            }
        });
        button_action_alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAction(new Action(Action.ALARM));
            }
        });
        button_action_alarm_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAction(new Action(Action.ALARM_TOGGLE));
            }
        });

        setAction(new Action(Action.SET));
    }

    /**
     * Every call first resets all four buttons to 0 px height and 25% opacity. It then raises only
     * the matching button to full opacity and 2 px.
     */
    void setAction(Action action) {
        this.action = action;

        button_action_alarm.setHeight(0);
        button_action_alarm_toggle.setHeight(0);
        button_action_set.setHeight(0);
        button_action_release.setHeight(0);
        button_action_alarm.setAlpha(0.25f);
        button_action_alarm_toggle.setAlpha(0.25f);
        button_action_set.setAlpha(0.25f);
        button_action_release.setAlpha(0.25f);

        // The field is already assigned above, so a null action or null type still replaces the
        // previous choice and leaves all four buttons dimmed.
        if (action == null || action.getType() == null) return;

        if (this.action.getType().equals(Action.ALARM)) {
            button_action_alarm.setAlpha(1.0f);
            button_action_alarm.setHeight(2);
        } else if (this.action.getType().equals(Action.ALARM_TOGGLE)) {
            button_action_alarm_toggle.setAlpha(1.0f);
            button_action_alarm_toggle.setHeight(2);
        } else if (this.action.getType().equals(Action.SET)) {
            button_action_set.setAlpha(1.0f);
            button_action_set.setHeight(2);
        } else if (this.action.getType().equals(Action.RELEASE)) {
            button_action_release.setAlpha(1.0f);
            button_action_release.setHeight(2);
        }
    }
}
