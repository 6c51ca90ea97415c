package com.meltavex.sdk.talk.db.orm.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.Build;

import com.meltavex.sdk.talk.db.orm.Cache;
import com.meltavex.sdk.talk.db.orm.Model;
import com.meltavex.sdk.talk.db.orm.TableInfo;
import com.meltavex.sdk.talk.db.orm.annotation.Column;
import com.meltavex.sdk.talk.db.orm.serializer.TypeSerializer;

import java.lang.reflect.Field;

/**
 * SQL helpers of the ORM: table definitions, column types and statements with typed "?"
 * parameters.
 */
public final class SQLiteUtils {

    /** SQLite has foreign keys from Android 2.2 (API 8) on. */
    public static final boolean FOREIGN_KEYS_SUPPORTED = Build.VERSION.SDK_INT >= 8;

    private SQLiteUtils() {
    }

    /**
     * CREATE TABLE statement of a model: "Id INTEGER PRIMARY KEY AUTOINCREMENT" and one column per
     * field, with the UNIQUE / NOT NULL constraints its @Column asks for.
     */
    public static String createTableDefinition(TableInfo tableInfo) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(tableInfo.getTableName()).append(" (")
                .append(tableInfo.getIdName()).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : tableInfo.getFields()) {
            Column column = tableInfo.getColumn(field);
            sql.append(", ").append(column.value()).append(' ').append(getSqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
        }
        sql.append(");");
        return sql.toString();
    }

    /**
     * Column type of a field type: TEXT for strings and enums, INTEGER for whole numbers, booleans
     * and models (their id); a type with a serializer takes the type of its stored form.
     */
    private static String getSqlType(Class<?> type) {
        TypeSerializer<?, ?> serializer = Cache.getParserForType(type);
        if (serializer != null) {
            type = serializer.getSerializedType();
        }
        if (type == Integer.class || type == int.class || type == Long.class || type == long.class
                || type == Boolean.class || type == boolean.class || ReflectionUtils.isSubclassOf(type, Model.class)) {
            return "INTEGER";
        }
        return "TEXT";
    }

    /**
     * The value SQLite stores for a column value or "?" argument: an enum by name, a boolean as 1
     * or 0, a model by its id, a type with a serializer in its serialized form; strings, numbers
     * and null as they are.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object toSqlValue(Object value) {
        if (value == null) {
            return null;
        }
        TypeSerializer serializer = Cache.getParserForType(value.getClass());
        if (serializer != null) {
            value = serializer.serialize(value);
            if (value == null) {
                return null;
            }
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Model) {
            return ((Model) value).getId();
        }
        return value;
    }

    /**
     * Runs a query whose "?" parameters take args in order, each bound by its type after
     * {@link #toSqlValue} (null binds NULL). The caller closes the cursor.
     */
    public static Cursor rawQuery(String sql, final Object[] args) {
        SQLiteDatabase db = Cache.openDatabase();
        return db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String editTable,
                    SQLiteQuery query) {
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        bind(query, i + 1, toSqlValue(args[i]));
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    /**
     * Runs a statement that returns no rows, its "?" parameters taking args as {@link #rawQuery}
     * does.
     */
    public static void execSql(String sql, Object[] args) {
        Object[] bindArgs = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < bindArgs.length; i++) {
            bindArgs[i] = toSqlValue(args[i]);
        }
        Log.i("execSQL:" + sql);
        Cache.openDatabase().execSQL(sql, bindArgs);
    }

    private static void bind(SQLiteQuery query, int index, Object value) {
        if (value == null) {
            query.bindNull(index);
        } else if (value instanceof Long || value instanceof Integer) {
            query.bindLong(index, ((Number) value).longValue());
        } else {
            query.bindString(index, value.toString());
        }
    }
}
