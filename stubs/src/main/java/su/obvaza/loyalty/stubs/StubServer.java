package su.obvaza.loyalty.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Общая основа заглушек: HTTP-сервер JDK на 127.0.0.1, маршрутизация по методу и шаблону пути,
 * проверка Basic-авторизации, чтение/запись JSON (деревья Jackson), разбор параметров запроса,
 * настройки (loyalty.properties) и данные seed-файла (stubs-seed.json).
 */
public abstract class StubServer {

    public static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule());
    protected static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private static Properties settings;
    private static JsonNode seed;

    protected final Logger log = LoggerFactory.getLogger(getClass());
    private final String name;
    private final List<Route> routes = new ArrayList<>();
    /** Допустимые пары "логин:пароль"; пустой набор - сервер без авторизации. */
    private final Set<String> credentials = new HashSet<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService executor;
    private String prefix = "";

    protected StubServer(String name) {
        this.name = name;
    }

    // ---------------------------------------------------------------- запуск

    /** Запуск на портах из настроек. */
    public abstract void start() throws IOException;

    /** Поднимает сервер на каждом из портов (маршруты общие). */
    public synchronized void start(int... ports) throws IOException {
        executor = Executors.newCachedThreadPool();
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::dispatch);
            server.setExecutor(executor);
            server.start();
            servers.add(server);
            log.info("[{}] слушает 127.0.0.1:{}", name, port);
        }
    }

    public synchronized void stop() {
        servers.forEach(s -> s.stop(0));
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public String getName() {
        return name;
    }

    // ---------------------------------------------------------------- настройки и seed

    /**
     * Настройки: значения из seed-файла, поверх - loyalty.properties, если он есть в classpath,
     * поверх - системные свойства JVM с теми же ключами (-Dclient.port=...).
     */
    public static synchronized Properties settings() {
        if (settings == null) {
            Properties p = new Properties();
            seed().path("settings").fields().forEachRemaining(e -> p.setProperty(e.getKey(), e.getValue().asText()));
            try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream("loyalty.properties")) {
                if (in != null) {
                    Properties shipped = new Properties();
                    shipped.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
                    p.putAll(shipped);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Не прочитан loyalty.properties", e);
            }
            p.stringPropertyNames().forEach(k -> p.setProperty(k, System.getProperty(k, p.getProperty(k))));
            settings = p;
        }
        return settings;
    }

    public static String setting(String key) {
        String value = settings().getProperty(key);
        if (value == null) {
            throw new IllegalStateException("Нет настройки " + key);
        }
        return value.trim();
    }

    /** Порт из настройки; хвост вида "8093/" отбрасывается. */
    public static int port(String key) {
        return Integer.parseInt(setting(key).replaceAll("\\D.*$", ""));
    }

    public static synchronized JsonNode seed() {
        if (seed == null) {
            try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream("stubs-seed.json")) {
                if (in == null) {
                    throw new IllegalStateException("stubs-seed.json не найден в classpath");
                }
                seed = JSON.readTree(in);
            } catch (IOException e) {
                throw new IllegalStateException("Не прочитан stubs-seed.json", e);
            }
        }
        return seed;
    }

    /** Копия раздела seed-файла (массив), чтобы правки в памяти не трогали исходник. */
    protected static List<ObjectNode> seedList(String path) {
        JsonNode node = seed();
        for (String part : path.split("\\.")) {
            node = node.path(part);
        }
        List<ObjectNode> result = new ArrayList<>();
        node.forEach(n -> result.add(((ObjectNode) n).deepCopy()));
        return result;
    }

    // ---------------------------------------------------------------- авторизация и маршруты

    protected void allow(String login, String password) {
        credentials.add(login + ":" + password);
    }

    protected void allowSetting(String loginKey, String passwordKey) {
        allow(setting(loginKey), setting(passwordKey));
    }

    /** Префикс (context path) для маршрутов, объявленных после вызова. */
    protected void prefix(String contextPath) {
        this.prefix = contextPath;
    }

    @FunctionalInterface
    protected interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** Маршрут с обязательной авторизацией (если у сервера заданы учётные данные). */
    protected void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, prefix + pattern, handler, false));
    }

    /** Маршрут без обязательной авторизации; неверные переданные данные всё равно дают 401. */
    protected void open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, prefix + pattern, handler, true));
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;
        final boolean open;

        Route(String method, String pattern, Handler handler, boolean open) {
            this.method = method;
            this.parts = normalize(pattern).split("/", -1);
            this.handler = handler;
            this.open = open;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || parts.length != path.length) {
                return null;
            }
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{") && parts[i].endsWith("}") && !path[i].isEmpty()) {
                    vars.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                } else if (!parts[i].equals(path[i])) {
                    return null;
                }
            }
            return vars;
        }
    }

    /** Клиенты кодируют пробел как %20, поэтому "+" остаётся плюсом (телефоны вида +7...). */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Схлопывает повторные "/" (у адаптеров рассылок путь "/repository//gateway-adapter"). */
    private static String normalize(String path) {
        return path.replaceAll("/{2,}", "/");
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        Reply reply;
        try {
            String[] path = normalize(rawPath).split("/", -1);
            for (int i = 0; i < path.length; i++) {
                path[i] = decode(path[i]);
            }
            Route route = null;
            Map<String, String> vars = null;
            for (Route r : routes) {
                vars = r.match(method, path);
                if (vars != null) {
                    route = r;
                    break;
                }
            }
            Req req = new Req(exchange, vars);
            if (route == null) {
                reply = Reply.json(404, error("Не найдено: " + method + " " + rawPath));
            } else if (!authorized(req, route.open)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"loyalty-stubs\"");
                reply = Reply.json(401, error("Unauthorized"));
            } else {
                synchronized (this) {
                    Object result = route.handler.handle(req);
                    reply = result instanceof Reply ? (Reply) result : Reply.json(200, result);
                }
            }
        } catch (HttpError e) {
            reply = Reply.json(e.status, e.body);
        } catch (Exception e) {
            log.error("[{}] ошибка обработки {} {}", name, method, rawPath, e);
            reply = Reply.json(500, error(String.valueOf(e.getMessage())));
        }
        log.info("[{}] {} {}{} -> {}", name, method, rawPath,
                exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery(),
                reply.status);
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private boolean authorized(Req req, boolean open) {
        if (req.user == null) {
            return open || credentials.isEmpty();
        }
        return credentials.isEmpty() || credentials.contains(req.user + ":" + req.password);
    }

    // ---------------------------------------------------------------- запрос и ответ

    /** Разобранный запрос: переменные пути, параметры, тело, пользователь Basic. */
    public static final class Req {
        final String method;
        final Map<String, String> vars;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final byte[] body;
        final String user;
        final String password;

        Req(HttpExchange exchange, Map<String, String> vars) throws IOException {
            this.method = exchange.getRequestMethod();
            this.vars = vars == null ? Collections.emptyMap() : vars;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                this.body = in.readAllBytes();
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String u = null;
            String p = null;
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                u = colon < 0 ? pair : pair.substring(0, colon);
                p = colon < 0 ? "" : pair.substring(colon + 1);
            }
            this.user = u;
            this.password = p;
        }

        private static String decode(String s) {
            return StubServer.decode(s);
        }

        public String var(String name) {
            return vars.get(name);
        }

        /** Первое значение параметра; пустая строка считается отсутствием. */
        public String q(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
        }

        /** Все значения параметра: повторы (a=1&a=2) и списки через запятую. */
        public List<String> qs(String name) {
            List<String> result = new ArrayList<>();
            query.getOrDefault(name, Collections.emptyList()).forEach(v -> {
                for (String part : v.split(",")) {
                    if (!part.isEmpty()) {
                        result.add(part);
                    }
                }
            });
            return result;
        }

        public Integer qi(String name) {
            String v = q(name);
            return v == null ? null : Integer.valueOf(v);
        }

        public Long ql(String name) {
            String v = q(name);
            return v == null ? null : Long.valueOf(v);
        }

        public boolean qb(String name) {
            return Boolean.parseBoolean(q(name));
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonNode json() throws IOException {
            return body.length == 0 ? NODES.nullNode() : JSON.readTree(body);
        }

        public ObjectNode object() throws IOException {
            JsonNode node = json();
            if (!node.isObject()) {
                throw new HttpError(400, error("Ожидался JSON-объект"));
            }
            return (ObjectNode) node;
        }

        public String user() {
            return user;
        }
    }

    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        private Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object value) {
            try {
                return new Reply(status, "application/json; charset=UTF-8",
                        value == null ? null : JSON.writeValueAsBytes(value));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public static Reply text(int status, String text, String contentType) {
            return new Reply(status, contentType + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /** 204 без тела (void-ответы и "нет данных"). */
        public static Reply empty() {
            return new Reply(204, "application/json", null);
        }
    }

    /** Ответ с кодом ошибки; тело - JSON. */
    public static final class HttpError extends RuntimeException {
        final int status;
        final Object body;

        public HttpError(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    protected static ObjectNode error(String message) {
        return NODES.objectNode().put("message", message);
    }

    protected static HttpError notFound(String what) {
        return new HttpError(404, error(what + " не найден(а)"));
    }

    // ---------------------------------------------------------------- работа с JSON

    /**
     * Значение поля по имени без учёта регистра и "_": "last_name" найдёт lastName, lastname и last_name.
     * Имена полей DTO программы заданы её классами; заглушка сопоставляет их по смыслу.
     */
    protected static JsonNode field(JsonNode node, String... names) {
        if (node == null || !node.isObject()) {
            return null;
        }
        for (String name : names) {
            String wanted = key(name);
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                if (key(e.getKey()).equals(wanted) && !e.getValue().isNull()) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    protected static String str(JsonNode node, String... names) {
        JsonNode value = field(node, names);
        return value == null ? null : value.isValueNode() ? value.asText() : value.toString();
    }

    protected static double num(JsonNode node, String... names) {
        JsonNode value = field(node, names);
        return value == null ? 0 : value.asDouble();
    }

    /** Дата поля как "yyyy-MM-dd": из строки ISO, из [год, месяц, день] или из миллисекунд. */
    protected static String day(JsonNode node, String... names) {
        JsonNode value = field(node, names);
        if (value == null) {
            return null;
        }
        if (value.isArray() && value.size() >= 3) {
            return java.time.LocalDate.of(value.get(0).asInt(), value.get(1).asInt(), value.get(2).asInt()).toString();
        }
        if (value.isNumber()) {
            return java.time.Instant.ofEpochMilli(value.asLong()).atZone(java.time.ZoneId.systemDefault()).toLocalDate().toString();
        }
        String text = value.asText();
        return text.length() >= 10 ? text.substring(0, 10) : text;
    }

    private static String key(String name) {
        return name.replace("_", "").toLowerCase();
    }

    /** Фильтр по параметру: точное совпадение или вхождение (при like=true) без учёта регистра. */
    protected static Predicate<JsonNode> match(Req req, String param, boolean like, String... fields) {
        String value = req.q(param);
        if (value == null) {
            return n -> true;
        }
        String wanted = value.toLowerCase();
        String[] names = fields.length == 0 ? new String[]{param} : fields;
        return n -> {
            String actual = str(n, names);
            if (actual == null) {
                return false;
            }
            actual = actual.toLowerCase();
            return like ? actual.contains(wanted) : actual.equals(wanted);
        };
    }

    protected static ArrayNode array(Collection<? extends JsonNode> items) {
        ArrayNode array = NODES.arrayNode();
        items.forEach(array::add);
        return array;
    }

    /** Страница списка; page с нуля, без size - весь список. */
    protected static <T> List<T> page(List<T> items, Integer page, Integer size) {
        if (size == null || size <= 0) {
            return items;
        }
        int from = Math.max(0, page == null ? 0 : page) * size;
        return from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(items.size(), from + size));
    }

    /** Страница в виде объекта результата поиска (content и счётчики). */
    protected static ObjectNode pageResult(List<? extends JsonNode> items, Integer page, Integer size) {
        List<? extends JsonNode> content = page(items, page, size);
        ObjectNode result = NODES.objectNode();
        result.set("content", array(content));
        result.put("totalElements", items.size());
        int pageSize = size == null || size <= 0 ? Math.max(1, items.size()) : size;
        result.put("totalPages", (items.size() + pageSize - 1) / pageSize);
        result.put("number", page == null ? 0 : page);
        result.put("size", pageSize);
        return result;
    }

    protected static List<ObjectNode> filter(Collection<ObjectNode> items, Predicate<JsonNode> predicate) {
        return items.stream().filter(predicate).collect(Collectors.toList());
    }

    protected static Comparator<JsonNode> byField(String name) {
        return Comparator.comparing(n -> String.valueOf(str(n, name)));
    }

    /** Хранилище объектов по полю-идентификатору; недостающий id выдаётся по счётчику. */
    protected static final class Store {
        private final String[] idFields;
        private final boolean numeric;
        private final Map<String, ObjectNode> items = new LinkedHashMap<>();
        private long seq;

        /** Первое имя поля - то, в которое пишется выданный id; остальные - синонимы. */
        public Store(boolean numeric, String... idFields) {
            this.idFields = idFields;
            this.numeric = numeric;
        }

        public String id(JsonNode node) {
            return str(node, idFields);
        }

        public ObjectNode get(String id) {
            return id == null ? null : items.get(id);
        }

        public ObjectNode require(String id, String what) {
            ObjectNode node = get(id);
            if (node == null) {
                throw notFound(what + " " + id);
            }
            return node;
        }

        /** Сохраняет объект (новый или замена); возвращает его id. */
        public String put(ObjectNode node) {
            String id = id(node);
            if (id == null) {
                do {
                    id = String.valueOf(++seq);
                } while (items.containsKey(id));
                if (numeric) {
                    node.put(idFields[0], Long.parseLong(id));
                } else {
                    node.put(idFields[0], id);
                }
            } else if (numeric && id.matches("\\d+")) {
                seq = Math.max(seq, Long.parseLong(id));
            }
            items.put(id, node);
            return id;
        }

        public ObjectNode remove(String id) {
            return items.remove(id);
        }

        public List<ObjectNode> all() {
            return new ArrayList<>(items.values());
        }

        public int size() {
            return items.size();
        }

        public long maxId() {
            return items.keySet().stream().filter(k -> k.matches("\\d+")).mapToLong(Long::parseLong).max().orElse(0);
        }
    }
}
