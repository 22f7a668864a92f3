package fr.dranovik.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric as the phone (test set-up, not app code): the WebView provider's pieces that
 * Capacitor asks for, and the page's side of Capacitor's bridge.
 */
final class Host {

    /** How the bridge hands the page an answer: `window.Capacitor.fromNative({...})`. */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private Host() {}

    /** Starts the app as the launcher does, on a phone whose WebView is recent enough for Capacitor. */
    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** What the page does for `Capacitor.Plugins[plugin][method](options)`; returns the callback id. */
    static String call(MainActivity activity, String plugin, String method, String options) throws Exception {
        String callbackId = plugin + "." + method + "." + System.nanoTime();
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
            .put("type", "message").put("callbackId", callbackId).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** The answers that reached the page for a callback, in order, waiting up to 10 s for `count` of them. */
    static List<JSONObject> answers(MainActivity activity, String callbackId, int count) throws Exception {
        Page page = Shadow.extract(activity.getBridge().getWebView());
        List<JSONObject> found = new ArrayList<>();
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            found.clear();
            for (String script : page.scripts) {
                if (!script.startsWith(FROM_NATIVE)) continue;
                JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) found.add(answer);
            }
            if (found.size() >= count || System.currentTimeMillis() > end) return found;
            Thread.sleep(20);
        }
    }

    static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
        List<JSONObject> found = answers(activity, callbackId, 1);
        if (found.isEmpty()) throw new AssertionError("no answer for " + callbackId);
        return found.get(0);
    }

    /** The WebView: keeps every script that the bridge evaluates, and reports its pages loaded whole. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /** Robolectric has no WebView provider: Capacitor's Bridge gets a controller that takes its client. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** The phone's cookie store also honours Max-Age, which Robolectric's drops at removeSessionCookies(). */
    @Implements(CookieManager.class)
    public static class Cookies extends ShadowCookieManager {
        private static final Pattern MAX_AGE = Pattern.compile("Max-Age=(\\d+)", Pattern.CASE_INSENSITIVE);
        static CookieManager store;

        @Implementation
        protected static CookieManager getInstance() {
            if (store == null) {
                store = new RoboCookieManager() {
                    @Override
                    public void setCookie(String url, String value) {
                        Matcher maxAge = MAX_AGE.matcher(value);
                        if (maxAge.find() && !value.toLowerCase(Locale.ROOT).contains("expires=")) {
                            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                            format.setTimeZone(TimeZone.getTimeZone("GMT"));
                            value += "; Expires=" + format.format(new Date(System.currentTimeMillis() + 1000 * Long.parseLong(maxAge.group(1))));
                        }
                        super.setCookie(url, value);
                    }
                };
            }
            return store;
        }
    }
}
