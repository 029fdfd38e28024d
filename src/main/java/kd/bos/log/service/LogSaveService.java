/*
 * Writes application log records to several stores: the T_LOG_APP table, either through the
 * platform DB batch API or through a raw JDBC connection to the tenant's log database; an
 * Elasticsearch index; and ORM entities for admin operations, new-style login records and
 * authorization-confirmation records. Each path turns an AppLogInfo into a row, a map or a
 * DynamicObject. Along the way it resolves user, app, object and org ids into display names
 * through cached lookups, and uses localized placeholder labels when an id is empty, special or
 * cannot be found. The two T_LOG_APP paths share the COLUMN order, the generated INSERT statement
 * and the 1000-record batch size. getOpName and getOpDisplayDesc are static helpers shared by the
 * Elasticsearch and admin paths. Instances hold only constants, so calls do not depend on each
 * other or on call order.
 */
package kd.bos.log.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.ksql.util.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.log.model.AdminLogConstant;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.log.service.util.CommonUtils;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.log.service.util.LocaleValueUtils;
import kd.bos.log.service.util.UserFormatCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.log.LogInAppInfo;
import kd.bos.login.utils.log.OperateConfirmLog;
import kd.bos.logorm.LogORM;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.flink.api.java.tuple.Tuple4;

/**
 * @description: 应用日志保存服务
 */
public class LogSaveService {
    /**
     * Column order of T_LOG_APP used by both relational writers. Index i here must match record[i]
     * in saveAuditLog and JDBC parameter i+1 in batchRawInsert, so adding or reordering a column
     * means changing all three places together.
     */
    private final static String[] COLUMN = {"FID", "FUSERID", "FBIZAPPID", "FORGID", "FBIZOBJID",
            "FCLIENTIP", "FCLIENTTYPE", "FOPTIME", "FOPNAMEE", "FOPDESCRIPTIONE", "FCLIENTNAMEE",
            "FUSERNAME", "FBIZAPPNAME", "FBIZOBJNAME", "FORGNAME", "FMODIFYBILLID",
            "FMODIFYCONTENT", "FMODIFYCONTENT_TAG", "FMODIFYFIELDS", "FMODIFYBILLNO"};

    /**
     * 日志数据表
     */
    private final static String TABLE_NAME = "T_LOG_APP";

    /**
     * Upper bound on rows sent in one executeBatch call. For example, 2500 records are written as
     * batches of 1000, 1000 and 500.
     */
    private final static int BATCH_SIZE = 1000; // 批量写数据库的数量

    /**
     * Shared static logger. The login-log JDBC path reports lookup and write failures here; most
     * other catch blocks in this class do not log.
     */
    private static Log logger = LogFactory.getLog(LogSaveService.class);

    /**
     * Map keys for the resolved display names in each Elasticsearch document built by saveToEs.
     */
    private final String USERNAME_KEY = "userName";
    private final String ACCOUNT_KEY = "account";
    private final String NUMBER_KEY = "number";
    private final String APP_KEY = "bizAppName";
    private final String OBJ_KEY = "bizObjName";
    private final String ORG_KEY = "orgName";
    /**
     * Resource project passed to ResManager.loadKDString and MultiLangEnumBridge, so each
     * placeholder label is looked up by its resource key within this project.
     */
    private final String TYPE_KEY = "bos-mservice-log";
    private final static String COLUMN_KEY = "id,name";


