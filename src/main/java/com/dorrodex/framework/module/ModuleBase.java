/*
 * Abstract base for modules that holds a module name, the current process name and two lists of
 * module records. Subclasses decide how a class and context become a callable ModuleInvoker.
 */
package com.dorrodex.framework.module;

import android.content.Context;

import com.dorrodex.utils.AppUtils;

import java.util.ArrayList;

/**
 * 模块基类
 */
public abstract class ModuleBase {
    /**
     * Record for one module: its identity, size, version and location, plus loaded and enabled
     * flags that both start false.
     */
    protected static class ModuleInfo {
        public String name;
        public String hash;
        public long size;
        public int version;
        public String path;
        public boolean loaded = false;
        public boolean enabled = false;
    }

    public static interface ModuleListener {
        public void onResult(boolean success);
    }

    private String processName;
    private String name;
    private ArrayList<ModuleInfo> modules = new ArrayList<ModuleInfo>();
    private ArrayList<ModuleInfo> pendingModules = new ArrayList<ModuleInfo>();

    public ModuleBase(String name) {
        this.name = name;
    }

    /**
     * processName stays null until this runs.
     */
    public void initProcessName(Context context) {
        processName = AppUtils.getProcessName(context);
    }

    /**
     * Subclasses build a module from the given class and context; any failure is thrown to the
     * caller.
     */
    public abstract ModuleInvoker createModule(Class<?> clazz, Context context) throws Exception;

}
