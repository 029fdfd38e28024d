/*
 * Stand-in for the host platform's account utilities. Every tenant's route reaches the database
 * of that route's setting (see kd.bos.db.DBRoute).
 */
package kd.bos.dc.utils;

import java.util.Properties;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId, tenantId);
    }

    public static Properties getTenantDBInfoByRoutekey(Account account, String routeKey) {
        Properties properties = new Properties();
        properties.setProperty("url", System.getProperty("db." + routeKey + ".url"));
        return properties;
    }
}
