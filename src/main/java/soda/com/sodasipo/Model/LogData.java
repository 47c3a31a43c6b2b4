/*
 * Holds one log entry: a time and a raw payload string, plus an id set only through the full
 * constructor or the setter. It is read from and written as time:payload, which carries no id.
 */
package soda.com.sodasipo.Model;

public class LogData implements Value {

    private Value8 id;
    private Time time;
    private String payload;

    LogData(String data) {
        // Needs at least two colon-separated parts, or parts[1] throws; any further parts are
        // dropped, and id stays null.
        String[] parts = data.split(":");

        //time
        time = new Time(parts[0]);
        payload = parts[1];
    }

    public LogData(Value8 id, Time time, String payload) {
        this.id = id;
        this.time = time;
        this.payload = payload;
    }

    //getter and setter
    public Value8 getId() {
        return id;
    }
    public void setId(Value8 id) {
        this.id = id;
    }

    public Time getTime() {
        return time;
    }
    public void setTime(Time time) {
        this.time = time;
    }

    public String getPayload() {
        return payload;
    }
    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String toHexString() {
        return time.toHexString() +
                ":" +
                payload;
    }
}
