/*
 * Displays, in a RecyclerView, only the devices whose link status string equals "1". Each row
 * shows a title, icon and type name built by ValueFactory, and its rename and delete buttons pass
 * that row's Device to Callbacks. setModel clears the adapter's own list and copies the matching
 * devices into it, so later changes to the list passed in do not show until setModel is called
 * again. Every row uses one view type and one layout.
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

import java.util.ArrayList;
import java.util.List;

import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.ValueFactory;

public class DevicesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * getItemViewType always returns this value, and onBindViewHolder only binds holders of the
     * inner ViewHolder type.
     */
    private static final int typeViewHolder = 2;

    private List<Device> model;
    private Context context;
    private Callbacks callbacks;

    @Override
    public void onClick(View view) {

    }

    public interface Callbacks {
        public void deleteDevice(Device device);
        public void renameDevice(Device device);
    }

    /**
     * Creates the list on first use, so it is never null; the constructor relies on this because
     * setModel runs before anything else is assigned.
     */
    public List<Device> getModel () {
        if (this.model == null) {
            this.model = new ArrayList<Device>();
        }
        return this.model;
    }

    public DevicesRecyclerAdapter(Context context, List<Device> model, Callbacks delegate) {
        // Called before context and callbacks are set, which works because setModel uses only the
        // list and notifyDataSetChanged.
        this.setModel(model);
        this.context = context;
        this.callbacks = delegate;
    }

    @Override
    public int getItemCount() {
        return this.getModel().size();
    }

    public void setModel (List<Device> model) {
        // Clearing first makes each call replace the rows instead of appending to them.
        this.getModel().clear();
        // only linked devices are shown
        for (int i = 0; i < model.size(); i++) {
            Device device = model.get(i);
            // The status is compared as the string "1", so any other value, "0" for example,
            // leaves the device out.
            if(device.getLinkstatus().equals("1")) {
                this.getModel().add(device);
            }
        }
        notifyDataSetChanged();
    }

    public void removeDevice (Device device) {
        // Removes the first element equal to device; if none matches, the list is unchanged but
        // still refreshed.
        this.getModel().remove(device);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder holder_current = (ViewHolder) holder;
            // Reads the field directly, which the constructor has already filled through getModel.
            final Device device = model.get(position);
            holder_current.setObject(device);
            // Listeners are set on every bind because holders are recycled, and each captures that
            // position's device so the buttons act on the row on screen.
            holder_current.button_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.deleteDevice(device);
                }
            });
            holder_current.button_rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.renameDevice(device);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return typeViewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // The parent supplies layout parameters, and attachToRoot is false because RecyclerView
        // adds the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_device, viewGroup, false);
        return new ViewHolder(v);
    }

    /**
     * A non-static inner class, so setObject can use the adapter's context.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView textView_title;
        protected TextView textView_deviceTypeDisplayName;
        protected ImageView imageView_icon;
        protected Button button_rename;
        protected Button button_delete;

        public ViewHolder(View v) {
            super(v);
            this.textView_title = v.findViewById(R.id.textView_title);
            this.textView_deviceTypeDisplayName = v.findViewById(R.id.textView_deviceTypeDisplayName);
            this.imageView_icon = v.findViewById(R.id.imageView_icon);
            this.button_rename = v.findViewById(R.id.button_rename);
            this.button_delete = v.findViewById(R.id.button_delete);
        }

        public void setObject (Device object) {
            // A null device leaves the views showing whatever an earlier binding put there.
            if (object != null) {
                this.textView_title.setText(ValueFactory.toSimpleString(context, object));
                ValueFactory.imageToImageView(context, this.imageView_icon, object);
                this.textView_deviceTypeDisplayName.setText(ValueFactory.getTypeDisplayName(object));
            }
        }
    }
}
