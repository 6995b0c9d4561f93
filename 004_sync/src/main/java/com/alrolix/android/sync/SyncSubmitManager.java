/*
 * Queues local changes for upload and submits them. Entities and files become rows in the
 * SyncSubmitItem table, keyed by tab_name plus pk_value and marked unsubmitted; adding an existing
 * key updates that row. A submit runs on an IO thread: it clears a temp directory, writes each
 * pending entity class's joined rows as a JSON file there, then on the main thread posts those
 * files and the pending queued files in one multipart request. On a success response it removes
 * temp files and deletes queue rows for the tables and files the server names. The optional
 * context and handler set through setters drive toasts, progress and result messages.
 */
package com.alrolix.android.sync;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.szboanda.android.platform.db.DbHelper;
import com.szboanda.android.platform.db.SQLiteDao;
import com.szboanda.android.platform.http.HttpTask;
import com.szboanda.android.platform.http.ParamsWrapper;
import com.szboanda.android.platform.http.ResponseProcessor;
import com.szboanda.android.platform.util.BeanUtil;
import com.szboanda.android.platform.util.FileUtils;
import com.szboanda.android.platform.util.StringUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.db.Selector;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.db.table.TableEntity;

/**
 * 提交更新请求
 *
 */
public class SyncSubmitManager {
    // 客户端临时提交数据目录
    public static final String RELATIVE_DIR = "/tempSubmitData";
    // 表数据文件后缀
    public static final String TABLE_DATA_FILE_SUFFIX = ".tabd";
    /**
     * tab_name value that marks a queued file; entity rows hold a class name instead, and the
     * table queries exclude this value.
     */
    private static final String CONTENT_TYPE_FILE = "file";
    // 文件绑定服务路径标识符
    private static final String IDENTIFY_SERVICE_PATH = "@path:";
    // 单例对象锁
    private static Object mLock = new Object();
    // 单例对象
    private static SyncSubmitManager INSTANCE;

    /**
     * When set, submits show progress and failure toasts.
     */
    private Context context;

    /**
     * When set, each response or error posts a Message with what 0 and arg1 0 for accepted, 1 for
     * failed.
     */
    private Handler handler;

