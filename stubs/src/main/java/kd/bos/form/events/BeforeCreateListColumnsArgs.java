// Stand-in for the Cosmic platform's event fired before a list creates its columns: the columns and column groups, which a plug-in may change.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<IListColumn> listColumns;
    private final List<IListColumn> listGroupColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns, List<IListColumn> listGroupColumns) {
        super(source);
        this.listColumns = listColumns;
        this.listGroupColumns = listGroupColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public List<IListColumn> getListGroupColumns() {
        return listGroupColumns;
    }
}
