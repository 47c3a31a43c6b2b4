/*
 * Time-triggered rule holding an event-type code, a Time and an Action. It is parsed from
 * fixed-width text and written back as colon-separated hex, with the prefix from Rule in front.
 */
package soda.com.sodasipo.Model;

public class TimeRule extends Rule {

    public static final Value1 TIME_EVENT_ALWAYS = new Value1("0");
    public static final Value1 TIME_EVENT_SINGLE = new Value1("1");
    public static final Value1 TIME_EVENT_HOURLY = new Value1("2");
    public static final Value1 TIME_EVENT_DAILY = new Value1("3");
    public static final Value1 TIME_EVENT_WEEKLY = new Value1("4");
    public static final Value1 TIME_EVENT_MONTHLY = new Value1("5");
    public static final Value1 TIME_EVENT_YEARLY = new Value1("6");
    public static final Value1 TIME_EVENT_WORKDAYS = new Value1("7");
    public static final Value1 TIME_EVENT_WEEKENDS = new Value1("8");
    Value1 timeEventType;
    Time time;
    Action action;

    /**
     * Parsing starts at the event-type character, so the text must not include the prefix that
     * toHexString adds through super.toHexString().
     */
    TimeRule(String text) {
        super(TYPE_TIME);
        // Fields are read by position, not by splitting: the event type at 0 to 1, the time at
        // offset 2 for 8 characters up to 10, and the action at 11. The separators at 1 and 10 are
        // skipped unchecked, and text shorter than 12 characters throws
        // StringIndexOutOfBoundsException.
        int offset = 0;
        int length = 0;
        String hex = text.substring(offset, ++length);
        timeEventType = new Value1(hex);
        offset = offset + length + 1;
        length = 8;
        hex = text.substring(offset, offset + length);
        time = new Time(hex);
        offset = offset + length + 1;
        hex = text.substring(offset, offset + 1);
        action = new Action(hex);
    }

    public TimeRule(Value1 timeEventType, Time time, Action action) {
        super(TYPE_TIME);
        this.timeEventType = timeEventType;
        this.time = time;
        this.action = action;
    }

    public Value1 getTimeEventType() {
        return timeEventType;
    }

    public Time getTime() {
        return time;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public String toHexString() {
        return super.toHexString() + ":" + timeEventType.toHexString() + ":" + time.toHexString() + ":" + action.toHexString();
    }
}
