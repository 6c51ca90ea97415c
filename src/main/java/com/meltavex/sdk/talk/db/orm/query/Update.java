package com.meltavex.sdk.talk.db.orm.query;

import com.meltavex.sdk.talk.db.orm.Cache;
import com.meltavex.sdk.talk.db.orm.Model;
import com.meltavex.sdk.talk.db.orm.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Updates rows without loading them (no model hooks run):
 * {@code new Update(C).set("col = ?", v).where("other = ?", w).execute()}.
 */
public final class Update {

    private final Class<? extends Model> mType;

    private String mSet;

    private Object[] mSetArgs;

    private String mWhere;

    private Object[] mWhereArgs;

    public Update(Class<? extends Model> type) {
        mType = type;
    }

    /** The SET clause; its "?" parameters take args in order. */
    public Update set(String set, Object... args) {
        mSet = set;
        mSetArgs = args;
        return this;
    }

    /** The WHERE clause; its "?" parameters take args in order, after those of the SET clause. */
    public Update where(String where, Object... args) {
        mWhere = where;
        mWhereArgs = args;
        return this;
    }

    public void execute() {
        StringBuilder sql = new StringBuilder("UPDATE ").append(Cache.getTableName(mType))
                .append(" SET ").append(mSet);
        List<Object> args = new ArrayList<Object>();
        if (mSetArgs != null) {
            args.addAll(Arrays.asList(mSetArgs));
        }
        if (mWhere != null) {
            sql.append(" WHERE ").append(mWhere);
            if (mWhereArgs != null) {
                args.addAll(Arrays.asList(mWhereArgs));
            }
        }
        SQLiteUtils.execSql(sql.toString(), args.toArray());
    }
}
