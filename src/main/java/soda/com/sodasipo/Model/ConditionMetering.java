/*
 * Declares an empty class with no fields or methods.
 */
package soda.com.sodasipo.Model;

public class ConditionMetering {
}
