/*
 * Stand-in for the host platform's database routes. A route's JDBC URL is the setting
 * (system property) db.<route key>.url, such as db.log.url.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
