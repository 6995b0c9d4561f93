/*
 * Contract for parsing a downloaded XML sync file, returning success.
 */
package com.alrolix.android.sync;

import java.io.File;

/**
 * XML 格式的同步内容解析器
 *
 */
public interface ISyncXmlParser {

    public boolean parseXml(File file);
}
