/*
 * Shows the signed-in account's details and offers a renewal link. The username comes from shared
 * preferences. Remaining days, group, first login and expiry date are read from the JSON object in
 * StaticContext.User, which SplashScreenActivity fills from the server response. The toolbar's
 * navigation button closes the screen, and the button asks HttpService to perform the "RenewUrl"
 * action.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONException;

public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPumpContextWrapper lets ViewPump intercept view
        // inflation for this activity; every activity in this group does the same before any
        // layout is inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });

        TextView txtRemainingDays = findViewById(R.id.txtRemainingDays);
        TextView txtUsername= findViewById(R.id.txtUsername);
        TextView txtAccountGroup= findViewById(R.id.txtAccountGroup);
        TextView txtFirstLogin= findViewById(R.id.txtFirstLogin);
        TextView txtExpiryDate= findViewById(R.id.txtExpiryDate);

        Button button = findViewById(R.id.button);
        button.setOnClickListener(v -> {
            HttpService.performAction(this, "RenewUrl");
        });

        // The empty-string default means a missing USERNAME entry shows a blank field rather than
        // failing.
        txtUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME",""));

        try {
            // All four reads share one try block, so the first missing or mistyped key stops the
            // rest. For example, if "GroupName" is absent, the remaining days are set but group,
            // first login and expiry keep their layout text. "ExpireAt" must be an integer and is
            // appended after a fixed text prefix.
            txtRemainingDays.setText(" روز "+ StaticContext.User.getInt("ExpireAt"));
            txtAccountGroup.setText(StaticContext.User.getString("GroupName"));
            txtFirstLogin.setText(StaticContext.User.getString("FirstLogin"));
            txtExpiryDate.setText(StaticContext.User.getString("ExpiryDate"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
