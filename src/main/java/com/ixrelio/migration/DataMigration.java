package com.ixrelio.migration;

import com.ixrelio.mode.ServerSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Copies an existing embedded-H2 database into a target database.
 *
 * <p>Rows are copied table by table with plain JDBC. Column types are taken
 * from the target schema and used when binding null values. The row counts of
 * every copied table are verified before success is reported.
 */
public final class DataMigration {

    /** Rows copied per batch. */
    private static final int BATCH_SIZE = 500;

    /** The kind of target database being copied into. */
    public enum TargetKind {
        POSTGRES, H2
    }

    /** What happened to a single table. */
    public record TableResult(String table, long sourceRows, long copiedRows) {
    }

    /** The outcome of a whole copy run. */
    public record Report(List<TableResult> tables, List<String> warnings) {
        public long totalRows() {
            long total = 0;
            for (TableResult t : tables) {
                total += t.copiedRows();
            }
            return total;
        }

        public String summary() {
            return "Copied " + totalRows() + " rows in " + tables.size() + " tables"
                    + (warnings.isEmpty() ? "." : " (" + warnings.size() + " warnings).");
        }
    }

    private record Column(String sourceName, String targetName, int targetType) {
    }

    private DataMigration() {
    }

    /** The file the embedded-H2 server stores its database in. */
    public static Path defaultH2File() {
        return Paths.get(System.getProperty("user.home"), ".ixrelio", "data", "ebos.mv.db");
    }

    /** Whether there is an existing embedded-H2 database worth copying. */
    public static boolean hasExistingData() {
        return Files.isRegularFile(defaultH2File());
    }

    /**
     * Copies the default embedded-H2 database into the target named by
     * {@code settings}.
     *
     * <p>The H2 server may be running, and H2 locks its file while it runs.
     * The data file is therefore copied aside first and opened from the copy,
     * leaving the running database untouched.
     */
    public static Report runFromDefaultH2(ServerSettings settings, Consumer<String> progress) throws Exception {
        Path h2File = defaultH2File();
        if (!Files.isRegularFile(h2File)) {
            throw new IllegalStateException("No existing EBOS data was found to copy.");
        }

        Class.forName("org.h2.Driver");
        Class.forName("org.postgresql.Driver");

        Path temp = Files.createTempDirectory("ebos-migrate");
        try {
            Files.copy(h2File, temp.resolve("ebos.mv.db"));
            String h2Url = "jdbc:h2:file:" + temp.resolve("ebos").toAbsolutePath().toString().replace('\\', '/')
                    + ";MODE=MySQL;NON_KEYWORDS=YEAR";

            Properties pg = new Properties();
            pg.setProperty("user", settings.dbUser());
            pg.setProperty("password", settings.dbPassword());
            pg.setProperty("connectTimeout", "10");

            try (Connection source = DriverManager.getConnection(h2Url, "sa", "");
                    Connection target = DriverManager.getConnection(settings.jdbcUrl(), pg)) {
                return migrate(source, target, TargetKind.POSTGRES, progress);
            }
        } finally {
            deleteQuietly(temp);
        }
    }

    /**
     * Copies every table of {@code source} that also exists in {@code target}
     * into it, replacing the target tables' contents.
     *
     * <p>Everything happens in one transaction: any failure - a row that no
     * longer fits, a broken row count - rolls the whole copy back.
     *
     * @param progress receives a short status line as tables are copied
     * @return what was copied
     * @throws SQLException if the copy fails or cannot be proven complete
     */
    public static Report migrate(Connection source, Connection target, TargetKind kind, Consumer<String> progress)
            throws SQLException {
        boolean originalAutoCommit = target.getAutoCommit();
        target.setAutoCommit(false);
        try {
            Report report = copyAll(source, target, kind, progress);
            target.commit();
            return report;
        } catch (SQLException | RuntimeException e) {
            try {
                target.rollback();
            } catch (SQLException ignored) {
                // The original failure is the interesting one.
            }
            if (kind == TargetKind.H2) {
                try (Statement st = target.createStatement()) {
                    st.execute("SET REFERENTIAL_INTEGRITY TRUE");
                } catch (SQLException ignored) {
                    // The original failure is the interesting one.
                }
            }
            throw e;
        } finally {
            target.setAutoCommit(originalAutoCommit);
        }
    }

