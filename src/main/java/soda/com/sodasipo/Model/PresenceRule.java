/*
 * Represents a presence-simulation rule made of a simulation type, a start and end Time, and four
 * two-character values for event counts and pauses. It converts the rule to and from the
 * colon-separated hex string used for rules. The string constructor reads only the fields after
 * the rule type, while toHexString writes the full rule with order, priority and type in front.
 */
package soda.com.sodasipo.Model;

/**
 * The SIPO presence rule class.
 */
public class PresenceRule extends Rule implements Value {

    /**
     * Codes for the simulation type, written as the first field after the rule type.
     */
    public static final Value1 SINGLE = new Value1("1");
    public static final Value1 DAILY = new Value1("2");
    public static final Value1 WEEKDAYS = new Value1("3");
    public static final Value1 WEEKENDS = new Value1("4");

    Value1 simulationType;

    Time start;
    Time end;

    Value2 minNumEvents;
    Value2 maxNumEvents;
    Value2 minTimePause;
    Value2 maxTimePause;

    /**
     * Reads fixed-width fields with one separator character skipped between each: type at 0, start
     * at 2 to 10, end at 11 to 19, then the four counts at 20, 23, 26 and 29, two characters each.
     * So s needs at least 31 characters, or substring throws StringIndexOutOfBoundsException.
     * Order and priority keep their defaults of 0.
     */
    PresenceRule(String s){
        int startIndex = 0;
        int endIndex = 0;
        String substring;

        endIndex = startIndex+1; startIndex = 0;
        substring = s.substring(startIndex,endIndex);
        this.simulationType = new Value1(substring);

        //advance pointer on s, skipping the ':' separator
        startIndex = endIndex + 1; endIndex = startIndex + 8;
        substring = s.substring(startIndex,endIndex);
        this.start = new Time(substring);

        //advance pointer on s
        startIndex = endIndex + 1; endIndex = startIndex + 8;
        substring = s.substring(startIndex,endIndex);
        this.end = new Time(substring);

        //advance pointer on s
        startIndex = endIndex + 1; endIndex = startIndex + 2;
        substring = s.substring(startIndex,endIndex);
        this.minNumEvents = new Value2(substring);

        //advance pointer on s
        startIndex = endIndex + 1; endIndex = startIndex + 2;
        substring = s.substring(startIndex,endIndex);
        this.maxNumEvents = new Value2(substring);

        //advance pointer on s
        startIndex = endIndex + 1; endIndex = startIndex + 2;
        substring = s.substring(startIndex,endIndex);
        this.minTimePause = new Value2(substring);

        //advance pointer on s
        startIndex = endIndex + 1; endIndex = startIndex + 2;
        substring = s.substring(startIndex,endIndex);
        this.maxTimePause = new Value2(substring);

    }

    public PresenceRule(Value1 simulationType, Time start, Time end, Value2 minNumEvents, Value2 maxNumEvents, Value2 minTimePause,Value2 maxTimePause){
        this.simulationType = simulationType;
        this.start = start;
        this.end = end;
        this.minNumEvents = minNumEvents;
        this.maxNumEvents = maxNumEvents;
        this.minTimePause = minTimePause;
        this.maxTimePause = maxTimePause;
    }

    @Override
    public String toHexString() {
        // The type is written from TYPE_PRESENCE because neither constructor sets the type held in
        // Rule; the fields after it follow the layout the string constructor reads.
        String res = getOrder().toHexString()+":";
        res += getPriority().toHexString()+":";
        res += TYPE_PRESENCE.toHexString()+":"; //type

        res += this.simulationType.toHexString()+":";
        res += this.start.toHexString()+":";
        res += this.end.toHexString()+":";

        res += this.minNumEvents.toHexString()+":";
        res += this.maxNumEvents.toHexString()+":";
        res += this.minTimePause.toHexString()+":";
        res += this.maxTimePause.toHexString();
        return res;
    }

    public Value1 getSimulationType() {
        return simulationType;
    }

    public Time getStart() {
        return start;
    }

    public Time getEnd() {
        return end;
    }

    public Value2 getMinNumEvents() {
        return minNumEvents;
    }

    public Value2 getMaxNumEvents() {
        return maxNumEvents;
    }

    public Value2 getMinTimePause() {
        return minTimePause;
    }

    public Value2 getMaxTimePause() {
        return maxTimePause;
    }
}
