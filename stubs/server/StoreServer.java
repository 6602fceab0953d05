/*
 * Each accepted connection is handled on its own thread, which parses the request line and query
 * string, passes the path and decoded parameters to answer, and writes one response with
 * Connection: close. Because answer is synchronized, lookups and in-place row edits from these
 * threads never interleave. array turns an empty match into the RET:-1 answer, and a path that
 * answer does not know gets a 404. The socket listens only on the loopback address, and the accept
 * loop runs on a daemon thread, so main has to join to keep a standalone run alive.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the store's server (GET /SJHT/app/*.php) and the maker's update server
 * (GET /VENDOR/App/Admin/view/GET_UPDATE.php), which cannot be had here: a small HTTP server, JDK
 * only, that answers the app's requests in JSON from the tables it loads at start from the
 * tab-separated files (*.tsv, a header line first) in its data folder. Writes change those tables
 * in memory, so a later query sees them. It reads the request line itself, so raw UTF-8 and the
 * absolute form that a proxied request has are both taken.
 * Run alone: java stubs/server/StoreServer.java PORT stubs/server/data
 */
public class StoreServer {

    static final String NOT_FOUND = "[{\"RET\":\"RET:-1\"}]";

    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final ServerSocket socket;

    public StoreServer(int port, Path dataDir) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir, "*.tsv")) {
            for (Path file : files) {
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                String[] columns = lines.get(0).split("\t");
                List<Map<String, String>> rows = new ArrayList<>();
                for (String line : lines.subList(1, lines.size())) {
                    String[] values = line.split("\t", -1);
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 0; i < columns.length; i++) {
                        row.put(columns[i], i < values.length ? values[i] : "");
                    }
                    rows.add(row);
                }
                tables.put(file.getFileName().toString().replace(".tsv", ""), rows);
            }
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "store-server");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        StoreServer server = new StoreServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("store and update server stand-in on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                new Thread(() -> handle(client)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String requestLine = readLine(in);
            while (!readLine(in).isEmpty()) {
                // headers are not needed
            }
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
            if (target.startsWith("http://")) {
                target = target.substring(target.indexOf('/', "http://".length()));
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = new HashMap<>();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String body = answer(path, params);
            byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK")
                    + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n";
            OutputStream out = c.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    /** The JSON answer to one request, or null for a path that this server does not have. */
    synchronized String answer(String path, Map<String, String> p) {
        switch (path) {
            case "/SJHT/app/TEST_IP.php":
                return array(rows("stores", r -> r.get("BA00").equals(p.get("BA00"))), "BA00", "NAME");
            case "/SJHT/app/QURX_Handle.php":
                return query(p);
            case "/SJHT/app/DbExec_Handle.php":
                return exec(p);
            case "/SJHT/app/HT2X_Handle.php":
                return array(rows("items", r -> itemMatches(r, p)), "ITEM_NO", "NAME", "UNIT", "BARCODE",
                        "TRN_CODE", "SN2", "LOCAL", "DRUGID", "QUANTITY", "PRICE", "V_PRICE", "H_PRICE");
            case "/SJHT/app/HT1X_Handle.php":
                String code = p.getOrDefault("BARCODE", "");
                return array(rows("items", r -> r.get("ITEM_NO").equals(code) || r.get("BARCODE").equals(code)),
                        "ITEM_NO", "NAME", "BARCODE", "DRUGID", "TRN_CODE", "LOCAL", "QUANTITY", "D03", "STATUS",
                        "LAST_DATE", "D13", "D14");
            case "/SJHT/app/HT3X_Handle.php":
                return count(p);
            case "/VENDOR/App/Admin/view/GET_UPDATE.php":
                Map<String, String> newest = null;
                for (Map<String, String> r : tables.get("updates")) {
                    if (newest == null || compareVersions(r.get("VERSION"), newest.get("VERSION")) > 0) {
                        newest = r;
                    }
                }
                return newest == null ? NOT_FOUND : array(Arrays.asList(newest), "DL_NA");
            default:
                return null;
        }
    }

    private String query(Map<String, String> p) {
        String type = p.getOrDefault("TYPE", "");
        String trnNo = p.getOrDefault("TRN_NO", "");
        switch (type) {
            case "PASS_90":
                Map<String, String> emp = first(rows("employees", r -> r.get("EMP_NO").equals(p.get("U1"))));
                if (emp == null) {
                    return NOT_FOUND;
                }
                if (!emp.get("PASS").equals(p.get("P1"))) {
                    return "[{\"PASS\":\"-1\"}]";
                }
                return "[{\"PASS\":\"1\",\"NAMEX\":" + quote(emp.get("NAME")) + "}]";
            case "3":
                return array(rows("employees", r -> contains(r, p, "ID", "EMP_NO", "NAME")), "EMP_NO", "NAME");
            case "1":
                return array(rows("customers", r -> contains(r, p, "ID", "FACT_CODE", "FACT_NAME")),
                        "FACT_CODE", "FACT_NAME");
            case "32":
                if (!trnNo.isEmpty()) {
                    return array(rows("sales_lines", r -> r.get("TRN_NO").equals(trnNo)),
                            "TRN_NO", "SEQ", "ITEM_NO", "NAME", "P_PRICE", "QUANTITY", "TOTAL", "SPEC");
                }
                return array(rows("sales", r -> same(r, "PUR_DATE", p.get("PUR_DATE1")) && same(r, "FACT_CODE", p.get("FACT_CODE"))
                        && same(r, "EMP_NO", p.get("EMP_NO")) && same(r, "SWT", p.get("SWT"))),
                        "TRN_NO", "PUR_DATE", "FACT_CODE", "EMP_NO", "SWT");
            case "21":
                if (!trnNo.isEmpty()) {
                    return array(rows("adjust_lines", r -> r.get("TRN_NO").equals(trnNo)),
                            "SEQ", "ITEM_NO", "NAME", "QUANTITY", "QUANTITY1", "AVG_COST");
                }
                String from = p.getOrDefault("PUR_DATE1", "");
                String to = p.getOrDefault("PUR_DATE2", "");
                return array(rows("adjust", r -> (from.isEmpty() || r.get("PUR_DATE").compareTo(from) >= 0)
                        && (to.isEmpty() || r.get("PUR_DATE").compareTo(to) <= 0) && same(r, "SWT", p.get("SWT"))),
                        "TRN_NO", "PUR_DATE", "EMP_NO", "SWT");
            case "32D":
                Map<String, String> line = salesLine(p);
                if (line == null) {
                    return NOT_FOUND;
                }
                tables.get("sales_lines").remove(line);
                return "[{\"SUCCESS\":\"1\"}]";
            default:
                return NOT_FOUND;
        }
    }

    private String exec(Map<String, String> p) {
        String trnNo = p.getOrDefault("TRN_NO", "");
        switch (p.getOrDefault("TYPE", "")) {
            case "32U":
                Map<String, String> line = salesLine(p);
                Map<String, String> item = first(rows("items", r -> r.get("ITEM_NO").equals(p.get("ITEM_NO"))));
                if (line == null || item == null) {
                    return "{\"RET\":\"RET:-1\"}";
                }
                line.put("ITEM_NO", item.get("ITEM_NO"));
                line.put("NAME", item.get("NAME"));
                for (String column : new String[]{"QUANTITY", "P_PRICE", "TOTAL", "SPEC"}) {
                    line.put(column, p.getOrDefault(column, ""));
                }
                return "{\"SUCCESS\":\"1\"}";
            case "21ALL":
                List<Map<String, String>> lines = rows("adjust_lines", r -> r.get("TRN_NO").equals(trnNo));
                for (Map<String, String> r : lines) {
                    r.put("QUANTITY1", r.get("QUANTITY"));
                    r.put("AVG_COST", "0");
                }
                return lines.isEmpty() ? NOT_FOUND : "{\"SUCCESS\":\"1\"}";
            case "21PART":
                Map<String, String> part = first(rows("adjust_lines", r -> r.get("TRN_NO").equals(trnNo) && r.get("SEQ").equals(p.get("SEQ"))));
                if (part == null) {
                    return NOT_FOUND;
                }
                part.put("QUANTITY1", p.getOrDefault("QTY1", ""));
                part.put("AVG_COST", p.getOrDefault("QTY2", ""));
                return "{\"SUCCESS\":\"1\"}";
            case "21SWT":
                Map<String, String> doc = first(rows("adjust", r -> r.get("TRN_NO").equals(trnNo)));
                if (doc == null) {
                    return NOT_FOUND;
                }
                doc.put("SWT", "1");
                return "{\"SUCCESS\":\"1\"}";
            default:
                return NOT_FOUND;
        }
    }

    /** HT3X: records a count; STATUS 5 merges it with the earlier count less the sales since. */
    private String count(Map<String, String> p) {
        Map<String, String> item = first(rows("items", r -> r.get("ITEM_NO").equals(p.get("ITEM_NO"))));
        if (item == null) {
            return "{\"SUCCESS\":\"-1\"}";
        }
        BigDecimal counted = new BigDecimal(p.getOrDefault("QTY02", "0"));
        if ("5".equals(p.get("STATUS"))) {
            counted = counted.add(new BigDecimal(item.get("D03"))).subtract(new BigDecimal(item.get("D14")));
        }
        item.put("LOCAL", p.getOrDefault("LOCAL", ""));
        item.put("D03", counted.stripTrailingZeros().toPlainString());
        item.put("STATUS", "1");
        item.put("LAST_DATE", new SimpleDateFormat("yyyyMMdd").format(new Date()));
        item.put("D14", "0");
        return "{\"SUCCESS\":\"1\"}";
    }

    /** HT2X: every given filter must hold; a code given as BARCODE also matches ITEM_NO, and TRN_CODE when both are given. */
    private static boolean itemMatches(Map<String, String> r, Map<String, String> p) {
        String barcode = p.getOrDefault("BARCODE", "");
        String trnCode = p.getOrDefault("TRN_CODE", "");
        boolean code;
        if (!barcode.isEmpty()) {
            code = r.get("BARCODE").equals(barcode) || r.get("ITEM_NO").equals(barcode)
                    || (!trnCode.isEmpty() && r.get("TRN_CODE").equals(trnCode));
        } else {
            code = same(r, "TRN_CODE", trnCode);
        }
        return code && r.get("NAME").contains(p.getOrDefault("NAME", "")) && same(r, "SN2", p.get("SN2"))
                && same(r, "LOCAL", p.get("LOCAL")) && same(r, "ITEM_NO", p.get("ITEM_NO")) && same(r, "DRUGID", p.get("DRUGID"));
    }

    private Map<String, String> salesLine(Map<String, String> p) {
        return first(rows("sales_lines", r -> r.get("TRN_NO").equals(p.get("TRN_NO")) && r.get("SEQ").equals(p.get("SEQ"))));
    }

    private List<Map<String, String>> rows(String table, Predicate<Map<String, String>> where) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : tables.get(table)) {
            if (where.test(r)) {
                found.add(r);
            }
        }
        return found;
    }

    private static Map<String, String> first(List<Map<String, String>> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** An empty or missing filter holds for every row. */
    private static boolean same(Map<String, String> r, String column, String value) {
        return value == null || value.isEmpty() || r.get(column).equals(value);
    }

    private static boolean contains(Map<String, String> r, Map<String, String> p, String key, String... columns) {
        String text = p.getOrDefault(key, "");
        for (String column : columns) {
            if (r.get(column).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static String array(List<Map<String, String>> rows, String... columns) {
        if (rows.isEmpty()) {
            return NOT_FOUND;
        }
        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> r : rows) {
            json.append(json.length() > 1 ? ",{" : "{");
            for (int i = 0; i < columns.length; i++) {
                json.append(i > 0 ? "," : "").append(quote(columns[i])).append(':').append(quote(r.get(columns[i])));
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                q.append('\\').append(ch);
            } else if (ch < 0x20) {
                q.append(String.format("\\u%04x", (int) ch));
            } else {
                q.append(ch);
            }
        }
        return q.append('"').toString();
    }
}
