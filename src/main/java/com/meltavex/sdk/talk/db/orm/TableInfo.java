package com.meltavex.sdk.talk.db.orm;

import com.meltavex.sdk.talk.db.orm.annotation.Column;
import com.meltavex.sdk.talk.db.orm.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of one Model class: its name (from @Table, else the class's simple name), the row id
 * column "Id" and the fields marked with @Column, superclass fields first.
 */
public final class TableInfo {

    /** Name of the row id column of every table. */
    public static final String ID_NAME = "Id";

    private final Class<? extends Model> mType;

    private final String mTableName;

    private final Map<Field, Column> mColumns = new LinkedHashMap<Field, Column>();

    public TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mTableName = table != null ? table.value() : type.getSimpleName();

        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(c);
        }
        Collections.reverse(hierarchy);
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    mColumns.put(field, column);
                }
            }
        }
    }

    public Class<? extends Model> getType() {
        return mType;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdName() {
        return ID_NAME;
    }

    public Collection<Field> getFields() {
        return mColumns.keySet();
    }

    public Column getColumn(Field field) {
        return mColumns.get(field);
    }

    public String getColumnName(Field field) {
        return mColumns.get(field).value();
    }
}
