/*
 * Describes one value inside a device payload: where its bits sit, its range and default, and how
 * it is shown, either as an enumeration of named codes or as a linear DeviceFunction. getValue
 * cuts the bits out of a payload and scales them when the value is a function. The operator and
 * enum option lists come from optional restrictions that fall back to defaults: every enum key
 * when no allowed enums are set, and a fixed operator set when no operators have been loaded. The
 * operator list and its name list are kept parallel, so an index in one finds the matching entry
 * in the other.
 */
package soda.com.sodasipo.Model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import soda.com.sodasipo.Model.Helpers.Helper;

public class DeviceValue {

    String id;
    String displayName;
    Value2 offset_bits;
    Value2 length_bits;
    int valMin;
    int valMax;
    int valDefault = 0;
    /**
     * allowedOperators and allowedOperatorsNames grow together and must stay the same length,
     * because nameOfOperator relies on matching positions.
     */
    private List<Value1> allowedOperators = new ArrayList<Value1>();
    private List<String> allowedOperatorsNames = new ArrayList<String>();

    /**
     * An empty list means every enum key is allowed.
     */
    private List<Value8> allowedEnums = new ArrayList<Value8>();

    DeviceEnum deviceEnum;

    DeviceFunction deviceFunction;
    private boolean isFunction = false;


    /**
     * Enum form: deviceFunction stays null and isFunction stays false.
     */
    public DeviceValue(String id, String valName, Value2 offset_bits, Value2 length_bits, int valMin, int valMax, DeviceEnum deviceEnum) {
        this.id = id;
        this.displayName = valName;
        this.offset_bits = offset_bits;
        this.length_bits = length_bits;
        this.valMin = valMin;
        this.valMax = valMax;
        this.deviceEnum = deviceEnum;
    }

    /**
     * Function form: deviceEnum stays null, so getValues and the value-name lookups must not be
     * used on a value built this way.
     */
    public DeviceValue(String id, String valName, Value2 offset_bits, Value2 length_bits, int valMin, int valMax, DeviceFunction deviceFunction) {
        this.id = id;
        this.displayName = valName;
        this.offset_bits = offset_bits;
        this.length_bits = length_bits;
        this.valMin = valMin;
        this.valMax = valMax;
        this.deviceFunction = deviceFunction;
        isFunction = true;
    }

    // falls back to valMin if the value is out of range
    public void setDefaultValue(int val) {
        // Both bounds are inclusive; with a range of 0 to 10, a value of 15 stores 0.
        if (val >= valMin && val <= valMax) {
            valDefault = val;
        } else {
            valDefault = valMin;
        }
    }

    public int getDefaultValue() {
        return valDefault;
    }

