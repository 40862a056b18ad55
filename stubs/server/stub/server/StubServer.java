/*
 * Routes requests on method plus path through one synchronized handler, so the in-memory maps
 * change one request at a time, and turns any RuntimeException into a 400 reply. Login needs the
 * six-digit code last sent for the same 11-digit phone and returns a fresh token. A payment runs
 * create, then notify to mark it PAID, then confirm, which raises the buyer's VIP level to at
 * least the plan's and issues a token. An order created without a known token gets a device user
 * on confirm, and order status then issues a bind token so bindProfile can attach a phone.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's backend server, which cannot be had here: SMS login, user info, Alipay
 * orders and their confirmation, profile binding and the card-image zip, all kept in memory, on
 * 127.0.0.1. Its SMS gateway is a stand-in too: it prints "SMS <phone>: <code>" to standard
 * output. Start it alone as README.md says; the port is
 * its first argument or the property stub.port, a free one when neither is given.
 */
public final class StubServer {

    /** Plan code → {amount in yuan, VIP level it buys}. */
    private static final Map<String, int[]> PLANS = Map.of(
            "MONTH_28", new int[]{28, 3}, "YEAR_98", new int[]{98, 4}, "PERMANENT", new int[]{298, 5});

    static final class User {
        final long id;
        final String username;
        int vipLevel;
        String phone;
        String birthday;

        User(long id, String username, int vipLevel, String phone) {
            this.id = id;
            this.username = username;
            this.vipLevel = vipLevel;
            this.phone = phone;
        }
    }

    static final class Order {
        final String outTradeNo;
        final String plan;
        final String deviceId;
        User user;
        String status = "WAIT_PAY";
        String bindToken;

