// Stand-in for the Cosmic platform's query filter: evaluated by the host over in-memory rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

import host.DataStore;

/**
 * Matches rows in Java, on the values that DataStore.values reads at the property path, rather
 * than as SQL run by the database; and() and or() chain onto this same filter and apply strictly
 * left to right, so a.or(b).and(c) means (a or b) and c.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{Boolean.TRUE, other});
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{Boolean.FALSE, other});
        return this;
    }

    /** The host's evaluation of this filter on a row, its nested filters taken left to right. */
    public boolean matches(DynamicObject row) {
        boolean result = test(DataStore.values(row, property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).matches(row);
            result = (Boolean) nest[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean test(List<Object> found) {
        switch (cp) {
            case "is null":
                return found.isEmpty() || found.stream().anyMatch(v -> v == null || "".equals(v));
            case "is not null":
                return found.stream().anyMatch(v -> v != null && !"".equals(v));
            case "not in":
            case "!=":
            case "<>":
                // Unlike SQL, where a null never passes != or not in, a row whose value is
                // missing, or null against a non-null candidate, passes here, because compare
                // orders null below every value instead of giving unknown.
                return found.stream().noneMatch(v -> candidates().stream().anyMatch(c -> compare(v, c) == 0));
            default:
                return found.stream().anyMatch(this::testOne);
        }
    }

    private boolean testOne(Object v) {
        switch (cp) {
            case "=":
            case "in":
                // as in SQL, nothing equals null
                return candidates().stream().anyMatch(c -> c != null && compare(v, c) == 0);
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && Pattern.compile(regex, Pattern.DOTALL).matcher(v.toString()).matches();
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private Collection<?> candidates() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    /** Compares a stored value with a filter value: numbers by value, a reference by its id, else as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if ("true".equals(v) || "false".equals(v)) {
            return "true".equals(v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append((Boolean) nest[0] ? " and " : " or ").append('(').append(nest[1]).append(')');
        }
        return text.toString();
    }
}
