/*
 * Checks a ServerSettings against a live PostgreSQL server and turns the outcome into a Result
 * made of an ok flag and a message for the user. test() loads the driver class, opens and closes
 * one connection to the configured database, and reads the server version for the success text.
 * When the server reports the database missing and creation is allowed, it connects to the
 * postgres maintenance database and runs CREATE DATABASE. Other failures go through friendly(),
 * which gives shorter text for common login and network errors.
 */
package com.ixrelio.mode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Connects to a PostgreSQL server to prove the connection details work.
 */
public final class PostgresChecker {

    private static final String DRIVER = "org.postgresql.Driver";
    /** {@code invalid_catalog_name} — the database does not exist. */
    private static final String UNKNOWN_DATABASE = "3D000";
    /** {@code invalid_password}. */
    private static final String BAD_CREDENTIALS = "28P01";
    /**
     * friendly() treats this state the same as a wrong password.
     */
    private static final String BAD_USER = "28000";

    /**
     * The message is meant for the user in both cases: a success summary or the reason for
     * failure.
     */
    public record Result(boolean ok, String message) {
        static Result success(String message) {
            return new Result(true, message);
        }

        static Result failure(String message) {
            return new Result(false, message);
        }
    }

    private PostgresChecker() {
    }

    /**
     * Try the connection. When the database itself does not exist and
     * {@code createIfMissing} is set, connect to the maintenance database
     * and create it there.
     */
    public static Result test(ServerSettings settings, boolean createIfMissing) {
        try {
            // Loading the class registers the driver with DriverManager; if the driver jar is
            // absent, the result is a failure rather than an exception.
            Class.forName(DRIVER);
        } catch (ClassNotFoundException e) {
            return Result.failure("The PostgreSQL driver is missing from this installation.");
        }
        // try-with-resources closes the connection straight away, because the only goal is to
        // prove a connection opens.
        try (Connection c = connect(settings, settings.jdbcUrl())) {
            return Result.success("Connected to PostgreSQL "
                    + c.getMetaData().getDatabaseProductVersion()
                    + ", database \"" + settings.dbName() + "\".");
        } catch (SQLException e) {
            // Only the missing-database state leads to creation; every other state goes to
            // friendly().
            if (UNKNOWN_DATABASE.equals(e.getSQLState())) {
                return createIfMissing ? createDatabase(settings)
                        : Result.failure("The database \"" + settings.dbName()
                                + "\" does not exist yet.");
            }
            return Result.failure(friendly(settings, e));
        }
    }

    private static Result createDatabase(ServerSettings settings) {
        // The name goes into the SQL text, so it is checked again here; only names matching the
        // DB_NAME pattern reach the statement.
        if (settings.validate().isPresent()) {
            return Result.failure(settings.validate().get());
        }
        // The target database does not exist yet, so the session opens on the postgres database on
        // the same host and port.
        try (Connection c = connect(settings, settings.jdbcUrlFor("postgres"));
             Statement st = c.createStatement()) {
            // Double quotes keep the name's case as typed, e.g. Shop_1 stays Shop_1 instead of
            // folding to shop_1, matching the name in jdbcUrl().
            st.execute("CREATE DATABASE \"" + settings.dbName() + "\"");
            return Result.success("Created the database \"" + settings.dbName() + "\".");
        } catch (SQLException e) {
            return Result.failure("The database \"" + settings.dbName()
                    + "\" does not exist and could not be created: " + e.getMessage());
        }
    }

    private static Connection connect(ServerSettings settings, String url) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", settings.dbUser());
        props.setProperty("password", settings.dbPassword());
        // The PostgreSQL driver reads connectTimeout in seconds, so an unreachable host fails
        // after about five seconds instead of hanging the check.
        props.setProperty("connectTimeout", "5");
        return DriverManager.getConnection(url, props);
    }

    /**
     * Maps SQLSTATE to user wording and falls back to the driver's own message, including when the
     * state is null.
     */
    static String friendly(ServerSettings settings, SQLException e) {
        String state = e.getSQLState();
        if (BAD_CREDENTIALS.equals(state) || BAD_USER.equals(state)) {
            return "PostgreSQL rejected the user name or password.";
        }
        // Class 08 is the SQL-standard connection-exception class, so any 08xxx state gets the
        // host:port advice, e.g. "Cannot reach PostgreSQL at localhost:5432".
        if (state != null && state.startsWith("08")) {
            return "Cannot reach PostgreSQL at " + settings.dbHost()
                    + ":" + settings.dbPort() + ". Check that it is installed,"
                    + " running, and that the host and port are right.";
        }
        return e.getMessage();
    }
}
