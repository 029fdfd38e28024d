/*
 * Stand-in for the host platform's entity metadata: an entity type by its number, whose primary
 * key is the property "id".
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType {
    private final String name;
    private final DynamicProperty primaryKey = new DynamicProperty("id");

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }
}
