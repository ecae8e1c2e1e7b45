// Stand-in, not the real thing: a small local HTTP server that plays the app's servers for tests and
// for runs on this machine. It stands in for the information & message service (URLTools'
// /ydg3web/... URLs), the violation service (/cxmobile/androidAction.do), the attachment host
// (pictures and the video under /upload/...) and the weather service (/data/101190601.html).
// Every answer is computed from the seed file (seed.json next to this class) and the request;
// what the app sends (registrations, messages, phone numbers) is kept in memory while it runs.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Usage: {@code ServerStandIn s = new ServerStandIn(0); s.start(); s.getBaseUrl(); ... s.stop();}
 * Port 0 picks a free port. getBaseUrl() is "http://127.0.0.1:PORT" without a trailing slash.
 */
public class ServerStandIn {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    // ---- seed file shapes (field names are the keys of seed.json) ----

    static class Seed {
        int servedVersionCode;
        String apkName;
        int pageSize;
        Weather weather;
        List<Notice> notices;
        List<User> users;
        List<Msg> messages;
        List<Vehicle> vehicles;
        List<Driver> drivers;
    }

    static class Weather { String cityId; String city; List<Day> days; }
    static class Day { String weather; String temp; String wind; }
    static class Notice { int id; int type; String title; String content; String publicTime; List<Att> atts; }
    static class Att { String path; int type; }
    static class User { int userId; String name; String password; String realName; String phone; String email; }
    static class Msg { int id; int type; int userId; String time; String content; String reply; String replyTime; }
    static class Vehicle { String plate; String type; String code; List<Violation> violations; }
    static class Violation {
        String id; String code; String act; String place; String time; String source;
        int fine; int points; int photos;
    }
    static class Driver { String licence; String archive; String name; String carClass; int points; String periodEnd; String status; }

    /** One HTTP answer. */
    static class Reply {
        final int status; final String contentType; final byte[] body;
        Reply(int status, String contentType, byte[] body) {
            this.status = status; this.contentType = contentType; this.body = body;
        }
    }

    private static final String JSON = "application/json; charset=UTF-8";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Seed seed;
    private final List<User> users;
    private final List<Msg> messages;
    private final List<String[]> phoneNumbers = new ArrayList<String[]>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Att> attachments = new HashMap<String, Att>();
    private final byte[] apk;
    private byte[] video;

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    /** Reads the default seed: server/seed.json on the class path, else stubs/host/server/seed.json. */
    public ServerStandIn(int port) throws IOException {
        this(port, null);
    }

    /** Reads the given seed file (null: the default one). */
    public ServerStandIn(int port, Path seedFile) throws IOException {
        this.requestedPort = port;
        this.seed = readSeed(seedFile);
        this.users = new ArrayList<User>(seed.users);
        this.messages = new ArrayList<Msg>(seed.messages);
        for (Notice n : seed.notices) {
            if (n.atts == null) continue;
            for (Att a : n.atts) attachments.put(a.path.trim(), a);
        }
        this.apk = buildApk();
    }

    private static Seed readSeed(Path seedFile) throws IOException {
        InputStream in;
        if (seedFile != null) {
            in = Files.newInputStream(seedFile);
        } else {
            in = ServerStandIn.class.getResourceAsStream("seed.json");
            if (in == null) in = Files.newInputStream(Paths.get("stubs", "host", "server", "seed.json"));
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, Seed.class);
        }
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", no trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * The same URL on this stand-in: scheme, host and port are swapped for the base URL, e.g.
     * rebase("http://203.0.113.2:8000/ydg3web/...") or rebase(URLTools.TQYB_URL).
     */
    public String rebase(String url) {
        return url.replaceFirst("^https?://[^/]+", getBaseUrl());
    }

