// Stand-in for the Cosmic platform's data of a card entry: its rows.
package kd.bos.form.cardentry;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final List<DynamicObject> rows;

    public EntryData(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public DynamicObject[] getDataEntitys() {
        return rows.toArray(new DynamicObject[0]);
    }
}
