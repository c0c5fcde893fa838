// Stand-in for the engine's native library (libgojni): the package-level natives of the tallanor
// binding, as a device's library would answer them.
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tallanor.MobileEngine;
import tallanor.Tallanor;

@Implements(value = Tallanor.class, isInAndroidSdk = false)
public class ShadowTallanor {
    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static MobileEngine newMobileEngine() {
        return new MobileEngine();
    }
}
