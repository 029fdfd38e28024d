package kd.bos.log.service.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;

/**
 * 租户 Elasticsearch 配置
 */
public class EsPropertiesUtils {
    /**
     * The setting is this prefix followed by the account id. Its value is a JSON object with host
     * (one or more, comma-separated), port, userName, passwd and schema.
     */
    public static final String ES_PROPERTIES_KEY = "log.elasticsearch.";

    /**
     * The current account's Elasticsearch settings, or null when the account has none.
     */
    public static JSONObject getTenantEsProperties() {
        String properties = System.getProperty(ES_PROPERTIES_KEY + RequestContext.get().getAccountId());
        return StringUtils.isNotEmpty(properties) ? JSON.parseObject(properties) : null;
    }
}
