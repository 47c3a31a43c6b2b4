/*
 * Two-digit counterpart of Value1: it stores hex text as given, builds it from an int with width 2
 * through Helper, and reports decimal from toString.
 */
package soda.com.sodasipo.Model;

import soda.com.sodasipo.Model.Helpers.Helper;

public class Value2 implements Value{
    String value;
    public Value2(String hex) {
        this.value = hex;
    }

    public Value2(int x) {
        this.value = Helper.intToHex(x, 2);
    }


    public int toInt() {
        return Helper.hexToInt(value);
    }

    public String toHexString() {
        return value;
    }

    /**
     * Same rule as Value1: an exact class match and equal text, otherwise Object identity decides.
     */
    public boolean equals(Object obj){
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        else {
            if (((Value2)obj).value.equals(this.getValue()))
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
