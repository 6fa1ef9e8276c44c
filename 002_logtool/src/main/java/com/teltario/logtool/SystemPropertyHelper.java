/*
 * Reaches the hidden android.os.SystemProperties class by reflection and wraps its get, getInt,
 * getBoolean and set calls. The class is looked up once when this class loads, and each call then
 * looks up its method again and invokes it statically. Any failure is swallowed, including a
 * missing class, a missing method or an exception thrown by the call itself. On failure the
 * getters return the given default, get returns null, and set does nothing.
 */
package com.teltario.logtool;

import java.lang.reflect.Method;

public class SystemPropertyHelper {

    /**
     * Stays null if the lookup fails, which sends every call below into its fallback.
     */
    private static Class<?> systemPropertiesClass = null;

    static {
        try {
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
        }
    }

    // android.os.SystemProperties.getInt
    public static int getInt(String key, int def) {
        try {
            Method method = systemPropertiesClass.getMethod("getInt",
                    new Class[]{String.class, Integer.TYPE});
            Object value = method.invoke(null, new Object[]{key, Integer
                    .valueOf(def)});
            return (Integer) value;
        } catch (Exception e) {
        }
        return def;
    }

    // android.os.SystemProperties.get
    public static String get(String key) {
        try {
            Method method = systemPropertiesClass.getMethod("get",
                    new Class[]{String.class});
            return (String) method.invoke(null, new Object[]{key});
        } catch (Exception e) {
        }

        return null;
    }

    // android.os.SystemProperties.get (with 2 parameters)
    public static String getWithDefault(String key, String def) {
        try {
            Method method = systemPropertiesClass.getMethod("get",
                    new Class[]{String.class, String.class});
            return (String) method.invoke(null, new Object[]{key, def});
        } catch (Exception e) {
        }

        return def;
    }

    // android.os.SystemProperties.getBoolean
    public static boolean getBoolean(String key, boolean def) {
        try {
            Method method = systemPropertiesClass.getMethod("getBoolean",
                    new Class[]{String.class, Boolean.TYPE});
            Object value = method.invoke(null, new Object[]{key,
                    Boolean.valueOf(def)});
            return (Boolean) value;
        } catch (Exception e) {
        }
        return def;
    }

    // android.os.SystemProperties.set
    public static void set(String key, String value) {
        // A refused or failed write is dropped silently, so callers cannot tell whether the value
        // was stored.
        try {
            Method method = systemPropertiesClass.getMethod("set",
                    new Class[]{String.class, String.class});
            method.invoke(null, new Object[]{key, value});
        } catch (Exception e) {
        }
    }
}
