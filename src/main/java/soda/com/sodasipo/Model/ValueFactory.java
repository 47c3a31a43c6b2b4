/*
 * Keeps shared state in one lazily created instance: an application context, the current plug, its
 * connected devices, and four definition maps that are filled together on the first lookup. Paired
 * plugs exist only in SharedPreferences as one JSON array, and each change reads the whole list,
 * edits it and writes it back. Definition lookups are keyed by a device type's hex text. The text
 * builders combine those definitions with the connected devices to name sensors, units and enum
 * values, and fall back to raw hex or plain numbers when either is missing. Definitions are read
 * through the stored context, so the first lookup must come after a member that stores one:
 * getPairedDevices, setConnectedDevices, imageToImageView or toString for a Rule.
 */
package soda.com.sodasipo.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import soda.com.sodasipo.R;

/**
 * Singleton that keeps the current plug, its devices and the paired plugs, reads the device
 * definitions (assets/devices.json), parses the plug's lists and writes model objects as text.
 */
public class ValueFactory {
    /**
     * SharedPreferences file and key that hold the paired plugs as one JSON array string.
     */
    private static final String PREFERENCES = "SipoStore";
    private static final String KEY_PAIRED_DEVICES = "pairedDevices";
    // log entries asked for in one request
    private static final int HISTORY_PART_SIZE = 20;

