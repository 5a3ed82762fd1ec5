/*
 * Stands in for the app's backend web service (its API on the app.*, backend.*, api.* hosts and the
 * APK download): one HTTPS server on 127.0.0.1:443, state in memory, seed data from
 * stubs/backend.json. The JVM maps the host names here with -Djdk.net.hosts.file=stubs/hosts and
 * trusts the certificate with -Djavax.net.ssl.trustStore=stubs/backend.p12 (password changeit,
 * type PKCS12). The key pair was made with:
 *   keytool -genkeypair -keystore stubs/backend.p12 -storetype PKCS12 -storepass changeit
 *     -alias backend -keyalg RSA -keysize 2048 -validity 9000 -startdate "2026/12/16 00:00:00"
 *     -dname "CN=app.proxyhost.example" -ext "SAN=dns:localhost,dns:app.service.example,
 *     dns:app.vpnservice.example,dns:backend.service.example,dns:app.shop.example,dns:api.example,
 *     dns:www.service.example,dns:app.proxyhost.example,dns:www.proxyhost.example,ip:127.0.0.1"
 * Billing: orders stay unpaid and VIP time never moves unless a test calls markPaid.
 */
package backend;

import com.brinoren.linkcn.Util;
import com.brinoren.linkcn.Utils.MyUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {
    private static final long DAY = 86400000L;
    private static final String NAME = "backend stand-in";
    private static final List<String> OPS = Arrays.asList(("init_android server rules_android notice version"
            + " login_android register_third validate_android profile mypayments_pc3 payment_order_android"
            + " mypayment_status_android").split(" "));
    private static final SecureRandom RND = new SecureRandom();
    private static final Map<String, User> users = new HashMap<>();    // username, or bindtype:uid
    private static final Map<String, User> sessions = new HashMap<>(); // logged-in session id -> user
    private static final Map<String, Order> orders = new HashMap<>();
    private static final JSONObject data;
    private static int version, seq;
    private static Thread holder; // runs this copy's server; interrupting it stops the server

    private static final class User {
        String name, password, id;
        long created, expiry;
        final List<Order> orders = new ArrayList<>();
    }

    private static final class Order {
        String id, price;
        int days;
        long time;
        boolean paid;
        User user;
    }

    static {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend.json")), UTF_8));
            version = data.getInt("version");
            JSONArray a = data.getJSONArray("users");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                User u = newUser(o.getString("username"), new SimpleDateFormat("yyyy-MM-dd").parse(o.getString("created")).getTime());
                u.password = o.getString("password");
                users.put(u.name, u);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Backend() {
    }

    /** Starts the server once; later calls do nothing while it runs. */
    public static synchronized void start() {
        if (holder != null && holder.isAlive()) return;
        try {
            // A copy of this class in another Robolectric sandbox may hold the port: stop it.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (NAME.equals(t.getName())) {
                    t.interrupt();
                    t.join();
                }
            }
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/backend.p12")) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", Backend::serve);
            holder = new Thread(() -> {
                s.start(); // its threads are daemons like this one, so they never keep the JVM up
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    s.stop(0);
                }
            }, NAME);
            holder.setDaemon(true);
            holder.start();
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** A test's own call: the order is paid and its user's VIP expiry moves on by its days. */
    public static synchronized void markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("no order " + orderId);
        if (o.paid) return;
        o.paid = true;
        o.user.expiry = Math.max(o.user.expiry, System.currentTimeMillis()) + o.days * DAY;
    }

    /** The newest version code that "version" serves. */
    public static synchronized void setVersion(int code) {
        version = code;
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), op = path.substring(path.lastIndexOf('/') + 1);
        String method = ex.getRequestMethod(), type = "text/plain; charset=utf-8", text = null;
        byte[] body = null;
        if (method.equals("GET") && op.equals("ty_android.apk")) {
            type = "application/vnd.android.package-archive";
            body = apk();
        } else if (method.equals("POST") && OPS.contains(op)) {
            Map<String, String> p = params(Objects.toString(ex.getRequestURI().getRawQuery(), "")
                    + "&" + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            try {
                text = answer(op, p);
            } catch (JSONException | IllegalArgumentException e) {
                text = error("请求无效");
            }
            if (text.startsWith("{") || text.startsWith("[")) type = "application/json; charset=utf-8";
        }
        int code = body != null || text != null ? 200 : 404;
        if (body == null) body = (text != null ? text : "not found").getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized String answer(String op, Map<String, String> p) throws JSONException {
        long now = System.currentTimeMillis();
        String sid = p.getOrDefault("sessionid", "");
        String uid = Util.decode(sid, p.getOrDefault("uid", ""));
        JSONObject info = new JSONObject(Util.decode(Util.encode(uid, sid), p.getOrDefault("info", "")));
        User user = sessions.get(sid);
        switch (op) {
            case "init_android":
                if (info.optString("country").equals("CN")) return "cnip";
                return ok(sid, new JSONObject().put("sessionid", session(user)).put("51cnlink", "51cnlink"));
            case "server":
                return ok(Util.encode(MyUtil.sha256(info.optString("uuid")), data.getJSONObject("lines").toString()));
            case "rules_android":
                String km = hex(32);
                return ok(Util.encode(MyUtil.sha256(km), data.getString("rules")) + km);
            case "notice":
                JSONArray all = data.getJSONArray("notices"), newer = new JSONArray();
                int last = p.getOrDefault("lastid", "").matches("\\d+") ? Integer.parseInt(p.get("lastid")) : 0;
                for (int i = 0; i < all.length(); i++) {
                    if (Integer.parseInt(all.getJSONObject(i).getString("id")) > last) newer.put(all.get(i));
                }
                return newer.toString();
            case "version":
                return String.valueOf(version);
            case "login_android":
                User u = users.get(info.optString("username"));
                if (u == null || !info.optString("password").equals(u.password)) return error("用户名或密码错误");
                return ok(sid, new JSONObject().put("sessionid", session(u)));
            case "register_third":
                String bindtype = p.getOrDefault("bindtype", "");
                if (!bindtype.equals("1") && !bindtype.equals("2")) return error("不支持的登录方式");
                JSONObject who = new JSONObject(Util.decode(sid, p.getOrDefault("userinfo", "")));
                String key = bindtype + ":" + who.getString("uid");
                User t = users.get(key);
                if (t == null) users.put(key, newUser(who.optString("name", key), now));
                return ok(sid, new JSONObject().put("sessionid", session(users.get(key))).put("first", t == null ? "1" : "0"));
        }
        if (user == null) return error("请先登录");
        boolean expired = user.expiry <= now;
        switch (op) {
            case "validate_android":
                String ip = Util.decode(sid, p.getOrDefault("ip", ""));
                JSONObject r = new JSONObject().put("51cnlink", "51cnlink").put("vip_expired", expired ? "yes" : "no")
                        .put("port", "").put("password", "");
                for (String group : new String[]{"default", "others"}) {
                    JSONArray lines = data.getJSONObject("lines").getJSONArray(group);
                    for (int i = 0; i < lines.length(); i++) {
                        JSONObject line = lines.getJSONObject(i);
                        if (line.getString("server").equals(ip)) {
                            r.put("port", line.getString("port")).put("password", line.getString("password"));
                        }
                    }
                }
                return ok(sid, r);
            case "profile":
                return ok(sid, new JSONObject().put("username", user.name).put("id", user.id)
                        .put("expireddate", expired ? "已过期" : date("yyyy-MM-dd", user.expiry))
                        .put("createdate", date("yyyy-MM-dd", user.created))
                        .put("vip_expired", expired ? "yes" : "no")
                        .put("expiredtime", user.expiry == 0 ? "" : String.valueOf(user.expiry / 1000))
                        .put("leftdays", expired ? "0" : String.valueOf((user.expiry - now + DAY - 1) / DAY)));
            case "mypayments_pc3":
                JSONArray list = new JSONArray();
                for (Order o : user.orders) {
                    list.put(new JSONObject().put("id", o.id).put("time", date("yyyy-MM-dd HH:mm:ss", o.time))
                            .put("price", o.price).put("status", o.paid ? "已支付" : "未支付"));
                }
                return ok(sid, list);
            case "payment_order_android":
                Order o = new Order();
                o.id = date("yyyyMMdd", now) + (1000 + ++seq);
                o.price = p.getOrDefault("price", "30.00");
                o.days = Integer.parseInt(p.getOrDefault("days", "30"));
                o.time = now;
                o.user = user;
                orders.put(o.id, o);
                user.orders.add(0, o);
                return ok(sid, new JSONObject().put("order_id", o.id).put("price", o.price));
            default: // mypayment_status_android
                Order paying = orders.get(p.getOrDefault("order_id", ""));
                if (paying == null || paying.user != user) return error("订单不存在");
                return ok(sid, new JSONObject().put("status", paying.paid ? "已支付" : "未支付"));
        }
    }

    private static User newUser(String name, long created) {
        User u = new User();
        u.name = name;
        u.id = String.valueOf(10001 + users.size());
        u.created = created;
        return u;
    }

    /** A new session id, bound to the user when there is one. */
    private static String session(User u) {
        String s = hex(20);
        if (u != null) sessions.put(s, u);
        return s;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return MyUtil.bytes2Hex(b);
    }

    private static String date(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    private static String ok(String sid, Object resp) {
        return ok(Util.encode(sid, resp.toString()));
    }

    private static String ok(String resp) { // Base64 and hex need no JSON escaping
        return "{\"status\":\"ok\",\"resp\":\"" + resp + "\"}";
    }

    private static String error(String title) {
        return "{\"status\":\"error\",\"title\":\"" + title + "\"}";
    }

    private static Map<String, String> params(String text) {
        Map<String, String> m = new HashMap<>();
        for (String kv : text.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    /**
     * The download is a zip that holds only version.txt with the current version code, not an
     * installable APK as the real download would be.
     */
    private static byte[] apk() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("version.txt"));
            z.write(String.valueOf(version).getBytes(UTF_8));
        }
        return b.toByteArray();
    }
}
