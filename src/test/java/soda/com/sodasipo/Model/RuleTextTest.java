/*
 * Plain JUnit tests, without Robolectric, of the rule hex format, the Helper conversions and
 * packed Time values. Each kind of rule is given an order and a priority, written with
 * toHexString, and read back with ValueFactory.from. The result must have the same class and
 * produce the same hex. parseRules reads the plug's id-prefixed list. The static condition and
 * frame builders are also used by DeviceDefinitionsTest.
 */
package soda.com.sodasipo.Model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import soda.com.sodasipo.Model.Helpers.Helper;

public class RuleTextTest {

    /**
     * Builds a condition that compares sensor sensorId's value at the given offset and length with
     * value, using the operator. sensorId is the eight-hex-digit text that Value8 takes.
     */
    static Condition condition(String sensorId, int offset, int length, Value1 operator, int value) {
        Condition condition = new Condition();
        condition.setSensorValue(new SensorValue(new Value8(sensorId), new Value2(offset), new Value2(length)));
        condition.setOperator(new Operator(operator));
        condition.setValue(new Value8(value));
        return condition;
    }

    /**
     * A TF_TIME frame from 07:30 to 22:00. DeviceDefinitionsTest expects it to read as daily,
     * without the 2013-01-01 date.
     */
    static TimeFrame frame() {
        return new TimeFrame(TimeFrame.TF_TIME, new Time(2013, 1, 1, 7, 30, 0), new Time(2013, 1, 1, 22, 0, 0));
    }

    @Test
    public void eachRuleTypeReadsBackWhatItWrote() {
        List<Rule> rules = Arrays.asList(
                new TimeRule(TimeRule.TIME_EVENT_WEEKLY, new Time(2024, 5, 3, 7, 30, 0), new Action(Action.SET)),
                new SensorRule(Arrays.asList(condition("00000002", 0, 16, Operator.MORE, 6150),
                        condition("00000003", 0, 4, Operator.NOT_EQUAL, 1)), frame(), new Action(Action.ALARM)),
                new AverageRule(Arrays.asList(new SensorValue(new Value8("00000001"), new Value2(0), new Value2(16)),
                        new SensorValue(new Value8("00000002"), new Value2(0), new Value2(16))),
                        new Operator(Operator.LESS), new Value8(6000), frame(), new Action(Action.RELEASE)),
                new PresenceRule(PresenceRule.DAILY, new Time(2024, 5, 3, 18, 0, 0), new Time(2024, 5, 3, 23, 0, 0),
                        new Value2(1), new Value2(5), new Value2(10), new Value2(60)),
                // empty lists are written with a count of 0
                new SensorRule(new ArrayList<Condition>(), frame(), new Action(Action.SET)),
                new AverageRule(new ArrayList<SensorValue>(), new Operator(Operator.LESS), new Value8(6000), frame(), new Action(Action.SET)));
        for (int i = 0; i < rules.size(); i++) {
            Rule rule = rules.get(i);
            // i + 1 gives each rule a distinct order, so the rule at index 2 reads back with order
            // 3.
            rule.setOrder(new Value2(i + 1));
            rule.setPriority(new Value2(3));
            // Equal rewritten hex shows that every field survives the round trip, including the
            // zero-count lists.
            Rule back = ValueFactory.from(rule.toHexString());
            assertEquals(rule.getClass(), back.getClass());
            assertEquals(rule.toHexString(), back.toHexString());
        }
        // Spot checks that fields are really decoded: value 6150, the NOT_EQUAL operator and the
        // ALARM action.
        SensorRule sensorRule = (SensorRule) ValueFactory.from(rules.get(1).toHexString());
        assertEquals(new Value8(6150), sensorRule.getConditions().get(0).getValue());
        assertEquals(Operator.NOT_EQUAL, sensorRule.getConditions().get(1).getOperator().getType());
        assertEquals(Action.ALARM, sensorRule.getAction().getType());
        assertEquals(3, ValueFactory.from(rules.get(2).toHexString()).getOrder().toInt());

        // the plug's list: "IIII:" + rule text, returned by order
        List<Rule> parsed = ValueFactory.parseRules("0007:" + rules.get(3).toHexString() + ";0002:" + rules.get(0).toHexString());
        assertEquals(2, parsed.size());
        assertEquals(new Value4("0002"), parsed.get(0).getId());
        assertEquals(TimeRule.class, parsed.get(0).getClass());
        assertEquals(new Value4("0007"), parsed.get(1).getId());
    }

    @Test
    public void helperConversions() {
        // Each character becomes its two-digit ASCII code: '0' is 30, 'a' is 61 and 'b' is 62.
        assertEquals("303030306162", Helper.stringToASCIIHexString("0000ab"));
        assertEquals("0000ab", Helper.stringFromASCIIHexString("303030306162"));
        // intToHex pads to the given width with upper-case digits. hexToInt accepts lower case,
        // and FFFFFFFF wraps to -1 as a 32-bit int.
        assertEquals("00FF", Helper.intToHex(255, 4));
        assertEquals(255, Helper.hexToInt("00ff"));
        assertEquals(-1, Helper.hexToInt("FFFFFFFF"));
        // intToBin(5, 4) pads to four digits. toBinary gives four bits per hex digit, so 01A1
        // becomes 16 bits, and 0x1A1 is 417.
        assertEquals("0101", Helper.intToBin(5, 4));
        assertEquals("0000000110100001", Helper.toBinary("01A1"));
        assertEquals(417, Helper.binToInt("000110100001"));
        // binToHex pads to four hex digits: 110100001 is 0x1A1, written 01A1.
        assertEquals("01A1", Helper.binToHex("110100001", 4));
        byte[] bytes = {0x02, (byte) 0xAF, 0x03};
        assertEquals("02AF03", Helper.bytesToHex(bytes));
        assertArrayEquals(bytes, Helper.hexToBytes("02AF03"));
    }

    @Test
    public void timePacksAndUnpacks() {
        // 2013-01-01 00:00:00 packs to 04420000, the value carried by DeviceDefinitionsTest's log
        // entries.
        assertEquals("04420000", new Time(2013, 1, 1, 0, 0, 0).toHexString());
        // 2047-12-31 23:59:58 round-trips field by field. getDate must also equal that instant
        // built with GregorianCalendar in the default time zone.
        Time time = new Time(new Time(2047, 12, 31, 23, 59, 58).toHexString());
        assertEquals(Arrays.asList(2047, 12, 31, 23, 59, 58), Arrays.asList(time.getYear(), time.getMonth(),
                time.getDay(), time.getHours(), time.getMinutes(), time.getSeconds()));
        assertEquals(new GregorianCalendar(2047, Calendar.DECEMBER, 31, 23, 59, 58).getTime(), time.getDate());
    }
}
