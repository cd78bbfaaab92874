/*
 * Stand-in for the SDK's backend server (the game's sign-in, pay, gift and log server that the SDK
 * posts to at the manifest address MG_Server_Url). A small HTTP server on 127.0.0.1: every path the
 * SDK posts a form to is answered as {"code":200,"msg":..,"data":..}, each answer computed from the
 * request and the in-memory state (accounts and tokens it issued, SMS codes, certifications, roles,
 * orders, claimed gifts, coupons). Tests and the example start it and point MG_Server_Url at getUrl().
 */
package stub.backend;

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
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class BackendStub {

    public static final int OK = 200;
    public static final int ERR_NOT_FOUND = 404;
    public static final int ERR_TOKEN = 401;        // session token unknown or not the user's
    public static final int ERR_PARAM = 4000;       // a value missing or malformed
    public static final int ERR_AUTO_TOKEN = 4001;  // auto-login token unknown
    public static final int ERR_THIRD = 4002;       // third-party sign-in refused
    public static final int ERR_CODE = 4003;        // wrong SMS code
    public static final int ERR_AGE = 4004;         // guardian under 18
    public static final int ERR_GIFT = 4005;        // gift already claimed
    public static final int ERR_ORDER = 4006;       // unknown order
    public static final int ERR_PURCHASE = 4007;    // purchase does not match the order
    public static final int ERR_ROLE = 4008;        // role never entered

    /** Under this age a certified player needs a guardian (real_name_min_age is the game's age
     *  rating, the youngest birth date the SDK's picker allows, not the guardian limit). */
    public static final int ADULT = 18;

    private static class Account {
        String userId, userName, accountType, autoToken, token;
        Map<String, String> cert = new LinkedHashMap<>();
        int age;
        boolean guardian;
    }

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final int requestedPort;
    private HttpServer server;

    private final Map<String, Object> initAnswer = new LinkedHashMap<>();
    private final Map<String, Account> byThirdId = new HashMap<>();
    private final Map<String, Account> byUserId = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Map<String, String>> roles = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private final Set<String> claimedGifts = new HashSet<>();
    private final List<Map<String, String>> coupons = new ArrayList<>();
    private final Map<String, Integer> couponUses = new HashMap<>();
    private final List<Map<String, String>> received = new ArrayList<>();
    private final Map<String, Object[]> failNext = new HashMap<>();

    /** port 0 = any free port. */
    public BackendStub(int port) {
        this.requestedPort = port;
        initAnswer.put("v_ctrl", 0);
        initAnswer.put("ctrl", "0");
        initAnswer.put("payment_url", "https://payment.example");
        initAnswer.put("hint", "");
        initAnswer.put("notice", "");
        initAnswer.put("real_name_min_age", "18");
        initAnswer.put("apk_url", "");
        initAnswer.put("version_state", "");
        initAnswer.put("version_code", 1);
        initAnswer.put("gv_checked", "0");
        initAnswer.put("exchange_type", "1");
        initAnswer.put("fb_privacy", "https://example.com/privacy");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // ---- for the example / tests ----

    /** Changes one field of the sdk/init answer (v_ctrl, payment_url, hint, notice, real_name_min_age, ...). */
    public synchronized void setInit(String key, Object value) {
        initAnswer.put(key, value);
    }

    /** The next request to path is answered with this failure. */
    public synchronized void failNext(String path, int code, String msg) {
        failNext.put(path, new Object[]{code, msg});
    }

    /** Form values of every request received on path (plus "path"), oldest first. */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : received) {
            if (r.get("path").equals(path)) list.add(new LinkedHashMap<>(r));
        }
        return list;
    }

    /** The SMS code last "sent" to cc-phone, null when none is pending. */
    public synchronized String smsCode(String cc, String phone) {
        return smsCodes.get(cc + "-" + phone);
    }

    /** User id of the account made for a third-party id (type "1" Facebook, "2" Google), or null. */
    public synchronized String userIdOf(String type, String thirdId) {
        Account a = byThirdId.get(type + ":" + thirdId);
        return a == null ? null : a.userId;
    }

    public synchronized String autoTokenOf(String userId) {
        Account a = byUserId.get(userId);
        return a == null ? null : a.autoToken;
    }

    /** The session token last issued to that user, null when none or after logout. */
    public synchronized String tokenOf(String userId) {
        Account a = byUserId.get(userId);
        return a == null ? null : a.token;
    }

    public synchronized Map<String, String> role(String userId, String serverNo, String roleId) {
        Map<String, String> r = roles.get(userId + "|" + serverNo + "|" + roleId);
        return r == null ? null : new LinkedHashMap<>(r);
    }

    public synchronized Map<String, String> order(String orderNo) {
        Map<String, String> o = orders.get(orderNo);
        return o == null ? null : new LinkedHashMap<>(o);
    }

    /** Adds a coupon every user gets (type "1" give coins, "3" reduce price); returns its id. */
    public synchronized String addCoupon(String title, String type, String orderCoin, String giveCoin,
                                         String reduceAmt, int usageNum, String limitTime) {
        Map<String, String> c = new LinkedHashMap<>();
        c.put("coupon_id", String.valueOf(coupons.size() + 1));
        c.put("title", title);
        c.put("type", type);
        c.put("order_coin", orderCoin);
        c.put("give_coin", giveCoin);
        c.put("reduce_amt", reduceAmt);
        c.put("usage_num", String.valueOf(usageNum));
        c.put("limit_time", limitTime);
        coupons.add(c);
        return c.get("coupon_id");
    }

    /** Counts one use of a coupon by a user. */
    public synchronized void useCoupon(String userId, String couponId) {
        couponUses.merge(userId + "-" + couponId, 1, Integer::sum);
    }

    // ---- the server ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
        String answer;
        synchronized (this) {
            form.put("path", path);
            received.add(form);
            Object[] fail = failNext.remove(path);
            answer = fail != null ? reply((Integer) fail[0], (String) fail[1], null) : route(path, form);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(String path, Map<String, String> f) {
        switch (path) {
            case "sdk/init":
                return ok(new LinkedHashMap<>(initAnswer));
            case "stat/deviceActive":
            case "stat/heartbeat":
                return ok(map("device_no", f.get("device_no"), "count", requests(path).size()));
            case "login/thirdLogin":
                return thirdLogin(f);
            case "login/tokenLogin":
                return tokenLogin(f);
            case "translate/google":
                if (empty(f.get("target_lang"))) return reply(ERR_PARAM, "target language missing", null);
                return ok(map("text", "[" + f.get("target_lang") + "] " + f.get("content"),
                        "target_lang", f.get("target_lang")));
            case "user/sendMobileCode":
                if (empty(f.get("phone"))) return reply(ERR_PARAM, "phone missing", null);
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(f.get("cc") + "-" + f.get("phone"), code);
                return ok(map("phone", f.get("cc") + "-" + f.get("phone"), "expire", 300));
            case "log/gameLog":
                return ok(java.util.Collections.singletonList(map("event", f.get("event"), "index", requests(path).size())));
            case "log/eventLog":
                return ok(map("event_key", f.get("event_key"), "count", requests(path).size()));
            default:
                break;
        }
        Account a = byUserId.get(f.get("userid"));
        boolean signed = a != null && a.token != null && a.token.equals(f.get("token"));
        switch (path) {
            case "login/userLogout":
            case "game/enterGame":
            case "game/levelUp":
            case "user/heart":
            case "user/realName":
            case "user/sendGift":
            case "pay/createOrder":
            case "pay/googleVerify":
            case "coupon/list":
                if (!signed) return reply(ERR_TOKEN, "token invalid, please sign in again", null);
                break;
            default:
                return reply(ERR_NOT_FOUND, "unknown path " + path, null);
        }
        switch (path) {
            case "login/userLogout":
                a.token = null;
                return ok(map("userid", a.userId));
            case "game/enterGame": {
                String key = a.userId + "|" + f.get("server_no") + "|" + f.get("role_id");
                Map<String, String> role = roles.computeIfAbsent(key, k -> new LinkedHashMap<>());
                role.put("server_name", f.get("server_name"));
                role.put("role_name", f.get("role_name"));
                role.put("role_level", f.get("role_level"));
                role.put("enter_count", String.valueOf(Integer.parseInt(role.getOrDefault("enter_count", "0")) + 1));
                return ok(map("role_id", f.get("role_id"), "role_level", f.get("role_level"), "enter_count", role.get("enter_count")));
            }
            case "game/levelUp": {
                Map<String, String> role = roles.get(a.userId + "|" + f.get("server_no") + "|" + f.get("role_id"));
                if (role == null) return reply(ERR_ROLE, "role has not entered the game", null);
                role.put("role_level", f.get("role_level"));
                return ok(map("role_id", f.get("role_id"), "role_level", f.get("role_level")));
            }
            case "user/heart":
                return ok(map("userid", a.userId, "online_minutes", requests(path).size()));
            case "user/realName":
                return realName(a, f);
            case "user/sendGift": {
                String gift = a.userId + ":" + f.get("gift_type");
                if (!claimedGifts.add(gift)) return reply(ERR_GIFT, "gift already claimed", null);
                return ok(map("gift_type", f.get("gift_type"), "gift_code", "G" + f.get("gift_type") + "-" + a.userId,
                        "post_id", f.containsKey("post_id") ? f.get("post_id") : ""));
            }
            case "pay/createOrder": {
                if (empty(f.get("product_id"))) return reply(ERR_PARAM, "product missing", null);
                String orderNo = "SO" + (100000 + orders.size() + 1);
                Map<String, String> o = map("order_no", orderNo, "userid", a.userId, "product_id", f.get("product_id"),
                        "game_order_no", f.get("game_order_no"), "total_price", f.get("total_price"), "state", "created");
                orders.put(orderNo, o);
                return ok(map("order_no", orderNo, "product_id", f.get("product_id")));
            }
            case "pay/googleVerify":
                return verify(a, f);
            default: // coupon/list
                List<Map<String, String>> list = new ArrayList<>();
                for (Map<String, String> c : coupons) {
                    int used = couponUses.getOrDefault(a.userId + "-" + c.get("coupon_id"), 0);
                    if (used >= Integer.parseInt(c.get("usage_num"))) continue;
                    Map<String, String> item = new LinkedHashMap<>(c);
                    item.put("user_coupon_id", a.userId + "-" + c.get("coupon_id"));
                    item.put("use_num", String.valueOf(used));
                    list.add(item);
                }
                return ok(list);
        }
    }

    private String thirdLogin(Map<String, String> f) {
        String type = f.get("type");
        if (!"1".equals(type) && !"2".equals(type)) return reply(ERR_PARAM, "unknown account type " + type, null);
        if (empty(f.get("third_id")) || empty(f.get("third_token"))) return reply(ERR_THIRD, "third-party sign-in refused", null);
        boolean isNew = userIdOf(type, f.get("third_id")) == null;
        return loginAnswer(byUserId.get(addAccount(type, f.get("third_id"))), isNew);
    }

    /** The account of a third-party id, made on its first sign-in (or by a test); returns its user id. */
    public synchronized String addAccount(String type, String thirdId) {
        String key = type + ":" + thirdId;
        Account a = byThirdId.get(key);
        if (a == null) {
            a = new Account();
            a.userId = String.valueOf(100000 + byUserId.size() + 1);
            a.userName = ("1".equals(type) ? "fb_" : "gg_") + a.userId;
            a.accountType = type;
            a.autoToken = UUID.randomUUID().toString();
            byThirdId.put(key, a);
            byUserId.put(a.userId, a);
        }
        return a.userId;
    }

    private String tokenLogin(Map<String, String> f) {
        for (Account a : byUserId.values()) {
            if (a.autoToken.equals(f.get("auto_token"))) return loginAnswer(a, false);
        }
        return reply(ERR_AUTO_TOKEN, "auto login token invalid", null);
    }

    private String loginAnswer(Account a, boolean isNew) {
        a.token = UUID.randomUUID().toString();
        boolean cert = !a.cert.isEmpty();
        boolean reCert = cert && a.age < ADULT && !a.guardian;
        return ok(map("userid", a.userId, "username", a.userName, "token", a.token, "auto_token", a.autoToken,
                "account_type", a.accountType, "is_new", isNew ? 1 : 0, "is_cert", cert ? 1 : 0,
                "is_re_cert", reCert ? 1 : 0, "cert_info", new LinkedHashMap<>(a.cert)));
    }

    private String realName(Account a, Map<String, String> f) {
        String mobile = f.get("cc") + "-" + f.get("phone");
        String code = smsCodes.get(mobile);
        if (code == null || !code.equals(f.get("code"))) return reply(ERR_CODE, "verification code is wrong", null);
        int age;
        try {
            age = Period.between(LocalDate.parse(f.get("birth")), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return reply(ERR_PARAM, "birth date must be yyyy-MM-dd", null);
        }
        if (empty(f.get("name"))) return reply(ERR_PARAM, "name missing", null);
        smsCodes.remove(mobile);
        if ("2".equals(f.get("cert_type"))) {
            if (age < ADULT) return reply(ERR_AGE, "guardian must be an adult", null);
            if (mobile.equals(a.cert.get("mobile"))) return reply(ERR_PARAM, "guardian needs another mobile", null);
            a.guardian = true;
            return ok(map("is_need_guardian", 0, "age", age));
        }
        a.cert = map("name", f.get("name"), "gender", f.get("sex"), "birth", f.get("birth"), "mobile", mobile);
        a.age = age;
        return ok(map("is_need_guardian", age < ADULT && !a.guardian ? 1 : 0, "age", age));
    }

    private String verify(Account a, Map<String, String> f) {
        Map<String, String> o = orders.get(f.get("order_no"));
        if (o == null || !o.get("userid").equals(a.userId)) return reply(ERR_ORDER, "order not found", null);
        if ("paid".equals(o.get("state"))) return reply(ERR_PURCHASE, "order already paid", null);
        try {
            JsonObject p = JsonParser.parseString(f.get("purchase_data")).getAsJsonObject();
            String product = p.has("productIds") ? p.getAsJsonArray("productIds").get(0).getAsString()
                    : p.get("productId").getAsString();
            if (!o.get("product_id").equals(product)
                    || empty(p.get("purchaseToken").getAsString()) || empty(f.get("signature"))) {
                return reply(ERR_PURCHASE, "purchase does not match the order", null);
            }
        } catch (RuntimeException e) {
            return reply(ERR_PURCHASE, "purchase data unreadable", null);
        }
        o.put("state", "paid");
        return ok(map("order_no", o.get("order_no")));
    }

    // ---- helpers ----

    private String ok(Object data) {
        return reply(OK, "success", data);
    }

    private String reply(int code, String msg, Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("msg", msg);
        r.put("data", data == null ? new LinkedHashMap<>() : data);
        return gson.toJson(r);
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return (Map<String, V>) m;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return form;
    }
}
