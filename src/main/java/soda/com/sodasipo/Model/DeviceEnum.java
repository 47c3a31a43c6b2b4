/*
 * Maps enum keys to display names. addValue overwrites a duplicate key and returns this, so calls
 * can be chained.
 */
package soda.com.sodasipo.Model;

import java.util.HashMap;
import java.util.Map;

public class DeviceEnum {

    Map<Value8, String> values = new HashMap<Value8, String>();

    public DeviceEnum addValue(Value8 key, String name) {
        values.put(key, name);
        return this;
    }

}
