/*
 * Checks MainActivity under Robolectric with Host's shadows. The bridge must register all four
 * plugins and load the site. The remember-login cookie must come back on a later launch after the
 * store is wiped, and be forgotten once the site has replaced it. WebView downloads must go to
 * DownloadManager with the page's cookie and user agent, while a non-HTTP address is refused with
 * a toast.
 */
package fr.dranovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE = "https://mute-glade.example/";
    /**
     * Gives each test cookie a far expiry, so it is kept as a persistent cookie rather than a
     * session cookie.
     */
    private static final String FAR = "; Expires=Fri, 01 Jan 2100 00:00:00 GMT";

    @Before
    public void newCookieStore() {
        // Host.Cookies keeps its store in a static field and creates it only when it is null, so
        // this reset gives each test an empty store.
        Host.Cookies.store = null;
    }

    @Test
    public void startsTheBridgeWithItsPluginsOnTheSite() {
        Bridge bridge = Host.start().get().getBridge();

        // The plugin name is the assertion message, so a failure names the missing plugin.
        for (String plugin : new String[] {"FicheroPrinter", "FrigoSpeech", "FrigoListen", "FrigoUpdate"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        assertEquals(SITE, shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void keepsTheLoginBetweenLaunches() {
        CookieManager cookies = CookieManager.getInstance();
        MainActivity first = Host.start().get();
        cookies.setCookie(SITE, "remember_web_59ba=42%7Cabc" + FAR);
        cookies.setCookie(SITE, "XSRF-TOKEN=t1" + FAR);
        WebView page = first.getBridge().getWebView();
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand; by this point
        // the login cookie is expected to be saved.
        shadowOf(page).getWebViewClient().onPageFinished(page, SITE);

        cookies.removeAllCookies(null); // the WebView lost it
        // A new launch on the wiped store is expected to restore the saved login cookie.
        Host.start();
        assertTrue(cookies.getCookie(SITE).contains("remember_web_59ba=42%7Cabc"));
    }

    @Test
    public void forgetsTheLoginWhenTheSiteNoLongerSendsIt() {
        CookieManager cookies = CookieManager.getInstance();
        ActivityController<MainActivity> first = Host.start();
        cookies.setCookie(SITE, "remember_web_59ba=42%7Cabc" + FAR);
        // Pause and resume with the login cookie present; after that, the only cookie left is one
        // named with the bare prefix and nothing after it.
        first.pause().resume();
        cookies.removeAllCookies(null);
        cookies.setCookie(SITE, "remember_web_=nameless" + FAR);
        first.pause().stop();

        cookies.removeAllCookies(null);
        Host.start();
        // The saved login must be forgotten, so after the wipe and relaunch the site has no cookie
        // at all.
        assertNull(cookies.getCookie(SITE));
    }

    @Test
    public void handsTheDownloadToTheDownloadManagerWithTheSession() {
        MainActivity activity = Host.start().get();
        DownloadListener page = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        CookieManager.getInstance().setCookie(SITE, "session=s1");

        // Arguments are URL, user agent, Content-Disposition, MIME type and length; the file name
        // is taken from the quoted filename.
        page.onDownloadStart(SITE + "export", "Frigo/1.0", "attachment; filename=\"liste.pdf\"", "application/pdf", 10);

        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=s1")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Frigo/1.0")));
        assertEquals("application/pdf", request.getMimeType());
        assertEquals("liste.pdf", request.getTitle());
        // The file goes to the public Downloads folder under the name taken from
        // Content-Disposition.
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/liste.pdf"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("« liste.pdf »"));

        // An ftp address must not be queued: the request count stays at 1 and a failure toast is
        // shown.
        page.onDownloadStart("ftp://mute-glade.example/liste.pdf", "Frigo/1.0", null, "application/pdf", 10);
        assertEquals(1, downloads.getRequestCount());
        assertEquals("Le téléchargement n'a pas pu démarrer.", ShadowToast.getTextOfLatestToast());
    }
}