    private static Report copyAll(Connection source, Connection target, TargetKind kind, Consumer<String> progress)
            throws SQLException {
        Map<String, String> sourceTables = tableNames(source);
        Map<String, String> targetTables = tableNames(target);

        List<String> warnings = new ArrayList<>();
        List<String> common = new ArrayList<>();
        for (String key : sourceTables.keySet()) {
            if (targetTables.containsKey(key)) {
                common.add(key);
            } else {
                warnings.add("The table \"" + sourceTables.get(key)
                        + "\" exists in the old data but not in the new database; it was not copied.");
            }
        }

        List<String> targetNames = new ArrayList<>();
        for (String key : common) {
            targetNames.add(targetTables.get(key));
        }
        prepareTarget(target, kind, targetNames);

        List<TableResult> results = new ArrayList<>();
        int number = 0;
        for (String key : common) {
            number++;
            String sourceTable = sourceTables.get(key);
            String targetTable = targetTables.get(key);
            progress.accept("Copying " + sourceTable + " (" + number + " of " + common.size() + ")...");

            List<Column> columns = matchColumns(source, sourceTable, target, targetTable, warnings);
            long sourceRows = count(source, sourceTable);
            long copied = columns.isEmpty() ? 0 : copyTable(source, target, sourceTable, targetTable, columns);
            long targetRows = count(target, targetTable);

            if (columns.isEmpty() && sourceRows > 0) {
                throw new SQLException("No columns of \"" + sourceTable + "\" could be matched in the new database.");
            }
            if (sourceRows != copied || targetRows != copied) {
                throw new SQLException("Row count check failed for \"" + sourceTable + "\": the old data has "
                        + sourceRows + " rows, " + copied + " were copied, and the new database now has " + targetRows
                        + ".");
            }
            results.add(new TableResult(sourceTable, sourceRows, copied));
        }

        finishTarget(target, kind, targetNames);
        return new Report(results, warnings);
    }

