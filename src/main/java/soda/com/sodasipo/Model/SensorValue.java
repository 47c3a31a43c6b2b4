package soda.com.sodasipo.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class to have a handy representation of the values attributes for Conditions in SensorRules during service call
 */
public class SensorValue implements Value {

    //id of the sensor to take the value from
    Value8 sensorId;
    /**
     * All three fields stay null after the no-argument constructor. toHexString needs all three to
     * be set.
     */
    Value2 offset_bits;
    Value2 length_bits;

    /**
     * constructors
     */
    public SensorValue(){}
    public SensorValue(Value8 id, Value2 offset_bits, Value2 length_bits){
        this.sensorId = id;
        this.offset_bits = offset_bits;
        this.length_bits = length_bits;
    }

    /**
     * construct wrapper for a sensor id, offset and length
     * @param s string representation with ":" separating the attributes
     */
    SensorValue(String s){
        // Needs at least three ':'-separated parts, otherwise indexing throws
        // ArrayIndexOutOfBoundsException.
        String[] split = s.split(":");
        this.sensorId = new Value8(split[0]);
        this.offset_bits = new Value2(split[1]);
        this.length_bits = new Value2(split[2]);
    }

    /**
     * convert from string representation of a value to SensorValue objects list
     * @param s sequence of 14 char sensor values separated by ":"
     * @return a list of SensorValue objects representing the string passed
     */
    static List<SensorValue> toSensorValues(String s){
        // Reads 14-char chunks, each followed by one separator char. A 29-char string yields two
        // values, at 0-14 and 15-29. A trailing rest shorter than 14 chars is dropped, and shorter
        // input gives an empty list.
        ArrayList<SensorValue> result = new ArrayList<>();

        if(s.length() >= 14){
            //cut one sequence after another from the string
            while(s.length() >= 14){
                String substring = s.substring(0,14);
                SensorValue value = new SensorValue(substring);

                result.add(value);
                // Skips the chunk and its separator. When nothing follows, the loop ends.
                if(s.length() > 14){
                    s = s.substring(15);
                }else{
                    s = "";
                }
            }
        }

        return result;
    }


    @Override
    public String toHexString() {
        // Joined by ':', the shape the string constructor splits.
        return this.sensorId.toHexString()+":"+this.offset_bits.toHexString()+":"+this.length_bits.toHexString();
    }

    public Value8 getSensorId() {
        return sensorId;
    }

    public Value2 getOffset_bits() {
        return offset_bits;
    }

    public Value2 getLength_bits() {
        return length_bits;
    }

    public void setSensorId(Value8 value8) {
        this.sensorId = value8;
    }

    public void setOffset_bits(Value2 value2) {
        this.offset_bits = value2;
    }

    public void setLength_bits(Value2 value2) {
        this.length_bits = value2;
    }
}
