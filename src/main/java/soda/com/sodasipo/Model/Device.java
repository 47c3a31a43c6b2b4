/*
 * Models a device with an id, a type, a name and a link status. A device is built from a
 * colon-separated record, a fixed-width record or a JSON object, and is written back to JSON.
 * toList splits a semicolon-separated list and keeps only devices that pass isValid; records that
 * fail to parse are skipped without notice. A device is valid when its id, name and link status
 * are all non-null.
 */
package soda.com.sodasipo.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {

    //properties
    public Value8 id;
    public Value4 type;
    public String name;
    public String linkstatus;
    //methods
    public Boolean isValid() {

        if (id == null)
            return false;
        if (name == null)
            return false;
        if (linkstatus == null)
            return false;
        return true;
    }

    //constructor
    public Device(Value8 id, Value4 type, String name, String linkstatus) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.linkstatus = linkstatus;
    }

    public Device(String data) {
        int firstIndex = 0;
        int lastIndex = 0;

        String[] parts = data.split(":");
        // Exactly four colon-separated parts are taken as id, type, name and link status. Any
        // other count, including a four-field record whose name contains a colon, falls to the
        // fixed-width path.
        if (parts.length == 4) {
            id = new Value8(parts[0]);
            type = new Value4(parts[1]);
            name = parts[2];
            linkstatus = parts[3];
        } else {

            //id
            lastIndex = firstIndex + 8;
            String idString = data.substring(firstIndex, lastIndex);
            id = new Value8(idString);

            //type
            firstIndex = lastIndex + 1;
            lastIndex = firstIndex + 4;
            String typeString = data.substring(firstIndex, lastIndex);
            type = new Value4(typeString);

            //name
            firstIndex = lastIndex + 1;
            name = data.substring(firstIndex);
        }
    }

    public static List<Device> toList(String data) {
        List<Device> result = new ArrayList<Device>();

        // An empty input yields one empty record whose substring throws; the catch drops it, so
        // the result is an empty list.
        String[] devicesData = data.split(";");
        for (String dd : devicesData) {
            try {
                Device d = new Device(dd);
                if (d.isValid()) {
                    result.add(d);
                }
            } catch (Exception e) {

            }
        }

        return result;
    }

    //getter
    public Value8 getId() {
        return id;
    }
    public Value4 getType() {
        return type;
    }
    public String getName() {
        return name;
    }
    public String getLinkstatus() {
        return linkstatus;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String toString() {
        return getName();
    }

    /**
     * optString gives an empty string for a missing key, so such a device still passes isValid.
     */
    public Device(JSONObject myjson) throws JSONException {
        id = new Value8(myjson.optString("id"));
        name = myjson.optString("name");
        type = new Value4(myjson.optString("type"));
        linkstatus = myjson.optString("linkstatus");
    }

    public JSONObject toJSON() throws JSONException  {
        JSONObject result = new JSONObject();

        result.put("id", id.toHexString());
        result.put("name", name);
        result.put("type", type.toHexString());
        result.put("linkstatus", linkstatus);

        return result;
    }

}
