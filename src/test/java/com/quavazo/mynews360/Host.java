/*
 * Plays the Android system's part in the app's Robolectric tests. It launches activities from the
 * intents the app queues, runs the main looper in real-time slices so background threads can post
 * back, and finds and taps views by their visible text. It also runs scheduled jobs, delivers FCM
 * messages and looks up notifications. Every activity is started through start, which records its
 * controller in STARTED; leave and end walk that list newest first. The waits (follow, until,
 * shown, notification) all poll through idle. routeFixedHosts installs a JVM-wide https handler
 * once, sending a fixed set of hosts to port 8360 on localhost.
 */
package com.quavazo.mynews360;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.RemoteException;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.quavazo.mynews360.logic.fcm.FcmListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The host's part in tests and the start example: starts activities the way Android does when the app asks
 * for them, and lets the main looper and the app's background threads run.
 */
public final class Host {
    private Host() {}

    /**
     * Controllers of every activity started by start, oldest first. leave destroys them and clears
     * the list, while end only stops them and keeps the list, so it lasts across tests until leave
     * runs.
     */
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    /** Starts the launcher activity (SplashActivity) and follows the screens the app opens until one of type screen shows. */
    public static <T extends Activity> T launch(Class<T> screen) {
        // Android creates the manifest's providers when the process starts; androidx.startup's starts WorkManager
        if (!WorkManager.isInitialized())
            Robolectric.setupContentProvider(InitializationProvider.class, "com.quavazo.mynews360.androidx-startup");
        // SplashActivity is named by explicit class with the launcher action and category, as a
        // launch from the home screen carries them.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        // The splash screen itself counts as the current screen, so launch(SplashActivity.class)
        // returns it at once.
        return follow(start(launcher), screen);
    }

