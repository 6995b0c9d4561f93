package com.alrolix.android.sync;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrolix.android.sync.server.SyncServer;
import com.szboanda.android.platform.db.DbHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

/**
 * Plays the app for the sync tests: xUtils on the application, the server stand-in with seed rows,
 * DataSyncManager initialised with its url and a user id, and the app's tables created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SyncTestBase {
    protected final Map<String, JSONArray> serverTables = new HashMap<>();
    protected File serverFiles;
    protected SyncServer server;

    @Before
    public void startServer() throws Exception {
        x.Ext.init(RuntimeEnvironment.getApplication());
        // Seed rows have XGSJ 500 and 2000 in T_A and 300 in T_B. The tests' expected sync times
        // and freeze checks rest on these numbers.
        serverTables.put("T_A", new JSONArray().put(row(1, "a1", 500)).put(row(2, "a2", 2000)));
        serverTables.put("T_B", new JSONArray().put(row(7, "b7", 300)));
        serverFiles = Files.createTempDirectory("sync-server").toFile();
        server = new SyncServer(serverTables, serverFiles);
        // server.start() returns the service URL. The user id is needed for submits to send
        // anything.
        SyncConfig config = new SyncConfig().setServiceUrl(server.start()).setUserId("u1");
        // The manager is a singleton and is re-initialised for every test with the new server's
        // URL.
        DataSyncManager.getInstance().init(RuntimeEnvironment.getApplication(), config);
        DbHelper.createTableIfNotExist(TA.class);
        DbHelper.createTableIfNotExist(TB.class);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Dropping the database gives every test empty local tables and an empty submit queue.
        DbHelper.getDao().getDb().dropDb();
        DbHelper.getDao().getDb().close();
    }

    protected static JSONObject row(long id, String name, long xgsj) throws Exception {
        return new JSONObject().put("ID", id).put("NAME", name).put("XGSJ", xgsj);
    }

    /** The local table's rows as "ID:NAME" in ID order. */
    protected static String localRows(String table) {
        return join(DbHelper.getDao().getListValue("SELECT ID, NAME FROM " + table + " ORDER BY ID"), "ID", "NAME");
    }

    /** The rows' values of the columns, ":" between columns and "," between rows; "" for null. */
    protected static String join(JSONArray rows, String... columns) {
        // For example, rows {ID:1,NAME:a1} and {ID:2,NAME:a2} with columns ID and NAME give
        // "1:a1,2:a2". A null array gives "".
        StringBuilder text = new StringBuilder();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            for (int c = 0; c < columns.length; c++) {
                text.append(i > 0 && c == 0 ? "," : c > 0 ? ":" : "").append(rows.optJSONObject(i).optString(columns[c]));
            }
        }
        return text.toString();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The condition is checked before each pass. After 500 × 20 ms the loop just returns, and
        // the caller's assertions report the failure.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
