/*
 * Shows the saved rules in a list and lets the user delete, edit or add them, keeping the list in
 * step with the plug service. On the service-ready callback it loads the connected devices, then
 * the rules, and builds the adapter; later reloads reuse that adapter through setData. Edit and
 * add open MakeRuleActivity, and onActivityResult writes the returned rule back through nested
 * service callbacks, each step starting only after the previous one answers. The data list is
 * shared with the adapter and changed in place. ruleToEditId and ignoreNextServiceIsActive carry
 * state from launching MakeRuleActivity to handling its result.
 */
package soda.com.sodasipo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.PresenceRule;
import soda.com.sodasipo.Model.Rule;
import soda.com.sodasipo.Model.Value2;
import soda.com.sodasipo.Model.Value4;
import soda.com.sodasipo.Model.ValueFactory;

public class PickRuleActivityFragment extends PlugServiceActivityFragment implements View.OnClickListener {

    /**
     * Static, so one single-thread scheduler serves every instance of this fragment; here it only
     * delays the scroll after a rule is created.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Read by editIndex and by the edit-result delete; edit sets it to the chosen rule's id, and
     * the add button sets it to the presence rule's id when one exists.
     */
    private Value4 ruleToEditId;
    /**
     * Last PresenceRule seen in the latest rule list, or null; its hex form is handed to
     * MakeRuleActivity when adding a rule.
     */
    private PresenceRule presenceRule = null;
    /**
     * Set when MakeRuleActivity is launched so the next serviceIsActive call skips reloading
     * devices and rules; that skipped call clears it again.
     */
    private boolean ignoreNextServiceIsActive = false;

    /**
     * The adapter is built over this very list, so it is cleared and refilled in place and never
     * reassigned; a new list would leave the adapter showing stale rows.
     */
    public List<Rule> data;
    PickRuleRecyclerAdapter adapter;
    RecyclerView recyclerView;

    public PickRuleActivityFragment()
    {
        data = new ArrayList<>();
    }

