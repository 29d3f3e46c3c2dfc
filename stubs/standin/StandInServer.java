// Stand-in for the MDM server, which can't be had here: enrolment check-in and MdmClient's routes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves HTTPS on the loopback address with a key pair made at its first start (keytool, SAN
 * dns:localhost and the loopback address). host() is "localhost:PORT".
 *
 *   POST /enroll/profile?username=KEY&password=CODE[&PushProtocol=GCM]  check-in with the sign-in
 *        key and code it was started with; without them (zero-touch), a device whose body "serial"
 *        was allowed with allowSerial. The body is the device info (CheckinTask).
 *        -> 200 {"mdm": "https://HOST/mdm", "checkin": "https://HOST/checkin", "token": "<token>"}
 *           (a new device kept under that token), or 401 when refused.
 *   MdmClient's routes (its top comment), the device named by the X-MDM-TOKEN header (401 if unknown):
 *   GET /checkin/did, GET /checkin/host?did=, PUT /checkin/push-token, PUT /mdm (records a result,
 *   answers the device's next queued command, or 204).
 *   The XaaS routes (XaasRoutes) under https://HOST/xaas, the host GET /checkin/host hands out.
 *   GET /packages/NAME: a package file that a run handed to hostPackage (a catalog's ManifestURL).
 * A new route is one case in handle() and one method.
 */
public final class StandInServer {

    /** What the server keeps for one enrolled device. */
    static final class Device {
        final String token = UUID.randomUUID().toString();
        final String did = UUID.randomUUID().toString();
        final ArrayDeque<JSONObject> commands = new ArrayDeque<>();
        final List<JSONObject> results = new ArrayList<>();
        String pushToken;
        /** The XaaS base URL that GET /checkin/host hands out; null while the device has none. */
        String xaasHost;
    }

    /** The key pair, made at the first start in this process (keytool takes seconds). */
    private static KeyStore keys;
    private static char[] password;

    private final String signinKey;
    private final String signinCode;
    private final Set<String> serials = new HashSet<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** The package files served under /packages/, by file name. */
    private final Map<String, byte[]> packages = new HashMap<>();
    /** The XaaS routes (XaasRoutes), served under /xaas/: add messages, set configs, read uploads. */
    public final XaasRoutes xaas = new XaasRoutes();
    private final KeyStore trusted;
    private HttpsServer server;

    private StandInServer(String signinKey, String signinCode, KeyStore trusted) {
        this.signinKey = signinKey;
        this.signinCode = signinCode;
        this.trusted = trusted;
    }

    /** Starts the server on this port of the loopback address (0: any free port). */
    public static StandInServer start(int port, String signinKey, String signinCode) throws IOException {
        try {
            synchronized (StandInServer.class) {
                if (keys == null) {
                    password = UUID.randomUUID().toString().toCharArray();
                    keys = makeKeyStore(password);
                }
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), null, null);

            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("standin", keys.getCertificate("standin"));

            StandInServer standIn = new StandInServer(signinKey, signinCode, trusted);
            standIn.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            standIn.server.setHttpsConfigurator(new HttpsConfigurator(context));
            standIn.server.createContext("/", standIn::handle);
            standIn.server.createContext("/xaas/", standIn.xaas::handle);
            standIn.server.start();
            return standIn;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore makeKeyStore(char[] password) throws IOException, GeneralSecurityException {
        File file = File.createTempFile("standin", ".p12");
        file.delete();
        try {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:" + InetAddress.getLoopbackAddress().getHostAddress(),
                    "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(password), "-keypass", new String(password))
                    .redirectErrorStream(true).start();
            String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, password);
            }
            return keys;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            file.delete();
        }
    }

    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** Trusts this server's certificate only, as a device trusts its server's CA. */
    public SSLSocketFactory trustingSocketFactory() {
        try {
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, trustManagers.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Lets a zero-touch check-in (no key and code) through for the device with this serial. */
    public synchronized void allowSerial(String serial) {
        serials.add(serial);
    }

    /** The tokens handed out at check-in, oldest first. */
    public synchronized List<String> tokens() {
        return new ArrayList<>(devices.keySet());
    }

    /** Queues a command for the device; a missing "uuid" is added. Returns the command's uuid. */
    public synchronized String queueCommand(String token, JSONObject command) {
        try {
            if (!command.has("uuid")) {
                command.put("uuid", UUID.randomUUID().toString());
            }
            devices.get(token).commands.add(command);
            return command.getString("uuid");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Queues the command with this name and no parameters. Returns its uuid. */
    public String queueCommand(String token, String command) {
        try {
            return queueCommand(token, new JSONObject().put("command", command));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Keeps a package file's bytes, served by GET https://HOST/packages/NAME; returns that URL. */
    public synchronized String hostPackage(File file) throws IOException {
        packages.put(file.getName(), Files.readAllBytes(file.toPath()));
        return "https://" + host() + "/packages/" + file.getName();
    }

    /** The results the device reported, oldest first: each the body of its PUT /mdm. */
    public synchronized List<JSONObject> results(String token) {
        return new ArrayList<>(devices.get(token).results);
    }

    /** The push token the device last sent, or null. */
    public synchronized String pushToken(String token) {
        return devices.get(token).pushToken;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                case "POST /enroll/profile":
                    checkin(exchange);
                    break;
                case "GET /checkin/did":
                    did(exchange);
                    break;
                case "GET /checkin/host":
                    host(exchange);
                    break;
                case "PUT /checkin/push-token":
                    pushToken(exchange);
                    break;
                case "PUT /mdm":
                    status(exchange);
                    break;
                default:
                    servePackage(exchange);
            }
        } catch (JSONException e) {
            reply(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    private void checkin(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = query(exchange);
        JSONObject info = body(exchange);
        boolean accepted;
        if (query.containsKey("username") || query.containsKey("password")) {
            accepted = signinKey.equals(query.get("username")) && signinCode.equals(query.get("password"));
        } else {
            accepted = serials.contains(info.optString("serial"));
        }
        if (!accepted) {
            reply(exchange, 401, null);
            return;
        }
        Device device = new Device();
        devices.put(device.token, device);
        System.out.println("StandInServer: check-in accepted, token " + device.token);
        String base = "https://" + host();
        device.xaasHost = base + "/xaas";
        reply(exchange, 200, new JSONObject().put("mdm", base + "/mdm")
                .put("checkin", base + "/checkin").put("token", device.token));
    }

    private void did(HttpExchange exchange) throws IOException, JSONException {
        Device device = device(exchange);
        if (device != null) {
            reply(exchange, 200, new JSONObject().put("did", device.did));
        }
    }

    private void host(HttpExchange exchange) throws IOException, JSONException {
        Device device = device(exchange);
        if (device != null) {
            reply(exchange, 200, new JSONObject().put("host",
                    device.xaasHost != null ? device.xaasHost : JSONObject.NULL));
        }
    }

    private void pushToken(HttpExchange exchange) throws IOException, JSONException {
        Device device = device(exchange);
        if (device != null) {
            device.pushToken = body(exchange).getString("push_token");
            reply(exchange, 204, null);
        }
    }

    private void status(HttpExchange exchange) throws IOException, JSONException {
        Device device = device(exchange);
        if (device == null) {
            return;
        }
        JSONObject status = body(exchange);
        if (status.has("uuid")) {
            device.results.add(status);
            // A command leaves the queue with its result; until then every status is answered with it.
            device.commands.removeIf(command -> command.optString("uuid").equals(status.optString("uuid")));
        }
        JSONObject next = device.commands.peek();
        reply(exchange, next != null ? 200 : 204, next);
    }

    /** GET /packages/NAME: a package file handed to hostPackage; any other path is 404. */
    private void servePackage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] file = path.startsWith("/packages/") ? packages.get(path.substring("/packages/".length())) : null;
        if (file == null || !exchange.getRequestMethod().equals("GET")) {
            reply(exchange, 404, null);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, file.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file);
        }
    }

    /** The device named by the request's token; null after answering 401 when there is none. */
    private Device device(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-MDM-TOKEN");
        Device device = token != null ? devices.get(token) : null;
        if (device == null) {
            reply(exchange, 401, null);
        }
        return device;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server until it is killed: --port 8443 --key K --code C [--serial S]. */
    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("--key") || !options.containsKey("--code")) {
            System.err.println("Usage: StandInServer [--port 8443] --key KEY --code CODE [--serial SERIAL]");
            System.exit(2);
        }
        StandInServer server = start(Integer.parseInt(options.getOrDefault("--port", "8443")),
                options.get("--key"), options.get("--code"));
        if (options.containsKey("--serial")) {
            server.allowSerial(options.get("--serial"));
        }
        System.out.println("StandInServer: serving https://" + server.host() + "/");
    }
}
