package kd.bos.entity.report;

/**
 * Stand-in for the platform's report filter item: a field, its comparison and the value entered.
 */
public class FilterItemInfo {
    private final String propName;
    private final String compareType;
    private final Object value;

    public FilterItemInfo(String propName, String compareType, Object value) {
        this.propName = propName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object getValue() {
        return value;
    }
}