    /**
     * adapter must already exist (it is created in serviceIsActive), since the UI runnable calls
     * notifyDataSetChanged on it. The refresh goes through runOnUiThread, so this works from
     * whichever thread the service callback uses.
     */
    private void setData(List<Rule> data)
    {
        Log.v("Rules","SetData");
        presenceRule = null;

        // Later presence rules overwrite earlier ones, so the last one in the list wins; a list
        // without one leaves presenceRule null.
        for(Rule r : data) {
            if(r instanceof PresenceRule) {
                presenceRule = (PresenceRule)r;
            }
        }

        this.data.clear();
        this.data.addAll(data);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
                hideProgress();
            }
        });
    }

    /**
     * scrollDown is a Boolean that is auto-unboxed in the if below, so passing null would throw a
     * NullPointerException.
     */
    private void setData(List<Rule> data, final Boolean scrollDown)
    {
        Log.v("Rules","SetData");
        presenceRule = null;

        for(Rule r : data) {
            if(r instanceof PresenceRule) {
                presenceRule = (PresenceRule)r;
            }
        }

        this.data.clear();
        this.data.addAll(data);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();

                if(scrollDown) {
                    // The scroll waits 500 ms on the worker thread, which gives the list time to
                    // lay out the new rows, then hops back to the UI thread; with 6 rules it
                    // scrolls to position 5, the newest.
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // The screen may have been left meanwhile; then there is nothing to scroll.
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                                }
                            });
                        }
                    };

                    worker.schedule(task, 500, TimeUnit.MILLISECONDS);
                }

                hideProgress();
            }
        });
    }

    /**
     * Yes deletes through the service, which answers with the remaining rules that go straight to
     * setData; No only closes the dialog.
     */
    private void showDeleteDialog(final Value4 id)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case AlertDialog.BUTTON_POSITIVE:

                        showProgress();
                        getService().deleteRuleWithId(id, new PlugService.ObjectCallback<List<Rule>>() {
                            @Override public void onAnswer(List<Rule> data) {
                                setData(data);
                            }
                        });

                        break;

                    case AlertDialog.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.sure)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Devices are loaded and stored in ValueFactory before the rules are fetched, because the new
     * adapter takes its device list from ValueFactory.
     */
    @Override void serviceIsActive()
    {
        if(this.ignoreNextServiceIsActive) {
            this.ignoreNextServiceIsActive = false;
        } else {
            showProgress();
            getService().getDevices(new PlugService.ObjectCallback<List<Device>>() {
                @Override public void onAnswer(List<Device> data) {

                    ValueFactory.sharedInstance().setConnectedDevices(data, getContext());

                    getService().getRules(new PlugService.ObjectCallback<List<Rule>>() {
                        @Override
                        public void onAnswer(List<Rule> data) {

                            PickRuleActivityFragment.this.data.clear();
                            PickRuleActivityFragment.this.data.addAll(data);

                            // Unlike setData, presenceRule is not reset to null first, so an
                            // earlier value stays when this list holds no presence rule.
                            for(Rule r : data) {
                                if(r instanceof PresenceRule) {
                                    presenceRule = (PresenceRule)r;
                                }
                            }

                            adapter = new PickRuleRecyclerAdapter(getContext(), PickRuleActivityFragment.this.data, ValueFactory.sharedInstance().getConnectedDevices(), new PickRuleRecyclerAdapter.Callbacks() {
                                @Override
                                public void deleteRuleWithId(final Value4 id) {

                                    showDeleteDialog(id);
                                }

                                @Override
                                public void editRule(final Rule rule) {

                                    // Kept so that onActivityResult can look up the old rule's
                                    // order and delete the old rule before saving the edited one.
                                    ruleToEditId = rule.getId();

                                    Intent intent = new Intent(getActivity(), MakeRuleActivity.class);
                                    intent.putExtra("resultCode", MakeRuleActivity.MakeRuleActivityResult_EditRule);
                                    intent.putExtra("com.soda.rule", rule.toHexString());

                                    // Request code 2 is used for edits and 1 for adds, but
                                    // onActivityResult branches on resultCode only.
                                    getActivity().startActivityForResult(intent, 2);

                                    ignoreNextServiceIsActive = true;
                                }
                            });

                            recyclerView.setAdapter(adapter);
                            hideProgress();
                        }
                    });
                }
            });
        }
    }

    /**
     * Takes the last list element's order plus one, not the largest order; with a last order of 4
     * the new rule gets 5. An empty list, or a last rule without an order, gives 1.
     */
    private Value2 nextIndex()
    {
        List<Rule> rules = data;

        if(rules != null && rules.size() > 0) {
            Rule lastRule = rules.get(rules.size() - 1);

            if(lastRule.getOrder() != null) {
                return new Value2(lastRule.getOrder().toInt() + 1);
            }
        }

        return new Value2(1);
    }

    /**
     * Looks up the order of the rule whose id equals ruleToEditId, so an edited rule keeps its
     * place; an empty list or no match gives 1.
     */
    private Value2 editIndex()
    {
        List<Rule> rules = data;

        if(rules != null && rules.size() > 0) {
            for(Rule r : data) {
                if(r.getId().equals(this.ruleToEditId)) {
                    return r.getOrder();
                }
            }
        }

        return new Value2(1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without an Intent is ignored, so cancelling MakeRuleActivity changes nothing.
        if(data != null) {
            // a new rule was created
            if(resultCode == MakeRuleActivity.MakeRuleActivityResult_NewRule) {
                // An empty default means a missing rule extra skips the whole branch.
                String rulehex = data.getExtras().getString("com.soda.rule", "");

                if(rulehex.length() > 0) {
                    final Rule r = ValueFactory.from(rulehex);
                    r.setOrder(nextIndex());

                    Log.v("setOrder", r.getOrder().toHexString());

                    showProgress();
                    getService().setRule(r, new PlugService.Callback() {
                        @Override
                        public void onAnswer(String data) {
                            getService().getRules(new PlugService.ObjectCallback<List<Rule>>() {
                                @Override
                                public void onAnswer(List<Rule> data) {
                                    setData(data, true);

                                    // The snackbar is shown only when the message resource is
                                    // non-empty, so an empty translation suppresses it.
                                    if((getString(R.string.pick_rule_activity_did_create)).length() > 0) {
                                        Snackbar.make(PickRuleActivityFragment.this.getView(), R.string.pick_rule_activity_did_create, Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }
            }

            // an existing rule was edited; replace it keeping its order
            if(resultCode == MakeRuleActivity.MakeRuleActivityResult_EditRule) {
                String rulehex = data.getExtras().getString("com.soda.rule", "");

                if(rulehex.length() > 0) {
                    final Rule r = ValueFactory.from(rulehex);
                    // The order is read now, while data still holds the old rule, because the
                    // delete below removes it.
                    r.setOrder(editIndex());

                    showProgress();
                    // Delete, save and reload run strictly in sequence; the list returned by the
                    // delete is not used, and the rules are fetched again only after setRule
                    // answers.
                    getService().deleteRuleWithId(this.ruleToEditId, new PlugService.ObjectCallback<List<Rule>>() {
                        @Override
                        public void onAnswer(List<Rule> data) {
                            getService().setRule(r, new PlugService.Callback() {
                                @Override
                                public void onAnswer(String data) {
                                    getService().getRules(new PlugService.ObjectCallback<List<Rule>>() {
                                        @Override
                                        public void onAnswer(List<Rule> data) {
                                            setData(data, false);

                                            if((getString(R.string.pick_rule_activity_did_save)).length() > 0) {
                                                Snackbar.make(PickRuleActivityFragment.this.getView(), R.string.pick_rule_activity_did_save, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pick_rule, container, false);

        // The adapter is attached later, in serviceIsActive, once the rules have arrived.
        this.recyclerView = rootView.findViewById(R.id.recyclerview);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);

        Button buttonAdd = rootView.findViewById(R.id.button_add);
        buttonAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), MakeRuleActivity.class);
                intent.putExtra("resultCode", MakeRuleActivity.MakeRuleActivityResult_NewRule);

                // When a presence rule exists, its hex form goes along so MakeRuleActivity can use
                // it.
                if(PickRuleActivityFragment.this.presenceRule != null) {
                    intent.putExtra("com.soda.presenceRule", PickRuleActivityFragment.this.presenceRule.toHexString());
                    PickRuleActivityFragment.this.ruleToEditId = PickRuleActivityFragment.this.presenceRule.getId();
                }

                getActivity().startActivityForResult(intent, 1);
                // Set after launching so that returning from MakeRuleActivity does not trigger a
                // full reload.
                ignoreNextServiceIsActive = true;
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

    }
}
