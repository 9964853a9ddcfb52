package kd.bos.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's entity type: its name and the properties the host knows of it.
 */
public class MainEntityType {
    private final String name;
    private final Properties properties = new Properties();

    /**
     * The properties, also found by name.
     */
    public static class Properties extends ArrayList<IDataEntityProperty> {
        public boolean containsKey(String name) {
            return stream().anyMatch(p -> p.getName().equals(name));
        }
    }

    public MainEntityType(String name, Iterable<String> propertyNames) {
        this.name = name;
        for (String p : propertyNames) {
            properties.add(() -> p);
        }
    }

    public String getName() {
        return name;
    }

    public Properties getProperties() {
        return properties;
    }
}
