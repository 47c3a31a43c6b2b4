/*
 * Builds an average rule from a form where the user picks a device function prototype, at least
 * two devices that offer it, a comparison operator, a numeric threshold, a time frame and an
 * action. initialize must run before onCreateView for a rule being edited, because onCreateView
 * reads it to pre-fill the action, time frame and threshold before building the prototype spinner.
 * Choosing a prototype then fills the device list, the operator spinner and the threshold hint.
 * The chosen values sit in fields that getRule checks in a fixed order before turning each chosen
 * device into a SensorValue. Picked time frames come back through onActivityResult.
 */
package soda.com.sodasipo;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

import me.raltalor.android.ViewExtension;

import soda.com.sodasipo.Model.Action;
import soda.com.sodasipo.Model.AverageRule;
import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.DeviceFunctionPrototype;
import soda.com.sodasipo.Model.DeviceOptions;
import soda.com.sodasipo.Model.DeviceValue;
import soda.com.sodasipo.Model.Helpers.Helper;
import soda.com.sodasipo.Model.Operator;
import soda.com.sodasipo.Model.Rule;
import soda.com.sodasipo.Model.SensorRule;
import soda.com.sodasipo.Model.SensorValue;
import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.Model.TimeFrame;
import soda.com.sodasipo.Model.Value1;
import soda.com.sodasipo.Model.Value8;
import soda.com.sodasipo.Model.ValueFactory;

public class MakeRuleAverageActivityFragment extends AbstractMakeRuleWithActionFragment implements View.OnClickListener {

    RecyclerView recyclerView;
    MakeRuleAverageRecyclerAdapter adapter;
    TextView textView_timeFrame;
    /**
     * Set from the threshold text as the user types; null after text that fails to parse or
     * convert.
     */
    Value8 threshold;
    /**
     * Starts as an always-active frame set in onCreateView, so a new rule passes the time-frame
     * check without a visit to the picker.
     */
    TimeFrame timeFrame;
    Spinner spinner_operator;
    Operator operator;
    MaterialEditText materialEditText_threshold;
    /** used to remember spinner item selection when initializing **/
    private boolean ignoreFirstPrototypeChange = false;
    /**
     * Checked by the operator spinner listener: while true, the next selection event is consumed
     * without changing operator.
     */
    private boolean ignoreFirstOperatorChange = false;
    private Spinner spinner_device_function_prototype;
    private DeviceFunctionPrototype selectedDeviceFunctionPrototype;
    private AverageRule ruleToEdit;
    /**
     * Passed to the device picker as the current selection and replaced by the list the picker
     * returns.
     */
    List<Device> selectedDevices = new ArrayList<>();

