/*
 * Holds when something applies: a one-character type code plus a start and end Time. It is read
 * from and written as colon-separated text of the form type:start:end. The String constructor and
 * toHexString round-trip as long as no part's hex text contains a colon. The second constructor
 * takes parts that are already built.
 */
package soda.com.sodasipo.Model;

public class TimeFrame implements Value {
    /**
     * Codes for the type field: digits for general kinds, lowercase a to g for single weekdays
     * Monday to Sunday, and uppercase A to L for months January to December.
     */
    public static final Value1 TF_NEVER = new Value1("0");
    public static final Value1 TF_ALWAYS = new Value1("1");
    public static final Value1 TF_DATETIME = new Value1("2");
    public static final Value1 TF_DATE = new Value1("3");
    public static final Value1 TF_TIME = new Value1("4");
    public static final Value1 TF_WORKDAYS = new Value1("5");
    public static final Value1 TF_WEEKENDS = new Value1("6");
    public static final Value1 TF_MONDAYS = new Value1("a");
    public static final Value1 TF_TUESDAYS = new Value1("b");
    public static final Value1 TF_WEDNESDAYS = new Value1("c");
    public static final Value1 TF_THURSDAYS = new Value1("d");
    public static final Value1 TF_FRIDAYS = new Value1("e");
    public static final Value1 TF_SATURDAYS = new Value1("f");
    public static final Value1 TF_SUNDAYS = new Value1("g");
    public static final Value1 TF_JANUARY = new Value1("A");
    public static final Value1 TF_FEBRUARY = new Value1("B");
    public static final Value1 TF_MARCH = new Value1("C");
    public static final Value1 TF_APRIL = new Value1("D");
    public static final Value1 TF_MAY = new Value1("E");
    public static final Value1 TF_JUNE = new Value1("F");
    public static final Value1 TF_JULY = new Value1("G");
    public static final Value1 TF_AUGUST = new Value1("H");
    public static final Value1 TF_SEPTEMBER = new Value1("I");
    public static final Value1 TF_OCTOBER = new Value1("J");
    public static final Value1 TF_NOVEMBER = new Value1("K");
    public static final Value1 TF_DECEMBER = new Value1("L");
    Value1 type;
    Time start;
    Time end;

    public TimeFrame(String text) {
        // Fewer than three fields throws ArrayIndexOutOfBoundsException, and fields after the
        // third are ignored; String.split drops trailing empty fields, so text such as "1:x:" also
        // fails.
        String[] values = text.split(":");
        type = new Value1(values[0]);
        start = new Time(values[1]);
        end = new Time(values[2]);
    }

    public TimeFrame(Value1 type, Time start, Time end) {
        this.type = type;
        this.start = start;
        this.end = end;
    }

    @Override
    public String toHexString() {
        return (type.toHexString() + ":" + start.toHexString() + ":" + end.toHexString());
    }

    public Value1 getType() {
        return type;
    }

    public Time getStart() {
        return start;
    }

    public Time getEnd() {
        return end;
    }
}
