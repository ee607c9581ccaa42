/*
 * Checks that SelectCountryActivity lists the servers of the service saved as current, taken from
 * the services JSON held in StaticContext, and marks the selected one. It also checks that leaving
 * with back returns RESULT_CANCELED and keeps StaticContext.SelectedServer.
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.R;
import com.rensavio.Screens;
import com.rensavio.StaticContext;
import com.rensavio.Utils.SharedPreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectCountryActivityTest {

    @Test
    public void listsTheServersOfTheCurrentServiceAndBackChangesNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StaticContext.Services = new JSONObject(MainActivityTest.SERVICES);
        // Only two rows exist and the second is expected checked, so the stored value 2 is not
        // matched as a zero-based row position.
        StaticContext.SelectedServer = 2;
        SharedPreferenceHelper.setCurrentService(app, "SpeedPlus");
        SelectCountryActivity list = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rc_countries);
        // Measure and layout are needed before RecyclerView has any child views to count.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);

        assertEquals(2, rows.getChildCount());
        // The first row shows one text more than the second; each list is that row's visible texts
        // in view order.
        assertEquals("[DE, Germany, پیشنهادی]", Screens.texts(rows.getChildAt(0)).toString());
        assertEquals("[NL, Netherlands]", Screens.texts(rows.getChildAt(1)).toString());
        assertFalse(((RadioButton) rows.getChildAt(0).findViewById(R.id.rbSelected)).isChecked());
        assertTrue(((RadioButton) rows.getChildAt(1).findViewById(R.id.rbSelected)).isChecked());

        list.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        assertEquals(2, StaticContext.SelectedServer);
    }
}
