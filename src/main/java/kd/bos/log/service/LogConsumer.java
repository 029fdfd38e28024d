package kd.bos.log.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.log.service.util.LocaleValueUtils;
import kd.bos.util.StringUtils;

/**
 * 日志消费
 */
public class LogConsumer {

    /**
     * The property's zh_CN text (a plain text property as it is), or defaultValue when it is empty.
     */
    public static String getLocaleValue_zh_CN(DynamicObject obj, String property, String defaultValue) {
        Object value = obj.get(property);
        String text = value instanceof LocaleString ? ((LocaleString) value).get(Lang.zh_CN.toString())
                : LocaleValueUtils.getName(obj, property);
        return StringUtils.isNotEmpty(text) ? text : defaultValue;
    }
}
