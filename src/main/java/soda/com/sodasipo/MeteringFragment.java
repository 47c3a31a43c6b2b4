/*
 * Shows live power and energy readings from the plug service, polling both once per second.
 * serviceIsActive starts refresh, which requests both values and posts itself again after 1000 ms
 * while shouldAutoRefresh is true. onPause clears the flag and drops pending posts, and onResume
 * sets it again.
 */
package soda.com.sodasipo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import soda.com.sodasipo.Model.MeteringEnergy;
import soda.com.sodasipo.Model.MeteringPower;
import soda.com.sodasipo.Model.ValueFactory;

public class MeteringFragment extends PlugServiceActivityFragment {

    TextView textView_metering_power_value;
    TextView textView_metering_energy_value;

    /**
     * Checked on each tick; once false, the chain ends after the current round.
     */
    Boolean shouldAutoRefresh = true;

    /**
     * Created without a Looper argument, so it posts to the thread that constructed the fragment.
     */
    private Handler refreshHandler = new Handler();

    @Override
    void serviceIsActive() {
        refresh();
    }

    private void refresh() {
        // Without a service the chain ends without rescheduling, and only a later serviceIsActive
        // call restarts it.
        if (getService() != null) {
            getMeteringPower();
            getMeteringEnergy();
            if (shouldAutoRefresh) {
                refreshHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() { refresh(); }
                }, 1000);
            }
        }
    }

    private void getMeteringPower() {
        // Progress is shown per request and hidden in that request's answer callback, which also
        // writes the formatted value.
        showProgress();
        getService().getMeteringPower(new PlugService.ObjectCallback<MeteringPower>() {
            @Override
            public void onAnswer(MeteringPower data) {
                textView_metering_power_value.setText(ValueFactory.toString(getContext(),data));
                hideProgress();
            }
        });
    }

    private void getMeteringEnergy() {
        showProgress();
        getService().getMeteringEnergy(new PlugService.ObjectCallback<MeteringEnergy>() {
            @Override
            public void onAnswer(MeteringEnergy data) {
                textView_metering_energy_value.setText(ValueFactory.toString(getContext(),data));
                hideProgress();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_metering, container, false);

        textView_metering_power_value = rootView.findViewById(R.id.textView_metering_power_value);
        textView_metering_energy_value = rootView.findViewById(R.id.textView_metering_energy_value);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops rescheduling and drops the tick already posted.
        shouldAutoRefresh = false;
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        // Set before super.onResume, whose serviceIsActive starts polling again.
        shouldAutoRefresh = true;
        super.onResume();
    }


}
