package com.szboanda.android.platform.util;

import android.text.TextUtils;

import java.io.File;
import java.util.List;

/**
 * Stands in for the platform library's StringUtils.
 */
public class StringUtils {

    public static String joinStringItem(List<String> items, String separator) {
        return TextUtils.join(separator, items);
    }

    /**
     * @return the last part of the path, e.g. "T_A.tabd" of "/x/T_A.tabd"
     */
    public static String parseFileName(String path) {
        return new File(path).getName();
    }
}
