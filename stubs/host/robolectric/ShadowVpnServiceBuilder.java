package robolectric;

import android.content.pm.PackageManager;
import android.net.VpnService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for a part of Robolectric, the app's host: VpnService.Builder parses address strings
 * with InetAddress.parseNumericAddress, which Android's libcore has and the JVM lacks, and checks
 * apps with a package service that Robolectric doesn't register. These take the strings through
 * InetAddress.getByName to the builder's own InetAddress forms, and check apps with the app's
 * PackageManager, keeping the disallowed ones here.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    public final List<String> disallowedApplications = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        // getByName also resolves host names, which Android's numeric parsing rejects.
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // Skips Android's check for earlier allowed applications, which throws
        // UnsupportedOperationException there.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return builder;
    }
}
