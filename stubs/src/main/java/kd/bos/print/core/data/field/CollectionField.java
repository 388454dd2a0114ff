// Stand-in for the Cosmic platform's print entry field: the rows of an entry.
package kd.bos.print.core.data.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField extends Field {

    public CollectionField() {
        super(new ArrayList<DataRowSet>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<DataRowSet> getValue() {
        return (List<DataRowSet>) super.getValue();
    }

    public int size() {
        return getValue().size();
    }
}
