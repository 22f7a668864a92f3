/*
 * Tests the FrigoUpdate plugin against a local HTTP server that serves 300 000 seeded random bytes
 * as an APK, with calls and replies going through Host's page-side bridge. They check the reported
 * version, that install streams progress events ending at 100 and opens the package installer on a
 * FileProvider content URI with read access, and that a non-HTTP address, a wrong digest and an
 * HTTP error are refused with French messages. Without install permission, install opens the
 * unknown-sources settings screen, and on resume it fires either installer or permissionDenied
 * listener events. @After stops the server, which each test creates anew.
 */
package fr.dranovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FrigoUpdatePluginTest {

    /**
     * Filled from Random(7), so the content and its digest are the same on every run; the test
     * expects this size to produce more than one progress event.
     */
    private final byte[] apk = new byte[300_000];
    private HttpServer server;
    private String site;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        new Random(7).nextBytes(apk);
        // Port 0 lets the system choose a free port, and site is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /frigo.apk has a handler; HttpServer answers 404 for any other path, which
        // refusesAnHttpError relies on.
        server.createContext("/frigo.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each test has a new data folder, but FileProvider keeps the roots of the first.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it can only be reached through reflection.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The controller is kept so that asksForThePermissionThenInstallsOnResume can pause and
        // resume the activity.
        controller = Host.start();
        activity = controller.get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String sha256() throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte (0x0a gives "0a"), so the result has 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private JSONObject install(String url, String sha) throws Exception {
        // With org.json, putting a null sha removes the key, so install(url, null) sends no sha256
        // option at all.
        String options = new JSONObject().put("url", url).put("sha256", sha).toString();
        return Host.answer(activity, Host.call(activity, "FrigoUpdate", "install", options));
    }

    private String listen(String event) throws Exception {
        // The returned callback id collects every event of that name; the name is pasted into the
        // JSON unquoted-escaped, so it must contain no quotes.
        return Host.call(activity, "FrigoUpdate", "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    private void canInstall(boolean allowed) {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    @Test
    public void infoReportsTheManifestVersion() throws Exception {
        JSONObject info = Host.answer(activity, Host.call(activity, "FrigoUpdate", "info", "{}")).getJSONObject("data");
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
    }

    @Test
    public void downloadsWithProgressThenOpensTheInstaller() throws Exception {
        canInstall(true);
        String progress = listen("progress");

        // The digest is passed in upper case, so the plugin must compare it without regard to
        // case.
        assertEquals("installer", install(site + "/frigo.apk", sha256().toUpperCase()).getJSONObject("data").getString("status"));

        // install has already answered, so the whole progress series is expected to be on the
        // page; the last step must be 100.
        List<JSONObject> steps = Host.answers(activity, progress, 1);
        assertTrue(steps.size() > 1);
        assertEquals(100, steps.get(steps.size() - 1).getJSONObject("data").getInt("percent"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer can read the private download only through this content URI together with
        // the read grant.
        assertTrue(installer.getDataString().startsWith("content://fr.dranovik.app.fileprovider/"));
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void refusesWhatItCannotTrust() throws Exception {
        // A file: address is refused before anything is downloaded.
        assertEquals("Adresse de téléchargement invalide.", install("file:///sdcard/frigo.apk", null).getJSONObject("error").getString("message"));
        // The expected digest is altered in its first byte, so the downloaded file must fail the
        // check.
        JSONObject damaged = install(site + "/frigo.apk", "00" + sha256().substring(2));
        assertFalse(damaged.getBoolean("success"));
        assertEquals("Le fichier téléchargé est abîmé. Réessayez.", damaged.getJSONObject("error").getString("message"));
    }

    @Test
    public void refusesAnHttpError() throws Exception {
        assertEquals("Le site n'a pas envoyé la mise à jour (erreur 404).",
            install(site + "/absent.apk", null).getJSONObject("error").getString("message"));
    }

    @Test
    public void asksForThePermissionThenInstallsOnResume() throws Exception {
        // With permission refused, install answers "permission" and opens the settings screen for
        // this package instead of the installer.
        canInstall(false);
        String installer = listen("installer");
        String denied = listen("permissionDenied");

        assertEquals("permission", install(site + "/frigo.apk", sha256()).getJSONObject("data").getString("status"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:fr.dranovik.app", settings.getDataString());

        canInstall(true);
        // Pause then resume stands for coming back from settings; now that installs are allowed,
        // exactly one installer event and an ACTION_VIEW launch are expected.
        controller.pause().resume();
        assertEquals(1, Host.answers(activity, installer, 1).size());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // Second round with no digest: permission is still refused at resume, so one
        // permissionDenied event must follow.
        canInstall(false);
        assertEquals("permission", install(site + "/frigo.apk", null).getJSONObject("data").getString("status"));
        controller.pause().resume();
        assertEquals(1, Host.answers(activity, denied, 1).size());
    }
}
