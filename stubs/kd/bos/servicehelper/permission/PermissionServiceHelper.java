/*
 * Stand-in for the host platform's permission service: a user's admin type is the "admintype"
 * property of the stored bos_user object.
 */
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.EntityStore;

public class PermissionServiceHelper {

    public static AdminType getAdminType(Long userId) {
        DynamicObject user = EntityStore.load("bos_user", userId);
        Object adminType = user == null ? null : user.get("admintype");
        return adminType == null ? AdminType.None : (AdminType) adminType;
    }
}
