/*
 * Robolectric tests of the in-app updater. An optional release is offered, downloaded, verified
 * and handed to the installer; a release signed by another key is refused; a required release
 * blocks the app; a failed check shows a notice; and the update shortcut opens settings where the
 * test channel can be chosen. The release helper writes an APK and a channel properties file into
 * Farm.RELEASES. It also tells the shadow PackageManager what the installed package and the
 * downloaded archive contain, so verification compares the signers and versions set here. Dialogs
 * are located through ShadowAlertDialog by their titles.
 */
package net.alsazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * FARM becomes the installed app's signer, and OTHER signs the release that must be refused.
     */
    private static final Signature FARM = new Signature("0a0b0c0d"), OTHER = new Signature("0e0f");

    /** Publishes a release on the server stand-in; the host's package manager reads its archive. */
    private static byte[] release(String channel, long code, long minimum, Signature signer) throws Exception {
        final byte[] apk = new byte[40_000];
        // The random bytes are seeded with the version code, so each release's content can be
        // reproduced and compared byte for byte with what the installer receives.
        new Random(code).nextBytes(apk);
        Files.write(Farm.RELEASES.resolve("alsazo-" + code + ".apk"), apk);
        // The properties name the APK file and give version_code, minimum_supported_code and
        // min_sdk; the required-update test passes a minimum equal to the version code.
        Files.write(Farm.RELEASES.resolve(channel + ".properties"), ("file=alsazo-" + code + ".apk\n"
                + "package_name=net.alsazo.app\nversion_code=" + code + "\nminimum_supported_code=" + minimum
                + "\nmin_sdk=26\nversion_name=3." + code + "\nnotes=Hasat ekranı\n").getBytes(StandardCharsets.UTF_8));
        final PackageManager pm = Farm.app().getPackageManager();
        // The installed package gets the FARM signer, so the archive's signer is checked against
        // it.
        shadowOf(pm).getInternalMutablePackageInfo("net.alsazo.app").signingInfo = signing(FARM);
        shadowOf(pm).setCanRequestPackageInstalls(true);
        final PackageInfo archive = new PackageInfo();
        archive.packageName = "net.alsazo.app";
        archive.setLongVersionCode(code);
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 26;
        archive.signingInfo = signing(signer);
        final File apkFile = UpdateFileProvider.apk(Farm.app());
        // The same archive info is registered for the final APK path and for download.part beside
        // it, so the shadow reports the same package, version and signer whichever path the
        // updater inspects.
        shadowOf(pm).setPackageArchiveInfo(apkFile.getAbsolutePath(), archive);
        shadowOf(pm).setPackageArchiveInfo(new File(apkFile.getParentFile(), "download.part").getAbsolutePath(), archive);
        return apk;
    }

    private static SigningInfo signing(Signature signer) {
        final SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] { signer });
        return info;
    }

    /** Waits for the offer of a newer release and returns its dialog. */
    private static AlertDialog offer() {
        // The offer is recognized by a title ending in " hazır".
        Farm.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith(" hazır"));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void aNewerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        final Farm farm = new Farm();
        final byte[] apk = release("stable", 31, 1, FARM);
        // The install permission is withheld at first, so the flow has to pass through the
        // permission dialog.
        shadowOf(Farm.app().getPackageManager()).setCanRequestPackageInstalls(false);
        final MainActivity activity = farm.open();
        // An optional release is offered with its notes, and nothing is fetched before the driver
        // chooses it.
        final AlertDialog offer = offer();
        assertTrue(shadowOf(offer).getMessage().toString().endsWith("Hasat ekranı"));
        assertEquals(View.VISIBLE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Before the positive button is pressed no APK file exists, so nothing is downloaded for
        // an optional release that has not been chosen.
        assertFalse(UpdateFileProvider.apk(activity).exists());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without the unknown-sources permission the user is sent to its settings first.
        Farm.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Güncelleme izni".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Farm.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Once the permission is granted, a pause and resume cycle lets the flow continue to the
        // installer intent.
        shadowOf(Farm.app().getPackageManager()).setCanRequestPackageInstalls(true);
        farm.controller.pause().resume();
        Farm.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        final Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateFileProvider.uri(activity), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read-URI grant lets the installer open UpdateFileProvider's content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the provider serves exactly the
        // published bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // The required-update view stays hidden for an optional release.
        assertEquals(View.GONE, activity.required.getVisibility());
    }

    @Test public void aReleaseFromAnotherSignerIsRefused() throws Exception {
        final Farm farm = new Farm();
        release("stable", 31, 1, OTHER);
        final MainActivity activity = farm.open();
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Farm.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Güncelleme".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Dosya indirilemedi veya doğrulanamadı."));
        // After the failed verification no installer is started and no APK remains.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(UpdateFileProvider.apk(activity).exists());
    }

    @Test public void aRequiredUpdateBlocksTheAppAndAFailedCheckShowsANotice() throws Exception {
        final Farm farm = new Farm();
        release("stable", 31, 31, FARM);
        final MainActivity activity = farm.open();
        // A minimum equal to the version code makes the update required: the blocking view appears
        // and the offer has no negative button.
        Farm.await(() -> activity.required.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, offer().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // No release is published for this second Farm here, and its check is expected to report
        // HTTP 404 in the notice.
        final Farm failing = new Farm();
        final MainActivity second = failing.open();
        Farm.await(() -> second.notice.getVisibility() == View.VISIBLE);
        assertTrue(second.notice.getText().toString().contains("güncelleme kontrol edilemedi. Sunucu beklenmeyen bir yanıt verdi (HTTP 404)."));
    }

    @Test public void theShortcutOpensTheSettingsWhereTheTestChannelIsChecked() throws Exception {
        new Farm();
        release("test", 30, 1, FARM);
        // Starting MainActivity with UpdateManager.ACTION opens the update settings dialog
        // directly.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(UpdateManager.ACTION)).setup().get();
        final AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("AlsaZo güncellemeleri", shadowOf(settings).getTitle().toString());
        // The neutral button leads to the channel choice, where item 1 is picked; the channel
        // stored afterwards must be test.
        settings.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Farm.await(() -> "Güncelleme kanalı".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The check on the test channel, which holds release 30, ends with the up-to-date dialog
        // rather than an offer.
        Farm.await(() -> "Uygulamanız güncel".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals("test", activity.getSharedPreferences("farm_updates", 0).getString("channel", ""));
    }
}
