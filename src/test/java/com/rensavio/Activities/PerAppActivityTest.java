/*
 * Tests the per-app screen by installing three packages into Robolectric's package manager,
 * opening PerAppActivity and reading which rows are checked. It then starts ProxyVPNService in
 * stunnel mode and reads, from the shadow of its VPN builder, which packages the VPN leaves out.
 * Every call to rows() builds a new activity, so a check state seen there was loaded from the
 * saved choice rather than kept in memory. The asserted lists depend on the labels and flags given
 * in setUp.
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.R;
import com.rensavio.Screens;
import com.rensavio.Services.ProxyVPNService;
import com.rensavio.Services.ProxyVPNService.ServiceKeys;
import com.rensavio.Services.ProxyVPNServiceTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import robolectric.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class PerAppActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The label is lower-case and the package is installed first, so its place after "Alpha"
        // in the list comes from sorting by name and not from install order.
        install("org.zeta", "zeta", 0);
        install("org.alpha", "Alpha", 0);
        // The system-flagged package never appears in any asserted row list, and check-all counts
        // three rows, so the list is expected to hide it.
        install("org.system", "System", ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * Sets the label through nonLocalizedLabel so it shows without a string resource.
     */
    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Waits up to ten seconds because the adapter is set after setup returns, and findViewById
     * alone could return a list with no adapter.
     */
    private static RecyclerView rows() throws Exception {
        PerAppActivity screen = Robolectric.buildActivity(PerAppActivity.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler_apps);
        Screens.waitFor(() -> rows.getAdapter() != null);
        return rows;
    }

    private static List<String> checked(RecyclerView rows) {
        // Idling first runs pending adapter updates, and the measure and layout at 480x800 are
        // what make RecyclerView create its child views. Without them getChildCount is 0. Each
        // checked row contributes its first visible text, the app's label.
        shadowOf(Looper.getMainLooper()).idle();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((CheckBox) rows.getChildAt(i).findViewById(R.id.chkApp)).isChecked())
                checked.add(Screens.texts(rows.getChildAt(i)).get(0));
        return checked;
    }

    /** The apps that the next VPN leaves out. */
    private List<String> leftOutOfTheVpn() {
        // Connecting builds a VPN, and the shadow of the service's mBuilder keeps the disallowed
        // packages it was given. killProcesses runs only after the builder has been captured.
        ProxyVPNService service = Robolectric.setupService(ProxyVPNService.class);
        service.onStartCommand(ProxyVPNServiceTest.connect(ServiceKeys.MODE_STUNNEL, "fr.test"), 0, 1);
        ShadowVpnServiceBuilder builder = Shadow.extract(ReflectionHelpers.getField(service, "mBuilder"));
        service.killProcesses();
        return builder.disallowedApplications;
    }

    @Test
    public void listsTheAppsByNameAndTheVpnLeavesTheUncheckedOnesOut() throws Exception {
        String self = app.getString(R.string.app_name);
        RecyclerView rows = rows();
        // With no saved choice, only the app's own package is left out, so every listed app starts
        // checked.
        assertEquals(List.of("com.rensavio"), leftOutOfTheVpn());

        assertEquals(List.of("Alpha", "zeta", self), checked(rows));
        // Row 1 is "zeta", the second in sorted order.
        rows.getChildAt(1).findViewById(R.id.chkApp).performClick();

        // A fresh screen still shows zeta unchecked, and the VPN now excludes org.zeta as well as
        // the app itself.
        assertEquals(List.of("Alpha", self), checked(rows()));
        assertEquals(List.of("com.rensavio", "org.zeta"), leftOutOfTheVpn());
    }

    @Test
    public void checkAllAndUncheckAllChangeEveryRowAndTheSavedChoice() throws Exception {
        RecyclerView rows = rows();
        // The activity is taken from the RecyclerView's context, so the menu click reaches the
        // same screen whose rows are read.
        shadowOf((PerAppActivity) rows.getContext()).clickMenuItem(R.id.nav_uncheckall);
        assertEquals(List.of(), checked(rows));
        // The screen is rebuilt, so the empty result shows that uncheck-all was saved and not only
        // drawn.
        assertEquals(List.of(), checked(rows()));

        shadowOf((PerAppActivity) rows.getContext()).clickMenuItem(R.id.nav_checkall);
        // Three is every listed app, the app's own entry included.
        assertEquals(3, checked(rows()).size());
    }
}
