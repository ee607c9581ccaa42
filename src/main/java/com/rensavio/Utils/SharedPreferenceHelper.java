/*
 * Stores app state in one private SharedPreferences file through typed static get/set wrappers,
 * and builds session, server-choice, connection-timer and news-marker helpers on top of them.
 * Login writes both the active credentials and an optional remembered copy, and logout removes
 * only the active ones. setConnectionTime must run before getConnectionTime for the elapsed time
 * to mean anything.
 */
package com.rensavio.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SharedPreferenceHelper {
    /**
     * Every accessor opens this same file in MODE_PRIVATE, so keys written by any helper here are
     * visible to all the others.
     */
    private static final String PREF_FILE = "PREF";

    public static void setSharedPreferenceString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(key, value);
        // apply() updates the in-memory map at once and writes to disk in the background, so a get
        // right after this already sees the value.
        editor.apply();
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getSharedPreferenceString(Context context, String key, String def) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        return settings.getString(key, def);
    }

    public static int getSharedPreferenceInt(Context context, String key, int def) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        return settings.getInt(key, def);
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean def) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        return settings.getBoolean(key, def);
    }

    /**
     * Always returns true. The USERNAME/PASSWORD pair marks the active session, while the
     * underscore-prefixed pair is a separate remembered copy that stays after logout.
     */
    public static boolean setLoggedIn(Context context, String username, String password, boolean savePassword) {
        setSharedPreferenceString(context, "USERNAME", username);
        setSharedPreferenceString(context, "PASSWORD", password);

        if (savePassword) {
            setSharedPreferenceString(context, "_USERNAME", username);
            setSharedPreferenceString(context, "_PASSWORD", password);
        } else {
            // The remembered keys are set to empty strings here, not removed.
            setSharedPreferenceString(context, "_USERNAME", "");
            setSharedPreferenceString(context, "_PASSWORD", "");
        }

        return true;
    }

    /**
     * Putting null removes each key, so isLoggedIn becomes false and getCurrentService falls back
     * to "". The remembered _USERNAME/_PASSWORD pair is left as it is.
     */
    public static void setLoggedOut(Context context) {
        setSharedPreferenceString(context, "USERNAME", null);
        setSharedPreferenceString(context, "PASSWORD", null);
        setSharedPreferenceString(context, "LAST_SERVICE", null);
    }

    public static boolean isLoggedIn(Context context) {
        // An empty username or password still counts as logged in; only absent keys fail.
        return getSharedPreferenceString(context, "USERNAME", null) != null &&
                getSharedPreferenceString(context, "PASSWORD", null) != null;
    }

    public static void setConnectionTime(Context context) {
        // The time is stored at one-second precision, so the elapsed time read back can be up to
        // 999 ms longer than the whole seconds it shows.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

        setSharedPreferenceString(context, "CONNECTION_TIME", sdf.format(new Date()));
    }

    // Elapsed time since the stored connection time, formatted as HH:mm:ss
    @SuppressLint("DefaultLocale")
    public static String getConnectionTime(Context context) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        String sCurrentTime = sdf.format(new Date());
        String sStartTime = getSharedPreferenceString(context, "CONNECTION_TIME", "0");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date d1 = new Date();
        try {
            // With no stored start, d1 becomes the current time and the result is "00:00:00". A
            // parse failure leaves d1 as the Date created above, which gives the same result.
            if (sStartTime.equals("0")) {
                d1 = f.parse(sCurrentTime);
            } else {
                d1 = f.parse(sStartTime);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date d2 = new Date();
        long diff = d2.getTime() - d1.getTime();

        // Hours are not wrapped at 24, and minutes and seconds are the remainders. For example,
        // diff = 3,725,000 ms gives 1 h, 62−60 = 2 min and 3725−3720 = 5 s, so the result is
        // "01:02:05".
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(diff),
                TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)),
                TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))
        );
    }

    public static void setSelectedServer(Context context, int country_id) {
        setSharedPreferenceInt(context, "LAST_COUNTRY_ID", country_id);
    }

    public static int getSelectedServer(Context context) {
        // Returns -1 when no server has been selected yet.
        return getSharedPreferenceInt(context, "LAST_COUNTRY_ID", -1);
    }

    public static String getSelectedFlag(Context context) {
        return getSharedPreferenceString(context, "LAST_FLAG", "");
    }

    public static void setSelectedFlag(Context context, String flag) {
        setSharedPreferenceString(context, "LAST_FLAG", flag);
    }

    public static void setCurrentService(Context context, String service) {
        setSharedPreferenceString(context, "LAST_SERVICE", service);
    }

    public static String getCurrentService(Context context) {
        return getSharedPreferenceString(context, "LAST_SERVICE", "");
    }

    public static String getCurrentServiceLowercase(Context context) {
        // Unlike getCurrentService, an absent key gives "cisco" here. That includes the state
        // right after logout, when LAST_SERVICE is removed.
        return getSharedPreferenceString(context, "LAST_SERVICE", "Cisco").toLowerCase();
    }

    public static void setSelectedCountry(Context context, String country) {
        setSharedPreferenceString(context, "LAST_COUNTRY", country);
    }

    public static String getSelectedCountry(Context context) {
        return getSharedPreferenceString(context, "LAST_COUNTRY", "");
    }

    public static int getLatestNewsID(Context context) {
        // Returns 0 until an ID has been stored, so every real news ID above 0 compares as newer.
        return getSharedPreferenceInt(context, "LAST_NEWS", 0);
    }

    public static void setLatestNewsID(Context context, int id) {
        setSharedPreferenceInt(context, "LAST_NEWS", id);
    }
}
