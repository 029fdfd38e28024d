/*
 * Stand-in for the host platform's metadata cache. Any entity number has a type; an entity's
 * operations are the "operations" list of its stored bos_objecttype object, each a map with
 * "key" and a "name" map of language to text.
 */
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, MainEntityType::new);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        DynamicObject objectType = EntityStore.load("bos_objecttype", entityNumber);
        return objectType == null ? null : (List<Map<String, Object>>) objectType.get("operations");
    }
}
