/*
 * Robolectric tests of the main screen with a real ProxyVPNService, set up by Robolectric and
 * handed out as the bind result, so MainActivity registers with it as on a device. setUp installs
 * SERVICES as StaticContext.Services and stores a login; open saves a service and server before
 * building the activity, and returnTo replays a child screen's result code into it. Tests cover
 * restoring and choosing servers, replacing a service that Services no longer holds, the connect
 * extras of each mode, status and timer driven by service events, and logout.
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.R;
import com.rensavio.Screens;
import com.rensavio.Services.ProxyVPNService;
import com.rensavio.Services.ProxyVPNService.ServiceKeys;
import com.rensavio.StaticContext;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Two service names: the first has a complete ShadowsocksR entry with id 1 and a display-only
     * entry with id 2, and the second has one stunnel server with id 11.
     */
    static final String SERVICES = "{\"SpeedPlus\":["
            + "{\"id\":1,\"Flag\":\"DE\",\"ServerName\":\"Germany\",\"Recommended\":true,\"Address\":\"de.test\",\"Port\":8388,\"Encryption\":\"aes-256-cfb\","
            + "\"Password\":\"de-secret\",\"Protocol\":\"origin\",\"ProtocolParam\":\"pp\",\"Obfs\":\"plain\",\"ObfsParam\":\"op\"},"
            + "{\"id\":2,\"Flag\":\"NL\",\"ServerName\":\"Netherlands\",\"Recommended\":false}],"
            + "\"Stunnel\":[{\"id\":11,\"Flag\":\"FR\",\"ServerName\":\"France\",\"Recommended\":true,\"Address\":\"fr.test\",\"Port\":443}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private ProxyVPNService service;

    @Before
    public void setUp() throws Exception {
        StaticContext.Services = new JSONObject(SERVICES);
        // This stored login supplies the stunnel username and password extras checked in the
        // connect test.
        SharedPreferenceHelper.setLoggedIn(app, "sara", "secret", true);
        service = Robolectric.setupService(ProxyVPNService.class);
        // Maps bindService for this component to the service's real binder, so onServiceConnected
        // receives a LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyVPNService.class), service.onBind(new Intent()));
    }

    private MainActivity open(String service, int server) {
        SharedPreferenceHelper.setCurrentService(app, service);
        SharedPreferenceHelper.setSelectedServer(app, server);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Binding is kept among the started services too.
        shadowOf(app).clearStartedServices();
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Feeds the result of the screen that main opened back to main. */
    private static void returnTo(MainActivity main, Intent request, Activity screen) {
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), null);
    }

    @Test
    public void showsTheSavedServerAndTheOneChosenInTheList() {
        MainActivity main = open("SpeedPlus", 2);
        assertEquals("SpeedPlus", text(main, R.id.btnService));
        assertEquals("NL Netherlands", text(main, R.id.btnServer));

        main.findViewById(R.id.btnServer).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        SelectCountryActivity list = Robolectric.buildActivity(SelectCountryActivity.class, request).setup().get();
        RecyclerView rows = list.findViewById(R.id.rc_countries);
        // Measuring and laying out makes the RecyclerView create its rows; row 0 is the service's
        // first server, id 1.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        returnTo(main, request, list);

        assertEquals("DE Germany", text(main, R.id.btnServer));
        assertEquals(1, SharedPreferenceHelper.getSelectedServer(app));
    }

    @Test
    public void aServiceNoLongerOfferedIsReplacedAndTheServiceControlSwitches() throws Exception {
        // A service name absent from Services; the test accepts any valid replacement rather than
        // assuming which random pick it gets.
        MainActivity main = open("Cisco", 2);
        String service = SharedPreferenceHelper.getCurrentService(app);
        assertTrue(StaticContext.ServerIsAvailable(service, SharedPreferenceHelper.getSelectedServer(app)));

        // With two service names, switching always lands on the other one.
        main.findViewById(R.id.btnService).performClick();

        String other = SharedPreferenceHelper.getCurrentService(app);
        assertNotEquals(service, other);
        assertEquals(other, text(main, R.id.btnService));
        assertTrue(StaticContext.ServerIsAvailable(other, SharedPreferenceHelper.getSelectedServer(app)));
    }

    @Test
    public void anAccountWithoutServicesShowsNoServerAndConnectStartsNothing() throws Exception {
        // An empty Services object gives no server at all, so the label is blank and
        // startConnection returns early.
        StaticContext.Services = new JSONObject("{}");
        MainActivity main = open("SpeedPlus", 1);
        assertEquals("", text(main, R.id.btnServer));

        main.findViewById(R.id.btnConnect).performClick();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void connectStartsTheServiceInTheModeOfEachService() {
        MainActivity main = open("SpeedPlus", 1);
        Intent permission = new Intent("vpn.permission");
        // A non-null prepare result makes main open the consent screen; the test then plays back
        // RESULT_OK as if the user agreed.
        ShadowVpnService.setPrepareResult(permission);
        main.findViewById(R.id.btnConnect).performClick();
        assertEquals(permission, shadowOf(main).getNextStartedActivity());
        shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null);

        Bundle extras = shadowOf(app).getNextStartedService().getExtras();
        assertEquals(ServiceKeys.EVENT_CONNECT, extras.getString(ServiceKeys.EVENT_KEY));
        assertEquals(ServiceKeys.MODE_SHADOWSOCKSR, extras.getString(ServiceKeys.MODE_KEY));
        assertEquals("de.test", extras.getString(ServiceKeys.REMOTE_SERVER));
        assertEquals(8388, extras.getInt(ServiceKeys.REMOTE_PORT));
        // All six ShadowsocksR fields are compared in one string, in the order of the first
        // server's entry.
        assertEquals("aes-256-cfb de-secret origin pp plain op", String.join(" ", extras.getString(ServiceKeys.REMOTE_ENCRYPTION),
                extras.getString(ServiceKeys.REMOTE_PASSWORD), extras.getString(ServiceKeys.REMOTE_PROTOCOL), extras.getString(ServiceKeys.REMOTE_PROTOCOL_PARAM),
                extras.getString(ServiceKeys.REMOTE_OBFS), extras.getString(ServiceKeys.REMOTE_OBFS_PARAM)));

        // A null prepare result skips consent, so connect goes straight to startConnection;
        // switching then moves to the stunnel service, where saved server 1 is unknown and the
        // only server, id 11, is picked.
        ShadowVpnService.setPrepareResult(null);
        main.findViewById(R.id.btnService).performClick();
        main.findViewById(R.id.btnConnect).performClick();

        extras = shadowOf(app).getNextStartedService().getExtras();
        assertEquals(ServiceKeys.MODE_STUNNEL, extras.getString(ServiceKeys.MODE_KEY));
        assertEquals("fr.test", extras.getString(ServiceKeys.REMOTE_SERVER));
        assertEquals(443, extras.getInt(ServiceKeys.REMOTE_PORT));
        assertEquals("sara", extras.getString(ServiceKeys.LOCAL_USERNAME));
        assertEquals("secret", extras.getString(ServiceKeys.LOCAL_PASSWORD));
    }

    @Test
    public void statusFollowsTheServiceEvents() throws Exception {
        MainActivity main = open("SpeedPlus", 1);
        // The event is sent from another thread to exercise runOnUiThread; idling the main looper
        // runs the posted UI work.
        Thread serviceThread = new Thread(() -> main.onProxyVPNServiceMessage("TUN2SOCKS ESTABLISHED", ServiceKeys.EVENT_SUCCESS));
        serviceThread.start();
        serviceThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("متصل", text(main, R.id.txtStatus));
        // Right after connecting, the elapsed time must still be under ten seconds.
        assertTrue(text(main, R.id.txtTime).matches("00:00:0\\d"));

        // Backdating the stored start time and advancing the clock one second lets the timer's
        // repost fire and show a much larger elapsed time.
        SharedPreferenceHelper.setSharedPreferenceString(app, "CONNECTION_TIME", "2000-01-01 00:00:00");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(text(main, R.id.txtTime).startsWith("00:"));

        main.findViewById(R.id.btnConnect).performClick();
        Intent disconnect = shadowOf(app).getNextStartedService();
        assertEquals(ServiceKeys.EVENT_DISCONNECT, disconnect.getStringExtra(ServiceKeys.EVENT_KEY));
        // The disconnect command is delivered to the real service by hand; the status and time
        // must then return to their not-connected values.
        service.onStartCommand(disconnect, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("متصل نیست", text(main, R.id.txtStatus));
        assertEquals("", text(main, R.id.txtTime));

        // Called on the main thread, so runOnUiThread runs it at once and the dialog exists
        // without idling.
        main.onProxyVPNServiceMessage("Unable to send FD", ServiceKeys.EVENT_ERROR);
        assertTrue(Screens.texts(Screens.dialog()).contains("Unable to send FD"));
    }

    @Test
    public void logoutFromSettingsLandsOnLoginWithTheLoginCleared() {
        MainActivity main = open("SpeedPlus", 1);
        main.findViewById(R.id.btnSettings).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        // The logout control is found by its view tag.
        settings.getWindow().getDecorView().findViewWithTag("logout").performClick();
        returnTo(main, request, settings);

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SharedPreferenceHelper.isLoggedIn(app));
        // After logout the username must still be stored under the "_USERNAME" key while
        // isLoggedIn is false.
        assertEquals("sara", SharedPreferenceHelper.getSharedPreferenceString(app, "_USERNAME", ""));
    }
}
