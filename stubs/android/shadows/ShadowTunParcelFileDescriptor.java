// Stand-in for Android's tun device: Robolectric's ParcelFileDescriptor has no working detachFd.
// As on Android, detachFd hands over the fd, which then stays open when the descriptor is closed.
// Registered in src/test/resources/robolectric.properties.
package shadows;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
  @Implementation
  protected int detachFd() throws ReflectiveOperationException {
    int fd = getFd();
    // FileDescriptor.set(-1) lets go of the number without closing it, as Android's detachFd does.
    Method set = FileDescriptor.class.getDeclaredMethod("set", int.class);
    set.setAccessible(true);
    set.invoke(getFileDescriptor(), -1);
    return fd;
  }
}
