/*
 * Stand-in for the app's CMS/MTS portal, e-edition server and the fixed third-party hosts, for tests and the
 * start example: the data files, loaded fresh for every server, the state the requests change, and small
 * helpers for reading the JSON and turning day offsets into dates.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Loads each JSON data file from dir when built, and keeps the state that requests change
 * (coverage, Piano codes and tokens, meter counts, campaign use, next user and transaction ids) in
 * plain maps for the life of the server. Stories with an "After" offset in seconds from start are
 * turned into a day offset and a time of day. at() later rebuilds dates by adding "Day" to today,
 * so the data stay current whenever the server runs. The static helpers read JSON leniently,
 * turning a missing object or key into 0, false, "" or an empty array.
 */
final class Store {
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter RUNDATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    final Path dir;
    final Properties settings;
    final long portalId;
    final JsonObject portal, nav, news, media, sports, mynews, offers, weather, people;

    // State changed by requests (one at a time, see StandInServer.handle); it lasts until the server stops.
    final Map<String, Set<Long>> coverage = new HashMap<>();
    final Map<String, Long> pianoCodes = new HashMap<>();
    final Map<String, Long> pianoAccess = new HashMap<>();
    final Map<String, Long> pianoRefresh = new HashMap<>();
    final Map<String, Integer> meterViews = new HashMap<>();
    final Map<Long, double[]> campaignUse = new HashMap<>();
    private long _nextUserId = 2001;
    private long _nextTxnId = 9101;

    Store(Path dir, Properties settings) throws IOException {
        this.dir = dir;
        this.settings = settings;
        portal = load("portal.json");
        nav = load("nav.json");
        news = load("news.json");
        LocalDateTime started = LocalDateTime.now();
        for (JsonObject st : objects(news.getAsJsonArray("Stories")))
            if (has(st, "After")) {
                LocalDateTime t = started.plusSeconds(l(st, "After"));
                st.addProperty("Day", ChronoUnit.DAYS.between(started.toLocalDate(), t.toLocalDate()));
                st.addProperty("At", t.toLocalTime().withNano(0).toString());
            }
        media = load("media.json");
        sports = load("sports.json");
        mynews = load("mynews.json");
        offers = load("offers.json");
        weather = load("weather.json");
        people = load("users.json");
        portalId = l(portal, "PortalId");
    }

