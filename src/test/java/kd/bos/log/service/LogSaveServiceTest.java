/*
 * Tests LogSaveService against the in-memory H2 database and the platform's entity store; none of
 * them touches Elasticsearch. host() runs once, setting the account and storing the platform data
 * that names are resolved from. clear() empties T_LOG_APP and T_LOG_APPSETTING before each test,
 * so no operator format is set unless a test sets one. Entity-store objects are not cleared, so
 * tests read only the last objects written through stored().
 */
package kd.bos.log.service;

import static kd.bos.log.example.LogSaveExample.ACCOUNT_ID;
import static kd.bos.log.example.LogSaveExample.DB_URL;
import static kd.bos.log.example.LogSaveExample.record;
import static kd.bos.log.example.LogSaveExample.setUserFormat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.log.example.LogSaveExample;
import kd.bos.login.utils.log.LogInAppInfo;
import kd.bos.login.utils.log.OperateConfirmLog;
import kd.bos.servicehelper.EntityStore;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LogSaveServiceTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh service.
     */
    private final LogSaveService service = new LogSaveService();

    @BeforeAll
    static void host() {
        // Only the database route and the account are set up; no Elasticsearch setting is written.
        LogSaveExample.configure();
        LogSaveExample.storePlatformData();
    }

    @BeforeEach
    void clear() throws SQLException {
        try (Connection conn = DriverManager.getConnection(DB_URL)) {
            conn.createStatement().execute("DELETE FROM T_LOG_APP");
            // With the setting row gone, the operator name falls back to the name alone.
            conn.createStatement().execute("DELETE FROM T_LOG_APPSETTING");
        }
    }

    /**
     * T_LOG_APP rows in the order written, each column as text.
     */
    private static List<Map<String, String>> rows() throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(DB_URL);
             ResultSet resultSet = conn.createStatement().executeQuery("SELECT * FROM T_LOG_APP ORDER BY FID")) {
            while (resultSet.next()) {
                Map<String, String> row = new HashMap<>();
                // H2 reports unquoted column names in upper case, which is why the rows are read
                // with keys such as FUSERNAME.
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.put(resultSet.getMetaData().getColumnName(i), resultSet.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<String> names(Map<String, String> row) {
        return Arrays.asList(row.get("FUSERNAME"), row.get("FBIZAPPNAME"), row.get("FBIZOBJNAME"), row.get("FORGNAME"));
    }

    private static List<DynamicObject> stored(String entity, int count) {
        // The store keeps objects from earlier tests too. Taking the last count entries assumes
        // list() returns them in the order they were saved.
        List<DynamicObject> all = EntityStore.list(entity);
        return all.subList(all.size() - count, all.size());
    }

    private static List<Object> values(DynamicObject obj, String... properties) {
        List<Object> values = new ArrayList<>();
        for (String property : properties) {
            values.add(obj.get(property));
        }
        return values;
    }

    @Test
    void saveAuditLogWritesRowsWithNamesInTheCurrentLanguage() throws SQLException {
        // 300 description characters are stored as 255, and 2100 modify-content characters as
        // 2000, while the 2100-character tag is stored in full.
        AppLogInfo full = record(new AppLogInfo(), 1001L, "fi", "fi_voucher", 2001L, "保存", StringUtils.repeat("d", 300));
        full.setModifyContent(StringUtils.repeat("c", 2100));
        full.setModifyContentTag(StringUtils.repeat("c", 2100));
        full.setModifyBillNo("V-001");
        AppLogInfo unnamed = record(new AppLogInfo(), 0L, "", null, 0L, "查看", "");
        // Unlike the login path, saveAuditLog writes null names for unknown ids as well as for
        // zero or empty ones.
        AppLogInfo unknown = record(new AppLogInfo(), 999L, "nope", "nope", 999L, "查看", null);
        service.saveAuditLog(Arrays.asList(full, unnamed, unknown));

        List<Map<String, String>> rows = rows();
        assertEquals(3, rows.size());
        Map<String, String> row = rows.get(0);
        assertEquals(Arrays.asList("张三", "财务", "凭证", "总部"), names(row));
        assertEquals(Arrays.asList("1001", "fi", "2001", "fi_voucher", "10.0.0.1,10.0.0.2", "WEB", "保存", "Chrome"),
                Arrays.asList(row.get("FUSERID"), row.get("FBIZAPPID"), row.get("FORGID"), row.get("FBIZOBJID"),
                        row.get("FCLIENTIP"), row.get("FCLIENTTYPE"), row.get("FOPNAMEE"), row.get("FCLIENTNAMEE")));
        // Timestamp.valueOf reads the column text in the local zone, which gives back the
        // millisecond instant of opTime.
        assertEquals(full.getOpTime().getTime(), java.sql.Timestamp.valueOf(row.get("FOPTIME")).getTime());
        assertEquals(StringUtils.repeat("d", 255), row.get("FOPDESCRIPTIONE"));
        assertEquals(StringUtils.repeat("c", 2000), row.get("FMODIFYCONTENT"));
        assertEquals(StringUtils.repeat("c", 2100), row.get("FMODIFYCONTENT_TAG"));
        assertEquals("V-001", row.get("FMODIFYBILLNO"));
        for (Map<String, String> other : rows.subList(1, 3)) {
            assertEquals(Arrays.asList(null, null, null, null), names(other));
            assertNull(other.get("FOPDESCRIPTIONE"));
            // In this path unset modify fields are stored as "", not null.
            assertEquals(Arrays.asList("", "", "", "", ""), Arrays.asList(other.get("FMODIFYBILLID"),
                    other.get("FMODIFYCONTENT"), other.get("FMODIFYCONTENT_TAG"), other.get("FMODIFYFIELDS"),
                    other.get("FMODIFYBILLNO")));
        }
    }

    @Test
    void bothTableWritersWriteRecordsPastOneBatch() throws SQLException {
        List<AppLogInfo> records = new ArrayList<>();
        // 1001 records are sent to each writer, so the table must hold 2002 rows, including the
        // records beyond the first 1000.
        for (int i = 0; i < 1001; i++) {
            records.add(record(new AppLogInfo(), 0L, null, null, 0L, "查看", null));
        }
        service.saveAuditLog(records);
        service.saveLoginLog(records, ACCOUNT_ID, "tenant");
        assertEquals(2002, rows().size());
    }

    @Test
    void saveLoginLogResolvesNamesInTheRecordsLanguage() throws SQLException {
        setUserFormat("name+username");
        AppLogInfo login = record(new AppLogInfo(), 1002L, "fi", "fi_voucher", 2001L, "登录", "登录成功");
        // The login path writes a null client name and unset modify fields as a single space.
        login.setClientName(null);
        service.saveLoginLog(Collections.singletonList(login), ACCOUNT_ID, "tenant");

        Map<String, String> row = rows().get(0);
        // The names are in English because record() sets the language to en_US. The user name
        // follows the name+username format.
        assertEquals(Arrays.asList("Li Si lisi", "Finance", "Voucher", "Head Office"), names(row));
        assertEquals(Arrays.asList("1002", "2001", "登录", "登录成功", " ", " ", " "), Arrays.asList(row.get("FUSERID"),
                row.get("FORGID"), row.get("FOPNAMEE"), row.get("FOPDESCRIPTIONE"), row.get("FCLIENTNAMEE"),
                row.get("FMODIFYBILLID"), row.get("FMODIFYCONTENT")));
    }

    @Test
    void saveLoginLogLabelsSpecialEmptyAndUnknownIds() throws SQLException {
        // Each record covers one labelling case. Ids of 0 give the unknown labels for user and
        // org, -1 the anonymous labels, null the empty labels, ids not found the unknown labels,
        // and null or "" app and object ids the empty labels.
        service.saveLoginLog(Arrays.asList(
                record(new AppLogInfo(), 0L, "", null, 0L, "登录", "a"),
                record(new AppLogInfo(), -1L, "nope", "nope", -1L, "登录", "b"),
                record(new AppLogInfo(), null, null, "", null, "登录", "c"),
                record(new AppLogInfo(), 999L, "fi", "fi_voucher", 999L, "登录", "d")), ACCOUNT_ID, "tenant");

        List<Map<String, String>> rows = rows();
        assertEquals(Arrays.asList("未知用户", "空应用", "空对象", "未知组织"), names(rows.get(0)));
        assertEquals(Arrays.asList("匿名用户", "未知应用", "未知对象", "匿名组织"), names(rows.get(1)));
        assertEquals(Arrays.asList("空用户", "空应用", "空对象", "空组织"), names(rows.get(2)));
        // A null user id stays null in FUSERID, although its name column gets a label.
        assertNull(rows.get(2).get("FUSERID"));
        assertEquals(Arrays.asList("未知用户", "Finance", "Voucher", "未知组织"), names(rows.get(3)));
    }

    @Test
    void saveLoginLogFormatsUserNamesAsTheSettingSays() throws SQLException {
        // Each format adds the chosen field after the name, separated by a space. The name format
        // alone adds nothing.
        String[][] cases = {{"name+number", "Li Si E002"}, {"name+username", "Li Si lisi"},
                {"name+phone", "Li Si 13800000002"}, {"name", "Li Si"}};
        for (String[] formatAndName : cases) {
            // clear() is called directly because @BeforeEach runs only once per test method, not
            // once per case.
            clear();
            setUserFormat(formatAndName[0]);
            service.saveLoginLog(Collections.singletonList(record(new AppLogInfo(), 1002L, "fi", null, 2001L, "登录", "x")),
                    ACCOUNT_ID, "tenant");
            assertEquals(formatAndName[1], rows().get(0).get("FUSERNAME"), formatAndName[0]);
        }
    }

    @Test
    void saveLoginLogStoresAnEmptyDescriptionWhereNoneIsGiven() throws SQLException {
        service.saveLoginLog(Arrays.asList(
                record(new AppLogInfo(), 0L, null, null, 0L, "登录", null),
                record(new AppLogInfo(), 0L, null, null, 0L, "登录", "登录成功"),
                record(new AppLogInfo(), 0L, null, null, 0L, "登录", ""),
                record(new AppLogInfo(), 0L, null, null, 0L, "登录", StringUtils.repeat("d", 300))), ACCOUNT_ID, "tenant");

        List<String> descriptions = new ArrayList<>();
        for (Map<String, String> row : rows()) {
            descriptions.add(row.get("FOPDESCRIPTIONE"));
        }
        // null and "" both become "", and 300 characters are cut to 255.
        assertEquals(Arrays.asList("", "登录成功", "", StringUtils.repeat("d", 255)), descriptions);
    }

    @Test
    void saveSupperAdminLogStoresAdminOperations() throws SQLException {
        setUserFormat("name+username");
        // opName is null, so it comes from the save operation. The template's %s is filled from
        // the JSON args, giving 保存了凭证V-001.
        OpLogAppInfo op = record(new OpLogAppInfo(), 1001L, "fi", "fi_voucher", 2001L, null, "保存了凭证%s");
        op.setOpKey("save");
        op.setOpDescProjId("fi-gl");
        op.setOpDescResId("voucher_save");
        op.setOpDescArgs("[\"V-001\"]");
        op.setModifyContent(StringUtils.repeat("c", 2100));
        AppLogInfo unknown = record(new AppLogInfo(), 999L, "nope", "nope", 999L, "删除", StringUtils.repeat("d", 300));
        // Empty app and object ids give the empty labels, but a null org id gives the not-found
        // org label here.
        AppLogInfo empty = record(new AppLogInfo(), 1002L, "", "", null, "查看", null);
        service.saveSupperAdminLog(Arrays.asList(op, unknown, empty));

        List<DynamicObject> objs = stored("bos_log_admin_operation", 3);
        String[] properties = {"userName", "userType", "bizAppName", "bizObjName", "orgName", "opName", "opDescription"};
        assertEquals(Arrays.asList("张三 zhangsan", "SuperAdmin", "财务", "凭证", "总部", "保存", "保存了凭证V-001"),
                values(objs.get(0), properties));
        assertEquals(Arrays.asList(1001L, "fi", "fi_voucher", 2001L, op.getOpTime(), "10.0.0.1,10.0.0.2", "Chrome",
                        StringUtils.repeat("c", 2000)),
                values(objs.get(0), "userId", "bizAppId", "bizObjId", "orgId", "opTime", "clientIp", "clientName",
                        "modifyContent"));
        assertEquals(Arrays.asList("用户名不存在", "None", "应用名不存在", "对象名不存在", "组织名不存在", "删除",
                StringUtils.repeat("d", 255)), values(objs.get(1), properties));
        assertEquals(Arrays.asList("李四 lisi", "None", "空应用", "空对象", "组织名不存在", "查看", null),
                values(objs.get(2), properties));
    }

    @Test
    void saveLoginLogWritesNewStyleLoginRecords() {
        LogInAppInfo login = record(new LogInAppInfo(), 1002L, "fi", null, 2001L, "登录", "登录成功");
        login.setExtendClientName("mobile app");
        AppLogInfo unknown = record(new AppLogInfo(), 999L, "nope", null, 999L, "登录", "失败");
        unknown.setClientIP(null);
        // This record has no extendClientName, so extendfield1 stays null.
        AppLogInfo empty = record(new LogInAppInfo(), 1001L, null, null, null, "登录", "登录成功");
        Date before = new Date();
        service.saveLoginLog(Arrays.asList(login, unknown, empty));

        List<DynamicObject> objs = stored("bos_login_log_new", 3);
        String[] properties = {"username", "bizappname", "orgname", "clientip", "extendfield1"};
        // No format is set, so the user is shown by name alone.
        assertEquals(Arrays.asList("李四", "财务", "总部", "10.0.0.1", "MOBILE APP"), values(objs.get(0), properties));
        assertEquals(Arrays.asList(1002L, "fi", 2001L, "登录", "登录成功", "Chrome"),
                values(objs.get(0), "userid", "bizappid", "orgid", "opname", "opdesc", "clientname"));
        // The stored opdate must be no earlier than the moment just before the save.
        assertFalse(((Date) objs.get(0).get("opdate")).before(before));
        assertEquals(Arrays.asList("用户名不存在", "应用名不存在", "组织名不存在", null, null), values(objs.get(1), properties));
        assertEquals(Arrays.asList("张三", "空应用", "组织名不存在", "10.0.0.1", null), values(objs.get(2), properties));
    }

    @Test
    void saveAuthOpLogStoresTheConfirmation() {
        OperateConfirmLog confirmLog = new OperateConfirmLog();
        confirmLog.setFormNumber("fi_voucher");
        confirmLog.setVerifyOperate("delete");
        confirmLog.setVerifyMode("password");
        confirmLog.setOpResult("success");
        confirmLog.setOpDate(new Date());
        confirmLog.setOpUser(1001L);
        service.saveAuthOpLog(confirmLog);

        DynamicObject obj = stored("bos_authoperate_log", 1).get(0);
        assertEquals(Arrays.asList("fi_voucher", "delete", "password", "success", confirmLog.getOpDate(), 1001L),
                values(obj, "bizobj", "verifyoperate", "verifymode", "authoperateresult", "operatedate", "operateuser"));
    }

    @Test
    void getOpNameSearchesTheEntityOperationsAndWritesTheNameBack() {
        OpLogAppInfo save = record(new OpLogAppInfo(), 1001L, "fi", "fi_voucher", 2001L, null, null);
        save.setOpKey("save");
        // With opName null, the name is looked up by opKey among the object's operations and
        // written back into the record.
        assertEquals("保存", LogSaveService.getOpName(save));
        assertEquals("保存", save.getOpName());
        save.setOpName("自定义");
        // An opName that is already set is returned unchanged.
        assertEquals("自定义", LogSaveService.getOpName(save));

        OpLogAppInfo audit = record(new OpLogAppInfo(), 1001L, "fi", "fi_voucher", 2001L, "", null);
        audit.setOpKey("audit");
        // The audit operation has no zh_CN name, so its key stands in.
        assertEquals("audit", LogSaveService.getOpName(audit));
        OpLogAppInfo missing = record(new OpLogAppInfo(), 1001L, "fi", "fi_voucher", 2001L, null, null);
        missing.setOpKey("nope");
        // Both calls give null: one for an unknown operation key, one for a plain AppLogInfo that
        // has no key.
        assertNull(LogSaveService.getOpName(missing));
        assertNull(LogSaveService.getOpName(record(new AppLogInfo(), 1001L, "fi", "fi_voucher", 2001L, null, null)));
    }

    @Test
    void getOpDisplayDescFormatsOnlyAResourceTextWithArguments() {
        // The template is filled only when the project id is not blank and the args parse to a
        // non-empty JSON list. Otherwise, as in the three cases below, the template comes back
        // unchanged, and a null argument list returns the text as given.
        assertEquals("审核了3张凭证", LogSaveService.getOpDisplayDesc(Lang.zh_CN, "审核了%s张凭证", "fi-gl", "audit", "[\"3\"]"));
        assertEquals("审核凭证", LogSaveService.getOpDisplayDesc(Lang.zh_CN, "审核凭证", "fi-gl", "audit", null));
        assertEquals("审核了%s张凭证", LogSaveService.getOpDisplayDesc(Lang.zh_CN, "审核了%s张凭证", " ", "audit", "[\"3\"]"));
        assertEquals("审核了%s张凭证", LogSaveService.getOpDisplayDesc(Lang.zh_CN, "审核了%s张凭证", "fi-gl", "audit", "[]"));
        assertEquals("审核了%s张凭证", LogSaveService.getOpDisplayDesc(Lang.zh_CN, "审核了%s张凭证", "fi-gl", "audit", "{"));
    }
}
