/*
 * Represents one rule condition: a sensor value, a one-character operator and an 8-character
 * comparison value. The string constructor reads one 25-character fixed-width record, toConditions
 * cuts a run of such records apart, and toHexString writes the three parts back joined by colons.
 * isValid checks that the sensor's device is known to ValueFactory and has link status "1". Built
 * with the empty constructor, a condition needs its setters called before toHexString or isValid.
 */
package soda.com.sodasipo.Model;

import java.util.ArrayList;
import java.util.List;

public class Condition implements Value {
    //properties
    SensorValue sensorValue;
    Operator operator;
    Value8 value;

    //constructor
    public Condition() {
    }

    /**
     * Layout: sensor value at 0 to 13, separator at 14, operator at 15, separator at 16, value at
     * 17 to 24; characters after the 25th are ignored.
     */
    public Condition(String condition) {
        int firstIndex = 0;
        int lastIndex = 14;
        //sensor value
        String subCondition = condition.substring(firstIndex, lastIndex);
        sensorValue = new SensorValue(subCondition);
        firstIndex = lastIndex + 1;
        //operator
        lastIndex = firstIndex + 1;
        subCondition = condition.substring(firstIndex, lastIndex);
        operator = new Operator(subCondition);
        firstIndex = lastIndex + 1;
        //value
        lastIndex = firstIndex + 8;
        subCondition = condition.substring(firstIndex, lastIndex);
        value = new Value8(subCondition);
    }

    static List<Condition> toConditions(String conditions) {
        List<Condition> result = new ArrayList<Condition>();
        if (conditions.length() >= 25) {
            String data = conditions;
            while (data.length() >= 25) {
                String condition = data.substring(0, 25);

                Condition cond = new Condition(condition);
                result.add(cond);
                // Records are separated by one character, so the next one starts at 26. For 51
                // characters this yields two conditions, and a tail shorter than 25 is dropped.
                if (data.length() > 25) {
                    data = data.substring(26);
                } else {
                    data = "";
                }
            }
        }
        return result;
    }

    //methods
    public String toHexString() {
        String u = sensorValue.toHexString();
        u += ":";
        u += operator.toHexString();
        u += ":";
        u += value.toHexString();
        return u;
    }

    public SensorValue getSensorValue() {
        return sensorValue;
    }

    public void setSensorValue(SensorValue sensorValue) {
        this.sensorValue = sensorValue;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public Value8 getValue() {
        return value;
    }

    public void setValue(Value8 value) {
        this.value = value;
    }

    public boolean isValid() {
        // Requires sensorValue to be set; a missing id, an unknown device or any link status other
        // than "1" makes the condition invalid.
        if (sensorValue.sensorId == null) return false;
        Device dev = ValueFactory.sharedInstance().findDevice(sensorValue.sensorId);
        if (dev == null) return false;
        if (!"1".equals(dev.getLinkstatus())) return false;

        return true;
    }
}
