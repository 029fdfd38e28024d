/*
 * Wraps per-tenant Elasticsearch access for operation-log records: creating the log index with a
 * fixed field mapping, bulk-saving records, running paged searches and reading index statistics.
 * Every public operation first resolves a client for the current account from RequestContext. Each
 * account can have two lazily built, cached clients: a high-level client from getClient and a
 * low-level RestClient from getRestClient, both configured from EsPropertiesUtils through
 * initConfig. createIndex and batchSave ask getServerVersion on each call. Above major version 7
 * they send raw JSON over the RestClient; otherwise they use the high-level request types.
 * Searches take a condition map whose keys "search", "limit", "searchAfter" and "opTime" become
 * bool clauses, a descending opTime sort and search_after paging.
 */
package kd.bos.log.service.elasticsearch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.log.service.util.TimeUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Elasticsearch 数据库服务,提供index创建、数据保存与查询等操作
 */
public class ElasticsearchService {

    private final static Log logger = LogFactory.getLog(ElasticsearchService.class);
    /**
     * Cached high-level clients keyed by account id plus HOST_KEY, so each tenant gets its own
     * connection pool. Entries are added only under lockObj and removed only by close.
     */
    private final ConcurrentHashMap<String, RestHighLevelClient> clientMap = new ConcurrentHashMap<>();
    private final static String HOST_KEY = "log";
    /**
     * Single monitor shared by getClient and getRestClient, so building either kind of client for
     * any account happens one at a time.
     */
    private final static Object lockObj = new Object();
    /**
     * Low-level clients keyed by account id plus HOST_KEY plus "restclient", which keeps them
     * apart from the clientMap entry of the same account.
     */
    private final ConcurrentHashMap<String, RestClient> restClientMap = new ConcurrentHashMap<>(8);
    /**
     * Shared Jackson mapper that writes each record as the source line of a bulk body in
     * batchSave.
     */
    private final static ObjectMapper objectMapper = new ObjectMapper();


    /**
    * 私有单例
    */
    private static class Holder{
        /**
         * The instance is created when Holder is first loaded, that is on the first getInstance
         * call, and JVM class initialization runs that only once.
         */
        public static final ElasticsearchService instance = new ElasticsearchService();
    }
    public static ElasticsearchService getInstance() {
        return Holder.instance;
    }
    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private  ElasticsearchService() {}

