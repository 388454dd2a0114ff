// Stand-in for the Cosmic platform's group of list columns: its key and the columns in it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class ListColumnGroup implements IListColumn {

    private final String key;
    private final List<IListColumn> items = new ArrayList<>();

    public ListColumnGroup(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** A group shows no field of its own. */
    @Override
    public String getListFieldKey() {
        return null;
    }

    public List<IListColumn> getItems() {
        return items;
    }
}
