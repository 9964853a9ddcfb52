package kd.bos.report.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Stand-in for the platform's event before a report export: the merge rules the plug-ins set.
 */
public class ReportExportInitializeEvent extends EventObject {
    private List<MergeColumnRule> mergeColumnRules = new ArrayList<>();

    public ReportExportInitializeEvent(Object source) {
        super(source);
    }

    public List<MergeColumnRule> getMergeColumnRules() {
        return mergeColumnRules;
    }

    public void setMergeColumnRules(List<MergeColumnRule> mergeColumnRules) {
        this.mergeColumnRules = mergeColumnRules;
    }
}
