/*
 * Robolectric tests that drive the account screens with real taps and typed text, starting from
 * the side menu of the start screen. Each test then checks both the menu shown and the requests
 * the server recorded. Every test reaches the sign-in screen through signInScreen, which signs out
 * first when a sign-out entry is present, so no test depends on a leftover session. received
 * filters the recorded requests by path and yields their parameters in arrival order, and the
 * assertions index into that list.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Account jobs (sign-in, Facebook sign-in, a new account) in sports mode with Facebook login on (res/raw-mcc002/config), as Facebook sign-in needs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc002")
public class AccountJobsTest extends WithServer {
    /**
     * Runs before every test. The provider is set up only when the SDK reports itself
     * uninitialized, so a second setup is skipped.
     */
    @Before
    public void routeFixedHostsAndStartFacebook() {
        Host.routeFixedHosts();
        // Android creates the Facebook SDK's provider (manifest) when the process starts
        if (!FacebookSdk.isInitialized())
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.quavazo.mynews360.FacebookInitProvider");
    }

    /**
     * These are the texts visible in the side menu fragment's view; the tests read names and
     * sign-in and sign-out entries from it.
     */
    private static List<String> menuTexts(MyNewsActivity screen) {
        return Host.texts(screen._menuFrag.getView());
    }

    /** The sign-in screen, from the side menu of the start screen with nobody signed in. */
    private static SignInActivity signInScreen() {
        MyNewsActivity start = Host.launch(MtsNewsActivity.class);
        // A session left over from an earlier test shows Sign Out instead of Sign In. Signing out
        // and following the relaunched start screen gives a signed-out state.
        if (menuTexts(start).contains("Sign Out")) {
            Host.menu(start, "Sign Out");
            start = Host.follow(null, MtsNewsActivity.class);
        }
        Host.menu(start, "Sign In");
        return Host.follow(start, SignInActivity.class);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Returns the parameters of each recorded request to one path, in the order the server got
     * them. An unmatched path yields an empty list, so a later get(0) throws.
     */
    private List<Map<String, String>> received(String path) {
        return server.received().stream().filter(r -> r.path().equals(path)).map(StandInServer.Received::params).toList();
    }

    @Test
    public void signInStaysSignedInAcrossARestartAndSignsOut() {
        SignInActivity in = signInScreen();
        type(in, R.id.username, "reader@example.com");
        type(in, R.id.password, "reader1234");
        // The first attempt uses a wrong password, so an error and a rejected auth request are
        // recorded before the right one.
        in.findViewById(R.id.signInButton).performClick();
        assertTrue(Host.shown(in, "Invalid email or password.").contains("Invalid email or password."));
        type(in, R.id.password, "reader123");
        in.findViewById(R.id.signInButton).performClick();
        MtsNewsActivity start = Host.follow(in, MtsNewsActivity.class);
        // The menu list is passed as the assertion message, so a failure prints what the menu
        // actually showed.
        assertTrue(menuTexts(start).toString(), menuTexts(start).containsAll(List.of("Rita Reader", "Sign Out")));

        MyNewsApp.SplashRan = false;  // a restart: the new process has not run the splash yet
        start = Host.launch(MtsNewsActivity.class);
        List<Map<String, String>> auths = received("cms/user/auth");
        assertEquals(3, auths.size());  // the wrong password, the sign-in, and the stored sign-in replayed at the start
        // The replayed sign-in must carry exactly the parameters of the successful one at index 1;
        // index 0 is the rejected attempt.
        assertEquals(auths.get(1), auths.get(2));
        assertTrue(menuTexts(start).contains("Rita Reader"));

        Host.menu(start, "Sign Out");
        start = Host.follow(null, MtsNewsActivity.class);
        assertTrue(menuTexts(start).contains("Sign In") && !menuTexts(start).contains("Rita Reader"));
        Map<String, ?> stored = start.getSharedPreferences("MyNewsCMS_User", Context.MODE_PRIVATE).getAll();
        assertTrue(stored.toString(), stored.keySet().stream().noneMatch(key -> key.startsWith("Encrypted")));  // no credentials kept
    }

    /** The Facebook login activity the button started returns the token of the user who logged in, as the SDK's own returns it. */
    private static void facebookLogsIn(Activity screen, String token, String userId) {
        // This is the intent the sign-in screen started for the Facebook login. Its request bundle
        // holds the app id and permissions that the token must echo.
        Intent login = Host.next();
        LoginClient.Request request = login.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // Declined and expired permissions, along with the expiry, refresh and data-access times,
        // are left null.
        AccessToken granted = new AccessToken(token, request.getApplicationId(), userId, request.getPermissions(), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // Delivers the token to the screen as if the login activity had returned RESULT_OK.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, granted)));
        Host.idle(300);
    }

    @Test
    public void facebookSignInAsksForAMissingEmail() {
        SignInActivity in = signInScreen();
        ((ViewGroup) in.findViewById(R.id.facebookLayout)).getChildAt(0).performClick();
        facebookLogsIn(in, "fb-token-noemail", "30003");
        RequestEmailActivity ask = Host.follow(in, RequestEmailActivity.class);
        type(ask, R.id.emailBox, "pat@example.com");
        ask.findViewById(R.id.continueButton).performClick();
        MtsNewsActivity start = Host.follow(ask, MtsNewsActivity.class);
        assertTrue(menuTexts(start).toString(), menuTexts(start).containsAll(List.of("Pat Private", "Sign Out")));
        // The typed address must reach the server as fe, next to the Facebook user id in f, in the
        // first auth request.
        Map<String, String> auth = received("user/auth/get").get(0);
        assertEquals(List.of("30003", "pat@example.com", "Pat", "Private", "true"),
                List.of(auth.get("f"), auth.get("fe"), auth.get("fn"), auth.get("fl"), auth.get("fr")));
    }

    @Test
    public void createAnAccountAndSignInWithIt() {
        SignInActivity in = signInScreen();
        Host.tap(in.getWindow().getDecorView(), "New here? Sign up");
        SignUpActivity up = Host.follow(in, SignUpActivity.class);
        type(up, R.id.email, "sam@example.com");
        type(up, R.id.password, "samsam1");
        type(up, R.id.confirmedPassword, "samsam1");
        type(up, R.id.firstname, "Sam");
        type(up, R.id.lastname, "Starter");
        up.findViewById(R.id.signUpButton).performClick();
        MtsNewsActivity start = Host.follow(up, MtsNewsActivity.class);
        assertTrue(menuTexts(start).toString(), menuTexts(start).containsAll(List.of("Sam Starter", "Sign Out")));
        Map<String, String> registered = received("user/register/do").get(0);
        // The typed fields arrive under e, p, fn and ln. n must be "1", a value sent without any
        // input from the test.
        assertEquals(List.of("sam@example.com", "samsam1", "Sam", "Starter", "1"),
                List.of(registered.get("e"), registered.get("p"), registered.get("fn"), registered.get("ln"), registered.get("n")));
        assertEquals("sam@example.com", received("cms/user/auth").get(0).get("e"));  // signed in with the stored account
    }

    @Test
    public void signUpRefusesAnInvalidOrRegisteredEmail() {
        SignInActivity in = signInScreen();
        Host.tap(in.getWindow().getDecorView(), "New here? Sign up");
        SignUpActivity up = Host.follow(in, SignUpActivity.class);
        // This address has no @, and the confirmation and name fields are empty, so the app must
        // refuse it before sending anything.
        type(up, R.id.email, "sam.example.com");
        type(up, R.id.password, "samsam1");
        up.findViewById(R.id.signUpButton).performClick();
        String error = "A valid email address and a password are required.";
        assertTrue(Host.shown(up, error).contains(error));
        // Shows that the app's own check stopped the request: no register call was recorded at
        // all.
        assertFalse(server.received().stream().anyMatch(r -> r.path().equals("user/register/do")));
        // an e-mail that has an account: the server's reason shows
        type(up, R.id.email, "reader@example.com");
        // The password field still holds its earlier value, so only the fields still missing are
        // filled now.
        type(up, R.id.confirmedPassword, "samsam1");
        type(up, R.id.firstname, "Sam");
        type(up, R.id.lastname, "Starter");
        up.findViewById(R.id.signUpButton).performClick();
        assertTrue(Host.shown(up, "E-mail already registered").contains("E-mail already registered"));
    }
}
