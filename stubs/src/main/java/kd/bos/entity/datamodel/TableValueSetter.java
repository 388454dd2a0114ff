// Stand-in for the Cosmic platform's batch of entry rows: the k-th value added for a field goes to the k-th row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    /** The fields may be named first; values come by addField either way. */
    public TableValueSetter(String... fields) {
        for (String field : fields) {
            columns.put(field, new ArrayList<>());
        }
    }

    /** The values go to the next rows of the field, one a row. */
    public TableValueSetter addField(String name, Object... values) {
        columns.computeIfAbsent(name, k -> new ArrayList<>()).addAll(java.util.Arrays.asList(values == null ? new Object[]{null} : values));
        return this;
    }

    public int getCount() {
        return columns.values().stream().mapToInt(List::size).max().orElse(0);
    }

    /** The host's view of the values of one row, in the order the fields were added. */
    public Map<String, Object> getRow(int row) {
        Map<String, Object> values = new LinkedHashMap<>();
        columns.forEach((name, column) -> {
            if (row < column.size()) {
                values.put(name, column.get(row));
            }
        });
        return values;
    }
}
