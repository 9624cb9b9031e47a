// Stand-in for the TUN device. Robolectric's VpnService.Builder has no VPN service behind it, so
// establish() answers with the read end of a pipe (what the device's apps send into the tunnel);
// the write end stays here as the apps' side, and the builder established last is kept so that a
// test can read what the app configured on it. The builder's String forms read their address with the
// JVM's parser, as Android's libcore one is not in Robolectric, and addDisallowedApplication looks
// the package up in Robolectric's package manager, as the system's is not there either.
package standin;

import android.net.VpnService;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class TunShadow {
    @RealObject private VpnService.Builder builder;

    private static VpnService.Builder established;
    private static ParcelFileDescriptor appsSide;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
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
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications(builder).add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        established = builder;
        if (appsSide != null) appsSide.close();
        appsSide = pipe[1];
        return pipe[0];
    }

    /** The apps' side of the TUN established last. */
    public static ParcelFileDescriptor appsSide() { return appsSide; }

    /** The packages the app kept outside the TUN established last. */
    public static List<String> disallowedApplications() {
        return disallowedApplications(established);
    }

    private static List<String> disallowedApplications(VpnService.Builder builder) {
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        if (config.disallowedApplications == null) config.disallowedApplications = new ArrayList<>();
        return config.disallowedApplications;
    }
}
