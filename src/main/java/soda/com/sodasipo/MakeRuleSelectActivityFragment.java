/*
 * Shows four rule-type tiles and, on a tap, tells the hosting MakeRuleActivity which rule class to
 * build by passing its class name. The sensor and average tiles first check the number of
 * connected, active devices and show a Snackbar when there are too few. The presence tile offers
 * to edit the existing presence rule instead of starting a second one.
 */
package soda.com.sodasipo;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import me.raltalor.android.ViewExtension;

import soda.com.sodasipo.Model.AverageRule;
import soda.com.sodasipo.Model.PresenceRule;
import soda.com.sodasipo.Model.SensorRule;
import soda.com.sodasipo.Model.TimeRule;
import soda.com.sodasipo.Model.ValueFactory;

public class MakeRuleSelectActivityFragment extends Fragment implements View.OnClickListener {

    /**
     * Casts the host activity, so it throws ClassCastException when the fragment sits in any other
     * activity.
     */
    private MakeRuleActivity getMakeRuleActivity() {
        return (MakeRuleActivity) getActivity();
    }

    @Override
    public void onClick(View v) {

        // Counted once per tap, before the tile is identified; the time and presence tiles ignore
        // it.
        int devicesConnected = ValueFactory.sharedInstance().getConnectedAndActiveDevices().size();

        if(v.getId() == R.id.layout_sensor) {
            if (devicesConnected > 0) {
                getMakeRuleActivity().setRuletype(SensorRule.class.getName());
            } else { // error message
                Snackbar.make(getView(), getString(R.string.error_no_devices), Snackbar.LENGTH_SHORT).show();
            }
        }

        if(v.getId() == R.id.layout_average) {
            // An average rule requires at least two devices; with one or none the average-specific
            // error is shown.
            if (devicesConnected > 1) {
                getMakeRuleActivity().setRuletype(AverageRule.class.getName());
            } else { // error message
                Snackbar.make(getView(), getString(R.string.error_no_devices_average), Snackbar.LENGTH_SHORT).show();
            }
        }

        if(v.getId() == R.id.layout_time) {
            getMakeRuleActivity().setRuletype(TimeRule.class.getName());
        }

        if(v.getId() == R.id.layout_presence) {

            // only one presence rule is allowed; offer to edit the existing one
            if (getActivity() instanceof MakeRuleActivity) {
                final MakeRuleActivity activity = (MakeRuleActivity) getActivity();

                // A presence rule already exists: Yes opens it for editing, No does nothing, and
                // neither path sets a new rule type.
                if (activity.getPresenceRule() != null) {

                    ViewExtension.YesNoDialogCallbacks callbacks = new ViewExtension.YesNoDialogCallbacks() {
                        @Override
                        public void onYes() {
                            activity.editRule(activity.getPresenceRule());
                        }

                        @Override
                        public void onNo() {
                        }
                    };

                    ViewExtension.showYesNoDialog(getContext(), getString(R.string.presence_rule),
                            getString(R.string.presence_rule_limit_violation), callbacks);

                    // Returning keeps the code below from starting a second presence rule.
                    return;
                }

            }

            // Reached when no presence rule exists yet.
            getMakeRuleActivity().setRuletype(PresenceRule.class.getName());
        }

    }

    /**
     * Each tile uses this fragment as its click listener, and onClick tells the tiles apart by
     * view id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_make_rule_select_type, container, false);
        RelativeLayout layout_sensor = rootView.findViewById(R.id.layout_sensor);
        RelativeLayout layout_average = rootView.findViewById(R.id.layout_average);
        RelativeLayout layout_time = rootView.findViewById(R.id.layout_time);
        RelativeLayout layout_presence = rootView.findViewById(R.id.layout_presence);
        layout_sensor.setOnClickListener(this);
        layout_average.setOnClickListener(this);
        layout_time.setOnClickListener(this);
        layout_presence.setOnClickListener(this);
        return rootView;

    }
}
