/*
 * Hosts one rule editor at a time inside R.id.fragment_container and returns the finished rule to
 * the caller. An editor is chosen either from a rule decoded from the "com.soda.rule" extra
 * (editRule) or from a rule type class name (setRuletype). With no type set, a selection fragment
 * is shown instead. The field fragment always points at the current editor, and ruletype drives
 * the save menu, the back handling and what is restored after recreation. resultCode comes from
 * the launching intent and serves both as a mode flag and as the code passed to setResult when the
 * rule is saved.
 */
package soda.com.sodasipo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import me.raltalor.android.ActivityExtension;

import soda.com.sodasipo.Model.AverageRule;
import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.PresenceRule;
import soda.com.sodasipo.Model.Rule;
import soda.com.sodasipo.Model.SensorRule;
import soda.com.sodasipo.Model.TimeRule;
import soda.com.sodasipo.Model.ValueFactory;

public class MakeRuleActivity extends PlugServiceActivity {

    /**
     * Used both as the incoming "resultCode" extra and as the outgoing result code. The caller can
     * therefore tell a new rule from an edited one by the code it receives.
     */
    public final static int MakeRuleActivityResult_NewRule = 1;
    public final static int MakeRuleActivityResult_EditRule = 2;

    /**
     * Editor fragment assigned by editRule or setRuletype, and null until one of them picks a
     * type. Saving asks it for the rule, and onActivityResult forwards results to it.
     */
    AbstractMakeRuleFragment fragment;
    /**
     * Defaults to 0 when the intent carries no "resultCode" extra. With 0, neither branch of the
     * back dialog's Yes handler runs, so the dialog simply closes.
     */
    private int resultCode = 0;

    @Override
    public void onBackPressed() {
        // With no type chosen, the selection fragment is showing, so back behaves normally without
        // asking for confirmation.
        if (getRuletype() == null || getRuletype().length() == 0) {
            super.onBackPressed();
            return;
        }

        // create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.make_rule_activity_back_dialog_tile);
        builder.setMessage(R.string.make_rule_activity_back_dialog_message);

        // add the buttons
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // In new-rule mode, clearing the type takes setRuletype's fallback branch, which
                // swaps the selection fragment back in and keeps the activity open. In edit mode
                // the activity finishes without calling setResult.
                if (resultCode == MakeRuleActivityResult_NewRule) {
                    setRuletype(null);
                }
                else if (resultCode == MakeRuleActivityResult_EditRule) {
                    finish();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        // Tapping outside or pressing back dismisses the dialog with no action, the same as the
        // cancel button.
        builder.setCancelable(true);

        // create and show the alert dialog
        builder.show();
    }

    /**
     * Fully qualified class name of the rule type being edited, or null while the selection list
     * is shown. It is saved in onSaveInstanceState under "com.soda.ruletype".
     */
    private String ruletype = null;

    @Override
    void serviceIsActive() {
    }

    /**
     * Shows a multi-choice dialog over devices with the entries in selectedDevices pre-checked,
     * matched by List.contains. Edits go to a copy, so the caller's list is never changed. Entries
     * of selectedDevices that are not in devices stay in the copy. Example: devices [A,B,C] and
     * selected [B] give checks [false,true,false]; checking C then OK passes [B,C] to
     * onDevicesPicked, while Cancel calls onCancel.
     */
    static void pickDevices(Activity parent, int title, final List<Device> devices, List<Device> selectedDevices, final PickDevicesCallback callback) {

        final List<Device> mSelectedItems = new ArrayList<>(selectedDevices);
        boolean[] selections = new boolean[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);

            if (selectedDevices.contains(device)) {
                selections[i] = true;
            } else {
                selections[i] = false;
            }
        }

        ArrayList<CharSequence> titlesList = new ArrayList<>();
        for (Device d : devices) {
            titlesList.add(d.getName());
        }

        // The titles keep the order of devices, so the index which in the click listener maps
        // straight back to devices.get(which).
        CharSequence[] titles = titlesList.toArray(new CharSequence[titlesList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder
                .setTitle(title)
                .setMultiChoiceItems(titles, selections, new DialogInterface.OnMultiChoiceClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Checks and unchecks alternate per item, so an item is only
                                // re-added after it was removed, and the copy holds at most one
                                // entry per toggled device.
                                if(isChecked){
                                    // If the user checked the item, add it to the selected items
                                    mSelectedItems.add(devices.get(which));
                                } else if (mSelectedItems.contains(devices.get(which))) {
                                    // Else, if the item is already in the array, remove it
                                    mSelectedItems.remove(devices.get(which));
                                }
                            }
                        })
                .setPositiveButton(R.string.ok, new DialogInterface
                        .OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDevicesPicked(mSelectedItems);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface
                        .OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Receives the outcome of pickDevices. onDevicesPicked gets the edited copy, and onCancel
     * fires only from the cancel button.
     */
    interface PickDevicesCallback {
        void onDevicesPicked(List<Device> selectedDevices);
        void onCancel();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false hides the menu, so Save appears only once a type is set. editRule and
        // setRuletype call invalidateOptionsMenu so this re-runs after the type changes.
        boolean visible = false;
        if (getRuletype() != null)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_save, menu);
            visible = true;
        }

        return visible;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_save) {

            // make the rule response
            if (fragment != null) {
                // If the editor returns null, nothing happens and the activity stays open.
                Rule rule = fragment.getRule();
                if (rule != null) {
                    // The hex form goes under the same "com.soda.rule" key that onCreate decodes
                    // with ValueFactory.from. A returned rule can therefore be passed back in for
                    // editing.
                    Intent intent = new Intent().putExtra("com.soda.rule", rule.toHexString());
                    setResult(resultCode, intent);
                    finish();
                }
            }
        }

