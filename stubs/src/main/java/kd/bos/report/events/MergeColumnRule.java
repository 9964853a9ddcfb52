package kd.bos.report.events;

import java.util.List;

/**
 * Stand-in for the platform's merge rule of a report export: the cells of the merge columns are merged
 * over consecutive rows with the same group columns.
 */
public class MergeColumnRule {
    private final List<String> groupColumns;
    private final List<String> mergeColumns;

    public MergeColumnRule(List<String> groupColumns, List<String> mergeColumns) {
        this.groupColumns = groupColumns;
        this.mergeColumns = mergeColumns;
    }

    public List<String> getGroupColumns() {
        return groupColumns;
    }

    public List<String> getMergeColumns() {
        return mergeColumns;
    }
}
