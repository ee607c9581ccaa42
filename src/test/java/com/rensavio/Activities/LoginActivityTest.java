/*
 * Robolectric tests of the login screen against a MockWebServer. Each test points
 * HttpService.API_URL at the mock, seeds StaticContext.Settings with link addresses and drives the
 * real screen by typing into its fields and clicking. Replies come from
 * SplashScreenActivityTest.answer, and the Screens helpers read dialogs and the next started
 * screen. The tests check that an empty field sends nothing, a good login is saved and prefilled
 * later, each refusal shows its dialog and link, and an HTTP error leaves the user logged out.
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.rensavio.R;
import com.rensavio.Screens;
import com.rensavio.StaticContext;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final MockWebServer server = new MockWebServer();
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Set before the activity is built, so the screen sends its request to the mock.
        HttpService.API_URL = server.url("/authenticate").toString();
        // Each link key gets its own address, so an assert can tell which link a control opened.
        StaticContext.Settings = new JSONObject("{\"RenewUrl\":\"https://renew.test\",\"SecurityLocked\":\"https://unlock.test\","
                + "\"ShopUrl\":\"https://shop.test\",\"ForgetPasswordUrl\":\"https://forget.test\"}");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Shutting the server down after every test gives the next one an empty reply queue and a
        // request count of zero.
        server.shutdown();
    }

    /** Types the login in and submits it; returns the screen that login opens, if any. */
    private Intent submit(String username, String password, MockResponse answer) throws Exception {
        // With a null answer nothing is queued, for cases that must not reach the server.
        if (answer != null)
            server.enqueue(answer);
        ((TextView) login.findViewById(R.id.txtUsername)).setText(username);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return Screens.nextScreen(login);
    }

    private static MockResponse user(String user) {
        return new MockResponse().setBody(SplashScreenActivityTest.answer(user));
    }

    /** What the open dialog says; it is then closed, so that the next one can be told apart. */
    private static String dialogText() {
        String text = String.join("\n", Screens.texts(Screens.dialog()));
        Screens.dialog().dismiss();
        return text;
    }

    @Test
    public void emptyFieldShowsTheErrorAndSendsNothing() throws Exception {
        submit("sara", "", null);

        assertTrue(dialogText().contains("نام کاربری و کلمه عبور خود را وارد کنید"));
        // A count of zero shows the check happens before any network call.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void okSavesTheLoginAndOpensTheMainScreen() throws Exception {
        Intent main = submit("sara", "secret", user("{\"Status\":\"OK\"}"));

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("username=sara&password=secret", server.takeRequest().getBody().readUtf8());
        assertTrue(SharedPreferenceHelper.isLoggedIn(login));
        // A fresh screen shows the saved login, which proves it persists beyond one activity
        // instance.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("sara", ((TextView) again.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals("secret", ((TextView) again.findViewById(R.id.txtPassword)).getText().toString());
    }

    @Test
    public void refusedLoginsShowTheirDialogs() throws Exception {
        submit("sara", "bad", user("{\"Status\":\"Wrong\"}"));
        assertTrue(dialogText().contains("Invalid Username/Password"));

        submit("ali", "secret", user("{\"Status\":\"Locked\",\"Devices\":4}"));
        // This dialog is read without dismissing, because its positive button is pressed next and
        // must open the unlock address from Settings.
        assertTrue(String.join("", Screens.texts(Screens.dialog())).contains("تعداد دستگاه های استفاده شده : 4"));
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://unlock.test", shadowOf(login).getNextStartedActivity().getDataString());

        submit("sara", "secret", user("{\"Status\":\"Expired\"}"));
        assertTrue(Screens.texts(Screens.dialog()).contains("اشتراک شما منقضی شده است. برای تمدید از لینک زیر اقدام نمایید."));
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://renew.test", shadowOf(login).getNextStartedActivity().getDataString());

        // A 500 status with an otherwise good body shows that the status code alone makes the
        // login fail.
        submit("sara", "secret", new MockResponse().setResponseCode(500).setBody(SplashScreenActivityTest.answer("{\"Status\":\"OK\"}")));
        assertTrue(dialogText().contains("خطا در دریافت اطلاعات"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(!SharedPreferenceHelper.isLoggedIn(login));
    }

    @Test
    public void linksOpenTheirAddresses() {
        // Each link control must open the address stored under its own Settings key.
        login.findViewById(R.id.txtBuyAccount).performClick();
        assertEquals("https://shop.test", shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.txtForgetPassword).performClick();
        assertEquals("https://forget.test", shadowOf(login).getNextStartedActivity().getDataString());
    }
}
