package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's data set: named columns and rows in memory, with the relational steps
 * the plug-ins call (join, union by column position, select, where). A selected field is a column, a
 * quoted constant or cast(column as String), with an alias after it ("id fid", "x as y"); a where
 * condition compares columns with constants (=, !=, <>, >, >=, <, <=, like) joined by and, or and
 * parentheses. The host reads the rows.
 */
public class DataSet {
    private static final Pattern ALIASED = Pattern.compile("(?i)^(.*?)(?:\\s+as\\s+|\\s+)(\\w+)$");
    private static final Pattern CAST = Pattern.compile("(?i)^cast\\((\\S+)\\s+as\\s+string\\)$");
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\(|\\)|<>|!=|>=|<=|=|>|<|[^\\s()=<>!']+)");

    private final List<String> columns;
    private final List<DynamicObject> rows;

    public DataSet(List<String> columns, List<DynamicObject> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * The column names, in order.
     */
    public List<String> getColumns() {
        return columns;
    }

    /**
     * The rows, each a row object holding its columns' values.
     */
    public List<DynamicObject> getRows() {
        return rows;
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right);
    }

    /**
     * This set's rows, then the other's, whose columns are taken by position under this set's names.
     */
    public DataSet union(DataSet other) {
        List<DynamicObject> out = new ArrayList<>(rows);
        for (DynamicObject row : other.rows) {
            DynamicObject copy = new DynamicObject("dataset");
            for (int i = 0; i < columns.size(); i++) {
                copy.getValues().put(columns.get(i), row.get(other.columns.get(i)));
            }
            out.add(copy);
        }
        return new DataSet(columns, out);
    }

    public DataSet select(String[] fields) {
        return select(rows, fields, row -> row::get);
    }

    /**
     * The rows of the set whose values meet the condition.
     */
    public DataSet where(String condition) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(condition);
        while (m.find()) {
            tokens.add(m.group(1));
        }
        QFilter filter = or(tokens, new int[]{0});
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (filter.test(row)) {
                out.add(row);
            }
        }
        return new DataSet(columns, out);
    }

    /**
     * The selected fields of each source row, read through the lookup made for that row.
     */
    static <T> DataSet select(List<T> sources, String[] fields, Function<T, Function<String, Object>> lookup) {
        List<String[]> parsed = new ArrayList<>();
        for (String field : fields) {
            parsed.add(parseField(field));
        }
        List<DynamicObject> out = new ArrayList<>();
        for (T source : sources) {
            Function<String, Object> values = lookup.apply(source);
            DynamicObject row = new DynamicObject("dataset");
            for (String[] f : parsed) {
                row.getValues().put(f[1], value(f[0], values));
            }
            out.add(row);
        }
        List<String> names = new ArrayList<>();
        parsed.forEach(f -> names.add(f[1]));
        return new DataSet(names, out);
    }

    /**
     * {expression, alias} of a selected field.
     */
    public static String[] parseField(String field) {
        String f = field.trim();
        Matcher m = ALIASED.matcher(f);
        return m.matches() ? new String[]{m.group(1).trim(), m.group(2)} : new String[]{f, f};
    }

    /**
     * The value of a quoted constant, else null (a column).
     */
    public static String constant(String expression) {
        return expression.startsWith("'") ? expression.substring(1, expression.length() - 1).replace("''", "'") : null;
    }

    private static Object value(String expression, Function<String, Object> values) {
        if (constant(expression) != null) {
            return constant(expression);
        }
        Matcher cast = CAST.matcher(expression);
        if (cast.matches()) {
            Object v = values.apply(cast.group(1));
            return v == null ? null : v.toString();
        }
        return values.apply(expression);
    }

    private static QFilter or(List<String> tokens, int[] at) {
        QFilter filter = and(tokens, at);
        while (at[0] < tokens.size() && "or".equalsIgnoreCase(tokens.get(at[0]))) {
            at[0]++;
            filter.or(and(tokens, at));
        }
        return filter;
    }

    private static QFilter and(List<String> tokens, int[] at) {
        QFilter filter = condition(tokens, at);
        while (at[0] < tokens.size() && "and".equalsIgnoreCase(tokens.get(at[0]))) {
            at[0]++;
            filter.and(condition(tokens, at));
        }
        return filter;
    }

    private static QFilter condition(List<String> tokens, int[] at) {
        if ("(".equals(tokens.get(at[0]))) {
            at[0]++;
            QFilter inner = or(tokens, at);
            at[0]++;
            return inner;
        }
        String field = tokens.get(at[0]++);
        String cp = tokens.get(at[0]++);
        if ("not".equalsIgnoreCase(cp)) {
            cp = "not " + tokens.get(at[0]++);
        }
        String literal = tokens.get(at[0]++);
        Object value = constant(literal) != null ? constant(literal) : literal;
        if (!Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "like", "not like").contains(cp.toLowerCase())) {
            throw new IllegalArgumentException("DataSet.where: unknown comparison " + cp);
        }
        return new QFilter(field, cp, value);
    }
}
