/*
 * Stand-in for the host platform's business data service: new objects of an entity, and cached
 * loads from the stored objects (EntityStore).
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * The stored object with that primary key, or null. The whole object comes back, whatever
     * properties are asked for.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return EntityStore.load(entityName, pk);
    }
}
