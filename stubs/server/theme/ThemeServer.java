// Stand-in for the theme store server (not served here): a small HTTP server on the JDK's
// com.sun.net.httpserver that serves the catalogue (masters, paged and filtered items, trending)
// and the theme/wallpaper files of a folder, in the JSON that dytheme.api.ApiService reads.
//
// Folder layout (laid down by the caller, or by layDownSample):
//   themes/<name>/theme.json       {"id":1,"name":"Aurora","creator":"..","tags":["dark"],"colors":["blue"],
//                                   "categories":["nature"],"pro":false,"version":1,"timestamp":"2025-01-01T00:00:00Z"}
//   themes/<name>/...               the theme's files; GET files/themes/<name>.zip zips this folder
//   wallpapers/<name>/wallpaper.json and wallpapers/<name>/wallpaper.jpg
// Tag, colour and category ids are given in name order over all items of a kind.
package server.theme;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Every request reloads the kind's json files from disk, so items added to the folder show up
 * without a restart. The tag, colour and category ids are rebuilt each time, so a new name can
 * shift the ids of the names after it in order. GET paths are matched after the leading slash is
 * dropped. Any POST body is read, dropped and answered {"ok":true}, and any exception becomes a
 * 500 whose body is the exception text.
 */
public class ThemeServer {

    private final File folder;
    private final int pageSize;
    private HttpServer server;

    public ThemeServer(File folder, int pageSize) {
        this.folder = folder;
        this.pageSize = pageSize;
    }

    /** Starts on localhost; port 0 picks a free one. Returns the base URL, e.g. http://localhost:8123/ */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/", "");
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                ex.getRequestBody().readAllBytes();
                send(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = q.getOrDefault("type", "Theme");
            switch (path) {
                case "masters":
                    sendJson(ex, masters(type));
                    return;
                case "items":
                    sendJson(ex, items(type, q));
                    return;
                case "trending":
                    sendJson(ex, trending(type));
                    return;
                default:
                    if (path.startsWith("files/")) {
                        byte[] data = file(path.substring("files/".length()));
                        if (data != null) {
                            send(ex, 200, "application/octet-stream", data);
                            return;
                        }
                    }
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- catalogue ----

    private File kindDir(String type) {
        return new File(folder, "Wallpaper".equals(type) ? "wallpapers" : "themes");
    }

    /** Items of a kind from their json files, oldest first. */
    private List<JsonObject> load(String type) throws IOException {
        boolean wall = "Wallpaper".equals(type);
        List<JsonObject> list = new ArrayList<>();
        File[] dirs = kindDir(type).listFiles(File::isDirectory);
        if (dirs == null) return list;
        for (File dir : dirs) {
            File info = new File(dir, wall ? "wallpaper.json" : "theme.json");
            if (!info.isFile()) continue;
            JsonObject o = JsonParser.parseString(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!o.has("name")) o.addProperty("name", dir.getName());
            o.addProperty("dir", dir.getName());
            if (!o.has("timestamp")) o.addProperty("timestamp", iso(info.lastModified()));
            if (!o.has("updated_at")) o.addProperty("updated_at", o.get("timestamp").getAsString());
            if (!o.has("uuid")) o.addProperty("uuid", type.toLowerCase(Locale.US) + "-" + dir.getName());
            list.add(o);
        }
        list.sort((a, b) -> a.get("timestamp").getAsString().compareTo(b.get("timestamp").getAsString()));
        return list;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key)) o.getAsJsonArray(key).forEach(e -> out.add(e.getAsString()));
        return out;
    }

    /** name -> id, in name order, over all items. */
    private static Map<String, Integer> ids(List<JsonObject> items, String key) {
        TreeSet<String> names = new TreeSet<>();
        for (JsonObject o : items) names.addAll(strings(o, key));
        Map<String, Integer> map = new LinkedHashMap<>();
        int i = 1;
        for (String n : names) map.put(n, i++);
        return map;
    }

    private static String latest(List<JsonObject> items) {
        String max = iso(0);
        for (JsonObject o : items) {
            String t = o.get("updated_at").getAsString();
            if (t.compareTo(max) > 0) max = t;
        }
        return max;
    }

