/*
 * Drives PlugService against the FakeSipoPlug that PlugTestSupport installs: login with the right
 * and the wrong key, a rule write followed by a read, a firmware transfer and recovery after the
 * link drops. Each test installs a fresh plug and service first. Answers come through the
 * service's worker thread and the main looper, and callbacks or broadcast receivers collect them
 * into lists. waitUntil idles the looper until those lists fill, or fails the test when its time
 * runs out.
 */
package soda.com.sodasipo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static soda.com.sodasipo.PlugTestSupport.waitUntil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import soda.com.sodasipo.Model.Action;
import soda.com.sodasipo.Model.Device;
import soda.com.sodasipo.Model.Rule;
import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.Model.TimeRule;
import soda.com.sodasipo.Model.ValueFactory;
import soda.com.sodasipo.stubs.FakeSipoPlug;

@RunWith(RobolectricTestRunner.class)
public class PlugLinkTest {

    @Test
    public void loginWithTheKeyReadsTheDevices() throws Exception {
        PlugTestSupport.installPlug();
        PlugService service = PlugTestSupport.login();

        assertTrue(service.isLoggedIn());
        List<Device> devices = ValueFactory.sharedInstance().getConnectedDevices();
        // After login the device list is read into the shared ValueFactory. The FakeSipoPlug
        // offers four devices, and the one at index 1 is checked by name and by type code.
        assertEquals(4, devices.size());
        assertEquals("Bathroom", devices.get(1).getName());
        assertEquals("0003", devices.get(1).getType().toHexString());
    }

    @Test
    public void wrongKeyFailsTheLogin() throws Exception {
        PlugTestSupport.installPlug();
        // The receiver is registered before connecting, so a failure broadcast sent during the
        // connect is not missed. Both actions are recorded, so a wrongly sent success would also
        // show up in the list.
        final List<String> result = PlugTestSupport.recordBroadcasts(PlugService.ACTION_GATT_LOGIN_SUCCESS, PlugService.ACTION_GATT_LOGIN_FAILED);
        PlugService service = PlugTestSupport.connect("WRONGKEY");
        waitUntil(() -> !result.isEmpty(), 10);

        assertEquals(Arrays.asList(PlugService.ACTION_GATT_LOGIN_FAILED), result);
        assertFalse(service.isLoggedIn());
    }

    @Test
    public void ruleSetAndReadBackOverSeveralPackets() throws Exception {
        PlugTestSupport.installPlug();
        final PlugService service = PlugTestSupport.login();
        Rule rule = new TimeRule(TimeRule.TIME_EVENT_DAILY, new Time(2024, 5, 6, 7, 30, 0), new Action(Action.SET));
        final List<List<Rule>> answers = new ArrayList<>();

        // getRules starts only inside setRule's answer callback, so the read-back comes after the
        // plug has acknowledged the write.
        service.setRule(rule, data -> service.getRules(answers::add));
        waitUntil(() -> !answers.isEmpty(), 5);

        Rule read = answers.get(0).get(0);
        assertEquals(1, answers.get(0).size());
        // The first rule the plug stores is expected to get id 0001, and its hex form must equal
        // the one that was sent.
        assertEquals("0001", read.getId().toHexString());
        assertEquals(rule.toHexString(), read.toHexString());
    }

    @Test
    public void firmwareReachesThePlugByteForByte() throws Exception {
        final FakeSipoPlug plug = PlugTestSupport.installPlug();
        PlugService service = PlugTestSupport.login();
        final byte[] firmware = new byte[300];
        // The fixed seed gives the same 300 bytes on every run.
        new Random(7).nextBytes(firmware);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "firmware.bin");
        Files.write(file.toPath(), firmware);
        final List<Boolean> done = new ArrayList<>();

        service.sendFirmwareUpdate(file.getPath(), done::add, progress -> { });
        // Both the completion callback and the plug's received byte count are awaited, because
        // either one can arrive first.
        waitUntil(() -> !done.isEmpty() && plug.firmware.size() == firmware.length, 10);

        assertArrayEquals(firmware, plug.firmware.toByteArray());
        assertEquals(Arrays.asList(true), done);
    }

    /** The link drops while an answer is awaited: the next connect logs in all the same. */
    @Test
    public void aDroppedLinkLeavesNothingAwaitedForTheNextLogin() throws Exception {
        PlugTestSupport.installPlug();
        PlugService service = PlugTestSupport.login();
        service.sendRaw(new byte[]{'A'}, data -> { });             // no frame end: never answered
        service.disconnect();
        waitUntil(() -> !service.isConnected(), 5);
        // The unanswered request must not block a second login on the same service.
        assertFalse(service.isLoggedIn());

        assertTrue(PlugTestSupport.login().isLoggedIn());
    }

    /** The link drops before the login is sent: the retry connects again and logs in to that plug. */
    @Test
    public void theRetryAfterAnEarlyDropLogsIn() throws Exception {
        PlugTestSupport.installPlug();
        final List<String> result = PlugTestSupport.recordBroadcasts(PlugService.ACTION_GATT_LOGIN_SUCCESS, PlugService.ACTION_GATT_LOGIN_FAILED);
        final PlugService service = PlugTestSupport.connect(FakeSipoPlug.KEY);
        waitUntil(service::isConnected, 5);
        service.disconnect();

        // This waits longer than login's usual ten seconds to leave room for the reconnect.
        // Exactly one success and no failure broadcast is expected.
        waitUntil(() -> !result.isEmpty(), 15);
        assertEquals(Arrays.asList(PlugService.ACTION_GATT_LOGIN_SUCCESS), result);
        assertTrue(service.isLoggedIn());
    }
}
