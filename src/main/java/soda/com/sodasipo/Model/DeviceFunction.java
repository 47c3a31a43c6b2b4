/*
 * Converts a raw integer reading into a scaled value with a unit, using a linear offset and slope.
 */
package soda.com.sodasipo.Model;

public class DeviceFunction {

    float offset = 0;
    float slope = 0;
    String unit = "";

    public DeviceFunction(String unit, float offset, float slope) {
        this.unit = unit;
        this.offset = offset;
        this.slope = slope;
    }

    public  String getUnit() {
        return unit;
    }
    public  float getOffset() {
        return offset;
    }
    public  float getSlope() {
        return slope;
    }


    public float getValue(int raw) {
        // output = (input - offset) / slope
        return (raw - offset) / slope;
    }

}
