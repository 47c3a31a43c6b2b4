/*
 * Collects the values a device exposes and finds them again for a given condition, sensor value or
 * prototype. Sensor values and conditions match a DeviceValue by the pair of bit offset and bit
 * length, while prototypes match by id. The index helpers turn a condition into positions in the
 * value's operator or enum lists and return 0 when nothing is found.
 */
package soda.com.sodasipo.Model;

import java.util.ArrayList;
import java.util.List;

public class DeviceOptions {

    List<DeviceValue> deviceValues = new ArrayList<DeviceValue>();
    public List<DeviceValue> getValues() {
        return deviceValues;
    }
    public List<String> getValueNames() {
        List<String> result = new ArrayList<String>();
        for (DeviceValue v: deviceValues) {
            result.add(v.toString());
        }
        return result;
    }

    public void addDeviceValue(DeviceValue value) {
        deviceValues.add(value);
    }

    public int indexOfDeviceValue(Condition condition) {
        return indexOfDeviceValue(condition.getSensorValue());
    }

    /**
     * Returns 0 when no entry matches, which is the same result as a match on the first entry.
     */
    public int indexOfDeviceValue(SensorValue value) {
        for (int i = 0; i < deviceValues.size(); i++) {
            DeviceValue v = deviceValues.get(i);
            if (v.getOffset_bits().equals(value.getOffset_bits()) && v.getLength_bits().equals(value.getLength_bits())) {
                return i;
            }
        }
        return 0;
    }


    public DeviceValue getDeviceValue(SensorValue value) {
        for (int i = 0; i < deviceValues.size(); i++) {
            DeviceValue v = deviceValues.get(i);
            if (v.getOffset_bits().equals(value.getOffset_bits()) && v.getLength_bits().equals(value.getLength_bits())) {
                return v;
            }
        }
        return null;
    }

    /**
     * Uses the same offset-and-length match as getDeviceValue, taken from the condition's sensor
     * value; returns null when nothing matches.
     */
    public DeviceValue deviceValue(Condition condition) {
        for (int i = 0; i < deviceValues.size(); i++) {
            DeviceValue v = deviceValues.get(i);
            if (v.getOffset_bits().equals(condition.getSensorValue().getOffset_bits()) && v.getLength_bits().equals(condition.getSensorValue().getLength_bits())) {
                return v;
            }
        }
        return null;
    }


    public DeviceValue deviceValue(DeviceFunctionPrototype prototype) {

        // Entries with a null id are skipped, and the first entry whose id equals the prototype's
        // id wins.
        if (prototype == null || prototype.getId() == null) return null;

        for (int i = 0; i < deviceValues.size(); i++) {
            DeviceValue v = deviceValues.get(i);

            if (v != null && v.getId() != null) {
                if (v.getId().equals(prototype.getId())) {
                    return v;
                }
            }
        }



        return null;
    }

    public int indexOfOperator(Condition condition) {
        DeviceValue v = deviceValue(condition);
        if (v == null) return 0;

        // Compares the condition's operator type against the value's operator list, custom or
        // default; a type that is not in the list gives 0.
        List<Value1> operators = v.getOperators();
        for (int i=0; i < operators.size(); i++) {
            if (condition.getOperator().getType().equals(v.getOperators().get(i))) {
                return i;
            }
        }

        return 0;
    }

    public int indexOfEnumValue(Condition condition) {
        Value8 val = condition.getValue();
        DeviceValue v = deviceValue(condition);
        if (v == null) return 0;

        // indexOf gives -1 for a missing value, which Math.max turns into 0.
        return Math.max(0, v.getValues().indexOf(val));
    }


    public int indexOfAllowedEnumValue(Condition condition) {
        Value8 val = condition.getValue();
        DeviceValue v = deviceValue(condition);
        if (v == null) return 0;

        // Searches only the allowed subset, so the index fits getAllowedValues rather than
        // getValues.
        return Math.max(0, v.getAllowedValues().indexOf(val));
    }

}
