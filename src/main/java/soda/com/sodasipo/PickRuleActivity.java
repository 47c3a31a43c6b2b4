/*
 * Hosts PickRuleActivityFragment in the shared fragment container and passes two things on to it.
 * The service-ready callback is forwarded only while the fragment is resumed, and every activity
 * result is forwarded after the superclass has handled it.
 */
package soda.com.sodasipo;

import android.content.Intent;
import android.os.Bundle;

import me.raltalor.android.ActivityExtension;

/**
 * The plug's rules (PickRuleActivityFragment).
 */
public class PickRuleActivity extends PlugServiceActivity {
    PickRuleActivityFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setTitle(R.string.rules_activity_title);

        // Kept so the callbacks below can reach the fragment.
        fragment = (PickRuleActivityFragment) ActivityExtension.presentFragment(this, R.id.fragment_container, PickRuleActivityFragment.class);
    }

    @Override
    void serviceIsActive() {
        // A fragment that is paused or not yet resumed misses this call, and nothing here repeats
        // it later.
        if (fragment.isResumed()) {
            fragment.serviceIsActive();
        }
    }

    /**
     * The fragment starts MakeRuleActivity through this activity, so the rule comes back here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
