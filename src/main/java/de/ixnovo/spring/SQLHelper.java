/*
 * Builds SQL from reflection over annotated pojo fields and runs it through AbstractSql. The
 * public methods derive the table, the column list and the key fields from the pojo's class.
 * createWhere turns key field values into a where clause and appends the bind values to a shared
 * parameter list. selectAll maps result rows back into new pojos by column label. Placeholders and
 * parameters must stay in the same order, so each statement's parts are built in the order they
 * appear in the SQL. Checked SQL and parse errors are rethrown as DatabaseException, except in the
 * batch methods, which log and collect them.
 */
package de.ixnovo.spring;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.halloServer.AbstractSql;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * SQL für Pojos nach ihren Annotationen: @Table nennt die Tabelle, jedes Feld mit @DB ist eine
 * Spalte (Name aus @DB.name() oder der Feldname in Kleinbuchstaben), @PKey-Felder bilden den
 * Primärschlüssel, @SKey-Felder die benannten Suchschlüssel.
 */
public class SQLHelper {

    /**
     * Alle Zeilen, deren Suchschlüssel-Felder den Werten des Such-Pojos gleichen, nach Primärschlüssel sortiert.
     */
    public static <T> List<T> selectAllSearchKey(AbstractSql sql, T search, String searchKey) throws DatabaseException {
        // The where text and parms are filled together, so each "?" lines up with the value at the
        // same position.
        List<Object> parms = new ArrayList<>();
        String where = createWhere(getSearchKeyFields(search.getClass(), searchKey), search, parms);
        // Uses the runtime class of the search pojo, so a subclass instance reads its own columns,
        // including inherited ones.
        return select(sql, getPojoClass(search), where + createOrderBy(search.getClass()), parms);
    }

