/*
 * Stand-in for the app's CMS/MTS portal, e-edition server and the fixed third-party hosts, for tests and the
 * start example: the third-party paths the app calls on fixed hosts, matched on the path only (the test harness
 * routes those host names here). Syncronex subscriber look-up and meter, Piano sign-in (authorize page, token,
 * access list) and the Facebook Graph "me" request.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import standin.StandInServer.Reply;
import standin.StandInServer.Req;

import static standin.Store.*;

/**
 * Routes requests by path alone to fake Syncronex, Piano and Facebook Graph handlers, and returns
 * null for any path it does not know; all of them read the users in Store and change its maps.
 * Piano sign-in goes through authorize, then token with the code, then the access list with the
 * bearer token. Each code or refresh token works once, and a new token pair drops the user's older
 * access tokens. The meter counts views for each session id in Store.meterViews.
 */
final class ThirdParty {
    private static final String SYNCRONEX = "po/etn/api/svcs/";
    private static final String PIANO = "id/api/v1/identity/vxauth/";

    private final Store _s;

    ThirdParty(Store store) {
        _s = store;
    }

    Reply handle(Req r) {
        if (r.path().startsWith(SYNCRONEX + "subscribers/"))
            return subscriber(r, r.path().substring((SYNCRONEX + "subscribers/").length()));
        if (r.path().equals(SYNCRONEX + "meter/standard"))
            return meter(r);
        if (r.path().equals(PIANO + "authorize"))
            return authorize(r);
        if (r.path().equals(PIANO + "token"))
            return token(r);
        if (r.version() == 3 && r.path().equals("user/access/list"))
            return accessList(r);
        if (r.path().equals("me") || r.path().endsWith("/me"))
            return facebookMe(r);
        return null;
    }

    // - - - Syncronex - - -

    /** subscribers/{email} with Basic auth of that e-mail and the user's password. */
    private Reply subscriber(Req r, String email) {
        String auth = r.headers().getFirst("Authorization");
        String creds = "";
        try {
            if (auth != null && auth.startsWith("Basic "))
                creds = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) { }
        JsonObject u = _s.userByEmail(email);
        if (u == null || !has(u, "Password") || !creds.equals(email + ":" + s(u, "Password")))
            return Reply.noData("Unknown subscriber or wrong password");
        return Reply.json(obj("iD", has(u, "SyncronexId") ? s(u, "SyncronexId") : "SX-" + l(u, "Id"), "emailAddress", s(u, "Email"),
            "firstName", s(u, "FirstName"), "lastName", s(u, "LastName")));
    }

    /** Subscribers read freely; any other session gets syncronex.free_views views, then status 103 (prompt). */
    private Reply meter(Req r) {
        JsonObject in;
        try { in = JsonParser.parseString(r.body()).getAsJsonObject(); } catch (RuntimeException e) { return Reply.noData("Body is the meter JSON"); }
        String session = s(in, "sessionId").isEmpty() ? "sx-" + UUID.randomUUID() : s(in, "sessionId");
        String userId = s(in, "userId");
        if (_s.isSubscriber(_s.userBy(u -> !userId.isEmpty() && (s(u, "SyncronexId").equals(userId) || ("SX-" + l(u, "Id")).equals(userId)))))
            return Reply.json(obj("sessionIdentifier", session, "authorized", true, "statusCode", 0));
        int free = Integer.parseInt(_s.settings.getProperty("syncronex.free_views", "3"));
        int used = _s.meterViews.merge(session, 1, Integer::sum);
        return Reply.json(obj("sessionIdentifier", session, "authorized", used <= free, "statusCode", used <= free ? 0 : 103,
            "remainingViewCount", Math.max(0, free - used)));
    }

    // - - - Piano - - -

    /** The sign-in page; a right e-mail and password redirect to redirect_uri with a one-time code. */
    private Reply authorize(Req r) {
        String redirect = r.p("redirect_uri");
        String message = "";
        if (!r.p("email").isEmpty()) {
            JsonObject u = _s.userByEmail(r.p("email"));
            if (u != null && has(u, "Password") && s(u, "Password").equals(r.p("password")) && !redirect.isEmpty()) {
                String code = "pc-" + UUID.randomUUID();
                _s.pianoCodes.put(code, l(u, "Id"));
                Reply reply = Reply.text(302, "text/plain", "");
                reply.headers().put("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
                return reply;
            }
            message = "<p class=\"error\">Wrong e-mail or password.</p>";
        }
        String hidden = "";
        for (String k : new String[] { "client_id", "redirect_uri", "response_type", "disable_sign_up" })
            hidden += "<input type=\"hidden\" name=\"" + k + "\" value=\"" + r.p(k).replace("\"", "&quot;") + "\">";
        return Reply.html(200, "<html><body><h1>Sign in</h1>" + message + "<form method=\"post\" action=\"/" + PIANO + "authorize\">" + hidden
            + "<input name=\"email\" type=\"email\" placeholder=\"E-mail\"><input name=\"password\" type=\"password\" placeholder=\"Password\">"
            + "<button>Sign in</button></form></body></html>");
    }

    /** grant_type authorization_code (code) or refresh_token (refresh_token); a used code or refresh token is spent. */
    private Reply token(Req r) {
        Long userId;
        if (r.p("grant_type").equals("authorization_code"))
            userId = _s.pianoCodes.remove(r.p("code"));
        else if (r.p("grant_type").equals("refresh_token"))
            userId = _s.pianoRefresh.remove(r.p("refresh_token"));
        else
            userId = null;
        if (userId == null)
            return Reply.noData("invalid_grant");
        _s.pianoAccess.values().removeIf(userId::equals);
        String access = "pa-" + UUID.randomUUID(), refresh = "pr-" + UUID.randomUUID();
        _s.pianoAccess.put(access, userId);
        _s.pianoRefresh.put(refresh, userId);
        return Reply.json(obj("access_token", access, "refresh_token", refresh, "token_type", "Bearer", "expires_in", 3600));
    }

    /** One access per subscription of the token's user; none for an unknown token. */
    private Reply accessList(Req r) {
        String auth = r.headers().getFirst("Authorization");
        Long userId = auth != null && auth.startsWith("Bearer ") ? _s.pianoAccess.get(auth.substring(7).trim()) : null;
        JsonObject u = userId == null ? null : _s.user(userId);
        JsonArray accesses = u == null ? new JsonArray() : map(objects(a(u, "Subscriptions")),
            sub -> obj("access_id", "acc-" + l(u, "Id") + "-" + s(sub, "PublicationId"),
            "granted", true, "resource", obj("rid", s(sub, "PublicationId"), "name", s(sub, "Publication"))));
        return Reply.json(obj("code", 0, "count", accesses.size(), "accesses", accesses));
    }

    // - - - Facebook Graph - - -

    private Reply facebookMe(Req r) {
        // The whole stored record except Token is returned and no fields parameter is read. The
        // Graph API instead returns only id and name by default, and only the fields asked for
        // when fields is given.
        for (JsonObject fb : objects(_s.people.getAsJsonArray("Facebook"))) {
            if (s(fb, "Token").equals(r.p("access_token"))) {
                JsonObject o = fb.deepCopy();
                o.remove("Token");
                return Reply.json(o);
            }
        }
        return Reply.text(400, "application/json", "{\"error\":{\"message\":\"Invalid OAuth access token: "
            + URLEncoder.encode(r.p("access_token"), StandardCharsets.UTF_8)
            + "\",\"type\":\"OAuthException\",\"code\":190}}");
    }
}