    // expects "values" and localized "names" arrays of equal length
    public void addAllowedOperators(JSONObject operators) {
        JSONArray values = operators.optJSONArray("values");
        JSONArray names = operators.optJSONArray("names");
        if (values == null || names == null || values.length() != names.length()) return;
        List<Value1> newOperators = new ArrayList<>();
        List<String> newOperatorsNames = new ArrayList<>();
        // Each entry's value and name are both read before either is added, so an entry that fails
        // is skipped without breaking the pairing.
        for (int i = 0; i < values.length(); i++) {
            try {
                Value1 v = new Value1(values.getInt(i));
                JSONObject j = names.getJSONObject(i);
                String s = ValueFactory.sharedInstance().getLocalizedString(j);
                newOperators.add(v);
                newOperatorsNames.add(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Appends to entries from earlier calls rather than replacing them.
        allowedOperators.addAll(newOperators);
        allowedOperatorsNames.addAll(newOperatorsNames);

    }

    public void addAllowedEnumValues(Value8 value) {
        this.allowedEnums.add(value);
    }



    public String toString() {
        return displayName;
    }

    public boolean isFunction() {
        return isFunction;
    }

    public DeviceFunction getDeviceFunction() {
        return deviceFunction;
    }


    public List<Value8> getAllowedValues() {
        List<Value8> result = new ArrayList<Value8>();
        for (Value8 key: getValues()) {
            // With keys 1, 2 and 3 and allowed enums holding only 2, this returns just 2; with no
            // allowed enums set, all three keys come back.
            if (allowedEnums.size() == 0 || allowedEnums.contains(key)) {
                result.add(key);
            }
        }
        return result;
    }

    public List<Value8> getValues() {
        ArrayList<Value8> l = new ArrayList<Value8>();
        l.addAll(deviceEnum.values.keySet());

        // Sorting by numeric value makes the order independent of the HashMap, and the name lists
        // below use the same order.
        Collections.sort(l, new Comparator<Value8>() {
            @Override
            public int compare(Value8 lhs, Value8 rhs) {
                return Integer.compare(lhs.toInt(), rhs.toInt());
            }
        });
        return l;
    }

    public List<String> getAllowedValueNames() {
        List<String> result = new ArrayList<String>();
        for (Value8 key: getValues()) {
            if (allowedEnums.size() == 0 || allowedEnums.contains(key)) {
                // The names follow getAllowedValues position for position.
                result.add(deviceEnum.values.get(key));
            }
        }
        return result;
    }

    public List<String> getValueNames() {
        List<String> result = new ArrayList<String>();
        for (Value8 key: getValues()) {
            result.add(deviceEnum.values.get(key));
        }
        return result;
    }


    public List<Value1> getOperators() {

        List<Value1> result;
        if (allowedOperators.size() > 0) {
            // Returns the stored list itself, so a caller that changes it changes this value's
            // operators.
            result = allowedOperators;

        } else {
            result = new ArrayList<Value1>();
            // When no operators have been loaded, function values get six comparisons and enum
            // values get only equal and not equal.
            if (isFunction()) {
                // hard coded for prototypes
                result.add(Operator.EQUAL);
                result.add(Operator.NOT_EQUAL);
                result.add(Operator.MORE);
                result.add(Operator.MORE_OR_EQUAL);
                result.add(Operator.LESS);
                result.add(Operator.LESS_OR_EQUAL);
            } else {
                // hard coded for devices
                result.add(Operator.EQUAL);
                result.add(Operator.NOT_EQUAL);
            }
        }

        return result;
    }

    public List<String> getOperatorNames(Context context) {
        List<String> result;
        if (allowedOperatorsNames.size() > 0) {
            result = allowedOperatorsNames;
        } else {
            result = new ArrayList<String>();
            List<Value1> operators = getOperators();
            for (Value1 o: operators) {
                Operator operator=new Operator(o);
                String s = ValueFactory.toString(context, operator);
                result.add(s);
            }

        }
        return result;
    }

    public String nameOfOperator(Context context, Operator operator) {
        if (allowedOperatorsNames.size() > 0) {
            // The operator's type is looked up in allowedOperators and its position picks the
            // name; an unknown type falls back to ValueFactory's generic name.
            int i = allowedOperators.indexOf(operator.getType());
            if (i >= 0 && i < allowedOperatorsNames.size()) {
                return allowedOperatorsNames.get(i);
            }
        }

        return ValueFactory.toString(context, operator);
    }


    public String getId() {
        return id;
    }

    public Value2 getOffset_bits() {
        return offset_bits;
    }

    public Value2 getLength_bits() {
        return length_bits;
    }

    public float getValue(String payload) {

        float result = 0;
        try {
            String payloadBase2 = Helper.toBinary(payload);

            int offset = getOffset_bits().toInt();
            int length = getLength_bits().toInt();

            // Takes length characters starting at offset; for offset 8 and length 4, these are
            // characters 8 to 11 of the bit string.
            String valueBase2 = payloadBase2.substring(offset, offset + length);
            int val = Helper.binToInt(valueBase2);

            // Function values are scaled, and enum values return the raw integer code.
            if (isFunction()) {
                result = getDeviceFunction().getValue(val);
            } else {
                result = val;
            }

        } catch (Exception e) {
            // Any failure, such as a range past the end of the bit string, is logged and the
            // method returns 0, which looks the same as a real reading of 0.
            Log.e("DeviceValue", e.toString());
        }
        return result;
    }

    public DeviceEnum getDeviceEnum() {
        return deviceEnum;
    }

    public int getValMin() {
        return valMin;
    }

    public int getValMax() {
        return valMax;
    }
}
