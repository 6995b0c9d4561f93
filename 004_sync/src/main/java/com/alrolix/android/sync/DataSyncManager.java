/*
 * Pulls newer server rows for local tables. Each table's last sync time is its largest XGSJ value,
 * or "-1" when there is none, and it is sent with the table name in a request whose
 * DataSyncResponse result is parsed by SyncResponseProcessor. syncTableAsync runs the batch path
 * on an IO thread, then returns to the main thread to close an optional Dialog and run a callback.
 * The entity and name overloads all funnel into syncTables. A per-table freeze interval, measured
 * from the start of that table's last request, keeps the table out of a request. init must be
 * called first, because the network check and the cache path read its context.
 */
package com.alrolix.android.sync;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.szboanda.android.platform.db.DbHelper;
import com.szboanda.android.platform.db.SQLiteDao;
import com.szboanda.android.platform.http.HttpTask;
import com.szboanda.android.platform.http.ParamsWrapper;
import com.szboanda.android.platform.http.impl.IProgressChangeView;
import com.szboanda.android.platform.util.JsonUtils;
import com.szboanda.android.platform.util.NetworkUtils;
import com.szboanda.android.platform.util.StringUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 信息同步管理器，用于执行移动端的同步操作
 *
 * @ClassName: DataSyncManager
 */
public class DataSyncManager {

    /**
     * syncTables alone sends this key and UNION_SYNC_TIMES, pairing a table with its time by
     * position in the two comma-joined lists.
     */
    public static final String KEY_UNION_TABLES = "UNION_TABLES"; // 联合表名称参数
    public static final String KEY_UNION_SYNC_TIMES = "UNION_SYNC_TIMES";// 联合表对应的上一次同步时间集合
    public static final String KEY_PROTCOL_SUPPORT = "protcol_support";// 返回数据格式，必选。

    private static Object mLock = new Object();
    /**
     * volatile, so a thread that skips the lock in getInstance still sees a fully built instance.
     */
    private static volatile DataSyncManager mInstance = null;

    /**
     * Set only by init; syncTable, syncTables and getCachePath read it.
     */
    private Context mContext;
    private SyncConfig mParamConfig;
    /**
     * Maps table name to seconds; it is static, so settings survive and are shared no matter which
     * caller set them.
     */
    private static JSONObject SYNC_FREEZE_INTERVAL = new JSONObject(); // 表同步后的冻结时长间隔
    /**
     * Maps table name to the epoch milliseconds at which its last request was started; isFrozen
     * compares against it.
     */
    private static JSONObject SYNC_BEGIN_TIME = new JSONObject(); // 表最近一次同步请求的开始时间

    /**
     * 单例模式，私有构造
     */
    private DataSyncManager() {
    }

