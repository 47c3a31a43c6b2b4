/*
 * Stores hex text unchecked and converts it to decimal through Helper. Unlike Value1 and Value2 it
 * has no int constructor, so callers must supply the text.
 */
package soda.com.sodasipo.Model;

import soda.com.sodasipo.Model.Helpers.Helper;

public class Value4 implements Value{
    String value;
    public Value4(String hex) {
        this.value = hex;
    }

    public int toInt() {
        return Helper.hexToInt(value);
    }

    public String toHexString() {
        return value;
    }

    /**
     * Equal only for exactly this class with matching text; otherwise Object identity decides.
     */
    public boolean equals(Object obj){
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        else {
            if (((Value4)obj).value.equals(this.getValue()))
                return true;
            else
                return super.equals(obj);
        }
    }

    public String toString() {
        return ""+Helper.hexToInt(this.value);
    }

    public String getValue() {
        return value;
    }
}
