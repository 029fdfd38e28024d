/*
 * The host's part, as the application platform would do it, in one short example: it waits for
 * the real Elasticsearch 7.10.2 node that the build starts on 127.0.0.1 (its port in the system
 * property es.http.port), starts an in-memory H2 database with the shipped schema, points the
 * settings the service reads at them, stores a few users, apps, objects and
 * orgs through the platform stand-ins, then runs every job of LogSaveService and
 * ElasticsearchService and prints what each wrote or returned.
 */
package kd.bos.log.example;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.log.service.LogSaveService;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.login.utils.log.LogInAppInfo;
import kd.bos.login.utils.log.OperateConfirmLog;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

/**
 * Static helpers that the service tests reuse (configure, storePlatformData, setUserFormat,
 * record), plus a main that runs the whole demo. They share global state: system properties, the
 * request context's account, the named in-memory H2 database and the platform's entity store.
 */
public class LogSaveExample {
    public static final String ACCOUNT_ID = "100";
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
     * Because of that, every DriverManager.getConnection with this URL, here and in the tests,
     * reaches the same tables. H2 runs the INIT script each time a connection opens with this URL.
     */
    public static final String DB_URL = "jdbc:h2:mem:log;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:log.sql'";

    /**
     * Points the log route at H2 and sets the request's account.
     */
    public static void configure() {
        // Call configure before connectElasticsearch or any service call. EsPropertiesUtils builds
        // its key from the account id set here, so the setting written under ACCOUNT_ID is found
        // only when the request's account matches.
        System.setProperty("db.log.url", DB_URL);
        RequestContext.get().setAccountId(ACCOUNT_ID);
    }

    /**
     * Points the account's Elasticsearch setting at the node that the build started on 127.0.0.1
     * and waits until it answers with a yellow cluster. The client returned reads the node over HTTP.
     */
    public static RestClient connectElasticsearch() throws IOException, InterruptedException {
        // When es.http.port is unset, the JSON below gets the text null and Integer.parseInt
        // throws NumberFormatException.
        String port = System.getProperty("es.http.port");
        // The JSON follows the shape that EsPropertiesUtils documents, with userName and passwd
        // empty and plain http.
        System.setProperty(EsPropertiesUtils.ES_PROPERTIES_KEY + ACCOUNT_ID,
                "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"userName\":\"\",\"passwd\":\"\",\"schema\":\"http\"}");
        RestClient client = RestClient.builder(new HttpHost("127.0.0.1", Integer.parseInt(port))).build();
        // The node starts beside the build and takes some seconds to listen and elect itself.
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                // wait_for_status makes the node hold the call until the cluster is yellow, for at
                // most 30 s. A timeout answer from the low-level client comes back as a
                // ResponseException, which is an IOException, so it is retried like a refused
                // connection.
                client.performRequest(new Request("GET", "/_cluster/health?wait_for_status=yellow&timeout=30s"));
                break;
            } catch (IOException e) {
                // Only past the two-minute deadline is the last failure rethrown. Before that,
                // each failure waits 500 ms and tries again.
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        System.out.println("Elasticsearch node on 127.0.0.1:" + port);
        return client;
    }

    /**
     * Makes what was saved to the index searchable now.
     */
    public static void refresh(RestClient client, String index) throws IOException {
        // Without this call the search steps in runJobs could miss the records just saved.
        client.performRequest(new Request("POST", "/" + index + "/_refresh"));
    }