    JsonObject load(String name) throws IOException {
        try (Reader in = Files.newBufferedReader(dir.resolve(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    // - - - JSON helpers - - -

    /** The getters below take a missing object (null) or key as empty: 0, false, "" or []. */
    static boolean has(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull(); }
    static long l(JsonObject o, String k) { return has(o, k) ? o.get(k).getAsLong() : 0; }
    static double d(JsonObject o, String k) { return has(o, k) ? o.get(k).getAsDouble() : 0; }
    static boolean b(JsonObject o, String k) { return has(o, k) && o.get(k).getAsBoolean(); }
    static String s(JsonObject o, String k) { return has(o, k) ? o.get(k).getAsString() : ""; }
    static JsonArray a(JsonObject o, String k) { return has(o, k) ? o.getAsJsonArray(k) : new JsonArray(); }
    static List<JsonObject> objects(JsonArray array) { return array.asList().stream().map(JsonElement::getAsJsonObject).collect(Collectors.toList()); }
    static List<JsonObject> where(JsonArray array, Predicate<JsonObject> test) { return objects(array).stream().filter(test).collect(Collectors.toList()); }
    static List<JsonObject> newestFirst(List<JsonObject> list) {
        list.sort(Comparator.comparing(Store::at).reversed());
        return list;
    }

    static List<Long> longs(JsonArray array) { return array.asList().stream().map(JsonElement::getAsLong).collect(Collectors.toList()); }
    static JsonObject first(JsonArray array, Predicate<JsonObject> test) { return objects(array).stream().filter(test).findFirst().orElse(null); }

    /** The date in text, or null when it doesn't read. */
    static LocalDate date(String text, DateTimeFormatter format) {
        try { return LocalDate.parse(text.trim(), format); } catch (DateTimeParseException e) { return null; }
    }

    static JsonObject find(JsonArray array, String key, long id) { return first(array, o -> has(o, key) && o.get(key).getAsLong() == id); }

    static JsonArray json(List<? extends JsonElement> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    static <T> JsonArray map(Collection<T> items, Function<T, ?> f) {
        JsonArray array = new JsonArray();
        items.forEach(item -> array.add(StandInServer.GSON.toJsonTree(f.apply(item))));
        return array;
    }

    /** A JSON object from key, value pairs; values are strings, numbers, booleans, JSON elements or null. */
    static JsonObject obj(Object... kv) { return put(new JsonObject(), kv); }

    /** o with the key, value pairs added (or replaced). */
    static JsonObject put(JsonObject o, Object... kv) {
        for (int k = 0; k < kv.length; k += 2)
            o.add((String) kv[k], StandInServer.GSON.toJsonTree(kv[k + 1]));
        return o;
    }

    /** The items from 0-based index from, at most count of them. */
    static <T> List<T> page(List<T> all, int from, int count) {
        int start = Math.max(0, Math.min(from, all.size()));
        return all.subList(start, Math.max(start, Math.min(all.size(), start + Math.max(0, count))));
    }

    // - - - Dates: data hold days from today ("Day") and a time of day ("At") - - -

    static LocalDateTime at(JsonObject o) {
        LocalTime time = has(o, "At") ? LocalTime.parse(s(o, "At")) : LocalTime.MIDNIGHT;
        return LocalDate.now().plusDays(l(o, "Day")).atTime(time);
    }

    static LocalDateTime day(long offset) { return LocalDate.now().plusDays(offset).atStartOfDay(); }
    static String iso(LocalDateTime t) { return ISO.format(t); }
    static JsonObject mtsDate(LocalDateTime t) { return obj("Date", iso(t), "ZoneId", ZoneId.systemDefault().getId()); }

    // - - - Lookups - - -

    JsonObject team(long id) { return find(sports.getAsJsonArray("Teams"), "Id", id); }
    JsonObject school(long id) { return find(sports.getAsJsonArray("Schools"), "Id", id); }
    JsonObject sport(long id) { return find(sports.getAsJsonArray("Sports"), "Id", id); }
    JsonObject image(long id) { return find(media.getAsJsonArray("Images"), "Id", id); }
    JsonObject story(long id) { return find(news.getAsJsonArray("Stories"), "Id", id); }
    JsonObject category(long id) { return find(news.getAsJsonArray("Categories"), "Id", id); }
    String imageUrl(long id, int size) { return "{cms}image/" + id + "/" + size + "/0/0/0/" + portalId + "/"; }

    // - - - Users - - -

    JsonObject user(long id) { return find(people.getAsJsonArray("Users"), "Id", id); }
    JsonObject userBy(Predicate<JsonObject> test) { return first(people.getAsJsonArray("Users"), test); }
    JsonObject userByEmail(String email) { return userBy(u -> s(u, "Email").equalsIgnoreCase(email.trim())); }
    JsonObject userByFacebook(String id) { return userBy(u -> !id.isEmpty() && s(u, "FacebookId").equals(id)); }

    JsonObject addUser(String email, String password, String first, String last, boolean sms) {
        long id = _nextUserId++;
        JsonObject u = obj("Id", id, "Email", email, "Password", password, "FirstName", first, "LastName", last, "MyNewsId", "MN-" + id,
            "isSMSOn", sms, "Subscriptions", new JsonArray(), "Links", new JsonArray());
        people.getAsJsonArray("Users").add(u);
        return u;
    }

    long nextTxnId() { return _nextTxnId++; }

    /** The user as the app's User.parse reads it. */
    JsonObject userJson(JsonObject u) {
        JsonArray subs = map(objects(a(u, "Subscriptions")), sub -> {
            JsonObject c = sub.deepCopy();
            c.remove("ExpiresDay");
            c.addProperty("Expires", DateTimeFormatter.ofPattern("MM-dd-yyyy").format(day(l(sub, "ExpiresDay"))));
            return c;
        });
        return obj("Id", l(u, "Id"), "MyNewsId", s(u, "MyNewsId"), "FirstName", s(u, "FirstName"), "LastName", s(u, "LastName"),
            "isAuthed", true, "isSMSOn", b(u, "isSMSOn"), "Subscriptions", subs, "Links", a(u, "Links"));
    }

    /** Users with any subscription; the stand-in's notion of a paying reader for Piano and Syncronex. */
    boolean isSubscriber(JsonObject u) { return u != null && a(u, "Subscriptions").size() > 0; }
}
