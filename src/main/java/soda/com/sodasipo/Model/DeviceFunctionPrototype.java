/*
 * Describes a template for a function-type value: an id, a display name, an integer range and the
 * DeviceFunction that scales raw readings, plus the device types that implement it. The operators
 * are a fixed list of six comparisons. getOperatorNames takes their display names from
 * ValueFactory.toString in the same order, so the two lists line up index by index.
 */
package soda.com.sodasipo.Model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DeviceFunctionPrototype {

    String id;
    String name;
    int min;
    int max;

    DeviceFunction deviceFunction;


    public DeviceFunctionPrototype(String id, String valName, int valMin, int valMax, DeviceFunction deviceFunction) {
        this.id = id;
        this.name = valName;
        this.min = valMin;
        this.max = valMax;
        this.deviceFunction = deviceFunction;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public DeviceFunction getDeviceFunction() {
        return deviceFunction;
    }


    /**
     * addDeviceType keeps this list free of duplicates, but the getter returns the list itself, so
     * changes made through it bypass that check.
     */
    List<String> implementingDeviceTypes = new ArrayList<String>();

    public void addDeviceType(String deviceType) {
        if (!implementingDeviceTypes.contains(deviceType))
            implementingDeviceTypes.add(deviceType);
    }

    public  List<String> getImplementingDeviceTypes() {
        return implementingDeviceTypes;
    }


    public List<Value1> getOperators() {
        // hard coded for prototypes
        List<Value1> result = new ArrayList<Value1>();
        result.add(Operator.EQUAL);
        result.add(Operator.NOT_EQUAL);
        result.add(Operator.MORE);
        result.add(Operator.MORE_OR_EQUAL);
        result.add(Operator.LESS);
        result.add(Operator.LESS_OR_EQUAL);
        return result;
    }

    public List<String> getOperatorNames(Context context) {
        List<String> result = new ArrayList<String>();
        List<Value1> operators = getOperators();
        for (Value1 o: operators) {
            Operator operator=new Operator(o);
            String s = ValueFactory.toString(context, operator);
            result.add(s);
        }
        return result;
    }

}
