package kd.bos.entity;

/**
 * Stand-in for the platform's number format settings of an export: the defaults.
 */
public class NumberFormatProvider {
}
