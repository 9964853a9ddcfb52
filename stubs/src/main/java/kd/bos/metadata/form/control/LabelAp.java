package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * Stand-in for the platform's label metadata: its text (the name) and text styles.
 */
public class LabelAp extends ControlAp {
    public void setFontSize(int size) {
        properties.put("fontSize", size);
    }

    public void setTextAlign(String align) {
        properties.put("textAlign", align);
    }

    public void setLabelStyle(String style) {
        properties.put("labelStyle", style);
    }

    public void setCustomeStyles(String styles) {
        properties.put("customeStyles", styles);
    }
}