    /**
     * 获取对象实例
     *
     * @return
     */
    public static DataSyncManager getInstance() {
        // Lazy double-checked creation: the lock is taken only while no instance exists, and the
        // second check stops two threads from both building one.
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    mInstance = new DataSyncManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化参数配置
     *
     * @param paramConfig
     */
    public void init(Context ctx, SyncConfig paramConfig) {
        // Replaces any earlier context and config; SyncSubmitManager reads the user and org id
        // from this config.
        mContext = ctx;
        mParamConfig = paramConfig;
    }

    /**
     * 获取参数配置
     *
     * @return
     */
    public SyncConfig getParamConfig() {
        return mParamConfig;
    }

    /**
     * 异步表同步,传表名
     *
     * @param ctx
     * @param tables
     */
    public void syncTableAsync(final Context ctx, final String... tables) {
        syncTableAsync(ctx, null, tables);
    }

    /**
     * 异步表同步（带提示框）,传表名
     *
     * @param ctx
     * @param tables
     */
    public void syncTableAsync(final Context ctx, final IProgressChangeView progress, final String... tables) {
        syncTableAsync(ctx, progress, null, tables);
    }

    /**
     * 异步表同步（带提示框），传表名
     *
     * @param ctx
     * @param progress
     * @param callback
     * @param tables
     */
    public void syncTableAsync(final Context ctx, final IProgressChangeView progress, final Runnable callback, final String... tables) {
        // Only a Dialog is shown or dismissed here; any other IProgressChangeView is ignored. The
        // dialog is shown on the calling thread before the work is scheduled.
        if (progress != null && progress instanceof Dialog) {
            ((Dialog) progress).show();
        }

        // An exception from syncTable is logged, and the dialog is still dismissed and the
        // callback run.
        Flowable.just(tables)
                .subscribeOn(Schedulers.io())                                       // 在IO线程进行网络请求
                .map(new Function<String[], Boolean>() {
                    @Override
                    public Boolean apply(String[] tables) throws Exception {
                        // Goes through syncTable(String...) into syncTables, so frozen tables are
                        // skipped. The returned flag is never read by the subscriber.
                        syncTable(tables);
                        return true;
                    }
                })
                .onErrorReturn(new Function<Throwable, Boolean>() {
                    @Override
                    public Boolean apply(Throwable e) throws Exception {
                        e.printStackTrace();
                        return false;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())                          // 回到主线程处理请求结果
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // Dismiss is skipped when the dialog is no longer showing.
                        if (progress != null && progress instanceof Dialog && ((Dialog) progress).isShowing()) {
                            ((Dialog) progress).dismiss();
                        }
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
    }

    /**
     * 同步某表的最新数据
     *
     * @param tableName
     */
    public synchronized void syncTable(String tableName) {
        // Without a network or while the table is frozen, this returns with no request and no
        // begin time recorded.
        if (!NetworkUtils.isNetworkOpened(mContext) || isFrozen(tableName)) {
            return;
        }

        ParamsWrapper params = new DataSyncParams();
        params.addQueryStringParameter("service", SyncServiceEnum.DATASYNC_REQUEST.toString());
        // Unlike syncTables, this single-table request puts its values in the query string.
        params.addQueryStringParameter("lastSyncTime", getLastSyncTime(tableName));
        params.addQueryStringParameter("table", tableName);

        HttpTask syncTask = new HttpTask(null);
        long beginTime = System.currentTimeMillis();
        // The begin time is stored before sending, so the freeze counts from the start of the
        // request whatever its outcome.
        JsonUtils.put(SYNC_BEGIN_TIME, tableName, beginTime);
        // The response is parsed by SyncResponseProcessor through the annotation on
        // DataSyncResponse.
        syncTask.sendRequest(params, DataSyncResponse.class);
    }

    /**
     * 同步多个表
     *
     * @param tables
     */
    public void syncTable(String... tables) {
        List<String> list = Arrays.asList(tables);
        syncTables(list);
    }

    /**
     * 同时对多个实体进行表同步
     *
     * @param entitys
     */
    public void syncTable(Class<?>... entitys) {
        List<String> list = new ArrayList<>();
        // Each class is mapped to its database table name; a class whose table cannot be resolved
        // is logged and left out, and the rest are still synced.
        SQLiteDao dao = DbHelper.getDao();
        for (Class<?> cls : entitys) {
            try {
                String table = dao.getTable(cls).getName();
                list.add(table);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        syncTables(list);
    }

    /**
     * 同时对多个实体进行表同步
     *
     * @param entitys
     */
    public void syncTable(List<Class<?>> entitys) {
        // Same mapping as the varargs overload, for a List.
        List<String> list = new ArrayList<>();
        SQLiteDao dao = DbHelper.getDao();
        for (Class<?> cls : entitys) {
            try {
                String table = dao.getTable(cls).getName();
                list.add(table);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        syncTables(list);
    }

    /**
     * 同步多个表的数据
     *
     * @param tables
     */
    public synchronized void syncTables(List<String> tables) {
        if (!NetworkUtils.isNetworkOpened(mContext)) {
            return;
        }
        // 冻结间隔内的表不参与本次请求
        List<String> unfrozen = new ArrayList<>();
        // Order is kept, so the table list and the time list built below stay aligned.
        for (String tab : tables) {
            if (!isFrozen(tab)) {
                unfrozen.add(tab);
            }
        }
        tables = unfrozen;

        ParamsWrapper params = new DataSyncParams();

        // Example: tables A and B, where A is empty and B has max XGSJ t, give UNION_TABLES "A,B"
        // and UNION_SYNC_TIMES "-1,t".
        String unionTables = StringUtils.joinStringItem(tables, ",");
        List<String> syncTimeList = new ArrayList<>();
        for (String tab : tables) {
            syncTimeList.add(getLastSyncTime(tab));
        }

        String unionSyncTimes = StringUtils.joinStringItem(syncTimeList, ",");

        params.addBodyParameter("service", SyncServiceEnum.SYNC_TABLES.toString());
        params.addBodyParameter(KEY_UNION_TABLES, unionTables);
        params.addBodyParameter(KEY_UNION_SYNC_TIMES, unionSyncTimes);
        params.addBodyParameter(KEY_PROTCOL_SUPPORT, "json");

        HttpTask syncTask = new HttpTask(null);
        syncTask.setTimeOut(30 * 1000); // 设置连接超时
        // Read timeout is the largest int milliseconds, so only the 30-second connect limit
        // applies in practice.
        params.setReadTimeout(Integer.MAX_VALUE);
        long beginTime = System.currentTimeMillis();
        // Every table in one request shares one begin time.
        for (String tab : tables) {
            JsonUtils.put(SYNC_BEGIN_TIME, tab, beginTime);
        }
        syncTask.sendRequest(params, DataSyncResponse.class);
    }

    /**
     * 获取表上次同步时间
     *
     * @param tableName
     * @return
     */
    public String getLastSyncTime(String tableName) {
        return getLastSyncTime(null, tableName);
    }

    /**
     * 获取某表的上次同步时间，这里默认为该表的最新修改时间
     *
     * @param tableName
     * @return
     */
    public String getLastSyncTime(String dbName, String tableName) {
        // The table must have an XGSJ column; ifnull turns an empty table's NULL maximum into ''.
        String sql = "SELECT ifnull(MAX(XGSJ),'') as LASTSYNC FROM " + tableName;
        SQLiteDao dao = DbHelper.getDao(dbName);
        JSONObject last = dao.getSingleValue(sql);
        String lastSyncTime = (last == null) ? "" : last.optString("LASTSYNC");

        // An empty string, including the case of no result row, becomes "-1".
        if (TextUtils.isEmpty(lastSyncTime)) {
            lastSyncTime = "-1";
        }
        return lastSyncTime;
    }

    /**
     * 设置表冻结时间间隔
     *
     * @param sec
     */
    public void setTableSyncFreezeInterval(String tableName, int sec) {
        // Overwrites any earlier value for the table; 0 turns freezing off, because isFrozen then
        // compares against 0.
        JsonUtils.put(SYNC_FREEZE_INTERVAL, tableName, sec);
    }

    // 表上次请求开始至今未超过其冻结间隔
    private boolean isFrozen(String tableName) {
        // A missing interval or begin time reads as 0, so the table is never frozen. Example: an
        // interval of 60 s and a request begun 10 s ago give 10000 < 60000, so the table is
        // frozen.
        long interval = SYNC_FREEZE_INTERVAL.optLong(tableName) * 1000;
        return System.currentTimeMillis() - SYNC_BEGIN_TIME.optLong(tableName) < interval;
    }

    /**
     * 获取缓存路径
     *
     * @return
     */
    public String getCachePath() {
        // External cache can be unavailable, in which case internal cache is used.
        File cacheFile = mContext.getExternalCacheDir();
        if (cacheFile == null) {
            cacheFile = mContext.getCacheDir();
        }

        // The directory is not created here; SyncSubmitManager appends /tempSubmitData to it.
        String cachePath = cacheFile.getAbsolutePath() + "/datasync";
        return cachePath;
    }

}
