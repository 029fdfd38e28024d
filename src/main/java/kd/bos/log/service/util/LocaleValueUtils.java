package kd.bos.log.service.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 多语言属性取值
 */
public class LocaleValueUtils {

    /**
     * A multilingual property's text in the current language, any other value as text, null when
     * the property has no value.
     */
    public static String getName(DynamicObject obj, String property) {
        Object value = obj.get(property);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }
}
