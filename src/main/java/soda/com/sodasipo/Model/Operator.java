/*
 * Wraps one condition comparison operator as a Value1 code and serializes it as that code; the six
 * constants hold the codes for equal, not equal, more, more or equal, less and less or equal.
 */
package soda.com.sodasipo.Model;

/**
 * Condition Operator Class to deal with the different operators that can occur in a rule Condition.
 */
public class Operator implements Value {
    public static final Value1 EQUAL = new Value1("1");
    public static final Value1 NOT_EQUAL = new Value1("2");
    public static final Value1 MORE = new Value1("3");
    public static final Value1 MORE_OR_EQUAL = new Value1("4");
    public static final Value1 LESS = new Value1("5");
    public static final Value1 LESS_OR_EQUAL = new Value1("6");

    Value1 type = null;

    Operator(String hex){
        type = new Value1(hex);
    }
    
    public Operator(Value1 type) {
		this.type = type;
	}

	@Override
    public String toHexString(){
        return type.toHexString();
    }

    public Value1 getType(){
        return this.type;
    }

    /**
     * Matches another Operator with an equal code, or a bare Value1 equal to this code, so
     * operator.equals(Operator.LESS) works without wrapping the constant; null or any other type
     * gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(o != null){
            if(o instanceof Operator){
                result = ((Operator)o).type.equals(this.type);
            }else if(o instanceof Value1){
                result = o.equals(this.type);
            }
        }
        return result;

    }
}
