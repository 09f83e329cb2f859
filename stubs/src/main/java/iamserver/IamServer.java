/*
 * Stand-in for the user's identity-management (IAM) server, which can't be had here: a small
 * working replacement that the app talks to over HTTP, on 127.0.0.1 only. It hands out
 * registration and login codes, registers devices, checks the app's sign-in hash and answers the
 * version request. Paths are matched by their last part, so any base the app builds from a
 * registration code reaches it.
 *
 * Start by hand: mvn -q compile exec:java -Dexec.mainClass=iamserver.IamServer -Dexec.args="8080 110100"
 * (port, 0 for a free one, and product version), then GET /regcode?user=alice for a registration
 * code and /logincode for a login code.
 */
package iamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IamServer {
    /** The folder part of every device's RID, and so of the app's base URL. */
    static final String FOLDER = "idm";
    private static final Pattern JSON_STRING = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One device entry, pending until the app registers it. */
    public static class Device {
        public final String uid;
        public final String rid;
        public String sig;
        public String regToken;
        public String pushToken;

        Device(String uid, String rid, String sig) {
            this.uid = uid;
            this.rid = rid;
            this.sig = sig;
        }

        public boolean registered() {
            return regToken != null;
        }
    }

    private static class Session {
        final String nonce;
        String user;

        Session(String nonce) {
            this.nonce = nonce;
        }
    }

    private final HttpServer http;
    private final String version;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    public IamServer(int port, String version) throws IOException {
        this.version = version;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        IamServer server = new IamServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "110100");
        System.out.println("IAM server replacement on " + server.url() + " (version " + server.version + ")");
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The registration code's JSON text, for a new pending device of the user. */
    public synchronized String registrationCode(String user) {
        return code(newDevice(user));
    }

    /** The registration link's query, for a new pending device of the user. */
    public synchronized String registrationLinkQuery(String user) {
        return linkQuery(newDevice(user));
    }

    private String code(Device device) {
        return "{\"URL\": \"" + url() + "\", \"UID\": \"" + device.uid + "\", \"RID\": \"" + device.rid
                + "\", \"SIG\": \"" + device.sig + "\", \"VER\": \"" + version + "\"}";
    }

    private String linkQuery(Device device) {
        return "profile=" + encode(device.uid) + "&appurl=" + encode(url()) + "&regid=" + encode(device.rid)
                + "&sig=" + encode(device.sig) + "&version=" + encode(version);
    }

    /** Starts a desktop session and returns the login code's JSON text. */
    public synchronized String loginCode() {
        String nonce = random(24);
        String session = random(16);
        sessions.put(session, new Session(nonce));
        return "{\"MOB_APP_NONCE\": \"" + nonce + "\", \"SESSDATA\": \"" + session + "\", \"NODE\": \"node1\"}";
    }

    /** The user a desktop session is signed in for, or null. */
    public synchronized String signedInUser(String session) {
        Session s = sessions.get(session);
        return s == null ? null : s.user;
    }

    public synchronized Device device(String rid) {
        return devices.get(rid);
    }

    private Device newDevice(String user) {
        Device device = new Device(user, FOLDER + "/" + random(12), random(18));
        devices.put(device.rid, device);
        return device;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String[] credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        synchronized (this) {
            switch (last) {
                case "regcode":
                    Device pending = newDevice(query.getOrDefault("user", "user"));
                    reply = "{\"qr\": " + quote(code(pending)) + ", \"link\": " + quote(linkQuery(pending)) + "}";
                    break;
                case "logincode":
                    reply = loginCode();
                    break;
                case "session":
                    String user = signedInUser(query.get("id"));
                    reply = "{\"user\": " + (user == null ? "null" : quote(user)) + "}";
                    break;
                case "psf.exe":
                    reply = register(query, credentials);
                    status = reply == null ? 403 : 200;
                    break;
                case "ajax.exe":
                    Device device = signedInDevice(credentials);
                    Map<String, String> fields = body.trim().startsWith("{") ? parseJson(body) : parseForm(body);
                    reply = device == null ? null : "{\"success\": " + signIn(device, fields) + "}";
                    status = reply == null ? 401 : 200;
                    break;
                case "mobile.exe":
                    reply = "version".equals(query.get("action"))
                            ? "{\"success\": \"true\", \"response\": \"" + version + "\"}" : null;
                    status = reply == null ? 404 : 200;
                    break;
                default:
                    reply = null;
                    status = 404;
            }
        }
        byte[] out = (reply == null ? "{\"error\": " + status + "}" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Registers a pending device whose values all match; null refuses. */
    private String register(Map<String, String> query, String[] credentials) {
        if (!"F_DEVICE_REGISTER".equals(query.get("TRANSACTION")) || credentials == null) {
            return null;
        }
        Device device = devices.get(query.get("DEVICEREGID"));
        if (device == null || device.registered()
                || !device.uid.equals(query.get("DEVICEUSERID"))
                || !device.sig.equals(query.get("DEVICESIG"))
                || !device.rid.equals(credentials[0])
                || !(device.sig + ":" + device.uid).equals(credentials[1])) {
            return null;
        }
        device.regToken = random(12);
        device.sig = random(18);
        device.pushToken = query.get("TOKEN");
        return "{\"regtoken\": \"" + device.regToken + "\", \"sig\": \"" + device.sig + "\"}";
    }

    /** The registered device whose Basic credentials these are, or null. */
    private Device signedInDevice(String[] credentials) {
        if (credentials == null) {
            return null;
        }
        for (Device device : devices.values()) {
            if (device.registered()
                    && credentials[0].equals(device.rid.substring(0, device.rid.lastIndexOf('/') + 1) + device.regToken)
                    && credentials[1].equals(device.sig + ":" + device.uid)) {
                return device;
            }
        }
        return null;
    }

    /** Checks the sign-in hash against the session's nonce, and signs the session in. */
    private boolean signIn(Device device, Map<String, String> fields) {
        Session session = sessions.get(fields.get("sessionData"));
        String authData = fields.get("authData");
        if (session == null || authData == null || !authData.startsWith("{SSHA512}")) {
            return false;
        }
        byte[] hashAndSalt;
        try {
            hashAndSalt = Base64.getDecoder().decode(authData.substring("{SSHA512}".length()));
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (hashAndSalt.length <= 64) {
            return false;
        }
        int split = hashAndSalt.length - 64;
        byte[] sigAndNonce = (device.sig + session.nonce).getBytes(StandardCharsets.UTF_8);
        byte[] expected;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(sigAndNonce);
            digest.update(hashAndSalt, split, 64);
            expected = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] hash = new byte[split];
        System.arraycopy(hashAndSalt, 0, hash, 0, split);
        if (!MessageDigest.isEqual(expected, hash)) {
            return false;
        }
        session.user = device.uid;
        return true;
    }

    private static String[] basicCredentials(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String plain;
        try {
            plain = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = plain.indexOf(':');
        return colon < 0 ? null : new String[]{plain.substring(0, colon), plain.substring(colon + 1)};
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** The string fields of a flat JSON object. */
    private static Map<String, String> parseJson(String json) {
        Map<String, String> values = new HashMap<>();
        Matcher m = JSON_STRING.matcher(json);
        while (m.find()) {
            values.put(m.group(1), unescape(m.group(2)));
        }
        return values;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                out.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(n);
            }
        }
        return out.toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