    /** Starts the activity an intent names, as Android would. */
    public static Activity start(Intent intent) {
        try {
            // Only intents with a component work here: a null component throws a
            // NullPointerException, and a class that is not an Activity fails in asSubclass.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            STARTED.add(controller);
            // setup() runs create, start, postCreate, resume and visible, so the activity is
            // resumed and shown before the short idle lets its first posts run.
            Activity activity = controller.setup().get();
            idle(200);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until it starts an activity of type screen (starting every activity it asks for on the way). */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Activity current = from;
        // The limit is wall-clock time, since idle sleeps in real time while polling.
        long end = System.currentTimeMillis() + 30_000;
        while (!screen.isInstance(current)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("No " + screen.getSimpleName() + " was started; last screen: " + current);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents with no component are taken off the queue and skipped; only explicit ones
            // become the current screen.
            if (next == null)
                idle(50);
            else if (next.getComponent() != null)
                current = start(next);
        }
        return screen.cast(current);
    }

    /** Lets the main looper and the app's background work run for about ms milliseconds. */
    public static void idle(long ms) {
        // Drains the main looper every 10 ms of real time, so work posted back by background
        // threads during the wait runs too. The final drain catches posts made during the last
        // sleep, and ms of 0 still drains twice.
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** Draws the activity's window once, as the display does (views that render on draw, e.g. page images, need it). */
    public static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out still gets a 1 x 1 bitmap, since createBitmap rejects a size
        // of zero.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** The next activity the app asked Android to start (null if none). */
    public static Intent next() {
        // Each call takes the returned intent off the queue, so the next call yields the following
        // start or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The first visible TextView below root that shows text, or null. */
    public static TextView find(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree here, so a visible child of a hidden
        // parent is never found; being scrolled out of view does not count as hidden.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        // contentEquals compares against any CharSequence, so spanned text matches by its
        // characters.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A user's tap on the visible text below root (once it shows): the clickable view or list row around it, else the nearest view taking the touch. */
    public static void tap(View root, String text) {
        // The wait's result is not checked here; the second find and its null test report a
        // missing text together with the screen's texts.
        until(() -> find(root, text) != null);
        View v = find(root, text);
        if (v == null)
            throw new AssertionError("No \"" + text + "\" in " + texts(root));
        int[] at = new int[2], in = new int[2];
        v.getLocationInWindow(at);
        // Walks from the text view up through its parents and acts on the first one that handles
        // the tap: a view with a click listener is clicked, a row of an AdapterView is
        // item-clicked, otherwise the view is offered a touch.
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.hasOnClickListeners()) {
                c.performClick();
                break;
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                // The row's adapter position gives both the position and the item id passed to the
                // click.
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                break;
            }
            // a finger down and up over the text, as this view gets it
            c.getLocationInWindow(in);
            // The centre of the text view, turned into c's coordinates by subtracting c's window
            // position; text at (100, 500) sized 80 x 20 in a parent at (0, 450) gives (140, 60).
            float x = at[0] - in[0] + v.getWidth() / 2f, y = at[1] - in[1] + v.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            // Only a view that takes the down event also gets the up and ends the walk; a refused
            // down moves on to the parent.
            if (c.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))) {
                c.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
        }
        idle(300);
    }

    /** The user opens the side menu of the screen and taps the row with that label. */
    public static void menu(MyNewsActivity from, String row) {
        from.findViewById(R.id.mainMenuButton).performClick();
        idle(100);
        // Only the menu fragment's view is searched, so the same label elsewhere on the screen is
        // never tapped instead.
        tap(from._menuFrag.getView(), row);
    }

    /** The screen's visible texts once one of them is text (waiting up to 20 s). */
    public static List<String> shown(Activity screen, String text) {
        return shown(screen, t -> t.contains(text));
    }

    /** The screen's visible texts once they pass the check (waiting up to 20 s). */
    public static List<String> shown(Activity screen, Predicate<List<String>> check) {
        return shown(screen.getWindow().getDecorView(), check);
    }

    /** The visible texts below root once they pass the check (waiting up to 20 s). */
    public static List<String> shown(View root, Predicate<List<String>> check) {
        // The texts are collected once for the check and again for the result, so the returned
        // list reflects the screen after the wait.
        until(() -> check.test(texts(root)));
        return texts(root);
    }

    /** Lets the app run until the check holds (up to 20 s); whether it holds. */
    public static boolean until(BooleanSupplier check) {
        // The check runs once more after the loop, so its last result is returned; a false result
        // fails only where the caller asserts it.
        long end = System.currentTimeMillis() + 20_000;
        while (!check.getAsBoolean() && System.currentTimeMillis() < end)
            idle(100);
        return check.getAsBoolean();
    }

    /** The texts of the visible TextViews below view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Uses the same visibility rule as find. Hidden subtrees are skipped, empty texts are left
        // out, and children are visited in child-index order.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The activity Android shows in place of activity once the app has asked to recreate it. */
    public static Activity now(Activity activity) {
        // Reads the private controller field of Robolectric's activity shadow, so this depends on
        // that internal field's name; the controller's activity is the instance after recreation.
        return ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(activity), "controller")).get();
    }

    /** The user allows the permission the activity last asked for in the system's dialog. */
    public static void grant(Activity activity) {
        // The permissions are granted to the application first, so a permission check made in the
        // result callback agrees with the result delivered next.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        idle(300);
    }

    /** Runs the JobScheduler's pending job for service as Android does, handing it work, and waits until the work is done. */
    public static void runJob(Class<? extends Service> service, Intent work) {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // The job is found among the pending jobs by its service class name; if none is pending,
        // the test fails here.
        JobInfo job = scheduler.getAllPendingJobs().stream().filter(j -> j.getService().getClassName().equals(service.getName()))
                .findFirst().orElseThrow(() -> new AssertionError("No job for " + service.getSimpleName()));
        // Cancelling leaves the scheduler with no pending entry, so the job runs only through the
        // binder calls below.
        scheduler.cancel(job.getId());
        // Exactly one work item is handed out: the first dequeueWork gets it, and later calls get
        // null, meaning no more work.
        AtomicReference<JobWorkItem> queue = new AtomicReference<>(new JobWorkItem(work));
        CountDownLatch done = new CountDownLatch(1);
        Binder callback = new Binder();
        // The callback binder answers the service's calls in this process: dequeueWork and
        // completeWork are handled, methods returning boolean get true, and the rest return null.
        callback.attachInterface((IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(), new Class<?>[] { IJobCallback.class }, (p, m, a) -> {
            if (m.getName().equals("dequeueWork"))
                return queue.getAndSet(null);
            if (m.getName().equals("completeWork"))
                done.countDown();
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }), "android.app.job.IJobCallback");
        Service running = Robolectric.buildService(service).create().get();
        try {
            // The parameters carry the callback binder, the job's id and its extras, and the
            // service reaches its work item through that binder.
            IJobService.Stub.asInterface(running.onBind(new Intent())).startJob(new JobParameters(callback, null, job.getId(), job.getExtras(),
                    null, null, 0, false, false, false, null, null, null));
            long end = System.currentTimeMillis() + 30_000;
            // The main looper is drained every 50 ms while waiting for completeWork, since the job
            // may post to it; after 30 s the method goes on without failing.
            while (!done.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end)
                ShadowLooper.idleMainLooper();
        } catch (RemoteException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle(300);
    }

    /** Routes the fixed third-party hosts the app names (Piano, Syncronex, Facebook Graph) to the stand-in server, same path and query. */
    public static void routeFixedHosts() {
        // Only https requests to these exact host names are rerouted; every other https URL goes
        // through the handler kept by plain.
        Set<String> fixed = Set.of("id.tinypass.com", "api.tinypass.com", "syncaccess-po-etn.syncronex.com", "graph.facebook.com");
        try {
            URL plain = new URL("https://localhost/");  // made before the factory: keeps the JVM's own https handler
            // The factory can be set once per JVM. Returning null for other protocols leaves their
            // default handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    // new URL(plain, spec) with an absolute https spec takes the handler of the
                    // context URL plain, so such requests use the JVM's original handler, not this
                    // factory's, which would loop.
                    return fixed.contains(u.getHost()) ? new Routed(u) : new URL(plain, u.toString()).openConnection();
                }
            });
        } catch (IOException | Error alreadyRouted) {
            // set once per JVM
        }
    }

    /** A fixed host's connection, made on connect to the stand-in as Android's does: chunked streaming only for a request with a body. */
    private static final class Routed extends HttpURLConnection {
        /**
         * The connection actually opened on connect; null until then. Every getter except
         * getErrorStream and disconnect connects first.
         */
        private HttpURLConnection _real;

        Routed(URL u) { super(u); }

        @Override public void connect() throws IOException {
            if (_real != null)
                return;
            // Keeps only the path and query (getFile) and sends them over plain http to localhost
            // port 8360; the scheme and host of the requested URL are dropped.
            HttpURLConnection real = (HttpURLConnection) new URL("http", "localhost", 8360, url.getFile()).openConnection();
            // The method, output flag, timeouts, redirect rule and headers set before connect are
            // copied over; settings made after connect do not reach the real connection.
            real.setRequestMethod(method);
            real.setDoOutput(doOutput);
            real.setConnectTimeout(getConnectTimeout());
            real.setReadTimeout(getReadTimeout());
            real.setInstanceFollowRedirects(instanceFollowRedirects);
            getRequestProperties().forEach((k, values) -> values.forEach(v -> real.addRequestProperty(k, v)));
            // chunkLength stays -1 unless the caller asked for chunked streaming, and it is
            // carried over only for a request that writes a body.
            if (doOutput && chunkLength != -1)
                real.setChunkedStreamingMode(chunkLength);
            _real = real;
            // Marking this connection connected makes the inherited setters refuse later changes,
            // as a real connection does.
            connected = true;
        }

        @Override public InputStream getInputStream() throws IOException { connect(); return _real.getInputStream(); }
        @Override public OutputStream getOutputStream() throws IOException { connect(); return _real.getOutputStream(); }
        @Override public InputStream getErrorStream() { return _real == null ? null : _real.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { connect(); return _real.getResponseCode(); }
        /**
         * The header getters connect on demand and answer null, or an empty map, when connecting
         * fails, since their inherited signatures declare no IOException.
         */
        @Override public String getHeaderField(String name) { return connected() ? _real.getHeaderField(name) : null; }
        @Override public String getHeaderField(int n) { return connected() ? _real.getHeaderField(n) : null; }
        @Override public String getHeaderFieldKey(int n) { return connected() ? _real.getHeaderFieldKey(n) : null; }
        @Override public Map<String, List<String>> getHeaderFields() { return connected() ? _real.getHeaderFields() : Map.of(); }
        @Override public void disconnect() { if (_real != null) _real.disconnect(); }
        @Override public boolean usingProxy() { return false; }

        private boolean connected() {
            try {
                connect();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /** Google Play services as a phone has it (Robolectric has none); for @Config(shadows = Host.PlayServices.class). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Every context gets SUCCESS, so any availability check by the app passes.
            return ConnectionResult.SUCCESS;
        }
    }

    /** Delivers an FCM message (data as key, value, ...) to the app's messaging service on a worker thread, as Play services does. */
    public static void push(String from, String... data) {
        Bundle message = new Bundle();
        message.putString("from", from);
        // data is read in key and value pairs; an odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2)
            message.putString(data[i], data[i + 1]);
        FcmListenerService service = Robolectric.setupService(FcmListenerService.class);
        // The message is delivered on its own thread, and the loop keeps draining the main looper
        // while that thread runs, so anything it posts to the main thread runs meanwhile.
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(message)));
        delivery.start();
        while (delivery.isAlive())
            idle(50);
        idle(200);
    }

    /** The posted notification whose title or text is text (waiting up to 10 s). */
    public static Notification notification(String text) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Polls every 100 ms for up to 10 s; the list of seen titles and texts is rebuilt each
        // round, so the failure shows the last state.
        long end = System.currentTimeMillis() + 10_000;
        List<String> seen = new ArrayList<>();
        do {
            seen.clear();
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                seen.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                // A missing title or text becomes the word null before comparing; text must equal
                // a whole field to match.
                if (text.contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        || text.contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                    return n;
            }
            idle(100);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("No notification \"" + text + "\" in " + seen);
    }

    /** A user's tap on a notification: the system starts the activity of its content intent. */
    public static Activity open(Notification notification) {
        // The intent saved in the notification's PendingIntent is started directly, so it must
        // name an activity class.
        return start(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /** The user leaves the app and Android destroys its screens, newest first, removing their windows. */
    public static void leave() {
        // Newest first, so screens go down in reverse order of starting, as a back stack unwinds;
        // screens already destroyed are skipped.
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            Activity activity = STARTED.get(i).get();
            if (activity.isDestroyed())
                continue;
            // peekDecorView returns null for an activity whose window never made a decor view,
            // rather than creating one.
            View window = activity.getWindow().peekDecorView();
            if (window != null)
                stopAnimations(window);
            try {
                // A screen not in a state to pause or stop makes these lifecycle calls throw; it
                // is then only destroyed.
                STARTED.get(i).pause().stop().destroy();
            } catch (RuntimeException notRunning) {
                STARTED.get(i).destroy();
            }
            // Removing the decor view from the window manager detaches it, as when Android removes
            // a window.
            if (window != null && window.isAttachedToWindow())
                activity.getWindowManager().removeViewImmediate(window);
        }
        // The list is emptied, so a later end or leave finds no screens.
        STARTED.clear();
        idle(200);
    }

    /** The test's end: the app's running screens stop, newest first, so none of their timers (e.g. the banner rotation) runs on into the next test. */
    public static void end() {
        // Only screens at least STARTED are paused and stopped; the list is kept, so a later leave
        // still destroys them.
        for (int i = STARTED.size() - 1; i >= 0; i--)
            if (STARTED.get(i).get() instanceof LifecycleOwner
                    && ((LifecycleOwner) STARTED.get(i).get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                STARTED.get(i).pause().stop();
    }

    /** A window going away stops drawing, so its views' animations end there (Robolectric runs them regardless). */
    private static void stopAnimations(View view) {
        if (view.getAnimation() != null) {
            // The listener is removed before clearAnimation, so ending the animation fires no
            // callback into app code.
            view.getAnimation().setAnimationListener(null);
            view.clearAnimation();
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                stopAnimations(((ViewGroup) view).getChildAt(i));
    }
}
