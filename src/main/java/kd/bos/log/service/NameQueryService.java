package kd.bos.log.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dc.api.model.Account;
import kd.bos.log.service.util.LocaleValueUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.flink.api.java.tuple.Tuple4;

/**
 * 名称查询服务: resolves user, app, object and org ids of a tenant's log records into names in the
 * record's language. The account names the tenant; the platform's cached lookups serve it. An id
 * that is not found throws, so the caller writes its "unknown" label.
 */
public class NameQueryService {

    /**
     * The user's name, username, number and phone, as f0 to f3.
     */
    public static Tuple4<String, String, String, String> getUserName(Account account, String language, Long userId) {
        DynamicObject user = load(userId, "bos_user", "id,name,username,number,phone");
        return Tuple4.of(getName(user, "name", language), getName(user, "username", language),
                getName(user, "number", language), getName(user, "phone", language));
    }

    public static String getAppName(Account account, String language, String appId) {
        return getName(load(appId, "bos_devportal_bizapp", "id,name"), "name", language);
    }

    public static String getObjName(Account account, String language, String objId) {
        return getName(load(objId, "bos_objecttype", "id,name"), "name", language);
    }

    public static String getOrgName(Account account, String language, Long orgId) {
        return getName(load(orgId, "bos_org", "id,name"), "name", language);
    }

    private static DynamicObject load(Object id, String entityName, String properties) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, entityName, properties);
        if (obj == null) {
            throw new IllegalArgumentException(entityName + " " + id + " not found");
        }
        return obj;
    }

    /**
     * The text in the given language, else as LocaleValueUtils gives it.
     */
    private static String getName(DynamicObject obj, String property, String language) {
        Object value = obj.get(property);
        if (value instanceof LocaleString && ((LocaleString) value).get(language) != null) {
            return ((LocaleString) value).get(language);
        }
        return LocaleValueUtils.getName(obj, property);
    }
}
