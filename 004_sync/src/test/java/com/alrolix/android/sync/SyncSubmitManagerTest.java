package com.alrolix.android.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.szboanda.android.platform.db.DbHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SyncSubmitManagerTest extends SyncTestBase {
    private final List<String> results = new ArrayList<>();
    private SyncSubmitManager manager;
    private File localDir;

    @Before
    public void setUpSubmit() throws Exception {
        manager = SyncSubmitManager.getInstance();
        // The manager comes from getInstance, so the context is cleared here. Only
        // failedSubmitReportsAndToasts sets one, to check toasts.
        manager.setContext(null);
        manager.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.what + ":" + msg.arg1);
            }
        });
        localDir = Files.createTempDirectory("local").toFile();
    }

    private File file(String dir, String name) throws Exception {
        // Writes the file's own name as its content, creating the subdirectory first, and returns
        // the file for queuing.
        File f = new File(localDir, dir + "/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), name.getBytes("UTF-8"));
        return f;
    }

    /** Queue rows as "table:pk_value", ordered. */
    private static String queue() {
        // PK_VALUE sorts as text, so files come out ordered by path and ids ordered as strings.
        return join(DbHelper.getDao().getListValue("SELECT TAB_NAME, PK_VALUE FROM T_SUBMIT_ITEMS ORDER BY PK_VALUE"),
                "TAB_NAME", "PK_VALUE");
    }

    private void submitAndWait(Runnable submit) throws Exception {
        // Counts messages before starting, so the wait ends on this submit's message even when
        // earlier ones are stored. If none arrives, idleUntil gives up after about ten seconds and
        // the asserts decide.
        final int before = results.size();
        submit.run();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() > before;
            }
        });
    }

    @Test
    public void appendSubmitItemQueuesEachRowOnce() {
        TA a1 = new TA(1, "x", 1);
        manager.appendSubmitItem(Arrays.asList(a1, new TA(2, "y", 1)));
        // Queuing row 1 a second time still returns true, yet the queue holds it only once.
        assertTrue(manager.appendSubmitItem(a1));
        String cls = TA.class.getName();
        assertEquals(cls + ":1," + cls + ":2", queue());
    }

    @Test
    public void appendSubmitFileQueuesAbsolutePaths() throws Exception {
        File a = file("d", "a.txt");
        File b = file("d", "b.txt");
        File c = file("d", "c.txt");
        File d = file("d", "d.txt");
        manager.appendSubmitFile(a);
        manager.appendSubmitFile(b.getPath());
        manager.appendSubmitFile(c.getPath(), "/upload/c");
        // a is queued again through the list form but appears once. The c entry keeps its extra
        // path after "@path:".
        manager.appendSubmitFile(Arrays.asList(d, a));
        assertEquals("file:" + a.getAbsolutePath() + ",file:" + b.getAbsolutePath() + ",file:"
                + c.getAbsolutePath() + "@path:/upload/c,file:" + d.getAbsolutePath(), queue());
    }

    @Test
    public void submitSyncDataSendsQueuedRowsAndFiles() throws Exception {
        DbHelper.getDao().save(new TA(5, "mine", 3000));
        // Row 9 of T_A is saved locally but never queued, so it must not reach the server.
        DbHelper.getDao().save(new TA(9, "not queued", 3000));
        TB b = new TB();
        b.id = 9;
        b.name = "theirs";
        DbHelper.getDao().save(b);
        manager.appendSubmitItem(new TA(5, "mine", 3000));
        manager.appendSubmitItem(b);
        manager.appendSubmitFile(file("d", "photo.jpg"));

        submitAndWait(new Runnable() {
            @Override
            public void run() {
                // Limited to TA, this first submit sends row 5 but not TB row 9. The queued photo
                // goes out as well, and only the TB entry remains.
                manager.submitSyncData(TA.class);
            }
        });
        assertEquals("a1,a2,mine", join(serverTables.get("T_A"), "NAME"));
        assertEquals("b7", join(serverTables.get("T_B"), "NAME"));
        assertTrue(new File(serverFiles, "photo.jpg").exists());
        assertEquals(TB.class.getName() + ":9", queue());

        submitAndWait(new Runnable() {
            @Override
            public void run() {
                // Without a class filter the rest is sent and the queue empties, and each of the
                // two submits produced one success message.
                manager.submitSyncData();
            }
        });
        assertEquals("b7,theirs", join(serverTables.get("T_B"), "NAME"));
        assertEquals("", queue());
        assertEquals(Arrays.asList("0:0", "0:0"), results);
    }

    @Test
    public void rowQueuedWhileSubmittingStaysQueued() throws Exception {
        DbHelper.getDao().save(new TA(5, "mine", 3000));
        manager.appendSubmitItem(new TA(5, "mine", 3000));
        manager.submitSyncData(TA.class);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return serverTables.get("T_A").length() == 3;
            }
        });
        // Row 6 is queued after row 5 reached the server, while the submit may still be finishing.
        // The finished submit removes only what it sent, so row 6 stays and a single message
        // arrives.
        manager.appendSubmitItem(new TA(6, "later", 3000));
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        assertEquals(Arrays.asList("0:0"), results);
        assertEquals(TA.class.getName() + ":6", queue());
    }

    @Test
    public void submitSyncFileSendsOnlyFilesUnderPrefix() throws Exception {
        File keep = file("later", "k.txt");
        manager.appendSubmitFile(file("now", "n.txt"));
        manager.appendSubmitFile(keep);
        submitAndWait(new Runnable() {
            @Override
            public void run() {
                // The argument is an absolute directory path. Only files whose path starts with it
                // are sent, and the one under later stays queued.
                manager.submitSyncFile(new File(localDir, "now").getAbsolutePath());
            }
        });
        assertArrayEquals(new String[]{"n.txt"}, serverFiles.list());
        assertEquals("file:" + keep.getAbsolutePath(), queue());
        assertEquals(Arrays.asList("0:0"), results);
    }

    @Test
    public void failedSubmitReportsAndToasts() throws Exception {
        manager.setContext(RuntimeEnvironment.getApplication());
        manager.appendSubmitFile(file("d", "broken.tabd"));
        submitAndWait(new Runnable() {
            @Override
            public void run() {
                manager.submitSyncData();
            }
        });
        // Queuing broken.tabd makes the submit fail: arg1 is 1 and, because a context is set, a
        // toast appears.
        assertEquals(Arrays.asList("0:1"), results);
        assertEquals("提交失败", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the next submit fails too, producing a second failure message
        // and a second toast.
        server.stop();
        submitAndWait(new Runnable() {
            @Override
            public void run() {
                manager.submitSyncData();
            }
        });
        assertEquals(Arrays.asList("0:1", "0:1"), results);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void noUserIdSendsNothing() throws Exception {
        // Without a user id the file is not uploaded and no message arrives, so submitAndWait runs
        // out its ten-second bound here.
        DataSyncManager.getInstance().getParamConfig().setUserId(null);
        manager.appendSubmitFile(file("d", "a.txt"));
        submitAndWait(new Runnable() {
            @Override
            public void run() {
                manager.submitSyncData();
            }
        });
        assertEquals(0, serverFiles.list().length);
        assertTrue(results.isEmpty());
    }
}
