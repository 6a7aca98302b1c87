// Stand-in for Android's tun device: Robolectric's VpnService.Builder can't parse addresses and has no
// tunnel. This shadow records what was configured and, once the app is prepared, establishes a fresh
// temporary file as the tunnel. Registered in src/test/resources/robolectric.properties.
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  /** The builder of the last establish(). */
  public static ShadowVpnServiceBuilder last;

  public final List<String> dnsServers = new ArrayList<>();
  public final List<String> addresses = new ArrayList<>();
  public final List<String> routes = new ArrayList<>();
  public int mtu;
  /** The tunnel's fd, or 0 while none was established. */
  public int fd;

  @RealObject private VpnService.Builder realObject;

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    dnsServers.add(address);
    return realObject;
  }

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    addresses.add(address + "/" + prefixLength);
    return realObject;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    routes.add(address + "/" + prefixLength);
    return realObject;
  }

  @Implementation
  protected VpnService.Builder setMtu(int mtu) {
    this.mtu = mtu;
    return realObject;
  }

  /** Null while VpnService.prepare still asks for consent, as on Android. */
  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    last = this;
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
      return null;
    }
    File file = File.createTempFile("tun", null);
    file.deleteOnExit();
    ParcelFileDescriptor tunnel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    fd = tunnel.getFd();
    return tunnel;
  }
}
