/*
 * Resolves resource names to integer ids in the app's own package through one lazily created
 * shared instance. Each typed getter passes a fixed resource type to getId, which calls
 * Resources.getIdentifier.
 */
package com.meltavex.memeda2.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

/**
 * 资源文件解析类
 */
public class ResourcesParser {
    private static final String TAG = ResourcesParser.class.getName();
    private static ResourcesParser sInstance = null;

    private String mPackageName = null;
    private Resources mResources;

    private ResourcesParser(Context context) {
        this.mPackageName = context.getPackageName();
        this.mResources = context.getResources();
    }

    /**
     * Stores the application context's package and resources, so the instance holds no Activity.
     * Once the instance exists, later context arguments are ignored.
     */
    public static ResourcesParser getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ResourcesParser.class) {
                if (sInstance == null) {
                    sInstance = new ResourcesParser(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public int getDrawableId(String name) {
        return getId(name, "drawable");
    }

    public int getControlId(String name) {
        return getId(name, "id");
    }

    public int getLayoutId(String name) {
        return getId(name, "layout");
    }

    public int getAnimId(String name) {
        return getId(name, "anim");
    }

    public int getStyleId(String name) {
        return getId(name, "style");
    }

    public int getStringId(String name) {
        return getId(name, "string");
    }
    
    public int getArrayId(String name) {
    	return getId(name, "array");
    }
	
    public int getRawId(String name) {
    	return getId(name, "raw");
    }
    
    /**
     * getIdentifier returns 0 for an unknown name. That 0 is logged and returned unchanged, so
     * callers must check for it.
     */
    private int getId(String name, String resourceKind) {
        int resourceId = this.mResources.getIdentifier(name, resourceKind, this.mPackageName);
        if (resourceId == 0) {
        	Log.d(TAG, "does not the resource");
        }
        
        return resourceId;
    }

}
