/*
 * Covers a pay made while the payment app is missing: UnionManager shows an install dialog whose
 * install button checks permissions, copies the payment app's apk from the game's assets into its
 * files folder and starts the installer through a file-provider URI, while cancel and each failure
 * shown here end the waiting pay. Game lets a test swap in empty or broken assets and a files
 * folder that cannot be made. setUp resets the singletons, uninstalls the payment app and starts
 * the SDK; tearDown stops the server and restores the default locale, which several tests change.
 * The last tests check the permission requests, the denied dialog and how VivoValues picks strings
 * by language.
 */
package com.vivo.unionpay.sdk.install;

import static com.vivo.unionpay.Harness.app;
import static com.vivo.unionpay.Harness.idle;
import static com.vivo.unionpay.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmerel.account.AccountServer;
import com.vivo.unionpay.Harness;
import com.vivo.unionpay.aidl.CommandService;
import com.vivo.unionpay.sdk.UnionManager;
import com.vivo.unionpay.sdk.VivoValues;
import com.vivo.unionpay.sdk.open.VivoPayInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A pay without the payment app: the install dialog, the permissions it needs and its strings.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /** A game whose assets and files folder a test can swap. */
    public static class Game extends Activity {
        /**
         * Null means the activity's own assets; a test sets an empty AssetManager or one built
         * from a zip.
         */
        AssetManager assets;
        /**
         * Null means the real files folder; a test sets a path under a plain file.
         */
        File filesDir;

        @Override
        public AssetManager getAssets() {
            return assets != null ? assets : super.getAssets();
        }

        @Override
        public File getFilesDir() {
            return filesDir != null ? filesDir : super.getFilesDir();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AccountServer server;
    private final Harness game = new Harness();
    private ActivityController<Game> controller;
    private Game activity;
    /**
     * Saved so tearDown can restore it after tests that change the default locale.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        Harness.reset(server);
        CommandService.uninstall(app());
        controller = Robolectric.buildActivity(Game.class).setup();
        activity = controller.get();
        UnionManager.getInstance().initSdk(activity, "app1");
    }

    @After
    public void tearDown() {
        server.stop();
        Locale.setDefault(locale);
    }

    /** Pays, and returns the install dialog's buttons: cancel, then install. */
    private View[] payAndShowInstallDialog(String amount) {
        UnionManager.getInstance().pay(activity, new VivoPayInfo("Gems", null, amount, "order-1", null), game.payCallback, 1);
        // The dialog's main view holds the title at index 0, the message at index 1 and the button
        // row at index 3.
        ViewGroup main = (ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(VivoValues.getString("vivo_service_plugin_install_title"), ((TextView) main.getChildAt(0)).getText());
        assertEquals(VivoValues.getString("vivo_service_plugin_install_message"), ((TextView) main.getChildAt(1)).getText());
        // In the button row, cancel is at index 0 and install at index 2.
        ViewGroup buttons = (ViewGroup) main.getChildAt(3);
        assertEquals("Cancel", ((TextView) buttons.getChildAt(0)).getText());
        assertEquals("Install", ((TextView) buttons.getChildAt(2)).getText());
        return new View[]{buttons.getChildAt(0), buttons.getChildAt(2)};
    }

    private Intent nextInstallIntent() {
        ShadowActivity.IntentForResult started;
        do {
            // Skips any activity started for a result that is not the installer, whose type is the
            // apk MIME type; returns null once none are left.
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !"application/vnd.android.package-archive".equals(started.intent.getType()));
        return started == null ? null : started.intent;
    }

    @Test
    public void installCopiesTheAssetApkThenTheWaitingPayGoesOn() throws Exception {
        // With every permission granted, install copies the apk straight away.
        shadowOf(app()).grantPermissions(PermissionChecker.requiredPermissions);
        payAndShowInstallDialog("600")[1].performClick();
        Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = nextInstallIntent()) != null);
        // The apk is offered through the game's file-provider authority, with read permission
        // granted to the installer.
        assertEquals(Uri.parse("content://com.example.game.VivoUnionFileProvider/vivounionapk/payment-app.apk"), install[0].getData());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The copy is in the game's own files, not on shared storage.
        File apk = new File(activity.getFilesDir(), ".vivounionapk/payment-app.apk");
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".vivounionapk").exists());
        try (InputStream asset = activity.getAssets().open("vivounionsdk/payment-app.apk")) {
            // The copy must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The player installs the payment app and comes back to the game.
        CommandService paymentApp = CommandService.install(app());
        // Returning to the game makes the SDK bind to the newly installed app; the held pay then
        // opens the page with its original amount.
        controller.pause().resume();
        waitFor(() -> paymentApp.registeredPkg != null);
        idle();
        assertEquals("600", paymentApp.answerPayPage(activity).intent.getData().getQueryParameter("amount"));
        waitFor(() -> !game.results.isEmpty());
        assertEquals(Arrays.asList("pay 0"), game.results);
    }

    @Test
    public void cancelEndsTheWaitingPayWithResultOne() {
        payAndShowInstallDialog("600")[0].performClick();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        controller.pause().resume();
        // The result 1 is checked once the game has resumed and the looper has run.
        idle();
        assertEquals(Arrays.asList("pay 1"), game.results);
    }

    @Test
    public void missingAssetsOrStorageEndThePayWithAToast() throws Exception {
        shadowOf(app()).grantPermissions(PermissionChecker.requiredPermissions);
        String error = VivoValues.getString("vivo_service_plugin_install_error");
        // An empty AssetManager has no SDK folder at all, giving error 102.
        activity.assets = AssetManager.class.getDeclaredConstructor().newInstance();
        payAndShowInstallDialog("600")[1].performClick();
        waitFor(() -> game.results.size() == 1);
        assertEquals(error + "102", ShadowToast.getTextOfLatestToast());

        File zip = folder.newFile("assets.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The SDK asset folder exists but holds no apk, giving error 101.
            out.putNextEntry(new ZipEntry("assets/vivounionsdk/readme.txt"));
            out.write('x');
        }
        activity.assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(zip.getPath())).build();
        payAndShowInstallDialog("600")[1].performClick();
        waitFor(() -> game.results.size() == 2);
        assertEquals(error + "101", ShadowToast.getTextOfLatestToast());

        // The files folder under a plain file, where no folder can be made.
        activity.assets = null;
        // A path under a plain file, so the files folder cannot be made and the storage toast is
        // shown.
        activity.filesDir = folder.newFile("blocked").toPath().resolve("files").toFile();
        payAndShowInstallDialog("600")[1].performClick();
        waitFor(() -> game.results.size() == 3);
        assertEquals(VivoValues.getString("vivo_permission_access_storage_toast"), ShadowToast.getTextOfLatestToast());
        // Each of the three failures ends the held pay with result 1.
        assertEquals(Arrays.asList("pay 1", "pay 1", "pay 1"), game.results);
    }

    @Test
    public void permissionsAreAskedFirstThenTheDeniedDialogLeadsToSettingsOrCancel() {
        View install = payAndShowInstallDialog("600")[1];
        // Showing the install dialog already requested every required permission.
        assertEquals(Arrays.asList(PermissionChecker.requiredPermissions),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Denied for good: installing shows the denied dialog, in the player's language.
        Locale.setDefault(Locale.CHINA);
        install.performClick();
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("权限请求", shadowOf(denied).getTitle());
        String message = shadowOf(denied).getMessage().toString();
        // Checks the message, in the Chinese strings, holds three expected parts joined by exactly
        // two full-width commas.
        assertTrue(message, message.contains("联系人") && message.contains("手机") && message.contains("外部存储"));
        assertEquals(2, message.split("，").length - 1);
        shadowOf(app()).clearNextStartedActivities();
        // The positive button opens the app details settings for the game's package.
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.example.game"), settings.getData());
        denied.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button ends the held pay with result 2.
        assertEquals(Arrays.asList("pay 2"), game.results);

        // With a reason to show for one, only that one is asked again; once granted, none.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        // Returns false while any permission is missing, and asks again just for the one marked to
        // show a rationale.
        assertFalse(PermissionChecker.checkAndRequestPermissions(activity));
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(app()).grantPermissions(PermissionChecker.requiredPermissions);
        // With every permission granted it returns true.
        assertTrue(PermissionChecker.checkAndRequestPermissions(activity));
    }

    @Test
    public void stringsFollowTheSystemLanguage() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("安装", VivoValues.getString("vivo_service_plugin_install_sure"));
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("Install", VivoValues.getString("vivo_service_plugin_install_sure"));
        Locale.setDefault(Locale.FRENCH);
        // A language with no strings of its own gets the English text.
        assertEquals("Install", VivoValues.getString("vivo_service_plugin_install_sure"));
        // An unknown key gives an empty string, not null.
        assertEquals("", VivoValues.getString("vivo_no_such_key"));
        // While the SDK works, its loading text asks the player to wait.
        Locale.setDefault(new Locale("th"));
        // Thai and Hindi have texts of their own for the loading message.
        assertEquals("กำลังดำเนินการ โปรดรอสักครู่…", VivoValues.getString("vivo_common_loading_text"));
        Locale.setDefault(new Locale("hi"));
        assertEquals("प्रोसेस हो रहा है, कृपया प्रतीक्षा करें…", VivoValues.getString("vivo_common_loading_text"));
    }
}