    private JsonObject masters(String type) throws IOException {
        List<JsonObject> items = load(type);
        String updated = latest(items);
        JsonObject out = new JsonObject();
        for (String key : new String[]{"tags", "colors", "categories"}) {
            JsonArray arr = new JsonArray();
            for (Map.Entry<String, Integer> e : ids(items, key).entrySet()) {
                JsonObject m = new JsonObject();
                m.addProperty("id", e.getValue());
                m.addProperty("name", e.getKey());
                int count = 0;
                for (JsonObject o : items) if (strings(o, key).contains(e.getKey())) count++;
                m.addProperty("count", count);
                if (key.equals("colors")) m.addProperty("code", e.getKey());
                if (key.equals("categories")) m.addProperty("thumb", "");
                m.addProperty("updated_at", updated);
                arr.add(m);
            }
            out.add(key, arr);
        }
        out.addProperty("storage_url", baseUrl() + "files/");
        out.addProperty("last_update", updated);
        return out;
    }

    private JsonObject items(String type, Map<String, String> q) throws IOException {
        boolean wall = "Wallpaper".equals(type);
        List<JsonObject> all = load(type);
        Map<String, Map<String, Integer>> idMaps = new TreeMap<>();
        for (String key : new String[]{"tags", "colors", "categories"}) idMaps.put(key, ids(all, key));
        List<JsonObject> matched = new ArrayList<>();
        for (JsonObject o : all) {
            if (!matches(o, "tags", q.get("tag"), idMaps)) continue;
            if (!matches(o, "colors", q.get("color"), idMaps)) continue;
            if (!matches(o, "categories", q.get("category"), idMaps)) continue;
            if (q.containsKey("creator") && !q.get("creator").equals(str(o, "creator"))) continue;
            if (q.containsKey("uuid") && !q.get("uuid").equals(str(o, "uuid"))) continue;
            if (q.containsKey("q")) {
                String text = (str(o, "name") + " " + str(o, "creator") + " " + String.join(" ", strings(o, "tags"))).toLowerCase(Locale.US);
                if (!text.contains(q.get("q").toLowerCase(Locale.US))) continue;
            }
            matched.add(o);
        }
        Collections.reverse(matched); // newest first
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int pages = (matched.size() + pageSize - 1) / pageSize;
        JsonArray arr = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(matched.size(), page * pageSize); i++) {
            arr.add(toItem(matched.get(i), wall, idMaps));
        }
        JsonObject out = new JsonObject();
        out.add("items", arr);
        out.addProperty("total_pages", pages);
        out.addProperty("page", page);
        return out;
    }

    private static boolean matches(JsonObject o, String key, String id, Map<String, Map<String, Integer>> idMaps) {
        if (id == null) return true;
        for (String n : strings(o, key)) {
            if (id.equals(String.valueOf(idMaps.get(key).get(n)))) return true;
        }
        return false;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private JsonObject toItem(JsonObject o, boolean wall, Map<String, Map<String, Integer>> idMaps) {
        String dir = str(o, "dir");
        JsonObject item = o.deepCopy();
        item.remove("dir");
        for (String key : new String[]{"tags", "colors", "categories"}) {
            JsonArray arr = new JsonArray();
            for (String n : strings(o, key)) {
                JsonObject m = new JsonObject();
                m.addProperty("id", idMaps.get(key).get(n));
                m.addProperty("name", n);
                arr.add(m);
            }
            item.add(key, arr);
        }
        if (wall) {
            item.addProperty("file", "wallpapers/" + dir + "/wallpaper.jpg");
            item.addProperty("thumb", "wallpapers/" + dir + "/wallpaper.jpg");
        } else {
            item.addProperty("file", "themes/" + dir + ".zip");
            item.addProperty("thumb", "themes/" + dir + "/wallpaper_thumb.jpg");
            JsonArray screens = new JsonArray();
            File[] files = new File(new File(new File(folder, "themes"), dir), "preview").listFiles();
            if (files != null) {
                List<String> names = new ArrayList<>();
                for (File f : files) if (f.getName().startsWith("screen")) names.add(f.getName());
                Collections.sort(names);
                for (String n : names) screens.add("themes/" + dir + "/preview/" + n);
            }
            item.add("screens", screens);
        }
        if (!item.has("package_name")) item.addProperty("package_name", "com.welrovan.smart.theme." + dir.toLowerCase(Locale.US));
        return item;
    }

    private JsonArray trending(String type) throws IOException {
        JsonArray tags = masters(type).getAsJsonArray("tags");
        List<JsonObject> list = new ArrayList<>();
        tags.forEach(e -> list.add(e.getAsJsonObject()));
        list.sort((a, b) -> b.get("count").getAsInt() - a.get("count").getAsInt());
        JsonArray out = new JsonArray();
        for (JsonObject t : list) {
            JsonObject o = new JsonObject();
            o.addProperty("name", t.get("name").getAsString());
            o.addProperty("count", t.get("count").getAsInt());
            out.add(o);
        }
        return out;
    }

    // ---- files ----

    /** themes/<name>.zip is the zipped theme folder; other paths are files under the folder. */
    private byte[] file(String rel) throws IOException {
        if (rel.contains("..")) return null;
        if (rel.startsWith("themes/") && rel.endsWith(".zip") && rel.indexOf('/', 7) < 0) {
            File dir = new File(new File(folder, "themes"), rel.substring(7, rel.length() - 4));
            return dir.isDirectory() ? zip(dir) : null;
        }
        File f = new File(folder, rel);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
                zip.closeEntry();
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    // ---- http helpers ----

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            map.put(k, v);
        }
        return map;
    }

    private static void sendJson(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
        ex.sendResponseHeaders(code, head ? -1 : data.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    static String iso(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(millis));
    }

    // ---- sample content ----

    /** Lays down three themes and two wallpapers, with plain one-colour pictures. */
    public static void layDownSample(File folder) throws IOException {
        sampleTheme(folder, 1, "Aurora", "Lumen", new String[]{"dark", "neon"}, "blue", "nature", "2025-01-01T00:00:00Z", new Color(30, 60, 160));
        sampleTheme(folder, 2, "Sunrise", "Dawn", new String[]{"light", "warm"}, "orange", "nature", "2025-01-02T00:00:00Z", new Color(240, 150, 40));
        sampleTheme(folder, 3, "Midnight", "Lumen", new String[]{"dark", "minimal"}, "black", "abstract", "2025-01-03T00:00:00Z", new Color(15, 15, 25));
        sampleWallpaper(folder, 101, "Forest", "Dawn", new String[]{"green", "nature"}, "2025-01-04T00:00:00Z", new Color(30, 120, 50));
        sampleWallpaper(folder, 102, "Ocean", "Lumen", new String[]{"blue", "water"}, "2025-01-05T00:00:00Z", new Color(20, 90, 170));
    }

    private static void sampleTheme(File folder, int id, String name, String creator, String[] tags, String color,
                                    String category, String time, Color fill) throws IOException {
        File dir = new File(new File(folder, "themes"), name);
        new File(dir, "preview").mkdirs();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("creator", creator);
        JsonArray t = new JsonArray();
        for (String s : tags) t.add(s);
        o.add("tags", t);
        JsonArray c = new JsonArray();
        c.add(color);
        o.add("colors", c);
        JsonArray k = new JsonArray();
        k.add(category);
        o.add("categories", k);
        o.addProperty("pro", false);
        o.addProperty("version", 1);
        o.addProperty("timestamp", time);
        Files.write(new File(dir, "theme.json").toPath(), new Gson().toJson(o).getBytes(StandardCharsets.UTF_8));
        picture(new File(dir, "wallpaper.jpg"), fill, 360, 640);
        picture(new File(dir, "wallpaper_thumb.jpg"), fill, 90, 160);
        picture(new File(new File(dir, "preview"), "screen1.jpg"), fill.brighter(), 180, 320);
    }

    private static void sampleWallpaper(File folder, int id, String name, String creator, String[] tags, String time,
                                        Color fill) throws IOException {
        File dir = new File(new File(folder, "wallpapers"), name);
        dir.mkdirs();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("creator", creator);
        JsonArray t = new JsonArray();
        for (String s : tags) t.add(s);
        o.add("tags", t);
        o.addProperty("timestamp", time);
        Files.write(new File(dir, "wallpaper.json").toPath(), new Gson().toJson(o).getBytes(StandardCharsets.UTF_8));
        picture(new File(dir, "wallpaper.jpg"), fill, 360, 640);
    }

    private static void picture(File file, Color fill, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(img, "jpg", file);
    }

    /** java server.theme.ThemeServer FOLDER [PORT] [--sample]: serves FOLDER until stopped. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "themes-server");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        if (args.length > 2 && "--sample".equals(args[2])) layDownSample(folder);
        ThemeServer s = new ThemeServer(folder, 10);
        System.out.println("Theme server at " + s.start(port) + " serving " + folder.getAbsolutePath());
    }
}
