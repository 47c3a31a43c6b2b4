package soda.com.sodasipo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the SIPO smart plug (the device can't be had here). It sits behind Robolectric's
 * Bluetooth shadows (PlugShadows), offers the MLDP service and answers the commands of the
 * project's PROTOCOL.md from its own state. All its radio events run on the main looper.
 */
public class FakeSipoPlug {
    public static final String MAC = "00:1E:C0:12:34:56";
    public static final String KEY = "SIPO1234";
    public static final String DEFAULT_NAME = "SIPO";
    public static final int LOAD_MW = 60000;
    public static final int FIRMWARE_CHUNK = 128;

    static final UUID SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    static final UUID DATA = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    static final UUID CONTROL = UUID.fromString("00035b03-58e6-07dd-021a-08123a0003ff");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte STX = 0x02, ETX = 0x03;
    private static final String ACK = "\u0006", NAK = "\u0015";
    /** log entry i was taken at LOG_START + i * 10 minutes */
    private static final long LOG_START = new GregorianCalendar(2020, 2, 1).getTimeInMillis();

    static FakeSipoPlug installed;

    // The plug's state; tests read (and may change) it.
    public String name = DEFAULT_NAME;
    /** id -> {type, name, link status} */
    public final Map<String, String[]> devices = new LinkedHashMap<>();
    public final TreeMap<Integer, String> rules = new TreeMap<>();
    public int mode = 0, relais = 0, alarmDuration = 30;
    public int logFirst = 1, logLast = 200;
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public boolean unlocked;
    /** whether the plug has a meter (command 011F) */
    public boolean metering = true;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler radio = new Handler(Looper.getMainLooper());
    private long clock = new GregorianCalendar(2020, 0, 1).getTimeInMillis(), clockSetAt = now();
    private long onMillis, lastUpdate = now(), alarmStart, alarmEnd;
    private int alarmKind, firmwareLeft, chunkReceived;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private PlugShadows.Gatt shadowGatt;
    private BluetoothGattCharacteristic data;

    private FakeSipoPlug() {
        devices.put("00000001", new String[]{"0001", "Living room", "1"});
        devices.put("00000002", new String[]{"0003", "Bathroom", "1"});
        devices.put("00000003", new String[]{"0002", "Front door", "1"});
        devices.put("00000004", new String[]{"0001", "Garage", "0"});
    }

    /** Switches Bluetooth on and puts a fresh plug in range at MAC. */
    public static FakeSipoPlug install() {
        final FakeSipoPlug plug = new FakeSipoPlug();
        installed = plug;
        shadowOf(adapter()).setEnabled(true);
        shadowOf(adapter().getRemoteDevice(MAC)).setGattConnectionInterceptor(plug::onConnect);
        return plug;
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The plug advertises all the time: a scan that starts sees it (PlugShadows.Adapter). */
    static void advertiseTo(final BluetoothAdapter.LeScanCallback callback) {
        final FakeSipoPlug plug = installed;
        if (plug == null || plug.app != RuntimeEnvironment.getApplication()) {
            return;
        }
        plug.radio.post(() -> {
            if (shadowOf(adapter()).getLeScanCallbacks().contains(callback)) {
                callback.onLeScan(adapter().getRemoteDevice(MAC), -50, new byte[62]);
            }
        });
    }

    private void onConnect(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic newData = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        newData.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(newData);
        service.addCharacteristic(new BluetoothGattCharacteristic(CONTROL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        final PlugShadows.Gatt shadow = Shadow.extract(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(newData);
        shadow.plug = this;
        radio.post(() -> {
            gatt = newGatt;
            shadowGatt = shadow;
            data = newData;
            unlocked = false;
            firmwareLeft = 0;
            frame.reset();
            shadow.notifyConnection(MAC);
        });
    }

    /** Called by PlugShadows.Gatt for every write the app makes. */
    void onWrite(BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (characteristic.getUuid().equals(DATA)) {
            radio.post(() -> receive(value));
        }
    }

    private void receive(byte[] value) {
        if (firmwareLeft > 0) {
            firmware.write(value, 0, value.length);
            firmwareLeft -= value.length;
            chunkReceived += value.length;
            if (chunkReceived >= FIRMWARE_CHUNK || firmwareLeft <= 0) {
                chunkReceived = 0;
                answer(ACK);
            }
            return;
        }
        for (byte b : value) {
            if (b == STX) {
                frame.reset();
            } else if (b == ETX) {
                String text = new String(frame.toByteArray(), StandardCharsets.US_ASCII);
                try {
                    command(text.substring(0, 4), text.substring(4));
                } catch (RuntimeException e) {
                    answer(NAK);
                }
            } else {
                frame.write(b);
            }
        }
    }

    private void command(String code, String arg) {
        if (!unlocked && !code.equals("0000")) {
            answer(NAK);
            return;
        }
        advance();
        long now = now();
        switch (code) {
            case "0000": unlocked = arg.equals(KEY); answer(unlocked ? ACK : NAK); break;
            case "0002":
                unlocked = false;
                answer(ACK);
                radio.post(() -> shadowGatt.notifyDisconnection(MAC));
                break;
            case "000F": answer(ACK); break;
            case "0101": answer(name); break;
            case "0201": name = arg; answer(ACK); break;
            case "0103": answer("1.0"); break;
            case "0104": answer("1.4.2"); break;
            case "F140": answer("SAM0012345"); break;
            case "010A": answer("SODA"); break;
            case "0107": answer(hexTime(clock + now - clockSetAt)); break;
            case "0207": clock = millis(arg); clockSetAt = now; answer(ACK); break;
            case "0108": answer("" + mode); break;
            case "0208": mode = Integer.parseInt(arg); answer(ACK); break;
            case "0109": answer(hex(alarmDuration, 4)); break;
            case "0209": alarmDuration = Integer.parseInt(arg, 16); answer(ACK); break;
            case "010C": answer(relaisOn(now) ? "1" : "0"); break;
            case "020C":
                int value = Integer.parseInt(arg);
                if (value < 2) {
                    relais = value;
                    alarmEnd = 0;
                } else {
                    alarmKind = value;
                    alarmStart = now;
                    alarmEnd = now + alarmDuration * 1000L;
                }
                answer(ACK);
                break;
            case "011F": answer(metering ? "1" : "0"); break;
            case "0110": answer(hex(relaisOn(now) ? LOAD_MW : 0, 8)); break;
            case "0111": answer(hex(onMillis * LOAD_MW / 3600000, 8) + ":" + hex(onMillis / 1000, 8)); break;
            case "01A0": answer(deviceList()); break;
            case "02A2":
                String[] rename = arg.split(":", 2);
                if (devices.containsKey(rename[0])) {
                    devices.get(rename[0])[1] = rename[1];
                }
                answer(deviceList());
                break;
            case "03A0": devices.remove(arg); answer(deviceList()); break;
            case "01B0": answer(ruleList()); break;
            case "02B0": rules.put(rules.isEmpty() ? 1 : rules.lastKey() + 1, arg); answer(ACK); break;
            case "03B0": rules.remove(Integer.parseInt(arg, 16)); answer(ACK); break;
            case "01C4": answer(hex(logFirst, 8)); break;
            case "01C2": answer(hex(logLast, 8)); break;
            case "01C0":
                String[] range = arg.split(":");
                answer(logEntries(range[0], Integer.parseInt(range[1], 16), Integer.parseInt(range[2], 16)));
                break;
            case "0F0F": rules.clear(); logFirst = ++logLast; name = DEFAULT_NAME; answer(ACK); break;
            case "000D":
                firmware.reset();
                firmwareLeft = Integer.parseInt(arg, 16);
                chunkReceived = 0;
                answer(ACK);
                break;
            default: answer(NAK);
        }
    }

    /** Counts the time the relais was on since the last command (a blinking relais half of it). */
    private void advance() {
        long now = now();
        long inAlarm = Math.max(0, Math.min(now, alarmEnd) - lastUpdate);
        onMillis += (alarmKind == 3 ? inAlarm / 2 : inAlarm) + (relais == 1 ? now - lastUpdate - inAlarm : 0);
        lastUpdate = now;
    }

    private boolean relaisOn(long now) {
        if (now < alarmEnd) {
            return alarmKind == 2 || (now - alarmStart) / 1000 % 2 == 0;
        }
        return relais == 1;
    }

    private String deviceList() {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, String[]> device : devices.entrySet()) {
            String[] d = device.getValue();
            list.append(list.length() > 0 ? ";" : "").append(device.getKey()).append(':')
                    .append(d[0]).append(':').append(d[1]).append(':').append(d[2]);
        }
        return list.toString();
    }

    private String ruleList() {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<Integer, String> rule : rules.entrySet()) {
            list.append(list.length() > 0 ? ";" : "").append(hex(rule.getKey(), 4)).append(':').append(rule.getValue());
        }
        return list.toString();
    }

    private String logEntries(String id, int from, int to) {
        StringBuilder list = new StringBuilder();
        String[] device = devices.get(id);
        for (int i = Math.max(from, logFirst); device != null && i <= Math.min(to, logLast); i++) {
            list.append(list.length() > 0 ? ";" : "").append(hex(i, 8)).append(':')
                    .append(hexTime(LOG_START + i * 600000L)).append(':')
                    .append(payload(device[0], Integer.parseInt(id, 16), i));
        }
        return list.toString();
    }

    /** A sensor's reading at log index i (layouts as in DEVICES.md); flat from 100 to 159. */
    private static String payload(String type, int id, int i) {
        int level = i >= 100 && i < 160 ? 0 : (i + id) % 8;
        switch (type) {
            case "0001": return hex(6000 + 50 * level, 4);                         // 20.0 .. 23.5 °C
            case "0003": return hex(5500 + 50 * level, 4) + hex(80 + 2 * level, 2); // 15.0 .. 18.5 °C, 40 .. 47 %
            default: return hex(level % 3, 1);                                      // closed, open, tilted
        }
    }

    /** Sends the text framed, split into notifications of at most 20 bytes. */
    private void answer(String text) {
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        byte[] framed = new byte[body.length + 2];
        framed[0] = STX;
        System.arraycopy(body, 0, framed, 1, body.length);
        framed[framed.length - 1] = ETX;
        for (int i = 0; i < framed.length; i += 20) {
            final byte[] part = Arrays.copyOfRange(framed, i, Math.min(framed.length, i + 20));
            radio.post(() -> notifyApp(part));
        }
    }

    private void notifyApp(byte[] value) {
        byte[] cccd = data.getDescriptor(CCCD).getValue();
        if (shadowGatt.isConnected() && Arrays.equals(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            data.setValue(value);
            shadowGatt.getGattCallback().onCharacteristicChanged(gatt, data, value);
        }
    }

    private static long now() {
        return SystemClock.uptimeMillis();
    }

    private static String hex(long value, int digits) {
        return String.format("%0" + digits + "X", value);
    }

    /** Time as the app packs it: year-2012 (6 bits), month 4, day 5, hours 5, minutes 6, seconds 6. */
    private static String hexTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return hex((long) (c.get(Calendar.YEAR) - 2012) << 26 | (c.get(Calendar.MONTH) + 1) << 22
                | c.get(Calendar.DAY_OF_MONTH) << 17 | c.get(Calendar.HOUR_OF_DAY) << 12
                | c.get(Calendar.MINUTE) << 6 | c.get(Calendar.SECOND), 8);
    }

    private static long millis(String hexTime) {
        long t = Long.parseLong(hexTime, 16);
        return new GregorianCalendar((int) (t >> 26) + 2012, (int) (t >> 22 & 15) - 1, (int) (t >> 17 & 31),
                (int) (t >> 12 & 31), (int) (t >> 6 & 63), (int) (t & 63)).getTimeInMillis();
    }
}
