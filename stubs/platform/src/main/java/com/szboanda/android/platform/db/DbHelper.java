package com.szboanda.android.platform.db;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Stands in for the platform library's DbHelper: opens xUtils databases by name.
 */
public class DbHelper {

    public static SQLiteDao getDao() {
        return getDao(null);
    }

    /**
     * @param dbName the database's name; null is xUtils' default database
     */
    public static SQLiteDao getDao(String dbName) {
        DbManager.DaoConfig config = new DbManager.DaoConfig();
        if (dbName != null) {
            config.setDbName(dbName);
        }
        try {
            return new SQLiteDao(x.getDb(config));
        } catch (DbException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void createTableIfNotExist(Class<?> entityCls) throws DbException {
        getDao().getTable(entityCls).createTableIfNotExists();
    }
}
