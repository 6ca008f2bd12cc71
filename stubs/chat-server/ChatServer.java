/*
 * Stand-in for the app's chat server (which can't be had here): HTTPS on 127.0.0.1:443, in memory,
 * JDK only. Run it from the project's root as `java stubs/chat-server/ChatServer.java` (binding 443
 * needs root). It serves the certificate in chat-server.p12 beside it, for chat-server.example, which
 * hosts maps to 127.0.0.1.
 *
 *   POST /api/login {"username"}          -> {"token"}, a new one each time; the user is made on first login
 *   POST /api/dm {"to","text"}            -> {"id"} of the pair's conversation, after storing the message
 *   GET  /api/dm                          -> {"conversations":[{"id","peer","unread","lastMessage"}]}
 *   PUT  /api/users/me/avatar (the image) -> 204, the body stored as the user's picture
 *   GET  /api/users/{name}/profile        -> {"user":{"username","avatarUrl"}}, 404 for an unknown user
 *   GET  /uploads/{name}                  -> the picture's bytes
 * All but login need a known Bearer token (else 401). Unread counts the peer's messages since the
 * user's own last one.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatServer {
    record Message(String from, String text) {}

    record Conversation(String id, String a, String b, List<Message> messages) {}

    static final Map<String, String> tokens = new LinkedHashMap<>();
    static final Map<String, byte[]> pictures = new LinkedHashMap<>();
    static final List<String> users = new ArrayList<>();
    static final Map<String, Conversation> conversations = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = "chat-server".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream("stubs/chat-server/chat-server.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                synchronized (ChatServer.class) {
                    handle(exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("chat server on https://chat-server.example (127.0.0.1:443)");
    }

    static void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (method.equals("POST") && path.equals("/api/login")) {
            String name = field(body, "username");
            if (name == null || name.isBlank()) {
                send(ex, 400, "{\"error\":\"username\"}");
                return;
            }
            if (!users.contains(name)) users.add(name);
            String token = UUID.randomUUID().toString();
            tokens.put(token, name);
            send(ex, 200, "{\"token\":" + quote(token) + "}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (user == null) {
            send(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        if (method.equals("POST") && path.equals("/api/dm")) {
            String to = field(body, "to");
            String text = field(body, "text");
            if (to == null || text == null || !users.contains(to)) {
                send(ex, 404, "{\"error\":\"no such user\"}");
                return;
            }
            String pair = user.compareTo(to) < 0 ? user + "\n" + to : to + "\n" + user;
            Conversation c = conversations.computeIfAbsent(pair,
                    k -> new Conversation(String.valueOf(conversations.size() + 1), user, to, new ArrayList<>()));
            c.messages().add(new Message(user, text));
            send(ex, 200, "{\"id\":" + quote(c.id()) + "}");
        } else if (method.equals("GET") && path.equals("/api/dm")) {
            StringBuilder out = new StringBuilder();
            for (Conversation c : conversations.values()) {
                if (!c.a().equals(user) && !c.b().equals(user)) continue;
                int unread = 0;
                for (Message m : c.messages()) unread = m.from().equals(user) ? 0 : unread + 1;
                String peer = c.a().equals(user) ? c.b() : c.a();
                String last = c.messages().get(c.messages().size() - 1).text();
                out.append(out.length() == 0 ? "" : ",").append("{\"id\":").append(quote(c.id()))
                        .append(",\"peer\":").append(quote(peer)).append(",\"unread\":").append(unread)
                        .append(",\"lastMessage\":").append(quote(last)).append("}");
            }
            send(ex, 200, "{\"conversations\":[" + out + "]}");
        } else if (method.equals("PUT") && path.equals("/api/users/me/avatar")) {
            pictures.put(user, body);
            send(ex, 204, null);
        } else if (method.equals("GET") && path.matches("/api/users/[^/]+/profile")) {
            String name = path.split("/")[3];
            if (!users.contains(name)) {
                send(ex, 404, "{\"error\":\"no such user\"}");
                return;
            }
            String avatar = pictures.containsKey(name) ? quote("/uploads/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")) : "null";
            send(ex, 200, "{\"user\":{\"username\":" + quote(name) + ",\"avatarUrl\":" + avatar + "}}");
        } else if (method.equals("GET") && path.startsWith("/uploads/") && pictures.containsKey(path.substring(9))) {
            byte[] picture = pictures.get(path.substring(9));
            ex.sendResponseHeaders(200, picture.length);
            ex.getResponseBody().write(picture);
        } else {
            send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    static void send(HttpExchange ex, int status, String json) throws Exception {
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** A string member of a flat JSON object, unescaped, or null. */
    static String field(byte[] body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(new String(body, StandardCharsets.UTF_8));
        if (!m.find()) return null;
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\') {
                out.append(ch);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(e);
            }
        }
        return out.toString();
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }
}
