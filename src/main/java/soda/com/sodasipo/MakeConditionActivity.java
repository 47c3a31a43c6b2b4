/*
 * Hosts a single content fragment below a toolbar whose title comes from resources. On first
 * creation it adds a MakeRulePresenceActivityFragment into fragment_container under the tag
 * MakeConditionActivityFragment. When the activity is re-created, the fragment manager has already
 * restored a fragment under that tag, so no second one is added.
 */
package soda.com.sodasipo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

public class MakeConditionActivity extends PlugServiceActivity {

    @Override
    void serviceIsActive() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_make_condition);

        setTitle(getString(R.string.make_condition_activity_title));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentByTag("MakeConditionActivityFragment");
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = new MakeRulePresenceActivityFragment();
            ft.add(R.id.fragment_container, fragment,"MakeConditionActivityFragment");
            ft.commit();
        }
    }
}
