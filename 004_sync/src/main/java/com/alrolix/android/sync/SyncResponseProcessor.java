/*
 * Parses a sync reply and writes it straight into the local database. Each top-level key names a
 * table, and each array element becomes one row through replace, with JSON values mapped to SQLite
 * types. The table names in the reply must match existing local tables.
 */
package com.alrolix.android.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.szboanda.android.platform.db.DbHelper;

import java.lang.reflect.Type;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.app.ResponseParser;
import org.xutils.http.request.UriRequest;

/**
 * 同步数据返回的解析器，将返回的各表数据写入本地同名表，主键相同的行被替换
 *
 */
public class SyncResponseProcessor implements ResponseParser<String> {

    @Override
    public void beforeRequest(UriRequest request) {
    }

    @Override
    public void afterRequest(UriRequest request) {
    }

    @Override
    public Object parse(Type resultType, Class<?> resultClass, String result) throws Throwable {
        // 返回格式：{"表名":[{"列名":值}]}
        SQLiteDatabase db = DbHelper.getDao().getDb().getDatabase();
        // No transaction surrounds the writes. If a later table's value is not an array,
        // getJSONArray throws after earlier rows were already stored.
        JSONObject tables = new JSONObject(result);
        Iterator<String> names = tables.keys();
        while (names.hasNext()) {
            String table = names.next();
            JSONArray rows = tables.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                Iterator<String> columns = row.keys();
                while (columns.hasNext()) {
                    String column = columns.next();
                    Object value = row.get(column);
                    if (value == JSONObject.NULL) {
                        values.putNull(column);
                    } else if (value instanceof Integer || value instanceof Long) {
                        values.put(column, ((Number) value).longValue());
                    } else if (value instanceof Number) {
                        values.put(column, ((Number) value).doubleValue());
                    } else if (value instanceof Boolean) {
                        values.put(column, (Boolean) value);
                    } else {
                        values.put(column, value.toString());
                    }
                }
                // replace returns -1 instead of throwing when the database rejects a row, for
                // example one with an unknown column. Such a row is left out and parsing goes on.
                db.replace(table, null, values);
            }
        }
        return new DataSyncResponse(this);
    }
}
