/*
 * Stand-in for the platform's SQL access: runs the given SQL on one in-memory H2 database (every
 * route leads to it) whose tables come from data/schema.sql, inside the transaction that TX opened
 * on this thread, if any. Every write is recorded in the host journal ("sql") with its parameters
 * and the number of rows it changed.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Journal;

public class DB {

    private static final String URL = "jdbc:h2:mem:mrp;DB_CLOSE_DELAY=-1";

    private static boolean created;

    private DB() {
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(sql, Collections.singletonList(params));
    }

    public static void execute(DBRoute route, SqlBuilder builder) {
        run(builder.getSql(), Collections.singletonList(builder.getParams()));
    }

    /** Runs the statement once for each parameter row as one JDBC batch; returns the row counts. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, paramsList);
    }

    /**
     * Opens a connection to the database, creating its tables on first use. TX uses it for its
     * transactions; tests read rows back with it (close it after use).
     */
    public static synchronized Connection connect() throws SQLException {
        Connection conn = DriverManager.getConnection(URL);
        if (!created) {
            try (Statement st = conn.createStatement()) {
                st.execute(loadSchema());
            }
            created = true;
        }
        return conn;
    }

    private static int[] run(String sql, List<Object[]> paramsList) {
        Connection txConn = TX.currentConnection();
        try {
            Connection conn = txConn != null ? txConn : connect();
            try (PreparedStatement ps = conn.prepareStatement(toH2(sql))) {
                for (Object[] params : paramsList) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, params[i]);
                    }
                    ps.addBatch();
                }
                int[] counts = ps.executeBatch();
                for (int i = 0; i < counts.length; i++) {
                    Journal.record("sql", sql + " " + Arrays.toString(paramsList.get(i)) + " -> " + counts[i] + " row(s)");
                }
                return counts;
            } finally {
                if (txConn == null) {
                    conn.close();
                }
            }
        } catch (SQLException e) {
            KDException ex = new KDException(new ErrorCode("DB_ERROR", e.getMessage()));
            ex.initCause(e);
            throw ex;
        }
    }

    /** The platform's SQL dialect allows "insert <table>(...)"; H2 wants "insert into". */
    private static String toH2(String sql) {
        return sql.replaceFirst("(?i)^\\s*insert\\s+(?!into\\s)", "insert into ");
    }

    private static String loadSchema() {
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream("data/schema.sql")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return Files.readString(Paths.get("stubs", "data", "schema.sql"));
        } catch (IOException e) {
            throw new IllegalStateException("schema.sql not found", e);
        }
    }
}