        Order(String outTradeNo, String plan, User user, String deviceId) {
            this.outTradeNo = outTradeNo;
            this.plan = plan;
            this.user = user;
            this.deviceId = deviceId;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, User> usersByName = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Order> ordersByBindToken = new HashMap<>();
    private final byte[] cardZip;
    private final String cardZipEtag;
    private final HttpServer server;

    public StubServer(int port, Path cardImages) throws IOException {
        cardZip = zip(cardImages);
        cardZipEtag = "\"" + sha256(cardZip).substring(0, 16) + "\"";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "0"));
        StubServer s = new StubServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/server/card_images"));
        System.out.println("Stub server on " + s.baseUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            switch (method + " " + path) {
                case "POST /api/user/sendCode": sendCode(ex); break;
                case "POST /api/user/login": login(ex); break;
                case "GET /api/user/info": userInfo(ex); break;
                case "POST /api/pay/alipay/create": createOrder(ex); break;
                case "POST /api/pay/alipay/notify": notifyPaid(ex); break;
                case "POST /api/pay/confirm": confirm(ex); break;
                case "GET /api/order/status": orderStatus(ex); break;
                case "POST /api/user/bindProfile": bindProfile(ex); break;
                case "HEAD /card_images.zip":
                case "GET /card_images.zip": cardImages(ex, method.equals("HEAD")); break;
                default: json(ex, 404, result(404, "not found"));
            }
        } catch (RuntimeException e) {
            json(ex, 400, result(400, "bad request: " + e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void sendCode(HttpExchange ex) throws IOException {
        String phone = str(body(ex), "username");
        if (phone == null || !phone.matches("\\d{11}")) {
            json(ex, 200, result(400, "手机号格式不正确"));
            return;
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        System.out.println("SMS " + phone + ": " + code);
        json(ex, 200, result(200, "验证码已发送"));
    }

    private void login(HttpExchange ex) throws IOException {
        JsonObject req = body(ex);
        String phone = str(req, "username");
        String code = str(req, "code") != null ? str(req, "code") : str(req, "password");
        if (phone == null || code == null || !code.equals(smsCodes.get(phone))) {
            json(ex, 200, result(401, "验证码错误"));
            return;
        }
        User user = usersByName.computeIfAbsent(phone, p -> new User(ids.incrementAndGet(), p, 2, p));
        String token = newToken(user);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("userId", user.id);
        data.addProperty("vipLevel", user.vipLevel);
        JsonObject res = result(200, "登录成功");
        res.addProperty("token", token);
        res.addProperty("userId", user.id);
        res.add("data", data);
        json(ex, 200, res);
    }

    private void userInfo(HttpExchange ex) throws IOException {
        User user = userOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            json(ex, 401, result(401, "登录已失效"));
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", user.id);
        data.addProperty("username", user.username);
        data.addProperty("vipLevel", user.vipLevel);
        JsonObject res = result(200, "ok");
        res.add("data", data);
        data.entrySet().forEach(e -> res.add(e.getKey(), e.getValue()));
        json(ex, 200, res);
    }

    private void createOrder(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        int[] plan = PLANS.get(form.getOrDefault("plan", ""));
        if (plan == null || !String.valueOf(plan[0]).equals(form.get("amount"))) {
            json(ex, 200, result(400, "套餐或金额不正确"));
            return;
        }
        String outTradeNo = "DST" + System.currentTimeMillis() + ids.incrementAndGet();
        orders.put(outTradeNo, new Order(outTradeNo, form.get("plan"), userOf(form.get("token")), form.get("deviceId")));
        String subject = form.getOrDefault("subject", "会员充值");
        JsonObject res = result(200, "ok");
        res.addProperty("outTradeNo", outTradeNo);
        res.addProperty("orderStr", "out_trade_no=" + enc(outTradeNo) + "&total_amount=" + plan[0]
                + "&subject=" + enc(subject));
        json(ex, 200, res);
    }

    /** Alipay's notice to the merchant; the only way an order becomes PAID. */
    private void notifyPaid(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        Order order = orders.get(form.get("out_trade_no"));
        boolean ok = order != null && "TRADE_SUCCESS".equals(form.get("trade_status"));
        if (ok) order.status = "PAID";
        text(ex, ok ? "success" : "fail");
    }

    private void confirm(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        Order order = orders.get(form.get("outTradeNo"));
        if (order == null) {
            json(ex, 200, result(404, "订单不存在"));
            return;
        }
        if (!"PAID".equals(order.status)) {
            json(ex, 200, result(402, "订单未支付"));
            return;
        }
        if (order.user == null) {
            order.user = usersByName.computeIfAbsent("device_" + order.deviceId,
                    n -> new User(ids.incrementAndGet(), n, 2, null));
        }
        User user = order.user;
        user.vipLevel = Math.max(user.vipLevel, PLANS.get(order.plan)[1]);
        JsonObject res = result(200, "ok");
        res.addProperty("token", newToken(user));
        res.addProperty("userId", user.id);
        res.addProperty("identityId", user.vipLevel);
        json(ex, 200, res);
    }

    private void orderStatus(HttpExchange ex) throws IOException {
        Order order = orders.get(query(ex).get("orderId"));
        if (order == null) {
            json(ex, 200, result(404, "订单不存在"));
            return;
        }
        boolean paid = "PAID".equals(order.status);
        boolean needBind = paid && (order.user == null || order.user.phone == null);
        if (needBind && order.bindToken == null) {
            order.bindToken = UUID.randomUUID().toString();
            ordersByBindToken.put(order.bindToken, order);
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", order.status);
        data.addProperty("needBind", needBind);
        if (needBind) data.addProperty("bindToken", order.bindToken);
        if (order.user != null) data.addProperty("vipLevel", order.user.vipLevel);
        JsonObject res = result(200, "ok");
        res.add("data", data);
        json(ex, 200, res);
    }

    private void bindProfile(HttpExchange ex) throws IOException {
        JsonObject req = body(ex);
        Order order = ordersByBindToken.get(str(req, "bindToken"));
        if (order == null || order.user == null) {
            json(ex, 200, result(400, "绑定令牌无效"));
            return;
        }
        order.user.phone = str(req, "phone");
        order.user.birthday = str(req, "birthday");
        JsonObject res = result(200, "绑定成功");
        res.addProperty("data", "ok");
        json(ex, 200, res);
    }

    private void cardImages(HttpExchange ex, boolean head) throws IOException {
        ex.getResponseHeaders().set("ETag", cardZipEtag);
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(cardZip.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, cardZip.length);
        ex.getResponseBody().write(cardZip);
    }

    // ----- helpers -----

    private String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        return token;
    }

    /** Takes "Bearer <token>" or the bare token. */
    private User userOf(String authorization) {
        if (authorization == null) return null;
        String token = authorization.trim();
        while (token.startsWith("Bearer ")) token = token.substring(7).trim();
        return usersByToken.get(token);
    }

    private static JsonObject result(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(read(ex.getRequestBody())).getAsJsonObject();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return parse(read(ex.getRequestBody()));
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return parse(q == null ? "" : q);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** The folder's files as a zip, entries named by their path under the folder. */
    private static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf); Stream<Path> walk = Files.walk(dir)) {
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            for (Path f : files) {
                zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return buf.toByteArray();
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
