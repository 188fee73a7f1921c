/*
 * Stand-in for the app's CMS/MTS portal, e-edition server and the fixed third-party hosts, for tests and the
 * start example: the /cms/ root. Portal settings, navigation, stories (360 and MTS feeds), albums, videos,
 * weather, beacons, users (sign-in, sign-up, Facebook, Piano, push registration), offers and credit, plus the
 * plain files (custom config, images, logos, web pages, widget scripts). Sports go to Sports.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.StandInServer.Reply;
import standin.StandInServer.Req;

import static standin.Store.*;

final class Cms {
    private final Store _s;
    private final Sports _sports;

    Cms(Store store) {
        _s = store;
        _sports = new Sports(store);
    }

    Reply handle(Req r) {
        if (r.version() == 0)
            return plain(r);
        // portal_id 0 is the app's "no portal" (Weather sends App360's, which MTS mode never sets): not a wrong portal
        if (r.params().containsKey("portal_id") && r.l("portal_id", -1) != 0 && r.l("portal_id", -1) != _s.portalId)
            return Reply.noData("Unknown portal " + r.p("portal_id"));
        return switch (r.path()) {
            case "portal/settings/get" -> Reply.json(_s.portal.getAsJsonObject("Settings"));
            case "publisher/nav/list" -> Reply.json(_s.nav.getAsJsonArray("NavItems"));
            case "category/stories/list" ->
                Reply.json(map(page(stories(inCategory(r.l("category_id", 0)), null), (int) r.l("from", 1) - 1, (int) r.l("count", 25)), this::light));
            case "publisher/category/overview" -> overview(r.l("cat_id", 0));
            case "publisher/story/get" -> found(_s.story(r.l("story_id", -1)), this::full, "No story " + r.p("story_id"));
            case "publisher/stories/top" ->
                Reply.json(map(page(stories(st -> true, Comparator.comparingLong(st -> -l(st, "Views"))), 0, (int) r.l("top", 5)), this::light));
            case "portal/news/all" -> Reply.json(map(range(r, stories(st -> mtsFilter(r, st)
                && (!r.p("includeFeatured").equalsIgnoreCase("false") || !b(st, "Featured")), null)), this::light));
            case "portal/news/featured" -> Reply.json(map(stories(st -> b(st, "Featured") && mtsFilter(r, st), null), this::light));
            case "portal/teams/news" -> _s.team(r.l("team_id", -1)) == null ? Reply.noData("No team " + r.p("team_id"))
                : Reply.json(map(range(r, stories(st -> longs(a(st, "Teams")).contains(r.l("team_id", -1)), null)), this::full));
            case "user/teams/news" -> userTeamNews(r);
            case "portal/albums/paged" -> albums(r);
            case "portal/album/contents" -> Reply.json(map(images(img -> l(img, "Album") == r.l("album_id", -1)), this::media));
            case "portal/videos/playlists" -> Reply.json(map(objects(_s.media.getAsJsonArray("Playlists")), p -> put(p.deepCopy(),
                "VideoIds", map(where(_s.media.getAsJsonArray("Videos"), v -> longs(a(v, "Playlists")).contains(l(p, "Id"))), v -> l(v, "Id")))));
            case "portal/videos/recent" ->
                Reply.json(map(page(newestFirst(objects(_s.media.getAsJsonArray("Videos"))), (int) r.l("skip", 0), (int) r.l("count", 10)), this::video));
            case "weather/info/get", "weather/forecast/get", "weather/alerts/get", "weather/alerts/register" -> weather(r);
            case "publisher/beacon/list" -> Reply.json(json(where(_s.portal.getAsJsonArray("Beacons"), bc -> l(bc, "PortalId") == _s.portalId)));
            case "cms/user/auth" -> signIn(r);
            case "piano/user/auth" -> found(_s.user(_s.pianoAccess.getOrDefault(r.p("token"), -1L)), _s::userJson, "Unknown Piano token");
            case "user/auth/get" -> facebookSignIn(r);
            case "user/register/do" -> register(r);
            case "user/auth/push" ->
                Reply.json(obj("isRegistered", !r.p("d").isEmpty() && !r.p("t").isEmpty() && (r.l("u", 0) == 0 || _s.user(r.l("u", 0)) != null)));
            case "campaign/get/list" -> Reply.json(map(where(_s.offers.getAsJsonArray("Campaigns"), c -> (r.l("type", 0) == 0 || l(c, "Type") == r.l("type", 0))
                && (!r.p("activeOnly").equalsIgnoreCase("true") || isActive(c))), this::offer));
            case "campaign/get/info" -> found(campaign(r.l("campaign_id", -1)), this::offer, "No offer " + r.p("campaign_id"));
            case "advertiser/get/info" -> found(find(_s.offers.getAsJsonArray("Advertisers"), "Id", r.l("advertiser_id", -1)), ad -> put(ad.deepCopy(),
                "Logo", _s.imageUrl(l(ad, "Logo"), 96), "Photos", map(longs(a(ad, "Photos")), id -> _s.imageUrl(id, 144)), "Locations", locations(ad)),
                "No advertiser " + r.p("advertiser_id"));
            case "credit/get/available" -> credit(r);
            case "transaction/create/reserve", "transaction/create/redeem" -> transaction(r);
            default -> _sports.handle(r);
        };
    }

    /** o in the shape the app reads, or "no data" when there is no o. */
    static Reply found(JsonObject o, Function<JsonObject, JsonObject> shape, String missing) {
        return o == null ? Reply.noData(missing) : Reply.json(shape.apply(o));
    }

    // - - - Plain files: root page, custom config, images, logos, web pages and scripts - - -

    private Reply plain(Req r) {
        String[] parts = r.path().split("/");
        if (r.path().isEmpty())
            return Reply.file(_s.dir.resolve("web/index.html"), "text/html; charset=utf-8");
        if (r.path().matches("custom/\\d+/config\\.json"))
            return Files.exists(_s.dir.resolve("custom/" + parts[1] + ".json"))
                ? Reply.file(_s.dir.resolve("custom/" + parts[1] + ".json"), "application/json; charset=utf-8")
                : Reply.noData("No custom config for portal " + parts[1]);
        if (parts[0].equals("image") && parts.length > 1 && parts[1].matches("\\d+"))
            return imageFile(Long.parseLong(parts[1]));
        if (parts[0].equals("logo") && parts.length > 1 && parts[1].matches("\\d+")) {
            // logo/{teamId}/{portalId} is the team's school logo; logo/{schoolId}/school/{portalId} the school's
            boolean ofSchool = parts.length > 2 && parts[2].equals("school");
            JsonObject school = ofSchool ? _s.school(Long.parseLong(parts[1])) : _s.school(l(_s.team(Long.parseLong(parts[1])), "SchoolId"));
            return school == null ? Reply.noData("No logo " + r.path()) : Reply.file(_s.dir.resolve("images").resolve(s(school, "Logo")), "image/jpeg");
        }
        if (r.path().equals("schedule/update"))
            return _sports.scheduleUpdate(r);
        Path web = _s.dir.resolve("web").normalize();
        for (Path file : new Path[] { web.resolve(r.path() + ".html").normalize(), web.resolve(r.path()).normalize() }) {
            if (file.startsWith(web) && Files.isRegularFile(file))
                return Reply.file(file, file.toString().endsWith(".js") ? "application/javascript; charset=utf-8" : "text/html; charset=utf-8");
        }
        return null;
    }

    Reply imageFile(long id) {
        JsonObject img = _s.image(id);
        return img == null ? Reply.noData("No image " + id) : Reply.file(_s.dir.resolve("images").resolve(s(img, "File")), "image/jpeg");
    }

    // - - - Stories - - -

    /** Published stories (a scheduled one from its time on) that pass the test, newest first unless an order is given. */
    private List<JsonObject> stories(Predicate<JsonObject> test, Comparator<JsonObject> order) {
        LocalDateTime now = LocalDateTime.now();
        List<JsonObject> stories = newestFirst(where(_s.news.getAsJsonArray("Stories"), test.and(st -> !has(st, "After") || !at(st).isAfter(now))));
        if (order != null)
            stories.sort(order);
        return stories;
    }

    private static Predicate<JsonObject> inCategory(long id) { return st -> l(st, "Category") == id || l(st, "Subcategory") == id; }

    private List<JsonObject> images(Predicate<JsonObject> test) { return where(_s.media.getAsJsonArray("Images"), test); }

    private String categoryName(long id) { return _s.category(id) == null ? "" : s(_s.category(id), "Name"); }

    private JsonObject author(JsonObject st) {
        return Objects.requireNonNullElse(find(_s.news.getAsJsonArray("Authors"), "Id", l(st, "Author")), new JsonObject());
    }

    private JsonArray imageLinks(JsonObject st, int size) { return map(longs(a(st, "Images")), id -> _s.imageUrl(id, size)); }

    private JsonObject video(JsonObject v) {
        String link = "{cms}video/player/" + l(v, "Id") + "/";
        return obj("Id", l(v, "Id"), "Name", s(v, "Name"), "Description", s(v, "Description"), "UploadName", s(v, "UploadName"),
            "UploadDate", iso(at(v)), "Thumbnail", _s.imageUrl(l(v, "Thumbnail"), 144), "Link", link, "IsLiveStream", b(v, "IsLiveStream"),
            "Views", l(v, "Views"), "LastEditDate", iso(at(v)), "SourceUrl", link);
    }

    /** The list shape (MyNews360Story.parseStoryLight). */
    private JsonObject light(JsonObject st) {
        long id = l(st, "Id");
        return obj("Id", id, "Link", "{cms}news/" + id + "/" + s(st, "Title").replaceAll("[^A-Za-z0-9 ]", "").replace(' ', '-'),
            "Category", categoryName(l(st, "Category")), "Subcategory", categoryName(l(st, "Subcategory")),
            "AccessType", s(st, "Access").equals("paid") ? 1 : 2,
            "Title", s(st, "Title"), "PostDate", iso(at(st)), "Summary", s(st, "Summary"), "SourceLink", s(st, "Source"), "AuthorInfo", author(st),
            "Data", obj("Views", String.valueOf(l(st, "Views"))), "ImageIds", a(st, "Images"),
            "Publications", has(st, "Publication") ? map(List.of(l(st, "Publication")), p -> p) : new JsonArray(),
            "ImageLinks", imageLinks(st, 96), "ImageLinksSlideshow", imageLinks(st, 144), "ImageLinksSite", imageLinks(st, 48));
    }

    /** The reader shape (MyNews360Story.parse); Summary comes before Body, which the parser needs. */
    private JsonObject full(JsonObject st) {
        List<JsonObject> tags = new ArrayList<>();
        tags.add(tag(st, 90, l(st, "Category"), categoryName(l(st, "Category"))));
        if (has(st, "Subcategory"))
            tags.add(tag(st, 91, l(st, "Subcategory"), categoryName(l(st, "Subcategory"))));
        if (has(st, "Publication"))
            tags.add(tag(st, 85, l(st, "Publication"), ""));
        tags.add(tag(st, 86, s(st, "Access").equals("paid") ? 1 : 2, s(st, "Access")));
        if (has(st, "Sport"))
            tags.add(tag(st, 180, l(st, "Sport"), s(_s.sport(l(st, "Sport")), "DisplayName")));
        for (long team : longs(a(st, "Teams")))
            tags.add(tag(st, 210, team, s(_s.team(team), "Name")));
        for (int n = 0; n < tags.size(); n++)
            tags.get(n).addProperty("Id", l(st, "Id") * 10 + n + 1);
        return obj("Id", l(st, "Id"), "Title", s(st, "Title"), "Summary", s(st, "Summary"), "Body", s(st, "Body"), "Type", 0, "Rating", 0, "CommentCount", 0,
            "mIsPromoted", false, "mIsFeatured", b(st, "Featured"), "PostDate", iso(at(st)), "SourceLink", s(st, "Source"), "Cheers", 0,
            "AuthorInfo", author(st),
            "TagList", json(tags), "MediaList", map(longs(a(st, "Images")), id -> media(_s.image(id))), "ImageIds", a(st, "Images"));
    }

    /** A tag of the story (ItemType 230, a news item) linking to linkId of linkType (TagType codes). */
    private JsonObject tag(JsonObject st, int linkType, long linkId, String title) {
        return obj("Id", 0, "EntityId", 0, "WriterId", l(st, "Author"), "ItemId", l(st, "Id"), "LinkId", linkId, "ItemType", 230, "LinkType", linkType,
            "Deleted", false, "PortalId", _s.portalId, "IsMediaTag", false, "getItemCreatorId", l(st, "Author"), "getItemEntityId", 0,
            "getTitle", s(st, "Title"), "getHyperLink", "", "getLinkTitle", title, "getLinkHyperLink", "");
    }

    /** An image as MyNews360Media.parse reads it. */
    private JsonObject media(JsonObject img) {
        return obj("Id", l(img, "Id"), "Title", s(img, "Title"), "Description", s(img, "Title"), "Credit", s(img, "Credit"), "AlbumId", l(img, "Album"),
            "SourceId", "", "EntityId", l(img, "Team"), "GetAltText", s(img, "Title"), "Cheers", 0, "CreatedBy", 0, "InCloud", false,
            "FileName", s(img, "File"), "BadFlags", 0, "UploaderName", s(img, "Credit"), "UploadedDate", mtsDate(at(img)));
    }

    /** One group per sub-category (or the category itself when it has none): its top 5 full stories. */
    private Reply overview(long cat) {
        List<JsonObject> groups = where(_s.news.getAsJsonArray("Categories"), c -> l(c, "ParentId") == cat);
        if (groups.isEmpty() && _s.category(cat) != null)
            groups.add(_s.category(cat));
        return Reply.json(map(groups, c -> obj("categoryId", l(c, "Id"), "categoryName", s(c, "Name"),
            "newsItems", map(page(stories(inCategory(l(c, "Id")), null), 0, 5), this::full))));
    }

    /** MTS filters: filter_type (1 sport, 3 league, 4 school, 6 category, 7 sub-category) with filter_id, filter_gender, category/subcategory names. */
    private boolean mtsFilter(Req r, JsonObject st) {
        long id = r.l("filter_id", 0), gender = r.l("filter_gender", 0);
        List<JsonObject> teams = longs(a(st, "Teams")).stream().map(_s::team).collect(Collectors.toList());
        boolean byFilter = id <= 0 || switch ((int) r.l("filter_type", 0)) {
            case 1 -> l(st, "Sport") == id;
            case 3 -> teams.stream().anyMatch(t -> l(t, "LeagueId") == id);
            case 4 -> teams.stream().anyMatch(t -> l(t, "SchoolId") == id);
            case 6 -> l(st, "Category") == id;
            case 7 -> l(st, "Subcategory") == id;
            default -> true;
        };
        return byFilter && (gender <= 0 || (has(st, "Sport") && l(_s.sport(l(st, "Sport")), "MobileGender") == gender))
            && (r.p("category").isEmpty() || categoryName(l(st, "Category")).equalsIgnoreCase(r.p("category")))
            && (r.p("subcategory").isEmpty() || categoryName(l(st, "Subcategory")).equalsIgnoreCase(r.p("subcategory")));
    }

    /** from/to are 1-based and inclusive. */
    static <T> List<T> range(Req r, List<T> all) {
        int from = (int) Math.max(1, r.l("from", 1));
        return page(all, from - 1, (int) r.l("to", from + 24) - from + 1);
    }

    /** Full stories of the user's followed teams, 25 from idx (1-based). */
    private Reply userTeamNews(Req r) {
        JsonObject u = _s.user(r.l("user_id", -1));
        if (u == null)
            return Reply.noData("No user " + r.p("user_id"));
        List<Long> links = longs(a(u, "Links"));
        List<JsonObject> stories = stories(st -> longs(a(st, "Teams")).stream().anyMatch(links::contains), null);
        return Reply.json(map(page(stories, (int) Math.max(1, r.l("idx", 1)) - 1, 25), this::full));
    }

    /** Albums newest first from the 0-based from; the cover is the album's first photo. */
    private Reply albums(Req r) {
        return Reply.json(map(page(newestFirst(objects(_s.media.getAsJsonArray("Albums"))), (int) r.l("from", 0), (int) r.l("count", 25)), al -> {
            List<JsonObject> photos = images(img -> l(img, "Album") == l(al, "id"));
            return obj("id", l(al, "id"), "displayName", s(al, "displayName"), "description", s(al, "description"), "hasImages", !photos.isEmpty(),
                "firstSource", photos.isEmpty() ? "" : _s.imageUrl(l(photos.get(0), "Id"), 144),
                "firstTitle", photos.isEmpty() ? "" : s(photos.get(0), "Title"),
                "dateCreated", mtsDate(at(al)));
        }));
    }

    // - - - Weather (OpenWeatherMap shape, Kelvin, epoch seconds) - - -

    private Reply weather(Req r) {
        String zip = r.p("zip_code").trim();
        JsonObject z = _s.weather.getAsJsonObject("Zips").getAsJsonObject(zip);
        if (z == null)
            return Reply.noData("No weather for zip " + zip);
        switch (r.path()) {
            case "weather/alerts/get":
                return Reply.json(a(z, "Alerts"));
            case "weather/alerts/register":
                return Reply.json(obj("Registered", true, "ZipCode", zip));
            case "weather/info/get":
                JsonObject c = z.getAsJsonObject("Current");
                return Reply.json(conditions(z, c, LocalDateTime.now(), d(c, "Temp")));
            default:
                // 3-hourly from the current 3-hour slot, the temperature going from Low at 5:00 to High at 17:00
                JsonArray list = new JsonArray();
                LocalDateTime now = LocalDateTime.now(), slot = now.toLocalDate().atTime(now.getHour() - now.getHour() % 3, 0);
                for (JsonObject f : objects(a(z, "Forecast"))) {
                    for (int h = 0; h < 24; h += 3) {
                        if (!day(l(f, "Day")).plusHours(h).isBefore(slot))
                            list.add(conditions(z, f, day(l(f, "Day")).plusHours(h),
                                d(f, "Low") + (d(f, "High") - d(f, "Low")) * (1 - Math.cos(2 * Math.PI * (h - 5) / 24.0)) / 2));
                    }
                }
                return Reply.json(obj("cnt", list.size(), "list", list));
        }
    }

    private static JsonObject conditions(JsonObject z, JsonObject w, LocalDateTime t, double temp) {
        long sunrise = t.toLocalDate().atTime(LocalTime.parse(s(z, "Sunrise"))).atZone(ZoneId.systemDefault()).toEpochSecond();
        long sunset = t.toLocalDate().atTime(LocalTime.parse(s(z, "Sunset"))).atZone(ZoneId.systemDefault()).toEpochSecond();
        long dt = t.atZone(ZoneId.systemDefault()).toEpochSecond();
        JsonObject cond = obj("main", s(w, "Main"), "description", s(w, "Description"), "icon", s(w, "Icon") + (dt >= sunrise && dt < sunset ? "d" : "n"));
        return obj("weather", map(List.of(cond), x -> x), "main", obj("temp", kelvin(temp), "temp_min", kelvin(d(w, "Low")), "temp_max", kelvin(d(w, "High"))),
            "id", l(z, "CityId"), "dt", dt, "name", s(z, "Name"), "sys", obj("sunrise", sunrise, "sunset", sunset));
    }

    private static double kelvin(double fahrenheit) { return Math.round(((fahrenheit - 32) / 1.8 + 273.15) * 100) / 100.0; }

    // - - - Users - - -

    private Reply signIn(Req r) {
        JsonObject u = _s.userByEmail(r.p("e"));
        if (u == null || !has(u, "Password") || !s(u, "Password").equals(r.p("p")))
            return Reply.noData("Invalid e-mail or password");
        return Reply.json(_s.userJson(u));
    }

    /** f = Facebook id, fe/fn/fl = e-mail and names; a known e-mail gets the Facebook id, fr=true registers a new user. */
    private Reply facebookSignIn(Req r) {
        JsonObject u = _s.userByFacebook(r.p("f"));
        if (u == null && !r.p("fe").isEmpty() && (u = _s.userByEmail(r.p("fe"))) != null)
            u.addProperty("FacebookId", r.p("f"));
        if (u == null && r.p("fr").equalsIgnoreCase("true") && !r.p("f").isEmpty() && r.p("fe").contains("@"))
            (u = _s.addUser(r.p("fe"), null, r.p("fn"), r.p("fl"), false)).addProperty("FacebookId", r.p("f"));
        return u == null ? Reply.noData("No user for Facebook id " + r.p("f")) : Reply.json(_s.userJson(u));
    }

    private Reply register(Req r) {
        if (!r.p("e").contains("@") || r.p("p").isEmpty() || r.p("fn").isEmpty() || r.p("ln").isEmpty())
            return Reply.noData("E-mail, password, first and last name are required");
        if (_s.userByEmail(r.p("e")) != null)
            return Reply.noData("E-mail already registered");
        return Reply.json(_s.userJson(_s.addUser(r.p("e").trim(), r.p("p"), r.p("fn"), r.p("ln"), r.p("n").equals("1"))));
    }

    // - - - Offers and credit - - -

    private JsonObject campaign(long id) { return find(_s.offers.getAsJsonArray("Campaigns"), "Id", id); }

    private static boolean isActive(JsonObject c) {
        LocalDateTime now = LocalDateTime.now();
        return !day(l(c, "StartDay")).isAfter(now) && day(l(c, "EndDay") + 1).isAfter(now);
    }

    private JsonArray locations(JsonObject o) {
        return map(longs(a(o, o.has("GeoVenues") ? "GeoVenues" : "Locations")), id -> find(_s.offers.getAsJsonArray("Locations"), "Id", id));
    }

    /** Per campaign: credit used, redemptions, influx promotions used. */
    private double[] use(long campaignId) { return _s.campaignUse.computeIfAbsent(campaignId, k -> new double[3]); }

    /** An offer as Offer.parse reads it; the use counters come from the reservations and redemptions made. */
    private JsonObject offer(JsonObject c) {
        JsonObject o = c.deepCopy();
        for (String k : new String[] { "StartDay", "EndDay", "OfferWindowDay", "Budget", "GeoVenues" })
            o.remove(k);
        double[] use = use(l(c, "Id"));
        put(o, "Start", iso(day(l(c, "StartDay"))), "End", iso(day(l(c, "EndDay") + 1).minusSeconds(1)), "UsedCredit", use[0], "UsedRedemptions", (long) use[1],
            "InfluxPromotionsUsed", (long) use[2], "AvailableCredit", d(c, "Budget") - use[0],
            "InfluxPromotionsAvailable", l(c, "InfluxPromotionsAllowed") - (long) use[2],
            "GeoVenues", locations(c));
        if (has(c, "OfferWindowDay"))
            o.addProperty("OfferWindow", iso(day(l(c, "OfferWindowDay") + 1).minusSeconds(1)));
        return o;
    }

    private static JsonObject txn(JsonObject t) {
        return obj("Id", l(t, "Id"), "CampaignId", l(t, "CampaignId"), "Value", d(t, "Value"),
            "Completed", has(t, "Completed") ? s(t, "Completed") : iso(at(t)), "Type", l(t, "Type"));
    }

    /** The user's credit record, created empty on first use; reservations past their RedeemWindow are refunded. */
    private JsonObject creditOf(JsonObject u) {
        if (!has(u, "Credit"))
            put(u, "Credit", obj("Available", 0.0, "StartDay", 0, "EndDay", 0));
        for (String k : new String[] { "Reservations", "Transactions" })
            if (!has(u, k))
                u.add(k, new JsonArray());
        JsonObject credit = u.getAsJsonObject("Credit");
        for (JsonObject res : objects(u.getAsJsonArray("Reservations"))) {
            long window = (long) (d(campaign(l(res, "CampaignId")), "RedeemWindow") * 60);
            if (LocalDateTime.parse(s(res, "Completed"), ISO).plusMinutes(window).isBefore(LocalDateTime.now())) {
                u.getAsJsonArray("Reservations").remove(res);
                credit.addProperty("Available", d(credit, "Available") + d(res, "Value"));
                use(l(res, "CampaignId"))[0] -= d(res, "Value");
            }
        }
        return credit;
    }

    private Reply credit(Req r) {
        JsonObject u = _s.user(r.l("user_id", -1));
        if (u == null)
            return Reply.noData("No user " + r.p("user_id"));
        JsonObject credit = creditOf(u);
        return Reply.json(obj("Available", d(credit, "Available"), "Start", iso(day(l(credit, "StartDay"))),
            "End", iso(day(l(credit, "EndDay") + 1).minusSeconds(1)), "Reservations", map(objects(u.getAsJsonArray("Reservations")), Cms::txn),
            "Transactions", map(objects(u.getAsJsonArray("Transactions")), Cms::txn)));
    }

    /** reserve: amount -x holds x credit, +x cancels the hold; redeem: amount -x spends x of the hold, the rest goes back. */
    private Reply transaction(Req r) {
        JsonObject u = _s.user(r.l("user_id", -1)), c = campaign(r.l("campaign_id", -1));
        double amount = r.d("amount", 0), value = Math.abs(amount);
        if (u == null || c == null || amount == 0)
            return result("Unknown user, offer or amount");
        JsonArray reservations = u.getAsJsonArray("Reservations");
        JsonObject credit = creditOf(u), held = first(reservations, res -> l(res, "CampaignId") == l(c, "Id"));
        double[] use = use(l(c, "Id"));
        if (r.path().endsWith("reserve") && amount < 0) {
            if (held != null)
                return result("This offer is already reserved");
            if (!isActive(c) || (l(c, "Type") != 1 && l(c, "Type") != 4))
                return result("This offer can't be reserved");
            if (value > d(credit, "Available") + 1e-9)
                return result("Not enough credit");
            if (value > d(c, "Budget") - use[0] + 1e-9 || (l(c, "NumberOfRedemptions") > 0 && use[1] >= l(c, "NumberOfRedemptions")))
                return result("This offer has run out");
            reservations.add(obj("Id", _s.nextTxnId(), "CampaignId", l(c, "Id"), "Value", value, "Completed", iso(LocalDateTime.now()), "Type", 1));
            credit.addProperty("Available", d(credit, "Available") - value);
            use[0] += value;
            return result("");
        }
        if (held == null)
            return result("This offer is not reserved");
        double reserved = d(held, "Value");
        if (r.path().endsWith("redeem") && (value > reserved + 1e-9 || (!b(c, "PartialCreditRedemption") && Math.abs(value - reserved) > 1e-9)))
            return result("The amount doesn't match the reservation");
        reservations.remove(held);
        if (r.path().endsWith("reserve"))
            value = 0;
        else {
            // the redemption keeps the reservation's id, which the receipt screen looks up
            u.getAsJsonArray("Transactions").add(obj("Id", l(held, "Id"), "CampaignId", l(c, "Id"), "Value", value,
                "Completed", iso(LocalDateTime.now()), "Type", 2));
            use[1]++;
        }
        credit.addProperty("Available", d(credit, "Available") + reserved - value);
        use[0] -= reserved - value;
        return result("");
    }

    private static Reply result(String error) { return Reply.json(obj("Success", error.isEmpty(), "Error", error)); }
}
