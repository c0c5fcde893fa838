/*
 * Robolectric tests of PhysicalCaInstallerActivity, which copies the app's raw CA certificate into
 * a MediaStore Downloads row and asks the system certificate installer to view it. Before each
 * test, FilesProvider is registered under the MediaStore authority, so every row the activity
 * inserts can be read back through media.rows and media.file. Tests that need an installer
 * register a system package with a VIEW filter for the contract's MIME type in the shadow
 * PackageManager. The tests check the whole path from the row, to the installer started for a
 * result, to the row being deleted. They also check that unsafe, repeated or unresolvable launches
 * finish without leaving a row.
 */
package app.norbedor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;

import app.FilesProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhysicalCaInstallerTest {
    /**
     * The package and activity name of the platform's certificate installer.
     */
    private static final ComponentName INSTALLER = new ComponentName(
            "com.android.certinstaller", "com.android.certinstaller.CertInstallerMain");

    private FilesProvider media;

    @Before
    public void mediaStore() {
        // Registering before each test sends the activity's MediaStore inserts and deletes to this
        // in-memory provider.
        media = FilesProvider.register(MediaStore.AUTHORITY);
    }

    /** The device's certificate installer, a system app that views CA certificates. */
    private static void installSystemInstaller() throws Exception {
        // The package carries FLAG_SYSTEM, and its activity and VIEW filter are added too, so
        // intent resolution can find it as a system app.
        PackageInfo info = new PackageInfo();
        info.packageName = INSTALLER.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = INSTALLER.getPackageName();
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(INSTALLER);
        // The filter matches only ACTION_VIEW with the contract's MIME type.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(PhysicalCaInstallerContract.MIME_TYPE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(INSTALLER, filter);
    }

    /**
     * An explicit component with no action, data or extras. The tests accept only this form of
     * launch, and only once.
     */
    private static Intent bareLaunch() {
        return new Intent().setComponent(new ComponentName(
                RuntimeEnvironment.getApplication(), PhysicalCaInstallerActivity.class));
    }

    @Test
    public void theShippedCaReachesTheSystemInstallerAndTheRowIsRemoved() throws Exception {
        installSystemInstaller();
        ActivityController<PhysicalCaInstallerActivity> controller =
                Robolectric.buildActivity(PhysicalCaInstallerActivity.class, bareLaunch()).create();
        PhysicalCaInstallerActivity activity = controller.get();

        // This takes the recorded start-for-result. It gives null when nothing was started.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(INSTALLER, started.intent.getComponent());
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(PhysicalCaInstallerContract.MIME_TYPE, started.intent.getType());
        // The installer needs the read grant to open the content URI of the row.
        assertTrue((started.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri row = started.intent.getData();
        assertTrue(row.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()));
        // The bytes behind the row must match R.raw.physical_ca exactly.
        byte[] written = Files.readAllBytes(media.file(row).toPath());
        try (InputStream shipped = activity.getResources().openRawResource(R.raw.physical_ca)) {
            assertArrayEquals(shipped.readAllBytes(), written);
        }
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(written));
        // getBasicConstraints returns -1 for a certificate that is not a CA and 0 or more for a
        // CA, so this shows that the shipped file is a CA certificate.
        assertTrue(certificate.getBasicConstraints() >= 0);

        // An OK result from the installer makes the activity delete its row and finish.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(media.rows.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anythingButAFirstBareLaunchFinishesWithNoRowLeft() throws Exception {
        installSystemInstaller();
        // The first launch carries data and the second an extra. Each one must finish at once
        // without starting the installer.
        Intent[] unsafe = {
            bareLaunch().setData(Uri.parse("content://evil/ca")),
            bareLaunch().putExtra("ca", "x"),
        };
        for (Intent launch : unsafe) {
            PhysicalCaInstallerActivity activity =
                    Robolectric.buildActivity(PhysicalCaInstallerActivity.class, launch).create().get();
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }
        // Neither unsafe launch may leave a row behind.
        assertTrue(media.rows.isEmpty());

        ActivityController<PhysicalCaInstallerActivity> controller =
                Robolectric.buildActivity(PhysicalCaInstallerActivity.class, bareLaunch()).create();
        // A valid bare launch leaves exactly one row pending while the installer is open.
        assertEquals(1, media.rows.size());
        // A second bare launch delivered to the same instance is refused. The activity finishes
        // and removes the pending row.
        controller.newIntent(bareLaunch());
        assertTrue(controller.get().isFinishing());
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void withoutASystemInstallerItFinishesWithNoRowLeft() {
        // The installer is not registered here, so nothing resolves. The activity finishes without
        // starting anything and leaves no row.
        PhysicalCaInstallerActivity activity =
                Robolectric.buildActivity(PhysicalCaInstallerActivity.class, bareLaunch()).create().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(media.rows.isEmpty());
    }
}
