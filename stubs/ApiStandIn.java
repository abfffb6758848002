/*
 * Stand-in for the app's two servers, for runs and tests on this machine (loopback only).
 *
 * - POST /api/v1/auth/login: a plain stand-in for the sign-in service. It knows the accounts it is
 *   started with; a known e-mail and password get {"accessToken": ...}, anything else 401 with an
 *   error field.
 * - POST /api/v1/mocks/snip-upload: a small working replacement for the snip upload. It accepts only
 *   a Bearer token that its sign-in gave out, keeps the image and the fields it receives in the
 *   folder it is given, and answers from them; 401 or 400 with an error field otherwise.
 *
 * Start: java stubs/ApiStandIn.java PORT FOLDER EMAIL:PASSWORD...
 * and point the app at it with the setting -Dsnipper.api.base=http://localhost:PORT.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiStandIn {
    private final HttpServer server;
    private final Map<String, String> accounts;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Path folder;
    private int uploads;

    /** Listens on the loopback address at port (0 picks a free one). */
    public ApiStandIn(int port, Path folder, Map<String, String> accounts) throws IOException {
        this.accounts = accounts;
        this.folder = Files.createDirectories(folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/auth/login", this::login);
        server.createContext("/api/v1/mocks/snip-upload", this::upload);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String email = jsonString(body, "email");
        String password = jsonString(body, "password");
        if (email == null || password == null || !password.equals(accounts.get(email))) {
            answer(exchange, 401, "{\"error\":\"Invalid email or password\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        answer(exchange, 200, "{\"accessToken\":\"" + token + "\"}");
    }

    private synchronized void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String email = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (email == null) {
            answer(exchange, 401, "{\"error\":\"Invalid or expired token\"}");
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        if (boundary.find()) {
            readParts(body, boundary.group(1), parts, fileNames);
        }
        String questionNumber = text(parts.get("questionNumber"));
        String slot = text(parts.get("slot"));
        String fileName = fileNames.get("image");
        if (parts.get("image") == null || fileName == null || questionNumber == null || slot == null
                || !questionNumber.matches("\\d+") || fileName.contains("/") || fileName.contains("\\")) {
            answer(exchange, 400, "{\"error\":\"image, questionNumber and slot are required\"}");
            return;
        }
        int id = ++uploads;
        Path image = folder.resolve(id + "_" + fileName);
        Files.write(image, parts.get("image"));
        Files.writeString(folder.resolve(id + "_fields.txt"),
                "email=" + email + "\nquestionNumber=" + questionNumber + "\nslot=" + slot + "\n");
        answer(exchange, 200, "{\"id\":" + id + ",\"questionNumber\":" + questionNumber + ",\"slot\":\""
                + slot + "\",\"file\":\"" + image.getFileName() + "\",\"bytes\":" + Files.size(image) + "}");
    }

    /** Splits a multipart/form-data body into its parts by name. */
    private static void readParts(byte[] body, String boundary, Map<String, byte[]> parts,
                                  Map<String, String> fileNames) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                return;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] content = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name.group(1), content);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (file.find()) {
                    fileNames.put(name.group(1), file.group(1));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    /** The string value of a top-level field of a JSON object, or null. */
    private static String jsonString(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        ApiStandIn standIn = new ApiStandIn(Integer.parseInt(args[0]), Paths.get(args[1]), accounts);
        System.out.println("Listening on http://localhost:" + standIn.port());
    }
}
