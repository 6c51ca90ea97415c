/*
 * Builds a SELECT over one model table from chained setters and turns each returned row into a new
 * model. The setters only record state. from must run before execute, because toSql looks up the
 * table of mType. execute gathers the where args and lets toSql append the LIMIT and OFFSET values
 * as extra parameters. It binds them all through SQLiteUtils.rawQuery and fills each model through
 * loadFromCursor. executeSingle forces a limit of one on this same builder.
 */
package com.meltavex.sdk.talk.db.orm.query;

import android.database.Cursor;

import com.meltavex.sdk.talk.db.orm.Cache;
import com.meltavex.sdk.talk.db.orm.Model;
import com.meltavex.sdk.talk.db.orm.util.Log;
import com.meltavex.sdk.talk.db.orm.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads models: {@code new Select().from(C).where("col = ?", v).orderBy("col DESC").execute()}.
 */
public final class Select {

    private Class<? extends Model> mType;

    private String mWhere;

    private Object[] mWhereArgs;

    private String mOrderBy;

    /**
     * A value of -1 means no LIMIT clause is written.
     */
    private int mLimit = -1;

    /**
     * Only written when a limit is set and this is positive.
     */
    private int mOffset = 0;

    public Select() {
    }

    public Select from(Class<? extends Model> type) {
        mType = type;
        return this;
    }

    /** The WHERE clause; its "?" parameters take args in order. */
    public Select where(String where, Object... args) {
        mWhere = where;
        mWhereArgs = args;
        return this;
    }

    /** The ORDER BY clause, e.g. "last_msg_time DESC". */
    public Select orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public Select limit(int limit) {
        mLimit = limit;
        return this;
    }

    public Select offset(int offset) {
        mOffset = offset;
        return this;
    }

    /** All matching rows as models, in the given order. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        List<T> models = new ArrayList<T>();
        List<Object> args = new ArrayList<Object>();
        if (mWhereArgs != null) {
            // The where args go first because toSql appends the limit and offset values after
            // them, which matches their order in the SQL text.
            args.addAll(Arrays.asList(mWhereArgs));
        }
        Cursor cursor = SQLiteUtils.rawQuery(toSql(args), args.toArray());
        try {
            while (cursor.moveToNext()) {
                T model;
                try {
                    // Each model class needs a no-argument constructor; without one the whole
                    // query throws.
                    model = (T) mType.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot create " + mType.getName(), e);
                }
                model.loadFromCursor(cursor);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /** The first matching row, or null. */
    public <T extends Model> T executeSingle() {
        // Overwrites any earlier limit, and the builder keeps a limit of 1 if it is reused.
        mLimit = 1;
        List<T> models = execute();
        return models.isEmpty() ? null : models.get(0);
    }

    /** The query text; LIMIT and OFFSET are added to args as parameters. */
    private String toSql(List<Object> args) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(Cache.getTableName(mType));
        if (mWhere != null) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (mLimit >= 0) {
            sql.append(" LIMIT ?");
            args.add(mLimit);
            // OFFSET is only emitted after LIMIT, so an offset without a limit is dropped; limit
            // 20 with offset 40 gives " LIMIT ? OFFSET ?" with args 20, 40 after the where args.
            if (mOffset > 0) {
                sql.append(" OFFSET ?");
                args.add(mOffset);
            }
        }
        Log.i("query:" + sql);
        return sql.toString();
    }
}
