/*
 * MedicineServer: a small stand-in for the app's own server, written from the app's callers
 * (supports/API.kt and the activities, fragments and NetworkChangeReceiver that call it). It keeps
 * all data in memory: users, uploaded profile images, medicines with their reminder times,
 * done/skip records and water intake per user and date. Nothing survives a restart.
 *
 * Run: java stubs/server/MedicineServer.java [port]   (default 8089, listens on localhost only)
 * The app's base URL is http://localhost:<port>/ and every API path hangs off the root.
 *
 * Every API reply is HTTP 200 with a JSON object holding a boolean "success" and a "message",
 * because the app reads only the body. Users are returned flat at the top level, lists under
 * "data". Uploaded images are served back by GET /uploads/<file>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MedicineServer {

    static final String[] USER_KEYS = {"user_id", "first_name", "last_name", "email", "gender",
            "zip_code", "birth_year", "profile_image", "login_type"};
    static final String[] PROFILE_KEYS = {"first_name", "last_name", "gender", "zip_code", "birth_year"};
    static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    static final String[] MED_KEYS = {"medicine_id", "medicine_name", "when_medicine", "inventory", "note",
            "type", "unit", "dosage", "notify_me_when"};
    static final String[] NUMBER_KEYS = {"inventory", "dosage", "notify_me_when"};

    // Catalogue searched by get_medicine_list; the id is the position plus one.
    static final String[] CATALOGUE = {
            "Acetylsalicylic acid 100 mg", "Allopurinol 100 mg", "Amlodipine 5 mg", "Amoxicillin 500 mg",
            "Atorvastatin 20 mg", "Azithromycin 250 mg", "Bisoprolol 5 mg", "Cetirizine 10 mg",
            "Ciprofloxacin 500 mg", "Clopidogrel 75 mg", "Diclofenac 50 mg", "Doxycycline 100 mg",
            "Enalapril 10 mg", "Folic acid 5 mg", "Furosemide 40 mg", "Ibuprofen 200 mg", "Ibuprofen 400 mg",
            "Insulin glargine", "Levothyroxine 50 mcg", "Lisinopril 10 mg", "Loratadine 10 mg",
            "Losartan 50 mg", "Metformin 500 mg", "Metoprolol 50 mg", "Omeprazole 20 mg",
            "Pantoprazole 40 mg", "Paracetamol 500 mg", "Prednisolone 5 mg", "Ramipril 5 mg",
            "Salbutamol inhaler", "Sertraline 50 mg", "Simvastatin 20 mg", "Vitamin C 500 mg",
            "Vitamin D3 1000 IU", "Warfarin 5 mg"};
    static final int SEARCH_LIMIT = 20;

    static final Map<String, String> PAGES = new HashMap<>();
    static {
        PAGES.put("privacy_policy", "<h3>Privacy Policy</h3><p>Your account details, medicines, reminder"
                + " times and water records are stored only to run the reminders you set up.</p>"
                + "<p>They are not shared with anyone else.</p>");
        PAGES.put("terms_and_condtion", "<h3>Terms and Conditions</h3><p>This app reminds you of the"
                + " medicines you enter. It does not give medical advice; follow your doctor's"
                + " instructions.</p>");
        PAGES.put("terms_and_condition", PAGES.get("terms_and_condtion"));
    }

    static class Part {
        final String fileName;
        final byte[] data;
        Part(String fileName, byte[] data) { this.fileName = fileName; this.data = data; }
    }

    static class Req {
        String method, path, host;
        final Map<String, String> p = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        String get(String key) { String v = p.get(key); return v == null ? "" : v; }
    }

    static class Time {
        final String id;
        final String time;
        final Map<String, String> marks = new LinkedHashMap<>(); // date as sent -> "Done"/"Skip"
        final Set<String> taken = new HashSet<>(); // dates whose Done already lowered the stock
        Time(String id, String time) { this.id = id; this.time = time; }
    }

    static class Med {
        String id, userId, reminderId;
        final Map<String, String> f = new HashMap<>();
        List<Time> times = new ArrayList<>();
    }

    /** A logical failure: answered as success false with this message. */
    static class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }

    final int port;
    final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    final Map<String, Med> meds = new LinkedHashMap<>();
    final Map<String, String> timeOwner = new HashMap<>(); // every time id ever given -> user id
    final Map<String, String[]> water = new HashMap<>(); // user id + "\n" + date -> total, reminder, capacity
    final Map<String, byte[]> uploads = new HashMap<>();
    int nextUser = 1, nextMed = 1, nextTime = 1, nextFile = 1;
    long lastReminderId;

    MedicineServer(int port) { this.port = port; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        MedicineServer server = new MedicineServer(port);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("MedicineServer listening on http://localhost:" + port + "/");
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Req r = read(ex);
            if (r.method.equals("GET") && r.path.startsWith("uploads/")) {
                byte[] image = uploads.get(r.path.substring("uploads/".length()));
                if (image == null) send(ex, 404, "application/json; charset=utf-8", json(fail("Not found")));
                else send(ex, 200, imageType(image), image);
                return;
            }
            Map<String, Object> out;
            try {
                out = dispatch(r);
            } catch (Fail e) {
                out = fail(e.getMessage());
            }
            System.out.println(r.method + " /" + r.path + " -> " + out.get("success") + " " + out.get("message"));
            send(ex, 200, "application/json; charset=utf-8", json(out));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8", json(fail("Server error: " + e)));
        } finally {
            ex.close();
        }
    }

    Map<String, Object> dispatch(Req r) {
        String want = r.path.equals("terms_and_condtion") ? "GET" : "POST";
        if (!r.method.equals(want)) throw new Fail("Use " + want + " for /" + r.path);
        switch (r.path) {
            case "register": return register(r);
            case "login": return login(r);
            case "guest_login": return guestLogin(r);
            case "social_login_register": return socialLogin(r);
            case "terms_and_condtion": return page("terms_and_condtion");
            case "get_static_page": need(r, "page_name"); return page(r.get("page_name").trim());
            case "get_medicine_list": return searchMedicine(r);
            case "get_user_reminder_medication_list": return medicineList(r);
            case "get_profile": return user(needUser(r), "Profile details");
            case "update_profile": return updateProfile(r);
            case "update_profile_image": return updateProfileImage(r);
            case "get_total_water_taken": return getWater(r);
            case "water_taken": return saveWater(r);
            case "logout": needUser(r).put("device_token", ""); return ok("Logged out");
            case "change_password": return changePassword(r);
            case "add_medicine_reminder": return addMedicine(r);
            case "edit_medicine_reminder": return editMedicine(r);
            case "delete_medicine_reminder": return deleteMedicine(r);
            case "done_skip_medicine": return doneSkip(r);
            default: throw new Fail("Unknown path /" + r.path);
        }
    }

    // ---- users ----

    Map<String, Object> register(Req r) {
        need(r, "first_name", "last_name", "email", "password");
        String email = r.get("email").trim();
        if (findUser(u -> email.equalsIgnoreCase(u.get("email")) && !u.get("password").isEmpty()) != null)
            throw new Fail("An account with this email already exists");
        Map<String, String> u = newUser("Email");
        for (String k : PROFILE_KEYS) u.put(k, r.get(k).trim());
        u.put("email", email);
        u.put("password", r.get("password"));
        device(u, r);
        Part image = r.files.get("profile_image");
        if (image != null && image.data.length > 0) u.put("profile_image", store(r, u, image));
        return user(u, "Registration successful");
    }

    Map<String, Object> login(Req r) {
        need(r, "email", "password");
        String email = r.get("email").trim();
        Map<String, String> u = findUser(x -> email.equalsIgnoreCase(x.get("email")) && !x.get("password").isEmpty());
        if (u == null) throw new Fail("No account found for this email");
        if (!u.get("password").equals(r.get("password"))) throw new Fail("Incorrect password");
        device(u, r);
        return user(u, "Login successful");
    }

    Map<String, Object> guestLogin(Req r) {
        need(r, "type", "device_id");
        String type = r.get("type").trim(), deviceId = r.get("device_id").trim();
        Map<String, String> u = findUser(x -> type.equals(x.get("login_type")) && deviceId.equals(x.get("device_id")));
        if (u == null) u = newUser(type);
        device(u, r);
        return user(u, "Logged in as guest");
    }

    Map<String, Object> socialLogin(Req r) {
        need(r, "type", "social_id");
        String type = r.get("type").trim(), socialId = r.get("social_id").trim(), email = r.get("email").trim();
        Map<String, String> u = findUser(x -> type.equals(x.get("login_type")) && socialId.equals(x.get("social_id")));
        if (u == null && !email.isEmpty())
            u = findUser(x -> email.equalsIgnoreCase(x.get("email")) && !"Guest".equals(x.get("login_type")));
        if (u == null) u = newUser(type);
        // Fields this request carries fill only what the account does not hold yet, so a
        // returning user keeps the profile entered in the app.
        for (String k : new String[]{"first_name", "last_name", "email", "gender", "zip_code", "birth_year", "profile_image"}) {
            String v = r.get(k).trim();
            if (!v.isEmpty() && u.get(k).isEmpty()) u.put(k, v);
        }
        u.put("login_type", type);
        u.put("social_id", socialId);
        device(u, r);
        return user(u, "Login successful");
    }

    Map<String, Object> updateProfile(Req r) {
        if (r.get("user_id").trim().isEmpty()) throw new Fail("Please log in or register");
        Map<String, String> u = needUser(r);
        for (String k : PROFILE_KEYS) if (r.p.containsKey(k)) u.put(k, r.get(k).trim());
        return user(u, "Profile updated");
    }

    Map<String, Object> updateProfileImage(Req r) {
        Map<String, String> u = needUser(r);
        Part image = r.files.get("profile_image");
        if (image == null || image.data.length == 0) throw new Fail("profile_image is required");
        String url = store(r, u, image);
        u.put("profile_image", url);
        Map<String, Object> out = ok("Profile image updated");
        out.put("profile_image", url);
        return out;
    }

    Map<String, Object> changePassword(Req r) {
        Map<String, String> u = needUser(r);
        need(r, "old_password", "new_password");
        if (u.get("password").isEmpty()) throw new Fail("This account has no password to change");
        if (!u.get("password").equals(r.get("old_password"))) throw new Fail("Old password is incorrect");
        u.put("password", r.get("new_password"));
        return ok("Password changed");
    }

    Map<String, String> newUser(String loginType) {
        Map<String, String> u = new HashMap<>();
        for (String k : USER_KEYS) u.put(k, "");
        for (String k : new String[]{"password", "social_id", "device_id", "device_type", "device_token"}) u.put(k, "");
        u.put("user_id", String.valueOf(nextUser++));
        u.put("login_type", loginType);
        users.put(u.get("user_id"), u);
        return u;
    }

    Map<String, String> findUser(Predicate<Map<String, String>> test) {
        for (Map<String, String> u : users.values()) if (test.test(u)) return u;
        return null;
    }

    Map<String, String> needUser(Req r) {
        need(r, "user_id");
        Map<String, String> u = users.get(r.get("user_id").trim());
        if (u == null) throw new Fail("User not found");
        return u;
    }

    static void device(Map<String, String> u, Req r) {
        for (String k : new String[]{"device_id", "device_type", "device_token"})
            if (r.p.containsKey(k)) u.put(k, r.get(k).trim());
    }

    static Map<String, Object> user(Map<String, String> u, String message) {
        Map<String, Object> out = ok(message);
        for (String k : USER_KEYS) out.put(k, u.get(k));
        return out;
    }

    /** Keeps an uploaded image and returns the absolute URL this server serves it under. */
    String store(Req r, Map<String, String> u, Part image) {
        Matcher m = Pattern.compile("\\.(jpe?g|png|gif|webp|bmp)$").matcher(image.fileName.toLowerCase());
        String name = "u" + u.get("user_id") + "_" + (nextFile++) + (m.find() ? m.group() : ".jpg");
        uploads.put(name, image.data);
        return "http://" + r.host + "/uploads/" + name;
    }

    static String imageType(byte[] b) {
        String head = new String(b, 0, Math.min(b.length, 12), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) return "image/png";
        if (head.startsWith("GIF8")) return "image/gif";
        if (head.startsWith("RIFF") && head.endsWith("WEBP")) return "image/webp";
        if (head.startsWith("BM")) return "image/bmp";
        if (head.startsWith("\u00ff\u00d8")) return "image/jpeg";
        return "application/octet-stream";
    }

    // ---- pages and catalogue ----

    static Map<String, Object> page(String name) {
        String html = PAGES.get(name);
        if (html == null) throw new Fail("Page not found");
        return ok("", html);
    }

    static Map<String, Object> searchMedicine(Req r) {
        need(r, "search");
        String text = r.get("search").trim().toLowerCase();
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < CATALOGUE.length && data.size() < SEARCH_LIMIT; i++) {
            if (!CATALOGUE[i].toLowerCase().contains(text)) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", String.valueOf(i + 1));
            item.put("name", CATALOGUE[i]);
            item.put("medicine_name", CATALOGUE[i]);
            data.add(item);
        }
        return ok(data.isEmpty() ? "No medicine found" : "", data);
    }

    // ---- water ----

    Map<String, Object> getWater(Req r) {
        Map<String, String> u = needUser(r);
        need(r, "date");
        String[] w = water.get(u.get("user_id") + "\n" + r.get("date"));
        // Without a record for the date the cup count is 0, and the interval and cup size are the
        // user's latest known ones, which are per user rather than per day.
        if (w == null) w = new String[]{"0", u.getOrDefault("water_reminder", "0"), u.getOrDefault("water_cup", "0")};
        return waterReply("", r.get("date"), w);
    }

    Map<String, Object> saveWater(Req r) {
        Map<String, String> u = needUser(r);
        need(r, "date", "total_cup");
        String[] w = {num(r.get("total_cup")), num(r.get("reminder")), num(r.get("cup_capacity"))};
        water.put(u.get("user_id") + "\n" + r.get("date"), w);
        u.put("water_reminder", w[1]);
        u.put("water_cup", w[2]);
        return waterReply("Water intake saved", r.get("date"), w);
    }

    static Map<String, Object> waterReply(String message, String date, String[] w) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("today", date);
        data.put("total_cup", w[0]);
        data.put("reminder", w[1]);
        data.put("cup_capacity", w[2]);
        return ok(message, data);
    }

    // ---- medicines ----

    Map<String, Object> medicineList(Req r) {
        Map<String, String> u = needUser(r);
        String date = r.get("date"), day = r.get("day").trim().toLowerCase();
        List<Object> data = new ArrayList<>();
        for (Med m : meds.values()) {
            if (!m.userId.equals(u.get("user_id"))) continue;
            if (Arrays.asList(DAYS).contains(day) && !"1".equals(m.f.get(day))) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("user_medicine_id", m.id);
            item.put("reminder_id", m.reminderId);
            for (String k : MED_KEYS) item.put(k, m.f.get(k));
            for (String k : DAYS) item.put(k, m.f.get(k));
            List<Object> times = new ArrayList<>();
            for (Time t : m.times) {
                Map<String, Object> time = new LinkedHashMap<>();
                time.put("time_id", t.id);
                time.put("time", t.time);
                time.put("status", date.isEmpty() ? "" : t.marks.getOrDefault(date, ""));
                time.put("dates", new ArrayList<Object>(t.marks.keySet()));
                times.add(time);
            }
            item.put("time", times);
            data.add(item);
        }
        return ok(data.isEmpty() ? "No medicines found" : "", data);
    }

    Map<String, Object> addMedicine(Req r) {
        Map<String, String> u = needUser(r);
        need(r, "medicine_name");
        // A retried add carries the same reminder_id and updates the medicine it made before.
        return saveMedicine(r, u, findMed(u, r.get("reminder_id").trim(), null), "Reminder added");
    }

    Map<String, Object> editMedicine(Req r) {
        Map<String, String> u = needUser(r);
        need(r, "medicine_name");
        Med m = findMed(u, null, r.get("user_medicine_id").trim());
        if (m == null) m = findMed(u, r.get("reminder_id").trim(), null);
        return saveMedicine(r, u, m, "Reminder updated");
    }

    Med findMed(Map<String, String> u, String reminderId, String id) {
        for (Med m : meds.values())
            if (m.userId.equals(u.get("user_id")) && (m.reminderId.equals(reminderId) || m.id.equals(id))) return m;
        return null;
    }

    Map<String, Object> saveMedicine(Req r, Map<String, String> u, Med m, String message) {
        List<String> times = new ArrayList<>();
        for (String s : r.get("time").split(",")) {
            s = s.trim();
            if (s.isEmpty()) continue;
            Matcher hm = Pattern.compile("(\\d{1,2}):(\\d{1,2})").matcher(s);
            if (!hm.matches() || Integer.parseInt(hm.group(1)) > 23 || Integer.parseInt(hm.group(2)) > 59)
                throw new Fail("Invalid time " + s);
            times.add(String.format("%02d:%02d", Integer.parseInt(hm.group(1)), Integer.parseInt(hm.group(2))));
        }
        String reminderId = r.get("reminder_id").trim();
        if (m == null) {
            m = new Med();
            m.id = String.valueOf(nextMed++);
            m.userId = u.get("user_id");
            for (String k : MED_KEYS) m.f.put(k, "");
            for (String k : NUMBER_KEYS) m.f.put(k, "0");
            for (String k : DAYS) m.f.put(k, "0");
            // The app uses reminder_id as its local key and as a number for alarms, so make one
            // when a request lacks it.
            if (!reminderId.matches("\\d+")) reminderId = String.valueOf(lastReminderId = Math.max(lastReminderId + 1, System.currentTimeMillis()));
            meds.put(m.id, m);
        }
        if (reminderId.matches("\\d+")) m.reminderId = reminderId;
        // A field Retrofit left out (null on the device) keeps its stored value.
        for (String k : MED_KEYS) if (r.p.containsKey(k)) m.f.put(k, r.get(k).trim());
        for (String k : NUMBER_KEYS) if (r.p.containsKey(k)) m.f.put(k, num(r.get(k)));
        for (String k : DAYS) if (r.p.containsKey(k)) m.f.put(k, num(r.get(k)).equals("0") ? "0" : "1");
        if (r.p.containsKey("type")) m.f.put("type", type(r.get("type").trim()));
        List<Object> timer = new ArrayList<>();
        if (r.p.containsKey("time")) {
            // A time that stays keeps its id and its done/skip history; removed ones go.
            List<Time> old = new ArrayList<>(m.times), now = new ArrayList<>();
            for (String s : times) {
                Time t = null;
                for (Time o : old) if (o.time.equals(s)) { t = o; break; }
                if (t != null) old.remove(t);
                else {
                    t = new Time(String.valueOf(nextTime++), s);
                    timeOwner.put(t.id, m.userId);
                }
                now.add(t);
            }
            m.times = now;
        }
        for (Time t : m.times) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("timer_id", t.id);
            item.put("time", t.time);
            timer.add(item);
        }
        Map<String, Object> out = ok(message);
        out.put("reminder_id", m.id);
        out.put("timer", timer);
        return out;
    }

    /** The list parser knows capsules only as "Capsual", so both spellings are stored that way. */
    static String type(String t) {
        String lower = t.toLowerCase();
        if (lower.equals("capsule") || lower.equals("capsual")) return "Capsual";
        if (lower.equals("pills")) return "Pills";
        if (lower.equals("liquid")) return "Liquid";
        return t;
    }

    Map<String, Object> deleteMedicine(Req r) {
        if (!r.p.containsKey("user_medicine_id")) throw new Fail("user_medicine_id is required");
        // Deleting again, or an id that never synced, still succeeds so a replay can clear its queue.
        Med m = meds.remove(r.get("user_medicine_id").trim());
        return ok(m != null ? "Reminder deleted" : "Reminder already deleted");
    }

    Map<String, Object> doneSkip(Req r) {
        Map<String, String> u = needUser(r);
        need(r, "user_medicine_time_id", "date", "status");
        String timeId = r.get("user_medicine_time_id").trim(), date = r.get("date"), status = r.get("status").trim();
        if (!u.get("user_id").equals(timeOwner.get(timeId))) throw new Fail("Unknown reminder time");
        Med med = null;
        Time time = null;
        for (Med m : meds.values()) for (Time t : m.times) if (t.id.equals(timeId)) { med = m; time = t; }
        String message = "Reminder already deleted";
        if (time != null) {
            time.marks.put(date, status);
            // The app lowers its stock only on the device; the first Done of a time on a date
            // lowers it here too, so the stock survives the next list sync.
            if (status.equals("Done") && time.taken.add(date)) {
                long left = Long.parseLong(med.f.get("inventory")) - Long.parseLong(med.f.get("dosage"));
                med.f.put("inventory", String.valueOf(Math.max(0, left)));
            }
            message = "Saved";
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_medicine_time_id", timeId);
        data.put("date", date);
        data.put("status", status);
        data.put("inventory", med == null ? "0" : med.f.get("inventory"));
        return ok(message, data);
    }

    // ---- helpers ----

    static void need(Req r, String... keys) {
        for (String k : keys) if (r.get(k).trim().isEmpty()) throw new Fail(k + " is required");
    }

    /** Integer text as the app parses it with toInt(); anything else counts as "0". */
    static String num(String s) {
        try {
            return String.valueOf((long) Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    static Map<String, Object> ok(String message) { return reply(true, message); }

    static Map<String, Object> ok(String message, Object data) {
        Map<String, Object> out = ok(message);
        out.put("data", data);
        return out;
    }

    static Map<String, Object> fail(String message) { return reply(false, message); }

    static Map<String, Object> reply(boolean success, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", success);
        out.put("message", message);
        return out;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- request parsing ----

    Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        r.host = ex.getRequestHeaders().getFirst("Host");
        if (r.host == null || r.host.isEmpty()) r.host = "localhost:" + port;
        if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) multipart(body, type, r);
        else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), r.p);
        return r;
    }

    static void form(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Parts with a filename are files; every other part is a text field, whatever its type. */
    static void multipart(byte[] body, String type, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(type);
        if (!bm.find()) return;
        byte[] delim = ("\r\n--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int headEnd = indexOf(data, blank, start);
            if (headEnd < 0) break;
            int next = indexOf(data, delim, headEnd + blank.length);
            if (next < 0) break;
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            String name = attribute(head, "name"), file = attribute(head, "filename");
            byte[] content = Arrays.copyOfRange(data, headEnd + blank.length, next);
            if (name != null && file != null) r.files.put(name, new Part(file, content));
            else if (name != null) r.p.put(name, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- JSON writing ----

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                sep = ",";
                string(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object item : (List<?>) o) {
                sb.append(sep);
                sep = ",";
                write(sb, item);
            }
            sb.append(']');
        } else if (o instanceof Boolean || o instanceof Number) {
            sb.append(o);
        } else {
            string(sb, o == null ? "" : o.toString()); // the app wants "" where a value is absent
        }
    }

    static void string(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
