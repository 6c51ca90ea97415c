package com.meltavex.sdk.talk.db.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meltavex.sdk.talk.db.orm.query.Select;
import com.meltavex.sdk.talk.db.orm.serializer.TypeSerializer;
import com.meltavex.sdk.talk.db.orm.util.Log;
import com.meltavex.sdk.talk.db.orm.util.ReflectionUtils;
import com.meltavex.sdk.talk.db.orm.util.SQLiteUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * A row of a table. The row id is the column "Id"; the other columns are the fields marked with
 * {@link com.meltavex.sdk.talk.db.orm.annotation.Column}.
 */
public abstract class Model implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long mId = null;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row when it has no id and needInsert() agrees, else updates the row with this
     * id. When needInsert() refuses, the model has dealt with the row itself and nothing more is
     * done. onBeginSave runs before the values are read, onAfterSave once the row is written; a
     * failed insert (a constraint) is logged and leaves the id null.
     */
    public void save() {
        SQLiteDatabase db = Cache.openDatabase();
        TableInfo tableInfo = Cache.getTableInfo(getClass());
        boolean isInsert = mId == null;
        if (isInsert && !needInsert()) {
            return;
        }
        onBeginSave(isInsert);
        ContentValues values = new ContentValues();
        for (Field field : tableInfo.getFields()) {
            try {
                putValue(values, tableInfo.getColumnName(field), SQLiteUtils.toSqlValue(field.get(this)));
            } catch (IllegalAccessException e) {
                Log.e("Cannot read " + field.getName(), e);
            }
        }
        if (isInsert) {
            long id = db.insert(tableInfo.getTableName(), null, values);
            if (id == -1) {
                Log.e("Insert into " + tableInfo.getTableName() + " failed: " + values);
                return;
            }
            mId = id;
        } else {
            db.update(tableInfo.getTableName(), values, tableInfo.getIdName() + "=?",
                    new String[]{mId.toString()});
        }
        onAfterSave(isInsert);
    }

    /** Deletes the row with this id. */
    public void delete() {
        TableInfo tableInfo = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(tableInfo.getTableName(), tableInfo.getIdName() + "=?",
                new String[]{String.valueOf(mId)});
    }

    /** Reads this model's row again into its fields; nothing changes when the row is gone. */
    public void reload() {
        TableInfo tableInfo = Cache.getTableInfo(getClass());
        Cursor cursor = SQLiteUtils.rawQuery("SELECT * FROM " + tableInfo.getTableName() + " WHERE "
                + tableInfo.getIdName() + "=?", new Object[]{mId});
        try {
            if (cursor.moveToFirst()) {
                loadFromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
    }

    /** The first row of the type matching where (with "?" args), or null. */
    public static <T extends Model> T load(Class<T> type, String where, Object... args) {
        return new Select().from(type).where(where, args).executeSingle();
    }

    /** Saves every model in one transaction. */
    public static void transactionSave(List<? extends Model> models) {
        ActiveAndroid.beginTransaction();
        try {
            for (Model model : models) {
                model.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Fills the id and the column fields from the cursor's current row, then calls onQueryFinish.
     * A NULL column leaves a primitive field as it is and sets any other field to null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void loadFromCursor(Cursor cursor) {
        TableInfo tableInfo = Cache.getTableInfo(getClass());
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(tableInfo.getIdName()));
        for (Field field : tableInfo.getFields()) {
            int index = cursor.getColumnIndex(tableInfo.getColumnName(field));
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            try {
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(this, null);
                    }
                    continue;
                }
                Object value;
                TypeSerializer serializer = Cache.getParserForType(type);
                if (serializer != null) {
                    value = serializer.deserialize(readValue(cursor, index, serializer.getSerializedType()));
                } else if (ReflectionUtils.isSubclassOf(type, Model.class)) {
                    value = new Select().from((Class<? extends Model>) type)
                            .where(TableInfo.ID_NAME + "=?", cursor.getLong(index)).executeSingle();
                } else if (type.isEnum()) {
                    try {
                        value = Enum.valueOf((Class<? extends Enum>) type, cursor.getString(index));
                    } catch (IllegalArgumentException e) {
                        value = null;
                    }
                } else {
                    value = readValue(cursor, index, type);
                }
                if (value != null || !type.isPrimitive()) {
                    field.set(this, value);
                }
            } catch (IllegalAccessException e) {
                Log.e("Cannot set " + field.getName(), e);
            }
        }
        onQueryFinish();
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // HOOKS
    // //////////////////////////////////////////////////////////////////////////////////

    /** Called before the values are written; isInsert tells an insert from an update. */
    public void onBeginSave(boolean isInsert) {
    }

    /** Called after the row is written. */
    public void onAfterSave(boolean isInsert) {
    }

    /** Called after a row has been loaded into this model. */
    public void onQueryFinish() {
    }

    /** Asked before inserting a model without id; false skips the insert. */
    public boolean needInsert() {
        return true;
    }

    /** Runs once per model class when the database opens. */
    protected void onCreate() {
    }

    /** Runs once per model class when the database closes. */
    protected void onDestory() {
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    // //////////////////////////////////////////////////////////////////////////////////

    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) {
            return cursor.getString(index);
        } else if (type == Integer.class || type == int.class) {
            return cursor.getInt(index);
        } else if (type == Long.class || type == long.class) {
            return cursor.getLong(index);
        } else if (type == Boolean.class || type == boolean.class) {
            return cursor.getInt(index) != 0;
        }
        return cursor.getString(index);
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else {
            values.put(key, value.toString());
        }
    }
}
