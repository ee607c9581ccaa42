/*
 * Lists the servers offered by the user's current service and lets the user pick one, reporting
 * the outcome through the activity result. The servers are built from the JSON array in
 * StaticContext.Services under the key returned by SharedPreferenceHelper.getCurrentService, then
 * handed to CountriesAdapter. Tapping a server stores its id both in StaticContext.SelectedServer
 * and in preferences, then finishes with RESULT_OK so the caller can react to the new choice.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Adapters.CountriesAdapter;
import com.rensavio.Entity.Server;
import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectCountryActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });

        RecyclerView recyclerView = findViewById(R.id.rc_countries);

        String currentService = SharedPreferenceHelper.getCurrentService(this);

        try {
            // If the current service key is not in Services, getJSONArray throws and the catch
            // leaves the RecyclerView with no adapter, so the list is empty.
            JSONArray Servers = StaticContext.Services.getJSONArray(currentService);
            List<Server> servers = new ArrayList<>();
            // Each element must carry "id" (int), "Flag", "ServerName" and "Recommended"
            // (boolean). The adapter is attached only after the loop, so one malformed entry means
            // no servers are shown at all.
            for (int i = 0; i < Servers.length(); i++) {
                Server server = new Server();
                server.id = Servers.getJSONObject(i).getInt("id");
                server.flag = Servers.getJSONObject(i).getString("Flag");
                server.countryName = Servers.getJSONObject(i).getString("ServerName");
                server.recommended = Servers.getJSONObject(i).getBoolean("Recommended");
                servers.add(server);
            }

            CountriesAdapter countriesAdapter = new CountriesAdapter(this, servers);
            recyclerView.setAdapter(countriesAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            // The in-memory and persisted selections are both updated before RESULT_OK is set and
            // the screen finishes, so the caller sees the new server as soon as it regains
            // control.
            countriesAdapter.setOnCallback(server -> {
                StaticContext.SelectedServer = server.id;
                SharedPreferenceHelper.setSelectedServer(this, server.id);
                countriesAdapter.notifyDataSetChanged();
                setResult(RESULT_OK);
                finish();
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
