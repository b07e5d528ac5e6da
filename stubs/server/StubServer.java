/*
 * Stub server standing in for the app's hosts (store CDN, book CDN, promo CDN, articles API),
 * JDK only. Each host is served under its own path prefix: http://127.0.0.1:PORT/<host>/<path>.
 * Files under <data>/<host>/ are served as they are; books are zipped from <data>/books/<id>/;
 * any .png is a plain placeholder; the articles API answers from <data>/articles.json.
 * Run: java stubs/server/StubServer.java [port] [data folder]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class StubServer {
    private final Path data;
    /** Times each article was opened or liked, by "opened:<id>" and "liked:<id>". */
    public final Map<String, Integer> counts = new ConcurrentHashMap<>();
    /** Request bodies of the articles API, newest last. */
    public final List<String> posts = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Paths asked for, oldest first. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private HttpServer server;

    public StubServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        new StubServer(data).start(port);
        System.out.println("stub server on http://127.0.0.1:" + port);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher book = Pattern.compile("/books-cdn\\.example/books/store/tamil/(\\d+)\\.zip").matcher(path);
        Path file = data.resolve(path.substring(1)).normalize();
        if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", placeholder(path.hashCode()));
        } else if (book.matches()) {
            Path folder = data.resolve("books").resolve(book.group(1));
            if (Files.isDirectory(folder)) send(exchange, 200, "application/zip", zip(folder));
            else send(exchange, 404, "text/plain", new byte[0]);
        } else if (path.contains("/articles/")) {
            posts.add(body);
            String answer = new Articles(Files.readString(data.resolve("articles.json"))).answer(path, body, counts);
            if (answer == null) send(exchange, 404, "text/plain", new byte[0]);
            else send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        } else if (file.startsWith(data) && Files.isRegularFile(file)) {
            String type = path.endsWith(".json") ? "application/json" : path.endsWith(".html") ? "text/html" : "text/plain";
            send(exchange, 200, type + "; charset=utf-8", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A solid square whose colour follows the seed. */
    private static byte[] placeholder(int seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((seed & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The articles API over the articles, tags, categories and authors of articles.json. */
    static final class Articles {
        private final Map<String, Object> data;

        @SuppressWarnings("unchecked")
        Articles(String json) {
            data = (Map<String, Object>) new Json(json).value();
        }

        @SuppressWarnings("unchecked")
        private List<Map<String, Object>> list(String key) {
            return (List<Map<String, Object>>) data.get(key);
        }

        private static int id(Map<String, Object> item) {
            return ((Number) item.get("id")).intValue();
        }

        private static Map<String, Object> pick(Map<String, Object> from, Object... keysAndValues) {
            Map<String, Object> map = new java.util.LinkedHashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object value = keysAndValues[i + 1];
                map.put((String) keysAndValues[i], value instanceof String && from != null && from.containsKey(value) ? from.get(value) : value);
            }
            return map;
        }

        private Map<String, Object> row(Map<String, Object> a) {
            return pick(a, "id", "id", "title", "title", "short_desc", "short_desc", "thumbnail_url", "thumb_" + id(a) + ".png");
        }

        @SuppressWarnings("unchecked")
        String answer(String path, String body, Map<String, Integer> counts) {
            Map<String, Object> request = body.isBlank() ? Map.of() : (Map<String, Object>) new Json(body).value();
            List<Map<String, Object>> articles = list("articles");
            if (path.endsWith("/articles/home")) return Json.write(Map.of("home", home(articles)));
            int requested = request.get("id") instanceof Number ? ((Number) request.get("id")).intValue() : -1;
            Map<String, Object> article = articles.stream().filter(a -> id(a) == requested).findFirst().orElse(null);
            if (path.endsWith("/articles/opened") || path.endsWith("/articles/liked")) {
                String key = path.substring(path.lastIndexOf('/') + 1) + ":" + requested;
                return Json.write(Map.of("id", requested, "count", counts.merge(key, 1, Integer::sum)));
            }
            if (path.endsWith("/articles/get")) return article == null ? null : Json.write(Map.of("article", full(article, articles)));
            if (!path.endsWith("/articles/list")) return null;
            Map<String, Object> paging = (Map<String, Object>) request.getOrDefault("paging", Map.of());
            Map<String, Object> filter = (Map<String, Object>) request.getOrDefault("filter", Map.of());
            List<Map<String, Object>> found = articles.stream().filter(a -> matches(a, filter)).collect(Collectors.toList());
            int offset = ((Number) paging.getOrDefault("offset", 0)).intValue();
            int limit = ((Number) paging.getOrDefault("limit", 10)).intValue();
            List<Object> page = found.stream().skip(offset).limit(limit).map(this::row).collect(Collectors.toList());
            return Json.write(Map.of("articles", page, "total", found.size()));
        }

        @SuppressWarnings("unchecked")
        private static boolean matches(Map<String, Object> a, Map<String, Object> filter) {
            if (filter.containsKey("tag_id")) {
                return ((List<Object>) a.get("tag_ids")).stream().anyMatch(((List<Object>) filter.get("tag_id"))::contains);
            }
            if (filter.containsKey("category_id")) return ((List<Object>) filter.get("category_id")).contains(a.get("category_id"));
            if (filter.containsKey("author_id")) return filter.get("author_id").equals(a.get("author_id"));
            if (filter.containsKey("search")) {
                String word = String.valueOf(filter.get("search"));
                return String.valueOf(a.get("title")).contains(word) || String.valueOf(a.get("short_desc")).contains(word);
            }
            return true;
        }

        private List<Object> home(List<Map<String, Object>> articles) {
            List<Object> home = new ArrayList<>();
            home.add(pick(articles.get(0), "type", 1, "id", "id", "title", "title"));
            home.add(pick(articles.get(1), "type", 3, "id", "id", "title", "title", "short_desc", "short_desc", "image_url", "banner_" + id(articles.get(1)) + ".png"));
            home.add(pick(articles.get(2), "type", 2, "id", "id", "title", "title", "short_desc", "short_desc"));
            home.add(pick(articles.get(3), "type", 4, "id", "id", "title", "title", "short_desc", "short_desc", "image_url", "thumb_" + id(articles.get(3)) + ".png"));
            home.add(Map.of("type", 5, "articles", articles.subList(4, 8).stream().map(this::row).collect(Collectors.toList())));
            for (Map<String, Object> tag : list("tags")) home.add(pick(tag, "type", 6, "id", "id", "title", "title"));
            for (Object keyword : (List<?>) data.get("keywords")) home.add(Map.of("type", 8, "keyword", keyword, "title", keyword));
            List<Map<String, Object>> categories = list("categories");
            home.add(pick(categories.get(0), "type", 7, "id", "id", "title", "title"));
            home.add(Map.of("type", 13, "id_1", id(categories.get(0)), "id_2", id(categories.get(1)), "id_3", id(categories.get(2)), "id_4", id(categories.get(3))));
            home.add(pick(categories.get(1), "type", 14, "id", "id", "title", "title", "image_url", "category_" + id(categories.get(1)) + ".png"));
            home.add(pick(articles.get(8), "type", 12, "id", "id", "title", "title", "short_desc", "short_desc", "image_url", "banner_" + id(articles.get(8)) + ".png"));
            return home;
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> full(Map<String, Object> a, List<Map<String, Object>> articles) {
            List<Object> tagIds = (List<Object>) a.get("tag_ids");
            List<Object> tagNames = tagIds.stream().map(tagId -> list("tags").stream().filter(t -> tagId.equals(t.get("id"))).findFirst().get().get("title"))
                    .collect(Collectors.toList());
            String author = list("authors").stream().filter(x -> x.get("id").equals(a.get("author_id"))).map(x -> (String) x.get("name")).findFirst().orElse("");
            List<Object> content = new ArrayList<>();
            content.add(Map.of("title", a.get("title")));
            content.add(Map.of("author_name", author));
            content.add(Map.of("sub_title", a.get("sub_title")));
            for (Object para : (List<Object>) a.get("paras")) content.add(Map.of("para", para));
            content.add(Map.of("quote", a.get("quote")));
            content.add(Map.of("img_url", "image_" + id(a) + ".png", "img_desc", a.get("sub_title")));
            content.add(Map.of("tag_names", tagNames));
            content.add(Map.of("relevance", articles.stream().filter(o -> o != a && o.get("category_id").equals(a.get("category_id")))
                    .map(o -> pick(o, "id", "id", "title", "title", "thumbnail_url", id(o) % 2 == 0 ? "thumb_" + id(o) + ".png" : "", "date_of_publish", "createdAt"))
                    .collect(Collectors.toList())));
            Map<String, Object> full = row(a);
            full.putAll(pick(a, "banner_url", "banner_" + id(a) + ".png", "createdAt", "createdAt", "author_id", "author_id", "tag_ids", "tag_ids"));
            full.put("content", content);
            return full;
        }
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new java.util.LinkedHashMap<>();
                at++;
                for (skip(); text.charAt(at) != '}'; skip()) {
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    map.put(key, value());
                    skip();
                    if (text.charAt(at) == ',') at++;
                }
                at++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                for (skip(); text.charAt(at) != ']'; skip()) {
                    list.add(value());
                    skip();
                    if (text.charAt(at) == ',') at++;
                }
                at++;
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        char e = text.charAt(++at);
                        if (e == 'u') {
                            out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16));
                            at += 4;
                        } else out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                    } else out.append(ch);
                }
                at++;
                return out.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Integer.valueOf(word);
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        static String write(Object value) {
            if (value instanceof Map) {
                return ((Map<?, ?>) value).entrySet().stream().map(e -> write(e.getKey()) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            }
            if (value instanceof List) return ((List<?>) value).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            if (value instanceof String) {
                return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            }
            return String.valueOf(value);
        }
    }
}
