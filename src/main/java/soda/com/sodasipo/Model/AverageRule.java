/*
 * Holds a rule that compares sensor values against an 8-character threshold with one operator, on
 * top of the time frame and action kept by ActionRule. The string constructor lets the superclass
 * read the tail, then reads the count, the values, the operator and the threshold from the front.
 * toHexString writes the order, priority and type fields first, then these fields, then the
 * superclass tail. isValid checks each referenced sensor against ValueFactory's devices before the
 * superclass check.
 */
package soda.com.sodasipo.Model;

import java.util.List;

public class AverageRule extends ActionRule {
    //properties
    List<SensorValue> sensorValues;
    Operator operator;
    Value8 threshold;

    //constructor
    AverageRule(String averageRule) {
        super(averageRule);
        int firstIndex = 0;
        int lastIndex = 1;
        //sensor values
        int numValues = Integer.parseInt(averageRule.substring(firstIndex, lastIndex));
        firstIndex = lastIndex + 1;
        // Each sensor value is 14 characters, joined by single separators. For example, 3 values
        // span 3*14 + 2 = 44 characters. A count of 0 puts the end one before the start, where the
        // operator follows at once, and reads no values.
        lastIndex = firstIndex + numValues * 14 + (numValues - 1);
        sensorValues = SensorValue.toSensorValues(averageRule.substring(firstIndex, Math.max(firstIndex, lastIndex)));
        firstIndex = lastIndex + 1;
        //operator
        lastIndex = firstIndex + 1;
        operator = new Operator(averageRule.substring(firstIndex, lastIndex));
        firstIndex = lastIndex + 1;
        //threshold
        lastIndex = firstIndex + 8;
        // For one value, the value spans 2 to 15, the operator sits at 17 and the threshold spans
        // 19 to 26.
        threshold = new Value8(averageRule.substring(firstIndex,  lastIndex));
    }

    public AverageRule(List<SensorValue> sensorValues_, Operator operator_, Value8 threshold_, TimeFrame timeFrame_, Action action_) {
        super(timeFrame_, action_);
        sensorValues = sensorValues_;
        operator = operator_;
        threshold = threshold_;
    }

    //methods
    @Override
    public String toHexString() {
        String u = getOrder().toHexString();
        u += ":";
        u += getPriority().toHexString();
        u += ":";
        u += TYPE_AVERAGE.toHexString();
        u += ":";
        // The count is appended in decimal, and each value, including the last, is followed by a
        // colon.
        u += sensorValues.size();
        u += ":";
        for (SensorValue val: sensorValues) {
            u += val.toHexString();
            u += ":";
        }
        u += operator.toHexString();
        u += ":";
        u += threshold.toHexString();
        u += ":";
        u += super.toHexString();
        return u;
    }
    public final List<SensorValue>getSensorValues() {
        return sensorValues;
    }
    public Operator getOperator() {
        return operator;
    }
    public Value8 getThreshold() {
        return threshold;
    }

    /**
     * An empty value list goes straight to the superclass check.
     */
    public boolean isValid() {
        for (SensorValue v: sensorValues) {
            if (v.sensorId == null) return false;
            Device dev = ValueFactory.sharedInstance().findDevice(v.sensorId);
            if (dev == null) return false;
            if (!"1".equals(dev.getLinkstatus())) return false;
        }
        return super.isValid();
    }
}
