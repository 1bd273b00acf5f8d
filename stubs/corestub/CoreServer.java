// Stand-in for the Core server, the backend that commands the sender phones (not rebuilt here): a
// small plain HTTP server on loopback. It keeps its state in memory and answers from what it was
// sent. Start it with
//   java stubs/corestub/CoreServer.java PORT [--token TOKEN[=WORKSPACE]]... [--latest VERSION]
//        [--min VERSION] [--keyword WORD]... [--cap N]
// or in-process with new CoreServer(port, options...).start(). Admin calls: POST /admin/queue
// {"to","text","image_url"} queues a message to send; GET /admin/state shows what it recorded.
package corestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CoreServer {

    private static final long ONLINE_MS = 5 * 60_000L;

    private final HttpServer server;
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final List<String> keywords = new ArrayList<>();
    private String latest = "";
    private String min = "";
    private int cap = 500;
    private int nextId = 1;

    private final Map<String, Map<String, Object>> senders = new LinkedHashMap<>();
    private final List<Map<String, Object>> queue = new ArrayList<>();
    private final List<Map<String, Object>> results = new ArrayList<>();
    private final List<Map<String, Object>> calls = new ArrayList<>();
    private final List<Object> backfilled = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        String[] options = new String[args.length - 1];
        System.arraycopy(args, 1, options, 0, options.length);
        CoreServer core = new CoreServer(Integer.parseInt(args[0]), options).start();
        System.out.println("Core stand-in on http://127.0.0.1:" + core.getPort());
    }

    public CoreServer(int port, String... options) throws IOException {
        for (int i = 0; i + 1 < options.length; i += 2) {
            String value = options[i + 1];
            switch (options[i]) {
                case "--token":
                    int eq = value.indexOf('=');
                    tokens.put(eq < 0 ? value : value.substring(0, eq), eq < 0 ? "" : value.substring(eq + 1));
                    break;
                case "--latest": latest = value; break;
                case "--min": min = value; break;
                case "--keyword": keywords.add(value); break;
                case "--cap": cap = Integer.parseInt(value); break;
                default: throw new IllegalArgumentException("unknown option " + options[i]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public CoreServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Queues a message for the senders to pull; returns its dispatch id. */
    public synchronized String queue(String to, String text, String imageUrl) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("dispatch_id", "d" + nextId++);
        m.put("to", to);
        m.put("text", text);
        m.put("image_url", imageUrl == null ? "" : imageUrl);
        queue.add(m);
        return (String) m.get("dispatch_id");
    }

    /** Everything recorded, as JSON. */
    public synchronized String state() {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("senders", new ArrayList<>(senders.values()));
        s.put("queue", queue);
        s.put("results", results);
        s.put("calls", calls);
        s.put("backfilled", backfilled);
        return Json.write(s);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> in = body.isBlank() ? new HashMap<>() : Json.object(body);
            synchronized (this) {
                answer = route(ex, in);
            }
            if (answer == null) {
                status = 401;
                answer = Map.of("error", "unknown sender");
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            answer = Map.of("error", String.valueOf(e.getMessage()));
        }
        if (answer instanceof Integer) {
            status = (Integer) answer;
            answer = Map.of("error", status == 404 ? "not found" : "refused");
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The answer to one call: null when the sender is unknown, an Integer for another error status. */
    private Object route(HttpExchange ex, Map<String, Object> in) {
        String path = ex.getRequestURI().getPath();
        String call = ex.getRequestMethod() + " " + path;
        switch (call) {
            case "POST /admin/queue":
                return Map.of("dispatch_id", queue(str(in, "to"), str(in, "text"), str(in, "image_url")));
            case "GET /admin/state":
                return Json.object(state());
            case "GET /v1/app/version":
                return version(query(ex).getOrDefault("version_name", ""));
            case "POST /v1/senders/pair":
                return pair(str(in, "pairing_token"), str(in, "phone_number"));
            default:
        }
        Map<String, Object> sender = sender(ex);
        if (sender == null) return null;
        String id = (String) sender.get("sender_id");
        switch (call) {
            case "GET /v1/senders/me":
                return me(sender);
            case "POST /v1/senders/me/unpair":
                senders.values().remove(sender);
                return Map.of("ok", true);
            case "POST /v1/senders/heartbeat":
                sender.put("battery", in.get("battery"));
                sender.put("carrier", str(in, "carrier"));
                sender.put("last_heartbeat", System.currentTimeMillis());
                return Map.of("ok", true);
            case "POST /v1/senders/push-token":
                sender.put("push_token", str(in, "token"));
                return Map.of("ok", true);
            case "POST /v1/dispatch/pull":
                List<Map<String, Object>> pulled = new ArrayList<>(queue);
                queue.clear();
                return Map.of("messages", pulled);
            case "POST /v1/dispatch/result":
            case "POST /v1/dispatch/send-failure":
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("sender_id", id);
                r.put("dispatch_id", str(in, "dispatch_id"));
                r.put("status", path.endsWith("send-failure") ? "failed" : str(in, "status"));
                r.put("error", str(in, "error"));
                r.put("day", LocalDate.now().toString());
                results.add(r);
                return Map.of("ok", true);
            case "POST /v1/inbound/call":
                calls.add(Map.of("sender_id", id, "call_type", str(in, "call_type"),
                        "phone_number", str(in, "phone_number")));
                return Map.of("ok", true);
            case "GET /v1/inbound/event-keywords":
                return Map.of("keywords", keywords);
            case "POST /v1/inbound/backfill":
                Object messages = in.get("messages");
                List<?> list = messages instanceof List ? (List<?>) messages : List.of();
                backfilled.addAll(list);
                return Map.of("accepted", list.size());
            default:
                return 404;
        }
    }

    private Object pair(String token, String phone) {
        if (!tokens.containsKey(token)) return 403;
        String workspace = tokens.remove(token);
        Map<String, Object> sender = new LinkedHashMap<>();
        sender.put("sender_id", "s" + nextId++);
        sender.put("sender_secret", UUID.randomUUID().toString());
        sender.put("phone_number", phone);
        sender.put("account_name", workspace);
        senders.put((String) sender.get("sender_secret"), sender);
        return sender;
    }

    private Map<String, Object> me(Map<String, Object> sender) {
        String id = (String) sender.get("sender_id");
        String today = LocalDate.now().toString();
        int threshold = cap * 8 / 10;
        Map<String, Integer> perDay = new HashMap<>();
        for (Map<String, Object> r : results) {
            if (id.equals(r.get("sender_id")) && "sent".equals(r.get("status"))) {
                perDay.merge((String) r.get("day"), 1, Integer::sum);
            }
        }
        int sentToday = perDay.getOrDefault(today, 0);
        Set<String> highDays = new HashSet<>();
        perDay.forEach((day, n) -> { if (n >= threshold) highDays.add(day); });
        Object heartbeat = sender.get("last_heartbeat");
        String carrier = (String) sender.getOrDefault("carrier", "");

        Map<String, Object> limit = new LinkedHashMap<>();
        limit.put("label", carrier.isEmpty() ? "default" : carrier);
        limit.put("daily_cap", cap);
        limit.put("high_threshold", threshold);
        limit.put("high_days_max", 10);
        limit.put("high_days_used", highDays.size());
        limit.put("today_high", sentToday >= threshold);
        limit.put("effective_cap", highDays.size() >= 10 ? threshold : cap);

        Map<String, Object> me = new LinkedHashMap<>();
        me.put("sender_id", id);
        me.put("phone_number", sender.get("phone_number"));
        me.put("account_name", sender.get("account_name"));
        me.put("online", heartbeat != null && System.currentTimeMillis() - (Long) heartbeat < ONLINE_MS);
        me.put("battery", sender.get("battery"));
        me.put("carrier", carrier);
        me.put("sent_today", sentToday);
        me.put("daily_quota", cap);
        me.put("carrier_limit", limit);
        me.put("inbound_enabled", !keywords.isEmpty());
        return me;
    }

    private Map<String, Object> version(String current) {
        boolean available = !latest.isEmpty() && compare(latest, current) > 0;
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("latest", latest.isEmpty() ? current : latest);
        v.put("update_available", available);
        v.put("mandatory", available && !min.isEmpty() && compare(min, current) > 0);
        return v;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Map<String, Object> sender(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return senders.get(auth.substring(7));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String str(Map<String, Object> in, String key) {
        Object v = in.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    /** The JSON this server reads and writes: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.space();
            if (!(v instanceof Map) || p.i != text.length()) throw new IllegalArgumentException("a JSON object is expected");
            return (Map<String, Object>) v;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char next() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("JSON ends early");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("'" + c + "' expected at " + i);
            i++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (next() == '}') { i++; return m; }
                do {
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (more('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (next() == ']') { i++; return l; }
                do l.add(value()); while (more(']'));
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad JSON value at " + start);
            }
        }

        private boolean more(char close) {
            char c = next();
            i++;
            if (c == ',') return true;
            if (c == close) return false;
            throw new IllegalArgumentException("',' or '" + close + "' expected at " + (i - 1));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                b.append(v);
            } else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(b, o);
                    sep = ",";
                }
                b.append(']');
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
