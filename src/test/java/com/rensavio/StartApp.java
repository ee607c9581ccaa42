/*
 * Starts an HTTP account server on the port that HttpService.API_URL already names, so the app's
 * real requests reach it. The app is then launched from its splash screen and followed one opened
 * screen at a time. The server is stopped in the finally block, even when a step throws.
 */
package com.rensavio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import accountserver.AccountServer;

import com.rensavio.Activities.LoginActivity;
import com.rensavio.Activities.SplashScreenActivity;
import com.rensavio.Utils.HttpService;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, not a test: starts the account server stand-in where HttpService.API_URL
 * points, launches SplashScreenActivity under Robolectric and prints the screen that the app
 * reaches. Given -Dusername and -Dpassword, it types them into the login screen and submits.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Accounts are read from a path relative to the working directory.
        HttpServer server = AccountServer.start(URI.create(HttpService.API_URL).getPort(), Paths.get("stubs/host/accounts.json"));
        try {
            // Follows only the first screen the splash opens; if a dialog shows instead, the
            // splash screen itself is printed.
            Activity screen = open(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
            String username = System.getProperty("username");
            // Login is filled in only when the login screen was reached and a username was given;
            // otherwise the screen is printed as reached.
            if (screen instanceof LoginActivity && username != null) {
                ((TextView) screen.findViewById(R.id.txtUsername)).setText(username);
                ((TextView) screen.findViewById(R.id.txtPassword)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.btnLogin).performClick();
                // Follows login to the screen it opens. If it shows an error dialog instead, the
                // login screen stays and the dialog is printed below.
                screen = open(screen);
            }
            System.out.println("\n== Screen: " + screen.getClass().getSimpleName());
            // Only shown texts are printed, in view-tree order, with hints of input layouts and
            // masked passwords included.
            Screens.texts(screen.getWindow().getDecorView()).forEach(text -> System.out.println("   " + text));
            // Only the latest dialog, and only while it is showing, is printed.
            Dialog dialog = Screens.dialog();
            if (dialog != null) {
                System.out.println("== Dialog:");
                Screens.texts(dialog).forEach(text -> System.out.println("   " + text));
            }
            System.out.println();
        } finally {
            server.stop(0);
        }
    }

    /** Follows the screen to the one it opens, if it opens one. */
    private static Activity open(Activity screen) throws Exception {
        // Null means a dialog appeared or ten seconds passed without a new screen.
        Intent next = Screens.nextScreen(screen);
        if (next == null)
            return screen;
        // Builds the target from the intent's class name and passes the intent itself, so its
        // extras reach the new screen. An intent with no component would fail here.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
}
