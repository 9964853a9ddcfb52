package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's multi-language text: one text, for the current locale.
 */
public class OrmLocaleValue {
    private final String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrmLocaleValue && String.valueOf(value).equals(String.valueOf(((OrmLocaleValue) o).value));
    }

    @Override
    public int hashCode() {
        return String.valueOf(value).hashCode();
    }
}
