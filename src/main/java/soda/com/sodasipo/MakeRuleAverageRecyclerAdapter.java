/*
 * Shows the devices that can be chosen as checkbox rows, or one placeholder row when there are
 * none, and tracks which are checked. The fragment replaces the candidates with setModel and the
 * selection with setSelectedDevices, and reads the selection through getSelectedDevices. The
 * checkbox listeners add to and remove from the very list last passed to setSelectedDevices, so
 * the caller and the adapter share that list.
 */
package soda.com.sodasipo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import soda.com.sodasipo.Model.Device;

public class MakeRuleAverageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{


    private Context context;
    /**
     * Row types returned by getItemViewType and used by onCreateViewHolder to choose between the
     * placeholder layout and the checkbox layout.
     */
    private static final int typeViewHolderNoDevices = 1;
    private static final int typeViewHolderDevice = 2;
    private List<Device> model;
    private List<Device> selectedDevices = new ArrayList<>();

    @Override
    public void onClick(View view) {
    }

    public MakeRuleAverageRecyclerAdapter(Context context, List<Device> model) {
        this.model = model;
        this.context = context;
    }

    public void setModel(List<Device> model) {
        this.model = model;

        // Removed devices are collected first and then taken out together, because removing during
        // the loop would break the iteration.
        List<Device> devicesToRemove = new ArrayList<>();

        // For example, a selection of A and B with a new model of B and C keeps only B; contains
        // relies on Device equality.
        for (Device device : selectedDevices)
            if (!model.contains(device))
                devicesToRemove.add(device);

        // This changes the list passed in earlier, which the fragment may also hold.
        selectedDevices.removeAll(devicesToRemove);
        notifyDataSetChanged();
    }

    public void setSelectedDevices(List<Device> selectedDevices) {
        this.selectedDevices = selectedDevices;
        notifyDataSetChanged();
    }

    public List<Device> getSelectedDevices() {
        return selectedDevices;
    }

    @Override
    public int getItemCount() {
        // always return at least 1 item (for the empty placeholder)
        return Math.max(model.size(), 1);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Placeholder rows have nothing to bind.
        if(holder instanceof ViewHolder){
            ViewHolder viewHolder = (ViewHolder) holder;

            final Device device = model.get(position);
            viewHolder.setObject(device);
            // The listener of the device this view showed before must not see the new state.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            // The checked state is set while no listener is attached, so binding never adds or
            // removes a device.
            if (selectedDevices.contains(device))
                viewHolder.checkBox.setChecked(true);
            else
                viewHolder.checkBox.setChecked(false);

            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        // Checking adds the device at most once, and unchecking removes it only if
                        // present, so repeated events leave no duplicates.
                        if (!selectedDevices.contains(device))
                            selectedDevices.add(device);
                    } else
                    if (selectedDevices.contains(device))
                        selectedDevices.remove(device);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position){
        // The row type depends only on whether the model is empty, not on the position.
        if(model.size() == 0)
            return typeViewHolderNoDevices;
        else
            return typeViewHolderDevice;

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemViewType) {

        RecyclerView.ViewHolder vh;

        if(typeViewHolderNoDevices == itemViewType){
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_devices_unavailable, viewGroup, false);
            vh = new MakeRuleAverageRecyclerAdapter.ViewHolderNoDevices(itemView);
        }
        else{
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_device_select, viewGroup, false);
            vh = new MakeRuleAverageRecyclerAdapter.ViewHolder(itemView);
        }


        return vh;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;

        public ViewHolder(View v) {
            super(v);
            checkBox = v.findViewById(R.id.checkBox);
        }

        public void setObject(Device object) {
            // This sets the row's name and the view's selected state, not its checked state, which
            // onBindViewHolder sets.
            if (object != null) {
                // object and selectedDevice could be null when re-editing
                if (object != null && selectedDevices != null) {
                    checkBox.setText(object.getName());
                    if (selectedDevices.contains(object))
                        checkBox.setSelected(true);
                    else
                        checkBox.setSelected(false);
                }

            }
        }

    }

    /**
     * Holds the no-devices row and needs no bound data.
     */
    class ViewHolderNoDevices extends RecyclerView.ViewHolder{
        public ViewHolderNoDevices(View v) {
            super(v);
        }
    }


}
