package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stub server: a small working replacement of the app's server (which can't be had), for runs and
 * tests on this machine. Plain JDK HTTP server and Gson; all state is held in memory ({@link
 * State}, seeded from stubserver/seed.json) and every answer is computed from it. It answers every
 * call of the app's ApiService, the photo upload of UploadService, the images it hands out, the
 * password reset page and the events' details pages.
 *
 * <p>Run: {@code java stubserver.StubServer [port]} (default 18080, the app's server.url). Tests:
 * {@code StubServer server = StubServer.start(0); ... server.url() ... server.state() ...
 * server.stop();}
 *
 * <p>Auth: regdevice answers a device token, the login calls a user's access token; calls carry
 * "Authorization: Bearer TOKEN". An unknown token, or a call that needs a user made with a device
 * token, is refused with HTTP 401; photos' images and thumbnails need a token too. Statuses in
 * bodies: "OK", "GDPR" (consent missing) and "FAIL" (with userMsg).
 */
public class StubServer {

    public static final int DEFAULT_PORT = 18080;
    private static final int GALLERY_PAGE = 20;
    private static final int MESSAGE_PAGE = 10;
    private static final int WINNERS_PER_EVENT = 3;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final State state = new State();
    private final HttpServer http;

    private static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A ready answer other than JSON: bytes and their content type. */
    private static class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port (0: any free port). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("stub server running at " + server.url());
    }

    /** The base URL, "http://localhost:PORT/". */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    /** What the server holds; lock on it while reading. */
    public State state() {
        return state;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Raw answer;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Object result;
            synchronized (state) {
                result = route(ex, path.split("/"), query(ex.getRequestURI().getRawQuery()), body);
            }
            answer = result instanceof Raw ? (Raw) result
                    : new Raw("application/json; charset=utf-8", gson.toJson(result).getBytes(StandardCharsets.UTF_8));
        } catch (HttpError e) {
            code = e.code;
            answer = new Raw("text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException | UnsupportedOperationException | ClassCastException e) {
            code = 400;
            answer = new Raw("text/plain; charset=utf-8", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", answer.type);
        ex.sendResponseHeaders(code, answer.bytes.length == 0 ? -1 : answer.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer.bytes);
        }
    }

    private Object route(HttpExchange ex, String[] p, Map<String, String> q, byte[] body) {
        String call = ex.getRequestMethod() + " " + p[0] + (p.length > 2 ? "/{}/" + p[2] : p.length == 2 ? "/{}" : "");
        if (p.length > 3) {
            if (p.length == 4 && call.equals("POST ev/{}/" + p[2]) && p[3].equals("upload")) {
                return upload(user(ex), event(p[1]), Long.parseLong(p[2]), body);
            }
            call = "";
        }
        switch (call) {
            case "POST regdevice": return registerDevice(json(body));
            case "POST updatemsgtoken": state.devices.get(session(ex).device).regid = q.get("token"); return ok();
            case "POST reguser2": return registerUser(ex, json(body));
            case "POST loginuser2": return loginUser(ex, json(body));
            case "POST logingoogle2": return loginSocial(ex, "google", json(body));
            case "POST loginfacebook2": return loginSocial(ex, "facebook", json(body));
            case "POST consent": return consent(ex, json(body));
            case "GET profile": return profile(user(ex));
            case "POST logoutinfo": return logout(ex);
            case "GET ev": user(ex); return page(state.events, e -> e.id, lastId(q, "lastId"), num(q, "page"), num(q, "size"), this::event);
            case "POST checkin": return checkin(user(ex), json(body));
            case "POST ev/{}/consent": return eventConsent(user(ex), event(p[1]));
            case "GET ev/{}/gallery": return gallery(user(ex), event(p[1]), q.get("type"), num(q, "page"), lastId(q, "before"));
            case "GET ev/{}/tovote": return toVote(user(ex), event(p[1]), num(q, "size"));
            case "POST ev/{}/photo": return adInfo(user(ex), event(p[1]));
            case "GET ev/{}/details": return details(event(p[1]));
            case "POST commit": case "POST uncommit": case "POST delete": case "POST undelete":
                return change(user(ex), p[0], photo(q.get("id")));
            case "POST deletemulti": return deleteMulti(user(ex), body);
            case "POST upvote": return vote(user(ex), photo(q.get("id")), 1);
            case "POST downvote": return vote(user(ex), photo(q.get("id")), -1);
            case "POST unvote": return vote(user(ex), photo(q.get("id")), 0);
            case "POST flag": return flag(user(ex), json(body));
            case "GET messages": session(ex); return messages(num(q, "page"), lastId(q, "before"));
            case "GET winners": session(ex); return winners(num(q, "page"), num(q, "size"), lastId(q, "lastId"));
            case "GET img/{}": return image(p[1]);
            case "GET photo/{}/image": session(ex); return new Raw("image/jpeg", photo(p[1]).image);
            case "GET photo/{}/tn": session(ex); return new Raw("image/jpeg", photo(p[1]).tn);
            case "GET pwreset": case "POST pwreset": return passwordReset(ex.getRequestMethod(), body);
            default: throw new HttpError(404, "no such call: " + ex.getRequestMethod() + " " + String.join("/", p));
        }
    }

    // --- auth and accounts

    private State.Session session(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        State.Session session = header != null && header.startsWith("Bearer ")
                ? state.sessions.get(header.substring(7)) : null;
        if (session == null) {
            throw new HttpError(401, "unknown or missing token");
        }
        return session;
    }

    private State.User user(HttpExchange ex) {
        State.Session session = session(ex);
        if (session.user == null) {
            throw new HttpError(401, "this call needs a signed-in user");
        }
        return state.users.get(session.user);
    }

    private String newToken(long device, Long user) {
        State.Session session = new State.Session();
        session.token = UUID.randomUUID().toString();
        session.device = device;
        session.user = user;
        state.sessions.put(session.token, session);
        return session.token;
    }

    private Object registerDevice(JsonObject in) {
        String instid = text(in, "instid");
        State.Device device = state.devices.values().stream().filter(d -> d.instid != null && d.instid.equals(instid))
                .findFirst().orElseGet(() -> {
                    State.Device d = new State.Device();
                    d.id = state.newId();
                    state.devices.put(d.id, d);
                    return d;
                });
        device.instid = instid;
        device.devtype = text(in, "devtype");
        device.regid = text(in, "regid");
        return map("deviceToken", newToken(device.id, null));
    }

    private Object registerUser(HttpExchange ex, JsonObject in) {
        session(ex);
        String email = text(in, "email");
        if (email == null || text(in, "password") == null) {
            return fail("Email and password are needed.");
        }
        if (state.userByEmail(email) != null) {
            return fail("The email " + email + " is already registered.");
        }
        State.User user = state.addUser(new State.User());
        user.email = email;
        user.password = text(in, "password");
        user.fullName = text(in, "fullName");
        user.nickName = text(in, "nickName");
        user.dob = text(in, "dob");
        user.country = text(in, "country");
        user.consented = true;
        return ok();
    }

    private Object loggedIn(HttpExchange ex, State.User user) {
        return map("status", user.consented ? "OK" : "GDPR", "accessToken", newToken(session(ex).device, user.id));
    }

    private Object loginUser(HttpExchange ex, JsonObject in) {
        session(ex);
        State.User user = state.userByEmail(text(in, "email"));
        if (user == null || user.password == null || !user.password.equals(text(in, "password"))) {
            return fail("Wrong email or password.");
        }
        return loggedIn(ex, user);
    }

    /** The token names the person; a person new here has not consented yet. */
    private Object loginSocial(HttpExchange ex, String provider, JsonObject in) {
        session(ex);
        String token = text(in, "token");
        if (token == null || token.isEmpty()) {
            return fail("The sign-in gave no token.");
        }
        String social = provider + ":" + token;
        State.User user = state.users.values().stream().filter(u -> social.equals(u.social)).findFirst().orElse(null);
        if (user == null) {
            user = state.addUser(new State.User());
            user.social = social;
            user.email = token.contains("@") ? token : null;
            user.nickName = token.contains("@") ? token.substring(0, token.indexOf('@'))
                    : (provider.equals("google") ? "Google" : "Facebook") + " user " + user.id;
        }
        return loggedIn(ex, user);
    }

    /** Consent (GDPR) can be given from the age of 16 on, by the year of the birth date. */
    private Object consent(HttpExchange ex, JsonObject in) {
        State.User user = user(ex);
        String dob = text(in, "dob");
        if (dob == null || !dob.matches("\\d{4}-.*") || Integer.parseInt(dob.substring(0, 4)) > java.time.Year.now().getValue() - 16) {
            return fail("Consent can only be given from the age of 16.");
        }
        user.country = text(in, "country");
        user.dob = text(in, "dob");
        user.consented = true;
        State.Session session = session(ex);
        state.sessions.remove(session.token);
        return map("status", "OK", "accessToken", newToken(session.device, user.id));
    }

    private Object profile(State.User user) {
        return map("nickName", user.nickName, "email", user.email);
    }

    /**
     * Ends the user's session; a device token (the app may send logoutinfo after it has already
     * cleared its login) ends the user sessions of that device.
     */
    private Object logout(HttpExchange ex) {
        State.Session session = session(ex);
        if (session.user != null) {
            state.sessions.remove(session.token);
        } else {
            state.sessions.values().removeIf(s -> s.device == session.device && s.user != null);
        }
        return ok();
    }

    // --- events

    private State.Event event(String id) {
        State.Event event = state.event(Long.parseLong(id));
        if (event == null) {
            throw new HttpError(404, "no event " + id);
        }
        return event;
    }

    private Map<String, Object> event(State.Event e) {
        return map("id", e.id, "name", e.name, "subtitle", e.subtitle, "code", e.code,
                "image", url() + "img/event-" + e.id + ".png",
                "details", e.details != null ? url() + "ev/" + e.id + "/details" : null);
    }

    private Object checkin(State.User user, JsonObject in) {
        String code = text(in, "code") == null ? "" : text(in, "code").trim();
        State.Event event = state.events.stream().filter(e -> e.code.equalsIgnoreCase(code)).findFirst().orElse(null);
        if (event == null) {
            return fail("There is no event with the code " + code + ".");
        }
        if (event.consent && !user.eventConsents.contains(event.id)) {
            return map("status", "GDPR", "event", event(event));
        }
        user.checkins.add(event.id);
        return map("status", "OK", "event", event(event));
    }

    private Object eventConsent(State.User user, State.Event event) {
        user.eventConsents.add(event.id);
        user.checkins.add(event.id);
        return ok();
    }

    private Object adInfo(State.User user, State.Event event) {
        State.Ad ad = event.ad;
        return map("message", ad.message, "bannerText", ad.bannerText, "bannerColor", ad.bannerColor,
                "textColor", ad.textColor, "campId", ad.campId, "template", ad.template,
                "adimage", url() + "img/ad-" + event.id + ".png", "orgimage", url() + "img/org-" + event.id + ".png");
    }

    private Object details(State.Event event) {
        if (event.details == null) {
            throw new HttpError(404, "no details for event " + event.id);
        }
        return html(event.name, event.details);
    }

    // --- photos

    private State.Photo photo(String id) {
        State.Photo photo = id == null ? null : state.photos.get(Long.parseLong(id));
        if (photo == null) {
            throw new HttpError(404, "no photo " + id);
        }
        return photo;
    }

    private Object upload(State.User user, State.Event event, long campaign, byte[] jpeg) {
        if (jpeg.length == 0) {
            throw new HttpError(400, "no photo in the body");
        }
        return map("status", "OK", "id", state.addPhoto(user.id, event.id, campaign, jpeg).id);
    }

    private Map<String, Object> photoItem(State.Photo photo, List<String> actions) {
        return map("id", photo.id, "image", url() + "photo/" + photo.id + "/image", "tn", url() + "photo/" + photo.id + "/tn",
                "created", photo.created, "upvotes", photo.upvotes(), "actions", actions);
    }

    private Object gallery(State.User user, State.Event event, String type, int page, long before) {
        if (!Arrays.asList("myphotos", "committed", "challenge").contains(type)) {
            throw new HttpError(400, "unknown gallery type " + type);
        }
        List<State.Photo> photos = new ArrayList<>();
        for (State.Photo photo : state.photos.values()) {
            boolean mine = photo.owner == user.id;
            if (photo.event == event.id && !photo.deleted && (type.equals("myphotos") ? mine
                    : type.equals("committed") ? mine && photo.committed : !mine && photo.committed)) {
                photos.add(photo);
            }
        }
        return page(photos, ph -> ph.id, before, page, GALLERY_PAGE, ph -> {
            List<String> actions = new ArrayList<>();
            if ("challenge".equals(type)) {
                actions.add(ph.votes.containsKey(user.id) ? "UNVOTE" : "VOTE");
            } else {
                if (!ph.committed) {
                    actions.addAll(Arrays.asList("COMMIT", "DELETE"));
                }
                actions.add("SHARE");
            }
            return photoItem(ph, actions);
        });
    }

    /** commit, uncommit, delete or undelete of one's own photo. */
    private Object change(State.User user, String what, State.Photo photo) {
        if (photo.owner != user.id) {
            throw new HttpError(403, "photo " + photo.id + " is not yours");
        }
        if ((what.equals("delete") || what.equals("commit")) && (photo.committed || photo.deleted)) {
            throw new HttpError(409, "photo " + photo.id + " is " + (photo.deleted ? "deleted" : "committed"));
        }
        switch (what) {
            case "commit": photo.committed = true; break;
            case "uncommit": photo.committed = false; break;
            case "delete": photo.deleted = true; break;
            default: photo.deleted = false;
        }
        return ok();
    }

    private Object deleteMulti(State.User user, byte[] body) {
        for (long id : gson.fromJson(new String(body, StandardCharsets.UTF_8), long[].class)) {
            State.Photo photo = state.photos.get(id);
            if (photo != null && photo.owner == user.id && !photo.committed) {
                photo.deleted = true;
            }
        }
        return ok();
    }

    private Object toVote(State.User user, State.Event event, int size) {
        List<State.Photo> candidates = state.photos.values().stream()
                .filter(ph -> ph.event == event.id && ph.committed && !ph.deleted && ph.owner != user.id
                        && !ph.votes.containsKey(user.id) && state.flags.stream().noneMatch(f -> f.user == user.id && f.photo == ph.id))
                .collect(Collectors.toList());
        return map("total", candidates.size(), "first", 0, "pagesize", size,
                "items", candidates.stream().limit(size).map(ph -> photoItem(ph, Arrays.asList("VOTE"))).collect(Collectors.toList()));
    }

    /** value 1 upvote, -1 downvote, 0 drops this user's vote. */
    private Object vote(State.User user, State.Photo photo, int value) {
        if (photo.owner == user.id || !photo.committed || photo.deleted) {
            throw new HttpError(409, "photo " + photo.id + " can't be voted on");
        }
        if (value == 0) {
            photo.votes.remove(user.id);
        } else {
            photo.votes.put(user.id, value);
        }
        return ok();
    }

    private Object flag(State.User user, JsonObject in) {
        State.Flag flag = new State.Flag();
        flag.user = user.id;
        flag.photo = photo(text(in, "id")).id;
        flag.reason = in.has("reason") ? in.get("reason").getAsInt() : 0;
        state.flags.add(flag);
        return ok();
    }

    private Object winners(int page, int size, long lastId) {
        List<Map<String, Object>> winners = new ArrayList<>();
        for (State.Event event : state.events) {
            List<State.Photo> top = state.photos.values().stream()
                    .filter(ph -> ph.event == event.id && ph.committed && !ph.deleted && ph.upvotes() > 0)
                    .sorted(Comparator.comparingInt(State.Photo::upvotes).reversed().thenComparingLong(ph -> ph.id))
                    .limit(WINNERS_PER_EVENT).collect(Collectors.toList());
            for (int rank = 1; rank <= top.size(); rank++) {
                State.Photo photo = top.get(rank - 1);
                Map<String, Object> item = photoItem(photo, new ArrayList<>());
                item.put("winnerRank", rank);
                item.put("title", event.name);
                item.put("subtitle", state.users.get(photo.owner).nickName + ", " + photo.upvotes() + (photo.upvotes() == 1 ? " vote" : " votes"));
                winners.add(item);
            }
        }
        return page(winners, w -> (Long) w.get("id"), lastId, page, size, w -> w);
    }

    // --- messages, images and pages

    private Object messages(int page, long before) {
        return page(state.messages, m -> m.id, before, page, MESSAGE_PAGE,
                m -> map("id", m.id, "title", m.title, "body", m.body.replace("{url}", url())));
    }

    private Object image(String name) {
        byte[] bytes = state.images.get(name);
        if (bytes == null) {
            throw new HttpError(404, "no image " + name);
        }
        return new Raw(name.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
    }

    private Object passwordReset(String method, byte[] body) {
        if (method.equals("GET")) {
            return html("Reset password", "<form method=\"post\"><p>Your email: <input name=\"email\" type=\"email\"></p>"
                    + "<p><input type=\"submit\" value=\"Send reset link\"></p></form>");
        }
        String email = query(new String(body, StandardCharsets.UTF_8)).getOrDefault("email", "");
        if (state.userByEmail(email) == null) {
            return html("Reset password", "<p>No account is registered for " + escape(email) + ".</p>");
        }
        return html("Reset password", "<p>A link to reset your password was sent to " + escape(email) + ".</p>");
    }

    private static Raw html(String title, String content) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + content + "</body></html>";
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // --- helpers

    /**
     * One page of items with ids below the given one, highest id first, page pages further on; first
     * is the position of the page's first item in the whole list.
     */
    private <T> Map<String, Object> page(List<T> all, Function<T, Long> id, long below, int page, int size,
                                         Function<T, Object> view) {
        List<T> sorted = all.stream().sorted(Comparator.comparing(id).reversed()).collect(Collectors.toList());
        List<T> after = sorted.stream().filter(t -> id.apply(t) < below).collect(Collectors.toList());
        int skip = Math.min(after.size(), page * size);
        return map("total", sorted.size(), "first", sorted.size() - after.size() + skip, "pagesize", size,
                "items", after.stream().skip(skip).limit(size).map(view).collect(Collectors.toList()));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> ok() {
        return map("status", "OK");
    }

    private static Map<String, Object> fail(String userMsg) {
        return map("status", "FAIL", "userMsg", userMsg);
    }

    private JsonObject json(byte[] body) {
        JsonObject in = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        return in != null ? in : new JsonObject();
    }

    private static String text(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int num(Map<String, String> q, String key) {
        return q.containsKey(key) ? Integer.parseInt(q.get(key)) : 0;
    }

    private static long lastId(Map<String, String> q, String key) {
        return q.containsKey(key) ? Long.parseLong(q.get(key)) : Long.MAX_VALUE;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
