package com.szboanda.android.platform.util;

/**
 * Stands in for the platform library's BeanUtil.
 */
public class BeanUtil {

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }
}
