/*
 * Runs the library end to end in one Robolectric test. It seeds a SyncServer with two tables,
 * pulls them into local tables, then queues a new note and a file and submits them. After that it
 * loads a PNG from a second local server into an ImageView and sets a push alias. Each
 * asynchronous stage appends one line to results, and await waits for that line by its running
 * count, so the stages must run in this order.
 */
package com.alrolix.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.alrolix.android.graphic.BitmapHybirdLoader;
import com.alrolix.android.graphic.ILoaderCallbak;
import com.alrolix.android.push.DefaultSetCallback;
import com.alrolix.android.push.PushProxy;
import com.alrolix.android.push.stub.LocalPushExecutor;
import com.alrolix.android.sync.DataSyncManager;
import com.alrolix.android.sync.SyncConfig;
import com.alrolix.android.sync.SyncSubmitManager;
import com.alrolix.android.sync.server.SyncServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.szboanda.android.platform.db.DbHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.x;

/**
 * Plays the app: syncs two tables down, submits a row and a file, loads an image and sets the push
 * alias, printing what comes back. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class BackEndExample {

    /** The app's entity of table T_NOTE. */
    @Table(name = "T_NOTE")
    public static class Note {
        /**
         * autoGen is false, so ids come from the server rows or are set by hand, as note 3 is
         * below.
         */
        @Column(name = "ID", isId = true, autoGen = false)
        public long id;
        @Column(name = "NAME")
        public String name;
        @Column(name = "XGSJ")
        public Date xgsj;
    }

    /** The app's entity of table T_TAG, with the columns of T_NOTE. */
    @Table(name = "T_TAG")
    public static class Tag extends Note {
    }

    /**
     * Shared by the submit handler, the image callback and the push callback; await reads it by
     * position.
     */
    private final List<String> results = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        x.Ext.init(app);

        Map<String, JSONArray> serverTables = new HashMap<>();
        serverTables.put("T_NOTE", new JSONArray("[{\"ID\":1,\"NAME\":\"buy milk\",\"XGSJ\":1700000000000},"
                + "{\"ID\":2,\"NAME\":\"call Li\",\"XGSJ\":1700000500000}]"));
        serverTables.put("T_TAG", new JSONArray("[{\"ID\":1,\"NAME\":\"home\",\"XGSJ\":1700000000000}]"));
        File serverFiles = Files.createTempDirectory("sync-server-files").toFile();
        SyncServer server = new SyncServer(serverTables, serverFiles);
        DataSyncManager sync = DataSyncManager.getInstance();
        sync.init(app, new SyncConfig().setServiceUrl(server.start()).setUserId("demo"));
        // The local tables must exist before syncing, since replies are written into tables of the
        // same name.
        DbHelper.createTableIfNotExist(Note.class);
        DbHelper.createTableIfNotExist(Tag.class);

        // Printed before the first pull, when no time has been recorded for T_NOTE yet.
        System.out.println("T_NOTE last sync time before: " + sync.getLastSyncTime("T_NOTE"));
        sync.syncTable("T_NOTE");
        System.out.println("syncTable(\"T_NOTE\"): " + DbHelper.getDao().getListValue("SELECT * FROM T_NOTE"));
        System.out.println("T_NOTE last sync time after: " + sync.getLastSyncTime("T_NOTE"));
        // T_NOTE is asked only for rows newer than what is stored now, while T_TAG is pulled for
        // the first time.
        sync.syncTable(Note.class, Tag.class);
        System.out.println("syncTable(Note, Tag): T_TAG " + DbHelper.getDao().getListValue("SELECT * FROM T_TAG")
                + ", last sync time " + sync.getLastSyncTime("T_TAG"));

        Note note = new Note();
        note.id = 3;
        note.name = "written on the phone";
        note.xgsj = new Date();
        // Saved locally first, because the queue stores only the class name and id, so the row has
        // to be in the local table to be sent.
        DbHelper.getDao().save(note);
        File photo = new File(app.getFilesDir(), "photo.txt");
        Files.write(photo.toPath(), "a photo".getBytes("UTF-8"));
        SyncSubmitManager submit = SyncSubmitManager.getInstance();
        submit.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add("submit handler: what " + msg.what + ", arg1 " + msg.arg1);
            }
        });
        submit.appendSubmitItem(note);
        submit.appendSubmitFile(photo);
        // Sends the note and the photo; the handler's message becomes the first entry of results.
        submit.submitSyncData();
        await(1);
        System.out.println("server T_NOTE: " + serverTables.get("T_NOTE"));
        System.out.println("server files: " + java.util.Arrays.toString(serverFiles.list()));
        // Stopped once the submit has answered or await gave up, before the image stage starts.
        server.stop();

        HttpServer images = serveImage();
        String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/logo.png";
        // Either callback adds the second entry, which await(2) then prints.
        new BitmapHybirdLoader().load(new ImageView(app), url, new ILoaderCallbak() {
            @Override
            public void loadSuccess(String url) {
                results.add("image loadSuccess: " + url);
            }

            @Override
            public void loadFailure(String url, Throwable throwable) {
                results.add("image loadFailure: " + url + " " + throwable);
            }
        });
        await(2);
        images.stop(0);

        // PushProxy keeps this executor statically, so setAlias below goes through it.
        PushProxy.init(app, new LocalPushExecutor());
        // Only onSuccess is overridden. Other outcomes keep DefaultSetCallback's handling and add
        // no entry, so await(3) would then print no answer.
        PushProxy.setAlias("demo", new DefaultSetCallback() {
            @Override
            public void onSuccess(String alias) {
                results.add("push alias set: " + alias);
            }
        });
        await(3);
    }

    // Runs the main looper until the count of results is reached, then prints the newest.
    private void await(int count) throws InterruptedException {
        // Runs up to 500 rounds of idling the main looper and sleeping 20 ms, about ten seconds.
        // Because results only grow, a stage that never answers shifts later entries. For example,
        // if the submit stays silent, the image line lands at index 0 and await(2) prints no
        // answer.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println(results.size() < count ? "no answer" : results.get(count - 1));
    }

    // The app's image server: one PNG on 127.0.0.1.
    private static HttpServer serveImage() throws IOException {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/logo.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only /logo.png is served, always with status 200 and the exact byte length of
                // the 8x8 PNG, and no Content-Type header is set.
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            }
        });
        images.start();
        return images;
    }
}
