/*
 * Holds one plug's name, hardware name, address and password, plus the logical devices seen on it.
 * It moves this data between plain fields, Intent extras and JSON for storage. The Intent form
 * carries only the four strings, while the JSON form also nests each connected device through
 * Device's own JSON methods. Identity rests on the address alone.
 */
package soda.com.sodasipo.Model;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A phyical SIPO device plug including its acquured logical devices and meta data.
 *
 * deviceName: the hardware ble name of the SIPO device
 * name: a user defined name for this physical device
 * address: the hardware adress of this device
 * password: the password used with this device
 * connectedDevices: logical devices (sensors & actuators) that are known to have been once connected to this phisical device
 *
 */
public class PhysicalDevice {
    /**
     * Extra keys shared by toIntent and the Intent constructor; renaming one stops intents written
     * with the old key from being read back.
     */
    public static final String INTENT_PHYSICAL_DEVICE_NAME = "INTENT_PHYSICAL_DEVICE_NAME";
    public static final String INTENT_PHYSICAL_DEVICE_HARDWARE_NAME = "INTENT_PHYSICAL_DEVICE_HARDWARE_NAME";
    public static final String INTENT_PHYSICAL_DEVICE_ADRESS = "INTENT_PHYSICAL_DEVICE_ADRESS";
    public static final String INTENT_PHYSICAL_DEVICE_PASSWORD = "INTENT_PHYSICAL_DEVICE_PASSWORD";

    String name;
    String deviceName;
    String address;
    String password;
    /**
     * Starts empty and is filled only by the JSON constructor or by callers through the live list
     * that getConnectedDevices returns.
     */
    List<Device> connectedDevices = new ArrayList<>();


    /**
     * Reads only the extras that are present, so a missing key leaves its field null; connected
     * devices are not carried in the intent and stay empty.
     */
    public PhysicalDevice(Intent intent){
        if(intent.hasExtra(INTENT_PHYSICAL_DEVICE_NAME)){
            this.name = intent.getStringExtra(INTENT_PHYSICAL_DEVICE_NAME);
        }
        if(intent.hasExtra(INTENT_PHYSICAL_DEVICE_HARDWARE_NAME)){
            this.deviceName = intent.getStringExtra(INTENT_PHYSICAL_DEVICE_HARDWARE_NAME);
        }
        if(intent.hasExtra(INTENT_PHYSICAL_DEVICE_ADRESS)){
            this.address = intent.getStringExtra(INTENT_PHYSICAL_DEVICE_ADRESS);
        }
        if(intent.hasExtra(INTENT_PHYSICAL_DEVICE_PASSWORD)){
            this.password = intent.getStringExtra(INTENT_PHYSICAL_DEVICE_PASSWORD);
        }
    }

    public PhysicalDevice(String name, String deviceName, String address, String password){
        this.name = name;
        this.deviceName = deviceName;
        this.address = address;
        this.password = password;
    }

    /**
     * Takes each string field only when its value is a JSON string, so a missing or non-string
     * value leaves the field null. If connectedDevices is present it must be an array of objects,
     * or getJSONArray or getJSONObject throws JSONException.
     */
    public PhysicalDevice(JSONObject jsonObject) throws JSONException {
        if(jsonObject.has("name") && jsonObject.get("name") instanceof String){
            this.name = jsonObject.getString("name");
        }
        if(jsonObject.has("deviceName") && jsonObject.get("deviceName") instanceof String){
            this.deviceName = jsonObject.getString("deviceName");
        }
        if(jsonObject.has("address") && jsonObject.get("address") instanceof String){
            this.address = jsonObject.getString("address");
        }
        if(jsonObject.has("password") && jsonObject.get("password") instanceof String){
            this.password = jsonObject.getString("password");
        }
        if(jsonObject.has("connectedDevices")){
            JSONArray devices = jsonObject.getJSONArray("connectedDevices");
            for(int i = 0; i < devices.length(); i++){
                Device device = new Device(devices.getJSONObject(i));
                connectedDevices.add(device);
            }
        }
    }


    public void setName(String name) {
        this.name = name;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if(name != null) {
            jsonObject.put("name", name);
        }
        if(deviceName != null){
            jsonObject.put("deviceName",deviceName);
        }
        // Address and password are put without a null check; with org.json a null value removes
        // the key, so a null field is just absent and reads back as null.
        jsonObject.put("address",address);
        jsonObject.put("password", password);

        JSONArray jsonDevices = new JSONArray();
        for(Device device: this.connectedDevices){
            jsonDevices.put(device.toJSON());
        }
        jsonObject.put("connectedDevices", jsonDevices);

        return jsonObject;
    }

    public String getName() {
        return name;
    }

    public String getHardwareName(){
        return deviceName;
    }
    public String getAddress() {
        return address;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns the list itself rather than a copy, so a device added here is also written by
     * toJSON.
     */
    public List<Device> getConnectedDevices() {
        return connectedDevices;
    }

    /**
     * two physical devices are the same when the adress is the same.
     */
    @Override
    public boolean equals(Object obj) {

        // With a null address the result is false even for the same object; name, password and
        // devices are not compared.
        boolean result = false;
        if(obj != null){
            if(obj instanceof PhysicalDevice){
                result = this.address != null && this.address.equals(((PhysicalDevice) obj).address);
            }
        }
        return result;

    }

    /**
     * Fills the caller's intent in place and returns it for chaining; null fields are skipped, so
     * the Intent constructor leaves them null on the other side.
     */
    public Intent toIntent(Intent intent){
        if(this.name != null){
            intent.putExtra(INTENT_PHYSICAL_DEVICE_NAME, name);
        }
        if(this.deviceName != null){
            intent.putExtra(INTENT_PHYSICAL_DEVICE_HARDWARE_NAME, this.deviceName);
        }
        if(this.address != null){
            intent.putExtra(INTENT_PHYSICAL_DEVICE_ADRESS, this.address);
        }
        if(this.password != null){
            intent.putExtra(INTENT_PHYSICAL_DEVICE_PASSWORD, this.password);
        }
        return intent;

    }
}
