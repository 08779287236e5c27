// Stands in for the web services the app calls: Giphy (search, ids, media, upload), Imgur upload, the video-link resolver and the Twitter OAuth 1.0a / REST API used by twitter4j.
package com.pelteto.gifmaker.webstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP server on 127.0.0.1 over a data folder:
 * <ul>
 * <li>gifs/NAME.gif: the Giphy catalogue. NAME is the id (no '-'); its words split on '_' are the tags.</li>
 * <li>videos.txt: lines "PAGE_ADDRESS QRES FILE", one per format; FILE lies in videos/.</li>
 * </ul>
 * Uploads (Giphy, Imgur, Twitter media) are kept in memory under the path that serves them back;
 * statuses are kept in memory and read back with GET /1.1/statuses/user_timeline.json.
 */
public class StubWebServer implements HttpHandler {

    private static final String ISO = "ISO-8859-1";
    private static StubWebServer running;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dir;
    private final String base;
    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    private final List<JSONObject> statuses = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    private StubWebServer(int port, File dir) throws IOException {
        this.dir = dir;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server (port 0 picks a free one) and returns its base URL, e.g. http://127.0.0.1:40123. */
    public static synchronized String start(int port, File dataDir) throws IOException {
        stop();
        running = new StubWebServer(port, dataDir);
        return running.base;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** Arguments: [port (default 8080)] [data folder (default .)]. */
    public static void main(String[] args) throws IOException {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "."));
        System.out.println("Stub web server at " + url);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("OAuth ")) {
                Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
                while (m.find()) p.put(m.group(1), URLDecoder.decode(m.group(2), ISO));
            }
            if (ex.getRequestMethod().equals("POST")) {
                String body = new String(readAll(ex.getRequestBody()), ISO);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
                if (type != null && type.startsWith("multipart/") && m.find()) parseMultipart(body, m.group(1), p);
                else parseForm(body, p);
                post(ex, path, p, auth);
            } else {
                get(ex, path, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void get(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        byte[] data = stored.get(path);
        String[] parts = path.split("/");
        if (data != null) {
            send(ex, 200, type(path), data);
        } else if (path.equals("/v1/gifs/trending") || path.equals("/v1/gifs/search") || path.equals("/v1/gifs")) {
            // Only the presence of api_key is checked, so any value is accepted, where Giphy
            // rejects a key it does not know.
            if (!p.containsKey("api_key")) {
                json(ex, 401, new JSONObject().put("meta", new JSONObject().put("status", 401).put("msg", "No API key found in request.")));
                return;
            }
            List<String> found = new ArrayList<>();
            if (path.endsWith("/gifs")) {
                for (String id : text(p, "ids").split(",")) if (gifBytes(id.trim()) != null) found.add(id.trim());
            } else {
                found = catalogue(path.endsWith("/search") ? text(p, "q") : null);
            }
            int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
            int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 25;
            JSONArray list = new JSONArray();
            for (int i = offset; i < found.size() && i < offset + limit; i++) list.put(gifJson(found.get(i)));
            json(ex, 200, new JSONObject().put("data", list)
                    .put("pagination", new JSONObject().put("total_count", found.size()).put("count", list.length()).put("offset", offset))
                    .put("meta", new JSONObject().put("status", 200).put("msg", "OK")));
        } else if (parts.length == 4 && parts[1].equals("media") && gifBytes(parts[2]) != null) {
            byte[] gif = gifBytes(parts[2]);
            if (parts[3].equals("giphy.gif")) send(ex, 200, "image/gif", gif);
            else if (parts[3].equals("giphy_s.gif")) send(ex, 200, "image/gif", still(gif));
            else send(ex, 404, "text/plain", new byte[0]);
        } else if (parts.length == 3 && parts[1].equals("gifs") && gifBytes(parts[2]) != null) {
            send(ex, 200, "text/html", ("<html><body><img src=\"/media/" + parts[2] + "/giphy.gif\"></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (parts.length == 3 && parts[1].equals("videos") && new File(dir, "videos/" + parts[2]).isFile()) {
            File file = new File(dir, "videos/" + parts[2]);
            ex.getResponseHeaders().set("Content-Type", type(file.getName()));
            ex.sendResponseHeaders(200, file.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
            // No sign-in or consent page is shown: any known request token is approved at once
            // with a fresh verifier, where Twitter first has the user sign in and allow the app.
            String[] token = requestTokens.get(text(p, "oauth_token"));
            if (token == null) {
                send(ex, 404, "text/plain", "Unknown request token".getBytes(StandardCharsets.UTF_8));
                return;
            }
            token[2] = UUID.randomUUID().toString().replace("-", "");
            String callback = token[1];
            if (callback.isEmpty() || callback.equals("oob")) {
                send(ex, 200, "text/html", ("<html><body>PIN: <code>" + token[2] + "</code></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + text(p, "oauth_token") + "&oauth_verifier=" + token[2]);
                send(ex, 302, "text/plain", new byte[0]);
            }
        } else if (path.equals("/1.1/account/verify_credentials.json")) {
            if (signed(ex, p)) json(ex, 200, user());
        } else if (path.equals("/1.1/statuses/user_timeline.json")) {
            JSONArray list = new JSONArray();
            synchronized (statuses) {
                for (int i = statuses.size() - 1; i >= 0; i--) list.put(statuses.get(i));
            }
            json(ex, 200, list);
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void post(HttpExchange ex, String path, Map<String, String> p, String auth) throws Exception {
        if (path.equals("/v1/gifs")) {
            // Giphy upload: multipart "file" and "api_key"
            if (!p.containsKey("api_key") || !p.containsKey("file")) {
                json(ex, 400, new JSONObject().put("meta", new JSONObject().put("status", 400).put("msg", "Missing api_key or file")));
                return;
            }
            String id = Long.toString(ids.incrementAndGet(), 36);
            stored.put("/media/" + id + "/giphy.gif", p.get("file").getBytes(ISO));
            json(ex, 200, new JSONObject().put("data", new JSONObject().put("id", id))
                    .put("meta", new JSONObject().put("status", 200).put("msg", "OK")));
        } else if (path.equals("/3/image") || path.equals("/3/upload")) {
            // Imgur upload: header "Authorization: Client-ID ..." and multipart "image"
            if (auth == null || !p.containsKey("image")) {
                json(ex, 400, new JSONObject().put("data", new JSONObject().put("error", "No image data was sent to the upload api"))
                        .put("success", false).put("status", 400));
                return;
            }
            byte[] image = p.get("image").getBytes(ISO);
            String id = Long.toString(ids.incrementAndGet(), 36);
            String link = base + "/imgur/" + id + "." + ext(image);
            stored.put(link.substring(base.length()), image);
            json(ex, 200, new JSONObject().put("data", new JSONObject().put("id", id).put("link", link)
                    .put("type", type(link)).put("size", image.length)).put("success", true).put("status", 200));
        } else if (path.equals("/getvideo")) {
            // Video-link resolver: form field "url" names the page; answers the formats listed in videos.txt
            JSONArray formats = new JSONArray();
            File index = new File(dir, "videos.txt");
            if (index.isFile()) {
                for (String line : Files.readAllLines(index.toPath(), StandardCharsets.UTF_8)) {
                    String[] cols = line.trim().split("\\s+");
                    if (cols.length == 3 && cols[0].equals(text(p, "url").trim())) {
                        formats.put(new JSONObject().put("qres", cols[1]).put("url", base + "/videos/" + cols[2]));
                    }
                }
            }
            if (formats.length() == 0) json(ex, 404, new JSONObject().put("status", "error").put("message", "unsupported link"));
            else json(ex, 200, new JSONObject().put("status", "ok").put("output", new JSONObject().put("format", formats)));
        } else if (path.startsWith("/oauth/") && !p.containsKey("oauth_consumer_key")) {
            send(ex, 401, "text/plain", "Missing consumer key".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/oauth/request_token")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            String secret = UUID.randomUUID().toString().replace("-", "");
            requestTokens.put(token, new String[]{secret, p.containsKey("oauth_callback") ? text(p, "oauth_callback") : "", null});
            sendForm(ex, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/access_token")) {
            String[] token = requestTokens.get(text(p, "oauth_token"));
            if (token == null || token[2] == null || !token[2].equals(text(p, "oauth_verifier"))) {
                send(ex, 401, "text/plain", "Invalid request token or verifier".getBytes(StandardCharsets.UTF_8));
                return;
            }
            requestTokens.remove(text(p, "oauth_token"));
            // Every sign-in yields the same user, id 1 named user, while Twitter returns the
            // account that approved the token.
            sendForm(ex, "oauth_token=1-" + UUID.randomUUID().toString().replace("-", "") + "&oauth_token_secret="
                    + UUID.randomUUID().toString().replace("-", "") + "&user_id=1&screen_name=user");
        } else if (path.equals("/1.1/media/upload.json")) {
            if (!signed(ex, p)) return;
            // Only a field named media is read; a base64 media_data field, which Twitter also
            // accepts, is ignored and the upload is stored as zero bytes.
            byte[] media = p.containsKey("media") ? p.get("media").getBytes(ISO) : new byte[0];
            long id = ids.incrementAndGet();
            stored.put("/twitter/media/" + id + "." + ext(media), media);
            json(ex, 200, new JSONObject().put("media_id", id).put("media_id_string", String.valueOf(id))
                    .put("size", media.length).put("expires_after_secs", 86400));
        } else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
            if (!signed(ex, p)) return;
            String text = text(p, "status");
            JSONArray media = new JSONArray();
            List<String> mediaIds = new ArrayList<>(Arrays.asList(text(p, "media_ids").split(",")));
            if (p.containsKey("media[]")) {
                byte[] bytes = p.get("media[]").getBytes(ISO);
                long id = ids.incrementAndGet();
                stored.put("/twitter/media/" + id + "." + ext(bytes), bytes);
                mediaIds.add(String.valueOf(id));
            }
            for (String id : mediaIds) {
                for (String key : stored.keySet()) {
                    if (!id.isEmpty() && key.startsWith("/twitter/media/" + id + ".")) {
                        // The tweet text gets no media link, so the indices mark an empty range at
                        // its end, where Twitter appends a t.co link and the indices span it.
                        media.put(new JSONObject().put("id", Long.parseLong(id)).put("id_str", id).put("type", "photo")
                                .put("media_url", base + key).put("media_url_https", base + key).put("url", base + key)
                                .put("display_url", base + key).put("expanded_url", base + key).put("sizes", new JSONObject())
                                .put("indices", new JSONArray().put(text.length()).put(text.length())));
                    }
                }
            }
            long id = ids.incrementAndGet();
            JSONObject status = new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text)
                    .put("created_at", twitterDate(new Date())).put("source", "web").put("user", user())
                    .put("entities", new JSONObject().put("media", media));
            statuses.add(status);
            json(ex, 200, status);
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Twitter calls need an OAuth header with consumer key, token and signature (the signature is not checked). */
    private boolean signed(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
        // The token is not checked either: any value passes, even one this server never issued,
        // where Twitter rejects it.
        if (p.containsKey("oauth_consumer_key") && p.containsKey("oauth_token") && p.containsKey("oauth_signature")) return true;
        json(ex, 401, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", 215).put("message", "Bad Authentication data."))));
        return false;
    }

    private JSONObject user() throws JSONException {
        return new JSONObject().put("id", 1).put("id_str", "1").put("name", "User").put("screen_name", "user")
                .put("created_at", twitterDate(new Date(0)));
    }

    private static String twitterDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Catalogue ids, newest file first; with a query, only GIFs sharing a tag with it, most shared tags first. */
    private List<String> catalogue(String query) {
        File[] files = new File(dir, "gifs").listFiles();
        List<File> gifs = new ArrayList<>();
        if (files != null) for (File f : files) if (f.getName().toLowerCase(Locale.US).endsWith(".gif")) gifs.add(f);
        Collections.sort(gifs, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : a.getName().compareTo(b.getName()));
        final Map<String, Integer> score = new HashMap<>();
        List<String> result = new ArrayList<>();
        for (File f : gifs) {
            String id = f.getName().substring(0, f.getName().length() - 4);
            int hits = 0;
            if (query != null) {
                List<String> tags = Arrays.asList(id.toLowerCase(Locale.US).split("_"));
                for (String word : query.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) if (tags.contains(word)) hits++;
                if (hits == 0) continue;
            }
            score.put(id, hits);
            result.add(id);
        }
        Collections.sort(result, (a, b) -> score.get(b) - score.get(a));
        return result;
    }

    private byte[] gifBytes(String id) throws IOException {
        byte[] upload = stored.get("/media/" + id + "/giphy.gif");
        File file = new File(dir, "gifs/" + id + ".gif");
        if (upload != null || id.isEmpty() || !file.isFile()) return upload;
        return Files.readAllBytes(file.toPath());
    }

    private JSONObject gifJson(String id) throws JSONException {
        String media = base + "/media/" + id + "/";
        JSONObject images = new JSONObject();
        for (String size : new String[]{"original", "fixed_width", "fixed_height", "downsized"}) {
            images.put(size, new JSONObject().put("url", media + "giphy.gif"));
        }
        for (String size : new String[]{"original_still", "fixed_width_still", "fixed_width_small_still", "fixed_height_still"}) {
            images.put(size, new JSONObject().put("url", media + "giphy_s.gif"));
        }
        // Each rendition carries only a url, while Giphy's renditions also give width, height,
        // size and other formats, and its GIF objects carry more fields than these.
        return new JSONObject().put("type", "gif").put("id", id).put("url", base + "/gifs/" + id)
                .put("title", id.replace('_', ' ')).put("images", images);
    }

    /** First frame of a GIF, as a GIF. */
    private static byte[] still(byte[] gif) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(gif));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (image != null) ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    private static String ext(byte[] b) {
        String head = new String(b, 0, Math.min(b.length, 12), StandardCharsets.ISO_8859_1);
        if (head.startsWith("GIF8")) return "gif";
        if (head.startsWith("\u0089PNG")) return "png";
        if (head.startsWith("\u00ff\u00d8")) return "jpg";
        if (head.startsWith("ftyp", 4)) return "mp4";
        return "bin";
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (ext.equals("gif") || ext.equals("png")) return "image/" + ext;
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        if (ext.equals("mp4") || ext.equals("webm")) return "video/" + ext;
        if (ext.equals("3gp")) return "video/3gpp";
        return "application/octet-stream";
    }

    /** Values are kept as ISO-8859-1 strings of the raw bytes; text() reads them as UTF-8. */
    private static String text(Map<String, String> p, String name) throws IOException {
        String value = p.get(name);
        return value == null ? "" : new String(value.getBytes(ISO), StandardCharsets.UTF_8);
    }

    private static void parseForm(String form, Map<String, String> p) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), ISO), URLDecoder.decode(pair.substring(eq + 1), ISO));
        }
    }

    private static void parseMultipart(String body, String boundary, Map<String, String> p) {
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (!m.find()) continue;
            String value = part.substring(head + 4);
            p.put(m.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void sendForm(HttpExchange ex, String form) throws IOException {
        send(ex, 200, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int code, Object json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
