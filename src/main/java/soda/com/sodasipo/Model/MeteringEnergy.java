package soda.com.sodasipo.Model;

import java.text.DecimalFormat;

import soda.com.sodasipo.Model.Helpers.Helper;

/**
 * meter values of the energy meter.
 */
public class MeteringEnergy implements Value {

    Integer energy = 0;
    Integer time = 0;

    /**
     *
     * @param s must be a String of format "energy:time"
     */
    public MeteringEnergy(String s){
        // Expects exactly one ':'. Any other shape leaves both energy and time at 0.
        String[] split = s.split(":");
        if(split.length == 2){
            this.energy = Helper.hexToInt(split[0]);
            this.time   = Helper.hexToInt(split[1]);
        }
    }

    @Override
    public String toHexString() {
        String res;
        // Each field is written as 8 hex digits and joined by ':', the same shape the constructor
        // splits.
        res = Helper.intToHex(energy,8);
        res+=":";
        res+=Helper.intToHex(time,8);
        return res;
    }

    /**
     * @return energy of this metering in milliWh
     */
    public Integer getEnergy() {
        return energy;
    }

    /**
     * @return time of this metering in seconds
     */
    public Integer getTime() {
        return time;
    }

    /**
     * @return energy of this metering in Wh
     */
    public String getEnergyInWh(){
        // Converts milliWh to Wh with at most one decimal, e.g. 1234 gives "1.2" and 3000 gives
        // "3".
        return ((new DecimalFormat("#.#"))).format(energy/1000.0f);
    }

    /**
     * @return the time of this metering in minutes
     */
    public String getMinutes(){
        // Integer division drops the remainder, e.g. 125 seconds gives "2".
        return ""+time/60;
    }
}
