/*
 * Stand-in for the host platform's tenant database connections: JDBC on the "url" property.
 */
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class MCDBUtil {

    public static Connection getConnection(Properties properties) throws SQLException {
        return DriverManager.getConnection(properties.getProperty("url"));
    }
}
