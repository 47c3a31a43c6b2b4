/*
 * Pairs a time frame with an action. The string constructor reads both from the end of a rule
 * string, so subclasses can parse their own leading fields from the front. toHexString writes the
 * two parts back joined by a colon.
 */
package soda.com.sodasipo.Model;

public class ActionRule extends Rule {
    //properties
    TimeFrame timeFrame;
    Action action;

    //constructor
    ActionRule(String actionRule) {
        //parse rule from bottom to top
        int lastIndex = actionRule.length();

        //action (last character)
        int firstIndex = lastIndex - 1;
        // For a 100-character rule, the action is character 99, character 98 is skipped as a
        // separator, and the time frame is characters 79 to 97.
        action = new Action(actionRule.substring(firstIndex, lastIndex));
        lastIndex = firstIndex - 1;

        //time frame (19 characters before the separator)
        firstIndex = lastIndex - 19;
        timeFrame = new TimeFrame(actionRule.substring(firstIndex, lastIndex));
    }

    protected ActionRule(TimeFrame timeFrame, Action action) {
        this.timeFrame = timeFrame;
        this.action = action;
    }

    //methods
    @Override
    public String toHexString() {
        String u = timeFrame.toHexString();
        u += ":";
        u += action.toHexString();

        return u;
    }
    public TimeFrame getTimeFrame() {
        return timeFrame;
    }
    public Action getAction() {
        return action;
    }

}