    public static <T> int countSearchKey(AbstractSql sql, T search, String searchKey) throws DatabaseException {
        List<Object> parms = new ArrayList<>();
        String where = createWhere(getSearchKeyFields(search.getClass(), searchKey), search, parms);
        try {
            ResultSet rs = sql.executeQuery("select count(*) from " + getTableName(search.getClass()) + where, parms.toArray());
            try {
                // count(*) returns exactly one row, so a single next() call is enough before
                // reading column 1.
                rs.next();
                return rs.getInt(1);
            } finally {
                // Closed in finally so the result set is released even if reading the count fails.
                sql.close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public static <T> void deleteSearchKey(AbstractSql sql, T search, String searchKey) throws DatabaseException {
        List<Object> parms = new ArrayList<>();
        String where = createWhere(getSearchKeyFields(search.getClass(), searchKey), search, parms);
        // Deletes every row matching the search key, which may be many or none; no count is
        // returned.
        update(sql, "delete from " + getTableName(search.getClass()) + where, parms);
    }

    /**
     * Die Zeile mit dem Primärschlüssel des Such-Pojos, oder null.
     */
    public static <T> T select(AbstractSql sql, T search) throws DatabaseException {
        List<Object> parms = new ArrayList<>();
        String where = createWhere(getPrimaryKeyFields(search.getClass()), search, parms);
        List<T> result = select(sql, getPojoClass(search), where, parms);
        // If several rows share the key values, for example through a null key field matched with
        // "is null", only the first one returned is used.
        return result.isEmpty() ? null : result.get(0);
    }

    public static <T> void insert(AbstractSql sql, T pojo) throws DatabaseException {
        try {
            executeInsert(sql, pojo);
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Ändert die Zeile mit dem Primärschlüssel des Pojos; liefert die Anzahl der geänderten Zeilen.
     */
    public static <T> int updatePrimaryKey(AbstractSql sql, T pojo) throws DatabaseException {
        try {
            return executeUpdatePrimaryKey(sql, pojo);
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public static <T> void deletePrimaryKey(AbstractSql sql, T pojo) throws DatabaseException {
        List<Object> parms = new ArrayList<>();
        // Null key fields become "is null" conditions, so the delete still finds a row whose key
        // column is null.
        String where = createWhere(getPrimaryKeyFields(pojo.getClass()), pojo, parms);
        update(sql, "delete from " + getTableName(pojo.getClass()) + where, parms);
    }

    /**
     * Fügt die Pojos einzeln ein; liefert null, wenn alle eingefügt wurden, sonst die fehlgeschlagenen.
     */
    public static <T> List<T> batchInsert(AbstractSql sql, List<T> pojoList) throws DatabaseException {
        List<T> errorList = new ArrayList<>();
        for (T pojo : pojoList) {
            try {
                // Each insert is tried on its own; a failure is logged, and the loop goes on with
                // the next pojo.
                executeInsert(sql, pojo);
            } catch (SQLException | ParseException e) {
                B2Protocol.getInstance().severe("Einfügen fehlgeschlagen: " + pojo + ": " + e.getMessage());
                errorList.add(pojo);
            }
        }
        // Null rather than an empty list signals full success, so callers must check for null
        // first.
        return errorList.isEmpty() ? null : errorList;
    }

    /**
     * Ändert die Pojos einzeln nach Primärschlüssel; liefert null, wenn jede Zeile geändert wurde,
     * sonst die Pojos, deren Änderung fehlschlug oder keine Zeile fand.
     */
    public static <T> List<T> batchUpdate(AbstractSql sql, List<T> pojoList) throws DatabaseException {
        List<T> errorList = new ArrayList<>();
        for (T pojo : pojoList) {
            try {
                // A zero count means no row had that primary key; it is reported like a failure
                // but not logged.
                if (executeUpdatePrimaryKey(sql, pojo) == 0)
                    errorList.add(pojo);
            } catch (SQLException | ParseException e) {
                B2Protocol.getInstance().severe("Ändern fehlgeschlagen: " + pojo + ": " + e.getMessage());
                errorList.add(pojo);
            }
        }
        return errorList.isEmpty() ? null : errorList;
    }

    /**
     * Führt die Abfrage mit den Parametern aus; der Aufrufer schließt das ResultSet mit AbstractSql.close.
     */
    public static ResultSet selectAll(AbstractSql sql, String statement, List<?> parms) throws DatabaseException {
        try {
            // A null list is passed on as null rather than as an empty array.
            return sql.executeQuery(statement, parms == null ? null : parms.toArray());
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Führt die Abfrage aus und überträgt die Spalten jeder Zeile nach ihrem Namen in ein Pojo der Klasse.
     */
    public static <T> List<T> selectAll(AbstractSql sql, String statement, List<?> parms, Class<T> clazz) throws DatabaseException {
        List<T> result = new ArrayList<>();
        // Fields are read once per call, before the query runs, and reused for every row.
        List<Field> fields = getDbFields(clazz);
        ResultSet rs = selectAll(sql, statement, parms);
        try {
            try {
                ResultSetMetaData md = rs.getMetaData();
                Map<String, Integer> columns = new HashMap<>();
                // Labels are stored in lower case and field names are lowered at lookup, so
                // matching ignores case; column indexes start at 1.
                for (int i = 1; i <= md.getColumnCount(); i++)
                    columns.put(md.getColumnLabel(i).toLowerCase(), i);
                while (rs.next()) {
                    T pojo = newInstance(clazz);
                    for (Field f : fields) {
                        Integer idx = columns.get(getColumnName(f).toLowerCase());
                        // A field with no matching column keeps whatever its no-argument
                        // constructor gave it.
                        if (idx != null)
                            setValue(pojo, f, rs, idx);
                    }
                    result.add(pojo);
                }
            } finally {
                // The result set is closed in finally even when a row fails to map.
                sql.close(rs);
            }
        } catch (SQLException | ParseException | ReflectiveOperationException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Die Spalten der Klasse, durch Komma getrennt.
     */
    public static String createSelectString(Class<?> clazz) {
        // Superclass fields come first, the same order executeInsert uses for its values, so
        // columns and placeholders line up.
        return getDbFields(clazz).stream().map(SQLHelper::getColumnName).collect(Collectors.joining(","));
    }

    public static String getTableName(Class<?> clazz) throws DatabaseException {
        // The annotation may sit on a superclass, which AnnotationHelper searches upward.
        Table table = AnnotationHelper.getTableAnnotation(clazz);
        if (table == null)
            throw new DatabaseException("Klasse " + clazz.getName() + " hat keine Tabelle.");
        return table.name();
    }

    /**
     * Casts the runtime class to the static type so select can return List<T>; a subclass instance
     * yields the subclass.
     */
    @SuppressWarnings("unchecked")
    private static <T> Class<T> getPojoClass(T pojo) {
        return (Class<T>) pojo.getClass();
    }

    private static <T> List<T> select(AbstractSql sql, Class<T> clazz, String whereOrderBy, List<Object> parms) throws DatabaseException {
        // whereOrderBy must start with a space, as createWhere and createOrderBy produce, because
        // it is appended directly after the table name.
        return selectAll(sql, "select " + createSelectString(clazz) + " from " + getTableName(clazz) + whereOrderBy, parms, clazz);
    }

    private static void update(AbstractSql sql, String statement, List<Object> parms) throws DatabaseException {
        try {
            sql.executeUpdate(statement, parms.toArray());
        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    private static void executeInsert(AbstractSql sql, Object pojo) throws SQLException, ParseException, DatabaseException {
        List<Field> fields = getDbFields(pojo.getClass());
        String columns = createSelectString(pojo.getClass());
        // One placeholder per field: three fields give "?,?,?".
        String values = String.join(",", Collections.nCopies(fields.size(), "?"));
        List<Object> parms = new ArrayList<>();
        for (Field f : fields)
            parms.add(getValue(pojo, f));
        sql.executeUpdate("insert into " + getTableName(pojo.getClass()) + " (" + columns + ") values (" + values + ")", parms.toArray());
    }

    private static int executeUpdatePrimaryKey(AbstractSql sql, Object pojo) throws SQLException, ParseException, DatabaseException {
        List<Object> parms = new ArrayList<>();
        List<String> set = new ArrayList<>();
        // The set clause comes first, then the where clause: non-key values go into parms before
        // key values, matching the placeholder order in the statement.
        for (Field f : getDbFields(pojo.getClass())) {
            if (!f.isAnnotationPresent(PKey.class)) {
                set.add(getColumnName(f) + "=?");
                parms.add(getValue(pojo, f));
            }
        }
        String where = createWhere(getPrimaryKeyFields(pojo.getClass()), pojo, parms);
        // Whatever executeUpdate returns is passed on; batchUpdate treats 0 as a row not found.
        return sql.executeUpdate("update " + getTableName(pojo.getClass()) + " set " + String.join(",", set) + where, parms.toArray());
    }

    /**
     * " where a=? and b is null" für die Felder; die Werte kommen in parms.
     */
    private static String createWhere(List<Field> fields, Object pojo, List<Object> parms) throws DatabaseException {
        List<String> conditions = new ArrayList<>();
        for (Field f : fields) {
            Object value = getValue(pojo, f);
            // A null value becomes "is null" because "=?" with null never matches in SQL. Example:
            // mandant 5 and betrieb null give " where mandant=? and betrieb is null" with parms
            // [5].
            if (value == null) {
                conditions.add(getColumnName(f) + " is null");
            } else {
                conditions.add(getColumnName(f) + "=?");
                parms.add(value);
            }
        }
        // An empty field list would leave a bare " where ", but both key lookups throw before that
        // can happen.
        return " where " + String.join(" and ", conditions);
    }

    private static String createOrderBy(Class<?> clazz) throws DatabaseException {
        // Sorting by the primary key makes the row order of selectAllSearchKey repeatable.
        return " order by " + getPrimaryKeyFields(clazz).stream().map(SQLHelper::getColumnName).collect(Collectors.joining(","));
    }

    private static List<Field> getSearchKeyFields(Class<?> clazz, String searchKey) throws DatabaseException {
        // A field may list several search key names in @SKey, so it can belong to more than one
        // key; the match is exact and case-sensitive.
        List<Field> result = getDbFields(clazz).stream()
                .filter(f -> f.isAnnotationPresent(SKey.class) && Arrays.asList(f.getAnnotation(SKey.class).namen()).contains(searchKey))
                .collect(Collectors.toList());
        // An unknown key name fails instead of producing a query with no conditions.
        if (result.isEmpty())
            throw new DatabaseException("Suchschlüssel " + searchKey + " in " + clazz.getName() + " nicht vorhanden.");
        return result;
    }

    private static List<Field> getPrimaryKeyFields(Class<?> clazz) throws DatabaseException {
        List<Field> result = getDbFields(clazz).stream().filter(f -> f.isAnnotationPresent(PKey.class)).collect(Collectors.toList());
        if (result.isEmpty())
            throw new DatabaseException("Klasse " + clazz.getName() + " hat keinen Primärschlüssel.");
        return result;
    }

    /**
     * Die Felder mit @DB, die der Oberklassen zuerst.
     */
    private static List<Field> getDbFields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        // Recursing first puts superclass fields ahead of the class's own; recursion stops at
        // Object, whose superclass is null.
        if (clazz.getSuperclass() != null)
            result.addAll(getDbFields(clazz.getSuperclass()));
        for (Field f : clazz.getDeclaredFields()) {
            if (f.isAnnotationPresent(DB.class)) {
                // Opens private fields so getValue and setValue can reach them.
                f.setAccessible(true);
                result.add(f);
            }
        }
        return result;
    }

    private static String getColumnName(Field f) {
        String name = f.getAnnotation(DB.class).name();
        // An empty @DB name falls back to the lower-cased field name: field lfdNr maps to column
        // lfdnr.
        return name.isEmpty() ? f.getName().toLowerCase() : name;
    }

    private static Object getValue(Object pojo, Field f) {
        try {
            return f.get(pojo);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> T newInstance(Class<T> clazz) throws ReflectiveOperationException {
        // The pojo class needs a no-argument constructor, which may be private because access is
        // opened.
        Constructor<T> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Setzt das Feld aus der Spalte, umgewandelt nach dem Typ des Feldes; null lässt ein primitives Feld unverändert.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setValue(Object pojo, Field f, ResultSet rs, int idx) throws SQLException, ParseException, IllegalAccessException {
        // getObject detects SQL null and supplies the raw value for the Date, enum and fallback
        // branches; the other branches read the column again with a typed getter.
        Object o = rs.getObject(idx);
        Class<?> type = f.getType();
        Object value;
        // SQL null maps to null; a Date column may arrive as epoch milliseconds or as text for
        // parseDate; an enum column must hold the exact constant name, and an empty text maps to
        // null.
        if (o == null)
            value = null;
        else if (type == String.class)
            value = rs.getString(idx);
        else if (type == Long.class || type == long.class)
            value = rs.getLong(idx);
        else if (type == Integer.class || type == int.class)
            value = rs.getInt(idx);
        else if (type == Boolean.class || type == boolean.class)
            value = rs.getBoolean(idx);
        else if (type == BigDecimal.class)
            value = rs.getBigDecimal(idx);
        else if (type == Date.class)
            value = o instanceof Number ? new Date(((Number) o).longValue()) : parseDate(o.toString());
        else if (type.isEnum())
            value = o.toString().isEmpty() ? null : Enum.valueOf((Class<Enum>) type, o.toString());
        else
            value = o;
        // Null cannot be assigned to a primitive, so such a field keeps its current value; wrapper
        // fields do get null.
        if (value != null || !type.isPrimitive())
            f.set(pojo, value);
    }

    /**
     * Liest ein Datum als Text im Format von AbstractSql.DATE_FORMAT oder kürzer (ohne Millisekunden, nur Tag).
     */
    private static Date parseDate(String text) throws ParseException {
        // Chosen by text length: 10 characters are read as yyyy-MM-dd, 19 add hours to seconds,
        // and any other length uses AbstractSql.DATE_FORMAT.
        String format = text.length() == 10 ? "yyyy-MM-dd" : text.length() == 19 ? "yyyy-MM-dd HH:mm:ss" : AbstractSql.DATE_FORMAT;
        return new SimpleDateFormat(format).parse(text);
    }
}
