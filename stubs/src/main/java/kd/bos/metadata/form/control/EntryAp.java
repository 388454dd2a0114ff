// Stand-in for the Cosmic platform's metadata of an entry grid made at run time: its key and columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class EntryAp {

    private String key;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    /** The grid's metadata as the client takes it: its key and its columns. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("columns", items.stream().map(EntryFieldAp::createControl).collect(Collectors.toList()));
        return control;
    }

    /** The grid at run time: a container of its columns' controls. */
    public Control buildRuntimeControl() {
        Container grid = new Container();
        grid.setKey(key);
        items.forEach(item -> grid.getItems().add(item.buildRuntimeControl()));
        return grid;
    }
}
