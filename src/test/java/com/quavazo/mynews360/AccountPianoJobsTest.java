package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * Account job: Piano sign-in, in news portal mode with Piano configured (res/raw-mcc003/config).
 * A class of its own: the app keeps the Piano setting once it has read it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc003")
public class AccountPianoJobsTest extends WithServer {
    @Before
    public void routeFixedHosts() {
        Host.routeFixedHosts();
    }

    /** A form posted to url as a browser posts it, its redirect not followed. */
    private static HttpURLConnection post(String url, String form) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return post;
    }

    /** What the WebView does when the user signs in on the page: posts its form and shows the WebViewClient the redirect. */
    private static void signInOnPage(WebView page, String email, String password) throws IOException {
        HttpURLConnection form = post(shadowOf(page).getLastLoadedUrl(), "email=" + email + "&password=" + password);
        assertEquals(302, form.getResponseCode());
        Uri redirect = Uri.parse(form.getHeaderField("Location"));
        page.getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            @Override public Uri getUrl() { return redirect; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        Host.idle(500);
    }

    /** The user signs in on another device: Piano gives that device tokens of its own, so the access token this app holds lapses. */
    private static void signInElsewhere(String email, String password) throws IOException {
        HttpURLConnection form = post("https://id.tinypass.com/id/api/v1/identity/vxauth/authorize?redirect_uri=other://oauth",
                "email=" + email + "&password=" + password);
        String code = Uri.parse(form.getHeaderField("Location")).getQueryParameter("code");
        assertEquals(200, post("https://id.tinypass.com/id/api/v1/identity/vxauth/token", "grant_type=authorization_code&code=" + code).getResponseCode());
    }

    @Test
    public void pianoSignInNeedsAnAccess() throws IOException {
        HomeActivity home = Host.launch(HomeActivity.class);
        Host.menu(home, "Sign In");
        PianoSignInActivity piano = Host.follow(home, PianoSignInActivity.class);
        WebView page = piano.findViewById(R.id.authWebView);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl()
                .startsWith("https://id.tinypass.com/id/api/v1/identity/vxauth/authorize?client_id=demoPianoApp&"));

        // a page of the sign-in site that is not the redirect is no failed sign-in
        page.getWebViewClient().shouldOverrideUrlLoading(page, "https://id.tinypass.com/id/register");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Host.texts(piano.getWindow().getDecorView()).contains("Unable to sign in. Please try again."));

        signInOnPage(page, "fan@example.com", "fan12345");  // no subscription: an empty access list
        assertTrue(Host.shown(piano, "Unable to sign in. Please try again.").contains("Unable to sign in. Please try again."));
        signInOnPage(page, "reader@example.com", "reader123");
        HomeActivity signedIn = Host.follow(piano, HomeActivity.class);
        assertTrue(Host.until(() -> Host.texts(signedIn._menuFrag.getView()).containsAll(List.of("Rita Reader", "Sign Out"))));

        List<StandInServer.Received> got = server.received();
        assertEquals(2, got.stream().filter(r -> r.path().equals("id/api/v1/identity/vxauth/token") && r.method().equals("POST")
                && r.params().get("grant_type").equals("authorization_code") && r.params().get("client_secret").equals("demoPianoSecret")).count());
        Map<String, String> auth = got.stream().filter(r -> r.path().equals("piano/user/auth")).findFirst().orElseThrow().params();
        assertTrue(auth.toString(), auth.get("token").startsWith("pa-") && auth.get("refresh").startsWith("pr-"));

        // at the next start, a lapsed access token is refreshed and the user stays signed in
        signInElsewhere("reader@example.com", "reader123");
        MyNewsApp.SplashRan = false;
        HomeActivity restarted = Host.launch(HomeActivity.class);
        assertTrue(Host.until(() -> Host.texts(restarted._menuFrag.getView()).containsAll(List.of("Rita Reader", "Sign Out"))));
    }
}
