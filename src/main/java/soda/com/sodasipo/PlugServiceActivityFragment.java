/*
 * Gives fragments the PlugService held by their host activity and forwards progress display to it;
 * each helper returns null or does nothing when the host is not a PlugServiceActivity.
 */
package soda.com.sodasipo;

import android.support.v4.app.Fragment;

/**
 * Base class for fragments that communicate with PlugService.
 * The parent Activity must extend PlugServiceActivity
 */

public abstract class PlugServiceActivityFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // serviceIsActive runs on resume only if the host already holds a connected service;
        // before the binding completes it is skipped here.
        if (getService() != null) {
            serviceIsActive();
        }
    }

    abstract void serviceIsActive();

    protected PlugService getService() {
        PlugService retVal = null;
        if (this.getActivity() instanceof PlugServiceActivity) {
            PlugServiceActivity activity = (PlugServiceActivity) getActivity();
            retVal = activity.mBluetoothLeService;
        }
        return retVal;
    }

    public void showProgress() {
        if (this.getActivity() instanceof PlugServiceActivity) {
            PlugServiceActivity activity = (PlugServiceActivity) getActivity();
            activity.showProgress();
        }
    }

    public void hideProgress() {
        if (this.getActivity() instanceof PlugServiceActivity) {
            PlugServiceActivity activity = (PlugServiceActivity) getActivity();
            activity.hideProgress();
        }
    }
}
