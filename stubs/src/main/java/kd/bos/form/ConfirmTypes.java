package kd.bos.form;

/**
 * Stand-in for the platform's confirm kinds.
 */
public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
