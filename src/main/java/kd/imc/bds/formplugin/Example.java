/*
 * Declares an empty public class with no fields or methods.
 */
package kd.imc.bds.formplugin;

public class Example {
}