    /**
     * Stores an object of the entity through the platform's save, with its multilingual name and
     * other properties given as name, value pairs.
     */
    public static DynamicObject save(String entity, Object id, String zhName, String enName, Object... properties) {
        // The id may be a Long or a String, matching how each entity's ids are used later (user
        // 1001, app "fi").
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        LocaleString name = new LocaleString();
        name.put(Lang.zh_CN.toString(), zhName);
        name.put(Lang.en_US.toString(), enName);
        obj.set("name", name);
        // properties are read as name, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException at i + 1, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < properties.length; i += 2) {
            obj.set((String) properties[i], properties[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Stores two users (1001 a super admin), an app, an object with two operations and an org.
     */
    public static void storePlatformData() {
        // Only user 1001 gets admintype, so the admin-log test expects userType SuperAdmin for it
        // and None for any other record.
        save("bos_user", 1001L, "张三", "Zhang San", "username", "zhangsan", "number", "E001",
                "phone", "13800000001", "admintype", AdminType.SuperAdmin);
        save("bos_user", 1002L, "李四", "Li Si", "username", "lisi", "number", "E002", "phone", "13800000002");
        save("bos_devportal_bizapp", "fi", "财务", "Finance");
        // The save operation has only a zh_CN name and the audit operation only an en_US one.
        // getOpName depends on this: it returns 保存 for save and falls back to the key for audit.
        Map<String, Object> saveOp = new HashMap<>();
        saveOp.put("key", "save");
        saveOp.put("name", Collections.singletonMap(Lang.zh_CN.toString(), "保存"));
        Map<String, Object> auditOp = new HashMap<>();
        auditOp.put("key", "audit");
        auditOp.put("name", Collections.singletonMap(Lang.en_US.toString(), "Audit"));
        save("bos_objecttype", "fi_voucher", "凭证", "Voucher", "operations", Arrays.asList(saveOp, auditOp));
        save("bos_org", 2001L, "总部", "Head Office");
    }

    /**
     * Sets the operator-name format of the log settings.
     */
    public static void setUserFormat(String format) throws SQLException {
        // MERGE with KEY (FID) always writes the row with FID 1. Repeated calls therefore replace
        // the format instead of adding rows, and the table holds a single setting. The retain days
        // are fixed at 180.
        try (Connection conn = DriverManager.getConnection(DB_URL);
             PreparedStatement statement = conn.prepareStatement(
                     "MERGE INTO T_LOG_APPSETTING (FID, FAPPLOGRETAINDAYS, FOPUSERFORMAT) KEY (FID) VALUES (?, ?, ?)")) {
            statement.setLong(1, 1L);
            statement.setInt(2, 180);
            statement.setString(3, format);
            statement.executeUpdate();
        }
    }

    /**
     * Fills the fields every writer reads and returns the same object typed as its subclass, so
     * callers can go on setting OpLogAppInfo or LogInAppInfo fields. The language is always en_US,
     * which is why the login-log path in the tests resolves names such as Finance.
     */
    public static <T extends AppLogInfo> T record(T info, Long userId, String appId, String objId, Long orgId,
                                                  String opName, String opDescription) {
        info.setUserID(userId);
        info.setBizAppID(appId);
        info.setBizObjID(objId);
        info.setOrgID(orgId);
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        // opTime is the moment of the call; saveToEs callers move it back when they need distinct
        // times.
        info.setOpTime(new Date());
        // Two comma-separated addresses; the tests expect the new-style login log to keep only the
        // first one.
        info.setClientIP("10.0.0.1,10.0.0.2");
        info.setClientType("WEB");
        info.setClientName("Chrome");
        info.setLanguage(Lang.en_US.toString());
        return info;
    }

    public static void main(String[] args) throws Exception {
        configure();
        // The exit status stays 1 unless runJobs returns normally; any exception is printed, and
        // the process then exits with 1.
        int status = 1;
        try (RestClient client = connectElasticsearch()) {
            runJobs(client);
            status = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // close() keeps the account's low-level client open, as the service means it to, so the
        // host ends the process (and with it the build's Elasticsearch node).
        System.exit(status);
    }

    private static void runJobs(RestClient client) throws Exception {
        // Platform data must be stored before any log is written, because names are looked up from
        // these users, apps, objects and orgs.
        storePlatformData();
        setUserFormat("name+username");
        LogSaveService service = new LogSaveService();

        System.out.println("saveAuditLog, saveLoginLog(list, account, tenant): T_LOG_APP rows");
        // The second record has zero ids and an empty app. The tests expect such an audit row to
        // have null names.
        service.saveAuditLog(Arrays.asList(record(new AppLogInfo(), 1001L, "fi", "fi_voucher", 2001L, "保存", "保存凭证"),
                record(new AppLogInfo(), 0L, "", "", 0L, "查看", null)));
        // Ids of -1 produce the anonymous labels in this login path, and the unknown app "nope"
        // produces the unknown-app label.
        service.saveLoginLog(Arrays.asList(record(new AppLogInfo(), 1002L, "fi", null, 2001L, "登录", "登录成功"),
                record(new AppLogInfo(), -1L, "nope", "fi_voucher", -1L, "登录", null)), ACCOUNT_ID, "tenant");
        try (Connection conn = DriverManager.getConnection(DB_URL);
             ResultSet rows = conn.createStatement().executeQuery("SELECT FUSERNAME, FBIZAPPNAME, FBIZOBJNAME,"
                     + " FORGNAME, FOPNAMEE, FOPDESCRIPTIONE, FCLIENTIP FROM T_LOG_APP ORDER BY FID")) {
            while (rows.next()) {
                System.out.println("  " + Arrays.asList(rows.getString(1), rows.getString(2), rows.getString(3),
                        rows.getString(4), rows.getString(5), rows.getString(6), rows.getString(7)));
            }
        }

        System.out.println("saveSupperAdminLog: bos_log_admin_operation");
        // opName is left null so that the admin log resolves it from the opKey. The description is
        // a template whose %s is filled from opDescArgs.
        OpLogAppInfo adminOp = record(new OpLogAppInfo(), 1001L, "fi", "fi_voucher", 2001L, null, "保存了凭证%s");
        adminOp.setOpKey("save");
        adminOp.setOpDescProjId("fi-gl");
        adminOp.setOpDescResId("voucher_save");
        adminOp.setOpDescArgs("[\"V-001\"]");
        // The second record names an object and org that do not exist, so it is written with the
        // not-found labels.
        service.saveSupperAdminLog(Arrays.asList(adminOp, record(new AppLogInfo(), 1001L, "", "nope", 9L, "删除", "删除凭证")));
        print("bos_log_admin_operation", "userName", "userType", "bizAppName", "bizObjName", "orgName", "opName", "opDescription");

        System.out.println("saveLoginLog(list): bos_login_log_new");
        LogInAppInfo login = record(new LogInAppInfo(), 1002L, "fi", null, 2001L, "登录", "登录成功");
        login.setExtendClientName("mobile app");
        // The second record is a plain AppLogInfo for user 99, which does not exist, with null
        // app, object and org.
        service.saveLoginLog(Arrays.asList(login, record(new AppLogInfo(), 99L, null, null, null, "登录", "登录失败")));
        print("bos_login_log_new", "username", "bizappname", "orgname", "clientip", "extendfield1");

        System.out.println("saveAuthOpLog: bos_authoperate_log");
        // One confirmation per result, so both success and fail rows appear in
        // bos_authoperate_log.
        for (String result : new String[]{"success", "fail"}) {
            OperateConfirmLog confirmLog = new OperateConfirmLog();
            confirmLog.setFormNumber("fi_voucher");
            confirmLog.setVerifyOperate("delete");
            confirmLog.setVerifyMode("password");
            confirmLog.setOpResult(result);
            confirmLog.setOpDate(new Date());
            confirmLog.setOpUser(1001L);
            service.saveAuthOpLog(confirmLog);
        }
        print("bos_authoperate_log", "bizobj", "verifyoperate", "verifymode", "authoperateresult", "operateuser");

        // opName starts null; getOpName below writes the save operation's name back into op before
        // op is saved to Elasticsearch.
        OpLogAppInfo op = record(new OpLogAppInfo(), 1001L, "fi", "fi_voucher", 2001L, null, "审核了%s张凭证");
        op.setOpKey("save");
        System.out.println("getOpName: " + LogSaveService.getOpName(op) + ", getOpDisplayDesc: "
                + LogSaveService.getOpDisplayDesc(Lang.zh_CN, op.getOpDescription(), "fi-gl", "voucher_audit", "[\"3\"]"));

        ElasticsearchService es = ElasticsearchService.getInstance();
        String index = "log_app";
        // The concatenation is evaluated left to right, so the first indexExist sees the index
        // before createIndex runs and the second sees it after.
        System.out.println("indexExist before: " + es.indexExist(index) + ", createIndex: " + es.createIndex(index)
                + ", indexExist after: " + es.indexExist(index) + ", mapping: " + Strings.toString(es.mapping()));

        System.out.println("saveToEs: 3 records");
        AppLogInfo early = record(new AppLogInfo(), 1002L, "fi", null, 2001L, "登录", "登录成功");
        // This record is set one minute before the others, so its opTime differs from theirs.
        early.setOpTime(new Date(System.currentTimeMillis() - 60000));
        service.saveToEs(Arrays.asList(early, op, record(new AppLogInfo(), -1L, null, null, null, "登录", "匿名登录")), index);
        // The bulk save of a version 7 server does not refresh, so the host makes the records
        // searchable now rather than within the next second.
        refresh(client, index);

        System.out.println("search, opName 登录 up to now, a page of 1 and then the next page");
        Map<String, Object> condition = new HashMap<>();
        Map<String, Object> filter = new HashMap<>();
        // Each filter pairs a list of field names with a list of values. With a limit of 1, each
        // search returns one hit.
        filter.put("fieldName", Collections.singletonList("opName"));
        filter.put("value", Collections.singletonList("登录"));
        condition.put("search", Collections.singletonList(filter));
        condition.put("limit", 1);
        SearchHits page = es.search(condition, index);
        // Two of the three saved records have opName 登录, so with a page size of 1 there are two
        // pages of one hit each. The sort values of each page's last hit become searchAfter for
        // the next search.
        for (int i = 1; i <= 2; i++) {
            System.out.println("  page " + i + " of " + page.getTotalHits() + ": " + page.getHits()[0].getSourceAsMap());
            SearchHit last = page.getHits()[page.getHits().length - 1];
            condition.put("searchAfter", last.getSortValues());
            page = es.search(condition, index);
        }
        // searchAfter is dropped so the range search starts from the first hit again.
        condition.remove("searchAfter");
        condition.put("limit", 10);
        // Both bounds use the yyyy-MM-dd HH:mm:ss form of TimeUtils: from an hour ago to a minute
        // ahead, which covers all three records.
        condition.put("opTime", new String[]{format(LocalDateTime.now().minusHours(1)), format(LocalDateTime.now().plusMinutes(1))});
        // The result is the raw response map, so hits is read as nested maps with unchecked casts.
        Map<String, Object> hits = (Map<String, Object>) es.searchESNew(condition, index).get("hits");
        for (Map<String, Object> hit : (List<Map<String, Object>>) hits.get("hits")) {
            System.out.println("  searchESNew, opTime within the last hour: " + hit.get("_source"));
        }

        // _all.primaries.docs counts documents on primary shards only.
        Map<String, Object> all = (Map<String, Object>) es.getIndexStats(index).get("_all");
        System.out.println("getIndexCapacity: " + es.getIndexCapacity(index) + " KB, getIndexStats _all.primaries.docs: "
                + ((Map<String, Object>) all.get("primaries")).get("docs") + ", getAllIndexInElasticsearch: "
                + es.getAllIndexInElasticsearch());
        System.out.println("getServerVersion: " + es.getServerVersion());
        es.close();
    }

    private static String format(LocalDateTime time) {
        // Delegates so both bounds of the opTime range use the service's own time format.
        return kd.bos.log.service.util.TimeUtils.formatTime(time);
    }

    private static void print(String entity, String... properties) {
        // Prints every stored object of the entity, including those from earlier steps.
        for (DynamicObject obj : EntityStore.list(entity)) {
            StringBuilder line = new StringBuilder("  ");
            for (String property : properties) {
                line.append(property).append('=').append(obj.get(property)).append(' ');
            }
            System.out.println(line);
        }
    }
}
