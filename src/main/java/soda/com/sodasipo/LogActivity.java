package soda.com.sodasipo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

import soda.com.sodasipo.Model.PhysicalDevice;
import soda.com.sodasipo.Model.ValueFactory;

/**
 * The log (LogFragment) and its cache (LogCacheFragment). Started with a plug's PhysicalDevice
 * extras (PhysicalDevice.toIntent) it is offline: the cache of that paired plug comes first.
 */
public class LogActivity extends PlugServiceActivity {
    LogFragment fragment;
    LogCacheFragment cacheFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setTitle(R.string.log_activity_title);

        if (getIntent().hasExtra(PhysicalDevice.INTENT_PHYSICAL_DEVICE_ADRESS)) {
            // The stored paired plug carries the devices it had.
            PhysicalDevice plug = new PhysicalDevice(getIntent());
            List<PhysicalDevice> paired = ValueFactory.sharedInstance().getPairedDevices(this);
            int index = paired.indexOf(plug);
            if (index >= 0) {
                plug = paired.get(index);
            }
            ValueFactory.sharedInstance().setCurrentPhysicalDevice(plug);
            showLogCacheFragment(false).initialize(plug);
        } else {
            showLogFragment(false);
        }
    }

    @Override
    void serviceIsActive() {
        PlugServiceActivityFragment shown = (PlugServiceActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (shown != null && shown.isResumed()) {
            shown.serviceIsActive();
        }
    }

    /**
     * animated: shown over the other screen, which back returns to. When that other screen is
     * underneath already, it pops back to the one asked for instead.
     */
    public LogFragment showLogFragment(boolean animated) {
        if (!popBack()) {
            fragment = new LogFragment();
            show(fragment, animated);
        }
        return fragment;
    }

    public LogCacheFragment showLogCacheFragment(boolean animated) {
        if (!popBack()) {
            cacheFragment = new LogCacheFragment();
            show(cacheFragment, animated);
        }
        return cacheFragment;
    }

    /**
     * With a screen stacked, the one underneath is always the other of the two.
     */
    private boolean popBack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        fm.popBackStack();
        return true;
    }

    private void show(Fragment shown, boolean animated) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animated) {
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            ft.addToBackStack(null);
        }
        ft.replace(R.id.fragment_container, shown).commit();
    }
}
