package ir.norlalio.truck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The start, appInfo, links, bars and the WebView client's error screen. */
public class ScreenTest extends OnPhone {

    @Test
    public void startsFromTheManifestAndAnswersAppInfo() throws Exception {
        assertTrue(phone.controller.get() instanceof MainActivity);
        assertNotNull(phone.bridgeActivity().getBridge().getPlugin("TruckApp"));
        assertEquals("http://127.0.0.1:8787", shadowOf(phone.webView()).getLastLoadedUrl());
        assertFalse(phone.webView().getSettings().supportZoom());
        JSObject first = phone.call("appInfo", "{}");
        assertEquals(12, first.getInt("versionCode"));
        assertEquals("1.2.0", first.getString("versionName"));
        assertTrue(first.getBool("checkUpdate"));
        assertFalse(phone.call("appInfo", "{}").getBool("checkUpdate"));
        assertEquals("ir.norlalio.truck:drawable/ic_stat_notify",
            phone.app.getResources().getResourceName(R.drawable.ic_stat_notify));
        assertEquals("app_name", phone.app.getResources().getResourceEntryName(R.string.app_name));
        assertEquals("AppTheme.NoActionBar",
            phone.app.getResources().getResourceEntryName(R.style.AppTheme_NoActionBar));
    }

    @Test
    public void linksAndDownloadsOpenInTheBrowser() throws Exception {
        phone.call("openExternal", "{\"url\":\"https://app.norlalio.ir/help\"}");
        Intent link = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://app.norlalio.ir/help", link.getDataString());
        assertEquals("no url", phone.call("openExternal", "{}").getString("message"));
        shadowOf(phone.webView()).getDownloadListener()
            .onDownloadStart("https://app.norlalio.ir/r.pdf", "", "", "application/pdf", 10);
        assertEquals("https://app.norlalio.ir/r.pdf", shadowOf(phone.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void barColourIsPaintedSavedAndRestoredOnTheNextStart() throws Exception {
        assertEquals("bad color", phone.call("setBars", "{\"color\":\"not-a-colour\"}").getString("message"));
        phone.call("setBars", "{\"color\":\"#1e3a5f\",\"dark\":true}");
        assertEquals(Color.parseColor("#1e3a5f"), background());
        phone.stop();
        phone = new Phone();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Color.parseColor("#1e3a5f"), background());
    }

    private int background() {
        return ((ColorDrawable) phone.controller.get().getWindow().getDecorView().getBackground()).getColor();
    }

    /** A WebView that keeps every script and URL it is given. */
    private static final class Page extends WebView {
        final List<String> scripts = new ArrayList<>();
        final List<String> loaded = new ArrayList<>();

        Page(android.content.Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }

        @Override
        public void loadUrl(String url) {
            loaded.add(url);
        }
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private WebViewClient client() {
        return shadowOf(phone.webView()).getWebViewClient();
    }

    private String errorScreen() {
        Page page = new Page(phone.controller.get());
        client().onPageFinished(page, phone.bridgeActivity().getBridge().getErrorUrl());
        return String.join("\n", page.scripts);
    }

    @Test
    public void loadErrorsShowTheirReasonOnTheErrorScreen() {
        Page page = new Page(phone.controller.get());
        String server = "http://127.0.0.1:8787/";
        client().onReceivedHttpError(page, mainFrame(server), new WebResourceResponse(
            "text/html", "utf-8", 404, "Not Found", Map.of(), new ByteArrayInputStream(new byte[0])));
        assertTrue(page.loaded.isEmpty());
        assertFalse(errorScreen().contains("HTTP"));
        client().onReceivedHttpError(page, mainFrame(server), new WebResourceResponse(
            "text/html", "utf-8", 503, "Unavailable", Map.of(), new ByteArrayInputStream(new byte[0])));
        assertEquals(phone.bridgeActivity().getBridge().getErrorUrl(), page.loaded.get(0));
        String screen = errorScreen();
        assertTrue(screen.contains("HTTP 503"));
        assertTrue(screen.contains("Android " + android.os.Build.VERSION.RELEASE + " · WebView 120.0.6099.230"));
        assertTrue(screen.contains("data-theme','light'"));

        client().onReceivedError(page, mainFrame(server), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertTrue(errorScreen().contains("آدرس سرور پیدا نشد (DNS) [-2 net::ERR_NAME_NOT_RESOLVED]"));
    }

    private static SslError ssl(int error, String url) {
        return new SslError(error, (SslCertificate) null, url);
    }

    @Test
    public void certificateErrorsOfTheServerAndPaymentHostsShowTheErrorScreen() {
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        Page page = new Page(phone.controller.get());
        client().onReceivedSslError(page, handler, ssl(SslError.SSL_UNTRUSTED, "https://evil.example/"));
        assertTrue(cancelled[0]);
        assertTrue(page.loaded.isEmpty());
        client().onReceivedSslError(page, handler, ssl(SslError.SSL_EXPIRED, "https://pay.shaparak.ir/x"));
        assertEquals(phone.bridgeActivity().getBridge().getErrorUrl(), page.loaded.get(0));
        assertTrue(errorScreen().contains("[SSL 1 pay.shaparak.ir]"));
        client().onReceivedSslError(page, handler, ssl(SslError.SSL_UNTRUSTED, "http://127.0.0.1:8787/"));
        assertTrue(errorScreen().contains("[SSL 3 127.0.0.1]"));
    }

    @Test
    public void retryReloadsTheServerAndTheHelperIsInjectedAfterEachPage() {
        phone.webView().loadUrl("about:blank");
        assertTrue(client().shouldOverrideUrlLoading(phone.webView(), mainFrame("truckapp://retry")));
        assertEquals("http://127.0.0.1:8787", shadowOf(phone.webView()).getLastLoadedUrl());
        Page page = new Page(phone.controller.get());
        client().onPageFinished(page, "http://127.0.0.1:8787/home");
        assertEquals(1, page.scripts.size());
        assertTrue(page.scripts.get(0).contains("user-scalable=no"));
    }
}
