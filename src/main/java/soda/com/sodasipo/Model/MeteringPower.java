package soda.com.sodasipo.Model;

import java.text.DecimalFormat;

import soda.com.sodasipo.Model.Helpers.Helper;

/**
 * meter values of the power meter.
 */
public class MeteringPower implements Value {
    Integer power = 0;

    /** constructor
     *
     * @param s should be the current power in mW
     */
    public MeteringPower(String s){
        // s is parsed as hex, and toHexString writes it back as 8 hex digits.
        this.power = Helper.hexToInt(s);
    }

    @Override
    public String toHexString() {
        return Helper.intToHex(power,8);
    }


    /**
     * @return power in mW
     */
    public Integer getPower() {
        return power;

    }

    /**
     * @return power in W
     */
    public String getPowerInW(){
        // Converts mW to W with at most one decimal, e.g. 2500 gives "2.5".
        return ((new DecimalFormat("#.#"))).format(power/1000.0f);
    }

}
