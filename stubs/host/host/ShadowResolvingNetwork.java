// Stand-in for the device's per-network resolver: under Robolectric Network.getAllByName calls
// InetAddress.getAllByNameOnNet, which the JVM lacks, so lookups go to the JVM's resolver instead.
package host;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowResolvingNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
