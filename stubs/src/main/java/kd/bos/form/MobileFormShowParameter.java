package kd.bos.form;

/**
 * Stand-in for the platform's show parameter of a mobile form.
 */
public class MobileFormShowParameter extends FormShowParameter {
}
