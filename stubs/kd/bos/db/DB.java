/*
 * Stand-in for the host platform's database layer: plain JDBC on the route's URL (see DBRoute),
 * one connection a call.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;

public class DB {

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection conn = getConnection(route); PreparedStatement statement = conn.prepareStatement(sql)) {
            for (Object[] param : params) {
                for (int i = 0; i < param.length; i++) {
                    statement.setObject(i + 1, param[i]);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the whole result, so the DataSet holds no connection.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (Connection conn = getConnection(route); ResultSet resultSet = conn.createStatement().executeQuery(sql)) {
            List<Object[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                Object[] row = new Object[resultSet.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection getConnection(DBRoute route) throws SQLException {
        return DriverManager.getConnection(System.getProperty("db." + route.getRouteKey() + ".url"));
    }
}
