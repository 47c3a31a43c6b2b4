/*
 * Common contract for model values that serialize to hex text.
 */
package soda.com.sodasipo.Model;

public interface Value {
    public String toHexString();
}
