/*
 * Hands a certificate stored through MediaStore to the system credential installer once, then
 * finishes. onCreate accepts only a first, bare explicit launch. It then prepares the MediaStore
 * row through PhysicalCaInstallerContract, builds a view intent for it, requires that intent to
 * resolve to com.android.certinstaller, and starts it for a result. A recreate, any failed stage,
 * a new intent and the installer's result each call cleanupStoredMediaRow before finish().
 */
package app.norbedor.mobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public final class PhysicalCaInstallerActivity extends Activity {
  private static final String TAG = "NorbedorCaInstaller";
  /**
   * Matched in onActivityResult so that only the installer's result triggers cleanup.
   */
  private static final int INSTALL_REQUEST = 0x5043;
  /**
   * Set before the handoff so a second onCreate on this instance is refused.
   */
  private boolean launched;

  /** Accepts only a bare explicit launch of this activity: no data, type, clip data, extras, selector,
   *  source bounds, identifier, URI grants or multi-task/document flags. */
  static boolean isSafeExplicitLaunch(Intent intent, ComponentName ownComponent) {
    // Pins package and class, so the intent's component must name exactly this activity.
    if (intent == null || ownComponent == null
        || !"app.norbedor.mobile".equals(ownComponent.getPackageName())
        || !PhysicalCaInstallerActivity.class.getName().equals(ownComponent.getClassName())) return false;
    return intent.getComponent() != null && ownComponent.equals(intent.getComponent())
        && intent.getData() == null && intent.getType() == null && intent.getClipData() == null
        && intent.getExtras() == null && intent.getSelector() == null
        && intent.getSourceBounds() == null && intent.getIdentifier() == null
        && (intent.getFlags() & (Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
              | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
              | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
              | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)) == 0;
  }

  static boolean shouldAcceptOneShotLaunch(boolean alreadyLaunched, Bundle savedInstanceState,
      Intent intent, ComponentName ownComponent) {
    // Only a first launch is accepted: never a recreate with saved state, never a repeat.
    return savedInstanceState == null && !alreadyLaunched
        && isSafeExplicitLaunch(intent, ownComponent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!shouldAcceptOneShotLaunch(launched, savedInstanceState, getIntent(), getComponentName())) {
      // A recreate ends the handoff that the earlier instance started, so its row goes too.
      if (savedInstanceState != null) PhysicalCaInstallerContract.cleanupStoredMediaRow(this);
      finish();
      return;
    }
    launched = true;
    // Records the last step reached so the failure log shows where the handoff stopped.
    String stage = "prepare";
    try {
      Uri row = PhysicalCaInstallerContract.prepareMediaStoreCertificate(this);
      stage = "build-intent";
      Intent install = PhysicalCaInstallerContract.buildMediaStoreViewIntent(row);
      stage = "resolve-installer";
      // Any resolved package other than the system installer is treated as a failure, which logs
      // and cleans up the row.
      if (!"com.android.certinstaller".equals(
          PhysicalCaInstallerContract.requireSystemCredentialInstaller(this, install).packageName)) {
        throw new SecurityException("MediaStore handoff resolver is not CertInstaller");
      }
      stage = "start-installer";
      startActivityForResult(install, INSTALL_REQUEST);
    } catch (Exception failure) {
      String message = failure.getMessage();
      if (message == null) message = "";
      // Truncated to 160 characters before logging.
      if (message.length() > 160) message = message.substring(0, 160);
      Log.e(TAG, "handoff-failed stage=" + stage
          + " type=" + failure.getClass().getSimpleName() + " msg=" + message);
      PhysicalCaInstallerContract.cleanupStoredMediaRow(this);
      finish();
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    // A relaunch never starts a fresh install; it only cleans up and closes.
    setIntent(intent);
    PhysicalCaInstallerContract.cleanupStoredMediaRow(this);
    finish();
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == INSTALL_REQUEST) {
      PhysicalCaInstallerContract.cleanupStoredMediaRow(this);
      finish();
    }
  }
}
