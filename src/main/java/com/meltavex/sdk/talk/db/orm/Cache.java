package com.meltavex.sdk.talk.db.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.meltavex.sdk.talk.db.module.CalendarSerializer;
import com.meltavex.sdk.talk.db.module.Contact;
import com.meltavex.sdk.talk.db.module.MessageHistory;
import com.meltavex.sdk.talk.db.module.Session;
import com.meltavex.sdk.talk.db.module.StringListSerializer;
import com.meltavex.sdk.talk.db.module.XMPPNodeSerializer;
import com.meltavex.sdk.talk.db.orm.serializer.TypeSerializer;
import com.meltavex.sdk.talk.db.orm.util.Log;
import com.meltavex.sdk.talk.db.orm.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the state of the ORM: the context, the open database, the table of each model class and
 * the type serializers.
 */
public final class Cache {

    /** The talk SDK's model classes, one table each. */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Model>[] MODEL_CLASSES = new Class[]{
            Contact.class, MessageHistory.class, Session.class
    };

    /** Serializers for column types that SQLite cannot hold as they are. */
    private static final TypeSerializer<?, ?>[] SERIALIZERS = new TypeSerializer<?, ?>[]{
            new CalendarSerializer(), new XMPPNodeSerializer(), new StringListSerializer()
    };

    private static final Map<Class<? extends Model>, TableInfo> sTableInfos =
            new LinkedHashMap<Class<? extends Model>, TableInfo>();

    private static Context sContext;

    private static DatabaseHelper sDatabaseHelper;

    private static volatile SQLiteDatabase sDatabase;

    private Cache() {
    }

    /**
     * Reads the model classes, opens (creating or upgrading) the current user's database and runs
     * each model class's onCreate hook. An open database is closed first.
     */
    public static synchronized void initialize(Context context) {
        if (sDatabase != null) {
            dispose();
        }
        sContext = context;
        updateModelInfo();
        sDatabaseHelper = new DatabaseHelper(context);
        sDatabase = sDatabaseHelper.getWritableDatabase();
        for (Model model : newHookInstances()) {
            model.onCreate();
        }
        Log.i("ActiveAndroid initialized successfully.");
    }

    /**
     * Runs each model class's onDestory hook and closes the database; nothing happens when none is
     * open.
     */
    public static synchronized void dispose() {
        if (sDatabase == null) {
            return;
        }
        for (Model model : newHookInstances()) {
            model.onDestory();
        }
        sDatabase = null;
        sDatabaseHelper.close();
        sDatabaseHelper = null;
        Log.i("ActiveAndroid disposed. Call initialize to use library.");
    }

    /**
     * The open database.
     *
     * @throws IllegalStateException when ActiveAndroid.initialize has not run
     */
    public static SQLiteDatabase openDatabase() {
        SQLiteDatabase db = sDatabase;
        if (db == null) {
            throw new IllegalStateException("Talk database is not initialized; call ActiveAndroid.initialize first.");
        }
        return db;
    }

    public static Context getContext() {
        return sContext;
    }

    /** Rebuilds the table description of every model class. */
    public static synchronized void updateModelInfo() {
        sTableInfos.clear();
        for (Class<? extends Model> type : MODEL_CLASSES) {
            sTableInfos.put(type, new TableInfo(type));
        }
    }

    public static synchronized Collection<TableInfo> getTableInfos() {
        if (sTableInfos.isEmpty()) {
            updateModelInfo();
        }
        return new ArrayList<TableInfo>(sTableInfos.values());
    }

    /**
     * @throws IllegalArgumentException for a class that is not one of the models
     */
    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        if (sTableInfos.isEmpty()) {
            updateModelInfo();
        }
        TableInfo info = sTableInfos.get(type);
        if (info == null) {
            throw new IllegalArgumentException(type.getName() + " is not a talk model class");
        }
        return info;
    }

    public static String getTableName(Class<? extends Model> type) {
        return getTableInfo(type).getTableName();
    }

    /**
     * The serializer for a type: one whose in-memory type is the type itself or one of its
     * superclasses; null when there is none.
     */
    public static TypeSerializer<?, ?> getParserForType(Class<?> type) {
        for (TypeSerializer<?, ?> serializer : SERIALIZERS) {
            if (serializer.getDeserializedType() == type) {
                return serializer;
            }
        }
        for (TypeSerializer<?, ?> serializer : SERIALIZERS) {
            if (ReflectionUtils.isSubclassOf(type, serializer.getDeserializedType())) {
                return serializer;
            }
        }
        return null;
    }

    private static Collection<Model> newHookInstances() {
        Collection<Model> models = new ArrayList<Model>();
        for (TableInfo info : getTableInfos()) {
            try {
                models.add(info.getType().getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                Log.e("Cannot create " + info.getType().getName(), e);
            }
        }
        return models;
    }
}
