package soda.com.sodasipo.Model;

/**
 * Empty class.
 */
public class Sipo {
}
