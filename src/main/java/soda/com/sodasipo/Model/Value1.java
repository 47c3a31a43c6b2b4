/*
 * Wraps a single-digit hex text value and holds shared mode constants. It converts the value to
 * decimal through Helper for toInt and toString.
 */
package soda.com.sodasipo.Model;

import soda.com.sodasipo.Model.Helpers.Helper;

public class Value1 implements Value{
    public static final Value1 SIPO_MODE_AUTO = new Value1("0");
    public static final Value1 SIPO_MODE_ON = new Value1("1");
    public static final Value1 SIPO_MODE_OFF = new Value1("2");

    public String getValue() {
        return value;
    }

    String value;
    /**
     * The text is stored as given, without checking its length or whether it holds hex digits.
     */
    public Value1(String hex) {
        this.value = hex;
    }

    public Value1(int x) {
        this.value = Helper.intToHex(x, 1);
    }

    public int toInt() {
        return Helper.hexToInt(value);
    }


    /**
     * Equal only to objects of exactly this class holding the same text, compared
     * case-sensitively; otherwise it falls back to Object identity.
     */
    public boolean equals(Object obj){
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        else {
            if (((Value1)obj).value.equals(this.getValue()))
                return true;
            else
                return super.equals(obj);
        }
    }

    public String toString() {
        return ""+Helper.hexToInt(this.value);
    }

    @Override
    public String toHexString() {
        return value;
    }
}
