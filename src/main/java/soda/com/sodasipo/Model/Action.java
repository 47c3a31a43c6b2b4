/*
 * Defines the single-character action codes a rule can trigger, and wraps one code as an Action
 * whose hex form is that code's hex form.
 */
package soda.com.sodasipo.Model;

public class Action implements Value {
    //actions
    public static final Value1 SET = new Value1("S");
    public static final Value1 RELEASE = new Value1("R");
    public static final Value1 ALARM = new Value1("A");
    public static final Value1 ALARM_TOGGLE = new Value1("T");

    //properties
    Value1 type;

    //constructor
    Action(String actionType) {
        // Package-private: builds the code from its text, as ActionRule does with the last
        // character of a rule.
        type = new Value1(actionType);
    }

    public Action(Value1 actionType) {
        type = actionType;
    }


    //methods
    //getter
    public Value1 getType() {
        return type;
    }

    public String toHexString() {
        return type.toHexString();
    }
}
