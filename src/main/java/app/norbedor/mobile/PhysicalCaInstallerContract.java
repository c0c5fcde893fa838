/*
 * Installs the bundled CA in three steps. prepareMediaStoreCertificate writes the raw resource
 * into a new Downloads row, buildMediaStoreViewIntent wraps that row in a VIEW intent that grants
 * read access, and requireSystemCredentialInstaller pins the intent to a system-flagged handler or
 * throws. The static storedRow is the only shared state, and each prepare call first deletes the
 * row from the previous call, so at most one row is tracked at a time.
 */
package app.norbedor.mobile;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands the CA certificate that the app ships to the system certificate installer through one
 * MediaStore Downloads row, which is remembered until cleanupStoredMediaRow removes it.
 */
final class PhysicalCaInstallerContract {
  static final String DISPLAY_NAME = "norbedor-physical-ca.crt";
  static final String MIME_TYPE = "application/x-x509-ca-cert";
  /**
   * Set as soon as the insert succeeds, before any bytes are copied, so a failed copy still leaves
   * the row for cleanupStoredMediaRow to delete.
   */
  private static Uri storedRow;

  private PhysicalCaInstallerContract() {
  }

  static Uri prepareMediaStoreCertificate(Context context) throws IOException {
    cleanupStoredMediaRow(context);
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, DISPLAY_NAME);
    values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE);
    Uri row = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    if (row == null) throw new IOException("MediaStore refused the certificate row");
    storedRow = row;
    // Try-with-resources closes both streams, including when the null-stream check throws.
    try (InputStream in = context.getResources().openRawResource(R.raw.physical_ca);
        OutputStream out = resolver.openOutputStream(row, "w")) {
      if (out == null) throw new IOException("MediaStore gave no output stream");
      in.transferTo(out);
    }
    return row;
  }

  static Intent buildMediaStoreViewIntent(Uri row) {
    return new Intent(Intent.ACTION_VIEW)
        .setDataAndType(row, MIME_TYPE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  /** Pins the intent to the first system activity that handles it. */
  static ActivityInfo requireSystemCredentialInstaller(Context context, Intent intent) {
    for (ResolveInfo info : context.getPackageManager()
        .queryIntentActivities(intent, PackageManager.MATCH_SYSTEM_ONLY)) {
      ActivityInfo activity = info.activityInfo;
      if (activity != null && (activity.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
        intent.setComponent(new ComponentName(activity.packageName, activity.name));
        return activity;
      }
    }
    // Also reached when the query returns an empty list.
    throw new SecurityException("no system app installs CA certificates");
  }

  static void cleanupStoredMediaRow(Context context) {
    Uri row = storedRow;
    // Cleared before the delete, so a row whose delete throws is forgotten rather than tried
    // again.
    storedRow = null;
    if (row == null) return;
    try {
      context.getContentResolver().delete(row, null, null);
    } catch (RuntimeException ignored) {
    }
  }
}
