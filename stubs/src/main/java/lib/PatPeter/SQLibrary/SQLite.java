// Stand-in for SQLibrary's SQLite class, which no registry serves: the members NewCB calls, over sqlite-jdbc.
package lib.PatPeter.SQLibrary;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public class SQLite {
    private final Logger log;
    private final String prefix;
    private final File file;
    private Connection connection;

    /** the database is the file directory/filename.db */
    public SQLite(Logger log, String prefix, String directory, String filename) {
        this.log = log;
        this.prefix = prefix;
        this.file = new File(directory, filename + ".db");
    }

    public void open() throws SQLException {
        file.getParentFile().mkdirs();
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            log.warning(prefix + " Could not close the database: " + e.getMessage());
        }
    }

    /** runs any statement; its ResultSet, or null when it has none */
    public ResultSet query(String sql) throws SQLException {
        Statement statement = connection.createStatement();
        if (statement.execute(sql)) {
            statement.closeOnCompletion();
            return statement.getResultSet();
        }
        statement.close();
        return null;
    }

    public boolean checkTable(String table) {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?")) {
            statement.setString(1, table);
            return statement.executeQuery().next();
        } catch (SQLException e) {
            log.warning(prefix + " Could not look up table " + table + ": " + e.getMessage());
            return false;
        }
    }

    public boolean createTable(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
            return true;
        } catch (SQLException e) {
            log.warning(prefix + " Could not create table: " + e.getMessage());
            return false;
        }
    }
}
