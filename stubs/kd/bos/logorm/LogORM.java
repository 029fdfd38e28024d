/*
 * Stand-in for the host platform's log ORM: inserts log objects into EntityStore.
 */
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            EntityStore.save(dataEntity);
        }
    }
}
