/*
 * Stand-in for the platform's transaction scopes: requiresNew opens a transaction of its own on
 * this thread, notSupported runs the scope without one. Closing the handle ends the scope and
 * brings back the outer one.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle requiresNew() {
        try {
            Connection conn = DB.connect();
            conn.setAutoCommit(false);
            return open(conn);
        } catch (SQLException e) {
            throw new KDException(new ErrorCode("DB_ERROR", e.getMessage()));
        }
    }

    public static TXHandle notSupported(String name) {
        return open(null);
    }

    /** The connection of the transaction open on this thread, or null (DB then auto-commits). */
    public static Connection currentConnection() {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.conn;
    }

    private static TXHandle open(Connection conn) {
        TXHandle handle = new TXHandle(conn, CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }
}
