package com.meltavex.sdk.talk.db.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.db.orm.util.Log;
import com.meltavex.sdk.talk.db.orm.util.NaturalOrderComparator;
import com.meltavex.sdk.talk.db.orm.util.ReflectionUtils;
import com.meltavex.sdk.talk.db.orm.util.SQLiteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * Handles interfacing with the underlying SQLite database. Creates the
 * database tables from the Models in the application and upgrades them
 * with the migration scripts in the assets.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TALK_DB_NAME = "TALK_DB_NAME";

    private static final String TALK_DB_VERSION = "TALK_DB_VERSION";

    private static final String MIGRATION_PATH = "talk_migrations";

    // //////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // //////////////////////////////////////////////////////////////////////////////////

    public DatabaseHelper(Context context) {
        // Name and version come from the manifest meta-data.
        super(context, getDbName(context), null, getDbVersion(context));
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // OVERRIDEN METHODS
    // //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (SQLiteUtils.FOREIGN_KEYS_SUPPORTED) {
            db.execSQL("PRAGMA foreign_keys=ON;");
            Log.i("Foreign Keys supported. Enabling foreign key features. in onCreate");
        }

        db.beginTransaction();
        Log.i("No migrations found. Calling onCreate.");
        // Drop every known table, then recreate all of them
        for (TableInfo tableInfo : Cache.getTableInfos()) {
            // Every table is dropped before being recreated, so onCreate discards all existing
            // data.
            db.execSQL("DROP TABLE IF EXISTS " + tableInfo.getTableName());
            Log.i("execSQL:" + ("DROP TABLE IF EXISTS " + tableInfo.getTableName()));
        }
        for (TableInfo tableInfo : Cache.getTableInfos()) {
            db.execSQL(SQLiteUtils.createTableDefinition(tableInfo));
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (SQLiteUtils.FOREIGN_KEYS_SUPPORTED) {
            db.execSQL("PRAGMA foreign_keys=ON;");
            Log.i("Foreign Keys supported. Enabling foreign key features.");
        }
        executeMigrations(db, oldVersion, newVersion);
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    // //////////////////////////////////////////////////////////////////////////////////

    private boolean executeMigrations(SQLiteDatabase db, int oldVersion, int newVersion) {
        int dbVersion = oldVersion;
        boolean migrationExecuted = false;
        db.beginTransaction();
        try {
            List<String> files = Arrays.asList(Cache.getContext().getAssets().list(MIGRATION_PATH));
            // Natural order runs 10.sql after 9.sql rather than after 1.sql.
            Collections.sort(files, new NaturalOrderComparator());

            for (String file : files) {
                try {
                    // A file name without ".sql" must be an integer; any other file is skipped.
                    int fileVersion = Integer.valueOf(file.replace(".sql", ""));

                    // Only scripts with old < version <= new run.
                    if (fileVersion > oldVersion && fileVersion <= newVersion) {
                        executeSqlScript(db, file);
                        migrationExecuted = true;
                        dbVersion = fileVersion;
                        Log.i(file + " executed succesfully.");
                    }
                } catch (NumberFormatException e) {
                    Log.w("Skipping invalidly named file: " + file, e);
                }
            }
        } catch (IOException e) {
            Log.e("Failed to execute migrations.", e);
        } catch (Exception e) {
            Log.e("Failed to execute migrations.", e);
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // Migrations did not reach the target version: rebuild all tables
        if (dbVersion != newVersion) {
            Cache.updateModelInfo();
            onCreate(db);
        }
        return migrationExecuted;
    }

    private void executeSqlScript(SQLiteDatabase db, String file) {
        try {
            InputStream stream = Cache.getContext().getAssets().open(MIGRATION_PATH + "/" + file);

            Scanner s = new Scanner(stream);
            try {
                while (s.hasNextLine()) {
                    String queryLine = s.nextLine();
                    // Each line runs as one whole statement, so a statement cannot span lines, and
                    // every semicolon is stripped, even inside string literals.
                    queryLine = queryLine.replace(";", "");
                    db.execSQL(queryLine);
                }
            } finally {
                // Closing the scanner closes the asset stream too.
                s.close();
            }

        } catch (IOException e) {
            Log.e("Failed to execute " + file, e);
        }
    }

    private static String getDbName(Context context) {
        String dbName = (String) ReflectionUtils.getMetaData(context, TALK_DB_NAME);

        if (TextUtils.isEmpty(dbName)) {
            dbName = "Application.db";
        }
        // The user id must be positive; it fills the name's format specifier, e.g. "talk_%d.db"
        // with id 42 gives "talk_42.db". A name without a specifier gives every user the same
        // file.
        if (TalkManager.INSTANCE.getUserId() <= 0) {
            throw new RuntimeException("talk_db_userid is null!");
        }
        dbName = String.format(dbName, TalkManager.INSTANCE.getUserId());
        return dbName;
    }

    private static int getDbVersion(Context context) {
        Integer dbVersion = (Integer) ReflectionUtils.getMetaData(context, TALK_DB_VERSION);

        // A missing or 0 version becomes 1.
        if (dbVersion == null || dbVersion == 0) {
            dbVersion = 1;
        }

        return dbVersion;
    }
}
