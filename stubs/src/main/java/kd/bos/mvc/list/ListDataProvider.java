// Stand-in for the Cosmic platform's list data provider: a page of the list entity's rows, filtered and ordered as the list says.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

import host.DataStore;

public class ListDataProvider {

    private String entity;
    private List<QFilter> filters = new ArrayList<>();
    private Comparator<DynamicObject> order;

    /** The host tells the provider what its list shows. */
    public void setQuery(String entity, List<QFilter> filters, Comparator<DynamicObject> order) {
        this.entity = entity;
        this.filters = filters;
        this.order = order;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = DataStore.query(entity, filters.toArray(new QFilter[0]));
        if (order != null) {
            rows.sort(order);
        }
        DynamicObjectCollection page = new DynamicObjectCollection();
        rows.stream().skip(start).limit(limit).forEach(page::add);
        return page;
    }
}
