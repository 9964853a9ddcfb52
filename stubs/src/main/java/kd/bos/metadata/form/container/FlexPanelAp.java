package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * Stand-in for the platform's flex panel metadata: a container of other controls' metadata, with its
 * flex layout properties.
 */
public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setCollapsible(boolean collapsible) {
        properties.put("collapsible", collapsible);
    }

    public void setDefaultcollapse(boolean collapse) {
        properties.put("defaultcollapse", collapse);
    }

    public void setDirection(String direction) {
        properties.put("direction", direction);
    }

    public void setWrap(boolean wrap) {
        properties.put("wrap", wrap);
    }

    public void setAlignItems(String align) {
        properties.put("alignItems", align);
    }

    public void setAlignContent(String align) {
        properties.put("alignContent", align);
    }

    public void setAlignSelf(String align) {
        properties.put("alignSelf", align);
    }

    public void setJustifyContent(String justify) {
        properties.put("justifyContent", justify);
    }

    public void setGrow(int grow) {
        properties.put("grow", grow);
    }

    public void setShrink(float shrink) {
        properties.put("shrink", shrink);
    }

    public void setOverflow(String overflow) {
        properties.put("overflow", overflow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
