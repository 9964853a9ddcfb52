package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's ORM: a query of the in-memory store as a data set. The selected fields
 * are paths with an alias, as in QueryServiceHelper, or quoted constants ("'7' file_collect_type").
 */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<String> names = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        List<String[]> constants = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] f = DataSet.parseField(field);
            names.add(f[1]);
            if (DataSet.constant(f[0]) != null) {
                constants.add(new String[]{f[1], DataSet.constant(f[0])});
            } else {
                paths.add(f[0] + " " + f[1]);
            }
        }
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(entityName, String.join(",", paths), filters, orderBys));
        for (DynamicObject row : rows) {
            for (String[] c : constants) {
                row.getValues().put(c[0], c[1]);
            }
        }
        return new DataSet(names, rows);
    }
}
