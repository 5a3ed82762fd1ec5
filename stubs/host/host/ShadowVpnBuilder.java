package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VPN device under Robolectric: the builder takes addresses and routes as given
 * (the JVM lacks the Android-only address parser) and establish() hands back a real descriptor,
 * of /dev/null, in place of the TUN device, keeping the DNS servers that the device was made with.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The DNS servers of the device that establish() made last. */
    public static List<String> establishedDns = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;
    private final List<String> dns = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dns.add(address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        establishedDns = new ArrayList<>(dns);
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
