/*
 * Downloads an APK over http(s) on a background thread into the app cache, can check its SHA-256,
 * then opens the system package installer through a FileProvider URI. install resolves with status
 * "installer" when installing is already allowed, or "permission" after opening the settings
 * screen. In the "permission" case the file waits in pending until handleOnResume either launches
 * the installer or emits "permissionDenied". The downloading flag makes a second install call fail
 * while a download runs, and "progress" events report whole percentages as bytes arrive.
 */
package fr.dranovik.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Mise à jour intégrée à l'app (télécharger l'APK et ouvrir l'installation)
 *
 * JavaScript :
 *   const { FrigoUpdate } = window.Capacitor.Plugins;
 *   const infos = await FrigoUpdate.info();        // { versionCode, versionName, canInstall }
 *   const res   = await FrigoUpdate.install({ url, sha256? });
 *   FrigoUpdate.addListener('progress', d => console.log(d.percent));
 *   FrigoUpdate.addListener('installer', ...), ('permissionDenied', ...)
 *
 * Sécurité : seule une adresse http(s) est acceptée, et (si fournie) on vérifie
 * l'empreinte SHA-256 du fichier avant d'ouvrir l'installateur.
 *
 * Permissions requises dans AndroidManifest.xml :
 *   <uses-permission android:name="android.permission.REQUEST_INSTALL_PACKAGES" />
 * et un <provider> FileProvider.
 */
@CapacitorPlugin(name = "FrigoUpdate")
public class FrigoUpdatePlugin extends Plugin {

    /**
     * MIME type that lets the installer intent recognise the shared file as an Android package.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /** APK téléchargé qu'on attend d'installer après que l'utilisateur autorise. */
    private File pending;

    /** Empêche deux téléchargements en même temps. */
    private volatile boolean downloading = false;

    // ─────────────────────────────────────────────────────────────────────────
    // Informations sur l'app installée
    // ─────────────────────────────────────────────────────────────────────────
    @PluginMethod
    public void info(PluginCall call) {
        JSObject res = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            long versionCode;
            // getLongVersionCode only exists from API 28 (P); older systems expose only the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = pi.getLongVersionCode();
            } else {
                versionCode = pi.versionCode;
            }
            res.put("versionCode", versionCode);
            res.put("versionName", pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, versionCode is 0 and versionName is left out of the
            // result.
            res.put("versionCode", 0);
        }
        // canInstall is reported as well, so the page can know before downloading whether Android
        // will first ask for the "unknown sources" permission.
        res.put("canInstall", canInstall());
        call.resolve(res);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Téléchargement puis installation
    // ─────────────────────────────────────────────────────────────────────────
    @PluginMethod
    public void install(PluginCall call) {
        final String url = call.getString("url");
        final String expectedSha = call.getString("sha256");

        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
            call.reject("Adresse de téléchargement invalide.");
            return;
        }
        if (downloading) {
            call.reject("Téléchargement déjà en cours.");
            return;
        }
        // The flag is set here and cleared in the worker thread's finally block, whether the
        // download returns or throws.
        downloading = true;

        // Network I/O cannot run on the main thread, so the download happens on a new thread.
        new Thread(() -> {
            try {
                File apk = download(url, expectedSha);
                // Starting activities and resolving the call are done on the UI thread once the
                // file is complete.
                getActivity().runOnUiThread(() -> {
                    JSObject r = new JSObject();
                    if (canInstall()) {
                        launchInstaller(apk);
                        r.put("status", "installer");
                    } else {
                        // Android demande d'abord l'autorisation « sources inconnues » :
                        // on la demande puis on installera au retour (onResume).
                        pending = apk;
                        askPermission();
                        r.put("status", "permission");
                    }
                    call.resolve(r);
                });
            } catch (Exception e) {
                // The exception message becomes the rejection text, so the French messages thrown
                // in download reach JavaScript unchanged.
                call.reject(e.getMessage() != null ? e.getMessage() : "Le téléchargement a échoué.");
            } finally {
                downloading = false;
            }
        }).start();
    }

    /** Au retour sur l'app, on installe l'APK si l'autorisation vient d'être donnée. */
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        if (pending == null) return;
        File apk = pending;
        // pending is cleared before anything is launched, so a later resume does not open the
        // installer a second time for the same file.
        pending = null;
        if (canInstall()) {
            launchInstaller(apk);
            notifyListeners("installer", new JSObject());
        } else {
            notifyListeners("permissionDenied", new JSObject());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Installation
    // ─────────────────────────────────────────────────────────────────────────
    private boolean canInstall() {
        // Before Android O (API 26) there is no per-app install permission, so this is true there;
        // from O on it depends on the user's setting for this app.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getContext().getPackageManager().canRequestPackageInstalls();
    }

    /** Ouvre l'écran Android où l'utilisateur autorise l'installation depuis l'app. */
    private void askPermission() {
        Intent i = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getContext().getPackageName())
        );
        getActivity().startActivity(i);
    }

    private void launchInstaller(File apk) {
        // The authority must match the provider declared in the manifest, built as package name +
        // ".fileprovider".
        Uri uri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            apk
        );
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, APK_TYPE);
        // The read grant lets the installer open a file that lives in this app's private cache.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(i);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Téléchargement (avec progression + vérification SHA-256)
    // ─────────────────────────────────────────────────────────────────────────
    private File download(String urlStr, String expectedSha) throws Exception {
        // On garde le téléchargement dans le cache de l'app, que FileProvider partage.
        File dir = new File(getContext().getCacheDir(), "mises-a-jour");
        // mkdirs failing while the folder still does not exist is treated as lack of space.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new Exception("Pas de place pour la mise à jour sur le téléphone.");
        }
        // The same file name is used each time, so every download overwrites the previous APK.
        File apk = new File(dir, "frigo.apk");

        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        try {
            int code = conn.getResponseCode();
            // Any final status other than 200, including one reached after a redirect, aborts with
            // the code in the message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("Le site n'a pas envoyé la mise à jour (erreur " + code + ").");
            }
            // When the length is unknown (-1) or zero, no progress events are sent.
            long total = conn.getContentLengthLong(); // -1 si inconnu
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            int lastPercent = -1;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[65536];
                long done = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // done*100 is computed in long to avoid overflow: 3,276,800 of 13,107,200
                        // bytes gives 25. An event is sent only when the percentage changes.
                        int percent = (int) ((done * 100) / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            JSObject p = new JSObject();
                            p.put("percent", percent);
                            notifyListeners("progress", p);
                        }
                    }
                }
            }

            // Vérification d'intégrité (si une empreinte a été fournie).
            if (expectedSha != null && !expectedSha.isEmpty()) {
                // hex produces lowercase, and equalsIgnoreCase lets the expected hash be given in
                // uppercase too.
                String actual = hex(digest.digest());
                if (!expectedSha.equalsIgnoreCase(actual)) {
                    // The mismatching file is deleted so it is never handed to the installer.
                    apk.delete();
                    throw new Exception("Le fichier téléchargé est abîmé. Réessayez.");
                }
            }
            return apk;
        } finally {
            // The connection is released in every case, including on a bad status or a hash
            // mismatch.
            conn.disconnect();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // %02x on a byte prints it as unsigned, two digits with a leading zero: -1 gives "ff", 10
        // gives "0a".
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
