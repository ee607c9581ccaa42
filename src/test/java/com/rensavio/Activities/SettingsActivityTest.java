/*
 * Drives SettingsActivity, AboutUsActivity, ProfileActivity and UpdateActivity with
 * StaticContext.Settings and StaticContext.User filled by hand. Each check taps an item and reads
 * the intent it starts. Items are found by view tag, and open() turns the started intent into the
 * short class name for a screen of the app or the data string for an address. Because every
 * address is built from its settings key, an item that reads the wrong key shows up as a wrong
 * address.
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.SharedPreferenceHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        StaticContext.Settings = new JSONObject();
        // Each key gets an address whose host is the key in lower case, so every expected value in
        // the tests can be traced back to one key.
        for (String key : new String[]{"TelegramChannel", "TicketUrl", "TelegramSupport", "WebsiteUrl", "RenewUrl", "AppUrl",
                "YoutubeUrl", "TwitterUrl", "InstagramUrl", "TelegramUrl", "FacebookUrl"})
            StaticContext.Settings.put(key, "https://" + key.toLowerCase() + ".test");
        // The changelog is HTML, and the update test expects only its text, with the tags gone.
        StaticContext.Settings.put("Changelog", "<b>1.1.2</b>");
    }

    /** What tapping the item with the tag opens. */
    private static String open(Activity screen, String tag) {
        // Finds the tag anywhere in the window. If the tap starts nothing, getNextStartedActivity
        // gives null and the next line fails with an exception rather than an assertion.
        screen.getWindow().getDecorView().findViewWithTag(tag).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // A component's short class name is relative to the package, hence the leading dot in the
        // expected values.
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
    }

    @Test
    public void eachItemOpensItsScreenOrAddress() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(".Activities.ProfileActivity", open(settings, "profile"));
        assertEquals(".Activities.UpdateActivity", open(settings, "update"));
        assertEquals(".Activities.AboutUsActivity", open(settings, "about"));
        assertEquals(".Activities.PerAppActivity", open(settings, "perapp"));
        // On this screen the "channel" tag reads TelegramChannel and "telegram" reads
        // TelegramSupport.
        assertEquals("https://telegramchannel.test", open(settings, "channel"));
        assertEquals("https://ticketurl.test", open(settings, "ticket"));
        assertEquals("https://telegramsupport.test", open(settings, "telegram"));
        assertEquals("https://websiteurl.test", open(settings, "website"));
        assertEquals("https://renewurl.test", open(settings, "renew"));

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // On the about screen the same "telegram" tag reads TelegramUrl instead. The expected
        // address is built from the tag plus "url".
        for (String tag : new String[]{"youtube", "twitter", "instagram", "telegram", "facebook"})
            assertEquals("https://" + tag + "url.test", open(about, tag));
    }

    @Test
    public void profileShowsTheAccount() throws Exception {
        // Only the saved username is expected on screen; the password is not shown.
        SharedPreferenceHelper.setLoggedIn(RuntimeEnvironment.getApplication(), "sara", "secret", false);
        StaticContext.User = new JSONObject("{\"ExpireAt\":12,\"GroupName\":\"gold\",\"FirstLogin\":\"1405/06/01\",\"ExpiryDate\":\"1405/09/01\"}");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        assertEquals("sara", ((TextView) profile.findViewById(R.id.txtUsername)).getText().toString());
        // ExpireAt 12 is shown as the remaining days, with the word and leading space exactly as
        // asserted.
        assertEquals(" روز 12", ((TextView) profile.findViewById(R.id.txtRemainingDays)).getText().toString());
        assertEquals("gold", ((TextView) profile.findViewById(R.id.txtAccountGroup)).getText().toString());
        assertEquals("1405/06/01", ((TextView) profile.findViewById(R.id.txtFirstLogin)).getText().toString());
        assertEquals("1405/09/01", ((TextView) profile.findViewById(R.id.txtExpiryDate)).getText().toString());
        // The renew button opens the RenewUrl setting.
        profile.findViewById(R.id.button).performClick();
        assertEquals("https://renewurl.test", shadowOf(profile).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateShowsTheChangelogOnlyForANewerVersion() throws Exception {
        // "112" counts as newer than the running build and "111" below does not, which decides
        // whether the update panel or the no-update panel shows.
        StaticContext.Settings.put("AppVersion", "112");
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals(View.VISIBLE, update.findViewById(R.id.update).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.no_update).getVisibility());
        // The bold tags of the changelog are stripped, leaving only the version text.
        assertEquals("1.1.2", ((TextView) update.findViewById(R.id.txtChangeLog)).getText().toString());
        update.findViewById(R.id.btnUpdate).performClick();
        assertEquals("https://appurl.test", shadowOf(update).getNextStartedActivity().getDataString());

        StaticContext.Settings.put("AppVersion", "111");
        // The screen is built again so it reads the changed AppVersion.
        update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals(View.GONE, update.findViewById(R.id.update).getVisibility());
        assertEquals(View.VISIBLE, update.findViewById(R.id.no_update).getVisibility());
    }
}
