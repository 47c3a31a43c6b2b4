package soda.com.sodasipo.Model;

/**
 * PresenceRule, AverageRule, SensorRule and TimeRule derive from Rule.
 * All Rule classes have an ID.
 */
public abstract class Rule implements Value {
    public static final Value1 TYPE_SENSOR = new Value1("1");
    public static final Value1 TYPE_AVERAGE = new Value1("2");
    public static final Value1 TYPE_METERING= new Value1("3");
    public static final Value1 TYPE_TIME = new Value1("4");
    public static final Value1 TYPE_PRESENCE = new Value1("5");

    private Value4 id;
    /**
     * order and priority default to 0.
     */
    private Value2 order = new Value2(0);
    private Value2 priority =new Value2(0);
    private Value1 type;

    /**
     * @return the ID
     */
    public Value4 getId(){
        return id;
    }

    public void setId(Value4 id){ this.id = id; }


    Rule(Value1 type){
        this.type = type;
    }
    protected Rule(){
    }

    public Value2 getOrder() {
        // setOrder accepts null, so this resets to 0 and the getter never returns null.
        // getPriority does the same.
        if(order == null){
            order = new Value2(0);
        }
        return order;
    }

    public void setOrder(Value2 order) {
        this.order = order;
    }

    public Value2 getPriority() {
        if(priority == null){
            priority = new Value2(0);
        }
        return priority;
    }

    public void setPriority(Value2 priority){
        this.priority = priority;
    }

    @Override
    public String toHexString() {
        // Layout is "order:priority:type".
        return getOrder().toHexString()+":"+getPriority().toHexString()+":"+this.type.toHexString();
    }

    /**
     *
     * @return true iff the rule is valid; the base rule is always valid
     */
    public boolean isValid(){
        // AverageRule and SensorRule override this and finish by returning super.isValid().
        return true;
    }
}
