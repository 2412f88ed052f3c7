package bxm.batch.daemon.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * JDBC resource helper for the daemon's data access.
 */
public class BatchDBUtils {

    /**
     * Closes the result set, the statement and the connection, in that order. Null arguments are
     * skipped and close failures are ignored.
     */
    public static void closeDbConn(Connection conn, Statement stmt, ResultSet rset) {
        if (rset != null) try { rset.close(); } catch (Exception e) {}
        if (stmt != null) try { stmt.close(); } catch (Exception e) {}
        if (conn != null) try { conn.close(); } catch (Exception e) {}
    }
}
