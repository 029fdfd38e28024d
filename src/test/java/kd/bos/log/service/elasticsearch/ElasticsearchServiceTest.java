/*
 * Integration tests for ElasticsearchService against a live cluster. Each test writes documents
 * through the service and then checks the result through a separate raw RestClient, or through the
 * service's own search and stats methods. Documents carry their id again in opDescription, so
 * every helper keys or lists results by that field. The tests set the thread's RequestContext
 * account to switch which cluster settings the service uses, and always set it back to ACCOUNT_ID
 * in a finally block. Each test uses its own index name, so one test's data does not mix into
 * another's counts.
 */
package kd.bos.log.service.elasticsearch;

import static kd.bos.log.example.LogSaveExample.ACCOUNT_ID;
import static kd.bos.log.example.LogSaveExample.record;
import static kd.bos.log.example.LogSaveExample.refresh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.log.example.LogSaveExample;
import kd.bos.log.service.LogSaveService;
import kd.bos.log.service.util.EsPropertiesUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ElasticsearchServiceTest {
    /**
     * One minute in milliseconds, used to place opTime values relative to the current time.
     */
    private static final long MINUTE = 60000;
    /**
     * A low-level client used only for reading back what the service wrote (mappings, _search,
     * refresh); it is separate from the client the service holds.
     */
    private static RestClient client;
    /**
     * The test expects getInstance to hand out one shared object (see
     * serverVersionAndCloseServeTheAccountsClient), so each test instance works on the same
     * service.
     */
    private final ElasticsearchService es = ElasticsearchService.getInstance();

    /**
     * Runs once before all tests. The platform data stored here is what saveToEs turns user, org,
     * app and object ids into names from, as saveToEsWritesDocumentsWithResolvedNames checks.
     */
    @BeforeAll
    static void start() throws IOException, InterruptedException {
        LogSaveExample.configure();
        LogSaveExample.storePlatformData();
        client = LogSaveExample.connectElasticsearch();
    }

    @AfterAll
    static void stop() throws IOException {
        // Closes only the test's own client; the service's client is closed by es.close() in
        // serverVersionAndCloseServeTheAccountsClient.
        client.close();
    }

    private static JSONObject get(String endpoint) throws IOException {
        // Sends a bodiless request through the raw client and parses the response body as a JSON
        // object.
        return JSON.parseObject(EntityUtils.toString(client.performRequest(new Request("GET", endpoint)).getEntity()));
    }

    private static Map<String, Object> doc(String id, String opName, String userName, long opTime) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("id", id);
        doc.put("opName", opName);
        doc.put("userName", userName);
        doc.put("opTime", opTime);
        // opDescription repeats the id so that documents() and descriptions() can name each hit by
        // it.
        doc.put("opDescription", id);
        return doc;
    }

    /**
     * Every document of the index by its opDescription.
     */
    private static Map<String, Map<String, Object>> documents(String index) throws IOException {
        // Refreshing first makes documents indexed just before visible to _search. Hits go into a
        // map keyed by opDescription, so two documents sharing one opDescription keep only the
        // last. size=100 caps how many are read.
        refresh(client, index);
        Map<String, Map<String, Object>> documents = new HashMap<>();
        for (Object hit : get("/" + index + "/_search?size=100").getJSONObject("hits").getJSONArray("hits")) {
            JSONObject source = ((JSONObject) hit).getJSONObject("_source");
            documents.put(source.getString("opDescription"), source);
        }
        return documents;
    }

    /**
     * Builds the map that search and searchESNew read. A null opTime or fieldNames leaves that key
     * out. Each fieldNames entry pairs with the values entry at the same position, so values must
     * be at least as long. Each string is split on commas: "opName,userName" with "delete,zhang"
     * gives one entry whose fieldName list is [opName, userName] and whose value list is [delete,
     * zhang].
     */
    private static Map<String, Object> condition(int limit, Object[] opTime, List<String> fieldNames, List<String> values) {
        Map<String, Object> condition = new HashMap<>();
        condition.put("limit", limit);
        if (opTime != null) {
            condition.put("opTime", opTime);
        }
        if (fieldNames != null) {
            List<Map<String, Object>> search = new ArrayList<>();
            for (int i = 0; i < fieldNames.size(); i++) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("fieldName", Arrays.asList(fieldNames.get(i).split(",")));
                entry.put("value", Arrays.asList(values.get(i).split(",")));
                search.add(entry);
            }
            condition.put("search", search);
        }
        return condition;
    }

    private static List<Object> descriptions(SearchHits hits) {
        List<Object> descriptions = new ArrayList<>();
        for (SearchHit hit : hits.getHits()) {
            descriptions.add(hit.getSourceAsMap().get("opDescription"));
        }
        return descriptions;
    }

    @Test
    void createIndexCreatesTheLogMapping() throws IOException {
        // Expects a cluster where this index does not exist yet.
        assertFalse(es.indexExist("log_created"));
        assertTrue(es.createIndex("log_created"));
        assertTrue(es.indexExist("log_created"));
        Map<String, Object> properties = get("/log_created/_mapping").getJSONObject("log_created").getJSONObject("mappings")
                .getJSONObject("properties");
        // The mapping must define exactly 17 fields. opTime must accept both epoch milliseconds
        // and the "yyyy-MM-dd HH:mm:ss" text.
        assertEquals(17, properties.size());
        assertEquals("epoch_millis||yyyy-MM-dd HH:mm:ss", ((Map<String, Object>) properties.get("opTime")).get("format"));
        assertEquals("standard", ((Map<String, Object>) properties.get("userName")).get("analyzer"));
        assertEquals("keyword", ((Map<String, Object>) properties.get("account")).get("type"));
        // A blank index name gives false rather than an exception.
        assertFalse(es.createIndex(""));
    }

    @Test
    void saveToEsWritesDocumentsWithResolvedNames() throws IOException {
        es.createIndex("log_saved");
        OpLogAppInfo op = record(new OpLogAppInfo(), 1001L, "fi", "fi_voucher", 2001L, null, "op");
        op.setOpKey("save");
        op.setKeyWord("V-001");
        op.setOpDescArgs("[\"V-001\"]");
        op.setStatus("1");
        AppLogInfo anonymous = record(new AppLogInfo(), -1L, null, null, null, "登录", "anonymous");
        AppLogInfo unknown = record(new AppLogInfo(), 999L, "nope", "nope", 999L, "登录", "unknown");
        unknown.setClientIP("");
        // The three records cover three cases: known ids, user id -1 with null app and object, and
        // ids (999, "nope") absent from the platform data.
        new LogSaveService().saveToEs(Arrays.asList(op, anonymous, unknown), "log_saved");

        Map<String, Map<String, Object>> documents = documents("log_saved");
        Map<String, Object> doc = documents.get("op");
        assertEquals(Arrays.asList("保存", "张三", "zhangsan", "E001", "财务", "凭证", "总部", "10.0.0.1", "save", "V-001",
                        "[\"V-001\"]", 1001, 2001, op.getOpTime().getTime(), "1"),
                Arrays.asList(doc.get("opName"), doc.get("userName"), doc.get("account"), doc.get("number"),
                        doc.get("bizAppName"), doc.get("bizObjName"), doc.get("orgName"), doc.get("clientIp"),
                        doc.get("opKey"), doc.get("keyword"), doc.get("opDescArgs"), doc.get("userId"), doc.get("orgId"),
                        doc.get("opTime"), doc.get("status")));
        // The anonymous user and the unresolved ids must both fall back to the same placeholder
        // names.
        for (String name : new String[]{"anonymous", "unknown"}) {
            doc = documents.get(name);
            assertEquals(Arrays.asList("匿名姓名", "匿名用户名", "匿名工号", "空应用", "空对象", "匿名组织"),
                    Arrays.asList(doc.get("userName"), doc.get("account"), doc.get("number"), doc.get("bizAppName"),
                            doc.get("bizObjName"), doc.get("orgName")));
        }
        // After the loop doc is the "unknown" document. Its blank client IP must be left out of
        // the document, not stored as an empty string.
        assertFalse(doc.containsKey("clientIp"));
    }

    @Test
    void batchSaveReturnsTheBulkStatusAndReplacesById() throws IOException {
        List<Map<String, Object>> docs = Collections.singletonList(doc("d1", "save", "zhang", 1L));
        // -1 is expected for a blank index name and for an empty list; 200 is expected for a
        // successful write.
        assertEquals(-1, es.batchSave(docs, ""));
        assertEquals(-1, es.batchSave(new ArrayList<>(), "log_bulk"));
        assertEquals(200, es.batchSave(docs, "log_bulk"));
        assertEquals(200, es.batchSave(docs, "log_bulk"));
        // The same document was saved twice, yet only one remains, so a second save with the same
        // id replaces the first.
        assertEquals(1, documents("log_bulk").size());
    }

    @Test
    void searchFiltersPhrasesAndPagesBySearchAfter() throws IOException {
        long now = System.currentTimeMillis();
        es.createIndex("log_searched");
        es.batchSave(Arrays.asList(doc("d1", "save voucher", "zhang san", now - 3 * MINUTE),
                doc("d2", "delete voucher", "li si", now - 2 * MINUTE),
                doc("d3", "save voucher", "li si", now - MINUTE),
                doc("d4", "save voucher", "zhang san", now - 2 * 24 * 60 * MINUTE)), "log_searched");
        refresh(client, "log_searched");
        // Bounds are rendered by format, which is in the JVM's default time zone, unlike the utc
        // bounds in searchESNewMatchesAndPagesBySearchAfter.
        String[] lastHour = {format(now - 60 * MINUTE), format(now + MINUTE)};

        // Either field holding either phrase, within the last hour.
        Map<String, Object> condition = condition(10, lastHour, Collections.singletonList("opName,userName"),
                Collections.singletonList("delete,zhang"));
        SearchHits hits = es.search(condition, "log_searched");
        // d2 matches "delete" in opName and d1 matches "zhang" in userName. d3 matches neither
        // term. d4 matches but is two days old, outside the hour. Hits come newest first, so d2
        // (now - 2 min) comes before d1 (now - 3 min).
        assertEquals(Arrays.asList("d2", "d1"), descriptions(hits));
        assertEquals(2, hits.getTotalHits().value);
        // With two entries, both must hold: d1 has "zhang" and "save", while d2 has "delete" but
        // no "save".
        assertEquals(Collections.singletonList("d1"), descriptions(es.search(condition(10, lastHour,
                Arrays.asList("opName,userName", "opName"), Arrays.asList("delete,zhang", "save")), "log_searched")));
        // Without opTime, everything up to now.
        assertEquals(Arrays.asList("d2", "d1", "d4"), descriptions(es.search(condition(10, null,
                Collections.singletonList("opName,userName"), Collections.singletonList("delete,zhang")), "log_searched")));

        // With one hit per page, each page's sort values become the next page's searchAfter. Page
        // 0 gives d2, page 1 gives d1, and page 2 is empty. The length check keeps the empty third
        // page from indexing into an empty array.
        condition.put("limit", 1);
        List<Object> pages = new ArrayList<>();
        for (int page = 0; page < 3; page++) {
            hits = es.search(condition, "log_searched");
            pages.addAll(descriptions(hits));
            if (hits.getHits().length > 0) {
                condition.put("searchAfter", hits.getHits()[0].getSortValues());
            }
        }
        assertEquals(Arrays.asList("d2", "d1"), pages);
    }

    @Test
    void searchESNewMatchesAndPagesBySearchAfter() throws IOException {
        long now = System.currentTimeMillis();
        es.createIndex("log_new");
        es.batchSave(Arrays.asList(doc("n1", "save voucher", "zhang san", now - 3 * MINUTE),
                doc("n2", "delete voucher", "li si", now - 2 * MINUTE),
                doc("n3", "save voucher", "li si", now - 2 * 24 * 60 * MINUTE)), "log_new");
        refresh(client, "log_new");
        // The bounds go to the server as given, as the mapping's text format, which it reads as UTC.
        String[] lastHour = {utc(now - 60 * MINUTE), utc(now + MINUTE)};

        Map<String, Object> result = es.searchESNew(condition(10, lastHour, Collections.singletonList("opName"),
                Collections.singletonList("delete")), "log_new");
        // Only n2 has "delete" in opName; n3 is outside the time range anyway.
        assertEquals(Collections.singletonList("n2"), sources(result));
        // Every field and value pair of an entry must match.
        assertEquals(Collections.singletonList("n1"), sources(es.searchESNew(condition(10, lastHour,
                Collections.singletonList("opName"), Collections.singletonList("save,voucher")), "log_new")));

        // No search entries, so only the time range filters: n1 and n2 qualify, and with limit 1
        // the newest, n2, comes back. Passing n2's opTime as searchAfter then yields the next
        // older one, n1.
        Map<String, Object> condition = condition(1, lastHour, null, null);
        assertEquals(Collections.singletonList("n2"), sources(es.searchESNew(condition, "log_new")));
        condition.put("searchAfter", new Object[]{now - 2 * MINUTE});
        assertEquals(Collections.singletonList("n1"), sources(es.searchESNew(condition, "log_new")));
    }

    private static List<Object> sources(Map<String, Object> result) {
        List<Object> descriptions = new ArrayList<>();
        // searchESNew returns the raw response as nested maps, so hits are read from
        // hits.hits[*]._source.
        for (Object hit : (List<Object>) ((Map<String, Object>) result.get("hits")).get("hits")) {
            descriptions.add(((Map<String, Map<String, Object>>) hit).get("_source").get("opDescription"));
        }
        return descriptions;
    }

    private static String format(long millis) {
        // java.sql.Timestamp.toLocalDateTime renders the instant in the JVM default time zone.
        return kd.bos.log.service.util.TimeUtils.formatTime(
                new java.sql.Timestamp(millis).toLocalDateTime());
    }

    private static String utc(long millis) {
        // Renders the instant as UTC wall-clock time, so the string does not depend on the JVM's
        // zone.
        return kd.bos.log.service.util.TimeUtils.formatTime(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    @Test
    void indexStatisticsDescribeTheIndex() throws IOException {
        es.createIndex("log_stats");
        es.batchSave(Arrays.asList(doc("s1", "save", "zhang", 1L), doc("s2", "save", "li", 2L)), "log_stats");
        refresh(client, "log_stats");

        Map<String, Object> primaries = (Map<String, Object>) ((Map<String, Object>) es.getIndexStats("log_stats")
                .get("_all")).get("primaries");
        // Only primary shards are read, so replica copies do not double the count of two
        // documents.
        assertEquals(2, ((Map<String, Object>) primaries.get("docs")).get("count"));
        long bytes = ((Number) ((Map<String, Object>) primaries.get("store")).get("size_in_bytes")).longValue();
        // Capacity is expected as store bytes divided by 1024, rounded half-up to two places: 5120
        // bytes gives 5.00.
        assertEquals(new BigDecimal(bytes).divide(new BigDecimal(1024), 2, BigDecimal.ROUND_HALF_UP).doubleValue(),
                es.getIndexCapacity("log_stats"));
        assertTrue(es.getAllIndexInElasticsearch().contains("log_stats"));
        // A blank or missing index must give -1 for capacity and null for stats, not an exception.
        assertEquals(-1, es.getIndexCapacity(""));
        assertEquals(-1, es.getIndexCapacity("log_missing"));
        assertNull(es.getIndexStats(""));
        assertNull(es.getIndexStats("log_missing"));
    }

    @Test
    void serverVersionAndCloseServeTheAccountsClient() throws IOException {
        // The expected major version is 7.
        assertEquals(7, es.getServerVersion());
        // After close, the next call must work again on a new client, and the singleton must stay
        // the same object.
        es.close();
        // The next call builds a fresh client.
        assertEquals(7, es.getServerVersion());
        assertSame(es, ElasticsearchService.getInstance());
        // Settings with only host and port: an unauthenticated cluster over the default scheme.
        RequestContext.get().setAccountId("300");
        try {
            // The settings come from a system property named by the key prefix plus the account
            // id. JSON with only host and port must be enough to reach the test cluster, whose
            // port comes from the es.http.port property.
            System.setProperty(EsPropertiesUtils.ES_PROPERTIES_KEY + "300",
                    "{\"host\":\"127.0.0.1\",\"port\":" + System.getProperty("es.http.port") + "}");
            assertEquals(7, es.getServerVersion());
        } finally {
            // RequestContext is per thread, so the account must be restored or later tests on this
            // thread would run against account 300.
            RequestContext.get().setAccountId(ACCOUNT_ID);
        }
    }

    @Test
    void anAccountWithoutSettingsHasNoClient() throws IOException {
        // Account 200 has no settings, so the service has no client for it.
        RequestContext.get().setAccountId("200");
        try {
            AppLogInfo info = record(new AppLogInfo(), 1001L, "fi", null, 2001L, "登录", "x");
            // saveToEs is expected to throw. The service methods below are instead expected to
            // fall back to -1, false, null or an empty set.
            assertThrows(RuntimeException.class, () -> new LogSaveService().saveToEs(Collections.singletonList(info), "log_saved"));
            assertEquals(-1, es.getServerVersion());
            assertFalse(es.indexExist("log_created"));
            assertFalse(es.createIndex("log_other"));
            assertEquals(-1, es.batchSave(Collections.singletonList(doc("x", "save", "zhang", 1L)), "log_other"));
            Map<String, Object> condition = condition(10, new String[]{"0", "1"}, null, null);
            assertNull(es.search(condition, "log_searched"));
            assertNull(es.searchESNew(condition, "log_searched"));
            assertEquals(Collections.emptySet(), es.getAllIndexInElasticsearch());
        } finally {
            RequestContext.get().setAccountId(ACCOUNT_ID);
        }
    }
}
