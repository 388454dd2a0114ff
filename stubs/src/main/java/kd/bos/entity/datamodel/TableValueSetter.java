// Stand-in for the Cosmic platform's batch of entry rows: the k-th value added for a field goes to the k-th row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public TableValueSetter addField(String name, Object value) {
        columns.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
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
