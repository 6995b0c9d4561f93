/*
 * Exercises DataSyncManager against the seeded server of SyncTestBase. It covers pulling by table
 * name or by entity class, the recorded last sync time, and the asynchronous variant with a
 * progress dialog. It also covers the no-network case and the per-table freeze.
 */
package com.alrolix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.szboanda.android.platform.db.DbHelper;
import com.szboanda.android.platform.http.impl.IProgressChangeView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DataSyncManagerTest extends SyncTestBase {

    /** The app's progress view. */
    static class ProgressView extends Dialog implements IProgressChangeView {
        ProgressView(Context context) {
            super(context);
        }
    }

    @Test
    public void syncTableByNameBringsServerRows() {
        DataSyncManager manager = DataSyncManager.getInstance();
        // Before any sync the recorded time is "-1". Afterwards it is "2000", the XGSJ of the
        // newer of the two served rows (500 and 2000).
        assertEquals("-1", manager.getLastSyncTime("T_A"));
        manager.syncTable("T_A");
        assertEquals("1:a1,2:a2", localRows("T_A"));
        assertEquals("2000", manager.getLastSyncTime("T_A"));
    }

    @Test
    public void syncTableByClassesAsksOnlyNewerRowsOfBoth() throws Exception {
        // Local row 1 carries XGSJ 1000, newer than the server's 500, so it is kept while row 2 at
        // 2000 arrives. T_B comes along in the same call.
        DbHelper.getDao().save(new TA(1, "mine", 1000));
        DataSyncManager.getInstance().syncTable(TA.class, TB.class);
        assertEquals("1:mine,2:a2", localRows("T_A"));
        assertEquals("7:b7", localRows("T_B"));
    }

    @Test
    public void syncTableAsyncShowsProgressThenCallsBackOnMainThread() throws Exception {
        final ProgressView progress = new ProgressView(RuntimeEnvironment.getApplication());
        final Thread[] callbackThread = new Thread[1];
        DataSyncManager.getInstance().syncTableAsync(RuntimeEnvironment.getApplication(), progress, new Runnable() {
            @Override
            public void run() {
                callbackThread[0] = Thread.currentThread();
            }
        }, "T_B");
        // The dialog is already showing when the call returns and is dismissed by the time the
        // callback has run.
        assertTrue(progress.isShowing());
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return callbackThread[0] != null;
            }
        });
        assertSame(Looper.getMainLooper().getThread(), callbackThread[0]);
        assertFalse(progress.isShowing());
        assertEquals("7:b7", localRows("T_B"));
    }

    @Test
    public void noNetworkRequestsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both the single-table and the multi-table forms leave the local
        // tables empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        DataSyncManager.getInstance().syncTable("T_A");
        DataSyncManager.getInstance().syncTable("T_A", "T_B");
        assertEquals("", localRows("T_A"));
        assertEquals("", localRows("T_B"));
    }

    @Test
    public void frozenTableIsNotRequestedAgain() throws Exception {
        DataSyncManager manager = DataSyncManager.getInstance();
        try {
            manager.syncTable("T_B");
            // After the first sync T_B is frozen for 60. A new server row 8 with XGSJ 400, newer
            // than 300, would be pulled by any request. Still seeing only row 7 proves that
            // neither the name form nor the class form asked again.
            manager.setTableSyncFreezeInterval("T_B", 60);
            serverTables.get("T_B").put(row(8, "b8", 400));
            manager.syncTable("T_B");
            manager.syncTable(TB.class);
            assertEquals("7:b7", localRows("T_B"));
            // In a mixed call only the frozen table is left out, and T_A still arrives.
            manager.syncTable("T_A", "T_B");
            assertEquals("1:a1,2:a2", localRows("T_A"));
            assertEquals("7:b7", localRows("T_B"));
        } finally {
            // Resets the freeze so later tests that use the same manager can sync T_B again.
            manager.setTableSyncFreezeInterval("T_B", 0);
        }
    }
}