    @Override
    public Rule getRule() {

        DeviceFunctionPrototype functionPrototype = selectedDeviceFunctionPrototype;
        // Read from the adapter, not the selectedDevices field, because both the checkboxes and
        // the device picker update the adapter's list.
        List<Device> devices = adapter.getSelectedDevices();
        Operator operator = this.operator;
        Value8 threshold = this.threshold;
        TimeFrame timeFrame = this.timeFrame;
        Action action = this.action;

        // Only the first missing input is reported; for example, with a prototype set but one
        // device checked, the user sees error_too_few_sensorvalues and nothing about a missing
        // operator or threshold.
        if (functionPrototype == null)
            Snackbar.make(getView(), getString(R.string.error_no_function), Snackbar.LENGTH_SHORT).show();
        else if (devices == null || devices.size() < 2)
            Snackbar.make(getView(), getString(R.string.error_too_few_sensorvalues), Snackbar.LENGTH_SHORT).show();
        else if (operator == null)
            Snackbar.make(getView(), getString(R.string.error_no_operator), Snackbar.LENGTH_SHORT).show();
        else if (threshold == null)
            Snackbar.make(getView(), getString(R.string.error_no_threshold), Snackbar.LENGTH_SHORT).show();
        else if (timeFrame == null)
            Snackbar.make(getView(), getString(R.string.error_no_timeframe), Snackbar.LENGTH_SHORT).show();
        else if (action == null)
            Snackbar.make(getView(), getString(R.string.error_no_action), Snackbar.LENGTH_SHORT).show();
        else {
            List<SensorValue> sensorValues = new ArrayList<>();

            for (Device device : devices) {
                // Each device's options map the shared prototype to where that device stores the
                // value, so two devices can report the same function at different bit offsets and
                // lengths.
                DeviceOptions deviceOptions = ValueFactory.sharedInstance().getDeviceOptions(device);
                DeviceValue deviceValue = deviceOptions.deviceValue(functionPrototype);

                // A SensorValue holds the device id plus the bit offset and length to read, which
                // is all the rule keeps about the device.
                SensorValue sensorValue = new SensorValue(device.getId(), deviceValue.getOffset_bits(), deviceValue.getLength_bits());
                sensorValues.add(sensorValue);
            }

            if (sensorValues == null || sensorValues.size() < 2)
                Snackbar.make(getView(), getString(R.string.error), Snackbar.LENGTH_SHORT).show();
            else
                return new AverageRule(sensorValues, operator, threshold, timeFrame, action);
        }
        // Null means the form is incomplete and a Snackbar has already told the user why.
        return null;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.textView_timeFrame){
            Intent intent = new Intent(getActivity(), PickTimeFrameActivity.class);
            // The time-frame picker receives the class name of SensorRule under the "type" key.
            intent.putExtra("type", SensorRule.class.getName());

            // Relies on timeFrame being non-null, since the current frame is sent hex-encoded so
            // the picker opens on it.
            intent.putExtra(PickTimeFrameActivity.EXTRA_TIME_FRAME, timeFrame.toHexString());

            // Started from the hosting activity, so request code 5 and its result arrive at the
            // activity's onActivityResult.
            getActivity().startActivityForResult(intent, 5);
        }
        if (v.getId() == R.id.devices_container) {
            // Offers only the devices found for the current prototype, with selectedDevices as the
            // starting checked set.
            List<Device> devices = ValueFactory.sharedInstance().findDevicesForFunctionPrototype(selectedDeviceFunctionPrototype, true);
            MakeRuleActivity.pickDevices(getActivity(), R.string.devices_choose, devices, selectedDevices,
                    new MakeRuleActivity.PickDevicesCallback() {
                        @Override
                        public void onDevicesPicked(List<Device> selectedDevices) {
                            MakeRuleAverageActivityFragment.this.selectedDevices = selectedDevices;
                            // The adapter keeps this same list object, so later checkbox changes
                            // also show up in the selectedDevices field.
                            adapter.setSelectedDevices(selectedDevices);
                        }

                        @Override
                        public void onCancel() {
                            // do nothing really.
                        }
                    }
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        // Only RESULT_TIME_FRAME is treated as a picked time frame; the hex extra is parsed back
        // into a TimeFrame.
        if(resultCode == PickTimeFrameActivity.RESULT_TIME_FRAME){

            // The picker's hex string is turned back into a TimeFrame by the TimeFrame(String)
            // constructor.
            String timeframeS = data.getExtras().getString(PickTimeFrameActivity.EXTRA_TIME_FRAME, "");
            Log.v("SODA", timeframeS);
            setTimeFrame(new TimeFrame(timeframeS));
        }
        // The superclass still gets every result, including those that are not time frames.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setTimeFrame(TimeFrame timeFrame){
        // Keeps the field and its label in step; a null frame shows a placeholder text and makes
        // getRule report error_no_timeframe.
        this.timeFrame = timeFrame;
        if(timeFrame!=null)
            textView_timeFrame.setText(ValueFactory.toString(getContext(), timeFrame));
        else
            textView_timeFrame.setText(getString(R.string.null_timeframe));

    }

    /**
     * The device list and the operator and threshold pickers are rebuilt only for a non-null
     * prototype.
     */
    public void setSelectedDeviceFunctionPrototype(@Nullable final DeviceFunctionPrototype deviceFunctionPrototype) {
        // Stored even when null, so getRule then reports a missing function while the old device
        // list, operators and hint stay on screen.
        this.selectedDeviceFunctionPrototype = deviceFunctionPrototype;

        if (deviceFunctionPrototype != null) {
            // In edit mode, setDevicesToChooseFrom also re-checks the rule's devices among these.
            List<Device> devices = ValueFactory.sharedInstance().findDevicesForFunctionPrototype(selectedDeviceFunctionPrototype, true);
            setDevicesToChooseFrom(devices);

            // The operator spinner's positions map to this prototype's operator list, so it must
            // be rebuilt whenever the prototype changes.
            initSpinnerOperator(deviceFunctionPrototype);
            initThresholdPicker(deviceFunctionPrototype);
        }
    }

    private void initFunctionPrototypePicker() {
        // The order of this list fixes the spinner positions; the listener keeps a reference to it
        // so a position leads back to its prototype.
        final ArrayList<DeviceFunctionPrototype> list = new ArrayList<>(ValueFactory.sharedInstance().getDeviceFunctionPrototypes().values());
        List<String> names = new ArrayList<>();
        for (DeviceFunctionPrototype deviceFunctionPrototype : list)
            names.add(deviceFunctionPrototype.getName());

        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_device_function_prototype.setAdapter(dataAdapter);

        // if you are editing a rule of this type, you very well know what type it is
        if (ruleToEdit != null && ruleToEdit.getSensorValues() != null && ruleToEdit.getSensorValues().size() > 0) {
            SensorValue sensorValue = ruleToEdit.getSensorValues().get(0);
            Device device = ValueFactory.sharedInstance().findDevice(sensorValue.getSensorId());
            DeviceOptions deviceOptions = ValueFactory.sharedInstance().getDeviceOptions(device);
            DeviceValue deviceValue = deviceOptions.getDeviceValue(sensorValue);

            // what is the position of the spinner?
            int index = -1;
            int i = 0;
            for (DeviceFunctionPrototype deviceFunctionPrototype : list) {
                if (deviceFunctionPrototype.getId().equals(deviceValue.getId())) {
                    index = i;
                    break;
                }
                i ++;
            }
            if (index >= 0) {
                // With the flag false, the listener does not skip its first selection event, so
                // the spinner reporting this position applies that prototype.
                ignoreFirstPrototypeChange = false;
                spinner_device_function_prototype.setSelection(index);
            }
        }


        spinner_device_function_prototype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ignoreFirstPrototypeChange)
                    ignoreFirstPrototypeChange = false;
                else
                    setSelectedDeviceFunctionPrototype(list.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                setSelectedDeviceFunctionPrototype(null);
            }
        });
    }

    private void setDevicesToChooseFrom(List<Device> devices) {
        // setModel first drops any selected device that is not in the new list.
        adapter.setModel(devices);

        if (ruleToEdit != null) {
            List<Device> deviceList = new ArrayList<>();

            // Devices are matched by id and the instances from devices are taken, so the selection
            // holds the same objects the adapter draws.
            for (SensorValue sensorValue : ruleToEdit.getSensorValues()) {
                Device device = ValueFactory.sharedInstance().findDevice(sensorValue.getSensorId());

                for (Device d : devices)
                    if (device.getId().equals(d.getId()))
                        deviceList.add(d);
            }

            adapter.setSelectedDevices(deviceList);
        }
    }

    private void initSpinnerOperator(final DeviceFunctionPrototype deviceFunctionPrototype) {
        //spinner_operator
        List list = deviceFunctionPrototype.getOperatorNames(getContext());

        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_operator.setAdapter(dataAdapter);

        if (ruleToEdit != null) {
            ignoreFirstOperatorChange = false;

            // Maps the stored operator type to a spinner position by subtracting one; for example,
            // type 1 selects position 0. This holds only while the operator list is ordered by
            // type starting at 1.
            spinner_operator.setSelection(ruleToEdit.getOperator().getType().toInt() - 1);
        }

        spinner_operator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ignoreFirstOperatorChange)
                    ignoreFirstOperatorChange = false;
                else
                    setSelectedOperator(deviceFunctionPrototype.getOperators().get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clearing the operator makes getRule report error_no_operator.
                operator = null;
            }
        });
    }
    void setSelectedOperator(Value1 operator){
        this.operator = new Operator(operator);
    }

    private void initThresholdPicker(final DeviceFunctionPrototype deviceFunctionPrototype) {
        // The hint shows the prototype's unit, so the user knows what scale the number is in.
        materialEditText_threshold.setHint(deviceFunctionPrototype.getDeviceFunction().getUnit());
        materialEditText_threshold.addTextChangedListener(new TextWatcher() {
                                                              @Override
                                                              public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                              }

                                                              @Override
                                                              public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                              }

                                                              @Override
                                                              public void afterTextChanged(Editable s) {
                                                                  try {
                                                                      // Empty text leaves the previous threshold
                                                                      // unchanged; for example, text "12.5" gives 12.5f,
                                                                      // which makeValue8 encodes for this prototype.
                                                                      if (s.length() > 0) {
                                                                          float f = Float.parseFloat(s.toString());
                                                                          threshold = ValueFactory.makeValue8(deviceFunctionPrototype, f);
                                                                      }
                                                                  } catch (Exception ignore) {
                                                                      // Any parse or conversion error, such as text "-" or
                                                                      // "1e", clears the threshold so getRule reports it
                                                                      // as missing.
                                                                      threshold = null;
                                                                  }
                                                              }
                                                          }
        );
    }

    @Override
    public void initialize(Rule ruleToEdit) {
        // The cast throws ClassCastException if a rule of another type is passed.
        this.ruleToEdit = (AverageRule) ruleToEdit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_make_rule_average, container, false);

        spinner_device_function_prototype = rootView.findViewById(R.id.spinner_device_function_prototype);

        recyclerView = rootView.findViewById(R.id.recyclerview);

        // use a linear layout manager
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        adapter = new MakeRuleAverageRecyclerAdapter(getContext(), new ArrayList<Device>());
        recyclerView.setAdapter(adapter);

        spinner_operator = rootView.findViewById(R.id.spinner_operator);
        materialEditText_threshold = rootView.findViewById(R.id.materialEditText_threshold);
        // Only characters passed by Helper.ASCIIInputFilter can be typed into the threshold.
        materialEditText_threshold.setFilters(new InputFilter[]{Helper.ASCIIInputFilter});

        textView_timeFrame = rootView.findViewById(R.id.textView_timeFrame);
        textView_timeFrame.setOnClickListener(this);

        // Tapping the device area opens the multi-device picker through onClick.
        rootView.findViewById(R.id.devices_container).setOnClickListener(this);

        TextView help_text = rootView.findViewById(R.id.help_text);
        help_text.setText(getText(R.string.help_text_average_rule));
        ViewExtension.removeTextViewWhenEmpty(help_text);

        // Gives every new rule an always-active frame with zeroed start and end times.
        setTimeFrame(new TimeFrame(TimeFrame.TF_ALWAYS, new Time(0,0,0,0,0,0), new Time(0,0,0,0,0,0)));

        initActionButtons(rootView);

        if (ruleToEdit != null) {
            // The edited rule's action and time frame replace the defaults set above.
            setAction(ruleToEdit.getAction());
            setTimeFrame(ruleToEdit.getTimeFrame());

            initFunctionPrototypePicker();


            Float f = null;
            try {
                DeviceValue deviceValue = null;
                // Only the first sensor value is read, which is enough to learn the value's layout
                // for decoding the stored threshold.
                for (SensorValue sensorValue : ruleToEdit.getSensorValues()) {
                    Device device = ValueFactory.sharedInstance().findDevice(sensorValue.getSensorId());
                    DeviceOptions deviceOptions = ValueFactory.sharedInstance().getDeviceOptions(device);
                    deviceValue = deviceOptions.getDeviceValue(sensorValue);
                    break;
                }

                // Any error here leaves f null, so the threshold field stays empty and the
                // threshold field is not taken from the rule.
                f = ValueFactory.makeFloat(deviceValue, ruleToEdit.getThreshold());
            } catch (Exception ignore) {
            }
            if (f != null) {
                materialEditText_threshold.setText("" + f);
                // The stored Value8 is kept as it is rather than encoded again from the float
                // shown.
                threshold = ruleToEdit.getThreshold();
            }
        }


        // Runs for new and edited rules alike; when editing it runs a second time here, and this
        // call's adapter and listener replace those from the call above.
        initFunctionPrototypePicker();

        return rootView;
    }
}