    /** Path and raw query of every request received so far, in order. */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<String>(requestLog);
        }
    }

    /** The phone number and IMSI of every tjnumber call so far, as "number/imsi". */
    public synchronized List<String> submittedNumbers() {
        List<String> out = new ArrayList<String>();
        for (String[] n : phoneNumbers) out.add(n[0] + "/" + n[1]);
        return out;
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        requestLog.add(rawQuery == null ? path : path + "?" + rawQuery);
        Map<String, String> q = parseQuery(rawQuery);
        Reply reply;
        try {
            reply = route(path, q);
        } catch (RuntimeException | IOException e) {
            reply = json(500, fail("stand-in error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String path, Map<String, String> q) throws IOException {
        String method = q.getOrDefault("method", "");
        switch (path) {
            case "/ydg3web/WebViews/Info.aspx": return info(method, q);
            case "/ydg3web/WebViews/Ptly.aspx": return ptly(method, q);
            case "/ydg3web/WebViews/CheckAppVersion.aspx": return version(method, q);
            case "/cxmobile/androidAction.do": return violations(method, q);
            default:
        }
        if (path.equals("/data/" + seed.weather.cityId + ".html")) return weather();
        Att att = attachments.get(path.startsWith("/") ? path.substring(1) : path);
        if (att != null) return attachment(att);
        return json(404, fail("no such path: " + path));
    }

    // ---- information and users: /ydg3web/WebViews/Info.aspx ----

    private synchronized Reply info(String method, Map<String, String> q) {
        switch (method) {
            case "getInfoList": {
                List<Integer> types = new ArrayList<Integer>();
                for (String t : q.getOrDefault("contentType", "").split(",")) {
                    int type = toInt(t, -1);
                    if (type >= 0) types.add(type);
                }
                int page = Math.max(1, toInt(q.get("page"), 1));
                List<Notice> all = noticesOfTypes(types, null);
                int from = Math.min((page - 1) * seed.pageSize, all.size());
                int to = Math.min(from + seed.pageSize, all.size());
                boolean more = to < all.size();
                List<Object> out = new ArrayList<Object>();
                for (Notice n : all.subList(from, to)) out.add(infoJson(n, more));
                return json(200, out);
            }
            case "getInfoById": {
                int id = toInt(q.get("contentId"), -1);
                for (Notice n : seed.notices) {
                    if (n.id == id) return json(200, infoJson(n, false));
                }
                return json(404, fail("没有该信息"));
            }
            case "getInfoByDate": return newSince(q, Arrays.asList(1, 2, 3, 4, 5));
            case "getAqxcInfoByDate": return newSince(q, Arrays.asList(7, 8, 9, 10));
            case "getGzdtInfoByDate": return newSince(q, Arrays.asList(6));
            case "login": {
                User u = userByName(q.get("userName"));
                if (u == null || !u.password.equals(q.getOrDefault("passWord", "").trim())) {
                    return json(200, result(false, 0, "用户名或密码错误"));
                }
                return json(200, result(true, u.userId, "登录成功"));
            }
            case "reg": {
                String name = q.getOrDefault("userName", "").trim();
                String password = q.getOrDefault("passWord", "").trim();
                if (name.isEmpty() || password.isEmpty()) return json(200, result(false, 0, "用户名和密码不能为空"));
                if (userByName(name) != null) return json(200, result(false, 0, "用户名“" + name + "”已被注册"));
                User u = new User();
                u.userId = 1;
                for (User other : users) u.userId = Math.max(u.userId, other.userId + 1);
                u.name = name;
                u.password = password;
                u.realName = q.getOrDefault("rename", "");
                u.phone = q.getOrDefault("phone", "");
                u.email = q.getOrDefault("email", "");
                users.add(u);
                return json(200, result(true, u.userId, "注册成功"));
            }
            case "tjnumber":
                phoneNumbers.add(new String[] { q.getOrDefault("phoneNumber", ""), q.getOrDefault("imsi", "") });
                return json(200, result(true, 0, "提交成功"));
            case "loadMyLy": {
                // The user's messages that have a reply, newest first.
                int userId = toInt(q.get("userId"), -1);
                List<Object> out = new ArrayList<Object>();
                for (Msg m : newestFirst(messages)) {
                    if (m.userId == userId && replied(m)) out.add(ptlyJson(m, false));
                }
                return json(200, out);
            }
            default:
                return json(404, fail("unknown method: " + method));
        }
    }

    /**
     * Notices of the given types published strictly after dateParam timeParam, newest first.
     * Accepted: dateParam yyyy-MM-dd (also yyyy/M/d) with timeParam HH:mm:ss or HH:mm (blank:
     * midnight); dateParam "yyyy-MM-dd HH:mm:ss" alone; or dateParam as epoch milliseconds (what
     * MainActivity.onDestroy stores; MessageFormat's grouping commas are ignored), in which case
     * timeParam is ignored. Times are read in this JVM's default time zone. Anything else: 400.
     */
    private Reply newSince(Map<String, String> q, List<Integer> types) {
        LocalDateTime since = parseSince(q.getOrDefault("dateParam", ""), q.getOrDefault("timeParam", ""));
        if (since == null) return json(400, fail("dateParam/timeParam not understood"));
        List<Object> out = new ArrayList<Object>();
        for (Notice n : noticesOfTypes(types, since)) out.add(infoJson(n, false));
        return json(200, out);
    }

    static LocalDateTime parseSince(String date, String time) {
        String d = date.trim();
        String t = time.trim();
        try {
            if (d.matches("[0-9,]{9,}")) {
                long millis = Long.parseLong(d.replace(",", ""));
                return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
            }
            if (d.contains(" ")) {
                t = d.substring(d.indexOf(' ') + 1).trim();
                d = d.substring(0, d.indexOf(' '));
            }
            LocalDate day = LocalDate.parse(d.replace('/', '-'), DateTimeFormatter.ofPattern("y-M-d"));
            LocalTime at = t.isEmpty() ? LocalTime.MIDNIGHT : LocalTime.parse(t, DateTimeFormatter.ofPattern("H:m[:s]"));
            return day.atTime(at);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private List<Notice> noticesOfTypes(List<Integer> types, LocalDateTime after) {
        List<Notice> out = new ArrayList<Notice>();
        for (Notice n : seed.notices) {
            if (!types.contains(n.type)) continue;
            if (after != null && !LocalDateTime.parse(n.publicTime, TIME).isAfter(after)) continue;
            out.add(n);
        }
        out.sort(Comparator.comparing((Notice n) -> n.publicTime).thenComparingInt(n -> n.id).reversed());
        return out;
    }

    private Map<String, Object> infoJson(Notice n, boolean hasNextPage) {
        List<Object> atts = new ArrayList<Object>();
        if (n.atts != null) {
            for (Att a : n.atts) atts.add(obj("attPath", a.path, "attType", a.type));
        }
        return obj("contentId", n.id, "contentType", n.type, "title", n.title, "content", n.content,
                "publicTime", n.publicTime,
                "url", getBaseUrl() + "/ydg3web/WebViews/Info.aspx?method=getInfoById&contentId=" + n.id,
                "hasNextPage", hasNextPage, "atts", atts);
    }

    private User userByName(String name) {
        if (name == null) return null;
        for (User u : users) {
            if (u.name.equals(name.trim())) return u;
        }
        return null;
    }

    // ---- messages: /ydg3web/WebViews/Ptly.aspx ----

    private synchronized Reply ptly(String method, Map<String, String> q) {
        int userId = toInt(q.get("userId"), -1);
        switch (method) {
            case "getPtlyInfo": {
                // Types 1-3: the public board of that type, only messages that got a reply.
                // Type 4 (我的咨询): all of this user's messages, replied or not.
                int type = toInt(q.get("ptlyType"), -1);
                int page = Math.max(1, toInt(q.get("page"), 1));
                List<Msg> all = new ArrayList<Msg>();
                for (Msg m : newestFirst(messages)) {
                    if (type == 4 ? m.userId == userId : m.type == type && replied(m)) all.add(m);
                }
                int from = Math.min((page - 1) * seed.pageSize, all.size());
                int to = Math.min(from + seed.pageSize, all.size());
                List<Object> out = new ArrayList<Object>();
                for (Msg m : all.subList(from, to)) out.add(ptlyJson(m, to < all.size()));
                return json(200, out);
            }
            case "getMyPtlyInfo": {
                // All of this user's messages of the listed types (e.g. "1,2,3"), no paging.
                List<Integer> types = new ArrayList<Integer>();
                for (String t : q.getOrDefault("ptlyType", "").split(",")) types.add(toInt(t, -1));
                List<Object> out = new ArrayList<Object>();
                for (Msg m : newestFirst(messages)) {
                    if (m.userId == userId && types.contains(m.type)) out.add(ptlyJson(m, false));
                }
                return json(200, out);
            }
            case "savePtly": {
                int type = toInt(q.get("ptlyType"), -1);
                String content = q.getOrDefault("content", "").trim();
                boolean known = false;
                for (User u : users) known |= u.userId == userId;
                if (!known) return json(200, fail("请先登录"));
                if (type < 1 || type > 3 || content.isEmpty()) return json(200, fail("留言类型或内容不正确"));
                Msg m = new Msg();
                m.id = 1;
                for (Msg other : messages) m.id = Math.max(m.id, other.id + 1);
                m.type = type;
                m.userId = userId;
                m.content = content;
                m.time = LocalDateTime.now().format(TIME);
                messages.add(m);
                return json(200, obj("success", true));
            }
            default:
                return json(404, fail("unknown method: " + method));
        }
    }

    private static boolean replied(Msg m) {
        return m.reply != null && !m.reply.isEmpty();
    }

    private static List<Msg> newestFirst(List<Msg> list) {
        List<Msg> out = new ArrayList<Msg>(list);
        out.sort(Comparator.comparing((Msg m) -> m.time).thenComparingInt(m -> m.id).reversed());
        return out;
    }

    private static Map<String, Object> ptlyJson(Msg m, boolean hasNextPage) {
        return obj("adviceId", m.id, "type", m.type, "zxTime", m.time, "zxContent", m.content,
                "hfContent", replied(m) ? m.reply : "", "hfTime", replied(m) ? m.replyTime : "",
                "hasNextPage", hasNextPage);
    }

    // ---- versions: /ydg3web/WebViews/CheckAppVersion.aspx ----

    private Reply version(String method, Map<String, String> q) {
        if (method.equals("checkVersion")) {
            // The app formats its code with MessageFormat, so "1,234" may arrive: toInt drops commas.
            int code = toInt(q.get("version"), -1);
            if (code < 0) return json(400, fail("version missing"));
            return json(200, obj("isnew", code < seed.servedVersionCode));
        }
        if (method.equals("downLoadApp")) return new Reply(200, "application/vnd.android.package-archive", apk);
        return json(404, fail("unknown method: " + method));
    }

    /** A minimal zip named .apk, holding a manifest-like text entry with the served version. */
    private byte[] buildApk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nCreated-By: server stand-in\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("assets/version.txt"));
            zip.write((seed.apkName + " versionCode=" + seed.servedVersionCode + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // ---- violations: /cxmobile/androidAction.do ----

    private synchronized Reply violations(String method, Map<String, String> q) throws IOException {
        switch (method) {
            case "selectWzList": {
                String plate = q.getOrDefault("cphm", "");
                String type = q.getOrDefault("cllx", "");
                Vehicle v = vehicle(plate, type);
                if (v == null) return json(200, fail("未查询到号牌为" + plate.trim() + "的车辆,请核对车牌号码和号牌种类"));
                if (!v.code.equalsIgnoreCase(q.getOrDefault("yzm", "").trim())) return json(200, fail("验证码不正确,请核对后重新输入"));
                List<Object> list = new ArrayList<Object>();
                for (Violation w : v.violations) {
                    list.add(obj("wzid", w.id, "wfxw", w.code, "wztype", w.act, "wzaddress", w.place,
                            "wzdate", w.time, "jklb", w.source));
                }
                return json(200, obj("success", true, "message", "共" + list.size() + "条违法记录", "wzEntitys", list));
            }
            case "selectWzInfo": {
                String xh = q.getOrDefault("xh", "").trim();
                String code = q.getOrDefault("wfxw", "").trim();
                Violation w = violation(xh);
                if (w == null || (!code.isEmpty() && !code.equals(w.code))) return json(200, obj("id", xh, "info", "未查询到该违法记录"));
                return json(200, obj("id", xh, "info", "车辆" + plateOf(w) + "于" + w.time + "在" + w.place
                        + ",违法行为:" + w.act + "(代码" + w.code + "),罚款" + w.fine + "元,记" + w.points
                        + "分。采集方式:" + w.source + ",现场照片" + w.photos + "张。"));
            }
            case "selectWzImg": {
                // Photos are numbered 1..photos; imgType is not needed to pick one.
                Violation w = violation(q.getOrDefault("xh", "").trim());
                int n = toInt(q.get("imgnumber"), -1);
                if (w == null || n < 1 || n > w.photos) return json(404, fail("没有该照片"));
                return new Reply(200, "image/png", picture(w.id + "#" + n, "png"));
            }
            case "selectjsrJf": {
                String licence = q.getOrDefault("jszhm", "").trim();
                String archive = q.getOrDefault("jszdabh", "").trim();
                Driver d = null;
                for (Driver x : seed.drivers) {
                    if (x.licence.equalsIgnoreCase(licence)) d = x;
                }
                if (d == null) return json(200, fail("未查询到驾驶证号码为" + licence + "的驾驶人"));
                if (!d.archive.equals(archive)) return json(200, fail("档案编号与驾驶证号码不符"));
                // JsrListActivity splits on ':' and reads the 5th part up to ',' as the points, so
                // the parts before it are joined with the full-width '，' and the points follow the 4th ':'.
                return json(200, obj("success", true, "message", "查询成功",
                        "info", "驾驶人:" + d.name + "，准驾车型:" + d.carClass + "，驾驶证状态:" + d.status
                                + "，本周期累计记分:" + d.points + ",记分周期截止:" + d.periodEnd));
            }
            case "selectAllWz": {
                // Parallel comma lists, one entry per car of the app's list.
                String[] plates = q.getOrDefault("cphm", "").split(",", -1);
                String[] codes = q.getOrDefault("yzm", "").split(",", -1);
                String[] ids = q.getOrDefault("carid", "").split(",", -1);
                String[] types = q.getOrDefault("cllx", "").split(",", -1);
                if (plates.length != codes.length || plates.length != ids.length || plates.length != types.length) {
                    return json(200, fail("参数个数不一致"));
                }
                List<Object> cars = new ArrayList<Object>();
                for (int i = 0; i < ids.length; i++) {
                    int id = toInt(ids[i], -1);
                    if (id < 0) continue;
                    Vehicle v = vehicle(plates[i], types[i]);
                    String count;
                    if (v == null) count = "未找到车辆";
                    else if (!v.code.equalsIgnoreCase(codes[i].trim())) count = "验证码错误";
                    else count = String.valueOf(v.violations.size());
                    cars.add(obj("id", id, "cphm", plates[i].trim(), "wzcount", count));
                }
                return json(200, obj("success", true, "cars", cars));
            }
            default:
                return json(404, fail("unknown method: " + method));
        }
    }

    private Vehicle vehicle(String plate, String type) {
        for (Vehicle v : seed.vehicles) {
            if (v.plate.equalsIgnoreCase(plate.trim()) && v.type.equals(type.trim())) return v;
        }
        return null;
    }

    private Violation violation(String id) {
        for (Vehicle v : seed.vehicles) {
            for (Violation w : v.violations) {
                if (w.id.equals(id)) return w;
            }
        }
        return null;
    }

    private String plateOf(Violation w) {
        for (Vehicle v : seed.vehicles) {
            if (v.violations.contains(w)) return v.plate;
        }
        return "";
    }

    // ---- weather: /data/<cityId>.html ----

    private Reply weather() {
        LocalDate today = LocalDate.now();
        Day day = seed.weather.days.get(today.getDayOfYear() % seed.weather.days.size());
        // date_y like 2025年3月18日 (MainActivity shows date_y.substring(5)), week like 星期二.
        return json(200, obj("weatherinfo", obj("city", seed.weather.city, "cityid", seed.weather.cityId,
                "date_y", today.getYear() + "年" + today.getMonthValue() + "月" + today.getDayOfMonth() + "日",
                "week", "星期" + "一二三四五六日".charAt(today.getDayOfWeek().getValue() - 1),
                "temp1", day.temp, "wind1", day.wind, "weather1", day.weather)));
    }

    // ---- attachment files: /upload/... ----

    private Reply attachment(Att att) throws IOException {
        if (att.type == 1) return new Reply(200, "video/mp4", video());
        String format = att.path.toLowerCase().endsWith(".png") ? "png" : "jpg";
        return new Reply(200, format.equals("png") ? "image/png" : "image/jpeg", picture(att.path, format));
    }

    /** A 160x120 picture whose colours follow from the key: a fill, a border and stripes. */
    static byte[] picture(String key, String format) throws IOException {
        int h = key.hashCode();
        Color base = Color.getHSBColor((h & 0xffff) / 65536f, 0.55f, 0.85f);
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(base);
        g.fillRect(0, 0, 160, 120);
        g.setColor(base.darker());
        for (int x = -120; x < 160; x += 20 + ((h >>> 16) & 15)) g.fillPolygon(new int[] { x, x + 8, x + 128, x + 120 }, new int[] { 0, 0, 120, 120 }, 4);
        g.drawRect(0, 0, 159, 119);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** A two-second 64x48 MP4 (H.264, 5 fps) fading from blue to orange, made on first use. */
    private synchronized byte[] video() throws IOException {
        if (video == null) {
            ByteBufferSeekableByteChannel ch = ByteBufferSeekableByteChannel.writeToByteBuffer(ByteBuffer.allocate(1 << 20));
            SequenceEncoder enc = SequenceEncoder.createWithFps(ch, Rational.R(5, 1));
            for (int f = 0; f < 10; f++) {
                Picture p = Picture.create(64, 48, ColorSpace.RGB);
                byte[] rgb = p.getPlaneData(0); // interleaved R,G,B; jcodec stores value - 128
                for (int i = 0; i < rgb.length; i += 3) {
                    rgb[i] = (byte) (f * 25 - 128);
                    rgb[i + 1] = (byte) (80 - 128);
                    rgb[i + 2] = (byte) (230 - f * 20 - 128);
                }
                enc.encodeNativeFrame(p);
            }
            enc.finish();
            ByteBuffer contents = ch.getContents();
            video = new byte[contents.remaining()];
            contents.get(video);
        }
        return video;
    }

    // ---- helpers ----

    /**
     * Query values: the app URL-encodes text (URLEncoder, UTF-8) before MessageFormat puts it in
     * the URL, and Apache HttpClient percent-encodes any raw non-ASCII (plates like 苏K12345) as
     * UTF-8, so each value is decoded once as UTF-8.
     */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Integer parameter; MessageFormat's grouping commas ("1,234") and blanks are ignored. */
    static int toInt(String s, int dflt) {
        if (s == null) return dflt;
        try {
            return Integer.parseInt(s.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** A JSON object from name, value, name, value, ... in that order. */
    static Map<String, Object> obj(Object... namesAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) m.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return m;
    }

    /** ResultEntity's shape, as login, reg and tjnumber answer. */
    private static Map<String, Object> result(boolean success, int userId, String message) {
        return obj("success", success, "userId", userId, "message", message);
    }

    private static Map<String, Object> fail(String message) {
        return obj("success", false, "message", message);
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
