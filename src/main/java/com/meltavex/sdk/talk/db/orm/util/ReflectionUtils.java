package com.meltavex.sdk.talk.db.orm.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reflection and manifest helpers of the ORM.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Returns the value of the application's manifest meta-data entry, or null when there is none.
     */
    public static Object getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.get(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Failed to read meta-data " + name, e);
        }
        return null;
    }

    /**
     * True when superClass is a proper superclass of type (type itself does not count).
     */
    public static boolean isSubclassOf(Class<?> type, Class<?> superClass) {
        Class<?> parent = type.getSuperclass();
        while (parent != null) {
            if (parent.equals(superClass)) {
                return true;
            }
            parent = parent.getSuperclass();
        }
        return false;
    }
}
