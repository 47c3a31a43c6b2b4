package soda.com.sodasipo;

import android.os.Bundle;

import me.raltalor.android.ActivityExtension;
import soda.com.sodasipo.Model.ValueFactory;

/**
 * Menu of the connected plug (PlugFragment).
 */
public class PlugActivity extends PlugServiceActivity {
    /**
     * Boolean extra: the plug was just added, so PlugFragment asks for its name.
     */
    public static final String EXTRA_NEW_PLUG = "com.soda.newPlug";

    PlugFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);

        fragment = (PlugFragment) ActivityExtension.presentFragment(this, R.id.fragment_container, PlugFragment.class);
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_NEW_PLUG, false)) {
            fragment.showRenameDialog(ValueFactory.sharedInstance().getCurrentPhysicalDevice());
        }
    }

    @Override
    void serviceIsActive() {
        if (fragment.isResumed()) {
            fragment.serviceIsActive();
        }
    }

    public void showActivity(Class c) {
        ActivityExtension.presentActivity(this, c);
    }

    /**
     * The plug answers the disconnect command and then drops the link.
     */
    public void finishAndDisconnect() {
        mBluetoothLeService.sendDisconnect(new PlugService.Callback() {
            @Override
            public void onAnswer(String data) {
            }
        });
        finish();
    }
}