    /**
     * Creates the queue table up front so later selects and saves find it; a failure is only
     * logged.
     */
    private SyncSubmitManager() {
        try {
            DbHelper.createTableIfNotExist(SyncSubmitItem.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前对象
     *
     * @return
     */
    public static SyncSubmitManager getInstance() {
        // Lazy double-checked creation of the single instance.
        if (INSTANCE == null) {
            synchronized (mLock) {
                if (INSTANCE == null) {
                    INSTANCE = new SyncSubmitManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 添加需要提交到服务器的列表数据
     *
     * @param entitys
     */
    public <E> void appendSubmitItem(List<E> entitys) {
        // A null list is ignored; each element is queued on its own, and a failure does not stop
        // the loop.
        if (entitys == null) {
            return;
        }

        for (E e : entitys) {
            appendSubmitItem(e);
        }

    }

    /**
     * 添加需要提交到服务器的单条数据
     *
     * @param e
     * @return
     */
    public <E> boolean appendSubmitItem(E e) {
        SyncSubmitItem item = new SyncSubmitItem();
        try {
            // The entity must be a mapped table with an id column; otherwise the exception is
            // logged and nothing is queued.
            Object idValue = DbHelper.getDao().getTable(e.getClass()).getId().getColumnValue(e);
            // Stores the entity's class name, not its table name; createTempSubmitFile loads the
            // class back from it. A null id is stored as the text "null".
            item.setTable(e.getClass().getName());
            item.setPkValue(idValue + "");
            // If DataSyncManager.init has not run, the config is null and the resulting exception
            // is caught here, so false is returned.
            SyncConfig paramConfig = DataSyncManager.getInstance().getParamConfig();
            String userId = paramConfig.getUserId();
            item.setCjr(userId);
            item.setXgr(userId);
            item.setCjsj(new Date());
            item.setXgsj(new Date());
            item.setOrgid(paramConfig.getOrgid());
            // false marks the row pending; queries pick rows with SUBMITED <> 1.
            item.setSubmited(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return addSyncItemToQueue(item);
    }

    /**
     * 添加列表文件到需要同步的列表中
     *
     * @param files
     */
    public void appendSubmitFile(List<File> files) {
        // A null list is ignored; each file is queued independently.
        if (files == null) {
            return;
        }
        for (File f : files) {
            appendSubmitFile(f);
        }
    }

    /**
     * 添加需要提交到服务器的文件
     *
     * @param file
     * @return
     */
    public boolean appendSubmitFile(File file) {
        return appendSubmitFile(file, null);
    }

    /**
     * 添加需要提交到服务器的文件
     *
     * @param filePath
     * @return
     */
    public boolean appendSubmitFile(String filePath) {
        return appendSubmitFile(new File(filePath), null);
    }

    /**
     * 添加需要提交到服务器的文件
     *
     * @param filePath
     * @param servicePath
     * @return
     */
    public boolean appendSubmitFile(String filePath, String servicePath) {
        return appendSubmitFile(new File(filePath), servicePath);
    }

    /**
     * 添加需要提交到服务器的文件
     *
     * @param file
     * @param servicePath
     * @return
     */
    public boolean appendSubmitFile(File file, String servicePath) {
        // No exception is caught on this path, so a missing DataSyncManager config throws to the
        // caller.
        SyncSubmitItem item = new SyncSubmitItem();
        item.setTable(CONTENT_TYPE_FILE);
        // Example: a file at <root>/a.jpg with service path docs is stored as
        // "<root>/a.jpg@path:docs"; splitting on "@path:" later recovers the local path.
        if (TextUtils.isEmpty(servicePath)) {
            item.setPkValue(file.getAbsolutePath());
        } else {
            item.setPkValue(file.getAbsolutePath() + IDENTIFY_SERVICE_PATH + servicePath);
        }
        SyncConfig paramConfig = DataSyncManager.getInstance().getParamConfig();
        String userId = paramConfig.getUserId();
        item.setCjr(userId);
        item.setXgr(userId);
        item.setCjsj(new Date());
        item.setXgsj(new Date());
        item.setOrgid(paramConfig.getOrgid());
        item.setSubmited(false);

        return addSyncItemToQueue(item);
    }

    // 添加实体项到同步列表中
    private boolean addSyncItemToQueue(SyncSubmitItem item) {
        boolean isSuccess = false;
        try {

            // The upsert is keyed by tab_name and pk_value. Queuing again keeps the row id and
            // creator fields, sets submited back to false and refreshes xgr and xgsj. The fresh
            // xgsj is what keeps a row queued after a submit that started earlier.
            SyncSubmitItem findItem = isItemExist(item);
            if (findItem == null) {
                DbHelper.getDao().save(item);
            } else {
                item.setId(findItem.getId());
                DbHelper.getDao().update(item, new String[]{"tab_name", "pk_value", "submited", "xgr", "xgsj"});
            }
            isSuccess = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * 异步提交同步，执行入口
     */
    public void submitSyncData(Class<?> tableCls) {
        // null means every pending entity class, chosen through the SyncAll marker.
        if (tableCls == null) {
            submitSyncData(SyncAll.class, null);
        } else {
            submitSyncData(tableCls, null);
        }
    }

    private void submitSyncData(Class<?> tableCls, final String filePath) {
        SyncConfig paramConfig = DataSyncManager.getInstance().getParamConfig();
        // Without a user id, nothing is built or sent.
        if (TextUtils.isEmpty(paramConfig.getUserId())) {
            return;
        }

        // Rows queued or queued again after this moment are not in this submit and stay queued.
        final Date submitTime = new Date();
        // Temp files are written off the main thread; the request is started on the main thread,
        // where a context-bound task can show progress.
        Flowable.just(tableCls)
                .subscribeOn(Schedulers.io())                                       // 在IO线程生成临时提交文件
                .map(new Function<Class<?>, List<String>>() {
                    @Override
                    public List<String> apply(Class<?> tableCls) throws Exception {
                        return createTempSubmitFile(tableCls);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())                          // 回到主线程提交文件
                .subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> paths) throws Exception {
                        submitSyncDataFile(paths, filePath, submitTime);
                    }
                });
    }

    /**
     * 提交更新数据到服务器
     */
    public void submitSyncData() {
        submitSyncData((Class<?>) null);
    }

    /**
     * Sends all pending entity tables, but only queued files whose stored pk_value starts with
     * filePath.
     */
    public void submitSyncFile(String filePath) {
        submitSyncData(SyncAll.class, filePath);
    }

    private File getSubmitDataTempDir() {
        String dirPath = DataSyncManager.getInstance().getCachePath() + RELATIVE_DIR;
        return new File(dirPath);
    }

    /**
     * Clears files left by an earlier submit, then writes one file per pending entity class and
     * returns the paths of the files it wrote. An exception stops the remaining classes, but the
     * paths collected so far are still returned.
     */
    private List<String> createTempSubmitFile(Class<?> indentifyTableCls) {
        // 处理临时目录
        File dir = getSubmitDataTempDir();
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            File[] childFiles = dir.listFiles();
            if (childFiles != null) {
                for (File f : childFiles) {
                    f.delete(); // 移除之前的文件
                }
            }
        }

        SQLiteDao dao = null;
        String sql;
        // A null class and SyncAll both select every pending class.
        if (indentifyTableCls == null || indentifyTableCls.equals(SyncAll.class)) {
            sql = "SELECT TAB_NAME FROM T_SUBMIT_ITEMS WHERE SUBMITED <> 1  AND TAB_NAME <> '" + CONTENT_TYPE_FILE +
                    "' GROUP BY TAB_NAME";
        } else {
            String tableName = indentifyTableCls.getName();
            sql = "SELECT TAB_NAME FROM T_SUBMIT_ITEMS WHERE TAB_NAME = '" + tableName +
                    "' AND SUBMITED <> 1  AND TAB_NAME <> '" + CONTENT_TYPE_FILE + "' GROUP BY TAB_NAME";
        }
        List<String> submitTableFiles = new ArrayList<>();
        try {
            dao = DbHelper.getDao();
            JSONArray tables = dao.getListValue(sql);
            if (tables != null) {
                for (int i = 0; i < tables.length(); i++) {
                    JSONObject item = tables.optJSONObject(i);
                    String tableClsStr = item.optString("TAB_NAME");
                    // A class that cannot be loaded or mapped throws, which ends the loop through
                    // the catch below.
                    Class<?> tableCls = BeanUtil.loadClass(tableClsStr);
                    TableEntity table = dao.getTable(tableCls);
                    String tn = table.getName();
                    String idCol = table.getId().getName();

                    // The join matches this class's submit rows by pk_value, so each queued row goes
                    // once and no other row goes.
                    String dataSql = "SELECT MT.* FROM " + tn + " MT INNER JOIN T_SUBMIT_ITEMS ST ON MT." + idCol +
                            " = ST.pk_value AND ST.TAB_NAME = ?";
                    // The stored class name binds to the ? parameter.
                    JSONArray submitDataItems = dao.getListValue(dataSql, tableClsStr);
                    if (submitDataItems != null) {
                        // Named after the database table, for example T_X.tabd. That file name
                        // becomes the part name, so the server replies with table names, which
                        // findTableClassMap maps back to class names.
                        String submitFileName = tn + TABLE_DATA_FILE_SUFFIX;
                        boolean success = FileUtils.createFileByContent(dir.getAbsolutePath(), submitFileName,
                                submitDataItems.toString());
                        if (success) {
                            submitTableFiles.add(dir.getAbsolutePath() + File.separator + submitFileName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return submitTableFiles;
    }

    /**
     * Builds one multipart POST from the table files and the queued files, and sends it only when
     * at least one of them exists; otherwise no request is made and no handler message is sent.
     */
    private void submitSyncDataFile(List<String> tableDataFiles, String filePath, final Date submitTime) {
        boolean hasSyncData = false;

        ParamsWrapper params = new DataSyncParams();
        params.setMultipart(true);
        params.addQueryStringParameter("service", SyncServiceEnum.SUBMIT_TABLE_FILE.name());

        if (tableDataFiles != null) {
            hasSyncData = tableDataFiles.size() > 0;
            for (String path : tableDataFiles) {
                // The part name is the bare file name, for example T_X.tabd.
                String fn = StringUtils.parseFileName(path);
                params.addBodyParameter(fn, new File(path));
            }
        }

        // Kept final because the success callback matches the server's file list against these
        // stored values.
        final List<String> syncFiles = findSyncFiles(filePath);
        if (syncFiles != null) {
            hasSyncData = hasSyncData || syncFiles.size() > 0;
            String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            for (String path : syncFiles) {
                // The "@path:" suffix is dropped to find the local file; a file deleted since
                // queuing is left out.
                File f = new File(path.split(IDENTIFY_SERVICE_PATH)[0]);
                if (f.exists()) {
                    // The part name is the stored value minus the external storage root, for
                    // example "<root>/a.jpg@path:docs" becomes "/a.jpg@path:docs", so the service
                    // path reaches the server inside the name.
                    params.addBodyParameter(path.replace(sdCardPath, ""), f);
                }
            }
        }

        if (hasSyncData) {
            // With a context, the task shows a progress message, and errors or a refused submit show a toast.
            HttpTask submitTask = (context != null) ? new HttpTask(context, "正在同步数据") : new HttpTask();
            ResponseProcessor<JSONObject> processor = new ResponseProcessor<JSONObject>() {

                @Override
                public void onSuccessTyped(JSONObject result) {
                    // 移除临时文件
                    deleteTempSubmitFile();
                    // 移除已同步的项目
                    if (result != null) {
                        // A missing isSuccess reads as false.
                        boolean isSuccess = result.optBoolean("isSuccess");
                        if (SyncSubmitManager.this.handler != null) {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = (isSuccess ? 0 : 1);
                            SyncSubmitManager.this.handler.sendMessage(msg);
                        }
                        if (!isSuccess && SyncSubmitManager.this.context != null) {
                            Toast.makeText(SyncSubmitManager.this.context, "提交失败", Toast.LENGTH_SHORT).show();
                        }

                        if (isSuccess) {
                            // Expected as table names joined by ";", for example "T_A;T_B".
                            String submitTables = result.optString("tables");
                            try {
                                Map<String, String> tableClsMap = findTableClassMap();
                                if (!TextUtils.isEmpty(submitTables) && tableClsMap != null) {
                                    // The server lists accepted tables by table name separated by
                                    // ";", mapped back to class names to delete their queue rows
                                    // that were queued before the submit began.
                                    String[] tables = submitTables.split(";");
                                    for (String t : tables) {
                                        String clsName = tableClsMap.get(t);
                                        if (TextUtils.isEmpty(clsName)) {
                                            continue;
                                        }
                                        WhereBuilder wb = WhereBuilder.b("tab_name","=", clsName)
                                                .and("xgsj", "<=", submitTime);
                                        DbHelper.getDao().delete(SyncSubmitItem.class, wb);
                                    }
                                }

                                // Each comma-separated server path is matched to a stored value by
                                // suffix or equality. The match is deleted by pk_value alone, so
                                // the submitTime limit does not apply to files.
                                String successedFiles = result.optString("files");
                                if (!TextUtils.isEmpty(successedFiles)) {
                                    String[] paths = successedFiles.split(",");
                                    for (String sp : paths) {
                                        for (String lp : syncFiles) {
                                            if (lp.endsWith(sp) || lp.equals(sp)) {
                                                WhereBuilder wb = WhereBuilder.b("pk_value","=", lp);
                                                DbHelper.getDao().delete(SyncSubmitItem.class, wb);
                                                System.out.println("delete:" + lp);
                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                // An exception here stops the remaining deletions; undeleted rows
                                // stay pending for the next submit.
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Temp files are left in place here; the next createTempSubmitFile clears them.
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (SyncSubmitManager.this.context != null) {
                        Toast.makeText(SyncSubmitManager.this.context, "提交失败", Toast.LENGTH_SHORT).show();
                    }
                    if (SyncSubmitManager.this.handler != null) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = 1;
                        SyncSubmitManager.this.handler.sendMessage(msg);
                    }
                }
            };

            submitTask.executePost(params, (context != null), processor);
        }

    }

    /**
     * Maps database table name to class name for every pending entity class. Returns null if the
     * query returns null or fails before the map is made, and a partial map if a class fails
     * mid-loop.
     */
    private Map<String, String> findTableClassMap() {
        Map<String, String> tableClassMap = null;
        try {
            String sql;
            String tableName = DbHelper.getDao().getTable(SyncSubmitItem.class).getName();
            sql = "SELECT TAB_NAME FROM " + tableName + " WHERE SUBMITED <> 1  AND TAB_NAME <> '" + CONTENT_TYPE_FILE +
                    "' GROUP BY TAB_NAME";
            SQLiteDao dao = DbHelper.getDao();
            JSONArray tables = dao.getListValue(sql);
            if (tables != null) {
                tableClassMap = new HashMap<>();
                for (int i = 0; i < tables.length(); i++) {
                    JSONObject tb = tables.optJSONObject(i);
                    String clsName = tb.optString("TAB_NAME");
                    Class<?> cls = BeanUtil.loadClass(clsName);
                    String tn = dao.getTable(cls).getName();
                    tableClassMap.put(tn, clsName);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tableClassMap;
    }

    //查询需要传递的文件
    private List<String> findSyncFiles(String filePath) {
        List<String> syncFiles = null;
        try {
            Selector s = DbHelper.getDao().selector(SyncSubmitItem.class);
            s.where("tab_name", "=", CONTENT_TYPE_FILE);
            s.and("submited", "=", false);
            if (!TextUtils.isEmpty(filePath)) {
                s.and("pk_value", "like", filePath + "%");
            }
            List<SyncSubmitItem> items = s.findAll();
            if (items != null) {
                syncFiles = new ArrayList<>();
                for (SyncSubmitItem si : items) {
                    String path = si.getPkValue();
                    File f = new File(path.split(IDENTIFY_SERVICE_PATH)[0]);
                    if (f.exists()) {
                        syncFiles.add(path); // 如果文件存在
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return syncFiles;
    }

    private void deleteTempSubmitFile() {
        File dir = getSubmitDataTempDir();
        // listFiles returns null when the directory does not exist, so nothing is deleted then.
        File[] childFiles = dir.listFiles();
        if (childFiles != null) {
            for (File f : childFiles) {
                f.delete(); // 移除之前的文件
            }
        }
    }


    /**
     * Returns the first row with the same tab_name and pk_value, or null. A query error also gives
     * null, so the caller then saves a new row.
     */
    private SyncSubmitItem isItemExist(SyncSubmitItem item) {
        SyncSubmitItem findItem = null;
        try {
            findItem = DbHelper.getDao().selector(SyncSubmitItem.class)
                    .where("tab_name", "=", item.getTable())
                    .and("pk_value" ,"=", item.getPkValue())
                    .findFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return findItem;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHandler(Handler h) {
        this.handler = h;
    }
}