    /**
     * Writes records to T_LOG_APP through DB.executeBatch on the log route. Ids for the whole list
     * are generated in one call up front, so ids[i] belongs to logInfos.get(i). An empty list
     * generates no ids and runs no insert.
     */
    public void saveAuditLog(List<AppLogInfo> logInfos) {
        // The INSERT text depends only on the constants, so it is built once and reused for every
        // batch.
        String insertSql = calcWriteRecordSql(COLUMN, TABLE_NAME);
        List<Object[]> writeBuffer = new ArrayList<>(logInfos.size());
        //批量获取id
        String[] ids = ID.genStringIds(logInfos.size());
        // Each record becomes an Object[] whose positions follow COLUMN. Columns with no value set
        // stay null in the array.
        for (int i = 0; i < logInfos.size(); i++) {
            AppLogInfo appLogInfo = logInfos.get(i);
            Object[] record = new Object[COLUMN.length];
            record[0] = ids[i];
            record[1] = appLogInfo.getUserID();

            record[2] = appLogInfo.getBizAppID();
            record[3] = appLogInfo.getOrgID();
            record[4] = appLogInfo.getBizObjID();
            record[5] = appLogInfo.getClientIP();
            record[6] = appLogInfo.getClientType();
            record[7] = appLogInfo.getOpTime();
            record[8] = appLogInfo.getOpName();
            // An empty or null description leaves record[9] null. A longer one is cut to its first
            // 255 characters, so a 300-character description stores characters 0 to 254.
            if(StringUtils.isNotEmpty(appLogInfo.getOpDescription())) {
                //操作描述最大长度为255
                record[9] = appLogInfo.getOpDescription().length() > 255 ? appLogInfo.getOpDescription().substring(0, 255)
                        : appLogInfo.getOpDescription();
            }
            record[10] = appLogInfo.getClientName();
            // Each name lookup sits in its own try block, so a failed user lookup still lets the
            // app, object and org names be resolved. A failed lookup leaves that name column null.
            try {
                // A user id of 0 skips the lookup. Because the id is compared as a primitive, a
                // null id throws inside this try and ends the same way as a failed lookup.
                if (0L != appLogInfo.getUserID()) {
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getUserID(),
                            "bos_user", "id,name");
                    if (null != user) {
                        // The name is stored in the locale returned by getLocaleValue, not a fixed
                        // language.
                        record[11] = user.getLocaleString("name").getLocaleValue();
                    }
                }
            } catch (Exception e) {

            }

            try {
                if (StringUtils.isNotEmpty(appLogInfo.getBizAppID())) {
                    DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getBizAppID(),
                            "bos_devportal_bizapp", "id,name");
                    if (null != app) {
                        record[12] = app.getLocaleString("name").getLocaleValue();
                    }
                }
            } catch (Exception e) {

            }
            try {
                if (StringUtils.isNotEmpty(appLogInfo.getBizObjID())) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getBizObjID(),
                            "bos_objecttype", "id,name");
                    if (null != obj) {
                        record[13] = obj.getLocaleString("name").getLocaleValue();
                    }
                }
            } catch (Exception e) {

            }
            try {
                // An org id of 0 skips the lookup, the same way the user id does above.
                if (0L != appLogInfo.getOrgID()) {
                    DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getOrgID(), "bos_org", "id,name");
                    if (null != org) {
                        record[14] = org.getLocaleString("name").getLocaleValue();
                    }
                }
            } catch (Exception e) {

            }
            // The modify-related columns get an empty string instead of null.
            // CommonUtils.getLogContent runs only on non-null content.
            record[15] = appLogInfo.getModifyBillID() == null ? "" : appLogInfo.getModifyBillID();
            record[16] = appLogInfo.getModifyContent() == null ? "" : CommonUtils.getLogContent(appLogInfo.getModifyContent());
            record[17] = appLogInfo.getModifyContentTag() == null ? "" : appLogInfo.getModifyContentTag();
            record[18] = appLogInfo.getModifyFields() == null ? "" : appLogInfo.getModifyFields();
            record[19] = appLogInfo.getModifyBillNo() == null ? "" : appLogInfo.getModifyBillNo();

            writeBuffer.add(record);
            // The buffer is flushed as soon as it reaches BATCH_SIZE and then cleared. This keeps
            // each executeBatch call to at most 1000 rows while the same list object is reused.
            if (writeBuffer.size() >= BATCH_SIZE) {
                batchInsert(writeBuffer, insertSql);
                writeBuffer.clear();
            }
        }
        // Writes the remaining rows after the loop, for example the last 500 of 2500. The isEmpty
        // check avoids an empty batch when the count is an exact multiple of 1000.
        if (!writeBuffer.isEmpty()) {
            batchInsert(writeBuffer, insertSql);
            writeBuffer.clear();
        }
    }

    /**
     * Builds a positional INSERT with one "?" per column. For the 20 COLUMN entries this gives
     * "INSERT INTO T_LOG_APP (FID,FUSERID,...,FMODIFYBILLNO) VALUES(?,?,...,?)" with 20
     * placeholders.
     */
    private String calcWriteRecordSql(String[] column, String table) {
        List<String> valueHolders = new ArrayList<>(column.length);
        for (int i = 0; i < column.length; i++) {
            valueHolders.add("?");
        }
        // The column list and placeholders are joined into the template first, and the table name
        // is filled into %s afterwards by String.format.
        String writeSqlTemplate = "INSERT INTO %s (" + org.apache.commons.lang3.StringUtils.join(column, ",") + ") VALUES(" + org.apache.commons.lang3.StringUtils.join(valueHolders, ",") + ")";
        return String.format(writeSqlTemplate, table);
    }

    /**
     * All rows in the list go to DBRoute.log in a single executeBatch call with the same SQL.
     * Callers keep the list at or below BATCH_SIZE.
     */
    private void batchInsert(List<Object[]> records, String sql) {
        DB.executeBatch(DBRoute.log, sql, records);
    }


    /**
     * Login-log variant that writes to T_LOG_APP in a specific tenant's log database. It opens its
     * own JDBC connection from that tenant's "log" route properties rather than using DBRoute.log.
     * The user-name display format is read once and reused for every batch.
     */
    public void saveLoginLog(List<AppLogInfo> logInfos, String accountId, String tenantId) {
        Account account = AccountUtils.getCorrectAccount(accountId, tenantId);
        // The account resolved from accountId and tenantId is passed on to batchRawInsert, so
        // every name lookup is made against the same tenant.
        Properties dataBaseProperties = AccountUtils.getTenantDBInfoByRoutekey(account, "log");
        Connection conn = null;
        String insertSql = calcWriteRecordSql(COLUMN, TABLE_NAME);
        try {
            conn = MCDBUtil.getConnection(dataBaseProperties);
            String select = this.getOpUserFormat();
            // Lists of 1000 or fewer records go through one batchRawInsert call. Larger lists are
            // split, so 2300 records become batches of 1000, 1000 and 300.
            if (logInfos.size() <= BATCH_SIZE) {
                batchRawInsert(logInfos, conn, insertSql, account, select);
            } else {
                // Each batchRawInsert call commits on its own. A failed batch therefore does not
                // undo batches that were already committed.
                List<AppLogInfo> buffer = new ArrayList<>(10);
                for (AppLogInfo appLogInfo : logInfos) {
                    buffer.add(appLogInfo);
                    if (buffer.size() >= BATCH_SIZE) {
                        batchRawInsert(buffer, conn, insertSql, account, select);
                        buffer.clear();
                    }
                }
                if (!buffer.isEmpty()) {
                    batchRawInsert(buffer, conn, insertSql, account, select);
                    buffer.clear();
                }
            }
        } catch (Exception e) {
            logger.error("登录日志写入发生异常：", e);
        } finally {
            // The connection is closed whether or not the inserts succeed. An exception from close
            // is ignored.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Binds one batch onto a single PreparedStatement and commits it as one transaction.
     * Auto-commit is turned off first, so executeBatch and commit decide together whether the rows
     * become visible. Any exception outside the per-name try blocks is logged and abandons the
     * whole batch.
     */
    private void batchRawInsert(List<AppLogInfo> records, Connection conn,
                                String writeRecordSql, Account account, String select) {
        PreparedStatement preparedStatement = null;
        try {
            conn.setAutoCommit(false);
            preparedStatement = conn.prepareStatement(writeRecordSql);
            // Ids are generated per batch here, unlike saveAuditLog, which generates them once for
            // the whole list.
            String[] ids = ID.genStringIds(records.size());
            for (int i = 0; i < records.size(); i++) {
                AppLogInfo appLogInfo = records.get(i);
                // JDBC parameters are 1-based, so parameter n fills COLUMN[n-1]. Parameter 1 is
                // FID and parameter 20 is FMODIFYBILLNO.
                preparedStatement.setString(1, ids[i]);

                // setObject, so a null id is stored as NULL and gets the empty-user label below
                // instead of failing the whole batch.
                preparedStatement.setObject(2, appLogInfo.getUserID());

                preparedStatement.setString(3, appLogInfo.getBizAppID());
                preparedStatement.setObject(4, appLogInfo.getOrgID());
                preparedStatement.setString(5, appLogInfo.getBizObjID());
                preparedStatement.setString(6, appLogInfo.getClientIP());
                preparedStatement.setString(7, appLogInfo.getClientType());
                // The operation time is converted to a Timestamp. A null opTime throws here, which
                // reaches the outer catch and drops the batch.
                preparedStatement.setTimestamp(8, new Timestamp(appLogInfo.getOpTime().getTime()));
                preparedStatement.setString(9, appLogInfo.getOpName());
                // Parameters keep their values across addBatch, so an empty description is set
                // explicitly rather than left at the previous row's value.
                preparedStatement.setString(10, "");
                if(StringUtils.isNotEmpty(appLogInfo.getOpDescription())) {
                    //操作描述最大长度为255
                    preparedStatement.setString(10, appLogInfo.getOpDescription().length() > 255 ? appLogInfo.getOpDescription().substring(0, 255)
                            : appLogInfo.getOpDescription());
                }
                // A null or empty client name is written as a single space.
                preparedStatement.setString(11, (appLogInfo.getClientName() == null ||
                        "".equals(appLogInfo.getClientName())) ? " " : appLogInfo.getClientName());

                // Special user ids get labels instead of a lookup. An id of 0 is written as the
                // unknown-user label, -1 as the anonymous-user label and null as the empty-user
                // label. A lookup failure is logged and falls back to the unknown-user label.
                try {
                    if (appLogInfo.getUserID() != null) {
                        if (appLogInfo.getUserID() == 0L) {
                            preparedStatement.setString(12, ResManager.loadKDString("未知用户", "LogSaveService_0", TYPE_KEY));
                        } else if (appLogInfo.getUserID() == -1L) {
                            preparedStatement.setString(12, ResManager.loadKDString("匿名用户", "LogSaveService_1", TYPE_KEY));
                        } else {
                            // NameQueryService returns four strings for the user. The configured
                            // format decides which second element is appended after element f0,
                            // separated by a space. For example, with "name+number", f0 "A" and f2
                            // "7" the column becomes "A 7". Any other format writes f0 alone.
                            Tuple4<String, String, String, String> name = NameQueryService.getUserName(account, appLogInfo.getLanguage(), appLogInfo.getUserID());
                            if ("name+number".equals(select)) {
                                preparedStatement.setString(12, name.f0 + " " + name.f2);
                            } else if ("name+username".equals(select)) {
                                preparedStatement.setString(12, name.f0 + " " + name.f1);
                            } else if ("name+phone".equals(select)) {
                                preparedStatement.setString(12, name.f0 + " " + name.f3);
                            } else {
                                preparedStatement.setString(12, name.f0);
                            }
                        }
                    } else {
                        preparedStatement.setString(12, ResManager.loadKDString("空用户", "LogSaveService_2", TYPE_KEY));
                    }
                } catch (Exception e) {
                    logger.error("查询登录日志用户信息发生异常：", e);
                    preparedStatement.setString(12, ResManager.loadKDString("未知用户", "LogSaveService_0", TYPE_KEY));
                }

                // The app, object and org names follow the same pattern. An empty id gets an
                // "empty" label, a resolved name is written as returned, and any exception is
                // logged and replaced by an "unknown" label. This way the column is set even when
                // the lookup fails.
                try {
                    if (StringUtils.isNotEmpty(appLogInfo.getBizAppID())) {
                        String name = NameQueryService.getAppName(account, appLogInfo.getLanguage(), appLogInfo.getBizAppID());
                        preparedStatement.setString(13, name);
                    } else {
                        preparedStatement.setString(13, ResManager.loadKDString("空应用", "LogSaveService_3", TYPE_KEY));
                    }
                } catch (Exception e) {
                    logger.error("查询登录日志应用信息发生异常：", e);
                    preparedStatement.setString(13, ResManager.loadKDString("未知应用", "LogSaveService_4", TYPE_KEY));
                }

                try {
                    if (StringUtils.isNotEmpty(appLogInfo.getBizObjID())) {
                        String name = NameQueryService.getObjName(account, appLogInfo.getLanguage(), appLogInfo.getBizObjID());
                        preparedStatement.setString(14, name);
                    } else {
                        preparedStatement.setString(14, ResManager.loadKDString("空对象", "LogSaveService_5", TYPE_KEY));
                    }
                } catch (Exception e) {
                    logger.error("查询登录日志对象信息发生异常：", e);
                    preparedStatement.setString(14, ResManager.loadKDString("未知对象", "LogSaveService_6", TYPE_KEY));
                }

                // Org ids use the same special values as user ids: 0 gives unknown, -1 gives
                // anonymous and null gives empty.
                try {
                    if (appLogInfo.getOrgID() != null) {
                        if (appLogInfo.getOrgID() == 0L) {
                            preparedStatement.setString(15, ResManager.loadKDString("未知组织", "LogSaveService_7", TYPE_KEY));
                        } else if (appLogInfo.getOrgID() == -1L) {
                            preparedStatement.setString(15, ResManager.loadKDString("匿名组织", "LogSaveService_8", TYPE_KEY));
                        } else {
                            String name = NameQueryService.getOrgName(account, appLogInfo.getLanguage(), appLogInfo.getOrgID());
                            preparedStatement.setString(15, name);
                        }
                    } else {
                        preparedStatement.setString(15, ResManager.loadKDString("空组织", "LogSaveService_9", TYPE_KEY));
                    }
                } catch (Exception e) {
                    logger.error("查询登录日志组织信息发生异常：", e);
                    preparedStatement.setString(15, ResManager.loadKDString("未知组织", "LogSaveService_7", TYPE_KEY));
                }

                // In this path null modify fields become a single space, whereas saveAuditLog
                // stores an empty string for the same case.
                preparedStatement.setString(16, appLogInfo.getModifyBillID() == null ? " " : appLogInfo.getModifyBillID());
                preparedStatement.setString(17, appLogInfo.getModifyContent() == null ? " " : CommonUtils.getLogContent(appLogInfo.getModifyContent()));
                preparedStatement.setString(18, appLogInfo.getModifyContentTag() == null ? " " : appLogInfo.getModifyContentTag());
                preparedStatement.setString(19, appLogInfo.getModifyFields() == null ? " " : appLogInfo.getModifyFields());
                preparedStatement.setString(20, appLogInfo.getModifyBillNo() == null ? " " : appLogInfo.getModifyBillNo());
                // Rows are only queued here. Nothing reaches the database until executeBatch and
                // commit run after the loop.
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            conn.commit();
        } catch (Exception e) {
            logger.error("登录日志写入发生异常：", e);
        } finally {
            if (null != preparedStatement) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Sends records to the given Elasticsearch index in a single batchSave call. It first requires
     * non-empty tenant Elasticsearch properties and throws a RuntimeException when they are
     * missing or empty. Each document gets a new long id rendered as a string, raw ids, the
     * operation time in epoch milliseconds and resolved display names.
     */
    public void saveToEs(List<AppLogInfo> records, String index) throws IOException {
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        if (properties == null || properties.size() <= 0) {
            throw new RuntimeException("write msg log to Elasticsearch, config is empty");
        }

        ElasticsearchService service = ElasticsearchService.getInstance();
        List<Map<String, Object>> data = new ArrayList<>(records.size());
        for (AppLogInfo record : records) {
            Map<String, Object> temp = new HashMap<>(16);
            temp.put("id", String.valueOf(ID.genLongId()));

            temp.put("userId", record.getUserID());
            temp.put("bizAppId", record.getBizAppID());
            temp.put("bizObjId", record.getBizObjID());
            temp.put("orgId", record.getOrgID());
            temp.put("opTime", record.getOpTime().getTime());
            temp.put("clientType", record.getClientType());
            String clientIp = record.getClientIP();
            // Only the first entry of a comma-separated client IP value is kept, so "a,b" is
            // stored as "a". When the value is null or empty, no clientIp key is written.
            if (StringUtils.isNotEmpty(clientIp)) {
                temp.put("clientIp", clientIp.split(",")[0]);
            }
            temp.put("status", record.getStatus());
            // getOpName can fill an empty opName from entity metadata. For OpLogAppInfo it also
            // writes that resolved name back onto the record.
            String opName = getOpName(record);
            temp.put("opName", opName);
            temp.put("opDescription", record.getOpDescription());

            // Operation-log records get extra keys for the operation key, keyword, the resource
            // project and key ids, and the raw description arguments. This lets readers of the
            // document rebuild the localized texts later.
            if(record instanceof OpLogAppInfo) {
                OpLogAppInfo logAppInfo = (OpLogAppInfo) record;
                temp.put("opKey", logAppInfo.getOpKey());
                temp.put("keyword", logAppInfo.getKeyWord());
                temp.put("opProj", logAppInfo.getOpProjId());
                temp.put("opRes", logAppInfo.getOpResId());
                temp.put("opDescription", logAppInfo.getOpDescription());
                temp.put("opDescProj", logAppInfo.getOpDescProjId());
                temp.put("opDescRes", logAppInfo.getOpDescResId());
                temp.put("opDescArgs", logAppInfo.getOpDescArgs());
            }
            temp.put("clientName", record.getClientName());

            // The anonymous labels are the defaults. They stay in place when the user id is null,
            // 0 or -1, when the user is not found, or when the lookup throws.
            String userName = new MultiLangEnumBridge(
                    "匿名姓名", "LogSaveService_13", TYPE_KEY).getDescription();
            String account = new MultiLangEnumBridge(
                    "匿名用户名", "LogSaveService_14", TYPE_KEY).getDescription();
            String number = new MultiLangEnumBridge(
                    "匿名工号", "LogSaveService_15", TYPE_KEY).getDescription();
            try {
                // Loads name, number and username together in one cached call. Each value is read
                // through LogConsumer.getLocaleValue_zh_CN with the current label passed as the
                // third argument.
                if (record.getUserID() != null && record.getUserID() != 0 && record.getUserID() != -1) {
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(record.getUserID(),
                            "bos_user", "id,name,number,username");
                    if (null != user) {
                        userName = LogConsumer.getLocaleValue_zh_CN(user, "name", userName);
                        account = LogConsumer.getLocaleValue_zh_CN(user, "username", account);
                        number = LogConsumer.getLocaleValue_zh_CN(user, "number", number);
                    }
                }
            } catch (Exception ignore) {

            }
            temp.put(USERNAME_KEY, userName);
            temp.put(ACCOUNT_KEY, account);
            temp.put(NUMBER_KEY, number);

            // The app, object and org names repeat the same pattern: start from a placeholder
            // label, then replace it only when a cached lookup returns an object. Exceptions are
            // ignored, so the placeholder is kept.
            String appName = new MultiLangEnumBridge(
                    "空应用", "LogSaveService_3", TYPE_KEY).getDescription();
            try {
                if (StringUtils.isNotEmpty(record.getBizAppID())) {
                    DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(record.getBizAppID(),
                            "bos_devportal_bizapp", "id,name");
                    if (null != app) {
                        appName = LogConsumer.getLocaleValue_zh_CN(app, "name", appName);
                    }
                }
            } catch (Exception ignore) {

            }
            temp.put(APP_KEY, appName);

            String objName = new MultiLangEnumBridge(
                    "空对象", "LogSaveService_5", TYPE_KEY).getDescription();
            try {
                if (StringUtils.isNotEmpty(record.getBizObjID())) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(record.getBizObjID(),
                            "bos_objecttype", "id,name");
                    if (null != obj) {
                        objName = LogConsumer.getLocaleValue_zh_CN(obj, "name", objName);
                    }
                }
            } catch (Exception ignore) {

            }
            temp.put(OBJ_KEY, objName);

            String orgName = new MultiLangEnumBridge(
                    "匿名组织", "LogSaveService_8", TYPE_KEY).getDescription();
            try {
                // Org ids of null, 0 and -1 skip the lookup and keep the anonymous-org label.
                if (record.getOrgID() != null && record.getOrgID() != 0 && record.getOrgID() != -1) {
                    DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(record.getOrgID(),
                            "bos_org", "id,name");
                    if (null != org) {
                        orgName = LogConsumer.getLocaleValue_zh_CN(org, "name", orgName);
                    }
                }
            } catch (Exception e) {

            }
            temp.put(ORG_KEY, orgName);
            data.add(temp);
        }
        // All documents built in the loop are handed to ElasticsearchService together. An empty
        // record list passes an empty list.
        service.batchSave(data, index);
    }

    /**
     * Resolves an operation description into the requested language. This happens only when opDesc
     * and both the resource project id and resource key id are non-blank; otherwise opDesc is
     * returned unchanged. Non-blank opDescArgs are parsed as a JSON list and passed as format
     * arguments.
     */
    public static String getOpDisplayDesc(Lang lang, String opDesc, String opDescProj, String opDescRes, String opDescArgs) {
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(opDescProj)
                && kd.bos.dataentity.utils.StringUtils.isNotBlank(opDescRes)
                && kd.bos.dataentity.utils.StringUtils.isNotBlank(opDesc)) {
            try {
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(opDescArgs)) {
                    List<String> descArgs = SerializationUtils.fromJsonString(opDescArgs, List.class);
                    // If the argument JSON parses to null or to an empty list, opDesc is returned
                    // without a resource lookup at all. It is not looked up without arguments in
                    // that case.
                    if (descArgs != null && !descArgs.isEmpty()) {
                        opDesc = ResManager.loadKDString(lang, opDesc, opDescRes, opDescProj, descArgs.toArray());
                    }
                } else {
                    opDesc = ResManager.loadKDString(lang, opDesc, opDescRes, opDescProj);
                }
            } catch (Exception e) {
                logger.warn("operate detail loadKDString error:", e);
            }
        }
        return opDesc;
    }

    /**
     * Returns the stored opName for plain AppLogInfo. For OpLogAppInfo with an empty opName, it
     * searches the object's entity operations for the entry whose key equals opKey.
     */
    public static String getOpName(AppLogInfo logInfo) {
        if(!(logInfo instanceof OpLogAppInfo)) {
            return logInfo.getOpName();
        }
        OpLogAppInfo opLogAppInfo = (OpLogAppInfo) logInfo;
        if (StringUtils.isNotEmpty(opLogAppInfo.getOpName())) {
            return opLogAppInfo.getOpName();
        } else if (StringUtils.isNotEmpty(opLogAppInfo.getBizObjID())
                && StringUtils.isNotEmpty(opLogAppInfo.getOpKey())) {
            List<Map<String, Object>> entityOperate = EntityMetadataCache.getDataEntityOperate(opLogAppInfo.getBizObjID());
            if (CollectionUtils.isNotEmpty(entityOperate)) {
                for (Map<String, Object> op : entityOperate) {
                    Object name = op.get("name");
                    Object key = op.get("key");
                    // Only entries whose name is a Map are considered. For an entry with key
                    // "save" whose name map lacks a zh_CN entry, the result is the string "save".
                    if (name instanceof Map && StringUtil.equals(opLogAppInfo.getOpKey(), String.valueOf(key))) {
                        Map<String, Object> localName = (Map<String, Object>) name;
                        String displayName = String.valueOf(localName.getOrDefault(Lang.zh_CN.toString(), key));
                        // The resolved name is written back to the record, so later calls and the
                        // same record's later use see it without another metadata search.
                        opLogAppInfo.setOpName(displayName);
                        return displayName;
                    }
                }
            }
        }
        // Reached when nothing matched or the object id or key was empty. The stored opName is
        // returned as it is, which may be empty or null.
        return opLogAppInfo.getOpName();
    }

    /**
     * Reads the display format for operator names from the first row of T_LOG_APPSETTING. It falls
     * back to "name" when the table is empty or the query fails. Any further rows are ignored.
     */
    private String getOpUserFormat() {
        String select = "name";
        String sql = "SELECT FID,FAPPLOGRETAINDAYS,FOPUSERFORMAT FROM T_LOG_APPSETTING";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)) {
            if (!dataSet.isEmpty()) {
                Row row = dataSet.next();
                select = row.getString(2);
            }
        } catch (Exception e) {
            logger.error(e);
        }

        return select;
    }


    /**
     * Builds one bos_log_admin_operation object per record and inserts them all with a single
     * LogORM call. The user name is formatted according to the user's admin type, and that type is
     * also stored as the user type.
     */
    public void saveSupperAdminLog(List<AppLogInfo> logInfos) {
        List<DynamicObject> logObjs = new ArrayList<>(8);
        for (AppLogInfo appLogInfo : logInfos) {
            DynamicObject appLogObj = BusinessDataServiceHelper.newDynamicObject(
                    "bos_log_admin_operation");
            appLogObj.set(AdminLogConstant.PROPERTY_USER_ID, appLogInfo.getUserID());
            // The admin type is looked up per record. Its string form both chooses the name format
            // in getUserName and fills PROPERTY_USER_TYPE below.
            AdminType adminType = PermissionServiceHelper.getAdminType(appLogInfo.getUserID());
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getUserID(),
                    "bos_user", "name,username");
            appLogObj.set("userName", getUserName(user, adminType.toString()));

            appLogObj.set(AdminLogConstant.PROPERTY_BIZ_APP_ID, appLogInfo.getBizAppID());
            if (StringUtils.isNotEmpty(appLogInfo.getBizAppID())) {
                // The app name comes from AppMetadataCache rather than the bizapp entity used by
                // the other writers. An id that is not found gets the "app name does not exist"
                // label, and an empty id gets the empty-app label.
                AppInfo appInfo = AppMetadataCache.getAppInfo(appLogInfo.getBizAppID());
                if (null != appInfo) {
                    appLogObj.set("bizAppName", appInfo.getName());
                } else {
                    appLogObj.set("bizAppName", ResManager.loadKDString("应用名不存在",
                            "LogConsumer_4", TYPE_KEY));
                }
            } else {
                appLogObj.set("bizAppName", ResManager.loadKDString("空应用",
                        "LogConsumer_5", TYPE_KEY));
            }
            appLogObj.set(AdminLogConstant.PROPERTY_BIZ_OBJ_ID, appLogInfo.getBizObjID());
            if (StringUtils.isNotEmpty(appLogInfo.getBizObjID())) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getBizObjID(),
                        "bos_objecttype", "id,name");
                if (null != obj) {
                    appLogObj.set("bizObjName", LocaleValueUtils.getName(obj, "name"));
                } else {
                    appLogObj.set("bizObjName", ResManager.loadKDString("对象名不存在",
                            "LogConsumer_6", TYPE_KEY));
                }
            } else {
                appLogObj.set("bizObjName", ResManager.loadKDString("空对象",
                        "LogConsumer_7", TYPE_KEY));
            }
            appLogObj.set(AdminLogConstant.PROPERTY_ORG_ID, appLogInfo.getOrgID());
            // The org is looked up without checking for 0 or -1. Any id that yields no object is
            // stored with the "org name does not exist" label.
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getOrgID(), "bos_org", "id,name");
            if (null != org) {
                appLogObj.set("orgName", LocaleValueUtils.getName(org, "name"));
            } else {
                appLogObj.set("orgName", ResManager.loadKDString("组织名不存在",
                        "LogConsumer_8", TYPE_KEY));
            }
            appLogObj.set(AdminLogConstant.PROPERTY_OP_TIME, appLogInfo.getOpTime());
            appLogObj.set(AdminLogConstant.PROPERTY_CLIENT_TYPE, appLogInfo.getClientType());
            appLogObj.set(AdminLogConstant.PROPERTY_CLIENT_IP, appLogInfo.getClientIP());
            appLogObj.set(AdminLogConstant.PROPERTY_CLIENT_NAME, appLogInfo.getClientName());
            String opName = getOpName(appLogInfo);
            appLogObj.set(AdminLogConstant.PROPERTY_OP_NAME, opName);
            //操作描述最大长度为255
            String opDesc = appLogInfo.getOpDescription();
            // For operation logs the description is first localized in zh_CN through
            // getOpDisplayDesc, and only then cut to 255 characters. The length limit therefore
            // applies to the translated text.
            if (appLogInfo instanceof OpLogAppInfo) {
                OpLogAppInfo logAppInfo = (OpLogAppInfo) appLogInfo;
                opDesc = getOpDisplayDesc(Lang.zh_CN, opDesc, logAppInfo.getOpDescProjId(), logAppInfo.getOpDescResId(), logAppInfo.getOpDescArgs());
            }
            if(StringUtils.isNotEmpty(opDesc)) {
                appLogObj.set(AdminLogConstant.PROPERTY_OP_DESCRIPTION, opDesc.length() > 255 ? opDesc.substring(0, 255)
                        : opDesc);
            }
            appLogObj.set(AdminLogConstant.PROPERTY_OP_MODIFYBILLID, appLogInfo.getModifyBillID());
            appLogObj.set(AdminLogConstant.PROPERTY_OP_MODIFYBILLNO, appLogInfo.getModifyBillNo());
            appLogObj.set(AdminLogConstant.PROPERTY_OP_MODIFYCONTENT, CommonUtils.getLogContent(appLogInfo.getModifyContent()));
            appLogObj.set(AdminLogConstant.PROPERTY_OP_MODIFYFIELDS, appLogInfo.getModifyFields());
            appLogObj.set(AdminLogConstant.PROPERTY_USER_TYPE, adminType.toString());
            logObjs.add(appLogObj);
        }
        // A single ORM insert covers the whole list. An empty input list makes no ORM call.
        if (!logObjs.isEmpty()) {
            LogORM logORM = LogORM.create();
            logORM.insert(logObjs);
        }
    }

    /**
     * 保存到bos_login_log_new表中
     */
    public void saveLoginLog(List<AppLogInfo> appLogInfoList) {
        // Writes one bos_login_log_new row per record through LogORM.
        String entityName = "bos_login_log_new";
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);

        List<DynamicObject> objects = new ArrayList<>(8);
        for (int i = 0; i < appLogInfoList.size(); i++) {
            AppLogInfo appLogInfo = appLogInfoList.get(i);
            DynamicObject dynamicObject = new DynamicObject(entityType);
            // Passing null as the user type makes getUserName use whatever format UserFormatCache
            // returns for null.
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getUserID(),
                    "bos_user", "name,username");
            dynamicObject.set("username", getUserName(user, null));
            dynamicObject.set("userid", appLogInfo.getUserID());
            dynamicObject.set("opname", appLogInfo.getOpName());
            dynamicObject.set("opdesc", appLogInfo.getOpDescription());
            // The login date is the time of this save call, not the record's own opTime.
            dynamicObject.set("opdate", new Date());
            dynamicObject.set("clientname", appLogInfo.getClientName());
            String clientIp = appLogInfo.getClientIP();
            if (StringUtils.isNotEmpty(clientIp)) {
                dynamicObject.set("clientip", clientIp.split(",")[0]);
            }
            dynamicObject.set("bizappid", appLogInfo.getBizAppID());
            // For login records the extended client name is stored upper-cased in extendfield1. It
            // is stored only when it is non-empty.
            if (appLogInfo instanceof LogInAppInfo) {
                LogInAppInfo logInAppInfo = (LogInAppInfo) appLogInfo;
                String extendClientName = logInAppInfo.getExtendClientName();
                if (StringUtils.isNotEmpty(extendClientName)) {
                    dynamicObject.set("extendfield1", extendClientName.toUpperCase());
                }
            }
            if (StringUtils.isNotEmpty(appLogInfo.getBizAppID())) {
                DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(
                        appLogInfo.getBizAppID(), "bos_devportal_bizapp", "id,name");
                if (null != app) {
                    String appName = LocaleValueUtils.getName(app, "name");
                    dynamicObject.set("bizappname", appName);
                } else {
                    dynamicObject.set("bizappname", ResManager.loadKDString("应用名不存在",
                            "LogSaveService_22", TYPE_KEY));
                }
            } else {
                dynamicObject.set("bizappname", ResManager.loadKDString("空应用",
                        "LogSaveService_3", TYPE_KEY));
            }
            dynamicObject.set("orgid", appLogInfo.getOrgID());
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getOrgID(), "bos_org", "id,name");
            if (null != org) {
                dynamicObject.set("orgname", LocaleValueUtils.getName(org, "name"));
            } else {
                dynamicObject.set("orgname", ResManager.loadKDString("组织名不存在",
                        "LogConsumer_8", TYPE_KEY));
            }
            // The primary key is set explicitly with a new long id before insert, so each object
            // already has its id when LogORM receives it.
            dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
            objects.add(dynamicObject);
        }
        if (!objects.isEmpty()) {
            LogORM logORM = LogORM.create();
            logORM.insert(objects);
        }
    }

    /**
     * Builds a display name from a format such as "name+username", which is split on "+" into
     * field names. Each field's value is appended followed by a space, and the result is trimmed.
     * For name "N" and username "U" the result is "N U". A null value or a failing field adds only
     * a space, so the trim removes the extra gap. A null user returns the "user name does not
     * exist" label.
     */
    private String getUserName(DynamicObject user, String usertype) {
        String format = UserFormatCache.getUserFormat(usertype);
        String[] columns = format.split("\\+");
        if (null != user) {
            StringBuilder opUser = new StringBuilder();
            for (String column : columns) {
                try {
                    String value = LocaleValueUtils.getName(user, column);
                    if (value != null) {
                        opUser.append(value);
                    }
                    opUser.append(" ");
                } catch (Exception ignore) {
                    opUser.append(" ");
                }
            }
            return opUser.toString().trim();
        }
        return ResManager.loadKDString("用户名不存在", "LogConsumer_0", TYPE_KEY);
    }


    /**
     * Saves one authorization-confirmation record to bos_authoperate_log. It uses
     * SaveServiceHelper.save rather than LogORM, so the row goes through the standard business
     * save instead of the log ORM used by the other entity writers.
     */
    public void saveAuthOpLog(OperateConfirmLog confirmLog) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bos_authoperate_log");
        DynamicObject dynamicObject = new DynamicObject(mainEntityType);
        dynamicObject.set("bizobj", confirmLog.getFormNumber());
        dynamicObject.set("verifyoperate", confirmLog.getVerifyOperate());
        dynamicObject.set("verifymode", confirmLog.getVerifyMode());
        dynamicObject.set("authoperateresult", confirmLog.getOpResult());
        dynamicObject.set("operatedate", confirmLog.getOpDate());
        dynamicObject.set("operateuser", confirmLog.getOpUser());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
}
