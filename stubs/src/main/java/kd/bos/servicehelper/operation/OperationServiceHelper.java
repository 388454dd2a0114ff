// Stand-in for the Cosmic platform's operation service: runs a save on rows of an entity, writing the host's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

import host.DataStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] rows,
            OperateOption option) {
        if (!"save".equals(operateKey)) {
            throw new UnsupportedOperationException("Operation " + operateKey + " is not run by the host");
        }
        OperationResult result = new OperationResult();
        for (DynamicObject row : rows) {
            result.getSuccessPkIds().add(DataStore.save(entity, row));
        }
        return result;
    }
}
