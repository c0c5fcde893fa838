// Host stand-in: the application Robolectric creates for every run. A device installs its keystore
// provider before any app runs; this does the same with the AndroidKeyStore stand-in.
package host;

import android.app.Application;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
    }
}
