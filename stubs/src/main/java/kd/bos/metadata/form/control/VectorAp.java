package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * Stand-in for the platform's vector icon metadata: its icon font class.
 */
public class VectorAp extends ControlAp {
    public void setfontClass(String fontClass) {
        properties.put("fontClass", fontClass);
    }
}
