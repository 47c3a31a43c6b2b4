/*
 * Feeds the sensor-rule condition editor: each row edits one Condition from the list given to the
 * constructor, and an empty list shows a single add placeholder. A row chains its widgets:
 * choosing a device fills the value spinner. Choosing a value writes the sensor reference into the
 * condition, fills the operator spinner, and shows either a spinner of allowed values or a number
 * field. Selection callbacks drive this chain and write every choice straight into the Condition
 * object, so getConditions returns the edited data. Adding or removing conditions calls
 * notifyDataSetChanged, which rebinds every row.
 */
package soda.com.sodasipo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

import soda.com.sodasipo.Model.Condition;
import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.DeviceOptions;
import soda.com.sodasipo.Model.DeviceValue;
import soda.com.sodasipo.Model.Helpers.Helper;
import soda.com.sodasipo.Model.Operator;
import soda.com.sodasipo.Model.SensorValue;
import soda.com.sodasipo.Model.Value1;
import soda.com.sodasipo.Model.Value8;
import soda.com.sodasipo.Model.ValueFactory;

/**
 * Shows one row type per condition, or the add placeholder when there are none.
 */
public class MakeRuleSensorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

    /**
     * Appends all given conditions. Like the other list changes, it does nothing if the adapter
     * was built with a null list.
     */
    public void addConditions(List<Condition> conditionList) {
        if(model != null) {
            model.addAll(conditionList);
            notifyDataSetChanged();
        }
    }

    public void addCondition() {
        if(model != null) {
            model.add(new Condition());
            notifyDataSetChanged();
        }
    }

    /**
     * Removing the last condition leaves the list empty, and the adapter then shows the add
     * placeholder.
     */
    public void removeCondition(int location) {
        if(model != null) {
            model.remove(location);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends a blank condition, the same as addCondition.
     */
    @Override
    public void onClick(View v) {
        addCondition();
    }

    /**
     * Placeholder row shown only when there are no conditions; it has nothing to bind.
     */
    class ViewHolderAddCondition extends RecyclerView.ViewHolder {
        public ViewHolderAddCondition(View v) {
            super(v);
        }
    }

    /**
     * One condition row; the selected* fields hold the current step of the device → value →
     * operator → value chain.
     */
    class ViewHolderCondition extends RecyclerView.ViewHolder implements AdapterView.OnItemSelectedListener {

        /**
         * The condition edited by this row, shared with the adapter's list; null until setObject
         * is first called with a condition.
         */
        Condition object = null;

        protected Spinner spinner_sensor;
        Device selectedDevice = null;
        protected Spinner spinner_value;
        DeviceOptions selectedDeviceOptions = null;
        DeviceValue selectedDeviceValue = null;
        protected Spinner spinner_operator;
        Value1 selectedOperator = null;
        protected Spinner spinner_value_enum;
        Value8 selectedEnumValue = null;
        protected MaterialEditText editText_function_value;
        protected Button button_delete;

        public ViewHolderCondition(View v, List<Device> devices) {
            super(v);
            spinner_sensor = v.findViewById(R.id.spinner_sensor);
            spinner_value = v.findViewById(R.id.spinner_value);
            spinner_operator = v.findViewById(R.id.spinner_operator);
            spinner_value_enum = v.findViewById(R.id.spinner_value_enum);
            editText_function_value = v.findViewById(R.id.editText_function_value);
            button_delete = v.findViewById(R.id.button_delete);

            // Limits the number field to the input allowed by Helper.ASCIIInputFilter.
            editText_function_value.setFilters(new InputFilter[] { Helper.ASCIIInputFilter });

            initSpinners();
        }

        /**
         * The sensor spinner lists the adapter's devices by name in list order, so a spinner
         * position is also an index into devices.
         */
        private void initSpinners() {
            List<String> list = new ArrayList<String>();
            for (Device device : devices) {
                list.add(device.getName());
            }
            final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_sensor.setAdapter(dataAdapter);
            spinner_sensor.setOnItemSelectedListener(this);

            spinner_value.setOnItemSelectedListener(this);
            spinner_operator.setOnItemSelectedListener(this);
            spinner_value_enum.setOnItemSelectedListener(this);

            editText_function_value.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text leaves the stored value as it is. Text that does not parse as a
                    // float stores 0.0. Either number is encoded for the currently selected device
                    // value.
                    if(s.length()>0) {
                        try {
                            float f = Float.parseFloat(s.toString());
                            object.setValue(ValueFactory.sharedInstance().makeValue8(selectedDeviceValue, f));
                        } catch (Exception ex) {
                            object.setValue(ValueFactory.sharedInstance().makeValue8(selectedDeviceValue, 0.0f));
                        }
                    }
                }
            });

        }

        /**
         * Finds the position of the condition's device by id. For example, with devices [A, B, C]
         * and a sensor id equal to B's, index is 1. setSelection(1) fires no event if the spinner
         * is already at 1, so in that case the device is set directly.
         */
        private void updateSpinners(){
            if(object.getSensorValue() != null) {
                Value8 sensorId = object.getSensorValue().getSensorId();
                int index = 0;
                for (Device d : devices) {
                    if (d.getId().equals(sensorId))
                        break;
                    index++;
                }
                // Selecting the position already shown fires no event, so the device is set here.
                if (spinner_sensor.getSelectedItemPosition() == index) {
                    setSelectedDevice(devices.get(index));
                } else {
                    spinner_sensor.setSelection(index);
                }
            }else{
                // A condition with no sensor yet starts on the first device.
                setSelectedDevice(devices.get(0));
            }
        }

        /**
         * Position 0 is used for a new condition or when no options are loaded. Changing the
         * position leads to setSelectedDeviceValue through onItemSelected.
         */
        private void updateSpinnerValue(){
            int index_value = 0;
            if(selectedDeviceOptions != null && object.getSensorValue() != null)
                index_value = selectedDeviceOptions.indexOfDeviceValue(object);
            spinner_value.setSelection(index_value);
        }

        private void updateSpinnerOperator(){
            int index_operator = 0;
            if(selectedDeviceOptions != null && object.getOperator() != null)
                index_operator = selectedDeviceOptions.indexOfOperator(object);
            spinner_operator.setSelection(index_operator);
        }

        /**
         * For a function value, the stored encoded value is turned back into a float through the
         * options of the condition's device; any failure on the way shows 0. For an enum value,
         * the spinner is moved to the stored value's position, or to 0 if there is none.
         */
        private void updateSpinnerEnumValue(){
            if(selectedDeviceValue != null){
                if(selectedDeviceValue.isFunction()) {
                    if (object.getValue() != null) {
                        float f = 0;
                        try {
                            Device d = ValueFactory.sharedInstance().findDevice(object.getSensorValue().getSensorId());
                            DeviceOptions options = ValueFactory.sharedInstance().getDeviceOptions(d);
                            DeviceValue value = options.deviceValue(object);
                            f = ValueFactory.sharedInstance().makeFloat(value, object.getValue());
                        } catch (Exception ex) {
                            // keep the default value
                        }
                        // Setting the text triggers the watcher added in initSpinners, which stores
                        // the parsed number back into the condition.
                        editText_function_value.setText("" + f);
                    }
                }else{
                    int index_value_enum = 0;
                    if(selectedDeviceOptions != null && object.getValue() != null)
                        index_value_enum = selectedDeviceOptions.indexOfAllowedEnumValue(object);
                    spinner_value_enum.setSelection(index_value_enum);
                }
            }
        }

        /**
         * If the device has no options, the value spinner keeps its previous adapter and the chain
         * stops here.
         */
        private void setSelectedDevice(Device device){
            this.selectedDevice = device;
            final DeviceOptions options = ValueFactory.sharedInstance().getDeviceOptions(device);
            this.selectedDeviceOptions = options;
            if(options!=null) {
                List<String> list = options.getValueNames();
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_value.setAdapter(dataAdapter);
                updateSpinnerValue();
            }
        }

        void setSelectedDeviceValue(DeviceValue value){
            this.selectedDeviceValue = value;

            // Rebuilds the condition's sensor reference from the selected device id and the
            // value's bit offset and bit length, so any earlier sensor value is replaced.
            object.setSensorValue(new SensorValue(selectedDevice.getId(),value.getOffset_bits(),value.getLength_bits()));

            List<String> list = value.getOperatorNames(context);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_operator.setAdapter(dataAdapter);
            updateSpinnerOperator();

            // Function values take a number typed by the user, with the unit as hint; other values
            // pick from their allowed values.
            if(value.isFunction()){
                editText_function_value.setVisibility(View.VISIBLE);
                spinner_value_enum.setVisibility(View.GONE);
                editText_function_value.setHint(value.getDeviceFunction().getUnit());
                // Assigns a starting value only if the condition has none, so an edited condition
                // keeps its stored number.
                if(object.getValue() == null){
                    object.setValue(new Value8(value.getDefaultValue()));
                }
            }else{
                spinner_value_enum.setVisibility(View.VISIBLE);
                editText_function_value.setVisibility(View.GONE);
                List<String> list_enums = value.getAllowedValueNames();
                ArrayAdapter<String> dataAdapterEnums = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list_enums);
                dataAdapterEnums.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_value_enum.setAdapter(dataAdapterEnums);
            }
            updateSpinnerEnumValue();
        }

        /**
         * Wraps the chosen operator in a new Operator on the condition.
         */
        void setSelectedOperator(Value1 operator){
            this.selectedOperator = operator;
            object.setOperator(new Operator(operator));
        }

        void setSelectedEnumValue(Value8 enumValue){
            this.selectedEnumValue = enumValue;
            object.setValue(enumValue);
        }

        /**
         * Handles all four spinners; the position indexes the list that filled the matching
         * spinner (devices, option values, operators or allowed values).
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(parent == spinner_sensor){
                setSelectedDevice(devices.get(position));

            }
            if(parent == spinner_value) {
                setSelectedDeviceValue(selectedDeviceOptions.getValues().get(position));
            }
            if(parent == spinner_operator) {
                setSelectedOperator(selectedDeviceValue.getOperators().get(position));
                // Re-running updateSpinnerEnumValue rewrites the number field, whose watcher
                // stores the value again.
                if(selectedDeviceValue.isFunction()){
                    updateSpinnerEnumValue();
                }
            }
            if(parent == spinner_value_enum) {
                setSelectedEnumValue(selectedDeviceValue.getAllowedValues().get(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if(object != null){

            }
        }

        /**
         * A null condition is ignored and the row keeps its previous one.
         */
        public void setObject(Condition object) {
            if(object != null) {
                this.object = object;
                updateSpinners();
            }
        }
    }

    private Context context;
    /**
     * The list given by the caller, edited in place by adding, removing and by the rows'
     * selections.
     */
    private List<Condition> model;

    /**
     * View types: 1 for the add placeholder, 2 for a condition row.
     */
    private static final int typeViewHolderAddCondition = 1;
    private static final int typeViewHolderCondition = 2;

    private List<Device> devices;

    public MakeRuleSensorRecyclerAdapter(Context context, List<Condition> model, List<Device> devices) {
        this.model = model;
        this.context = context;
        this.devices = devices;
    }

    public List<Condition> getConditions() {
        return model;
    }

    @Override
    public int getItemCount() {
        // Reports at least one item so the add placeholder has a slot when the list is empty.
        return Math.max(model.size(),1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderCondition viewHolder;

        if(holder instanceof ViewHolderCondition) {
            viewHolder = (ViewHolderCondition) holder;
            final Condition condition = model.get(position);
            viewHolder.setObject(condition);
            // The listener keeps the position from this bind. notifyDataSetChanged after each add
            // or remove binds the rows again, which updates it.
            viewHolder.button_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCondition(position);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from whether the whole list is empty, not from the position: an empty
        // list gives type 1 at position 0, otherwise every row is type 2.
        return ((model.size()==0)?typeViewHolderAddCondition:typeViewHolderCondition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemViewType) {

        RecyclerView.ViewHolder holder;

        if(typeViewHolderAddCondition == itemViewType) {
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.cell_condition_add, viewGroup, false);
            holder = new ViewHolderAddCondition(itemView);
        }else{
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.cell_condition, viewGroup, false);
            // Each new row fills its device spinner once here; binding a condition later only
            // changes the selections.
            holder = new ViewHolderCondition(itemView,devices);
        }

        return holder;
    }



}
