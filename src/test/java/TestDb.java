/*
 * Runs SQL for test setup and checks on the connection that ConnDriver.getConnectDB(null) gives.
 * Each call opens, uses and closes its own connection, so calls share no state.
 */
import ibase.system.config.ConnDriver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Runs setup and check statements on the default database of the settings. */
class TestDb {
    static void update(String sql, Object... params) throws Exception {
        // Try-with-resources closes the statement and then the connection, even when the SQL
        // fails.
        try (Connection conn = new ConnDriver().getConnectDB(null); PreparedStatement pstmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1.
                pstmt.setObject(i + 1, params[i]);
            }
            pstmt.executeUpdate();
            // Commits so that the rows are visible to the connections the utility under test
            // opens.
            conn.commit();
        }
    }

    /** The first column of the first row, or null when there is none. */
    static String query(String sql, Object... params) throws Exception {
        try (Connection conn = new ConnDriver().getConnectDB(null); PreparedStatement pstmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                pstmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                // Further rows and columns are ignored.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
