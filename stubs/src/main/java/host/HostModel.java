// The host stand-in's data model of a form: the header row that the form shows and edits.
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class HostModel implements IDataModel {

    private final String entity;
    private DynamicObject dataEntity;

    HostModel(String entity) {
        this.entity = entity;
        this.dataEntity = new DynamicObject(new DynamicObjectType(entity));
    }

    /** Loads the stored row with this id, as the platform does when a bill is opened. */
    void load(Object pkId) {
        DynamicObject row = DataStore.query(entity, new kd.bos.orm.query.QFilter("id", "=", pkId))
                .stream().findFirst().orElse(null);
        if (row == null) {
            throw new IllegalArgumentException("No " + entity + " row with id " + pkId);
        }
        dataEntity = row;
    }

    public String getEntity() {
        return entity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
