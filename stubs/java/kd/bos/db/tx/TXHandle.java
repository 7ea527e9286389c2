/*
 * Stand-in for the platform's transaction handle: close commits the scope's transaction, or rolls
 * it back when marked, and brings back the outer scope of the thread.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Journal;

public class TXHandle implements AutoCloseable {

    final Connection conn;
    private final TXHandle outer;
    private boolean rollback;

    TXHandle(Connection conn, TXHandle outer) {
        this.conn = conn;
        this.outer = outer;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (outer == null) {
            TX.CURRENT.remove();
        } else {
            TX.CURRENT.set(outer);
        }
        if (conn == null) {
            return;
        }
        try {
            if (rollback) {
                conn.rollback();
                Journal.record("sql", "rollback: the writes of this transaction above are undone");
            } else {
                conn.commit();
            }
            conn.close();
        } catch (SQLException e) {
            throw new KDException(new ErrorCode("DB_ERROR", e.getMessage()));
        }
    }
}
