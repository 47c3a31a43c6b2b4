/*
 * Base for rule-editing fragments: initialize loads a Rule, and getRule returns the edited one.
 */
package soda.com.sodasipo;

import android.support.v4.app.Fragment;

import soda.com.sodasipo.Model.Rule;

public abstract class AbstractMakeRuleFragment extends Fragment {
    public abstract void initialize(Rule rule);
    public abstract Rule getRule();
}
