// Stand-in for the HR base app's data service of one entity: reads and writes the host's store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

import host.DataStore;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    /** The rows that pass the filters (every field is read, whatever the select list names). */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The rows that pass the filters, in this order ("field [asc|desc], ..."). */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = DataStore.query(entityName, filters);
        rows.sort(DataStore.order(orderBy));
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return DataStore.query(entityName, filter).stream().findFirst().orElse(null);
    }

    /** Stores the row (a new one gets an id). */
    public Object saveOne(DynamicObject row) {
        return DataStore.save(entityName, row);
    }

    public DynamicObject queryOne(Object pk) {
        return loadDynamicObject(new QFilter("id", "=", pk));
    }

    public String getEntityName() {
        return entityName;
    }

    /** A new row of the entity, not stored yet. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    /** The stored rows with these primary keys. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", java.util.Arrays.asList(pks))});
    }

    /** The stored row with this primary key (every field is read, whatever the select list names). */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(pk);
    }

    /** The first row that passes the filters, if any. */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, filters).stream().findFirst().orElse(null);
    }

    /** Stores the changed rows. */
    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public boolean isExists(Object pk) {
        return queryOne(pk) != null;
    }

    /** Stores the rows; each gets an id when it has none. */
    public Object[] save(DynamicObject[] rows) {
        return java.util.Arrays.stream(rows).map(this::saveOne).toArray();
    }
}
