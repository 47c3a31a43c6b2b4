package soda.com.sodasipo.Model;

import soda.com.sodasipo.Model.Helpers.Helper;

public class Value8 implements Value{
    String value;
    public Value8(String hex) {
        this.value = hex;
    }

    public Value8(int x) {
        this.value = Helper.intToHex(x, 8);
    }

    public int toInt() {
        return Helper.hexToInt(value);
    }

    public String toHexString() {
        return value;
    }

    /**
     * Equal only when the stored text matches exactly; hashCode follows the text too, so Value8
     * works as a HashMap key.
     */
    public boolean equals(Object obj){
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        return ((Value8)obj).value.equals(this.getValue());
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return ""+Helper.hexToInt(this.value);
    }

    public String getValue() {
        return value;
    }
}
