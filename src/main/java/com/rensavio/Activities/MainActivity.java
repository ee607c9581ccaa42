/*
 * Drives the main screen. On creation it restores the saved service and server into StaticContext,
 * falling back to random picks that Services still offers, wires the buttons and binds
 * ProxyVPNService so this activity can register for its events. Connecting runs connect, then VPN
 * consent if needed, then onActivityResult, then startConnection, which packs the chosen server
 * into start-service extras; disconnecting sends a disconnect event the same way. The service
 * reports back through onProxyVPNServiceMessage, possibly off the main thread, and showConnected
 * updates mConnected, the labels and a once-a-second elapsed-time timer. A RESULT_OK from settings
 * logs out and replaces the task with the login screen.
 */
package com.rensavio.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rensavio.R;
import com.rensavio.Services.IProxyVPNService;
import com.rensavio.Services.ProxyVPNService;
import com.rensavio.Services.ProxyVPNService.ServiceKeys;
import com.rensavio.StaticContext;
import com.rensavio.Utils.DialogTools;
import com.rensavio.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the current service and server, connects and disconnects ProxyVPNService and shows what
 * it reports, and opens the server list and the settings.
 */
public class MainActivity extends AppCompatActivity implements IProxyVPNService {

    /**
     * Codes that tell onActivityResult which screen answered; connect also passes REQUEST_VPN in
     * directly when no consent screen is needed.
     */
    private static final int REQUEST_SERVER = 1, REQUEST_SETTINGS = 2, REQUEST_VPN = 3;

    private Button mService, mServer, mConnect;
    private TextView mStatus, mTime;
    /**
     * Changed only in showConnected, so it follows what the service last reported, not button
     * presses; the connect button picks connect or disconnect from it.
     */
    private boolean mConnected;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; onDestroy checks it
     * before unregistering.
     */
    private ProxyVPNService mVPNService;
    /**
     * Bound to the main looper, so the timer always redraws on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Redraws the elapsed connection time from SharedPreferenceHelper and reposts itself every
     * 1000 ms; it keeps running until removeCallbacks in showConnected or onDestroy.
     */
    private final Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            mTime.setText(SharedPreferenceHelper.getConnectionTime(MainActivity.this));
            mHandler.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mVPNService = ((ProxyVPNService.LocalBinder) binder).getService();
            // Registering here is what routes the service's events to onProxyVPNServiceMessage.
            mVPNService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mVPNService = null;
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to every view
        // this screen inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mService = findViewById(R.id.btnService);
        mServer = findViewById(R.id.btnServer);
        mConnect = findViewById(R.id.btnConnect);
        mStatus = findViewById(R.id.txtStatus);
        mTime = findViewById(R.id.txtTime);

        String service = SharedPreferenceHelper.getCurrentService(this);
        // A saved service name that Services no longer contains is replaced by a random one;
        // setService then also validates the saved server against it.
        setService(StaticContext.ServiceIsAvailable(service) ? service : StaticContext.RandomizeService());

