// Stand-in for the Cosmic platform's log service: the host records each application log entry as a row of bos_applog.
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.log.api.AppLogInfo;

import host.DataStore;

public class LogServiceHelper {

    public static void addLog(AppLogInfo info) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("bos_applog"));
        row.set("bizappid", info.getBizAppID());
        row.set("bizobjid", info.getBizObjID());
        row.set("opname", info.getOpName());
        row.set("opdescription", info.getOpDescription());
        row.set("user", info.getUserID());
        row.set("optime", info.getOpTime());
        DataStore.add("bos_applog", row);
    }
}
