/*
 * Stand-in for the service's server, which cannot be had: the 24 PHP scripts under /controllers/
 * that both variants' service/net/HttpProtocol post to, the images they store, and the upgrade XML
 * with its APK that client/file/UpdateManager fetches. It runs in-process on 127.0.0.1 on a free
 * port and does the work on its own state in memory: users, sessions, check codes, contacts,
 * requests, replies, messages with their read flags, provides and images.
 *
 * Protocol (read off HttpProtocol): form or multipart POSTs; the session is the field or part
 * PHPSESSID, and fkphp, when sent, must name the same user. Every answer is HTTP 200 with one JSON
 * object on one line, non-ASCII escaped; a failure is {"success":false,"reason":<non-zero>,"msg":..}.
 * Item times are Unix seconds; cursors are microsecond stamps written as decimal seconds, and a
 * cursor of whole seconds (the client's own clock) counts up to the end of that second. Distances
 * are metres. The SMS gateway is not rebuilt: a check code is kept for checkCodeFor to read.
 *
 * A run points the apps at it: HttpProtocol.mStrBaseUrl = StubServer.shared().baseUrl() and
 * UpdateManager.UPGRADESITE = StubServer.shared().siteUrl().
 */
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

    /** Words that post.php and postshare.php refuse with reason -25. */
    public static final List<String> FORBIDDEN_WORDS = List.of("赌博", "毒品");

    private static final int PAGE = 10;              // requests per page
    private static final int RADIUS = 5000;          // metres, when a provider sets no distance
    private static final long M = 1000000;           // stamps are microseconds
    private static final String PLACEHOLDER = "none.png";
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mPYgAMwDC0JAJPFhAEUqQ1IAAAAAElFTkSuQmCC");
    private static final Pattern NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static StubServer shared;

    private static class User {
        int id, distance, status;
        String username = "", password = "", nick = "", email = "", mobile = "", imsi = "", img = "",
                provides = "", regDate = "";
        double lat, lng;
        boolean configured;                          // settings saved once: login's is_new is false
        Set<String> contacts = new LinkedHashSet<>(), latest = new LinkedHashSet<>();
    }

    private static class Req {
        int id, owner, kind, finished;               // kind 0 post.php, 1 postshare.php
        boolean show;                                // listed to everyone nearby
        String name, desc, pay;
        long stamp, expires, finishedAt;             // expires and finishedAt in seconds
        double lat, lng;
        Set<String> targets = new HashSet<>();       // phones, and "#id" of addressed users
    }

    private static class Rep {
        int id, reqId, author;
        String desc;
        long stamp;
    }

    private static class Msg {
        int id, repId, reqId, author;
        String text;
        long stamp;
        boolean read;                                // read by the thread's other participant
    }

    private static class Prov {
        int id, owner, distance;
        String name, desc, img, thumb, tag;
    }

    private static class Upload {
        final String name;
        final byte[] data;

        Upload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    private static class Fail extends RuntimeException {
        final int reason;

        Fail(int reason, String msg) {
            super(msg);
            this.reason = reason;
        }
    }

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> liveCodes = new HashSet<>();
    private final List<Req> requests = new ArrayList<>();
    private final List<Rep> replies = new ArrayList<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<Prov> provides = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private String version, info, apk;
    // ids, stamps and file names keep counting across reset(), so that nothing a client has
    // cached from an earlier run matches a new object
    private int lastId;
    private long lastStamp;

    /** The one running server of this class loader, started on first use. */
    public static synchronized StubServer shared() {
        if (shared == null) {
            shared = new StubServer();
        }
        return shared;
    }

    private StubServer() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "StubServer");
                t.setDaemon(true);
                return t;
            }));
            // the dispatcher thread inherits its starter's daemon flag, so a run can still end
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        reset();
    }

    public String baseUrl() {
        return siteUrl() + "/controllers/";
    }

    public String siteUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Forgets all users, sessions, codes, requests, threads, provides, images and the release. */
    public synchronized void reset() {
        users.clear();
        sessions.clear();
        codes.clear();
        liveCodes.clear();
        requests.clear();
        replies.clear();
        messages.clear();
        provides.clear();
        files.clear();
        version = "0";                               // older than any app: nothing to offer
        info = "";
        apk = "release-" + (++lastId) + ".apk";
    }

    /** The last check code "sent" to that number, or null. */
    public synchronized String checkCodeFor(String mobile) {
        return codes.get(norm(mobile));
    }

    /** Makes the upgrade XML offer this release, with an APK file behind its url. */
    public synchronized void publish(String version, String info) {
        this.version = version;
        this.info = info;
        apk = "release-" + (++lastId) + ".apk";
    }

    /** Verifies the user with that number as a provider: the "authorized" bit 0x40 of status. */
    public synchronized void authorize(String mobile) {
        find(users.values(), u -> norm(u.mobile).equals(norm(mobile)), "unknown user").status |= 0x40;
    }

    // ---- HTTP ----

    private void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            String file = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = x.getRequestBody().readAllBytes();
            if (file.endsWith(".php")) {
                String type = x.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> q = new HashMap<>();
                Map<String, Upload> up = new HashMap<>();
                if (type != null && type.startsWith("multipart/")) {
                    multipart(body, type, q, up);
                } else {
                    form(new String(body, UTF_8), q);
                }
                String json;
                try {
                    JSONObject o = run(file.substring(0, file.length() - 4), q, up);
                    json = o == null ? null : o.toString();
                } catch (Fail f) {
                    json = new JSONObject().put("success", false).put("reason", f.reason)
                            .put("msg", f.getMessage()).toString();
                }
                send(x, json == null ? 404 : 200, "application/json; charset=UTF-8",
                        json == null ? new byte[0] : ascii(json).getBytes(UTF_8));
            } else {
                byte[] data = null;
                String type = "application/octet-stream";
                synchronized (this) {
                    if (path.equals("/uploads/" + file)) {
                        data = file.equals(PLACEHOLDER) ? PLACEHOLDER_PNG : files.get(file);
                        type = file.endsWith(".png") ? "image/png" : "image/jpeg";
                    } else if (path.equals("/apks/upgrade.xml")) {
                        data = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application version=\""
                                + attr(version) + "\" url=\"" + attr(siteUrl() + "/apks/" + apk)
                                + "\" info=\"" + attr(info) + "\"/>\n").getBytes(UTF_8);
                        type = "text/xml; charset=UTF-8";
                    } else if (path.equals("/apks/" + apk)) {
                        // The release body is only the text "APK " and the version, not an
                        // installable package as a real release file would be; UpdateTest compares
                        // the downloaded file with this text.
                        data = ("APK " + version).getBytes(UTF_8);
                        type = "application/vnd.android.package-archive";
                    }
                }
                send(x, data == null ? 404 : 200, type, data == null ? new byte[0] : data);
            }
        } catch (IOException e) {
            // the client hung up early: sendCheckCode.php never reads its answer
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(x, 500, "text/plain", new byte[0]);
            } catch (IOException ignored) {
            }
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            x.getResponseBody().write(data);
        }
    }

    /** Form fields; a name without "=" (a null value in httpclient 4.5) counts as absent. */
    private static void form(String body, Map<String, String> q) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
            if (!value.isEmpty()) {
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), value);
            }
        }
    }

    /** commons-httpclient 3.1 multipart: text parts go to q, file parts to up. */
    private static void multipart(byte[] body, String type, Map<String, String> q, Map<String, Upload> up) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) {
            return;
        }
        byte[] delim = ("\r\n--" + b.group(1)).getBytes(ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] blank = "\r\n\r\n".getBytes(ISO_8859_1);
        for (int at = find(data, delim, 0); at >= 0; ) {
            int head = at + delim.length;
            int end = find(data, blank, head);
            int next = end < 0 ? -1 : find(data, delim, end + 4);
            if (next < 0) {
                break;                               // past the closing "--boundary--"
            }
            String headers = new String(data, head, end - head, UTF_8);
            byte[] content = Arrays.copyOfRange(data, end + 4, next);
            Matcher name = NAME.matcher(headers), file = FILENAME.matcher(headers);
            if (name.find() && file.find()) {
                String path = file.group(1);
                up.put(name.group(1), new Upload(path.substring(path.lastIndexOf('/') + 1), content));
            } else if (name.find(0) && content.length > 0) {
                q.put(name.group(1), new String(content, UTF_8));
            }
            at = next;
        }
    }

    private static int find(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String ascii(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    // ---- the scripts ----

    private synchronized JSONObject run(String script, Map<String, String> q, Map<String, Upload> up)
            throws Exception {
        switch (script) {
            case "syncTimestamp":
                return ok().put("timestamp", cursor());
            case "sendCheckCode": {
                String mobile = norm(need(q, "mobile"));
                codes.put(mobile, String.format("%04d", random.nextInt(10000)));
                liveCodes.add(mobile);
                return ok().put("msg", "check code sent");
            }
            case "checkMobile": {
                String imsi = need(q, "imsi");
                return ok().put("mobile", find(users.values(), u -> imsi.equals(u.imsi), "no user for this imsi").mobile);
            }
            case "login": {
                // by mobile (the apps' way), else by name and password, else by the bound IMSI
                Predicate<User> who = q.containsKey("mobile") ? x -> norm(x.mobile).equals(norm(q.get("mobile")))
                        : q.containsKey("username") ? x -> x.username.equals(q.get("username"))
                                && x.password.equals(q.getOrDefault("password", ""))
                        : x -> x.imsi.equals(q.get("imsi"));
                User u = users.values().stream().filter(who).findFirst()
                        .orElseThrow(() -> new Fail(-1, "unknown user or wrong password"));
                locate(u, q);
                return ok().put("userid", "" + u.id).put("PHPSESSID", session(u)).put("is_new", !u.configured)
                        .put("msg", "logged in").put("email", u.email).put("mobile", u.mobile)
                        .put("nickname", u.nick).put("imgurl", u.img).put("distance", u.distance)
                        .put("provides", u.provides);
            }
            case "register": {
                String mobile = need(q, "mobile");
                if (users.values().stream().anyMatch(u -> norm(u.mobile).equals(norm(mobile)))) {
                    throw new Fail(-4, "mobile already registered");
                }
                useCode(mobile, q.get("checkcode"));
                User u = new User();
                u.id = ++lastId;
                u.mobile = mobile;
                u.username = u.nick = q.getOrDefault("name", "");
                u.password = q.getOrDefault("password", "");
                u.email = q.getOrDefault("email", "");
                u.regDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                users.put(u.id, u);
                locate(u, q);
                return ok().put("userid", "" + u.id).put("PHPSESSID", session(u)).put("msg", "registered");
            }
            case "addContacts": {
                User me = caller(q);
                if ("1".equals(q.get("all"))) {
                    me.contacts.clear();
                    me.latest.clear();
                }
                me.latest.addAll(phones(q.get("latest")));
                me.contacts.addAll(me.latest);
                me.contacts.addAll(phones(q.get("contacts")));
                JSONArray friends = new JSONArray();
                for (Set<String> set : List.of(me.latest, me.contacts)) {
                    for (User u : users.values()) {
                        boolean listed = set == me.latest || !me.latest.contains(norm(u.mobile));
                        if (u != me && listed && set.contains(norm(u.mobile))) {
                            friends.put(profile(u, me));
                        }
                    }
                }
                return ok().put("friends", friends);
            }
            case "getProfile": {
                User me = caller(q);
                User u = users.get(num(q, "userid"));
                if (u == null) {
                    throw new Fail(-12, "no such user");
                }
                return ok().put("profiles", "[" + profile(u, me) + "]");
            }
            case "getRequestListAll": {
                double lat = dbl(q, "loclat"), lng = dbl(q, "loclng");
                List<Req> open = requests.stream().filter(r -> r.show).toList();
                List<Req> list = q.containsKey("page")
                        ? older(open, q.get("timestamp"), (Math.max(num(q, "page"), 1) - 1) * PAGE)
                        : newer(open, q.get("timestamp"));
                JSONArray a = new JSONArray();
                for (Req r : list) {
                    a.put(request(r, lat, lng, false));
                }
                return ok().put("timestamp", cursor()).put("postings", a);
            }
            case "getRequestList": {
                User me = caller(q);
                int owner = num(q, "friendid");
                double lat = dbl(q, "loclat"), lng = dbl(q, "loclng");
                List<Req> mine = requests.stream().filter(r -> r.owner == owner && visible(r, me)).toList();
                List<Req> list = q.containsKey("page") && num(q, "page") > 0
                        ? older(mine, q.get("timestamp"), num(q, "page") * PAGE) : newer(mine, q.get("timestamp"));
                JSONArray a = new JSONArray();
                for (Req r : list) {
                    a.put(request(r, lat, lng, false));
                }
                return ok().put("timestamp", cursor()).put("requests", a);
            }
            case "getRequestDetail": {
                caller(q);
                int id = num(q, "reqid");
                Req r = find(requests, x -> x.id == id, "no such request");
                return ok().put("postings", request(r, r.lat, r.lng, false));
            }
            case "post":
            case "postshare": {
                User me = caller(q);
                boolean share = script.equals("postshare");
                Req r = new Req();
                r.name = need(q, "name");
                r.desc = q.getOrDefault("desc", "");
                for (String w : FORBIDDEN_WORDS) {
                    if (r.name.contains(w) || r.desc.contains(w)) {
                        throw new Fail(-25, "forbidden word");
                    }
                }
                r.id = ++lastId;
                r.owner = me.id;
                r.kind = share ? 1 : 0;
                r.show = !share || "1".equals(q.get("show"));
                r.pay = q.getOrDefault("pay", "0");
                r.lat = dbl(q, "loclat");
                r.lng = dbl(q, "loclng");
                r.stamp = tick();
                r.expires = r.stamp / M + num(q, "exptime") * 3600L;
                // providers' phones "p1,p2," (post) or friends "id<->phone,..." (postshare)
                for (String item : q.getOrDefault(share ? "friends" : "mobile", "").split(",")) {
                    String[] idPhone = item.split("<->");
                    if (idPhone.length == 2) {
                        r.targets.add("#" + idPhone[0].trim());
                    }
                    if (!norm(idPhone[idPhone.length - 1]).isEmpty()) {
                        r.targets.add(norm(idPhone[idPhone.length - 1]));
                    }
                }
                requests.add(r);
                return ok().put("msg", share ? "asked" : "posted");
            }
            case "postGetProviders": {
                User me = caller(q);
                String name = q.getOrDefault("name", "").trim().toLowerCase();
                double lat = dbl(q, "loclat"), lng = dbl(q, "loclng");
                List<User> found = new ArrayList<>();
                for (User u : users.values()) {
                    if (u != me && !name.isEmpty() && offers(u, name)) {
                        found.add(u);
                    }
                }
                found.sort(Comparator.comparingDouble(u -> metres(lat, lng, u.lat, u.lng)));
                // nearby: within the provider's own distance setting; the others are recommended
                JSONArray nearby = new JSONArray(), recommend = new JSONArray();
                for (User u : found) {
                    (metres(lat, lng, u.lat, u.lng) <= (u.distance > 0 ? u.distance : RADIUS) ? nearby : recommend)
                            .put(new JSONObject().put("name", u.nick).put("mobile", u.mobile)
                                    .put("loclat", "" + u.lat).put("loclng", "" + u.lng).put("imgUrl", u.img)
                                    .put("status", u.status));
                }
                return ok().put("nearby", nearby).put("recommend", recommend);
            }
            case "reply": {
                User me = caller(q);
                int id = num(q, "reqid");
                Req r = find(requests, x -> x.id == id, "no such request");
                String text = need(q, "repdesc");
                if (r.owner == me.id) {
                    throw new Fail(-13, "this is your own request");
                }
                Rep p = replies.stream().filter(x -> x.reqId == r.id && x.author == me.id).findFirst().orElse(null);
                if (p == null) {
                    p = new Rep();
                    p.id = ++lastId;
                    p.reqId = r.id;
                    p.author = me.id;
                    p.desc = text;
                    p.stamp = tick();
                    replies.add(p);
                }
                message(p, me, text);
                return ok().put("msg", "replied").put("repid", "" + p.id);
            }
            case "addMessage": {
                User me = caller(q);
                int id = num(q, "repid");
                Rep p = find(replies, x -> x.id == id, "no such thread");
                if (!takesPart(p, me)) {
                    throw new Fail(-13, "not in this thread");
                }
                return ok().put("msg", "sent").put("msgid", "" + message(p, me, need(q, "msg")).id);
            }
            case "updateMessage": {
                User me = caller(q);
                int id = num(q, "msgid");
                Msg m = find(messages, x -> x.id == id, "no such message");
                if (!takesPart(find(replies, x -> x.id == m.repId, "no such thread"), me)) {
                    throw new Fail(-13, "not in this thread");
                }
                m.read |= m.author != me.id;
                return ok();
            }
            case "finishRequest": {
                User me = caller(q);
                Rep p = null;                                // finished by that reply, when repid is sent
                int reqId;
                if (q.containsKey("reqid")) {
                    reqId = num(q, "reqid");
                } else {
                    int repId = num(q, "repid");
                    p = find(replies, x -> x.id == repId, "no such reply");
                    reqId = p.reqId;
                }
                Req r = find(requests, x -> x.id == reqId, "no such request");
                if (r.owner != me.id) {
                    throw new Fail(-13, "not your request");
                }
                r.finished = p == null ? -1 : p.id;
                r.finishedAt = System.currentTimeMillis() / 1000;
                return ok().put("msg", "finished");
            }
            case "getRefreshAll": {
                User me = caller(q);
                Long since = since(q.get("timestamp"));
                long from = since == null ? Long.MIN_VALUE : since;
                JSONArray postings = new JSONArray(), mine = new JSONArray(), others = new JSONArray(),
                        msgs = new JSONArray();
                for (Req r : requests) {
                    if (r.owner == me.id && r.stamp > from) {
                        postings.put(request(r, r.lat, r.lng, true));
                    }
                }
                for (Rep p : replies) {
                    User owner = users.get(ownerOf(p));
                    if (p.stamp > from && p.author == me.id) {
                        mine.put(reply(p, owner));       // described by the other party
                    } else if (p.stamp > from && owner == me) {
                        others.put(reply(p, users.get(p.author)));
                    }
                }
                for (Msg m : messages) {
                    Rep p = find(replies, x -> x.id == m.repId, "no such thread");
                    if (m.stamp > from && takesPart(p, me)) {
                        msgs.put(new JSONObject().put("userid", "" + m.author).put("id", "" + m.id)
                                .put("repid", "" + m.repId).put("reqid", "" + m.reqId)
                                .put("status", m.author != me.id && !m.read ? 2 : 1)
                                .put("time", "" + m.stamp / M).put("msg", m.text)
                                .put("nickname", users.get(m.author).nick));
                    }
                }
                return ok().put("timestamp", cursor()).put("postings", postings).put("my_replies", mine)
                        .put("other_replies", others).put("messages", msgs);
            }
            case "updateUser": {
                User me = caller(q);
                if (q.containsKey("distance")) {             // the settings form
                    me.distance = num(q, "distance");
                    me.provides = q.getOrDefault("provides", "");
                    me.configured = true;
                }
                String mobile = q.get("mobile");
                if (mobile != null && !norm(mobile).equals(norm(me.mobile))) {
                    if (users.values().stream().anyMatch(u -> norm(u.mobile).equals(norm(mobile)))) {
                        throw new Fail(-4, "mobile already registered");
                    }
                    useCode(mobile, q.get("checkcode"));
                    me.mobile = mobile;
                }
                locate(me, q);                               // a new IMSI
                me.email = q.getOrDefault("email", me.email);
                me.nick = q.getOrDefault("name", me.nick);
                return ok().put("msg", "updated");
            }
            case "uploadImage": {
                User me = caller(q);
                Upload f = up.get("userimage");
                if (f == null || f.data.length == 0) {
                    throw new Fail(-11, "no image");
                }
                me.img = store("head_" + me.id, f);
                return ok().put("filename", me.img).put("msg", "uploaded");
            }
            case "addProvide": {
                User me = caller(q);
                Prov p = new Prov();
                p.name = need(q, "name");
                p.desc = q.getOrDefault("desc", "");
                p.id = ++lastId;
                p.owner = me.id;
                p.distance = me.distance;
                p.tag = p.name;
                Upload f = up.get("provideimage");               // "noname" and empty: no photo
                if (f != null && f.data.length > 0) {
                    p.img = store("provide_" + p.id, f);
                    p.thumb = store("thumb_" + p.id, f);
                } else {
                    p.img = p.thumb = siteUrl() + "/uploads/" + PLACEHOLDER;
                }
                provides.add(p);
                return ok().put("provide", new JSONArray().put(provide(p)));
            }
            case "deleteProvide": {
                User me = caller(q);
                int id = num(q, "provideid");
                Prov p = find(provides, x -> x.id == id, "no such provide");
                if (p.owner != me.id) {
                    throw new Fail(-13, "not your provide");
                }
                provides.remove(p);
                return ok().put("msg", "deleted");
            }
            case "getProvides": {
                caller(q);
                int owner = num(q, "userid");
                JSONArray a = new JSONArray();
                for (Prov p : provides) {
                    if (p.owner == owner) {
                        a.put(provide(p));
                    }
                }
                return ok().put("provides", a);
            }
            case "getHotLabels": {
                Map<String, Integer> weights = new HashMap<>();
                for (Req r : requests) {
                    weights.merge(r.name, 1, Integer::sum);
                }
                List<Map.Entry<String, Integer>> top = new ArrayList<>(weights.entrySet());
                top.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()));
                JSONArray a = new JSONArray();
                for (Map.Entry<String, Integer> e : top.subList(0, Math.min(20, top.size()))) {
                    a.put(new JSONObject().put("tag", e.getKey()).put("weight", e.getValue()));
                }
                return ok().put("labels", a);
            }
            default:
                return null;
        }
    }

    // ---- state helpers ----

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    private static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) {
            throw new Fail(-11, "missing " + key);
        }
        return v;
    }

    private static int num(Map<String, String> q, String key) {
        try {
            return Integer.parseInt(need(q, key).trim());
        } catch (NumberFormatException e) {
            throw new Fail(-11, "bad " + key);
        }
    }

    private static double dbl(Map<String, String> q, String key) {
        try {
            return Double.parseDouble(q.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            throw new Fail(-11, "bad " + key);
        }
    }

    private static <T> T find(Iterable<T> items, Predicate<T> test, String missing) {
        for (T t : items) {
            if (test.test(t)) {
                return t;
            }
        }
        throw new Fail(-12, missing);
    }

    /** The caller: PHPSESSID's user, who must be the fkphp user when one is sent. */
    private User caller(Map<String, String> q) {
        Integer id = sessions.get(q.get("PHPSESSID"));
        String fk = q.get("fkphp");
        if (id == null || fk != null && !fk.equals(id.toString())) {
            throw new Fail(-10, "not logged in");
        }
        return users.get(id);
    }

    private String session(User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.id);
        return sid;
    }

    /** Takes the sent location, and binds the sent IMSI (a SIM) to u alone. */
    private void locate(User u, Map<String, String> q) {
        if (q.containsKey("loclat") && q.containsKey("loclng")) {
            u.lat = dbl(q, "loclat");
            u.lng = dbl(q, "loclng");
        }
        if (q.containsKey("imsi")) {
            users.values().forEach(x -> x.imsi = x.imsi.equals(q.get("imsi")) ? "" : x.imsi);
            u.imsi = q.get("imsi");
        }
    }

    private void useCode(String mobile, String code) {
        String m = norm(mobile);
        if (!liveCodes.contains(m) || !codes.get(m).equals(code)) {
            throw new Fail(-14, "wrong check code");
        }
        liveCodes.remove(m);
    }

    /** A phone number without spaces, dashes, brackets and the +86 / 0086 prefix. */
    private static String norm(String phone) {
        return phone == null ? "" : phone.replaceAll("[\\s\\-()]", "").replaceFirst("^(\\+86|0086)", "");
    }

    private static List<String> phones(String list) {
        List<String> out = new ArrayList<>();
        for (String p : (list == null ? "" : list).split("[,;]")) {
            if (!norm(p).isEmpty()) {
                out.add(norm(p));
            }
        }
        return out;
    }

    private boolean isFriend(User owner, User u) {
        return owner.contacts.contains(norm(u.mobile));
    }

    /** Public requests, the owner's own, and those addressed to u (a consult to nobody: all friends). */
    private boolean visible(Req r, User u) {
        return r.show || r.owner == u.id || r.targets.contains("#" + u.id) || r.targets.contains(norm(u.mobile))
                || r.kind == 1 && r.targets.isEmpty() && isFriend(users.get(r.owner), u);
    }

    private int ownerOf(Rep p) {
        return find(requests, r -> r.id == p.reqId, "no such request").owner;
    }

    private boolean takesPart(Rep p, User u) {
        return p.author == u.id || ownerOf(p) == u.id;
    }

    private Msg message(Rep p, User author, String text) {
        Msg m = new Msg();
        m.id = ++lastId;
        m.repId = p.id;
        m.reqId = p.reqId;
        m.author = author.id;
        m.text = text;
        m.stamp = tick();
        messages.add(m);
        return m;
    }

    /** Whether u offers what name asks for: a label of its settings, or a provide's name or tag. */
    private boolean offers(User u, String name) {
        List<String> words = new ArrayList<>(Arrays.asList(u.provides.split("[,;，；\\s]+")));
        for (Prov p : provides) {
            if (p.owner == u.id) {
                words.add(p.name);
                words.add(p.tag);
            }
        }
        for (String w : words) {
            String t = w.trim().toLowerCase();
            if (!t.isEmpty() && (name.contains(t) || t.contains(name))) {
                return true;
            }
        }
        return false;
    }

    private String store(String prefix, Upload f) {
        int dot = f.name.lastIndexOf('.');
        String ext = dot >= 0 && f.name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")
                ? f.name.substring(dot).toLowerCase() : ".jpg";
        String name = prefix + "_" + (++lastId) + ext;
        files.put(name, f.data);
        return siteUrl() + "/uploads/" + name;
    }

    // ---- time and cursors ----

    /** A strictly increasing stamp in microseconds. */
    private long tick() {
        lastStamp = Math.max(System.currentTimeMillis() * 1000, lastStamp + 1);
        return lastStamp;
    }

    private String cursor() {
        long s = tick();
        return s / M + "." + String.format("%06d", s % M);
    }

    /** A cursor in microseconds, or null when there is none ("null", "", not a number). */
    private static Long since(String ts) {
        try {
            return new BigDecimal(ts.trim()).movePointRight(6).longValue();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The newest stamp a cursor takes in; whole seconds take in all of that second. */
    private static long until(String ts) {
        Long s = since(ts);
        return s == null ? Long.MAX_VALUE : ts.contains(".") ? s : s + M - 1;
    }

    /** After the cursor, oldest first; without one, the newest page, oldest first. */
    private static List<Req> newer(List<Req> list, String ts) {
        Long s = since(ts);
        return s != null ? list.stream().filter(r -> r.stamp > s).toList()
                : list.subList(Math.max(0, list.size() - PAGE), list.size());
    }

    /** Up to the cursor, newest first, a page from offset on. */
    private static List<Req> older(List<Req> list, String ts, int offset) {
        long u = until(ts);
        List<Req> out = new ArrayList<>(list.stream().filter(r -> r.stamp <= u).toList());
        Collections.reverse(out);
        return out.subList(Math.min(offset, out.size()), Math.min(offset + PAGE, out.size()));
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6378137 * Math.asin(Math.sqrt(a));   // the earth radius that the client's Util uses
    }

    // ---- JSON shapes, keys as HttpProtocol and Profile read them ----

    private JSONObject request(Req r, double lat, double lng, boolean mine) throws Exception {
        User o = users.get(r.owner);
        long now = System.currentTimeMillis() / 1000, left = Math.floorDiv(r.expires - now, 3600);
        JSONObject j = new JSONObject().put("id", "" + r.id).put("name", r.name).put("pay", r.pay)
                .put("time", "" + r.stamp / M).put("timefinish", "" + r.finishedAt).put("exptime", "" + r.expires)
                .put("desc", r.desc).put("userid", "" + r.owner).put("loclat", "" + r.lat).put("loclng", "" + r.lng)
                .put("nickname", o.nick).put("imgurl", o.img).put("distance", Math.round(metres(lat, lng, r.lat, r.lng)))
                .put("status", "" + r.kind).put("expired", now >= r.expires ? "1" : "0")
                .put("finished", "" + r.finished);
        return mine ? j.put("timeleft", "" + left) : j.put("timeleft", left);
    }

    private JSONObject reply(Rep p, User who) throws Exception {
        return new JSONObject().put("id", "" + p.id).put("userid", "" + who.id).put("reqid", "" + p.reqId)
                .put("time", "" + p.stamp / M).put("desc", p.desc).put("nickname", who.nick)
                .put("imgurl", who.img).put("mobile", who.mobile);
    }

    private JSONObject profile(User u, User viewer) throws Exception {
        String reqname = "";
        for (Req r : requests) {
            if (r.owner == u.id && visible(r, viewer)) {
                reqname = r.name;
            }
        }
        return new JSONObject().put("id", u.id).put("username", u.username).put("password", "").put("type", 0)
                .put("name", u.nick).put("email", u.email).put("mobile", u.mobile).put("regDate", u.regDate)
                .put("imgUrl", u.img).put("status", u.status).put("rating", 0.0).put("rateTimes", 0)
                .put("loclat", u.lat).put("loclng", u.lng).put("distance", u.distance)
                .put("provides", u.provides).put("http", "").put("reqname", reqname);
    }

    private static JSONObject provide(Prov p) throws Exception {
        return new JSONObject().put("id", p.id).put("userid", p.owner).put("name", p.name).put("desc", p.desc)
                .put("imgurl", p.img).put("thumbnail", p.thumb).put("distance", p.distance).put("tag", p.tag);
    }
}
