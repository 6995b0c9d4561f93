package com.szboanda.android.platform.db;

import android.database.Cursor;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.Selector;
import org.xutils.db.sqlite.SqlInfo;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;

/**
 * Stands in for the platform library's SQLiteDao: an xUtils DbManager whose queries answer JSON.
 */
public class SQLiteDao {
    private final DbManager db;

    SQLiteDao(DbManager db) {
        this.db = db;
    }

    public DbManager getDb() {
        return db;
    }

    public <T> TableEntity<T> getTable(Class<T> entityCls) throws DbException {
        return db.getTable(entityCls);
    }

    /**
     * @return the first row, upper-case column name to value, or null when there is none or the query fails
     */
    public JSONObject getSingleValue(String sql) {
        JSONArray rows = getListValue(sql);
        return rows == null ? null : rows.optJSONObject(0);
    }

    /**
     * @param args the values of the sql's "?" in order
     * @return every row, each an object of upper-case column name to value (callers read TAB_NAME of
     * the column tab_name), or null when the query fails
     */
    public JSONArray getListValue(String sql, Object... args) {
        JSONArray rows = new JSONArray();
        SqlInfo query = new SqlInfo(sql);
        for (Object arg : args) {
            query.addBindArg(new KeyValue(null, arg));
        }
        try (Cursor cursor = db.execQuery(query)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i).toUpperCase(Locale.ROOT);
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(column, JSONObject.NULL);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(column, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(column, cursor.getDouble(i));
                            break;
                        default:
                            row.put(column, cursor.getString(i));
                    }
                }
                rows.put(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return rows;
    }

    public void save(Object entity) throws DbException {
        db.save(entity);
    }

    public void update(Object entity, String... columns) throws DbException {
        db.update(entity, columns);
    }

    public int delete(Class<?> entityCls, WhereBuilder where) throws DbException {
        return db.delete(entityCls, where);
    }

    public <T> Selector<T> selector(Class<T> entityCls) throws DbException {
        return db.selector(entityCls);
    }
}
