/*
 * Keeps one JDBC connection for the whole VM and counts how many times it had to be opened. The
 * URL, user and password come from the DB_URL, DB_USER and DB_PASSWORD environment variables
 * through getEnv.
 */
package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase {

    private static Connection m_db;
    private static int m_connectionCount = 0;

    /* one connection shared by the whole VM, opened again once it is closed */
    public static synchronized Connection getDB() throws SQLException {
        if (m_db == null || m_db.isClosed()) {
            m_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
            // Counts opens, not callers. The first call adds one, and so does every reopen after
            // the connection was closed.
            m_connectionCount++;
        }
        return m_db;
    }

    public static synchronized int getConnectionCount() {
        return m_connectionCount;
    }
}
