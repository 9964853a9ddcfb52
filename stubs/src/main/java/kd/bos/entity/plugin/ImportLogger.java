package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's import log: messages by row and the count of failed rows.
 */
public class ImportLogger {
    private final List<String> logs = new ArrayList<>();
    private int failCount;

    public ImportLogger log(Integer rowIndex, String message) {
        logs.add("row " + rowIndex + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failCount++;
        return this;
    }

    public List<String> getLogs() {
        return logs;
    }

    public int getFailCount() {
        return failCount;
    }
}
