package soda.com.sodasipo.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for sensor rule. Actually it is the wrapper for the ActionRule, what is activated by the conditions listed in the sensor rule
 */
public class SensorRule extends ActionRule implements Value {
    List<Condition> conditions = new ArrayList<>();

    /**
     * super receives the whole string before this constructor reads it again from index 0.
     */
    SensorRule(String s){
        super(s);

        int startIndex = 0;
        int endIndex = 0;
        String substring;

        //number of conditions
        endIndex = startIndex+1; startIndex = 0;
        substring = s.substring(startIndex,endIndex);
        // The count is one decimal digit, so at most 9 conditions. A non-digit throws
        // NumberFormatException.
        int countConditions = Integer.parseInt(substring);

        //advance pointer on s; each condition takes 25 chars plus a separator
        startIndex = endIndex + 1;
        // Each condition takes 25 chars and one separator, and the last separator is excluded. 2
        // conditions give start 2 and end 2 + 52 - 1 = 53. No conditions give an empty substring.
        endIndex = Math.max(startIndex, startIndex + countConditions*(25+1)-1);
        substring = s.substring(startIndex,endIndex);
        this.conditions = Condition.toConditions(substring);
    }

    public SensorRule(List<Condition> conditions,TimeFrame timeFrame, Action action){
        super(timeFrame,action);
        this.conditions = conditions;
    }

    @Override
    public String toHexString() {
        String res = getOrder().toHexString()+":";
        res += getPriority().toHexString()+":";
        res += TYPE_SENSOR.toHexString()+":";
        // The count is written in decimal. The constructor reads one digit, so only 0 to 9
        // conditions round-trip.
        res += this.conditions.size()+":";

        for(Condition condition: this.conditions)
        {
            res += condition.toHexString();
            res += ":";
        }

        res += super.toHexString();
        return res;
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List<Condition> getConditions() {
        return this.conditions;
    }

    @Override
    public boolean isValid() {
        // Any null or invalid condition makes the rule invalid. An empty list defers to the parent
        // check.
        for (Condition condition : this.conditions) {
            if(condition == null || !condition.isValid()){
                return false;
            }
        }
        return super.isValid();
    }
}
