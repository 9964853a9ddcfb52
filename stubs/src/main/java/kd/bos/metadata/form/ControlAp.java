package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the platform's control metadata built at run time: its key, name and display
 * properties; createControl gives the map the client gets ({id, name, properties...}).
 */
public class ControlAp {
    private String key;
    private LocaleString name;
    protected final Map<String, Object> properties = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name == null ? null : name.toString();
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        properties.put("width", String.valueOf(width));
    }

    public void setHeight(LocaleString height) {
        properties.put("height", String.valueOf(height));
    }

    public void setStyle(Style style) {
        properties.put("style", style);
    }

    public void setClickable(boolean clickable) {
        properties.put("clickable", clickable);
    }

    public void setForeColor(String color) {
        properties.put("foreColor", color);
    }

    public void setBackColor(String color) {
        properties.put("backColor", color);
    }

    public void setRadius(String radius) {
        properties.put("radius", radius);
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("type", getClass().getSimpleName());
        if (name != null) {
            control.put("name", name.toString());
        }
        control.putAll(properties);
        return control;
    }
}
