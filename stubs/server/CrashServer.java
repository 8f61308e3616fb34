// Stand-in for the crash-report server (not served here): a small local HTTP server (JDK
// com.sun.net.httpserver) that takes the app's crash and non-fatal reports and stores them.
// POST /cmm/api/beta/v1/report with a JSON object holding "errorcontent" is kept (in memory and,
// when a folder is given, as report-N.json in it) and answered 200; anything else is 400/405.
// Run: java server.CrashServer [port] [folder], then point the app at it with the system
// property welrovan.crash.url=http://localhost:PORT/ (Crash.CRASH_URL_PROPERTY).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashServer {

    public static final String REPORT_PATH = "/cmm/api/beta/v1/report";

    /** One stored report: the JSON body as received and the two auth headers. */
    public static final class Report {
        public final String json;
        public final String user;
        public final String keypass;

        Report(String json, String user, String keypass) {
            this.json = json;
            this.user = user;
            this.keypass = keypass;
        }
    }

    private final int port;
    private final File folder;
    private final List<Report> reports = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** port 0 picks a free port; folder may be null (reports kept in memory only). */
    public CrashServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public CrashServer() {
        this(0, null);
    }

    /** Starts answering; returns the base URL (http://localhost:PORT/). */
    public String start() throws IOException {
        if (folder != null) folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(REPORT_PATH, this::handleReport);
        server.start();
        return getUrl();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The reports stored so far, oldest first. */
    public List<Report> getReports() {
        return new ArrayList<>(reports);
    }

    private void handleReport(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            WeatherServer.send(exchange, 405, "{\"status\":\"error\",\"message\":\"POST only\"}");
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        if (!body.startsWith("{") || !body.endsWith("}") || !body.contains("\"errorcontent\"")) {
            WeatherServer.send(exchange, 400, "{\"status\":\"error\",\"message\":\"errorcontent missing\"}");
            return;
        }
        Report report = new Report(body, exchange.getRequestHeaders().getFirst("user"),
                exchange.getRequestHeaders().getFirst("keypass"));
        int id;
        synchronized (reports) {
            reports.add(report);
            id = reports.size();
        }
        if (folder != null) {
            Files.write(new File(folder, "report-" + id + ".json").toPath(), body.getBytes(StandardCharsets.UTF_8));
        }
        WeatherServer.send(exchange, 200, "{\"status\":\"ok\",\"id\":" + id + "}");
    }

    public static void main(String[] args) throws IOException {
        CrashServer s = new CrashServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? new File(args[1]) : null);
        String url = s.start();
        System.out.println("Crash report stand-in at " + url + " (-Dwelrovan.crash.url=" + url + ")");
    }
}
