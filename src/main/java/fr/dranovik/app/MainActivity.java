package fr.dranovik.app;

import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.WebViewListener;

/**
 * Activité principale de Fiche Frigo.
 *
 * - Enregistre les plugins maison, dont l'imprimante Fichero.
 * - GARDE LA CONNEXION ENTRE LES LANCEMENTS.
 *
 * On ne recopie pas à la main tous les cookies du site : on ne range que le
 * cookie « souvenir de moi » (remember_web_…), et on le remet en place au
 * lancement suivant s'il a disparu.
 */
public class MainActivity extends BridgeActivity {

    /** Cookie « souvenir de moi » : lequel et comment. */
    private static final String PREFS            = "connexion";
    private static final String KEY_REMEMBER     = "cookie_souvenir";
    private static final String REMEMBER_PREFIX  = "remember_web_";
    private static final long   REMEMBER_MAX_AGE = 60L * 60 * 24 * 400; // 400 jours

    /** L'adresse du site, pour savoir où ranger les cookies. */
    private String siteUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On lit l'adresse du site AVANT de toucher aux cookies :
        // c'est à cette adresse qu'on doit les ranger.
        siteUrl = siteUrl();

        // On rallume le cookie « souvenir de moi » avant que la page ne se charge :
        // c'est lui qui décide si l'on retrouve la session au lancement.
        restoreRememberCookie();

        // Enregistrer les plugins AVANT super.onCreate (obligatoire)
        registerPlugin(FicheroPrinterPlugin.class);

        // Parole + micro.
        registerPlugin(FrigoSpeechPlugin.class);
        registerPlugin(FrigoListenPlugin.class);

        // Mise à jour de l'app intégrée.
        registerPlugin(FrigoUpdatePlugin.class);

        super.onCreate(savedInstanceState);

        // La WebView ne télécharge pas un fichier toute seule : on confie le
        // téléchargement au téléphone, avec la session, et on prévient l'utilisateur.
        bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, length) ->
            download(url, userAgent, contentDisposition, mimetype)
        );

        // On range le cookie « souvenir de moi » dès qu'une page a fini de charger.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                saveRememberCookie();
            }
        });
    }

    @Override
    public void onPause() {
        saveRememberCookie();
        super.onPause();
    }

    @Override
    public void onStop() {
        saveRememberCookie();
        super.onStop();
    }

    /**
     * Télécharge un fichier demandé par la page.
     *
     * On s'en remet au DownloadManager du téléphone, qui télécharge en arrière-plan ;
     * on lui passe la session (le cookie), sans quoi le site nous renverrait à la
     * porte.
     */
    private void download(String url, String userAgent, String contentDisposition, String mimetype) {
        try {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            // La session du site : sans elle, le téléchargement tomberait sur une page de connexion.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.addRequestHeader("User-Agent", userAgent);
            if (mimetype != null) request.setMimeType(mimetype);

            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);

            Toast.makeText(
                this,
                "Téléchargement de « " + fileName + " »… Touchez la notification quand il est fini.",
                Toast.LENGTH_LONG
            ).show();
        } catch (Exception e) {
            Toast.makeText(this, "Le téléchargement n'a pas pu démarrer.", Toast.LENGTH_LONG).show();
        }
    }

    /** « https://mute-glade.example/api/liste.php » ⇒ « https://mute-glade.example/ » */
    private String siteUrl() {
        String server = CapConfig.loadDefault(this).getServerUrl();
        if (server == null) return null;
        Uri uri = Uri.parse(server);
        return uri.getScheme() + "://" + uri.getAuthority() + "/";
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** Range le cookie « souvenir de moi », tel qu'il circule, ou l'efface. */
    private void saveRememberCookie() {
        if (siteUrl == null) return;
        CookieManager cookies = CookieManager.getInstance();
        cookies.flush();
        String current = cookies.getCookie(siteUrl);
        if (current == null || current.trim().isEmpty()) return;

        // On ne range que le cookie « souvenir de moi ».
        String entry = findRememberCookie(current);
        if (entry != null) {
            prefs().edit().putString(KEY_REMEMBER, entry).commit();
        } else {
            // Plus de « souvenir de moi » côté site : on l'oublie aussi.
            prefs().edit().remove(KEY_REMEMBER).commit();
        }
    }

    /**
     * Rallume le cookie « souvenir de moi » s'il n'est plus dans la WebView.
     */
    private void restoreRememberCookie() {
        if (siteUrl == null) return;
        String remember = prefs().getString(KEY_REMEMBER, null);
        if (remember == null) return;

        CookieManager cookies = CookieManager.getInstance();
        String current = cookies.getCookie(siteUrl);
        if (current != null) {
            if (findRememberCookie(current) != null) return; // il est déjà là
        }

        // On redonne au cookie une expiration neuve.
        String secure = siteUrl.startsWith("https") ? "; Secure" : "";
        cookies.setCookie(
            siteUrl,
            remember
                + "; Path=/; Max-Age=" + REMEMBER_MAX_AGE
                + "; HttpOnly; SameSite=Lax" + secure
        );
        cookies.flush();
    }

    /** Le « remember_web_… » dans la liste des cookies, ou null si absent. */
    private static String findRememberCookie(String header) {
        for (String part : header.split(";")) {
            String entry = part.trim();
            if (entry.startsWith(REMEMBER_PREFIX) && entry.indexOf('=') > REMEMBER_PREFIX.length()) {
                return entry;
            }
        }
        return null;
    }
}
