/*
 * Robolectric tests that start MainActivity, let its subscription request reach a local HTTP
 * server, and check what Util then stores as credentials. Each test gets a fresh
 * SubscriptionServer, and API_END_POINT points at it before the activity starts, because onCreate
 * sends the request at once. start() runs the main looper until Util logs either a response or a
 * network error, so assertions run only after the reply has been handled. The later tests use
 * start() only to get a live activity, then check the intents that Util's support, feedback,
 * browser and status bar helpers start.
 */
package com.fendetro.v2ray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.fendetro.v2ray.util.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;

import server.SubscriptionServer;

/** Launches the app as a user would, against the stand-in of its subscription server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String EMAIL = "user@mail.example";
    /**
     * Created anew before every test, so a grant made in one test never reaches another.
     */
    private SubscriptionServer server;

    @Before
    public void startServer() throws Exception {
        server = new SubscriptionServer();
        // API_END_POINT is static, so each test overwrites the value set by the previous one; it
        // must be set before start(), because onCreate fires the request at once.
        Util.API_END_POINT = server.endPoint();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts MainActivity and runs the main looper until Volley hands Util the reply or the error. */
    private static MainActivity start() throws InterruptedException {
        // setup() runs onCreate, which queues the request; Volley delivers the reply on the main
        // thread, so it arrives only when the loop below idles the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 10_000;
        // The success path and the failure path both log under ...Util, and either line ends the
        // wait; ShadowLog keeps earlier lines for the rest of the test, so a second start() in one
        // test would return at once.
        while (ShadowLog.getLogsForTag("...Util").stream().noneMatch(log ->
                log.msg.startsWith("fetchSubscriptionStatus Response") || log.msg.startsWith("Network Error"))) {
            // Fails after ten seconds instead of hanging when no reply ever arrives.
            assertTrue("no reply from the subscription server", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** Waits up to five seconds for the request queue's threads to end. */
    private static boolean volleyThreadsEnded() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5_000;
        // NetworkDispatcher and CacheDispatcher are Volley's worker threads; they stay alive until
        // their request queue is stopped.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher)) {
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * The default "unset" tells a missing key apart from a stored empty string, which the first
     * test expects for the end date.
     */
    private static String credential(MainActivity activity, String key) {
        return Util.getCredential(activity, key, "unset");
    }

    private static void storeSubscription(String email) {
        Util.setCredential(RuntimeEnvironment.getApplication(), "KEY_USER_EMAIL", email);
        Util.setCredential(RuntimeEnvironment.getApplication(), "KEY_IS_THERE_VALID_SUBSCRIPTION", "true");
        // A far-off end date, so assertSubscriptionKept can tell whether a failed update left
        // these values untouched.
        Util.setCredential(RuntimeEnvironment.getApplication(), "KEY_SUBSCRIPTION_END_DATE", "2999-01-01");
    }

    private static void assertSubscriptionKept(MainActivity activity) {
        assertEquals("true", credential(activity, "KEY_IS_THERE_VALID_SUBSCRIPTION"));
        assertEquals("2999-01-01", credential(activity, "KEY_SUBSCRIPTION_END_DATE"));
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void startShowsAppNameAndStoresTheServersAnswer() throws Exception {
        // The server has no grant for EMAIL, so it answers false with an empty end date, and Util
        // overwrites the stored true and 2999-01-01 with them.
        storeSubscription(EMAIL);

        MainActivity activity = start();

        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertEquals("false", credential(activity, "KEY_IS_THERE_VALID_SUBSCRIPTION"));
        assertEquals("", credential(activity, "KEY_SUBSCRIPTION_END_DATE"));
        // Checks that the queue used for the fetch is stopped once the reply has been handled.
        assertTrue("the request queue's threads still run", volleyThreadsEnded());
    }

    @Test
    public void anotherStatusLogsItsMessageAndKeepsWhatWasStored() throws Exception {
        // An empty email makes the server answer status 1 with a message; Util logs that message
        // and leaves the stored subscription as it was.
        storeSubscription("");

        MainActivity activity = start();

        assertTrue(logged("...Util", "Error in updating subscription info: No email was given"));
        assertSubscriptionKept(activity);
    }

    @Test
    public void replyThatIsNotJsonIsRecordedAsNonFatalCrash() throws Exception {
        // Port 0 lets the system choose a free port; this server answers every path with HTML and
        // status 200, so the request succeeds but the body fails JSON parsing.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            byte[] page = "<html>Down for maintenance</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        broken.start();
        Util.API_END_POINT = "http://127.0.0.1:" + broken.getAddress().getPort() + "/";
        storeSubscription(EMAIL);

        MainActivity activity = start();
        // stopServer only stops the shared server, so this one is stopped here, right after the
        // reply.
        broken.stop(0);

        // The FirebaseCrashlytics class used in these tests logs each recorded exception under
        // this tag, which is how the test sees that Util reported the parse error.
        assertTrue(logged("FirebaseCrashlytics", "Caught JSON Error"));
        assertSubscriptionKept(activity);
    }

    @Test
    public void networkErrorIsLoggedAndKeepsWhatWasStored() throws Exception {
        // With nothing listening on the port, the request fails to connect and reaches Volley's
        // error listener instead of the response listener.
        server.stop();
        storeSubscription(EMAIL);

        MainActivity activity = start();

        assertTrue(logged("...Util", "Network Error in updating subscription info"));
        assertSubscriptionKept(activity);
    }

    @Test
    public void grantedSubscriptionIsValidUntilLogout() throws Exception {
        Util.setCredential(RuntimeEnvironment.getApplication(), "KEY_USER_EMAIL", EMAIL);
        // An end date of tomorrow, so the date counts as in the future and the subscription stays
        // valid until logout clears the credentials.
        server.grant(EMAIL, LocalDate.now().plusDays(1).toString());

        MainActivity activity = start();

        assertTrue(Util.isSubscriptionValid(activity));
        Util.logout(activity);
        assertFalse(Util.isSubscriptionValid(activity));
    }

    @Test
    public void endDateTodayOrMissingIsNotValid() throws Exception {
        Util.setCredential(RuntimeEnvironment.getApplication(), "KEY_USER_EMAIL", EMAIL);
        // The end date is today: Util still stores the flag true from the reply, but
        // isSubscriptionValid returns false because today is not in the future.
        server.grant(EMAIL, Util.getTodayDate());

        MainActivity activity = start();

        assertEquals("true", credential(activity, "KEY_IS_THERE_VALID_SUBSCRIPTION"));
        assertFalse(Util.isSubscriptionValid(activity));
        Util.setCredential(activity, "KEY_SUBSCRIPTION_END_DATE", "");
        assertFalse(Util.isSubscriptionValid(activity));
        // Only the isSubscriptionValid calls run between the true read above and this line, so
        // they are what write false back to the stored flag.
        assertEquals("false", credential(activity, "KEY_IS_THERE_VALID_SUBSCRIPTION"));
    }

    @Test
    public void contactSupportOpensTheChatApp() throws Exception {
        MainActivity activity = start();

        // By default Robolectric records every started intent without looking for a handler, so
        // Util's first choice, the com.whatsapp view intent, is the one recorded.
        Util.whatsAppUgwatch(activity);

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("com.whatsapp", chat.getPackage());
    }

    @Test
    public void contactSupportFallsBackToBusinessChatThenDialer() throws Exception {
        MainActivity activity = start();
        // From here on, startActivity succeeds only for intents that have a registered handler,
        // which makes Util's fallback order visible.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550100000"));
        // Only the dialer can be resolved, so both chat attempts fail and Util falls back to
        // ACTION_DIAL; only the data Uri is compared.
        handle(activity, dial);

        Util.whatsAppUgwatch(activity);
        assertEquals(dial.getData(), shadowOf(activity).getNextStartedActivity().getData());

        Intent businessChat = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support-chat.example/message/SUPPORT"))
                .setPackage("com.whatsapp.w4b");
        // Once business chat has a handler, Util starts it in preference to the dialer, which
        // shows the order: chat app, business chat, dialer.
        handle(activity, businessChat);
        Util.whatsAppUgwatch(activity);
        assertEquals("com.whatsapp.w4b", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    /**
     * Registers a handler for exactly this intent, so Util's intent has to match it before
     * Robolectric will resolve it.
     */
    private static void handle(MainActivity activity, Intent intent) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.handler";
        handler.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    @Test
    public void feedbackIsSentThroughAChooserToTheFeedbackAddress() throws Exception {
        MainActivity activity = start();

        Util.sendFeedbackThroughEmail(activity);

        // Util wraps the send intent in a chooser, so the email itself is found under EXTRA_INTENT
        // and the chooser is titled with R.string.send_email.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.send_email), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("VPN Client Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void linkOpensInTheBrowser() throws Exception {
        MainActivity activity = start();

        Util.openLinkInBrowser(activity, "https://mail.example/help");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://mail.example/help"), view.getData());
    }

    @Test
    public void statusBarIsColoured() throws Exception {
        MainActivity activity = start();

        Util.setStatusBarColor(activity, Color.RED);

        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        // The window draws a status bar colour only while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
        // set, so setStatusBarColor has to add the flag as well.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
    }
}