    /**
     * 获取Elasticsearch Client
     */
    private RestHighLevelClient getClient() {
        // The cache key is the account id with HOST_KEY appended; for example, account "100" gives
        // "100log".
        String accountId = RequestContext.get().getAccountId();
        String key = accountId + HOST_KEY;
        // Fast path without locking. The second lookup inside the synchronized block stops two
        // threads that both missed here from building two clients.
        RestHighLevelClient restHighLevelClient = clientMap.get(key);
        if (restHighLevelClient != null) {
            return restHighLevelClient;
        }
        synchronized (lockObj) {
            restHighLevelClient = clientMap.get(key);
            if (restHighLevelClient != null) {
                return restHighLevelClient;
            }
            // When the tenant has no Elasticsearch properties, config is null and nothing is
            // cached, so null is returned and the next call tries again. Callers must handle a
            // null client.
            Properties config = this.initConfig();
            if (config != null) {
                String hostName = config.getProperty("hostname");
                int port = Integer.parseInt(config.getProperty("port", "9200"));
                String scheme = config.getProperty("scheme", "http");
                String userName = config.getProperty("userName");
                String password = config.getProperty("password");
                // hostname may list several hosts separated by commas, and each becomes an
                // HttpHost with the same port and scheme. For example, "a,b" with port 9200 gives
                // a:9200 and b:9200.
                String[] ips = hostName.split(",");
                final HttpHost[] host = new HttpHost[ips.length];
                for (int i = 0; i < ips.length; i++) {
                    host[i] = new HttpHost(ips[i], port, scheme);
                }

                RestClientBuilder builder = RestClient.builder(host);
                builder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                    @Override
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpAsyncClientBuilder) {
                        CredentialsProvider credentialsProvider = null;
                        // Credentials are attached only when both user name and password are
                        // non-empty; otherwise requests are sent without authentication.
                        if (StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password)) {
                            credentialsProvider = new BasicCredentialsProvider();
                            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password)); // 访问 es用户名&密码
                        }
                        if (credentialsProvider != null) {
                            // The client's authentication cache is disabled and the tenant's
                            // credentials become the default for every host.
                            httpAsyncClientBuilder.disableAuthCaching();
                            httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                        }
                        // Four I/O reactor threads, named by NamedThreadFactory, serve this
                        // client. With at most four connections overall and one per host, each
                        // host handles one request at a time and further requests wait for a free
                        // connection.
                        IOReactorConfig ioReactorConfig = new IOReactorConfig();
                        ioReactorConfig.setIoThreadCount(4);
                        httpAsyncClientBuilder.setDefaultIOReactorConfig(ioReactorConfig);
                        httpAsyncClientBuilder.setThreadFactory(new NamedThreadFactory());
                        httpAsyncClientBuilder.setMaxConnTotal(4);
                        httpAsyncClientBuilder.setMaxConnPerRoute(1);
                        return httpAsyncClientBuilder;
                    }
                });

                // putIfAbsent followed by get returns whatever is stored under the key, which
                // inside the lock is the client just built.
                clientMap.putIfAbsent(key, new RestHighLevelClient(builder));
                restHighLevelClient = clientMap.get(key);
            }
            return restHighLevelClient;
        }
    }

    /**
     * Maps the tenant's JSON properties to the keys the client builders read: host to hostname,
     * passwd to password and schema to scheme. Returns null when the JSON is null or empty. No
     * number_of_shards or number_of_replicas keys are set here.
     */
    private Properties initConfig() {
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        if (properties != null && properties.size() > 0) {
            Properties cfg = new Properties();
            cfg.put("hostname", properties.getString("host"));
            // Properties takes no null value, so a key left out of the settings stays unset:
            // getClient then uses its default port and scheme and sends no credentials.
            putIfPresent(cfg, "port", properties.getString("port"));
            putIfPresent(cfg, "userName", properties.getString("userName"));
            putIfPresent(cfg, "password", properties.getString("passwd"));
            putIfPresent(cfg, "scheme", properties.getString("schema"));
            return cfg;
        }
        return null;
    }

    private static void putIfPresent(Properties cfg, String key, String value) {
        if (value != null) {
            cfg.put(key, value);
        }
    }


    /**
     * 判断index是否存在
     *
     * @param index
     * @return
     */
    public boolean indexExist(String index) {
        // Returns false for a missing index, for a missing client and for an IOException alike, so
        // callers cannot tell these cases apart.
        RestHighLevelClient restHighLevelClient = this.getClient();
        if (restHighLevelClient == null) {
            logger.info("操作日志获取index时client为空");
            return false;
        }
        boolean exists = false;
        GetIndexRequest getIndexRequest = new GetIndexRequest(index);
        getIndexRequest.humanReadable(true);
        try {
            exists = restHighLevelClient.indices().exists(getIndexRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            logger.error("操作日志判断Elasticsearch环境 index 是否存在异常", e);
        }
        return exists;
    }

    /**
     * 获取index 的mapping构建器
     */

    public XContentBuilder mapping() throws IOException {
        // Builds the log index mapping for the high-level create path, which runs when the server
        // major version is 7 or lower. getMappingJson builds the same fields for the newer path,
        // so a field change must be made in both. opTime accepts epoch milliseconds or "yyyy-MM-dd
        // HH:mm:ss". Keyword fields match exactly, and descriptive text fields use the standard
        // analyzer for both indexing and searching.
        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.startObject()
                .startObject("properties")
                .startObject("id")
                .field("type", "keyword")
                .endObject()
                .startObject("userId")
                .field("type", "long")
                .endObject()
                .startObject("bizAppId")
                .field("type", "keyword")
                .endObject()
                .startObject("bizObjId")
                .field("type", "keyword")
                .endObject()
                .startObject("orgId")
                .field("type", "long")
                .endObject()
                .startObject("opTime")
                .field("type", "date")
                .field("format", "epoch_millis||yyyy-MM-dd HH:mm:ss")
                .endObject()
                .startObject("clientType")
                .field("type", "keyword")
                .endObject()
                .startObject("clientIp").field("type", "text").endObject()
                .startObject("opDescription").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("opName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("clientName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("userName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("bizAppName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("bizObjName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("orgName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("number").field("type", "keyword").endObject()
                .startObject("account").field("type", "keyword").endObject()

                .endObject()
                .endObject();
        return builder;
    }

    /**
     * 创建 index
     *
     * @param index
     * @return
     */
    public boolean createIndex(String index) throws IOException {
        if (StringUtils.isEmpty(index)) {
            logger.error("操作日志创建index时index为空");
            return false;
        }
        RestClient restClient = this.getRestClient();
        if (restClient == null) {
            logger.info("操作日志创建index时client为空");
            return false;
        }
        // Read again only for the shard and replica counts. A null config means the tenant has no
        // Elasticsearch settings, so nothing is created.
        Properties config = this.initConfig();
        if (config == null) {
            return false;
        }
        // The defaults of 5 shards and 1 replica are what take effect, since initConfig never sets
        // these keys.
        int numberOfShards = Integer.parseInt(config.getProperty("number_of_shards", "5"));
        int numberOfReplicas = Integer.parseInt(config.getProperty("number_of_replicas", "1"));
        // getServerVersion returns -1 when it cannot reach the server, which sends creation down
        // the high-level branch below.
        Integer version = this.getServerVersion();
        if (version > 7) {
            logger.info("version:" + version);

            // Body sent to PUT on the index name: {"mappings": {...}, "settings":
            // {"index.number_of_shards": n, "index.number_of_replicas": m}}, with the mapping
            // given without a type name.
            JSONObject data = new JSONObject();
            data.put("mappings", getMappingJson());

            JSONObject settingsJson = new JSONObject();
            settingsJson.put("index.number_of_shards", numberOfShards);
            settingsJson.put("index.number_of_replicas", numberOfReplicas);

            data.put("settings", settingsJson);
            // getParameters adds master_timeout 30s and timeout 600s as query parameters.
            Request request = toESRestRequest(RequestType.PUT, index, getParameters(), data.toJSONString());
            Response response = restClient.performRequest(request);
            HttpEntity httpEntity = response.getEntity();
            String rspString = null;
            if (httpEntity != null) {
                rspString = EntityUtils.toString(httpEntity);
            }
            logger.info(rspString);
            // Only a 200 status counts as created. Any other status falls through to return false
            // after the response body has been logged.
            if (response.getStatusLine().getStatusCode() == 200) {
                return true;
            }
        } else {
            CreateIndexRequest createIndexRequest = new CreateIndexRequest(index);
            createIndexRequest.settings(Settings.builder().put("index.number_of_shards", numberOfShards).put("index.number_of_replicas", numberOfReplicas));
            createIndexRequest.mapping(this.mapping());
            RestHighLevelClient restHighLevelClient = this.getClient();
            if (restHighLevelClient == null) {
                logger.info("操作日志创建index时client为空");
                return false;
            }
            // Either acknowledgement flag is enough to report success; with neither, the method
            // returns false.
            CreateIndexResponse response = restHighLevelClient.indices().create(createIndexRequest, RequestOptions.DEFAULT);
            boolean acknowledged = response.isAcknowledged();
            boolean shardsAcknowledged = response.isShardsAcknowledged();
            if (acknowledged || shardsAcknowledged) {
                logger.info("创建索引成功！索引名称为:【" + index + "】");
                return true;
            }
        }
        return false;
    }

    /**
     * 保存或更新index里的数据
     *
     * @param records 待存入的数据
     * @param index   待存入的index
     * @return
     */
    public int batchSave(List<Map<String, Object>> records, String index) throws IOException {
        // Returns -1 for an empty index name or an empty record list. Otherwise it returns the
        // HTTP status of the bulk call, so callers compare the result with 200 rather than reading
        // it as a count of saved records.
        if (StringUtils.isEmpty(index)) {
            logger.error("操作日志数据批量保存时index为空");
            return -1;
        }
        if (records.size() < 1) {
            return -1;
        }
        // Each call asks the server for its version, which costs one extra request before the bulk
        // request itself.
        if (this.getServerVersion() > 7) {
            RestClient restClient = this.getRestClient();
            if (restClient == null) {
                logger.info("操作日志数据批量保存时client为空");
                return -1;
            }
            // Builds the newline-delimited bulk body: for each record, an action line
            // {"index":{"_index":"<index>"}} followed by the record serialized as JSON on its own
            // line. No _id is given on this path, so Elasticsearch generates one and sending the
            // same record again stores another document.
            StringBuilder builder = new StringBuilder();
            for (Map<String, Object> record : records) {
                JSONObject updateJson = new JSONObject();
                JSONObject indexJson = new JSONObject();
                indexJson.put("_index", index);
                updateJson.put("index", indexJson);
                builder.append(updateJson.toJSONString());
                if (record != null && record.size() > 0) {
                    builder.append("\n");
                    builder.append(objectMapper.writeValueAsString(record));
                    builder.append("\n");
                }
            }
            // POSTs to <index>/_bulk with refresh=true, so the saved records are visible to
            // searches as soon as the call returns.
            Request request = toESRestRequest(RequestType.POST, index + "/_bulk", getSaveParameters(), builder.toString());
            Response response = restClient.performRequest(request);
            return response.getStatusLine().getStatusCode();
        } else {
            RestHighLevelClient restHighLevelClient = this.getClient();
            if (restHighLevelClient == null) {
                logger.info("操作日志数据批量保存时client为空");
                return -1;
            }
            BulkRequest bulkRequest = new BulkRequest();
            for (Map<String, Object> record : records) {
                // On this path the document id is String.valueOf(record.get("id")) under type
                // _doc. Saving a record whose id already exists therefore replaces that document.
                IndexRequest request = new IndexRequest(index, "_doc", String.valueOf(record.get("id")));
                request.source(record);
                bulkRequest.add(request);
            }
            BulkResponse responses = restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            // The overall status of the bulk response is returned as its numeric code, for example
            // 200 for OK.
            return responses.status().getStatus();
        }

    }

    /**
     * 根据查询条件获取对应的数据
     *
     * @param index     待查询的index
     * @param condition 查询条件
     * @return 对应查询条件的数据
     */
    public SearchHits search(Map<String, Object> condition, String index) throws IOException {
        // The elapsed time measured from here is logged after the search, next to the server's own
        // took time.
        long start = System.currentTimeMillis();
        if (StringUtils.isEmpty(index)) {
            logger.error("上机操作日志查询，index 为空");
            return null;
        }
        RestHighLevelClient restHighLevelClient = this.getClient();
        if (restHighLevelClient == null) {
            logger.info("操作日志数据查询时client为空");
            return null;
        }
        // index may name several indices separated by commas; all of them are searched in one
        // request.
        String[] indices = index.split(",");
        List<Map<String, Object>> searchList = (List<Map<String, Object>>) condition.get("search");
        // condition must hold "limit". Its string form is parsed, so both 20 and "20" give a page
        // size of 20.
        Integer size = Integer.parseInt(String.valueOf(condition.get("limit")));
        // searchAfter holds the sort values of the last hit of the previous page. Since sorting is
        // only on opTime, that is a single opTime value.
        Object[] searchAfter = (Object[]) condition.get("searchAfter");
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(indices);
        searchRequest.types("_doc");

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();

        // Each entry of the "search" list becomes one filter clause, so entries are combined with
        // AND.
        this.handleQueryBuilder(boolQueryBuilder, searchList);

        // Without "opTime", only an upper bound of the current time is applied. With it, opTime
        // must be a two-element String array of start and end in "yyyy-MM-dd HH:mm:ss". TimeUtils
        // converts both to timestamps, and they are applied as an inclusive range.
        if (!condition.containsKey("opTime")) {
            boolQueryBuilder.filter(QueryBuilders.rangeQuery("opTime").lte(TimeUtils.formatTime(LocalDateTime.now())));
        } else {
            String[] opTime = (String[]) condition.get("opTime");
            String startTime = opTime[0];
            String endTime = opTime[1];
            boolQueryBuilder.filter(QueryBuilders.rangeQuery("opTime").gte(TimeUtils.getTimeStamp(startTime, "yyyy-MM-dd HH:mm:ss")).lte(TimeUtils.getTimeStamp(endTime, "yyyy-MM-dd HH:mm:ss")));
        }
        searchSourceBuilder.query(boolQueryBuilder);
        // from stays 0 because paging is done with search_after, which Elasticsearch only accepts
        // together with a zero offset.
        searchSourceBuilder.from(0);
        // Makes the reported total hit count exact instead of a lower bound; the log line below
        // and callers read that total.
        searchSourceBuilder.trackTotalHits(true);
        searchSourceBuilder.size(size);
        searchSourceBuilder.sort("opTime", SortOrder.DESC);
        // Only these fields are returned in each hit's source. id, userId, bizAppId, bizObjId and
        // orgId stay indexed but are left out.
        searchSourceBuilder.fetchSource(new String[]{"orgName", "clientName", "userName", "bizObjName", "number",
                "clientType", "opTime", "opName", "clientIp", "bizAppName", "opDescription", "account"}, null);
        if (searchAfter != null && searchAfter.length > 0) {
            searchSourceBuilder.searchAfter(searchAfter);
        }
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        logger.info("elasticsearch数据查询花费时长：" + (System.currentTimeMillis() - start) + ",took:" + searchResponse.getTook().getMillis() + ",匹配数据:" + searchResponse.getHits().getTotalHits());
        if (searchResponse.status() == RestStatus.OK) {
            return searchResponse.getHits();
        }
        return null;
    }

    /**
     * Builds the same kind of query as search, but as raw JSON sent over the low-level RestClient
     * to <index>/_search. It returns the whole parsed response, with hits under "hits", or null
     * for an empty index name, a missing client or a non-200 status. Unlike search, it sends the
     * opTime bounds as the given strings, turns "search" entries into must match clauses, and
     * neither filters the source nor asks for exact totals.
     */
    public Map<String, Object> searchESNew(Map<String, Object> condition, String index) throws IOException {
        long start = System.currentTimeMillis();
        if (StringUtils.isEmpty(index)) {
            logger.error("上机操作日志查询，index 为空");
            return null;
        }

        List<Map<String, Object>> searchList = (List<Map<String, Object>>) condition.get("search");
        Integer size = Integer.parseInt(String.valueOf(condition.get("limit")));
        Object[] searchAfter = (Object[]) condition.get("searchAfter");

        RestClient restClient = this.getRestClient();
        if (restClient == null) {
            logger.info("操作日志数据查询时client为空");
            return null;
        }
        // Body shape: {"size": n, "sort": {"opTime": {"order": "desc"}}, "search_after": [...],
        // "query": {"bool": {"filter": [...], "must": [...]}}}.
        JSONObject data = new JSONObject();
        data.put("size", size);
        data.put("sort", JSON.parse("{\"opTime\": { \"order\": \"desc\"}}"));

        // search_after is added only for a non-empty array, so the first page leaves it out.
        if (searchAfter != null && searchAfter.length > 0) {
            JSONArray array = new JSONArray();
            for (Object item : searchAfter) {
                array.add(item);
            }
            data.put("search_after", array);
        }
        JSONObject bool = new JSONObject();
        JSONArray filterSearch = this.getFilterSearch(condition);
        bool.put("filter", filterSearch);
        JSONArray mustSearch = this.getMustSearch(searchList);
        // must is left out when no clauses were built, leaving a filter-only query that does not
        // score hits.
        if (mustSearch != null && mustSearch.size() > 0) {
            bool.put("must", mustSearch);
        }

        JSONObject query = new JSONObject();
        query.put("bool", bool);

        data.put("query", query);
        Request request = toESRestRequest(RequestType.POST, index + "/_search", null, data.toJSONString());
        Response response = restClient.performRequest(request);
        HttpEntity httpEntity = response.getEntity();
        String rspString = null;
        if (httpEntity != null) {
            rspString = EntityUtils.toString(httpEntity);
        }

        // The raw body is parsed on a 200 status and only logged otherwise.
        if (200 == response.getStatusLine().getStatusCode()) {
            return JSON.parseObject(rspString);
        }
        logger.info(rspString);
        return null;
    }

    /**
     * Turns each "search" entry, which holds "fieldName" and "value" lists, into one match clause
     * for each field and value pair, all of which must match. A null list yields an empty array.
     * Each entry must carry both lists, since their sizes are read directly.
     */
    private JSONArray getMustSearch(List<Map<String, Object>> searchList) {
        JSONArray mustSearch = new JSONArray();
        if (searchList != null) {
            for (Map<String, Object> map : searchList) {
                List<String> fieldNames = (List<String>) map.get("fieldName");
                List<String> values = (List<String>) map.get("value");
                for (int i = 0; i < fieldNames.size(); i++) {
                    for (int j = 0; j < values.size(); j++) {
                        // A new clause for each pair: fastjson writes an object added twice as a $ref.
                        JSONObject match = new JSONObject();
                        JSONObject json = new JSONObject();
                        json.put(fieldNames.get(i), values.get(j));
                        match.put("match", json);
                        mustSearch.add(match);
                    }
                }
            }
        }
        return mustSearch;
    }

    /**
     * Always returns at least one range clause, so the query always has a time bound. With an
     * opTime pair it returns gte start and lte end as two separate range clauses on opTime, which
     * together act as one inclusive range.
     */
    private JSONArray getFilterSearch(Map<String, Object> condition) {
        JSONArray filterSearch = new JSONArray();
        if (!condition.containsKey("opTime")) {
            String endTime = TimeUtils.formatTime(LocalDateTime.now());
            // 未指定opTime时，默认查询截止到当前时间的数据
            filterSearch.add(this.opTimeRange("lte", endTime));
        } else {
            String[] opTime = (String[]) condition.get("opTime");
            String startTime = opTime[0];
            String endTime = opTime[1];
            filterSearch.add(this.opTimeRange("gte", startTime));
            filterSearch.add(this.opTimeRange("lte", endTime));
        }
        return filterSearch;
    }

    /**
     * Wraps one bound as {"range": {"opTime": {operator: value}}}; for example, ("lte", end) gives
     * {"range":{"opTime":{"lte":end}}}.
     */
    private JSONObject opTimeRange(String operator, String value) {
        JSONObject bound = new JSONObject();
        bound.put(operator, value);
        JSONObject field = new JSONObject();
        field.put("opTime", bound);
        JSONObject range = new JSONObject();
        range.put("range", field);
        return range;
    }

    /**
     * 关闭 客户端，释放资源
     *
     * @throws IOException
     */
    public void close() throws IOException {
        // Closes only the current account's high-level client and drops it from clientMap, so the
        // next getClient builds a fresh one. The account's RestClient in restClientMap stays open.
        RestHighLevelClient restHighLevelClient = this.getClient();
        if (restHighLevelClient != null) {
            restHighLevelClient.close();
            String accountId = RequestContext.get().getAccountId();
            String key = accountId + HOST_KEY;
            clientMap.remove(key);
        }
    }

    /**
     * 获取index容量
     *
     * @param index 指定的index名称
     * @return 索引容量信息，以KB计, -1 为异常情况
     */
    public double getIndexCapacity(String index) {
        if (StringUtils.isEmpty(index)) {
            logger.error("操作日志数据查询index容量时index为空");
            return -1;
        }
        RestHighLevelClient restHighLevelClient = this.getClient();
        if (restHighLevelClient == null) {
            logger.info("操作日志数据查询index容量时client为空");
            return -1;
        }
        // size stays -1 unless the whole response parses, which includes the case where any nested
        // key is missing.
        double size = -1;
        try {
            // Reads the _stats response and takes _all.primaries.store.size_in_bytes, the stored
            // size of the primary shards only, with replicas excluded.
            Request request = new Request("GET", index + "/_stats");
            Response response = restHighLevelClient.getLowLevelClient().performRequest(request);
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(response.getEntity().getContent(), Map.class);
            Map<String, Object> all = (Map<String, Object>) jsonMap.get("_all");
            Map<String, Object> primaries = (Map<String, Object>) all.get("primaries");
            Map<String, Object> store = (Map<String, Object>) primaries.get("store");
            long capacity = Long.parseLong(String.valueOf(store.get("size_in_bytes")));
            BigDecimal capacityValue = new BigDecimal(capacity);
            BigDecimal divisor = new BigDecimal(1024);
            // Converts bytes to KB rounded half up to two places. For example, 1536 bytes gives
            // 1.50, and 1000 bytes gives 0.98 from 0.9765625.
            size = capacityValue.divide(divisor, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            logger.error("操作日志查询index容量异常：", e);
        }
        return size;
    }

    /**
     * 获取index状态
     *
     * @param index 指定的index名称
     * @return index状态, null 为异常情况
     */
    public Map<String, Object> getIndexStats(String index) {
        if (StringUtils.isEmpty(index)) {
            logger.error("操作日志数据查询index状态时index为空");
            return null;
        }
        RestHighLevelClient restHighLevelClient = this.getClient();
        if (restHighLevelClient == null) {
            logger.info("操作日志数据查询index状态时client为空");
            return null;
        }
        try {

            Request request = new Request("GET", index + "/_stats");
            Response response = restHighLevelClient.getLowLevelClient().performRequest(request);
            ObjectMapper mapper = new ObjectMapper();
            // Returns the full _stats response as nested maps. Any failure is logged and becomes
            // null.
            return mapper.readValue(response.getEntity().getContent(), Map.class);
        } catch (Exception e) {
            logger.error("操作日志数据查询index状态时出现异常：", e);
        }
        return null;
    }

    /**
     * 获取操作日志所有index列表
     *
     * @return
     */
    public Set<String> getAllIndexInElasticsearch() {
        RestHighLevelClient restHighLevelClient = this.getClient();
        if (restHighLevelClient == null) {
            logger.info("操作日志数据查询index状态时client为空");
            return Collections.emptySet();
        }
        try {
            // _stats without an index name covers every index in the cluster, so the result is the
            // key set of "indices", with no filtering by name.
            Request request = new Request("GET", "_stats");
            Response response = restHighLevelClient.getLowLevelClient().performRequest(request);
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(response.getEntity().getContent(), Map.class);
            Map<String, Object> indices = (Map<String, Object>) jsonMap.get("indices");
            return indices.keySet();
        } catch (Exception e) {
            logger.error("操作日志数据查询所有index列表时出现异常：", e);
        }
        return Collections.emptySet();
    }


    /**
     * 生成查询条件
     *
     * @param boolQueryBuilder
     * @param condition
     */
    private void handleQueryBuilder(BoolQueryBuilder boolQueryBuilder, List<Map<String, Object>> condition) {
        // Each condition entry becomes a bool of should match_phrase clauses over every field and
        // value pair, added as a filter. A bool with only should clauses matches when at least one
        // of them does, so pairs within an entry are ORed while separate entries are ANDed. For
        // example, fieldName [opName, userName] and value [x, y] give four clauses, and a hit
        // passes if either field contains phrase x or phrase y.
        if (CollectionUtils.isNotEmpty(condition)) {
            for (int i = 0; i < condition.size(); i++) {
                Map temp = condition.get(i);
                List<String> fieldName = (List<String>) temp.get("fieldName");
                List<String> values = (List<String>) temp.get("value");
                BoolQueryBuilder tempQuery = new BoolQueryBuilder();
                for (int j = 0; j < fieldName.size(); j++) {
                    String key = fieldName.get(j);
                    for (String value : values) {
                        // slop 0 requires the terms of the value to appear next to each other and
                        // in order.
                        tempQuery.should(QueryBuilders.matchPhraseQuery(key, value).slop(0));
                    }
                }
                boolQueryBuilder.filter(tempQuery);
            }
        }
    }

    /**
     * Names the threads of an HTTP client's I/O pool. POOL_SEQ is static and counts factories, and
     * each client build creates its own factory, so every client gets its own pool number. The
     * first factory, for example, produces "pool-log-elasticsearch-1-thread-1", then "-thread-2",
     * and so on.
     */
    static class NamedThreadFactory implements ThreadFactory {
        private final static AtomicInteger POOL_SEQ = new AtomicInteger(1);
        private final AtomicInteger mThreadNum = new AtomicInteger(1);
        private final String mPrefix;
        private final boolean mDaemo;
        private final ThreadGroup mGroup;

        public NamedThreadFactory() {
            this("pool-log-elasticsearch-" + POOL_SEQ.getAndIncrement(), false);
        }

        public NamedThreadFactory(String prefix) {
            this(prefix, false);
        }

        public NamedThreadFactory(String prefix, boolean daemo) {
            mPrefix = prefix + "-thread-";
            mDaemo = daemo;
            SecurityManager s = System.getSecurityManager();
            // Threads join the security manager's thread group when one is installed, otherwise
            // the group of the thread constructing the factory.
            mGroup = (s == null) ? Thread.currentThread().getThreadGroup() : s.getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable runnable) {
            String name = mPrefix + mThreadNum.getAndIncrement();
            // A stack size of 0 leaves the stack size to the JVM. Threads are non-daemon unless
            // the factory was built with daemo true.
            Thread ret = new Thread(mGroup, runnable, name, 0);
            ret.setDaemon(mDaemo);
            return ret;
        }

    }

    /**
     * 获取 Eleasticsearch服务器 版本号
     *
     * @return 服务器版本号,大版本号
     */
    public Integer getServerVersion() {
        // Calls the cluster info endpoint on every invocation and keeps the part of the version
        // string before the first dot; for example, "7.10.2" gives 7. A missing client or any
        // failure returns -1, which callers handle like a version of 7 or lower.
        try {
            RestHighLevelClient client = this.getClient();
            if (client != null) {
                MainResponse response = client.info(RequestOptions.DEFAULT);
                String number = response.getVersion().toString();
                int index = number.trim().indexOf(".");
                String version = number.substring(0, index);
                return Integer.parseInt(version);
            }
        } catch (Exception e) {
            logger.info("getServerVersion", e);
        }
        return -1;
    }

    /**
     * Query parameters for index creation: master_timeout 30s for the master node to respond and
     * timeout 600s for the operation. include_type_name=false is added only when the server major
     * version is 6 or lower, and checking that costs one more version request.
     */
    private Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("master_timeout", "30s");
        parameters.put("timeout", "600s");
        if (this.getServerVersion() <= 6) {
            parameters.put("include_type_name", "false");
        }
        return parameters;
    }

    /**
     * Builds a low-level request whose HTTP method is the enum constant's name and whose endpoint
     * is relative to the configured hosts. Each params entry becomes a query parameter, and data,
     * when non-null, is sent as a JSON body.
     */
    public static Request toESRestRequest(RequestType requestType, String endpoint, Map<String, String> params, String data) {

        Request inner = new Request(requestType.name(), endpoint);

        if (params != null) {
            params.forEach(inner::addParameter);
        }
        if (data != null) {
            inner.setJsonEntity(data);
        }

        return inner;
    }

    /**
     * toESRestRequest uses these constant names verbatim as HTTP method names.
     */
    private enum RequestType {
        PUT,
        GET,
        POST,
        HEAD,
        ;
    }

    /**
     * Uses the same double-checked lookup and host parsing as getClient, but builds a plain
     * RestClient for the raw JSON paths, with a 60-second connect timeout and a 120-second socket
     * timeout. The I/O reactor keeps the library default, while connections are still limited to
     * four in total and one per host. As in getClient, a null config returns null without caching
     * anything.
     */
    private RestClient getRestClient() {
        String accountId = RequestContext.get().getAccountId();
        String key = accountId + HOST_KEY + "restclient";
        RestClient restClient = restClientMap.get(key);
        if (restClient != null) {
            return restClient;
        }
        synchronized (lockObj) {
            restClient = restClientMap.get(key);
            if (restClient != null) {
                return restClient;
            }
            Properties config = this.initConfig();
            if (config != null) {
                String hostName = config.getProperty("hostname");
                int port = Integer.parseInt(config.getProperty("port", "9200"));
                String scheme = config.getProperty("scheme", "http");
                String userName = config.getProperty("userName");
                String password = config.getProperty("password");
                String[] ips = hostName.split(",");
                final HttpHost[] host = new HttpHost[ips.length];
                for (int i = 0; i < ips.length; i++) {
                    host[i] = new HttpHost(ips[i], port, scheme);
                }

                RestClientBuilder builder = RestClient.builder(host).setRequestConfigCallback(requestConfigBuilder -> requestConfigBuilder.setConnectTimeout(60 * 1000)
                        .setSocketTimeout(2 * 60 * 1000));
                builder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                    @Override
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpAsyncClientBuilder) {
                        CredentialsProvider credentialsProvider = null;
                        if (StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password)) {
                            credentialsProvider = new BasicCredentialsProvider();
                            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password)); // 访问 es用户名&密码
                        }
                        if (credentialsProvider != null) {
                            httpAsyncClientBuilder.disableAuthCaching();
                            httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                        }
                        httpAsyncClientBuilder.setThreadFactory(new NamedThreadFactory());
                        httpAsyncClientBuilder.setMaxConnTotal(4);
                        httpAsyncClientBuilder.setMaxConnPerRoute(1);

                        return httpAsyncClientBuilder;
                    }
                });
                restClientMap.putIfAbsent(key, builder.build());
                restClient = restClientMap.get(key);
            }
            return restClient;
        }

    }

    /**
     * JSON form of the mapping() fields for the REST create path. Each triple is a field name, a
     * type and an optional date format, and every text field gets the standard analyzer for
     * indexing and search. For example, the opTime triple yields
     * {"type":"date","format":"epoch_millis||yyyy-MM-dd HH:mm:ss"}.
     */
    private JSONObject getMappingJson() {
        List<Triple<String, String, String>> list = new ArrayList<Triple<String, String, String>>(8);
        list.add(Triple.of("id", "keyword", null));
        list.add(Triple.of("userId", "long", null));
        list.add(Triple.of("bizAppId", "keyword", null));
        list.add(Triple.of("bizObjId", "keyword", null));
        list.add(Triple.of("orgId", "long", null));
        list.add(Triple.of("opTime", "date", "epoch_millis||yyyy-MM-dd HH:mm:ss"));
        list.add(Triple.of("clientType", "keyword", null));
        list.add(Triple.of("clientIp", "text", null));
        list.add(Triple.of("opDescription", "text", null));
        list.add(Triple.of("opName", "text", null));
        list.add(Triple.of("clientName", "text", null));
        list.add(Triple.of("userName", "text", null));
        list.add(Triple.of("bizAppName", "text", null));
        list.add(Triple.of("bizObjName", "text", null));
        list.add(Triple.of("orgName", "text", null));
        list.add(Triple.of("number", "keyword", null));
        list.add(Triple.of("account", "keyword", null));

        JSONObject propertiesJson = new JSONObject();
        for (Triple<String, String, String> triple : list) {
            JSONObject fieldJson = new JSONObject();
            String type = triple.getMiddle();
            fieldJson.put("type", type);
            if ("text".equals(type)) {
                fieldJson.put("analyzer", "standard");
                fieldJson.put("search_analyzer", "standard");
            }
            String format = triple.getRight();
            if (format != null) {
                fieldJson.put("format", format);
            }

            propertiesJson.put(triple.getLeft(), fieldJson);
        }
        JSONObject mappingJson = new JSONObject();
        mappingJson.put("properties", propertiesJson);

        return mappingJson;
    }

    /**
     * refresh=true refreshes the index after the bulk request, so new records are searchable right
     * away. timeout 600s bounds how long the bulk operation may wait.
     */
    private Map<String, String> getSaveParameters() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("refresh", "true");
        parameters.put("timeout", "600s");
        return parameters;
    }
}
