/*
 * Answers sync requests over HTTP on a loopback port from tables held in memory, which start opens
 * and stop closes, so start must come first. handle merges the URL query with the body, read
 * either as a url-encoded form or as multipart fields and file parts, then answer picks the reply
 * by the service parameter. The two sync services return, per asked table, the rows whose XGSJ
 * exceeds the given time. Submitting appends each .tabd part's JSON rows to the shared table map
 * and writes any other part into the file folder. An unknown service or any thrown exception gives
 * status 400 with the body "bad request".
 */
package com.alrolix.android.sync.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the sync server, which can't be had here; it follows the sync protocol of
 * shared/DESIGN.md. It holds its tables in memory, as the seed rows it is given (table name to an
 * array of rows), and answers on 127.0.0.1 on a free port. A missing or unknown service gets 400.
 */
public class SyncServer implements HttpHandler {
    private final Map<String, JSONArray> tables;
    private final File fileDir;
    private HttpServer server;

    /**
     * @param tables  the seed rows, table name to rows; the server adds to it
     * @param fileDir the folder where submitted files are stored
     */
    public SyncServer(Map<String, JSONArray> tables, File fileDir) {
        this.tables = tables;
        this.fileDir = fileDir;
    }

    /**
     * @return the service url
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sync";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> params = new HashMap<>();
            List<Object[]> parts = new ArrayList<>();
            readForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                readParts(exchange, type, params, parts);
            } else {
                readForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            answer = answer(params, parts);
        } catch (Exception e) {
            e.printStackTrace();
            answer = null;
        }
        byte[] body = (answer == null ? "bad request" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> params, List<Object[]> parts) throws Exception {
        String service = params.get("service");
        if ("DATASYNC_REQUEST".equals(service)) {
            return newerRows(new String[]{params.get("table")}, new String[]{params.get("lastSyncTime")});
        }
        if ("SYNC_TABLES".equals(service)) {
            return newerRows(params.get("UNION_TABLES").split(","), params.get("UNION_SYNC_TIMES").split(","));
        }
        if ("SUBMIT_TABLE_FILE".equals(service)) {
            return submit(parts);
        }
        return null;
    }

    // A <TABLE>.tabd part's rows join that table; any other part is a file stored in the folder.
    private String submit(List<Object[]> parts) throws Exception {
        boolean success = true;
        List<String> storedTables = new ArrayList<>();
        List<String> storedFiles = new ArrayList<>();
        for (Object[] part : parts) {
            String name = (String) part[0];
            byte[] data = (byte[]) part[2];
            if (name.endsWith(".tabd")) {
                String table = name.substring(0, name.length() - ".tabd".length());
                JSONArray rows;
                try {
                    rows = new JSONArray(new String(data, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    success = false;
                    continue;
                }
                if (!tables.containsKey(table)) {
                    tables.put(table, new JSONArray());
                }
                for (int i = 0; i < rows.length(); i++) {
                    tables.get(table).put(rows.get(i));
                }
                storedTables.add(table);
            } else {
                String fileName = new File(part[1] == null ? name : (String) part[1]).getName();
                Files.write(new File(fileDir, fileName).toPath(), data);
                storedFiles.add(name);
            }
        }
        return new JSONObject().put("isSuccess", success).put("tables", String.join(";", storedTables))
                .put("files", String.join(",", storedFiles)).toString();
    }

    // Each asked table's rows whose XGSJ is greater than its last sync time, -1 giving all.
    private String newerRows(String[] names, String[] lastSyncTimes) throws Exception {
        JSONObject answer = new JSONObject();
        for (int i = 0; i < names.length; i++) {
            long since = Long.parseLong(lastSyncTimes[i]);
            JSONArray rows = tables.get(names[i]);
            JSONArray newer = new JSONArray();
            for (int j = 0; rows != null && j < rows.length(); j++) {
                if (rows.getJSONObject(j).optLong("XGSJ") > since) {
                    newer.put(rows.getJSONObject(j));
                }
            }
            answer.put(names[i], newer);
        }
        return answer.toString();
    }

    // Form fields join the parameters; each file part is kept as {part name, file name, bytes}.
    private static void readParts(final HttpExchange exchange, final String type, Map<String, String> params,
                                  List<Object[]> parts) throws Exception {
        FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
            @Override
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            @Override
            public String getContentType() {
                return type;
            }

            @Override
            @Deprecated
            public int getContentLength() {
                return -1;
            }

            @Override
            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        });
        while (items.hasNext()) {
            FileItemStream item = items.next();
            byte[] data = readAll(item.openStream());
            if (item.isFormField()) {
                params.put(item.getFieldName(), new String(data, StandardCharsets.UTF_8));
            } else {
                parts.add(new Object[]{item.getFieldName(), item.getName(), data});
            }
        }
    }

    private static void readForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
