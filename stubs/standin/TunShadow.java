// Stand-in for the TUN device. Robolectric's VpnService.Builder has no VPN service behind it, so
// establish() answers with the read end of a pipe (what the device's apps send into the tunnel);
// the write end stays here as the apps' side, and the builder established last is kept so that a
// test can read what the app configured on it.
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.List;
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
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        established = builder;
        appsSide = pipe[1];
        return pipe[0];
    }

    /** The apps' side of the TUN established last. */
    public static ParcelFileDescriptor appsSide() { return appsSide; }

    /** The packages the app kept outside the TUN established last. */
    public static List<String> disallowedApplications() {
        return ReflectionHelpers.getField(established, "mDisallowedApplications");
    }
}
