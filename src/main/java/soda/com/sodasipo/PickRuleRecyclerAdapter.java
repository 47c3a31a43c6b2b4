/*
 * Binds each rule in a shared list to a cell_rule row showing its title, description and icon,
 * with delete and edit buttons. It keeps the caller's list by reference, so the owner's in-place
 * changes appear once it calls notifyDataSetChanged. Button taps are passed back through
 * Callbacks, and the owner decides what delete and edit do. Rows for invalid rules show an error
 * text and hide the edit button.
 */
package soda.com.sodasipo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.Rule;
import soda.com.sodasipo.Model.Value4;
import soda.com.sodasipo.Model.ValueFactory;

public class PickRuleRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Every position reports this one type, and onCreateViewHolder always builds a ViewHolderRule
     * whatever type it is asked for.
     */
    private static final int typeViewHolderRule = 2;

    /**
     * Held by reference, not copied; the count and bound rows follow the caller's later changes to
     * this list.
     */
    private List<Rule> model;
    private List<Device> devices;
    private Context context;

    private Callbacks callbacks;

    /**
     * Implemented by the owner of the list; the adapter itself never changes model.
     */
    public interface Callbacks {
        void deleteRuleWithId(Value4 id);
        void editRule(Rule rule);
    }

    @Override
    public void onClick(View v) {

    }

    public PickRuleRecyclerAdapter(Context context, List<Rule> model, List<Device> devices, Callbacks callbacks){
        this.model = model;
        this.context = context;
        this.devices = devices;
        this.callbacks = callbacks;
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so it is only correct once the owner has called
        // notifyDataSetChanged after changing the list.
        return this.model.size();
    }

    class ViewHolderRule extends RecyclerView.ViewHolder {

        protected View separator_error;

        protected TextView textView_rule;
        protected TextView textView_title;
        protected ImageView imageView_icon;
        protected Button button_delete;
        protected Button button_edit;
        protected TextView textView_error;

        public ViewHolderRule(View v, List<Device> devices) {
            super(v);
            textView_rule = v.findViewById(R.id.textView_rule);
            textView_title = v.findViewById(R.id.textView_title);
            imageView_icon = v.findViewById(R.id.imageView_icon);
            button_delete = v.findViewById(R.id.button_delete);
            button_edit = v.findViewById(R.id.button_edit);
            textView_error = v.findViewById(R.id.textView_error);
        }

        /**
         * A valid rule shows its description and edit button; an invalid one hides both and shows
         * the error text. A null rule leaves the views as they were last bound.
         */
        public void setObject(Rule object) {
            if(object != null) {
                textView_rule.setText(ValueFactory.toString(context, object));
                textView_title.setText(ValueFactory.toSimpleString(context, object));
                imageView_icon.setImageResource(ValueFactory.drawableForObject(object));

                if(object.isValid()) {
                    button_edit.setVisibility(View.VISIBLE);
                    textView_error.setVisibility(View.GONE);
                    textView_rule.setVisibility(View.VISIBLE);
                } else {
                    button_edit.setVisibility(View.GONE);
                    textView_error.setVisibility(View.VISIBLE);
                    textView_rule.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Always true here, because onCreateViewHolder only creates ViewHolderRule.
        if (holder instanceof ViewHolderRule) {

            ViewHolderRule viewHolder = (ViewHolderRule)holder;
            final Rule rule = model.get(position);
            viewHolder.setObject(rule);

            // Listeners are replaced on every bind because holders are recycled; each one captures
            // the rule at this position so taps act on the row being shown.
            viewHolder.button_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.deleteRuleWithId(rule.getId());
                }
            });

            viewHolder.button_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.editRule(rule);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return typeViewHolderRule;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemViewType) {

        // attachToRoot is false because RecyclerView adds the row view to itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_rule, viewGroup, false);
        return new ViewHolderRule(itemView, this.devices);
    }
}
