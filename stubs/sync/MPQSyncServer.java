/*
 * Stand-in for the MPQ sync server, which is the maker's and cannot be had. A small program on
 * loopback, run as: java stubs/sync/MPQSyncServer.java [port]   (port 8765 by default, the one
 * that R.string.sync_recv_url names).
 *
 * POST: takes the JSON array that MPQSyncTask sends, keeps its meta block and its rows per
 * scrud_object and _id (a later row replaces an earlier one), and answers with counts of what
 * that request held. GET: answers with all it keeps.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MPQSyncServer {

    private static final Map<String, Object> META = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> ROWS = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", MPQSyncServer::handle);
        server.start();
        System.out.println("MPQ sync stand-in listening on port " + port);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String answer;
        int status = 200;
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = toJson(receive((List<?>) new Parser(body).value()));
            } else {
                Map<String, Object> all = new LinkedHashMap<>();
                all.put("meta", META);
                all.putAll(ROWS);
                answer = toJson(all);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = toJson(Map.of("error", String.valueOf(e.getMessage())));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + answer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // Keeps the blocks of one sync and counts them by kind.
    private static Map<String, Object> receive(List<?> blocks) {
        Map<String, Object> counts = new LinkedHashMap<>();
        for (Object block : blocks) {
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) block;
            String kind;
            if ("scrud_op_meta".equals(row.get("scrud_op"))) {
                kind = "meta";
                META.clear();
                META.putAll(row);
            } else {
                kind = String.valueOf(row.get("scrud_object"));
                ROWS.computeIfAbsent(kind, k -> new LinkedHashMap<>())
                        .put(String.valueOf(row.get("_id")), row);
            }
            counts.merge(kind, 1, (a, b) -> (Integer) a + (Integer) b);
        }
        return counts;
    }

    private static String toJson(Object v) {
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(String.valueOf(e.getKey())))
                        .append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) v) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(o));
            }
            return sb.append(']').toString();
        }
        if (v instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"').toString();
        }
        return String.valueOf(v);
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
    private static final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("bad object at " + i);
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw new IllegalArgumentException("bad array at " + i);
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            }
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : Double.valueOf(num);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + (i - 1));
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