    /**
     * Null until the first sharedInstance call creates it.
     */
    private static ValueFactory sharedInstance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ValueFactory sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ValueFactory();
        }
        return sharedInstance;
    }

    /**
     * Set by setContext. loadDefinitions opens the assets through it, so it must be set before any
     * definition is first looked up.
     */
    private Context context;
    /**
     * Plug in use. setConnectedDevices copies the device list into it and saves it among the
     * paired plugs.
     */
    private PhysicalDevice currentPhysicalDevice;
    /**
     * Starts empty, so the lookups below work before any devices arrive. setConnectedDevices
     * replaces this list object rather than changing it in place.
     */
    private List<Device> connectedDevices = new ArrayList<>();

    // device definitions, read once on first use
    private Map<String, String> typeNames;
    /**
     * Maps a type's hex text to a drawable resource name, which imageToImageView resolves.
     */
    private Map<String, String> typeIcons;
    /**
     * Also acts as the loaded flag: loadDefinitions assigns it last and returns early once it is
     * non-null.
     */
    private Map<String, DeviceOptions> typeOptions;
    /**
     * Maps a prototype id to its prototype; the LinkedHashMap keeps the order of the file.
     */
    private Map<String, DeviceFunctionPrototype> prototypes;

    /**
     * Every member that gets a Context keeps its application context: the definitions file is
     * read through it when first needed.
     */
    private void setContext(Context context) {
        // A null context is ignored and any context stored earlier stays. The application context
        // is kept so that the singleton does not hold on to an Activity.
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    // current plug

    public PhysicalDevice getCurrentPhysicalDevice() {
        return currentPhysicalDevice;
    }

    public void setCurrentPhysicalDevice(PhysicalDevice currentPhysicalDevice) {
        this.currentPhysicalDevice = currentPhysicalDevice;
    }

    // paired plugs

    public List<PhysicalDevice> getPairedDevices(Context context) {
        // Stores the context first, so later definition lookups have one even when this was the
        // only call that passed it.
        setContext(context);
        List<PhysicalDevice> result = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        try {
            // The default "[]" turns "nothing saved yet" into an empty list. A malformed entry
            // stops the loop, but plugs parsed before it are still returned.
            JSONArray array = new JSONArray(preferences.getString(KEY_PAIRED_DEVICES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                result.add(new PhysicalDevice(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e("ValueFactory", e.toString());
        }
        return result;
    }

    private void savePairedDevices(Context context, List<PhysicalDevice> devices) {
        // Replaces the whole stored list. apply() updates the in-memory preferences at once and
        // writes to disk in the background, so an immediately following getPairedDevices already
        // sees the change.
        JSONArray array = new JSONArray();
        try {
            for (PhysicalDevice device : devices) {
                array.put(device.toJSON());
            }
        } catch (JSONException e) {
            Log.e("ValueFactory", e.toString());
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_PAIRED_DEVICES, array.toString()).apply();
    }

    /**
     * Replaces a paired plug with the same address, else appends it.
     */
    public void addToPairedDevices(Context context, PhysicalDevice device) {
        // Works on a fresh copy read from preferences, so the change exists only once
        // savePairedDevices writes it back. Matching uses PhysicalDevice.equals, and a replaced
        // entry keeps its position in the list.
        List<PhysicalDevice> devices = getPairedDevices(context);
        int index = devices.indexOf(device);
        if (index >= 0) {
            devices.set(index, device);
        } else {
            devices.add(device);
        }
        savePairedDevices(context, devices);
    }

    public void removePairedDevice(Context context, PhysicalDevice device) {
        List<PhysicalDevice> devices = getPairedDevices(context);
        // List.remove drops only the first equal entry. When nothing matches, the unchanged list
        // is still written back.
        devices.remove(device);
        savePairedDevices(context, devices);
    }

    public void renamePairedDevice(Context context, PhysicalDevice device, String name) {
        // The name is set on the caller's own object, so every list holding that instance shows
        // the new name even before it is saved.
        device.setName(name);
        addToPairedDevices(context, device);
    }

    // devices of the current plug

    /**
     * Also keeps them as the current plug's devices and stores that plug, so its log can be
     * shown offline.
     */
    public void setConnectedDevices(List<Device> devices, Context context) {
        setContext(context);
        // Copied, so later changes to the caller's list don't reach this one.
        connectedDevices = new ArrayList<>(devices);
        // With no current plug only the in-memory list changes. Otherwise the plug's own list is
        // cleared and refilled, and the plug is stored (or replaced) among the paired plugs.
        if (currentPhysicalDevice != null) {
            currentPhysicalDevice.getConnectedDevices().clear();
            currentPhysicalDevice.getConnectedDevices().addAll(connectedDevices);
            addToPairedDevices(context, currentPhysicalDevice);
        }
    }

    public List<Device> getConnectedDevices() {
        // Returns the live list, not a copy, so a caller that changes it changes the factory's
        // state.
        return connectedDevices;
    }

    /**
     * The devices with link status "1".
     */
    public List<Device> getConnectedAndActiveDevices() {
        List<Device> result = new ArrayList<>();
        for (Device device : connectedDevices) {
            // The constant comes first, so a null link status counts as inactive instead of
            // throwing.
            if ("1".equals(device.getLinkstatus())) {
                result.add(device);
            }
        }
        return result;
    }

    public Device findDevice(Value8 id) {
        for (Device device : connectedDevices) {
            // The first match wins, and the method returns null when no connected device has the
            // id. With Value8 ids, equality compares the stored hex text exactly, so "0A" and "0a"
            // differ.
            if (device.getId().equals(id)) {
                return device;
            }
        }
        return null;
    }

    // device definitions

    private void loadDefinitions() {
        if (typeOptions != null) {
            return;
        }
        // Everything is built in local maps and assigned to the fields only after the whole file
        // has parsed. An IOException or JSONException therefore leaves all four fields null; the
        // RuntimeException reaches the caller, and the next call tries the load again.
        try {
            InputStream in = context.getAssets().open("devices.json");
            // The \A delimiter matches only at the start of input, so the whole stream is one
            // token and next() returns the full file text.
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            JSONObject root = new JSONObject(text);

            Map<String, String> names = new HashMap<>();
            Map<String, String> icons = new HashMap<>();
            Map<String, DeviceOptions> options = new HashMap<>();
            JSONObject types = root.getJSONObject("types");
            Iterator<String> keys = types.keys();
            while (keys.hasNext()) {
                String type = keys.next();
                JSONObject t = types.getJSONObject(type);
                // Each entry under "types" is keyed by the type's hex text and needs a name, an
                // icon and values. If any of them is missing, the whole load aborts.
                names.put(type, getLocalizedString(t.getJSONObject("name")));
                icons.put(type, t.getString("icon"));
                DeviceOptions deviceOptions = new DeviceOptions();
                JSONArray values = t.getJSONArray("values");
                for (int i = 0; i < values.length(); i++) {
                    deviceOptions.addDeviceValue(makeDeviceValue(values.getJSONObject(i)));
                }
                options.put(type, deviceOptions);
            }

            Map<String, DeviceFunctionPrototype> functionPrototypes = new LinkedHashMap<>();
            // Each prototype needs an id, a name, min, max, a function and the list of types; min
            // and max bound the raw number in makeValue8.
            JSONArray array = root.getJSONArray("prototypes");
            for (int i = 0; i < array.length(); i++) {
                JSONObject p = array.getJSONObject(i);
                DeviceFunctionPrototype prototype = new DeviceFunctionPrototype(p.getString("id"),
                        getLocalizedString(p.getJSONObject("name")), p.getInt("min"), p.getInt("max"),
                        makeDeviceFunction(p.getJSONObject("function")));
                // Hex texts of the device types that offer this function, as checked by
                // findDevicesForFunctionPrototype.
                JSONArray implementing = p.getJSONArray("types");
                for (int j = 0; j < implementing.length(); j++) {
                    prototype.addDeviceType(implementing.getString(j));
                }
                functionPrototypes.put(prototype.getId(), prototype);
            }

            typeNames = names;
            typeIcons = icons;
            prototypes = functionPrototypes;
            typeOptions = options;
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static DeviceFunction makeDeviceFunction(JSONObject f) throws JSONException {
        return new DeviceFunction(f.getString("unit"), (float) f.getDouble("offset"), (float) f.getDouble("slope"));
    }

    private DeviceValue makeDeviceValue(JSONObject v) throws JSONException {
        String id = v.getString("id");
        String name = getLocalizedString(v.getJSONObject("name"));
        Value2 offset = new Value2(v.getInt("offset"));
        Value2 length = new Value2(v.getInt("length"));
        int min = v.getInt("min");
        int max = v.getInt("max");
        DeviceValue value;
        // A value is either a function (unit, offset, slope) or, when "function" is absent, an
        // enum. An entry with neither fails on getJSONObject("enum") and aborts the load.
        if (v.has("function")) {
            value = new DeviceValue(id, name, offset, length, min, max, makeDeviceFunction(v.getJSONObject("function")));
        } else {
            DeviceEnum deviceEnum = new DeviceEnum();
            JSONObject e = v.getJSONObject("enum");
            Iterator<String> keys = e.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Enum keys are kept as Value8 with the text exactly as written, so a raw value
                // finds its name only if its hex text is identical.
                deviceEnum.addValue(new Value8(key), getLocalizedString(e.getJSONObject(key)));
            }
            value = new DeviceValue(id, name, offset, length, min, max, deviceEnum);
            // "allowed" is optional and read only for enum values; each item is a hex text.
            JSONArray allowed = v.optJSONArray("allowed");
            for (int i = 0; allowed != null && i < allowed.length(); i++) {
                value.addAllowedEnumValues(new Value8(allowed.getString(i)));
            }
        }
        // "default" is required for both kinds, while "operators" is optional.
        value.setDefaultValue(v.getInt("default"));
        if (v.has("operators")) {
            value.addAllowedOperators(v.getJSONObject("operators"));
        }
        return value;
    }

    /**
     * The values of the device's type, or null for an unknown type.
     */
    public DeviceOptions getDeviceOptions(Device device) {
        loadDefinitions();
        // Does not store a context itself, so the first call must follow one that did. Keys
        // compare the type's hex text exactly.
        return typeOptions.get(device.getType().toHexString());
    }

    public Map<String, DeviceFunctionPrototype> getDeviceFunctionPrototypes() {
        // Needs the same order of calls as getDeviceOptions. Returns the stored map itself, in
        // file order.
        loadDefinitions();
        return prototypes;
    }

    /**
     * The connected devices (only the active ones if onlyActive) whose type implements the
     * prototype.
     */
    public List<Device> findDevicesForFunctionPrototype(DeviceFunctionPrototype prototype, boolean onlyActive) {
        List<Device> result = new ArrayList<>();
        // A membership test on the prototype's type hex texts; the result keeps the order of the
        // connected devices.
        for (Device device : onlyActive ? getConnectedAndActiveDevices() : connectedDevices) {
            if (prototype.getImplementingDeviceTypes().contains(device.getType().toHexString())) {
                result.add(device);
            }
        }
        return result;
    }

    public static String getTypeDisplayName(Device device) {
        // Static shortcut to the singleton. It returns null when the type is not in the
        // definitions.
        ValueFactory factory = sharedInstance();
        factory.loadDefinitions();
        return factory.typeNames.get(device.getType().toHexString());
    }

    public static void imageToImageView(Context context, ImageView imageView, Device device) {
        ValueFactory factory = sharedInstance();
        factory.setContext(context);
        factory.loadDefinitions();
        String icon = factory.typeIcons.get(device.getType().toHexString());
        // getIdentifier looks the icon up by name among this package's drawables and returns 0
        // when it is not found. An unknown type also yields 0.
        int id = icon == null ? 0 : context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        imageView.setImageResource(id);
    }

    /**
     * The entry for the device's language, else the English one.
     */
    public String getLocalizedString(JSONObject json) {
        // Only the language part of the default locale is used, e.g. "de" for German in Germany.
        // If the "en" entry is missing as well, optString returns an empty string.
        String language = Locale.getDefault().getLanguage();
        return json.has(language) ? json.optString(language) : json.optString("en");
    }

    // conversions

    /**
     * The function's value of the raw number, or the raw number itself for an enum.
     */
    public static float makeFloat(DeviceValue deviceValue, Value8 value) {
        if (deviceValue.isFunction()) {
            return deviceValue.getDeviceFunction().getValue(value.toInt());
        }
        return value.toInt();
    }

    /**
     * Inverse of makeFloat, rounded to the nearest raw number.
     */
    public static Value8 makeValue8(DeviceValue deviceValue, float value) {
        // Enum values are rounded with Math.round, which rounds halves upward: 2.5 gives 3 and
        // -2.5 gives -2.
        if (deviceValue.isFunction()) {
            return rawValue(deviceValue.getDeviceFunction(), value);
        }
        return new Value8(Math.round(value));
    }

    /**
     * Throws IllegalArgumentException when the raw number lies outside the prototype's min..max.
     */
    public static Value8 makeValue8(DeviceFunctionPrototype prototype, float value) {
        // The range check uses the raw number, not the input. With slope 10, offset 0, min 0 and
        // max 100, an input of 12.3 becomes 123 and throws.
        Value8 result = rawValue(prototype.getDeviceFunction(), value);
        if (result.toInt() < prototype.getMin() || result.toInt() > prototype.getMax()) {
            throw new IllegalArgumentException("out of range: " + value);
        }
        return result;
    }

    private static Value8 rawValue(DeviceFunction function, float value) {
        // raw = round(value * slope + offset); for example slope 2, offset 10 and value 4.3 give
        // round(18.6) = 19.
        return new Value8(Math.round(value * function.getSlope() + function.getOffset()));
    }

    // parsing

    /**
     * Reads a rule as Rule.toHexString writes it ("OO:PP:T:..."); null if it can't be read.
     */
    public static Rule from(String text) {
        try {
            // The limit of 4 keeps any further colons inside the fields: "01:02:X:a:b" gives order
            // "01", priority "02", type "X" and fields "a:b". A text with fewer than four parts, a
            // null text, or a failing subclass constructor all land in the catch and give null.
            String[] parts = text.split(":", 4);
            String fields = parts[3];
            Rule rule;
            // The type part must equal a Rule type constant's hex text exactly. Any other type
            // returns null without logging.
            if (Rule.TYPE_SENSOR.toHexString().equals(parts[2])) {
                rule = new SensorRule(fields);
            } else if (Rule.TYPE_AVERAGE.toHexString().equals(parts[2])) {
                rule = new AverageRule(fields);
            } else if (Rule.TYPE_TIME.toHexString().equals(parts[2])) {
                rule = new TimeRule(fields);
            } else if (Rule.TYPE_PRESENCE.toHexString().equals(parts[2])) {
                rule = new PresenceRule(fields);
            } else {
                return null;
            }
            // Order and priority are set only after the subclass has parsed its fields.
            rule.setOrder(new Value2(parts[0]));
            rule.setPriority(new Value2(parts[1]));
            return rule;
        } catch (Exception e) {
            Log.e("ValueFactory", "rule " + text + ": " + e);
            return null;
        }
    }

    /**
     * Entries "IIII:rule" joined by ';', returned by order; unreadable entries are left out.
     */
    public static List<Rule> parseRules(String data) {
        List<Rule> result = new ArrayList<>();
        // The first four characters are the id and the fifth is skipped as the separator without
        // being checked, so "0001:rest" gives id "0001" and the rule "rest". An entry of five
        // characters or fewer, including an empty one, is dropped.
        for (String entry : data.split(";")) {
            if (entry.length() > 5) {
                Rule rule = from(entry.substring(5));
                if (rule != null) {
                    rule.setId(new Value4(entry.substring(0, 4)));
                    result.add(rule);
                }
            }
        }
        // Sorted by ascending order. Collections.sort is stable, so rules with the same order keep
        // the sequence the plug sent.
        Collections.sort(result, new Comparator<Rule>() {
            @Override
            public int compare(Rule lhs, Rule rhs) {
                return lhs.getOrder().toInt() - rhs.getOrder().toInt();
            }
        });
        return result;
    }

    /**
     * Entries "NNNNNNNN:TTTTTTTT:payload" joined by ';'; unreadable entries are left out.
     */
    public static List<LogData> parseLogData(String data) {
        List<LogData> result = new ArrayList<>();
        for (String entry : data.split(";")) {
            try {
                // Takes the text after the 8-character id and its separator. An entry shorter than
                // 9 characters throws and is logged and skipped; this includes the single empty
                // string that split returns for empty data. Trailing separators add no entries
                // because split drops trailing empty strings.
                LogData logData = new LogData(entry.substring(9));
                logData.setId(new Value8(entry.substring(0, 8)));
                result.add(logData);
            } catch (Exception e) {
                Log.e("ValueFactory", "log entry " + entry + ": " + e);
            }
        }
        return result;
    }

    /**
     * How many requests a download of that many log entries is split into.
     */
    public Integer get_history_num_parts(int entries) {
        // Ceiling division with at least 1: 45 entries give (45 + 19) / 20 = 3 parts, 20 give 1,
        // and 0 or fewer give 1.
        return Math.max(1, (entries + HISTORY_PART_SIZE - 1) / HISTORY_PART_SIZE);
    }

    // text

    public static String toString(Context context, Operator operator) {
        Value1 type = operator.getType();
        if (type.equals(Operator.EQUAL)) return context.getString(R.string.model_operator_equal);
        if (type.equals(Operator.NOT_EQUAL)) return context.getString(R.string.model_operator_not_equal);
        if (type.equals(Operator.MORE)) return context.getString(R.string.model_operator_more);
        if (type.equals(Operator.MORE_OR_EQUAL)) return context.getString(R.string.model_operator_more_or_equal);
        if (type.equals(Operator.LESS)) return context.getString(R.string.model_operator_less);
        if (type.equals(Operator.LESS_OR_EQUAL)) return context.getString(R.string.model_operator_less_or_equal);
        // An unrecognised operator type is shown as its hex text.
        return type.toHexString();
    }

    public static String toString(Context context, MeteringPower power) {
        return context.getString(R.string.model_power, power.getPowerInW());
    }

    public static String toString(Context context, MeteringEnergy energy) {
        return context.getString(R.string.model_energy, energy.getEnergyInWh(), energy.getMinutes());
    }

    public static String toString(Context context, TimeFrame timeFrame) {
        Value1 type = timeFrame.getType();
        String from = timeFrame.getStart().toStringHourMinuteOnly();
        String to = timeFrame.getEnd().toStringHourMinuteOnly();
        // The letters a to g map to weekday indexes 0 to 6, and A to L to month indexes 0 to 11.
        // They are checked only after the named constants, so a constant written with one of those
        // letters still takes its own branch.
        int weekday = "abcdefg".indexOf(type.toHexString());
        int month = "ABCDEFGHIJKL".indexOf(type.toHexString());
        if (type.equals(TimeFrame.TF_NEVER)) return context.getString(R.string.model_tf_never);
        if (type.equals(TimeFrame.TF_ALWAYS)) return context.getString(R.string.model_tf_always);
        if (type.equals(TimeFrame.TF_DATETIME))
            return context.getString(R.string.model_tf_range, timeFrame.getStart().toString(), timeFrame.getEnd().toString());
        if (type.equals(TimeFrame.TF_DATE))
            return context.getString(R.string.model_tf_range, timeFrame.getStart().toStringDateOnly(), timeFrame.getEnd().toStringDateOnly());
        if (type.equals(TimeFrame.TF_TIME)) return context.getString(R.string.model_tf_time, from, to);
        if (type.equals(TimeFrame.TF_WORKDAYS)) return context.getString(R.string.model_tf_workdays, from, to);
        if (type.equals(TimeFrame.TF_WEEKENDS)) return context.getString(R.string.model_tf_weekends, from, to);
        if (weekday >= 0) return context.getString(R.string.model_tf_weekday, weekdayName(context, weekday), from, to);
        // Month names come from DateFormatSymbols for the default locale, where index 0 is
        // January.
        if (month >= 0) return context.getString(R.string.model_tf_month, new DateFormatSymbols().getMonths()[month]);
        return type.toHexString();
    }

    /**
     * Day 0 is Monday, as in the weekday spinner.
     */
    private static String weekdayName(Context context, int day) {
        // The index must lie within the days_of_week array. Callers pass 0 to 6 from the TimeFrame
        // letters, or Time.getDay for weekly events.
        return context.getResources().getStringArray(R.array.days_of_week)[day];
    }

    private static String toString(Context context, Action action) {
        Value1 type = action.getType();
        if (type.equals(Action.SET)) return context.getString(R.string.model_action_set);
        if (type.equals(Action.RELEASE)) return context.getString(R.string.model_action_release);
        if (type.equals(Action.ALARM)) return context.getString(R.string.model_action_alarm);
        if (type.equals(Action.ALARM_TOGGLE)) return context.getString(R.string.model_action_alarm_toggle);
        return type.toHexString();
    }

    private static String deviceName(SensorValue sensorValue) {
        Device device = sharedInstance().findDevice(sensorValue.getSensorId());
        // Falls back to the sensor's hex id when the device is not among the connected devices.
        return device == null ? sensorValue.getSensorId().toHexString() : device.getName();
    }

    private static DeviceValue deviceValue(SensorValue sensorValue) {
        Device device = sharedInstance().findDevice(sensorValue.getSensorId());
        // Null when the device is not connected or its type has no definitions. The call may
        // trigger the first definition load.
        DeviceOptions options = device == null ? null : sharedInstance().getDeviceOptions(device);
        return options == null ? null : options.getDeviceValue(sensorValue);
    }

    /**
     * A function value with its unit, an enum value by name, else the raw number.
     */
    private static String valueText(DeviceValue deviceValue, Value8 value) {
        if (deviceValue != null && deviceValue.isFunction()) {
            // "#.##" prints up to two decimals without trailing zeros, in the default locale's
            // format: 21.456 gives "21.46" and 3.0 gives "3".
            return new DecimalFormat("#.##").format(makeFloat(deviceValue, value)) + " " + deviceValue.getDeviceFunction().getUnit();
        }
        // The enum lookup uses a Value8 key, so the raw value needs the same hex text as the key
        // in devices.json. Without a definition or a name, Value8.toString gives the raw number in
        // decimal.
        String name = deviceValue == null ? null : deviceValue.getDeviceEnum().values.get(value);
        return name == null ? value.toString() : name;
    }

    private static String toString(Context context, Condition condition) {
        DeviceValue deviceValue = deviceValue(condition.getSensorValue());
        // Without a definition, the value-name slot is empty and the operator uses the generic
        // wording.
        return context.getString(R.string.model_condition,
                deviceName(condition.getSensorValue()),
                deviceValue == null ? "" : deviceValue.toString(),
                deviceValue == null ? toString(context, condition.getOperator()) : deviceValue.nameOfOperator(context, condition.getOperator()),
                valueText(deviceValue, condition.getValue()));
    }

    /**
     * One readable line: the rule's conditions or values, its time frame and its action.
     */
    public static String toString(Context context, Rule rule) {
        // Stores the context before any branch can reach getDeviceOptions, which loads the
        // definitions through it.
        sharedInstance().setContext(context);
        if (rule instanceof TimeRule) {
            TimeRule r = (TimeRule) rule;
            return context.getString(R.string.model_rule_time, timeEventName(context, r.getTimeEventType()),
                    timeEventWhen(context, r.getTimeEventType(), r.getTime()), toString(context, r.getAction()));
        }
        if (rule instanceof SensorRule) {
            SensorRule r = (SensorRule) rule;
            String conditions = "";
            for (Condition condition : r.getConditions()) {
                // Conditions are joined with the localized "and" text, with none before the first.
                if (conditions.length() > 0) conditions += context.getString(R.string.model_and);
                conditions += toString(context, condition);
            }
            return context.getString(R.string.model_rule_sensor, conditions,
                    toString(context, r.getTimeFrame()), toString(context, r.getAction()));
        }
        if (rule instanceof AverageRule) {
            AverageRule r = (AverageRule) rule;
            String devices = "";
            DeviceValue deviceValue = null;
            for (SensorValue sensorValue : r.getSensorValues()) {
                if (devices.length() > 0) devices += ", ";
                devices += deviceName(sensorValue);
                // The unit or enum names come from the first sensor value whose definition is
                // found, and the threshold is formatted with that definition only.
                if (deviceValue == null) deviceValue = deviceValue(sensorValue);
            }
            return context.getString(R.string.model_rule_average, deviceValue == null ? "" : deviceValue.toString(),
                    devices, toString(context, r.getOperator()), valueText(deviceValue, r.getThreshold()),
                    toString(context, r.getTimeFrame()), toString(context, r.getAction()));
        }
        if (rule instanceof PresenceRule) {
            PresenceRule r = (PresenceRule) rule;
            // A single simulation shows both date and time for start and end; repeating ones show
            // only hour and minute.
            boolean single = r.getSimulationType().equals(PresenceRule.SINGLE);
            return context.getString(R.string.model_rule_presence, presenceName(context, r.getSimulationType()),
                    single ? r.getStart().toStringDateOnly() + " " + r.getStart().toStringHourMinuteOnly() : r.getStart().toStringHourMinuteOnly(),
                    single ? r.getEnd().toStringDateOnly() + " " + r.getEnd().toStringHourMinuteOnly() : r.getEnd().toStringHourMinuteOnly(),
                    r.getMinNumEvents().toString(), r.getMaxNumEvents().toString(),
                    r.getMinTimePause().toString(), r.getMaxTimePause().toString());
        }
        // Any other rule kind is shown in its hex form.
        return rule.toHexString();
    }

    private static String presenceName(Context context, Value1 simulationType) {
        if (simulationType.equals(PresenceRule.SINGLE)) return context.getString(R.string.PRESENCE_SINGLE);
        if (simulationType.equals(PresenceRule.DAILY)) return context.getString(R.string.PRESENCE_DAILY);
        if (simulationType.equals(PresenceRule.WEEKDAYS)) return context.getString(R.string.PRESENCE_WEEKDAYS);
        if (simulationType.equals(PresenceRule.WEEKENDS)) return context.getString(R.string.PRESENCE_WEEKENDS);
        return simulationType.toHexString();
    }

    private static String timeEventName(Context context, Value1 type) {
        if (type.equals(TimeRule.TIME_EVENT_SINGLE)) return context.getString(R.string.TIME_EVENT_SINGLE);
        if (type.equals(TimeRule.TIME_EVENT_HOURLY)) return context.getString(R.string.TIME_EVENT_HOURLY);
        if (type.equals(TimeRule.TIME_EVENT_DAILY)) return context.getString(R.string.TIME_EVENT_DAILY);
        if (type.equals(TimeRule.TIME_EVENT_WEEKLY)) return context.getString(R.string.TIME_EVENT_WEEKLY);
        if (type.equals(TimeRule.TIME_EVENT_MONTHLY)) return context.getString(R.string.TIME_EVENT_MONTHLY);
        if (type.equals(TimeRule.TIME_EVENT_YEARLY)) return context.getString(R.string.TIME_EVENT_YEARLY);
        if (type.equals(TimeRule.TIME_EVENT_WORKDAYS)) return context.getString(R.string.TIME_EVENT_WORKDAYS);
        if (type.equals(TimeRule.TIME_EVENT_WEEKENDS)) return context.getString(R.string.TIME_EVENT_WEEKENDS);
        // TIME_EVENT_ALWAYS and any type not listed above share this text.
        return context.getString(R.string.model_time_event_always);
    }

    /**
     * The parts of the time the event type uses (see MakeRuleTimeActivityFragment).
     */
    private static String timeEventWhen(Context context, Value1 type, Time time) {
        String hourMinute = time.toStringHourMinuteOnly();
        if (type.equals(TimeRule.TIME_EVENT_SINGLE)) return time.toStringDateOnly() + " " + hourMinute;
        if (type.equals(TimeRule.TIME_EVENT_HOURLY)) return time.toStringMinutesOnly();
        if (type.equals(TimeRule.TIME_EVENT_WEEKLY)) return weekdayName(context, time.getDay()) + " " + hourMinute;
        if (type.equals(TimeRule.TIME_EVENT_MONTHLY)) return time.toStringDayOfMonth() + " " + hourMinute;
        if (type.equals(TimeRule.TIME_EVENT_YEARLY)) return time.toStringDayMonthOnly() + " " + hourMinute;
        // An always-event has no time part. Daily, workday, weekend and unrecognised types fall
        // through to hour and minute only.
        if (type.equals(TimeRule.TIME_EVENT_ALWAYS)) return "";
        return hourMinute;
    }

    /**
     * The rule's kind.
     */
    public static String toSimpleString(Context context, Rule rule) {
        if (rule instanceof TimeRule) return context.getString(R.string.label_rule_type_time);
        if (rule instanceof SensorRule) return context.getString(R.string.label_rule_type_device);
        if (rule instanceof AverageRule) return context.getString(R.string.label_rule_type_average);
        // Any rule that is none of the three kinds above is labelled a presence rule, and
        // drawableForObject does the same.
        return context.getString(R.string.presence_rule);
    }

    public static String toSimpleString(Context context, Device device) {
        return device.getName();
    }

    public static int drawableForObject(Rule rule) {
        if (rule instanceof TimeRule) return R.drawable.rule_time;
        if (rule instanceof SensorRule) return R.drawable.rule_sensor;
        if (rule instanceof AverageRule) return R.drawable.rule_average;
        return R.drawable.rule_presence;
    }
}