        mService.setOnClickListener(v -> switchService());
        mServer.setOnClickListener(v -> startActivityForResult(new Intent(this, SelectCountryActivity.class), REQUEST_SERVER));
        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS));
        mConnect.setOnClickListener(v -> {
            if (mConnected)
                disconnect();
            else
                connect();
        });

        // BIND_AUTO_CREATE creates the service if it is not running; the binding only carries
        // callbacks, while connect and disconnect commands go through startService.
        bindService(new Intent(this, ProxyVPNService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Keeps the saved server while the service offers it, else takes one of the service's.
     */
    private void setService(String service) {
        // Writes both StaticContext and the preferences, so the next launch restores the same
        // choice.
        StaticContext.SelectedService = service;
        SharedPreferenceHelper.setCurrentService(this, service);
        int server = SharedPreferenceHelper.getSelectedServer(this);
        // For example, saved server 2 is kept when the service lists it; otherwise a random server
        // of that service is picked and saved in its place.
        if (!StaticContext.ServerIsAvailable(service, server)) {
            server = StaticContext.RandomizeServer(service);
            SharedPreferenceHelper.setSelectedServer(this, server);
        }
        StaticContext.SelectedServer = server;
        showServer();
    }

    /**
     * Moves to the next of the services that Services offers.
     */
    private void switchService() {
        // Wraps around: with names [A, B] and A selected, (0 + 1) % 2 = 1 selects B; from B, (1 +
        // 1) % 2 = 0 selects A. An empty Services gives null names, and a current name absent from
        // the list changes nothing.
        JSONArray services = StaticContext.Services.names();
        for (int i = 0; services != null && i < services.length(); i++)
            if (services.optString(i).equals(StaticContext.SelectedService)) {
                setService(services.optString((i + 1) % services.length()));
                return;
            }
    }

    private void showServer() {
        JSONObject server = StaticContext.GetServer(StaticContext.SelectedService, StaticContext.SelectedServer);
        mService.setText(StaticContext.SelectedService);
        // A server that cannot be resolved, as with an empty Services, leaves the label blank;
        // otherwise Flag and ServerName are joined by a space, such as "NL Netherlands".
        mServer.setText(server == null ? "" : server.optString("Flag") + " " + server.optString("ServerName"));
    }

    private void connect() {
        // prepare returns an Intent when the user still has to grant VPN consent and null when it
        // is already granted; in that case the result path is called directly with RESULT_OK, so
        // both ways reach startConnection.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null)
            startActivityForResult(prepare, REQUEST_VPN);
        else
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
    }

    private void startConnection() {
        JSONObject server = StaticContext.GetServer(StaticContext.SelectedService, StaticContext.SelectedServer);
        // Returns without starting anything when no server resolves.
        if (server == null)
            return;
        Intent intent = new Intent(this, ProxyVPNService.class)
                .putExtra(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_CONNECT)
                .putExtra(ServiceKeys.REMOTE_SERVER, server.optString("Address"))
                .putExtra(ServiceKeys.REMOTE_PORT, server.optInt("Port"));
        // The service name compared here gets the full ShadowsocksR parameter set from the server
        // entry; every other service uses stunnel mode with the saved USERNAME and PASSWORD
        // preferences, empty when unset. optString and optInt yield "" and 0 for missing fields.
        if (StaticContext.SelectedService.equals("SpeedPlus")) {
            intent.putExtra(ServiceKeys.MODE_KEY, ServiceKeys.MODE_SHADOWSOCKSR)
                    .putExtra(ServiceKeys.REMOTE_ENCRYPTION, server.optString("Encryption"))
                    .putExtra(ServiceKeys.REMOTE_PASSWORD, server.optString("Password"))
                    .putExtra(ServiceKeys.REMOTE_PROTOCOL, server.optString("Protocol"))
                    .putExtra(ServiceKeys.REMOTE_PROTOCOL_PARAM, server.optString("ProtocolParam"))
                    .putExtra(ServiceKeys.REMOTE_OBFS, server.optString("Obfs"))
                    .putExtra(ServiceKeys.REMOTE_OBFS_PARAM, server.optString("ObfsParam"));
        } else {
            intent.putExtra(ServiceKeys.MODE_KEY, ServiceKeys.MODE_STUNNEL)
                    .putExtra(ServiceKeys.LOCAL_USERNAME, SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""))
                    .putExtra(ServiceKeys.LOCAL_PASSWORD, SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""));
        }
        // The start time is stored before the service starts, and mTimer later shows the time
        // elapsed since it.
        SharedPreferenceHelper.setConnectionTime(this);
        startService(intent);
    }

    private void disconnect() {
        // Sends a command and keeps the binding; the screen switches to not connected only when
        // the service reports that event back.
        startService(new Intent(this, ProxyVPNService.class).putExtra(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result, including a declined VPN consent, is ignored.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == REQUEST_SERVER) {
            showServer();
        } else if (requestCode == REQUEST_VPN) {
            startConnection();
        } else if (requestCode == REQUEST_SETTINGS) {
            // The settings screen returns RESULT_OK only for logout.
            if (mConnected)
                disconnect();
            SharedPreferenceHelper.setLoggedOut(this);
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task, so Back cannot return to this screen
            // after logout.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onProxyVPNServiceMessage(String value, String event) {
        // The service may call from its own thread, so all UI work is posted to the main thread;
        // events not listed here are ignored.
        runOnUiThread(() -> {
            switch (event) {
                case ServiceKeys.EVENT_SUCCESS:
                    showConnected(true);
                    break;
                case ServiceKeys.EVENT_NOTCONNECTED:
                    showConnected(false);
                    break;
                case ServiceKeys.EVENT_ERROR:
                    DialogTools.showError(this, value, true);
                    break;
                case ServiceKeys.EVENT_LOG:
                    Log.d("ProxyVPNService", value);
                    break;
            }
        });
    }

    private void showConnected(boolean connected) {
        mConnected = connected;
        mStatus.setText(connected ? R.string.connected : R.string.not_connected);
        mConnect.setText(connected ? R.string.disconnect : R.string.connect);
        // Removing the timer first keeps a repeated success event from starting a second copy;
        // run() draws at once and then repeats every second.
        mHandler.removeCallbacks(mTimer);
        if (connected)
            mTimer.run();
        else
            mTime.setText("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is stopped and the callback registered in onServiceConnected is cleared before
        // unbinding, so neither outlives this activity.
        mHandler.removeCallbacks(mTimer);
        if (mVPNService != null)
            mVPNService.unregisterCallback();
        unbindService(mServiceConnection);
    }
}
