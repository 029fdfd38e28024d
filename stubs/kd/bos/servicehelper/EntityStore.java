/*
 * Stand-in for the host platform's entity database: an in-memory store of DynamicObjects by entity
 * number and primary key, behind the save, insert and load stand-ins.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.id.ID;

public class EntityStore {
    private static final Map<String, Map<String, DynamicObject>> OBJECTS = new ConcurrentHashMap<>();

    /**
     * Stores the object under its primary key, giving it a new id when none is set.
     */
    public static void save(DynamicObject object) {
        DynamicProperty primaryKey = object.getDataEntityType().getPrimaryKey();
        Object id = object.get(primaryKey.getName());
        if (id == null) {
            id = ID.genLongId();
            primaryKey.setValueFast(object, id);
        }
        objects(object.getDataEntityType().getName()).put(String.valueOf(id), object);
    }

    /**
     * The stored object, or null; a Long and a String key of the same digits find the same one.
     */
    public static DynamicObject load(String entityName, Object pk) {
        return objects(entityName).get(String.valueOf(pk));
    }

    /**
     * Every stored object of the entity, in the order they were first saved.
     */
    public static List<DynamicObject> list(String entityName) {
        Map<String, DynamicObject> objects = objects(entityName);
        synchronized (objects) {
            return new ArrayList<>(objects.values());
        }
    }

    private static Map<String, DynamicObject> objects(String entityName) {
        return OBJECTS.computeIfAbsent(entityName, name -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }
}
