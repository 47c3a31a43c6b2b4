/*
 * Hosts MeteringFragment, presented through ActivityExtension into the fragment container, and
 * forwards serviceIsActive to it only while the fragment is resumed.
 */
package soda.com.sodasipo;

import android.os.Bundle;

import me.raltalor.android.ActivityExtension;

/**
 * The plug's power and energy (MeteringFragment).
 */
public class MeteringActivity extends PlugServiceActivity {
    MeteringFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setTitle(R.string.metering_activity_title);

        fragment = (MeteringFragment) ActivityExtension.presentFragment(this, R.id.fragment_container, MeteringFragment.class);
    }

    @Override
    void serviceIsActive() {
        if (fragment.isResumed()) {
            fragment.serviceIsActive();
        }
    }
}
