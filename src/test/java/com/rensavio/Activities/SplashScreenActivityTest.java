/*
 * Runs SplashScreenActivity against a MockWebServer that HttpService.API_URL points at, queueing
 * one canned reply per request. The User.Status in the reply decides the route. OK and FirstUse
 * lead to MainActivity, other statuses or a missing status lead to LoginActivity, and Expired
 * shows a dialog whose positive button opens the renew address and then login. An answer that
 * can't be read, a body cut off mid-transfer and a server that isn't there each show their own
 * error dialog, whose positive button retries and negative button finishes.
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.rensavio.Screens;
import com.rensavio.StaticContext;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Every request the screen makes goes to this server, which answers from its queue in
        // order.
        HttpService.API_URL = server.url("/authenticate").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Only User varies between replies. Services has one empty list and Settings holds just the
     * renew address that the expired dialog opens.
     */
    static String answer(String user) {
        return "{\"Services\":{\"SpeedPlus\":[]},\"Settings\":{\"RenewUrl\":\"https://renew.test\"},\"User\":" + user + "}";
    }

    private Intent routeFor(String user) throws Exception {
        server.enqueue(new MockResponse().setBody(answer(user)));
        // If a dialog shows instead of a screen, nextScreen returns null and the caller's
        // getComponent throws.
        return Screens.nextScreen(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
    }

    @Test
    public void sendsTheSavedLoginAndRoutesByStatus() throws Exception {
        // A plain activity serves only as a context for saving the login that the splash screen
        // sends.
        Activity app = Robolectric.setupActivity(Activity.class);
        SharedPreferenceHelper.setLoggedIn(app, "sara", "secret", false);

        assertEquals(MainActivity.class.getName(), routeFor("{\"Status\":\"OK\"}").getComponent().getClassName());
        // The first recorded request carries the saved username and password form-encoded.
        assertEquals("username=sara&password=secret", server.takeRequest().getBody().readUtf8());
        assertEquals("OK", StaticContext.User.getString("Status"));
        assertEquals(MainActivity.class.getName(), routeFor("{\"Status\":\"FirstUse\"}").getComponent().getClassName());
        // "{}" has no Status at all and still routes to login.
        for (String user : new String[]{"{\"Status\":\"Wrong\"}", "{\"Status\":\"Locked\"}", "{}"})
            assertEquals(LoginActivity.class.getName(), routeFor(user).getComponent().getClassName());
    }

    @Test
    public void expiredOpensTheRenewAddressAndThenLogin() throws Exception {
        server.enqueue(new MockResponse().setBody(answer("{\"Status\":\"Expired\"}")));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The dialog appears only after the background request returns, hence the wait.
        Screens.waitFor(() -> Screens.dialog() != null);

        Screens.press(DialogInterface.BUTTON_POSITIVE);

        // The latest started screen comes first.
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("https://renew.test", shadowOf(splash).getNextStartedActivity().getDataString());
    }

    @Test
    public void failuresShowTheirErrorWhoseButtonsRetryOrExit() throws Exception {
        // The first reply lacks Services and Settings, so reading it fails. The second is
        // complete, so the retry makes a new request that succeeds and reaches MainActivity.
        server.enqueue(new MockResponse().setBody("{\"User\":{\"Status\":\"OK\"}}"));
        server.enqueue(new MockResponse().setBody(answer("{\"Status\":\"OK\"}")));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertError("خطا در خواندن اطلاعات");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), Screens.nextScreen(splash).getComponent().getClassName());

        // Dropping the connection while the body is sent gives the receive error instead of the
        // read error.
        server.enqueue(new MockResponse().setBody(answer("{}")).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertError("خطا در دریافت اطلاعات از سرور");

        // With the server down the connection itself fails, which has a third message.
        server.shutdown();
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertError("عدم برقراری ارتباط با سرور");
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    /**
     * Waits up to ten seconds for a showing dialog that contains the message. The assertions then
     * report the missing message or the dialog's actual texts when it never appears.
     */
    private static void assertError(String message) throws Exception {
        Screens.waitFor(() -> Screens.dialog() != null && Screens.texts(Screens.dialog()).contains(message));
        Dialog dialog = Screens.dialog();
        assertNotNull(message, dialog);
        assertTrue(Screens.texts(dialog).toString(), Screens.texts(dialog).contains(message));
    }
}
