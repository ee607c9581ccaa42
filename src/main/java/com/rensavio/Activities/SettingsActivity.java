/*
 * Hosts the settings menu. Each menu view carries a string tag, and onMenuClicked maps that tag to
 * one of three outcomes: opening another screen, asking HttpService to perform a named action, or,
 * for "logout", finishing with RESULT_OK. The result is preset to RESULT_CANCELED when the screen
 * is created, so leaving by any other route reports cancellation to the caller.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rensavio.R;
import com.rensavio.Utils.HttpService;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
        });

        // Only the "logout" item overwrites this result, so back navigation, or returning after
        // visiting a sub-screen and then leaving, still reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    /**
     * Public with a single View parameter, the signature Android requires for a handler named in a
     * layout's android:onClick attribute.
     */
    public void onMenuClicked(View view) {
        // The tag is cast to String and logged before dispatch. A tag that matches no case falls
        // through the switch and does nothing.
        String item = (String) view.getTag();
        Log.d("MenuHandler", item);
        switch (item) {
            case "profile":
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case "channel":
                HttpService.performAction(this, "TelegramChannel");
                break;
            case "ticket":
                HttpService.performAction(this, "TicketUrl");
                break;
            case "telegram":
                HttpService.performAction(this, "TelegramSupport");
                break;
            case "website":
                HttpService.performAction(this, "WebsiteUrl");
                break;
            case "renew":
                HttpService.performAction(this, "RenewUrl");
                break;
            case "update":
                startActivity(new Intent(this, UpdateActivity.class));
                break;
            case "about":
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            // Logout only reports RESULT_OK and closes this screen. Clearing credentials or
            // navigating is left to whichever activity started this one.
            case "logout":
                setResult(RESULT_OK);
                finish();
                break;
            case "perapp":
                startActivity(new Intent(this, PerAppActivity.class));
                break;
        }
    }
}
