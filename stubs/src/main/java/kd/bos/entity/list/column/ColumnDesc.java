package kd.bos.entity.list.column;

/**
 * Stand-in for the platform's list column: its field key.
 */
public class ColumnDesc {
    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
