/*
 * Contract for parsing a downloaded JSON sync file, returning success.
 */
package com.alrolix.android.sync;

import java.io.File;

/**
 * Json格式的同步数据内容解析器
 *
 */
public interface ISyncJsonParser {

    public boolean parseJson(File file);
}
