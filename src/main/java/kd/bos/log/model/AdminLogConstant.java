/*
 * Property names of the bos_log_admin_operation entity, kept as constants so that writer and
 * readers agree on one spelling.
 */
package kd.bos.log.model;

/**
 * 超级管理员操作日志(bos_log_admin_operation)的属性名
 */
public class AdminLogConstant {
    public static final String PROPERTY_USER_ID = "userId";
    /**
     * The tests expect SuperAdmin here for user 1001 and None for other or unknown users.
     */
    public static final String PROPERTY_USER_TYPE = "userType";
    public static final String PROPERTY_BIZ_APP_ID = "bizAppId";
    public static final String PROPERTY_BIZ_OBJ_ID = "bizObjId";
    public static final String PROPERTY_ORG_ID = "orgId";
    public static final String PROPERTY_OP_TIME = "opTime";
    public static final String PROPERTY_CLIENT_TYPE = "clientType";
    /**
     * Written as clientIp, unlike the lower-case clientip of bos_login_log_new.
     */
    public static final String PROPERTY_CLIENT_IP = "clientIp";
    public static final String PROPERTY_CLIENT_NAME = "clientName";
    public static final String PROPERTY_OP_NAME = "opName";
    public static final String PROPERTY_OP_DESCRIPTION = "opDescription";
    public static final String PROPERTY_OP_MODIFYBILLID = "modifyBillId";
    public static final String PROPERTY_OP_MODIFYBILLNO = "modifyBillNo";
    public static final String PROPERTY_OP_MODIFYCONTENT = "modifyContent";
    public static final String PROPERTY_OP_MODIFYFIELDS = "modifyFields";
}
