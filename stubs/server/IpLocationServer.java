// Stand-in for the IP-location server (country and rough place of the caller's IP address, not
// served here): a small local HTTP server (JDK com.sun.net.httpserver). GET /json answers, from
// the table below, the place of the caller's address; loopback and private addresses get New York.
// Run: java server.IpLocationServer [port], then point the app at it with the system property
// welrovan.iplocation.url=http://localhost:PORT/json.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

public class IpLocationServer {

    /** One row of the local data: addresses starting with prefix are in this place. */
    static final class Entry {
        final String prefix, city, country, countryCode;
        final double lat, lon;

        Entry(String prefix, String city, String country, String countryCode, double lat, double lon) {
            this.prefix = prefix;
            this.city = city;
            this.country = country;
            this.countryCode = countryCode;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final Entry[] ENTRIES = {
            new Entry("81.", "London", "United Kingdom", "GB", 51.5072, -0.1276),
            new Entry("49.", "Mumbai", "India", "IN", 19.0760, 72.8777),
            new Entry("126.", "Tokyo", "Japan", "JP", 35.6762, 139.6503),
            new Entry("1.", "Sydney", "Australia", "AU", -33.8688, 151.2093),
            new Entry("177.", "Sao Paulo", "Brazil", "BR", -23.5558, -46.6396),
    };

    static final Entry NEW_YORK = new Entry("", "New York", "United States", "US", 40.7128, -74.0060);

    private final int port;
    private HttpServer server;

    /** port 0 picks a free port. */
    public IpLocationServer(int port) {
        this.port = port;
    }

    public IpLocationServer() {
        this(0);
    }

    /** Starts answering; returns the lookup URL (http://localhost:PORT/json). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/json", this::handle);
        server.start();
        return getUrl();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/json";
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        String ip = address.getHostAddress();
        Entry e = lookup(address);
        String body = String.format(Locale.ROOT,
                "{\"status\":\"success\",\"country\":\"%s\",\"countryCode\":\"%s\",\"city\":\"%s\","
                        + "\"lat\":%.4f,\"lon\":%.4f,\"query\":\"%s\"}",
                e.country, e.countryCode, e.city, e.lat, e.lon, ip);
        WeatherServer.send(exchange, 200, body);
    }

    Entry lookup(InetAddress address) {
        if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
            return NEW_YORK;
        }
        String ip = address.getHostAddress();
        for (Entry e : ENTRIES) {
            if (ip.startsWith(e.prefix)) return e;
        }
        return NEW_YORK;
    }

    public static void main(String[] args) throws IOException {
        IpLocationServer s = new IpLocationServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        String url = s.start();
        System.out.println("IP-location stand-in at " + url + " (-Dwelrovan.iplocation.url=" + url + ")");
    }
}
