/*
 * Stand-in for the app's CMS/MTS portal, e-edition server and the fixed third-party hosts, for tests and the
 * start example: the MTS sports API under /cms/. Sports, levels, schools, teams, rosters, events (scores and
 * schedules in date windows), team schedules, stats and standings worked out from the events, follows, and the
 * live-coverage PIN with its score-entry page.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.StandInServer.Reply;
import standin.StandInServer.Req;

import static standin.Store.*;

final class Sports {
    private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("MM-dd-yy");

    private final Store _s;

    Sports(Store store) {
        _s = store;
    }

    Reply handle(Req r) {
        JsonObject team = _s.team(r.l("team_id", -1));
        if (r.path().startsWith("portal/teams/") && r.params().containsKey("team_id") && team == null)
            return Reply.noData("No team " + r.p("team_id"));
        return switch (r.path()) {
            case "portal/sport/list" -> Reply.json(_s.sports.getAsJsonArray("Sports"));
            case "portal/levels/list" -> Reply.json(_s.sports.getAsJsonArray("Levels"));
            case "portal/events/page" -> eventsPage(r);
            case "user/teams/scores" -> _s.user(r.l("user_id", -1)) == null ? Reply.noData("No user " + r.p("user_id"))
                : events(r, "start", "end", e -> longs(a(_s.user(r.l("user_id", -1)), "Links")).stream().anyMatch(t -> t == l(e, "Home") || t == l(e, "Away")));
            case "portal/events/device" -> events(r, "start", "end", e -> involvesSchool(e, _s.coverage.getOrDefault(r.p("device"), Set.of())));
            case "portal/schools/code" -> pin(r);
            case "portal/event/translate" -> events(e -> r.l("entry_id", -1) / 10 == l(e, "Id") && r.l("entry_id", -1) % 10 > 0 && r.l("entry_id", -1) % 10 < 3)
                .stream().findFirst()
                .map(e -> Reply.json(obj("PortalEventId", l(e, "Id")))).orElse(Reply.noData("No schedule entry " + r.p("entry_id")));
            case "portal/schools/list" -> Reply.json(map(objects(_s.sports.getAsJsonArray("Schools")), sc -> obj("Id", l(sc, "Id"), "Name", s(sc, "Name"),
                "DisplayAs", s(sc, "DisplayAs"), "RealName", s(sc, "RealName"), "UrlName", s(sc, "UrlName"), "DisplayOrder", l(sc, "DisplayOrder"),
                "Rank", l(sc, "Rank"), "ZipCode", s(sc, "ZipCode"))));
            case "portal/teams/search" -> search(r);
            case "portal/teams/list" ->
                Reply.json(map(teams(t -> !r.params().containsKey("school_id") || l(t, "SchoolId") == r.l("school_id", -1)), this::teamJson));
            case "portal/teams/info" -> Reply.json(teamJson(team));
            case "user/follow/team", "user/unfollow/team" -> follow(r);
            case "portal/teams/roster" -> Reply.json(obj("Fields", _s.sports.getAsJsonArray("RosterFields"),
                "Roster", map(players(p -> l(p, "TeamId") == l(team, "Id")), p -> obj("Id", l(p, "Id"), "EntityId", l(team, "Id"), "Type", 225,
                    "CreatorId", l(p, "ImageId"), "SeasonId", LocalDate.now().getYear(), "Values", rosterValues(p)))));
            case "portal/teams/schedule" -> schedule(team);
            case "portal/teams/stats" -> Reply.json(teamStats(statsTable(l(team, "SportId"), players(p -> l(p, "TeamId") == l(team, "Id")))));
            case "portal/stats/list" -> sportStats(r);
            case "player/stats/list" -> playerStats(r);
            case "portal/standings/list" -> standings(r);
            default -> null;
        };
    }

    // - - - Teams and players - - -

    private List<JsonObject> teams(Predicate<JsonObject> test) { return where(_s.sports.getAsJsonArray("Teams"), test); }
    private List<JsonObject> players(Predicate<JsonObject> test) { return where(_s.sports.getAsJsonArray("Players"), test); }
    private long genderOf(JsonObject team) { return l(_s.sport(l(team, "SportId")), "MobileGender"); }
    private String league(JsonObject team) { return s(_s.sports.getAsJsonObject("Leagues"), String.valueOf(l(team, "LeagueId"))); }

    /** Teams of a sport, gender and level; 0 (or less) means any. */
    private Predicate<JsonObject> teamFilter(long sport, long gender, long level) {
        return t -> (sport <= 0 || l(t, "SportId") == sport) && (gender <= 0 || genderOf(t) == gender) && (level <= 0 || l(t, "Level") == level);
    }

    private JsonObject teamJson(JsonObject t) {
        JsonObject school = _s.school(l(t, "SchoolId")), level = find(_s.sports.getAsJsonArray("Levels"), "Id", l(t, "Level"));
        return obj("Id", l(t, "Id"), "Name", s(t, "Name"), "Alias", s(school, "DisplayAs"), "Locale", s(school, "RealName"),
            "TimezoneId", java.time.ZoneId.systemDefault().getId(), "Abbrev", s(t, "Abbrev"),
            "UrlName", s(school, "UrlName") + "-" + s(_s.sport(l(t, "SportId")), "InternalName"), "Gender", genderOf(t), "Level", l(t, "Level"),
            "LevelName", level == null ? "" : s(level, "DisplayName"), "SportId", l(t, "SportId"), "SchoolId", l(t, "SchoolId"), "LeagueId", l(t, "LeagueId"),
            "GroupId", 0, "HasLogo", has(school, "Logo"));
    }

    private JsonObject searchItem(JsonObject t) {
        return obj("Id", l(t, "Id"), "Name", s(t, "Name"), "LeagueName", league(t), "HasLogo", true, "SchoolId", l(t, "SchoolId"), "SportId", l(t, "SportId"),
            "Gender", genderOf(t), "Level", l(t, "Level"));
    }

    private JsonArray rosterValues(JsonObject player) {
        return map(objects(_s.sports.getAsJsonArray("RosterFields")), f -> obj("ValueNumber", l(f, "ValueNumber"), "Value", s(player, s(f, "Label"))));
    }

    /** A phrase of 3 or more letters, found in the team, school or league name. */
    private Reply search(Req r) {
        String phrase = r.p("phrase").trim().toLowerCase();
        Predicate<JsonObject> named = t -> (s(t, "Name") + "|" + s(_s.school(l(t, "SchoolId")), "RealName") + "|" + league(t)).toLowerCase().contains(phrase);
        List<JsonObject> teams = phrase.length() < 3 ? List.of() : teams(teamFilter(r.l("spt", 0), r.l("gender", 0), r.l("lvl", 0)).and(named));
        return Reply.json(map(teams, this::searchItem));
    }

    private Reply follow(Req r) {
        JsonObject u = _s.user(r.l("u", -1));
        long team = r.l("t", -1);
        if (u == null || _s.team(team) == null)
            return Reply.noData("Unknown user or team");
        boolean following = r.path().equals("user/follow/team");
        List<Long> ids = longs(u.getAsJsonArray("Links"));
        if (following && !ids.contains(team))
            u.getAsJsonArray("Links").add(team);
        if (!following && ids.contains(team))
            u.getAsJsonArray("Links").remove(ids.indexOf(team));
        return Reply.json(obj("Fan", obj("UserId", l(u, "Id"), "TeamId", team, "Following", following)));
    }

    // - - - Events - - -

    private List<JsonObject> events(Predicate<JsonObject> test) {
        List<JsonObject> events = where(_s.sports.getAsJsonArray("Events"), test);
        events.sort(Comparator.comparing(Store::at));
        return events;
    }

    private static boolean isFinal(JsonObject e) { return s(e, "Status").equals("final"); }

    /** Final scores: the Final pair when given, else the sums of the period scores. */
    private static long[] finals(JsonObject e) {
        if (has(e, "Final"))
            return new long[] { longs(a(e, "Final")).get(0), longs(a(e, "Final")).get(1) };
        return new long[] { longs(a(e, "HomeScores")).stream().mapToLong(Long::longValue).sum(),
            longs(a(e, "AwayScores")).stream().mapToLong(Long::longValue).sum() };
    }

    private long leagueOf(JsonObject e) {
        long home = l(_s.team(l(e, "Home")), "LeagueId");
        return home == l(_s.team(l(e, "Away")), "LeagueId") ? home : 0;
    }

    private boolean involvesSchool(JsonObject e, Set<Long> schools) {
        return schools.contains(l(_s.team(l(e, "Home")), "SchoolId")) || schools.contains(l(_s.team(l(e, "Away")), "SchoolId"));
    }

    /** An event as EventBase/PortalEvent read it; home and away schedule entries are Id*10+1 and Id*10+2. */
    private JsonObject eventJson(JsonObject e, int totalRows) {
        JsonObject home = _s.team(l(e, "Home")), away = _s.team(l(e, "Away"));
        long[] f = finals(e);
        String status = s(e, "Status");
        return obj("Id", l(e, "Id"), "SportId", l(e, "SportId"), "Period", isFinal(e) ? "Final" : status.isEmpty() ? "" : s(e, "Period"), "Time", s(e, "Clock"),
            "Started", !status.isEmpty(), "Halftime", s(e, "Period").equalsIgnoreCase("half"), "Finished", isFinal(e), "ExcludeStanding", false,
            "HomeFinal", f[0], "AwayFinal", f[1], "HomeScores", a(e, "HomeScores"), "AwayScores", a(e, "AwayScores"), "StartDate", mtsDate(at(e)),
            "WinCondition", !isFinal(e) ? 0 : f[0] > f[1] ? 1 : f[0] < f[1] ? 2 : 3, "Name", s(away, "Name") + " at " + s(home, "Name"),
            "PortalId", _s.portalId,
            "HomeTeamId", l(home, "Id"), "AwayTeamId", l(away, "Id"), "HomeEventId", l(e, "Id") * 10 + 1, "AwayEventId", l(e, "Id") * 10 + 2,
            "HomeTeam", s(home, "Name"), "AwayTeam", s(away, "Name"), "LeagueId", leagueOf(e), "Level", l(home, "Level"), "Gender", genderOf(home),
            "Recap", s(e, "Recap"), "TotalRows", totalRows, "IsMasterEvent", false, "HasLiveCoverage", b(e, "Coverage"));
    }

    /** Events starting on the days from..to (MM-dd-yy, both included) that pass the test, oldest first. */
    private Reply events(Req r, String fromKey, String toKey, Predicate<JsonObject> test) {
        LocalDate from = date(r.p(fromKey), SHORT_DATE), to = date(r.p(toKey), SHORT_DATE);
        if (from == null || to == null)
            return Reply.noData(fromKey + " and " + toKey + " are MM-dd-yy");
        List<JsonObject> list = events(test.and(e -> !at(e).isBefore(from.atStartOfDay()) && at(e).isBefore(to.plusDays(1).atStartOfDay())));
        if (r.p("desc").equalsIgnoreCase("true"))
            list.sort(Comparator.comparing(Store::at).reversed());
        List<JsonObject> page = r.params().containsKey("from") ? Cms.range(r, list) : list;
        return Reply.json(map(page, e -> eventJson(e, list.size())));
    }

    /** Scores and schedules: sport, school, league, level, gender, team names, covered only; paged by from/to. */
    private Reply eventsPage(Req r) {
        long school = r.l("school_id", -1), league = r.l("league_id", -1);
        Predicate<JsonObject> teamTest = teamFilter(r.l("sport_id", 0), r.l("gender", 0), r.l("level_id", 0));
        return events(r, "start_date", "end_date", e -> teamTest.test(_s.team(l(e, "Home")))
            && (school < 0 || involvesSchool(e, Set.of(school))) && (league < 0 || leagueOf(e) == league)
            && s(_s.team(l(e, "Home")), "Name").toLowerCase().contains(r.p("home_team").toLowerCase())
            && s(_s.team(l(e, "Away")), "Name").toLowerCase().contains(r.p("away_team").toLowerCase())
            && (!r.p("show_uncovered").equalsIgnoreCase("false") || b(e, "Coverage")));
    }

    /** The right school PIN lets this device cover that school's games. */
    private Reply pin(Req r) {
        for (JsonObject school : objects(_s.sports.getAsJsonArray("Schools"))) {
            if (!r.p("code").isEmpty() && !r.p("device").isEmpty() && s(school, "Pin").equals(r.p("code").trim())) {
                _s.coverage.computeIfAbsent(r.p("device"), k -> new HashSet<>()).add(l(school, "Id"));
                return Reply.json(obj("SchoolId", l(school, "Id"), "Name", s(school, "RealName")));
            }
        }
        return Reply.noData("Wrong code");
    }

    /** The score-entry page (schedule/update) of a game this device covers; posting it saves the score. */
    Reply scheduleUpdate(Req r) {
        JsonObject e = find(_s.sports.getAsJsonArray("Events"), "Id", r.l("entryId", -1));
        if (e == null || !involvesSchool(e, _s.coverage.getOrDefault(r.p("device"), Set.of())))
            return Reply.html(403, "<html><body><h1>Not allowed</h1><p>This device can't cover that game. Enter your school's PIN first.</p></body></html>");
        if (r.method().equals("POST"))  // the form sends the score back: the game is live, or over once the period is "final"
            put(e, "Final", map(List.of(r.l("home", 0), r.l("away", 0)), x -> x), "Period", r.p("period"),
                "Status", r.p("period").equalsIgnoreCase("final") ? "final" : "live");
        String home = s(_s.team(l(e, "Home")), "Name"), away = s(_s.team(l(e, "Away")), "Name");
        long[] f = finals(e);
        return Reply.html(200, "<html><body><h1>" + away + " at " + home + "</h1><form method=\"post\" action=\"{cms}schedule/update/\">"
            + "<input type=\"hidden\" name=\"entryId\" value=\"" + l(e, "Id") + "\">"
            + "<input type=\"hidden\" name=\"device\" value=\"" + r.p("device").replace("\"", "") + "\">"
            + "<label>" + home + " <input name=\"home\" value=\"" + f[0] + "\"></label><label>" + away + " <input name=\"away\" value=\"" + f[1] + "\"></label>"
            + "<label>Period <input name=\"period\" value=\"" + s(e, "Period") + "\"></label><button>Save</button></form></body></html>");
    }

    // - - - Team schedule, stats and standings, all worked out from the events - - -

    private Reply schedule(JsonObject team) {
        long id = l(team, "Id");
        JsonArray entries = map(events(e -> l(e, "Home") == id || l(e, "Away") == id), e -> {
            boolean home = l(e, "Home") == id;
            long[] f = finals(e);
            long mine = home ? f[0] : f[1], theirs = home ? f[1] : f[0];
            return obj("Weeks", 0, "Opponent", s(_s.team(l(e, home ? "Away" : "Home")), "Name"),
                "Venue", s(_s.school(l(_s.team(l(e, "Home")), "SchoolId")), "Venue"),
                "TeamScore", mine, "OpponentScore", theirs, "HasScores", !s(e, "Status").isEmpty(), "AwayGame", home ? 0 : 1, "StartDate", mtsDate(at(e)),
                "WinCondition", !isFinal(e) ? 0 : mine > theirs ? 1 : mine < theirs ? 2 : 0, "PortalEventId", l(e, "Id"));
        });
        String title = s(team, "Name") + " " + s(_s.sport(l(team, "SportId")), "DisplayName") + " Schedule";
        return Reply.json(map(List.of(obj("Title", title, "Entries", entries)), x -> x));
    }

    /** Season totals per stat id: the sums of the player's event stats. */
    private static Map<Long, Double> totals(JsonObject player) {
        Map<Long, Double> totals = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> ev : player.getAsJsonObject("Stats").entrySet()) {
            for (Map.Entry<String, JsonElement> st : ev.getValue().getAsJsonObject().entrySet())
                totals.merge(Long.parseLong(st.getKey()), st.getValue().getAsDouble(), Double::sum);
        }
        return totals;
    }

    private static Number number(double v) { return v == Math.rint(v) ? (Number) (long) v : (Number) v; }

    private JsonArray categories(long sport) {
        JsonObject all = _s.sports.getAsJsonObject("StatCategories");
        return all.has(String.valueOf(sport)) ? all.getAsJsonArray(String.valueOf(sport)).deepCopy() : new JsonArray();
    }

    /** The nested stats shape: the sport's categories whose stats list each player's total, highest first. */
    private JsonObject statsTable(long sport, List<JsonObject> players) {
        JsonArray cats = categories(sport);
        for (JsonObject cat : objects(cats)) {
            for (JsonObject stat : objects(cat.getAsJsonArray("statList"))) {
                List<JsonObject> withStat = players.stream().filter(p -> totals(p).containsKey(l(stat, "id")))
                    .sorted(Comparator.comparingDouble(p -> -totals(p).get(l(stat, "id")))).collect(Collectors.toList());
                stat.add("rosterStats", map(withStat, p -> obj("Id", l(p, "Id") * 1000 + l(stat, "id"), "RosterId", l(p, "Id"), "StatId", l(stat, "id"),
                    "Value", number(totals(p).get(l(stat, "id"))))));
            }
        }
        JsonObject names = new JsonObject();
        players.forEach(p -> names.addProperty(String.valueOf(l(p, "Id")), s(p, "First Name") + " " + s(p, "Last Name")));
        return obj("allStats", cats, "rosterIdToName", names);
    }

    /** A team's stats in the flat shape (rosterStats, statDescList, catList), each stat with its team total (IsTeam). */
    private static JsonObject teamStats(JsonObject nested) {
        JsonArray rosterStats = new JsonArray(), descs = new JsonArray(), cats = new JsonArray();
        for (JsonObject cat : objects(nested.getAsJsonArray("allStats"))) {
            cats.add(obj("Id", l(cat, "id"), "DisplayName", s(cat, "name"), "DisplayOrder", l(cat, "order")));
            for (JsonObject stat : objects(cat.getAsJsonArray("statList"))) {
                descs.add(obj("Id", l(stat, "id"), "DisplayName", s(stat, "name"), "AbbrevName", s(stat, "abbrev"), "IsTeam", true,
                    "DisplayOrder", l(stat, "order"), "CategoryId", l(cat, "id")));
                rosterStats.addAll(stat.getAsJsonArray("rosterStats"));
            }
        }
        return obj("rosterStats", rosterStats, "statDescList", descs, "catList", cats, "rosterIdToName", nested.get("rosterIdToName"));
    }

    /** Stat leaders: every player of the teams of that sport, gender and level. */
    private Reply sportStats(Req r) {
        List<Long> teamIds = teams(teamFilter(r.l("sport", 0), r.l("gender", 0), r.l("level", 0))).stream().map(t -> l(t, "Id")).collect(Collectors.toList());
        List<JsonObject> players = r.l("sport", 0) > 0 ? players(p -> teamIds.contains(l(p, "TeamId"))) : List.of();
        JsonObject o = statsTable(r.l("sport", 0), players), byPlayer = new JsonObject();
        players.forEach(p -> byPlayer.add(String.valueOf(l(p, "Id")),
            obj("imageId", l(p, "ImageId"), "teamId", l(p, "TeamId"), "teamName", s(_s.team(l(p, "TeamId")), "Name"))));
        o.add("rosterIdToPlayer", byPlayer);
        return Reply.json(o);
    }

    private Reply playerStats(Req r) {
        JsonObject p = find(_s.sports.getAsJsonArray("Players"), "Id", r.l("player_id", -1));
        if (p == null)
            return Reply.noData("No player " + r.p("player_id"));
        JsonObject team = _s.team(l(p, "TeamId")), idToEvent = new JsonObject();
        JsonArray eventStats = new JsonArray();
        for (Map.Entry<String, JsonElement> ev : p.getAsJsonObject("Stats").entrySet()) {
            JsonObject e = find(_s.sports.getAsJsonArray("Events"), "Id", Long.parseLong(ev.getKey()));
            boolean home = l(e, "Home") == l(team, "Id");
            String opponent = s(_s.team(l(e, home ? "Away" : "Home")), "Name");
            idToEvent.addProperty(ev.getKey(), (home ? "vs " : "at ") + opponent + " " + DateTimeFormatter.ofPattern("MMM d").format(at(e)));
            ev.getValue().getAsJsonObject().entrySet().forEach(st -> eventStats.add(obj("EventId", Long.parseLong(ev.getKey()),
                "StatId", Long.parseLong(st.getKey()), "Value", number(st.getValue().getAsDouble()))));
        }
        return Reply.json(obj("categories", categories(l(team, "SportId")),
            "rosterStats", map(totals(p).entrySet(), t -> obj("RosterId", l(p, "Id"), "StatId", t.getKey(), "Value", number(t.getValue()))),
            "eventStats", eventStats, "idToEvent", idToEvent,
            "rosterData", obj("Fields", _s.sports.getAsJsonArray("RosterFields"),
                "Roster", map(List.of(p), x -> obj("ImageId", l(x, "ImageId"), "Values", rosterValues(x)))),
            "teamName", s(team, "Name")));
    }

    /** League and overall records from the finished games between the sport's teams. */
    private Reply standings(Req r) {
        List<JsonObject> teams = r.l("sport", 0) > 0 ? teams(teamFilter(r.l("sport", 0), r.l("gender", 0), r.l("level", 0))) : List.of();
        List<Long> ids = teams.stream().map(t -> l(t, "Id")).collect(Collectors.toList());
        Map<Long, long[]> records = new LinkedHashMap<>();
        ids.forEach(id -> records.put(id, new long[6]));
        for (JsonObject e : events(e -> isFinal(e) && ids.contains(l(e, "Home")) && ids.contains(l(e, "Away")))) {
            long[] f = finals(e);
            for (int side = 0; side < 2; side++) {
                long[] rec = records.get(l(e, side == 0 ? "Home" : "Away"));
                int result = f[side] > f[1 - side] ? 0 : f[side] < f[1 - side] ? 1 : 2;  // win, loss, tie
                rec[3 + result]++;
                if (leagueOf(e) != 0)
                    rec[result]++;
            }
        }
        JsonObject idToTeam = new JsonObject();
        teams.forEach(t -> idToTeam.add(String.valueOf(l(t, "Id")), searchItem(t)));
        return Reply.json(obj("Standings", new JsonArray(), "PortalStandings", map(teams, t -> {
            long[] rec = records.get(l(t, "Id"));
            return obj("Id", l(t, "Id"), "TeamId", l(t, "Id"), "LeagueWin", rec[0], "LeagueLoss", rec[1], "LeagueTie", rec[2],
                "AllWin", rec[3], "AllLoss", rec[4], "AllTie", rec[5], "ScheduleId", 0, "Name", s(t, "Name"), "LeagueId", l(t, "LeagueId"),
                "SportId", l(t, "SportId"), "LevelId", l(t, "Level"),
                "Men", genderOf(t) == 1 || genderOf(t) == 3, "Women", genderOf(t) == 2 || genderOf(t) == 3);
        }), "IdToTeam", idToTeam, "IdToLeague", _s.sports.getAsJsonObject("Leagues")));
    }
}
