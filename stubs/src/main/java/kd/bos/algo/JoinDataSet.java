package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's join of two data sets: each left row with every right row whose column
 * equals its own, or alone (the right columns empty) when none does. A selected name is the left
 * set's column when it has one, else the right set's.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        List<DynamicObject[]> pairs = new ArrayList<>();
        for (DynamicObject l : left.getRows()) {
            boolean matched = false;
            for (DynamicObject r : right.getRows()) {
                Object a = l.get(leftField);
                Object b = r.get(rightField);
                if (a != null && b != null && a.toString().equals(b.toString())) {
                    pairs.add(new DynamicObject[]{l, r});
                    matched = true;
                }
            }
            if (!matched) {
                pairs.add(new DynamicObject[]{l, null});
            }
        }
        return DataSet.select(pairs, fields, pair -> name -> left.getColumns().contains(name) || pair[1] == null
                ? pair[0].get(name) : pair[1].get(name));
    }
}
