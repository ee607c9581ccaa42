/*
 * Compares this build's version code with the "AppVersion" value the server sent in
 * StaticContext.Settings and shows one of two panels. When the server's version is higher, the
 * update panel appears with the "Changelog" HTML rendered into a TextView and a button that asks
 * HttpService to perform "AppUrl". Otherwise the no-update panel is shown.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rensavio.BuildConfig;
import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.HttpService;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class UpdateActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
        });

        checkUpdates();
    }

    private void checkUpdates() {
        View update = findViewById(R.id.update);
        View no_update = findViewById(R.id.no_update);
        Button btnUpdate = findViewById(R.id.btnUpdate);
        TextView txtChangeLog;
        try {
            // Version code of this build, compared with the server's latest
            int versionCode = BuildConfig.VERSION_CODE;
            // "AppVersion" arrives as a string and is parsed. For example, a build with version
            // code 12 shows the update panel for "15" and the no-update panel for "12". A
            // non-numeric value throws, the catch swallows it, and both panels keep their layout
            // visibility.
            if (versionCode < Integer.parseInt(StaticContext.Settings.getString("AppVersion"))) {
                update.setVisibility(View.VISIBLE);
                no_update.setVisibility(View.GONE);
                btnUpdate.setOnClickListener(v -> {
                    HttpService.performAction(this, "AppUrl");
                });
                // The changelog is read after the update panel is made visible and the button is
                // wired, so a missing "Changelog" key leaves the panel showing with the layout's
                // default text.
                txtChangeLog = findViewById(R.id.txtChangeLog);
                // The two-argument Html.fromHtml with a mode flag exists only from Android N (API
                // 24); older devices use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    txtChangeLog.setText(Html.fromHtml(StaticContext.Settings.getString("Changelog"), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    txtChangeLog.setText(Html.fromHtml(StaticContext.Settings.getString("Changelog")));
                }
            } else {
                update.setVisibility(View.GONE);
                no_update.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

}
