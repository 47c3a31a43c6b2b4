/*
 * Robolectric tests of the shared ValueFactory. They cover decoding device values from hex
 * payloads, converting between floats and Value8, naming devices, writing rule text, parsing log
 * lists, and keeping the paired-plug list. Before each test, setUp clears the current physical
 * device and installs Bathroom, Front door and Garage. The factory is one shared instance, so
 * without this its state would carry over between tests.
 */
package soda.com.sodasipo.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceDefinitionsTest {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * sharedInstance is the same object in every test, which is why setUp resets it.
     */
    ValueFactory factory = ValueFactory.sharedInstance();
    Device bathroom = new Device("00000002:0003:Bathroom:1");
    Device door = new Device("00000003:0002:Front door:1");
    Device garage = new Device("00000004:0001:Garage:0");

    @Before
    public void setUp() {
        // The current plug is cleared first. The paired-plugs test shows that setConnectedDevices
        // stores devices on the current paired plug when one is set.
        factory.setCurrentPhysicalDevice(null);
        factory.setConnectedDevices(Arrays.asList(bathroom, door, garage), context);
    }

    @Test
    public void valuesDecodeFromPayloadsAndConvertBothWays() {
        List<DeviceValue> climate = factory.getDeviceOptions(bathroom).getValues();
        DeviceValue temperature = climate.get(0);
        // The one payload 18065A decodes to 21.5 for the first value and 45 for the second.
        assertEquals(21.5f, temperature.getValue("18065A"), 0.001f);
        assertEquals(45f, climate.get(1).getValue("18065A"), 0.001f);

        assertEquals("Door contact", ValueFactory.getTypeDisplayName(door));
        ImageView icon = new ImageView(context);
        ValueFactory.imageToImageView(context, icon, door);
        assertNotNull(icon.getDrawable());

        DeviceValue state = factory.getDeviceOptions(door).getValues().get(0);
        // The raw reading 1 is looked up among the state's allowed Value8 values to find its name,
        // open.
        int raw = (int) state.getValue("1");
        assertEquals("open", state.getValueNames().get(state.getValues().indexOf(new Value8(raw))));
        assertEquals(Arrays.asList("closed", "open"), state.getAllowedValueNames());
        assertEquals(Arrays.asList("is", "is not"), state.getOperatorNames(context));

        // 21.5 °C encodes to 00001806, the same hex that begins the 18065A payload.
        assertEquals(new Value8("00001806"), ValueFactory.makeValue8(temperature, 21.5f));
        // A negative fraction survives the round trip, and the state value 2 comes back exactly,
        // with zero tolerance.
        assertEquals(-12.25f, ValueFactory.makeFloat(temperature, ValueFactory.makeValue8(temperature, -12.25f)), 0.001f);
        assertEquals(2f, ValueFactory.makeFloat(state, ValueFactory.makeValue8(state, 2f)), 0f);

        DeviceFunctionPrototype prototype = factory.getDeviceFunctionPrototypes().get("1");
        // Prototype 1 matches only Bathroom with true, and two devices with false.
        assertEquals(Collections.singletonList(bathroom), factory.findDevicesForFunctionPrototype(prototype, true));
        assertEquals(2, factory.findDevicesForFunctionPrototype(prototype, false).size());
        // makeValue8 must throw IllegalArgumentException for 90.
        try {
            ValueFactory.makeValue8(prototype, 90f);
            fail("90 °C lies above the prototype's max");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void ruleLineNamesDevicesValuesTimeFrameAndAction() {
        SensorRule rule = new SensorRule(Arrays.asList(
                RuleTextTest.condition("00000002", 0, 16, Operator.MORE, 6150),
                RuleTextTest.condition("00000003", 0, 4, Operator.NOT_EQUAL, 1)),
                RuleTextTest.frame(), new Action(Action.SET));
        // The condition value 6150 is 0x1806, so it renders as 21.5 °C. Value 1 renders as open,
        // and the shared frame gives daily from 07:30 to 22:00.
        assertEquals("If Bathroom Temperature is above 21.5 °C and Front door State is not open, "
                + "daily from 07:30 to 22:00: switch on", ValueFactory.toString(context, rule));
        // A line that does not parse as a rule yields null rather than an exception.
        assertNull(ValueFactory.from("01:00:4:x"));
    }

    @Test
    public void logListParses() {
        // Entries are separated by semicolons. 04420000 is the packed form of 2013-01-01 00:00:00,
        // as RuleTextTest checks, hence year 2013.
        List<LogData> data = ValueFactory.parseLogData("00000005:04420000:1806;00000006:04420000:18065A");
        assertEquals(2, data.size());
        assertEquals(6, data.get(1).getId().toInt());
        assertEquals("18065A", data.get(1).getPayload());
        assertEquals(2013, data.get(0).getTime().getYear());
        // An empty string gives an empty list.
        assertTrue(ValueFactory.parseLogData("").isEmpty());
    }

    @Test
    public void pairedPlugsAreReplacedByAddressAndKeepTheirDevices() {
        // A plug whose address is already paired replaces that entry in place: A2 takes A's first
        // position and the count stays 2.
        factory.addToPairedDevices(context, new PhysicalDevice("A", "SIPO", "00:11", "k"));
        factory.addToPairedDevices(context, new PhysicalDevice("B", "SIPO", "00:22", "k"));
        factory.addToPairedDevices(context, new PhysicalDevice("A2", "SIPO", "00:11", "k"));
        List<PhysicalDevice> paired = factory.getPairedDevices(context);
        assertEquals(2, paired.size());
        assertEquals("A2", paired.get(0).getName());

        // With the second plug current, setConnectedDevices stores the door device on that paired
        // entry.
        factory.setCurrentPhysicalDevice(paired.get(1));
        factory.setConnectedDevices(Collections.singletonList(door), context);
        assertEquals("Front door", factory.getPairedDevices(context).get(1).getConnectedDevices().get(0).getName());

        // Removing the first plug leaves the other one, now at index 0.
        factory.removePairedDevice(context, paired.get(0));
        assertEquals("00:22", factory.getPairedDevices(context).get(0).getAddress());
        assertEquals(1, factory.getPairedDevices(context).size());
    }
}
