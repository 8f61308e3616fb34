// Stand-in for the weather server (OpenWeatherMap-style current weather, not served here) and
// for the weather key server: a small local HTTP server (JDK com.sun.net.httpserver) answering
// from the table of places below. GET /weather?lat=&lon=&units=&appid= gives the weather of the
// place nearest to the coordinates asked; GET /key hands out the next replacement key.
// Keys are not checked, except that a key marked revoked (revokeKey) is answered with 401.
// Run: java server.WeatherServer [port], then point the app at it with the system properties
// welrovan.weather.url and welrovan.weatherkey.url (both http://localhost:PORT/).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each /weather request is counted, refused with 401 unless appid is non-empty and not revoked,
 * parsed for lat and lon, and answered with the weather of the nearest place in the table,
 * converted to the asked units. Each /key request is counted and gets the next numbered key, and
 * the two counters can be read back.
 */
public class WeatherServer {

    /** One place of the local data: its weather in metric units. */
    static final class Place {
        final String name, country;
        final double lat, lon, tempC, feelsC, windMs;
        final int humidity, pressure, conditionId;
        final String main, description, icon;

        Place(String name, String country, double lat, double lon, double tempC, double feelsC,
              int humidity, int pressure, double windMs, int conditionId, String main,
              String description, String icon) {
            this.name = name;
            this.country = country;
            this.lat = lat;
            this.lon = lon;
            this.tempC = tempC;
            this.feelsC = feelsC;
            this.humidity = humidity;
            this.pressure = pressure;
            this.windMs = windMs;
            this.conditionId = conditionId;
            this.main = main;
            this.description = description;
            this.icon = icon;
        }
    }

    static final Place[] PLACES = {
            new Place("London", "GB", 51.5072, -0.1276, 11.0, 9.5, 81, 1012, 4.6, 500, "Rain", "light rain", "10d"),
            new Place("New York", "US", 40.7128, -74.0060, 18.0, 17.2, 60, 1018, 3.1, 800, "Clear", "clear sky", "01d"),
            new Place("San Francisco", "US", 37.7749, -122.4194, 16.0, 15.1, 72, 1015, 5.7, 701, "Mist", "mist", "50d"),
            new Place("Mumbai", "IN", 19.0760, 72.8777, 31.0, 36.4, 74, 1008, 4.1, 802, "Clouds", "scattered clouds", "03d"),
            new Place("Tokyo", "JP", 35.6762, 139.6503, 21.0, 20.8, 58, 1020, 2.6, 801, "Clouds", "few clouds", "02d"),
            new Place("Sydney", "AU", -33.8688, 151.2093, 24.0, 24.3, 55, 1016, 6.2, 800, "Clear", "clear sky", "01d"),
            new Place("Sao Paulo", "BR", -23.5558, -46.6396, 26.0, 26.9, 66, 1013, 2.1, 803, "Clouds", "broken clouds", "04d"),
            new Place("Cairo", "EG", 30.0444, 31.2357, 33.0, 31.6, 22, 1010, 4.0, 800, "Clear", "clear sky", "01d"),
            new Place("Reykjavik", "IS", 64.1466, -21.9426, 3.0, -1.8, 86, 998, 9.3, 600, "Snow", "light snow", "13d"),
    };

    private final int port;
    private HttpServer server;
    private final Set<String> revokedKeys = ConcurrentHashMap.newKeySet();
    private final AtomicInteger weatherRequests = new AtomicInteger();
    private final AtomicInteger keyRequests = new AtomicInteger();
    private final AtomicInteger nextKey = new AtomicInteger(1);

    /** port 0 picks a free port. */
    public WeatherServer(int port) {
        this.port = port;
    }

    public WeatherServer() {
        this(0);
    }

    /** Starts answering; returns the base URL (http://localhost:PORT/). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/weather", this::handleWeather);
        server.createContext("/key", this::handleKey);
        server.start();
        return getUrl();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Requests with this key are answered with 401 from now on. */
    public void revokeKey(String key) {
        revokedKeys.add(key);
    }

    public int getWeatherRequests() {
        return weatherRequests.get();
    }

    public int getKeyRequests() {
        return keyRequests.get();
    }

    private void handleWeather(HttpExchange exchange) throws IOException {
        weatherRequests.incrementAndGet();
        Map<String, String> q = query(exchange);
        String appid = q.get("appid");
        if (appid == null || appid.isEmpty() || revokedKeys.contains(appid)) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key\"}");
            return;
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lon = Double.parseDouble(q.get("lon"));
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"cod\":400,\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        // Unlike the real service, which reports the weather at the coordinates themselves, any
        // point gets one of nine fixed places while the asked coordinates are echoed back: lat
        // 48.85, lon 2.35 is about 340 km from London and much farther from the rest, so it is
        // answered as London.
        send(exchange, 200, weatherJson(nearest(lat, lon), lat, lon, q.get("units")));
    }

    private void handleKey(HttpExchange exchange) throws IOException {
        keyRequests.incrementAndGet();
        send(exchange, 200, "{\"key\":\"stand-in-key-" + nextKey.getAndIncrement() + "\"}");
    }

    static Place nearest(double lat, double lon) {
        Place best = PLACES[0];
        double bestDist = Double.MAX_VALUE;
        for (Place p : PLACES) {
            double d = distanceKm(lat, lon, p.lat, p.lon);
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    /** Great-circle distance (haversine). */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** imperial: °F and mph; metric: °C and m/s; otherwise kelvin and m/s. */
    static String weatherJson(Place p, double lat, double lon, String units) {
        String u = units == null ? "" : units.toLowerCase(Locale.ROOT);
        double temp, feels, wind;
        if (u.equals("imperial")) {
            temp = p.tempC * 9 / 5 + 32;
            feels = p.feelsC * 9 / 5 + 32;
            wind = p.windMs * 2.23694;
        } else if (u.equals("metric")) {
            temp = p.tempC;
            feels = p.feelsC;
            wind = p.windMs;
        } else {
            temp = p.tempC + 273.15;
            feels = p.feelsC + 273.15;
            wind = p.windMs;
        }
        // Whatever the place, timezone is always 0, wind direction is always 0, min and max are
        // the temperature minus and plus 2, and sunrise and sunset fall six hours either side of
        // now, where the real service reports the place's own values.
        long now = System.currentTimeMillis() / 1000L;
        return String.format(Locale.ROOT,
                "{\"coord\":{\"lat\":%.4f,\"lon\":%.4f},"
                        + "\"weather\":[{\"id\":%d,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"humidity\":%d,\"pressure\":%d},"
                        + "\"wind\":{\"speed\":%.2f,\"deg\":0},"
                        + "\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},"
                        + "\"dt\":%d,\"timezone\":0,\"name\":\"%s\",\"cod\":200}",
                lat, lon, p.conditionId, p.main, p.description, p.icon,
                temp, feels, temp - 2, temp + 2, p.humidity, p.pressure, wind,
                p.country, now - 6 * 3600, now + 6 * 3600, now, p.name);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        WeatherServer s = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        String url = s.start();
        System.out.println("Weather stand-in at " + url
                + " (-Dwelrovan.weather.url=" + url + " -Dwelrovan.weatherkey.url=" + url + ")");
    }
}
