/*
 * Stand-in for the SDK's own account and payment server, which can't be had here: a small working
 * replacement that keeps its accounts and transactions in memory. Run it with
 *   java stubs/SdkServer.java            (port 8765, key from src/main/cpp/secret.key)
 * Settings (system properties): sdk.port, sdk.keyFile, sdk.latestVersionCode, sdk.showQuickPlay,
 * sdk.showLoginFB, sdk.showLoginGG, sdk.bannerUsers (account names, comma-separated, that get a banner
 * page after login). Every API request is a multipart POST; each signed one carries `sign`,
 * the HMAC-SHA256 (hex) of its fields with the key that libsdk gives the SDK, and a bad one is refused,
 * as is a request time that is not yyyyMMddHHmmss in the digits 0-9.
 * Answers are the envelope {"status":1|0,"message":...,"data":...}. /icon.png is the payment methods' icon.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SdkServer {
    static final class User {
        final String userId;
        String userName = "", password = "", email = "", accessToken = "";
        int isSyn;
        User(String userId) { this.userId = userId; }
    }

    static final class Transaction {
        final String id, packageId, orderId, serverId, otherData, userId;
        boolean charged;
        Transaction(String id, String packageId, String orderId, String serverId, String otherData, String userId) {
            this.id = id; this.packageId = packageId; this.orderId = orderId; this.serverId = serverId;
            this.otherData = otherData; this.userId = userId;
        }
    }

    /** A package on sale: its Play product, amount, and what its transactions ask for. */
    record Pack(String productId, long amount, String denyIAP, String askUseCoin, boolean direct) {}

    static final class Reject extends Exception { Reject(String m) { super(m); } }

    private final String key;
    private final int latestVersionCode;
    private final String showQuickPlay, showLoginFB, showLoginGG;
    private final String publicKey;
    private final java.util.Set<String> bannerUsers = new java.util.HashSet<>(java.util.Arrays.asList(System.getProperty("sdk.bannerUsers", "").split(",")));
    private final Map<String, User> byName = new ConcurrentHashMap<>(), byToken = new ConcurrentHashMap<>(),
        byDevice = new ConcurrentHashMap<>(), bySocial = new ConcurrentHashMap<>();
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final Map<String, Pack> packs = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private HttpServer http;
    private String base;

    public SdkServer(String key, int latestVersionCode, String showQuickPlay, String showLoginFB, String showLoginGG) throws Exception {
        this.key = key;
        this.latestVersionCode = latestVersionCode;
        this.showQuickPlay = showQuickPlay; this.showLoginFB = showLoginFB; this.showLoginGG = showLoginGG;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        packs.put("pack_1", new Pack("online.drasavel.pack_1", 20000, "", "", false));
        packs.put("pack_coin", new Pack("online.drasavel.pack_coin", 50000, "", "Use your coins for this package?", false));
        packs.put("pack_direct", new Pack("online.drasavel.pack_direct", 100000, "Play billing is off for this package", "", true));
        packs.put("pack_off", new Pack("online.drasavel.pack_off", 200000, "This package can't be bought now", "", false));
    }

    public static void main(String[] args) throws Exception {
        String key = Files.readAllLines(Path.of(System.getProperty("sdk.keyFile", "src/main/cpp/secret.key"))).get(0).trim();
        SdkServer server = new SdkServer(key, Integer.getInteger("sdk.latestVersionCode", 9),
            System.getProperty("sdk.showQuickPlay", "1"), System.getProperty("sdk.showLoginFB", "1"), System.getProperty("sdk.showLoginGG", "1"));
        server.start(Integer.getInteger("sdk.port", 8765));
        System.out.println("SDK server on " + server.base);
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        route("/", this::config);
        route("/api/login", this::login);
        route("/api/login-quick-device", this::loginQuickDevice);
        route("/api/register", this::register);
        route("/api/sync-quick-device", this::sync);
        route("/api/get-user", this::getUser);
        route("/api/lost-password", this::lostPassword);
        route("/api/login-facebook", p -> loginSocial(p, "fb:"));
        route("/api/login-google", p -> loginSocial(p, "gg:"));
        route("/api/iap/define-package", this::definePackage);
        route("/api/iap/create-trans", this::createTrans);
        route("/api/iap/charge-to-game", this::chargeToGame);
        route("/api/iap/track", this::track);
        route("/api/check-update", this::checkUpdate);
        route("/api/event-config", this::eventConfig);
        http.createContext("/icon.png", exchange -> send(exchange, "image/png", Files.readAllBytes(Path.of("src/main/res/mipmap/ic_launcher.png"))));
        http.start();
    }

    public void stop() { http.stop(0); }

    interface Handler { String handle(Map<String, String> parts) throws Reject; }

    private void route(String path, Handler handler) {
        http.createContext(path, exchange -> {
            String body;
            try {
                if (!exchange.getRequestURI().getPath().equals(path)) throw new Reject("Unknown request");
                body = "{\"status\":1,\"message\":\"\",\"data\":" + handler.handle(parse(exchange)) + "}";
            } catch (Reject e) {
                body = "{\"status\":0,\"message\":" + q(e.getMessage()) + "}";
            } catch (Exception e) {
                body = "{\"status\":0,\"message\":" + q("Server error: " + e) + "}";
            }
            send(exchange, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** The text parts of a multipart/form-data body. */
    static Map<String, String> parse(HttpExchange exchange) throws IOException {
        Map<String, String> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (type == null || !type.contains("boundary=")) return parts;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) continue;
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
        }
        return parts;
    }

    private void checkSign(Map<String, String> p, String... fields) throws Reject {
        if (!p.getOrDefault("time", "").matches("[0-9]{14}")) throw new Reject("Invalid request time");
        StringBuilder data = new StringBuilder();
        for (String f : fields) data.append(p.getOrDefault(f, ""));
        if (!hmac(data.toString()).equals(p.getOrDefault("sign", ""))) throw new Reject("Invalid signature");
    }

    private String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private String config(Map<String, String> p) throws Reject {
        checkSign(p, "appKey", "sdkVersion", "time");
        return "{\"DomainAPI\":" + q(base) + ",\"URL_Login\":\"api/login\",\"URL_LoginQuickDevice\":\"api/login-quick-device\","
            + "\"URL_Register\":\"api/register\",\"URL_SynQuickDevice\":\"api/sync-quick-device\",\"URL_GetUserToken\":\"api/get-user\","
            + "\"URL_LostPassword\":\"api/lost-password\",\"URL_FBAccessToken\":\"api/login-facebook\","
            + "\"URL_GGAccessToken\":\"api/login-google\",\"URL_IAP_DefinePackage\":\"api/iap/define-package\","
            + "\"URL_IAP_CreateTrans\":\"api/iap/create-trans\",\"URL_IAP_ChargeToGame\":\"api/iap/charge-to-game\","
            + "\"URL_IAP_Track\":\"api/iap/track\",\"Android_PKey\":" + q(publicKey) + ","
            + "\"show_quick_play\":" + q(showQuickPlay) + ",\"show_login_with_FB\":" + q(showLoginFB) + ",\"show_login_with_GG\":" + q(showLoginGG)
            + ",\"force_quick_play\":\"0\",\"environment\":\"0\",\"linkWeb\":\"\",\"dataWeb\":\"\",\"InputRegister\":["
            + "{\"KeyInput\":\"email\",\"HintInput\":\"Email\",\"TypeInput\":\"EMAIL\",\"MinLenght\":\"5\",\"MaxLenght\":\"50\",\"RequireInput\":0},"
            + "{\"KeyInput\":\"agree\",\"TypeInput\":\"READTEXT\",\"data\":\"\\\"I agree to the <b>terms</b>\\\"\",\"RequireInput\":1}]}";
    }

    private String user(User u) {
        return "{\"AccessToken\":" + q(u.accessToken) + ",\"UserID\":" + q(u.userId) + ",\"UserName\":" + q(u.userName)
            + ",\"DisplayName\":" + q(u.userName) + ",\"Email\":" + q(u.email) + ",\"isSyn\":" + u.isSyn
            + ",\"dataWeb\":" + q(bannerUsers.contains(u.userName) ? "<p>News for " + u.userName + "</p><a href=\"https://banner-api.example/close\">Close</a>" : "") + "}";
    }

    private User newUser() { return new User(String.valueOf(ids.incrementAndGet())); }

    private String logIn(User u) {
        if (!u.accessToken.isEmpty()) byToken.remove(u.accessToken);
        u.accessToken = UUID.randomUUID().toString().replace("-", "");
        byToken.put(u.accessToken, u);
        return user(u);
    }

    private static void checkAccount(String userName, String password) throws Reject {
        if (userName.length() < 6 || password.isEmpty()) throw new Reject("The account name or password is too short");
    }

    private String login(Map<String, String> p) throws Reject {
        checkSign(p, "userName", "password", "time");
        User u = byName.get(p.getOrDefault("userName", ""));
        if (u == null || !u.password.equals(p.get("password"))) throw new Reject("Wrong account name or password");
        return logIn(u);
    }

    private String loginQuickDevice(Map<String, String> p) throws Reject {
        checkSign(p, "deviceId", "clientOS", "time");
        String deviceId = p.getOrDefault("deviceId", "");
        if (deviceId.isEmpty()) throw new Reject("No device id");
        return logIn(byDevice.computeIfAbsent(deviceId, d -> newUser()));
    }

    private String register(Map<String, String> p) throws Reject {
        checkSign(p, "userName", "password", "time");
        String userName = p.getOrDefault("userName", ""), password = p.getOrDefault("password", "");
        checkAccount(userName, password);
        User u = newUser();
        u.userName = userName; u.password = password; u.email = p.getOrDefault("email", ""); u.isSyn = 1;
        if (byName.putIfAbsent(userName, u) != null) throw new Reject("The account name is taken");
        return logIn(u);
    }

    private String sync(Map<String, String> p) throws Reject {
        checkSign(p, "deviceId", "userName", "password", "time");
        String userName = p.getOrDefault("userName", ""), password = p.getOrDefault("password", "");
        User u = byDevice.get(p.getOrDefault("deviceId", ""));
        if (u == null) throw new Reject("This device has no account to link");
        if (u.isSyn == 1) throw new Reject("This account is already linked");
        checkAccount(userName, password);
        if (byName.putIfAbsent(userName, u) != null) throw new Reject("The account name is taken");
        u.userName = userName; u.password = password; u.email = p.getOrDefault("email", ""); u.isSyn = 1;
        return user(u);
    }

    private User byToken(Map<String, String> p) throws Reject {
        User u = byToken.get(p.getOrDefault("accessToken", ""));
        if (u == null) throw new Reject("The access token has expired");
        return u;
    }

    private String getUser(Map<String, String> p) throws Reject {
        checkSign(p, "accessToken", "time");
        return user(byToken(p));
    }

    private String lostPassword(Map<String, String> p) throws Reject {
        checkSign(p, "email", "time");
        String email = p.getOrDefault("email", "");
        boolean known = byName.values().stream().anyMatch(u -> !email.isEmpty() && email.equalsIgnoreCase(u.email));
        if (!known) throw new Reject("No account has this email");
        return q("A link to reset your password has been sent to " + email);
    }

    private String loginSocial(Map<String, String> p, String prefix) throws Reject {
        checkSign(p, "accessToken", "socialId", "time");
        String socialId = p.getOrDefault("socialId", "");
        if (socialId.isEmpty() || p.getOrDefault("accessToken", "").isEmpty()) throw new Reject("No sign-in token");
        User u = bySocial.computeIfAbsent(prefix + socialId, s -> { User n = newUser(); n.isSyn = 1; return n; });
        return logIn(u);
    }

    private String definePackage(Map<String, String> p) throws Reject {
        checkSign(p, "accessToken", "time");
        byToken(p);
        StringBuilder list = new StringBuilder("[");
        packs.forEach((id, pack) -> list.append(list.length() > 1 ? "," : "").append("{\"packageId\":").append(q(id))
            .append(",\"productId\":").append(q(pack.productId())).append(",\"amount\":").append(pack.amount()).append('}'));
        return list.append(']').toString();
    }

    private String createTrans(Map<String, String> p) throws Reject {
        checkSign(p, "accessToken", "packageId", "deviceId", "time");
        User u = byToken(p);
        Pack pack = packs.get(p.getOrDefault("packageId", ""));
        if (pack == null) throw new Reject("No matching package was found");
        Transaction t = new Transaction("T" + ids.incrementAndGet(), p.get("packageId"), p.getOrDefault("orderId", ""),
            p.getOrDefault("serverId", ""), p.getOrDefault("otherData", ""), u.userId);
        transactions.put(t.id, t);
        String chDr = !pack.direct() ? "null" : "{\"ic\":" + q(base + "/icon.png") + ",\"am\":" + q(pack.amount() + " VND")
            + ",\"mth\":[{\"id\":1,\"name\":\"Card\",\"url\":" + q(base + "/pay/card?transaction=" + t.id) + ",\"am\":" + q(pack.amount() + " VND")
            + ",\"selected\":1},{\"id\":2,\"name\":\"Bank\",\"url\":" + q(base + "/pay/bank?transaction=" + t.id) + ",\"am\":" + q(pack.amount() + " VND") + ",\"selected\":0}]}";
        return "{\"id\":" + q(pack.productId()) + ",\"transactionID\":" + q(t.id) + ",\"denyIAP\":" + q(pack.denyIAP())
            + ",\"askUseCoin\":" + q(pack.askUseCoin()) + ",\"chDr\":" + chDr + "}";
    }

    private String chargeToGame(Map<String, String> p) throws Reject {
        checkSign(p, "accessToken", "orderId", "orderIDIAP", "productId", "time");
        User u = byToken(p);
        Transaction t = transactions.get(p.getOrDefault("transactionId", ""));
        if (t == null || !t.userId.equals(u.userId)) throw new Reject("Unknown transaction");
        synchronized (t) {
            if (t.charged) throw new Reject("This order has already been charged");
            t.charged = true;
        }
        return "{\"orderId\":" + q(t.orderId) + ",\"packageId\":" + q(t.packageId) + ",\"amount\":" + packs.get(t.packageId).amount()
            + ",\"otherData\":" + q(t.otherData) + "}";
    }

    private String track(Map<String, String> p) throws Reject {
        checkSign(p, "deviceId", "clientOS", "clientIP", "time");
        return "{}";
    }

    private String checkUpdate(Map<String, String> p) throws Reject {
        checkSign(p, "appKey", "versionName", "versionCode", "clientOS", "time");
        int versionCode;
        try { versionCode = Integer.parseInt(p.getOrDefault("versionCode", "")); } catch (NumberFormatException e) { throw new Reject("Bad version code"); }
        if (versionCode >= latestVersionCode) return "{\"isShow\":0,\"desc\":\"\",\"button\":[]}";
        return "{\"isShow\":1,\"desc\":" + q("Version " + latestVersionCode + " is out") + ",\"button\":["
            + "{\"title\":\"Update\",\"isUpdate\":1},{\"title\":\"Play\",\"isUpdate\":0}]}";
    }

    private String eventConfig(Map<String, String> p) throws Reject {
        byToken(p);
        Function<String[], String> button = b -> "{\"text\":" + q(b[0]) + ",\"show\":\"1\",\"link\":" + q(b[1]) + ",\"setBrowser\":" + q(b[2]) + "}";
        return "{\"trangchu\":" + button.apply(new String[]{"Home", "privatecmn://127.0.0.1/home", "0"})
            + ",\"fanpage\":" + button.apply(new String[]{"Fanpage", "publiccmn://127.0.0.1/fanpage", "1"})
            + ",\"group\":" + button.apply(new String[]{"Group", "publiccmn://127.0.0.1/group", "1"})
            + ",\"chat_admin\":" + button.apply(new String[]{"Chat", "privatecmn://127.0.0.1/chat", "0"})
            + ",\"contact\":{\"text\":\"\",\"show\":\"0\",\"link\":\"\",\"setBrowser\":\"\"}}";
    }
}
