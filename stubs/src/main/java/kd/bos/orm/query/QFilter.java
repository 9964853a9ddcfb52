package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

/**
 * Stand-in for the platform's query filter, evaluated in memory. and/or change the filter in place and
 * fold left to right; a path goes through references and entries and matches when any value it reaches
 * matches.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    /**
     * The properties the filter reads: its own.
     */
    public String[] getProperties() {
        return new String[]{property};
    }

    public Object getValue() {
        return value;
    }

    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /**
     * True when every non-null filter of the array matches.
     */
    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        for (Object v : row.resolveAll(property)) {
            if (compare(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object value) {
        Object actual = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        switch (cp) {
            case "is null":
                return actual == null || "".equals(actual.toString().trim());
            case "is not null":
                return !(actual == null || "".equals(actual.toString().trim()));
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "like":
                return actual != null && likeMatches(actual.toString(), String.valueOf(this.value));
            case "not like":
                return actual == null || !likeMatches(actual.toString(), String.valueOf(this.value));
            case "=":
                return same(actual, this.value);
            case "!=":
            case "<>":
                return !same(actual, this.value);
            default:
                Integer c = order(actual, this.value);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("QFilter: unknown comparison " + cp);
                }
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> out = new ArrayList<>();
            for (long l : (long[]) value) {
                out.add(l);
            }
            return out;
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    /**
     * A null field equals a numeric zero or empty text here, and values that both read as numbers
     * compare as numbers, so "10" is above "9"; this filter runs these Java rules on rows in
     * memory, while a database comparison with NULL matches no row.
     */
    private static boolean same(Object a, Object b) {
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null && b instanceof Number) {
            return ((Number) b).doubleValue() == 0;
        }
        if (a == null || b == null) {
            return a == null && (b == null || "".equals(b.toString()));
        }
        Integer c = order(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    private static Integer order(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DataStore.toDate(a);
            Date db = DataStore.toDate(b);
            return da == null || db == null ? null : da.compareTo(db);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        BigDecimal na = DataStore.toNumber(a);
        BigDecimal nb = DataStore.toNumber(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    /**
     * Unlike a database LIKE, whose handling of case depends on the collation, this match is
     * always case-sensitive and must cover the whole text, with % and _ as the only special
     * characters.
     */
    private static boolean likeMatches(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
