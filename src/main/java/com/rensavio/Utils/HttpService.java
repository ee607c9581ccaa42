/*
 * Holds one shared OkHttpClient, builds the form POST that authenticates a login, and opens
 * configured links in whatever app handles them.
 */
package com.rensavio.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.rensavio.StaticContext;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpService {

    /**
     * The account server. It points at the stand-in on this machine by default; a test or the
     * start command may point it elsewhere.
     */
    public static String API_URL = "http://localhost:8080/authenticate";

    /**
     * One client for the whole app, so every request shares its connection pool.
     */
    private static final OkHttpClient mHttpClient = new OkHttpClient();

    public static OkHttpClient getHttpClient() {
        return mHttpClient;
    }

    public static Request getAuthenticateRequest(String url, String username, String password) {
        // A URL-encoded form with username before password; the login test expects the body
        // "username=…&password=…" in this order.
        FormBody body = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .build();
        return new Request.Builder().url(url).post(body).build();
    }

    /**
     * Opens the address that StaticContext.Settings holds under key.
     */
    public static void performAction(Context context, String key) {
        try {
            // The address comes from StaticContext.Settings; a missing key, which makes getString
            // throw, or no app to open the link is logged and otherwise ignored.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StaticContext.Settings.getString(key))));
        } catch (Exception e) {
            Log.e("HttpService", "unable to open " + key, e);
        }
    }
}
