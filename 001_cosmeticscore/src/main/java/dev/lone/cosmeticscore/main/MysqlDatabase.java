/*
 * Wraps a Hikari connection pool over a single table of uuid, content and update_date rows. Each
 * operation runs on CompletableFuture.runAsync's default executor and reports through a returned
 * future or, for createTable, only by printing. The constructor builds the pool and starts table
 * creation without waiting, so a load or save issued right after construction is not ordered after
 * it. save replaces a row by deleting then inserting, and load returns a default empty document
 * when no row exists.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.shaded.cosmeticscore.com.zaxxer.hikari.HikariConfig;
import dev.lone.shaded.cosmeticscore.com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;

public class MysqlDatabase {
    private final HikariDataSource dataSource;
    /**
     * Inserted into the SQL text as-is rather than as a bind parameter, since JDBC cannot bind
     * identifiers.
     */
    private final String tableName;

    public MysqlDatabase(String url, String username, String password, String tableName) {
        this.tableName = tableName;

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(url);
        config.setUsername(username);
        config.setPassword(password);

        // Driver-side prepared statement caching: up to 250 statements, each up to 2048 characters
        // of SQL.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        this.dataSource = new HikariDataSource(config);

        // Table creation is started here and not awaited.
        createTable();
    }

    public void createTable() {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = dataSource.getConnection()) {
                // isValid waits at most one second; an invalid connection is reported as an
                // SQLException.
                if (!connection.isValid(1)) {
                    throw new SQLException("Could not establish database connection.");
                }

                // The table has no key or unique index on uuid, so one row per uuid depends only
                // on save deleting before it inserts.
                String tableSql = "CREATE TABLE IF NOT EXISTS " + tableName + ""
                        + "  (uuid           VARCHAR(128),"
                        + "   content           TEXT,"
                        + "   update_date           DATETIME)";

                Statement tableStatement = connection.createStatement();
                tableStatement.execute(tableSql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    public CompletableFuture<String> load(String uuid) {
        CompletableFuture<String> completableFuture = new CompletableFuture<>();
        // The returned future is completed by hand from the async task, so SQL errors reach the
        // caller as exceptional completion.
        CompletableFuture.runAsync(() -> {
            try (Connection connection = dataSource.getConnection()) {
                if (!connection.isValid(1)) {
                    throw new SQLException("Could not establish database connection.");
                }

                // If several rows share a uuid, only the first one the query returns is read.
                PreparedStatement statement = connection.prepareStatement(String.format("SELECT content FROM %s WHERE uuid=?;", tableName));
                statement.setString(1, uuid);
                ResultSet set = statement.executeQuery();

                // When no row matches, an empty record loads: no cosmetics, tutorial not skipped.
                if (set.next()) {
                    completableFuture.complete(set.getString("content"));
                } else {
                    completableFuture.complete("{\"cosmetics\":{},\"skip_tutorial\":false}");
                }
            } catch (SQLException e) {
                completableFuture.completeExceptionally(e);
            }
        });

        return completableFuture;
    }

    public CompletableFuture<String> save(String uuid, String data) {
        CompletableFuture<String> completableFuture = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            try (Connection connection = dataSource.getConnection()) {
                if (!connection.isValid(1)) {
                    throw new SQLException("Could not establish database connection.");
                }

                // Replace any existing row for this uuid
                PreparedStatement deleteStatement = connection.prepareStatement(String.format("DELETE FROM %s WHERE uuid=?", tableName));
                deleteStatement.setString(1, uuid);
                // Delete and insert are separate statements with no transaction, so a failed
                // insert after the delete leaves the uuid with no row.
                deleteStatement.executeUpdate();

                // NOW() stamps update_date with the database server's clock.
                PreparedStatement statement = connection.prepareStatement(String.format("INSERT INTO %s (uuid, content, update_date) VALUES(?, ?, NOW());", tableName));
                statement.setString(1, uuid);
                statement.setString(2, data);

                statement.executeUpdate();

                // Completes with null on success; the value carries no data.
                completableFuture.complete(null);
            } catch (SQLException e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    public void close() {
        // Closes the pool; operations started afterwards fail to get a connection and complete
        // exceptionally.
        dataSource.close();
    }
}