    private static Map<String, String> tableNames(Connection c) throws SQLException {
        Map<String, String> names = new LinkedHashMap<>();
        DatabaseMetaData meta = c.getMetaData();
        try (ResultSet rs = meta.getTables(null, c.getSchema(), "%", new String[] { "TABLE" })) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                names.put(name.toLowerCase(Locale.ROOT), name);
            }
        }
        return names;
    }

    private static List<Column> matchColumns(Connection source, String sourceTable,
            Connection target, String targetTable, List<String> warnings) throws SQLException {
        Map<String, String> sourceColumns = new LinkedHashMap<>();
        try (ResultSet rs = source.getMetaData().getColumns(null, source.getSchema(), sourceTable, "%")) {
            while (rs.next()) {
                String name = rs.getString("COLUMN_NAME");
                sourceColumns.put(name.toLowerCase(Locale.ROOT), name);
            }
        }
        Map<String, Integer> targetTypes = new LinkedHashMap<>();
        Map<String, String> targetNames = new LinkedHashMap<>();
        try (ResultSet rs = target.getMetaData().getColumns(null, target.getSchema(), targetTable, "%")) {
            while (rs.next()) {
                String name = rs.getString("COLUMN_NAME");
                targetNames.put(name.toLowerCase(Locale.ROOT), name);
                targetTypes.put(name.toLowerCase(Locale.ROOT), rs.getInt("DATA_TYPE"));
            }
        }

        List<Column> columns = new ArrayList<>();
        for (Map.Entry<String, String> e : sourceColumns.entrySet()) {
            String key = e.getKey();
            if (targetNames.containsKey(key)) {
                columns.add(new Column(e.getValue(), targetNames.get(key), targetTypes.get(key)));
            } else {
                warnings.add("The column \"" + sourceTable + "." + e.getValue()
                        + "\" does not exist in the new database; its values were not copied.");
            }
        }
        return columns;
    }

    private static long count(Connection c, String table) throws SQLException {
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + quote(table))) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static long copyTable(Connection source, Connection target, String sourceTable,
            String targetTable, List<Column> columns) throws SQLException {
        StringBuilder select = new StringBuilder("SELECT ");
        StringBuilder insertNames = new StringBuilder();
        StringBuilder insertMarks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            String sep = i == 0 ? "" : ", ";
            select.append(sep).append(quote(columns.get(i).sourceName()));
            insertNames.append(sep).append(quote(columns.get(i).targetName()));
            insertMarks.append(sep).append('?');
        }
        select.append(" FROM ").append(quote(sourceTable));
        String insert = "INSERT INTO " + quote(targetTable) + " (" + insertNames + ") VALUES (" + insertMarks + ")";

        long copied = 0;
        try (Statement read = source.createStatement()) {
            read.setFetchSize(BATCH_SIZE);
            try (ResultSet rs = read.executeQuery(select.toString());
                    PreparedStatement write = target.prepareStatement(insert)) {
                int pending = 0;
                while (rs.next()) {
                    for (int i = 0; i < columns.size(); i++) {
                        bind(write, i + 1, rs.getObject(i + 1), columns.get(i).targetType());
                    }
                    write.addBatch();
                    copied++;
                    if (++pending == BATCH_SIZE) {
                        write.executeBatch();
                        pending = 0;
                    }
                }
                if (pending > 0) {
                    write.executeBatch();
                }
            }
        }
        return copied;
    }

    /**
     * Binds one value to the insert. Large-object values are read into memory
     * and freed first, and strings are cleaned of NUL characters, which
     * PostgreSQL refuses inside text.
     */
    private static void bind(PreparedStatement ps, int index, Object value, int targetType) throws SQLException {
        if (value == null) {
            ps.setNull(index, targetType);
        } else if (value instanceof Clob clob) {
            String text = clob.getSubString(1, (int) clob.length());
            clob.free();
            ps.setString(index, stripNul(text));
        } else if (value instanceof Blob blob) {
            byte[] bytes = blob.getBytes(1, (int) blob.length());
            blob.free();
            ps.setBytes(index, bytes);
        } else if (value instanceof String text) {
            ps.setString(index, stripNul(text));
        } else {
            ps.setObject(index, value);
        }
    }

    private static String stripNul(String text) {
        return text.indexOf('\u0000') < 0 ? text : text.replace("\u0000", "");
    }

    private static void prepareTarget(Connection target, TargetKind kind, List<String> tables) throws SQLException {
        if (tables.isEmpty()) {
            return;
        }
        try (Statement st = target.createStatement()) {
            if (kind == TargetKind.POSTGRES) {
                try {
                    // Disables foreign-key validation and triggers during the
                    // copy; needs superuser rights.
                    st.execute("SET session_replication_role = replica");
                } catch (SQLException e) {
                    throw new SQLException("Copying the old data needs a PostgreSQL user with administrator "
                            + "rights (such as \"postgres\"). " + e.getMessage(), e);
                }
                st.execute("TRUNCATE TABLE " + quoteAll(tables) + " RESTART IDENTITY CASCADE");
            } else {
                st.execute("SET REFERENTIAL_INTEGRITY FALSE");
                for (String table : tables) {
                    st.execute("DELETE FROM " + quote(table));
                }
            }
        }
    }

    private static void finishTarget(Connection target, TargetKind kind, List<String> tables) throws SQLException {
        try (Statement st = target.createStatement()) {
            if (kind == TargetKind.POSTGRES) {
                // Identity columns were filled by explicit values, so their
                // sequences still start at one and the next normal insert
                // would collide. Move them past the copied data.
                for (String table : tables) {
                    resetSequences(target, table);
                }
                st.execute("SET session_replication_role = DEFAULT");
            } else {
                st.execute("SET REFERENTIAL_INTEGRITY TRUE");
            }
        }
    }

    private static void resetSequences(Connection target, String table) throws SQLException {
        List<String> identityColumns = new ArrayList<>();
        String find = "SELECT column_name FROM information_schema.columns WHERE table_schema = current_schema()"
                + " AND table_name = ? AND (is_identity = 'YES' OR column_default LIKE 'nextval%')";
        try (PreparedStatement ps = target.prepareStatement(find)) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    identityColumns.add(rs.getString(1));
                }
            }
        }
        for (String column : identityColumns) {
            String sql = "SELECT setval(pg_get_serial_sequence(?, ?), GREATEST(COALESCE(MAX(" + quote(column)
                    + "), 0), 1), MAX(" + quote(column) + ") IS NOT NULL) FROM " + quote(table);
            try (PreparedStatement ps = target.prepareStatement(sql)) {
                ps.setString(1, quote(table));
                ps.setString(2, column);
                ps.execute();
            }
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static String quoteAll(List<String> identifiers) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < identifiers.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(quote(identifiers.get(i)));
        }
        return sb.toString();
    }

    private static void deleteQuietly(Path directory) {
        try (Stream<Path> walk = Files.walk(directory)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                    // Best effort.
                }
            });
        } catch (IOException ignored) {
            // Best effort.
        }
    }
}
