/*
 * Part of the host stand-in: the database that raw SQL (DB.*) runs on, an in-memory H2 database.
 * Its tables are those of standin/schema.sql, shipped with the stand-in; when the store loads a
 * data file they are made anew and a file key named after a table (t_im_invdbparam...) fills it,
 * one row per object, by column name. Writes inside an operation follow its transaction.
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;

public final class SqlStore {

    private static Connection connection;

    private static final Set<String> TABLES = new HashSet<>();

    private SqlStore() {
    }

    private static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
        }
        return connection;
    }

    /** Makes the schema's tables anew and fills those the data file names. */
    public static void load(JSONObject file) {
        try (InputStream in = SqlStore.class.getResourceAsStream("/standin/schema.sql");
                Statement statement = connection().createStatement()) {
            connection().setAutoCommit(true);
            statement.execute("drop all objects");
            statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            TABLES.clear();
            try (ResultSet tables = connection().getMetaData().getTables(null, "PUBLIC", null, null)) {
                while (tables.next()) {
                    TABLES.add(tables.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
                }
            }
            for (String key : file.keySet()) {
                if (isTable(key)) {
                    for (Object row : file.getJSONArray(key)) {
                        insert(key, (JSONObject) row);
                    }
                }
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("cannot load the SQL schema", e);
        }
    }

    /** Whether a name is a table of the schema (and so a data file key that fills it). */
    public static boolean isTable(String name) {
        return TABLES.contains(name.toLowerCase(Locale.ROOT));
    }

    private static void insert(String table, JSONObject row) {
        List<String> columns = new ArrayList<>(row.keySet());
        List<Object> values = new ArrayList<>();
        columns.forEach(column -> values.add(row.get(column) instanceof String ? Values.parseText(row.getString(column)) : row.get(column)));
        String marks = String.join(", ", columns.stream().map(column -> "?").toList());
        execute("insert into " + table + " (" + String.join(", ", columns) + ") values (" + marks + ")", values.toArray());
    }

    /** Opens a transaction (the store's outermost one). */
    public static void begin() {
        try {
            connection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the transaction, keeping its writes or undoing them. */
    public static void end(boolean keep) {
        try {
            if (keep) {
                connection().commit();
            } else {
                connection().rollback();
            }
            connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int execute(String sql, Object[] params) {
        String entryTable = fromStore(sql);
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            toStore(entryTable);
        }
    }

    public static int[] executeBatch(String sql, List<Object[]> params) {
        String entryTable = fromStore(sql);
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (Object[] values : params) {
                bind(statement, values);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            toStore(entryTable);
        }
    }

    /**
     * Entry tables that hold columns of the store's bill entries: table -> {entity, entry}. Before a
     * statement updates one, it is made from the stored entry rows (fid the bill, fentryid the row,
     * column f&lt;name&gt; the row's field &lt;name&gt;); after it, its values go back onto those rows (kept
     * or undone with the transaction) and the table is emptied again.
     */
    private static final Map<String, String[]> ENTRY_TABLES = Map.of(
            "t_im_purinbillentry_r", new String[] {"im_purinbill", "billentry"},
            "t_im_purrecbillentry_r", new String[] {"im_purreceivebill", "billentry"},
            "t_im_saloutbillentry_r", new String[] {"im_saloutbill", "billentry"},
            "t_pm_purorderbillentry_r", new String[] {"pm_purorderbill", "billentry"},
            "t_conm_purcontractentry_r", new String[] {"conm_purcontract", "billentry"},
            "t_sm_salorderentry_r", new String[] {"sm_salorder", "billentry"});

    private static final java.util.regex.Pattern UPDATE = java.util.regex.Pattern.compile("^\\s*update\\s+(\\w+)",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * Main tables of stored entities: table -> entity. Before a statement writes one it is made from
     * the entity's stored objects (fid the id, column f&lt;name&gt; the field &lt;name&gt;, a reference by its id);
     * after it, its rows go back to the store (new rows new objects, rows gone deleted) and it is
     * emptied again.
     */
    private static final Map<String, String> MAIN_TABLES = Map.of("t_im_invplaninit", "im_invplaninit",
            "t_mrp_resourceregister", "mrp_resourceregister_cf", "t_mrp_calplanconfig", "mrp_calplanconfig",
            "t_mrp_businessplan", "mrp_businessplan", "t_mrp_algoregister", "mrp_algoregister",
            "t_mrp_billfieldtransfer", "mrp_billfieldtransfer");

    private static final java.util.regex.Pattern WRITE = java.util.regex.Pattern.compile(
            "^\\s*(?:update|insert\\s+into|delete\\s+from)\\s+(\\w+)", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** Makes a main table from the stored objects of its entity. */
    private static void fillMain(String table) {
        List<String> columns = columns("select * from " + table, null);
        run("delete from " + table, null);
        for (kd.bos.dataentity.entity.DynamicObject object : DataStore.all(MAIN_TABLES.get(table))) {
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (String column : columns) {
                Object value = object.getValues().get("fid".equals(column) ? "id" : column.substring(1));
                if (value != null) {
                    names.add(column);
                    values.add(value instanceof kd.bos.dataentity.entity.DynamicObject
                            ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value);
                }
            }
            String marks = String.join(", ", names.stream().map(column -> "?").toList());
            run("insert into " + table + " (" + String.join(", ", names) + ") values (" + marks + ")", values.toArray());
        }
    }

    /** Writes a main table's rows back to the store as objects of its entity, and empties it. */
    private static void storeMain(String table) {
        String entity = MAIN_TABLES.get(table);
        Set<String> kept = new HashSet<>();
        for (Map<String, Object> values : select("select * from " + table, null)) {
            kd.bos.dataentity.entity.DynamicObject stored = DataStore.find(entity, values.get("fid"));
            kd.bos.dataentity.entity.DynamicObject object = stored == null
                    ? new kd.bos.dataentity.entity.DynamicObject(DataStore.type(entity)) : DataStore.copy(stored);
            boolean changed = stored == null;
            for (Map.Entry<String, Object> value : values.entrySet()) {
                String field = "fid".equals(value.getKey()) ? "id" : value.getKey().substring(1);
                Object now = value.getValue() instanceof Integer ? Long.valueOf((Integer) value.getValue()) : value.getValue();
                Object old = object.getValues().get(field);
                if (now != null && (old == null || Values.compare(old, now) != 0)) {
                    object.set(field, now);
                    changed = true;
                }
            }
            kept.add(String.valueOf(object.getPkValue()));
            if (changed) {
                DataStore.save(object);
            }
        }
        for (kd.bos.dataentity.entity.DynamicObject object : new ArrayList<>(DataStore.all(entity))) {
            if (!kept.contains(String.valueOf(object.getPkValue()))) {
                DataStore.delete(entity, object.getPkValue());
            }
        }
        run("delete from " + table, null);
    }

    /** Runs a statement as given, touching no store object. */
    private static void run(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Fills the entry table an update statement names from the stored bills; its name, or null. */
    private static String fromStore(String sql) {
        java.util.regex.Matcher write = WRITE.matcher(sql);
        String main = write.find() ? write.group(1).toLowerCase(Locale.ROOT) : null;
        if (main != null && MAIN_TABLES.containsKey(main)) {
            fillMain(main);
            return main;
        }
        java.util.regex.Matcher matcher = UPDATE.matcher(sql);
        String table = matcher.find() ? matcher.group(1).toLowerCase(Locale.ROOT) : null;
        String[] bills = table == null ? null : ENTRY_TABLES.get(table);
        if (bills == null) {
            return null;
        }
        List<String> columns = columns("select * from " + table, null);
        for (kd.bos.dataentity.entity.DynamicObject bill : DataStore.all(bills[0])) {
            for (kd.bos.dataentity.entity.DynamicObject row : bill.getDynamicObjectCollection(bills[1])) {
                JSONObject values = new JSONObject(true);
                values.put("fid", bill.getPkValue());
                values.put("fentryid", row.getPkValue());
                for (String column : columns) {
                    String field = column.substring(1);
                    if (!values.containsKey(column) && row.containsProperty(field) && row.get(field) != null) {
                        values.put(column, row.get(field));
                    }
                }
                insert(table, values);
            }
        }
        return table;
    }

    /** Puts the entry table's values back onto the stored entry rows and empties it. */
    private static void toStore(String table) {
        if (table == null) {
            return;
        }
        if (MAIN_TABLES.containsKey(table)) {
            storeMain(table);
            return;
        }
        String[] bills = ENTRY_TABLES.get(table);
        for (Map<String, Object> values : select("select * from " + table, null)) {
            kd.bos.dataentity.entity.DynamicObject bill = DataStore.find(bills[0], values.get("fid"));
            kd.bos.dataentity.entity.DynamicObject copy = bill == null ? null : DataStore.copy(bill);
            boolean changed = false;
            for (kd.bos.dataentity.entity.DynamicObject row : copy == null ? List.<kd.bos.dataentity.entity.DynamicObject>of()
                    : copy.getDynamicObjectCollection(bills[1])) {
                if (Values.compare(row.getPkValue(), values.get("fentryid")) != 0) {
                    continue;
                }
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    String field = value.getKey().substring(1);
                    Object old = row.containsProperty(field) ? row.get(field) : null;
                    java.math.BigDecimal now = Values.toDecimal(value.getValue());
                    if ("fid".equals(value.getKey()) || "fentryid".equals(value.getKey()) || now == null
                            || (old == null ? now.signum() == 0 : Values.compare(old, now) == 0)) {
                        continue;
                    }
                    java.math.BigDecimal plain = now.stripTrailingZeros();
                    row.set(field, plain.scale() < 0 ? plain.setScale(0) : plain);
                    changed = true;
                }
            }
            if (changed) {
                DataStore.save(copy);
            }
        }
        execute("delete from " + table, null);
    }

    /** The rows of a query, fields named by the lower-cased column labels. */
    public static DataSet query(String sql, Object[] params) {
        List<Map<String, Object>> rows = select(sql, params);
        List<String> fields = new ArrayList<>(rows.isEmpty() ? columns(sql, params) : rows.get(0).keySet());
        return new DataSet(fields, rows.stream().map(row -> row.values().toArray()).toList());
    }

    /** Every row of every table, as JSON texts keyed by "table/row", for the launcher to show what changed. */
    public static Map<String, String> snapshot() {
        Map<String, String> rows = new TreeMap<>();
        for (String table : TABLES) {
            for (Map<String, Object> row : select("select * from " + table, null)) {
                String json = JSON.toJSONString(DataStore.toJson(row));
                rows.put(table + "/" + json, json);
            }
        }
        return rows;
    }

    private static List<Map<String, Object>> select(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (result.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    row.put(result.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), result.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static List<String> columns(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            List<String> fields = new ArrayList<>();
            for (int i = 1; i <= statement.getMetaData().getColumnCount(); i++) {
                fields.add(statement.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
            return fields;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        bind(statement, params == null ? new Object[0] : params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            Object value = values[i] instanceof Date ? new Timestamp(((Date) values[i]).getTime()) : values[i];
            statement.setObject(i + 1, value);
        }
    }
}