        // Runs even after finish(); for ids other than action_save it is the only handling.
        return super.onOptionsItemSelected(item);
    }

    public String getRuletype() {
        return ruletype;
    }

    /**
     * Chooses the editor by the rule's runtime class. A fragment already present under the tag, as
     * after recreation, is reused; otherwise the container is replaced without animations. The
     * title uses the edit variant only when resultCode is EditRule. Any other Rule subclass
     * finishes the activity before ruletype or the editor is touched.
     */
    public void editRule(Rule rule) {

        if (rule instanceof TimeRule) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment=fm.findFragmentByTag("MakeRuleTimeActivityFragment");

            if (resultCode == MakeRuleActivityResult_EditRule) {
                setTitle(R.string.make_rule_activity_title_time_rule_edit);
            }
            else {
                setTitle(R.string.make_rule_activity_title_time_rule);
            }

            if (fragment==null)
            {
                FragmentTransaction ft = fm.beginTransaction();
                fragment = new MakeRuleTimeActivityFragment();
                ft.replace(R.id.fragment_container, fragment, "MakeRuleTimeActivityFragment");
                ft.commit();
            }

            this.fragment = (AbstractMakeRuleFragment)fragment;
        }
        else if (rule instanceof SensorRule) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment=fm.findFragmentByTag("MakeRuleSensorActivityFragment");

            if (resultCode == MakeRuleActivityResult_EditRule) {
                setTitle(R.string.make_rule_activity_title_device_rule_edit);
            }
            else {
                setTitle(R.string.make_rule_activity_title_device_rule);
            }

            if (fragment==null)
            {
                FragmentTransaction ft = fm.beginTransaction();
                fragment = new MakeRuleSensorActivityFragment();
                ft.replace(R.id.fragment_container, fragment, "MakeRuleSensorActivityFragment");
                ft.commit();
            }

            this.fragment = (AbstractMakeRuleFragment)fragment;
        }
        else if (rule instanceof AverageRule) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment=fm.findFragmentByTag("MakeRuleAverageActivityFragment");

            if (resultCode == MakeRuleActivityResult_EditRule) {
                setTitle(R.string.make_rule_activity_title_average_rule_edit);
            }
            else {
                setTitle(R.string.make_rule_activity_title_average_rule);
            }

            if (fragment==null)
            {
                FragmentTransaction ft = fm.beginTransaction();
                fragment = new MakeRuleAverageActivityFragment();
                ft.replace(R.id.fragment_container, fragment, "MakeRuleAverageActivityFragment");
                ft.commit();
            }

            this.fragment = (AbstractMakeRuleFragment)fragment;
        }
        else if (rule instanceof PresenceRule) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment=fm.findFragmentByTag("MakeRulePresenceActivityFragment");

            // Reference equality: only the very object held in presenceRule, as handed out by
            // getPresenceRule, switches the activity into edit mode. The menu is refreshed so it
            // reflects the new mode.
            if (rule == presenceRule) {
                resultCode = MakeRuleActivityResult_EditRule;
                invalidateOptionsMenu();
            }

            if (resultCode == MakeRuleActivityResult_EditRule) {
                setTitle(R.string.make_rule_activity_title_presence_rule_edit);
            }
            else {
                setTitle(R.string.make_rule_activity_title_presence_rule);
            }

            if (fragment==null)
            {
                FragmentTransaction ft = fm.beginTransaction();
                fragment = new MakeRulePresenceActivityFragment();
                ft.replace(R.id.fragment_container, fragment, "MakeRulePresenceActivityFragment");
                ft.commit();
            }

            this.fragment = (AbstractMakeRuleFragment)fragment;
        }
        else {
            finish();
            return;
        }

        // Recording the class name lets setRuletype match the same branch when the activity is
        // recreated.
        ruletype = rule.getClass().getName();
        // Each branch declares its own local named fragment, so at this point the name refers to
        // the field just assigned.
        fragment.initialize(rule);
    }

    /**
     * Shows the editor for the given class name with custom transition animations, using the
     * new-rule titles only. A null or unmatched name, including one cleared by the back dialog,
     * shows the selection fragment and the generic title. The menu is invalidated in every case.
     */
    public void setRuletype(String ruletype) {
        this.ruletype = ruletype;

        // Calling equals on the constant keeps a null ruletype from throwing and sends it to the
        // fallback branch.
        if (TimeRule.class.getName().equals(ruletype)) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment=fm.findFragmentByTag("MakeRuleTimeActivityFragment");

            setTitle(R.string.make_rule_activity_title_time_rule);

            if (fragment==null)
            {
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragment = new MakeRuleTimeActivityFragment();
                ft.replace(R.id.fragment_container, fragment, "MakeRuleTimeActivityFragment");
                ft.commit();
            }

            this.fragment = (AbstractMakeRuleFragment)fragment;
        }
        else if (SensorRule.class.getName().equals(ruletype)) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment=fm.findFragmentByTag("MakeRuleSensorActivityFragment");

            setTitle(R.string.make_rule_activity_title_device_rule);

            if (fragment==null)
            {
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragment = new MakeRuleSensorActivityFragment();
                ft.replace(R.id.fragment_container, fragment, "MakeRuleSensorActivityFragment");
                ft.commit();
            }

            this.fragment = (AbstractMakeRuleFragment)fragment;
        }
        else if (AverageRule.class.getName().equals(ruletype)) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment=fm.findFragmentByTag("MakeRuleAverageActivityFragment");

            setTitle(R.string.make_rule_activity_title_average_rule);

            if (fragment==null)
            {
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragment = new MakeRuleAverageActivityFragment();
                ft.replace(R.id.fragment_container, fragment, "MakeRuleAverageActivityFragment");
                ft.commit();
            }

            this.fragment = (AbstractMakeRuleFragment)fragment;
        }
        else if (PresenceRule.class.getName().equals(ruletype)) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment=fm.findFragmentByTag("MakeRulePresenceActivityFragment");

            setTitle(R.string.make_rule_activity_title_presence_rule);

            if (fragment==null)
            {
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragment = new MakeRulePresenceActivityFragment();
                ft.replace(R.id.fragment_container, fragment, "MakeRulePresenceActivityFragment");
                ft.commit();
            }

            this.fragment = (AbstractMakeRuleFragment)fragment;
        }
        else {

            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("MakeRuleSelectActivityFragment");

            // A selection fragment that is already attached is kept rather than replaced. After an
            // editor has replaced it, the lookup finds nothing and a fresh one is added.
            if (fragment == null) {
                FragmentTransaction ft = fm.beginTransaction();
                Fragment newFragment = new MakeRuleSelectActivityFragment();
                ft.replace(R.id.fragment_container, newFragment, "MakeRuleSelectActivityFragment");
                ft.commit();
            }

            setTitle(R.string.make_rule_activity_title);
        }

        invalidateOptionsMenu();
    }

    /**
     * Set in onCreate from the "com.soda.presenceRule" extra, and only when no rule to edit was
     * given and the decoded value is a PresenceRule.
     */
    private PresenceRule presenceRule = null;

    public PresenceRule getPresenceRule() {
        return presenceRule;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_make_rule);
        setTitle(getString(R.string.make_rule_activity_title));

        ActivityExtension.setCustomToolbar(this, R.id.toolbar);

        // The mode is read before decoding, because editRule picks its titles from resultCode.
        resultCode = getIntent().getIntExtra("resultCode", 0);
        String ruleString = getIntent().getStringExtra("com.soda.rule");
        // A decodable rule enters edit mode and returns early, so the presence extra and any saved
        // ruletype are ignored. If decoding yields null, it falls through to the new-rule path.
        if (ruleString != null && ruleString.length() > 0) {
            Rule rule = ValueFactory.from(ruleString);
            if (rule != null) {
                editRule(rule);
                return;
            }
        }

        String presenceRuleString = getIntent().getStringExtra("com.soda.presenceRule");
        if (presenceRuleString != null && presenceRuleString.length() > 0) {
            Rule rule = ValueFactory.from(presenceRuleString);
            if (rule != null && rule instanceof PresenceRule) {
                presenceRule = (PresenceRule) rule;
            }
        }

        // A recreated activity keeps the type chosen for the new rule, and its restored fragment.
        setRuletype(savedInstanceState != null ? savedInstanceState.getString("com.soda.ruletype") : null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the type is saved. In edit mode onCreate decodes the intent extra again rather than
        // reading this value.
        outState.putString("com.soda.ruletype", ruletype);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Results of activities started on behalf of the current editor are handed to it before
        // the framework's own handling runs.
        fragment.onActivityResult(requestCode, resultCode, intent);

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
