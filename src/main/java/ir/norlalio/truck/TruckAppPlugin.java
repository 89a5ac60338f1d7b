package ir.norlalio.truck;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The app-side plugin: phone features the web app uses through the bridge.
 *
 *  • method TruckApp.appInfo() → { versionCode, versionName, checkUpdate }
 *  • method TruckApp.openExternal({url}) → opens a link in the device's browser
 *  • method TruckApp.credList({role}) → { phones }
 *  • method TruckApp.credGet({role,phone}) → { password }
 *  • method TruckApp.credStatus({role,phone,password}) → { status }
 *  • method TruckApp.credSave({role,phone,password}) → saves a login
 *  • method TruckApp.credDecline({role,phone}) → remembers "don't ask again"
 *  • method TruckApp.credRemove({role,phone}) → deletes one saved login
 *
 * It also handles SMS code consent, local notifications, bar colours and a
 * chosen storage folder for backups.
 */
@CapacitorPlugin(
    name = "TruckApp",
    permissions = {
        // POST_NOTIFICATIONS only exists on Android 13+; older releases grant
        // notifications implicitly, so no entry is needed there.
        @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"}),
    }
)
public class TruckAppPlugin extends Plugin {

    // Global screen-setting scripts for web pages loaded from the server.
    private String helperScript;

    // One update check per plugin instance, reported through appInfo()'s
    // checkUpdate flag.
    private boolean updateChecked = false;

    // Last painted bar colour. It is re-applied on resume and configuration
    // change so the colour survives lifecycle transitions.
    private Integer barColor = null;
    private boolean barDark = false;

    // Text of the most recent network/SSL/HTTP WebView error, shown on the
    // error screen together with the device details.
    private String lastError = null;

    // Preferences for bar colours and the saved storage folder.
    private static final String PREFS = "truckapp";

    // Storage for the notification device registration.
    private NotifyStore notifyStore() {
        return new NotifyStore(getContext());
    }

    // One-shot guard for the latest SMS-consent request. A late receiver from an
    // older/timed-out request must not be able to resolve a new operation.
    private PluginCall smsCall;
    private BroadcastReceiver smsReceiver;

    @Override
    public void load() {
        WebView webView = getBridge().getWebView();
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Let the painted window background show through instead of the
        // WebView's default white surface.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Web downloads are handed to the device's browser.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (url == null) return;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                openInBrowser(url);
            }
        });
        getBridge().setWebViewClient(new AppWebViewClient(getBridge()));
        // Restore the last bar colour and paint it shortly after start.
        SharedPreferences prefs = prefs();
        barDark = prefs.getBoolean("dark", false);
        if (prefs.contains("color")) {
            barColor = prefs.getInt("color", 0);
        }
        applyBarsSoon();
    }

    /**
     * truckapp:// links are handled here (truckapp://retry reloads the
     * server); http and https load in the WebView; other schemes are left to
     * the bridge's default handling.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String scheme = url.getScheme();
        if ("truckapp".equals(scheme)) {
            if ("retry".equals(url.getHost()) && getBridge().getServerUrl() != null) {
                getBridge().getWebView().loadUrl(getBridge().getServerUrl());
            }
            return true;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return false;
        }
        return null;
    }

    // Hosts, besides the app's own server, whose certificate problems are
    // reported on the error screen: the site itself and the payment gateways,
    // matched with any subdomain.
    private static boolean isPaymentHost(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        // The host is compared in lower case, and ".domain" suffix matching means
        // "pay.shaparak.ir" counts but "evilshaparak.ir" does not.
        return h.equals("norlalio.ir") || h.endsWith(".norlalio.ir") || h.equals("shaparak.ir")
            || h.endsWith(".shaparak.ir") || h.equals("zarinpal.com") || h.endsWith(".zarinpal.com");
    }

    /** The plain-Persian reason a network error occurred. */
    private static String describeNetError(int code) {
        switch (code) {
            case WebViewClient.ERROR_HOST_LOOKUP:
                return "آدرس سرور پیدا نشد (DNS)";
            case WebViewClient.ERROR_CONNECT:
                return "اتصال به سرور برقرار نشد";
            case WebViewClient.ERROR_TIMEOUT:
                return "سرور در زمان مقرر جواب نداد";
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                return "اتصال امن (HTTPS) برقرار نشد";
            case WebViewClient.ERROR_IO:
                return "ارتباط با سرور قطع شد";
            default:
                return "خطای اتصال";
        }
    }

    /** The plain-Persian reason a certificate was refused. */
    private static String describeSslError(int primary) {
        switch (primary) {
            case SslError.SSL_EXPIRED:
                return "گواهی امنیت سرور منقضی شده است";
            case SslError.SSL_IDMISMATCH:
                return "گواهی امنیت با آدرس سرور نمی\u200cخواند";
            case SslError.SSL_UNTRUSTED:
                return "گواهی امنیت سرور در این گوشی شناخته نشد";
            case SslError.SSL_NOTYETVALID:
            case SslError.SSL_DATE_INVALID:
                return "تاریخ و ساعت گوشی را بررسی کنید";
            default:
                return "گواهی امنیت سرور قبول نشد";
        }
    }

    /**
     * A one-line description of what rendered the page: Android, WebView and
     * app versions. The error screen shows it to the user.
     */
    private String deviceInfo() {
        String webView = "?";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageInfo wv = WebView.getCurrentWebViewPackage();
            if (wv != null && wv.versionName != null) webView = wv.versionName;
        }
        String app = "";
        try {
            app = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        return "Android " + Build.VERSION.RELEASE + " · WebView " + webView
            + " · برنامه " + app;
    }

    /**
     * True when the page is served from the app's own local host (such as the
     * error screen) rather than from the server; decided by host.
     */
    private boolean isLocalPage(String url) {
        if (url == null) return false;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        // Excludes the case where the bridge's local host is the server host itself, so a page
        // loaded from the server never counts as local.
        return host.equalsIgnoreCase(getBridge().getHost())
            && !host.equalsIgnoreCase(serverHost());
    }

    /** The app's own server host, to recognise a successful load back to the server. */
    String serverHost() {
        String url = getBridge().getServerUrl();
        if (url == null) return "";
        // String.valueOf turns a URL without a host into the text "null", so an empty result means
        // only that no server URL is set.
        return String.valueOf(Uri.parse(url).getHost());
    }

    /** Global screen-setting helper for server pages, not page-specific behaviour. */
    private String helper() {
        if (helperScript == null) {
            try (InputStream in = getContext().getAssets().open("truckapp/helper.js")) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                helperScript = buf.toString(StandardCharsets.UTF_8.name());
            } catch (IOException e) {
                // A missing asset is not cached, so the next page load tries to read it again.
                return null;
            }
        }
        return helperScript;
    }

    // app version for the silent update check
    @PluginMethod
    public void appInfo(PluginCall call) {
        JSObject ret = new JSObject();
        long code = 0;
        String name = "";
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // getLongVersionCode exists only from Android 9; older releases use the int
            // versionCode field.
            code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            name = pi.versionName;
        } catch (Exception ignored) {}
        ret.put("versionCode", code);
        ret.put("versionName", name);
        // The check is requested only on the first call.
        ret.put("checkUpdate", !updateChecked);
        updateChecked = true;
        call.resolve(ret);
    }

    // Opens a link in the device's browser instead of the app's WebView.
    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("no url");
            return;
        }
        openInBrowser(url);
        call.resolve();
    }

    private void openInBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // If no browser is available, there is nothing safe to fall back to.
        }
    }

    // Paint the window behind the system bars in the web app's colour and pick
    // light or dark bar icons. Android status/navigation bars are separate
    // surfaces from the WebView, so the colour has to be painted here. The
    // choice is saved for the next start.
    @PluginMethod
    public void setBars(PluginCall call) {
        String color = call.getString("color", "");
        final Integer parsed;
        try {
            // parseColor accepts "#RRGGBB" or "#AARRGGBB" and certain colour names. An empty or
            // malformed value is rejected before any state or preference changes.
            parsed = Color.parseColor(color.trim());
        } catch (Exception e) {
            call.reject("bad color");
            return;
        }
        barColor = parsed;
        barDark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        prefs().edit().putInt("color", parsed).putBoolean("dark", barDark).apply();
        getBridge().executeOnMainThread(() -> {
            applyBars();
            call.resolve();
        });
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        super.handleOnConfigurationChanged(newConfig);
        applyBarsSoon();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        applyBarsSoon();
    }

    /** Re-apply shortly after lifecycle transitions. */
    private void applyBarsSoon() {
        // The short delay lets the activity finish re-laying out its window before the colour and
        // icon appearance are set.
        new Handler(Looper.getMainLooper()).postDelayed(this::applyBars, 150);
    }

    private void applyBars() {
        // Nothing is painted until a colour has been set or restored, and nothing while there is
        // no activity.
        if (barColor == null || getActivity() == null) return;
        Window window = getActivity().getWindow();
        window.getDecorView().setBackgroundColor(barColor);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            window,
            window.getDecorView()
        );
        // Dark bars mean light content, so the icons are drawn dark only when the bars are not
        // dark.
        controller.setAppearanceLightStatusBars(!barDark);
        controller.setAppearanceLightNavigationBars(!barDark);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Lazily opened. */
    private CredentialStore creds;
    private CredentialStore credentials() {
        if (creds == null) {
            creds = new CredentialStore(getContext());
        }
        return creds;
    }

    private static boolean validRole(String role) {
        return "owner".equals(role) || "driver".equals(role);
    }

    @PluginMethod
    public void credList(PluginCall call) {
        String role = call.getString("role", "");
        if (!validRole(role)) {
            call.reject("bad role");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("phones", credentials().phones(role));
        call.resolve(ret);
    }

    @PluginMethod
    public void credGet(PluginCall call) {
        String role = call.getString("role", "");
        String phone = call.getString("phone", "");
        if (!validRole(role) || phone.isEmpty()) {
            call.reject("bad input");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("password", credentials().password(role, phone));
        call.resolve(ret);
    }

    @PluginMethod
    public void credStatus(PluginCall call) {
        String role = call.getString("role", "");
        String phone = call.getString("phone", "");
        String password = call.getString("password", "");
        if (!validRole(role) || phone.isEmpty() || password.isEmpty()) {
            call.reject("bad input");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("status", credentials().status(role, phone, password));
        call.resolve(ret);
    }

    @PluginMethod
    public void credSave(PluginCall call) {
        String role = call.getString("role", "");
        String phone = call.getString("phone", "");
        String password = call.getString("password", "");
        if (!validRole(role) || phone.isEmpty() || password.isEmpty()) {
            call.reject("bad input");
            return;
        }
        try {
            credentials().save(role, phone, password);
        } catch (Exception e) {
            call.reject("save failed");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void credDecline(PluginCall call) {
        String role = call.getString("role", "");
        String phone = call.getString("phone", "");
        if (!validRole(role) || phone.isEmpty()) {
            call.reject("bad input");
            return;
        }
        try {
            credentials().decline(role, phone);
        } catch (Exception e) {
            call.reject("save failed");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void credRemove(PluginCall call) {
        String role = call.getString("role", "");
        String phone = call.getString("phone", "");
        if (!validRole(role) || phone.isEmpty()) {
            call.reject("bad input");
            return;
        }
        try {
            credentials().remove(role, phone);
        } catch (Exception e) {
            call.reject("save failed");
            return;
        }
        call.resolve();
    }

    /**
     * The verification code in an SMS: 4 to 8 digits (ASCII, Persian or
     * Arabic-Indic) after the "@app.norlalio.ir #" tag, so other digits in
     * the message are ignored.
     */
    private static final Pattern SMS_CODE = Pattern.compile("@app\\.norlalio\\.ir\\s*#([0-9۰-۹٠-٩]{4,8})(?![0-9۰-۹٠-٩])");

    /** The code of the last match in the message, normalised to ASCII digits. */
    static String codeFromSms(String sms) {
        if (sms == null) return null;
        Matcher m = SMS_CODE.matcher(sms);
        String code = null;
        while (m.find()) code = m.group(1);
        if (code == null) return null;
        // Persian and Arabic-Indic digits become their ASCII counterparts.
        StringBuilder ascii = new StringBuilder();
        for (char c : code.toCharArray()) {
            // Each Persian or Arabic-Indic digit is shifted by its offset from its own zero. A
            // Persian four becomes '4', so "۱۲۳۴" gives "1234"; ASCII digits pass through
            // unchanged.
            if (c >= '۰' && c <= '۹') ascii.append((char) (c - '۰' + '0'));
            else if (c >= '٠' && c <= '٩') ascii.append((char) (c - '٠' + '0'));
            else ascii.append(c);
        }
        return ascii.toString();
    }

    /**
     * Wait for the verification SMS through the system consent prompt and
     * resolve with its `code`; resolves without a code when nothing usable
     * arrives or the wait is stopped.
     */
    @PluginMethod
    public void smsCodeStart(PluginCall call) {
        // Only one SMS wait is live at a time: any earlier pending call is resolved empty and its
        // receiver unregistered before this call takes the slot.
        stopSmsWait();
        smsCall = call;
        try {
            // A null sender accepts a message from any sender. Both a failed start and a thrown
            // error end this call with an empty result through finishSms, which ignores the call
            // if a newer request has already replaced it.
            SmsRetriever.getClient(getContext()).startSmsUserConsent(null)
                .addOnSuccessListener(v -> listenForSms(call))
                .addOnFailureListener(e -> finishSms(call, null));
        } catch (Throwable ignored) {
            finishSms(call, null);
        }
    }

    @PluginMethod
    public void smsCodeStop(PluginCall call) {
        stopSmsWait();
        call.resolve();
    }

    private void listenForSms(PluginCall call) {
        // The consent client may report success after smsCodeStop or a newer smsCodeStart;
        // registering a receiver then would leave it listening for a call that is no longer
        // current.
        if (smsCall != call) return;
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
                // A receiver can still get a broadcast after the slot moves to a newer call, so it
                // re-checks before acting.
                if (smsCall != call) return;
                Bundle b = intent.getExtras();
                // A missing extras bundle or a status of the wrong type counts as ERROR, so the
                // call resolves without a code.
                Object raw = b == null ? null : b.get(SmsRetriever.EXTRA_STATUS);
                int status = raw instanceof Status ? ((Status) raw).getStatusCode() : CommonStatusCodes.ERROR;
                // The operation ends here even if the prompt is refused or a later broadcast
                // arrives; a resent request must never be answered by this stale receiver.
                unregisterSms();
                Intent consent = null;
                if (status == CommonStatusCodes.SUCCESS) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // From Android 13 the typed getParcelable overload is used; the untyped
                        // one remains for older releases.
                        consent = b.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent.class);
                    } else {
                        consent = b.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                    }
                }
                if (!isGoogleConsent(consent)) {
                    finishSms(call, null);
                    return;
                }
                // The slot is cleared before launching the prompt: from here smsConsentDone owns
                // the call, and a later stopSmsWait must not resolve it a second time.
                smsCall = null;
                try {
                    startActivityForResult(call, consent, "smsConsentDone");
                } catch (Exception e) {
                    // If the prompt cannot be launched, the call still resolves, empty, since
                    // smsCall is already null and finishSms would skip it.
                    call.resolve(new JSObject());
                }
            }
        };
        try {
            // The receiver is exported so Play services can deliver to it, and SEND_PERMISSION
            // restricts senders to holders of that permission.
            ContextCompat.registerReceiver(getContext(), smsReceiver,
                new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null,
                ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            // Cleared before finishSms so unregisterSms does not try to unregister a receiver that
            // was never registered.
            smsReceiver = null;
            finishSms(call, null);
        }
    }

    /**
     * Only launch a consent intent that resolves to Google Play services and
     * carries no URI-grant flags.
     */
    private boolean isGoogleConsent(Intent consent) {
        if (consent == null) return false;
        // A consent intent that carried any URI-grant flag could pass this app's URI access on to
        // the launched activity, so such an intent is refused outright.
        int hostileFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
        if ((consent.getFlags() & hostileFlags) != 0) return false;
        // The intent is resolved against the package manager rather than trusted as given; only an
        // activity in the Play services package is launched.
        ComponentName target = consent.resolveActivity(getContext().getPackageManager());
        return target != null && "com.google.android.gms".equals(target.getPackageName());
    }

    @ActivityCallback
    private void smsConsentDone(PluginCall call, ActivityResult result) {
        // The callback can arrive with a null call, for example when the saved call is lost; in
        // that case there is nothing to answer.
        if (call == null) return;
        Intent data = result.getData();
        // A cancelled prompt, missing data or a message without the tagged code all resolve with
        // an empty object rather than a rejection.
        String code = result.getResultCode() == Activity.RESULT_OK && data != null
            ? codeFromSms(data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE))
            : null;
        JSObject ret = new JSObject();
        if (code != null) ret.put("code", code);
        call.resolve(ret);
    }

    private void finishSms(PluginCall call, String code) {
        // Stale completions, from an older request or after a stop, are dropped so each call
        // resolves exactly once.
        if (smsCall != call) return;
        unregisterSms();
        smsCall = null;
        JSObject ret = new JSObject();
        if (code != null) ret.put("code", code);
        call.resolve(ret);
    }

    private void stopSmsWait() {
        unregisterSms();
        // The field is read and cleared before resolving, so a re-entrant stop cannot resolve the
        // same call twice.
        PluginCall call = smsCall;
        smsCall = null;
        if (call != null) call.resolve(new JSObject());
    }

    private void unregisterSms() {
        if (smsReceiver == null) return;
        try { getContext().unregisterReceiver(smsReceiver); } catch (Exception ignored) {}
        smsReceiver = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Resolves any pending SMS wait and drops the receiver before the plugin is destroyed.
        stopSmsWait();
        super.handleOnDestroy();
    }

    // ------------------------------------------------------- notifications

    /** Clear the local device credential and revoke it on the server. */
    @PluginMethod
    public void notifyLogout(PluginCall call) {
        // Network revocation and disk access run on a worker thread, off the bridge's calling
        // thread.
        Thread worker = new Thread(() -> {
            NotifyStore store = notifyStore();
            // LOCK serialises this read-revoke-clear step with notifyRegister, so a logout and a
            // registration cannot interleave on the stored credential.
            synchronized (NotifyStore.LOCK) {
                String old = store.token();
                if (old != null) PhoneNotifications.revokeLater(store.apiBase(), old);
                store.clear();
            }
            PhoneNotifications.cancel(getContext());
            PhoneNotifications.clearShown(getContext());
            call.resolve();
        });
        worker.start();
    }

    /** Whether this device is registered, and whether it may show notifications. */
    @PluginMethod
    public void notifyStatus(PluginCall call) {
        Thread worker = new Thread(() -> {
            NotifyStore store = notifyStore();
            JSObject ret = new JSObject();
            String userId = store.userId();
            ret.put("registered", userId != null);
            if (userId != null) ret.put("userId", userId);
            ret.put("allowed", PhoneNotifications.allowed(getContext()));
            call.resolve(ret);
        });
        worker.start();
    }

    /**
     * Register this device for notifications of the signed-in user, using the
     * web session's refresh token, and store the returned device credential.
     */
    @PluginMethod
    public void notifyRegister(PluginCall call) {
        final String refreshToken = call.getString("refreshToken", "");
        final String userId = call.getString("userId", "");
        if (refreshToken.isEmpty() || userId.isEmpty()) {
            call.reject("bad input");
            return;
        }
        final String serverUrl = getBridge().getServerUrl();
        if (serverUrl == null) {
            call.reject("no server");
            return;
        }
        final String base = serverUrl.replaceAll("/+$", "") + "/api";
        Thread worker = new Thread(() -> {
            NotifyStore store = notifyStore();
            JSObject ret = new JSObject();
            synchronized (NotifyStore.LOCK) {
                String deviceToken = store.token();
                // The saved user id counts only when a token exists; a leftover id without a token
                // never matches.
                String saved = deviceToken == null ? null : store.userId();
                // Reuse an existing registration only for the same account. A
                // different sign-in revokes the old device before storing the
                // new credential.
                if (deviceToken != null && userId.equals(saved)) {
                    PhoneNotifications.syncSchedule(getContext());
                    ret.put("registered", true);
                    ret.put("userId", saved);
                    call.resolve(ret);
                    return;
                }
                // Local state is cleared inside the lock; the new registration request runs after
                // the lock is released, so a slow network does not block logout or status.
                if (deviceToken != null) {
                    PhoneNotifications.revokeLater(store.apiBase(), deviceToken);
                    store.clear();
                    PhoneNotifications.clearShown(getContext());
                    PhoneNotifications.cancel(getContext());
                }
            }
            JSObject body = new JSObject();
            body.put("refreshToken", refreshToken);
            body.put("label", PhoneNotifications.deviceLabel());
            PhoneNotifications.Reply reply = PhoneNotifications.request(
                "POST", base + "/notifications/device", null, body);
            String token = reply.body == null ? "" : reply.body.optString("deviceToken", "");
            String accountId = reply.body == null ? "" : reply.body.optString("userId", "");
            // Both 200 and 201 count as success, but only if the reply also carries a non-empty
            // token and account id. Otherwise the HTTP status is passed back for the web app to
            // inspect.
            if ((reply.status != 200 && reply.status != 201)
                || token.isEmpty() || accountId.isEmpty()) {
                ret.put("registered", false);
                ret.put("status", reply.status);
            } else {
                try {
                    // The base URL is stored with the credential so a later revocation reaches the
                    // server that issued it, even if the server URL changes.
                    store.save(token, accountId,
                        reply.body.optString("role", ""),
                        base,
                        reply.body.optString("serverTime", null));
                } catch (Exception e) {
                    // A registration that cannot be stored would leave an
                    // orphaned server-side device, so it is revoked.
                    PhoneNotifications.revokeLater(base, token);
                    ret.put("registered", false);
                    call.resolve(ret);
                    return;
                }
                PhoneNotifications.syncSchedule(getContext());
                ret.put("registered", true);
                ret.put("userId", accountId);
            }
            call.resolve(ret);
        });
        worker.start();
    }

    /**
     * Request Android's notification permission if needed and resolve with
     * whether notifications are allowed.
     *
     * The system dialog is attempted at most twice per device, and at most
     * once per process run.
     */
    @PluginMethod
    public void notifyPermission(PluginCall call) {
        JSObject ret = new JSObject();
        if (PhoneNotifications.allowed(getContext())) {
            // Refresh the schedule in the background; reply at once.
            new Thread(() -> PhoneNotifications.syncSchedule(getContext())).start();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        NotifyStore st = notifyStore();
        // Before Android 13 there is no runtime dialog to show. If the alias already reads GRANTED
        // yet allowed() is false, notifications are off in settings, and the dialog would not
        // help.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || askedThisRun
            || st.asks() >= 2
            || getPermissionState("notifications") == PermissionState.GRANTED) {
            ret.put("granted", false);
            call.resolve(ret);
            return;
        }
        // The ask is counted before the dialog opens, so a crash or kill during the dialog still
        // uses up one of the two attempts.
        askedThisRun = true;
        st.countAsk();
        requestPermissionForAlias("notifications", call, "notifyPermissionDone");
    }

    // One process should not retry the system dialog just because JavaScript
    // asks repeatedly. The stored asks() count is the limit across process
    // restarts.
    private static boolean askedThisRun = false;

    @PermissionCallback
    private void notifyPermissionDone(PluginCall call) {
        // The answer is read again from the system rather than from the permission result, so it
        // also reflects notification settings.
        boolean granted = PhoneNotifications.allowed(getContext());
        new Thread(() -> PhoneNotifications.syncSchedule(getContext())).start();
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    // ----------------------------------------------------- storage folders
    //
    // A SAVED folder: the owner chooses ONE folder from the system file picker
    // once; from then on only THAT folder is ever read or written. Nothing
    // else on the phone is reachable through this plugin — Android's folder
    // picker is the consent boundary.

    /** Folder name shown when the chosen folder's own name cannot be read. */
    static final String FOLDER = "حسابداری کامیون";

    /** Whether a folder has been chosen and is still writable. */
    @PluginMethod
    public void folderStatus(PluginCall call) {
        JSObject ret = new JSObject();
        Uri folder = savedFolder();
        ret.put("ready", folder != null);
        ret.put("name", folder == null ? "" : folderName(folder));
        call.resolve(ret);
    }

    /**
     * The system folder picker. Resolves {ready, name}; rejects with code
     * CANCELLED when the owner backs out.
     */
    @PluginMethod
    public void chooseFolder(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Start at the primary storage root. The extra is only a starting
        // position — the owner can still go anywhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Builds the primary-storage root document URI as the picker's starting location; this
            // extra exists only from Android 8.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                            "primary:"));
        }
        try {
            startActivityForResult(call, intent, "folderChosen");
        } catch (ActivityNotFoundException e) {
            call.reject("no file manager", "NO_PICKER");
        }
    }

    @ActivityCallback
    private void folderChosen(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        Uri tree = data == null ? null : data.getData();
        // Backing out and a result without a tree URI both reject with CANCELLED, so the web app
        // needs only one check.
        if (result.getResultCode() != Activity.RESULT_OK || tree == null) {
            call.reject("no folder chosen", "CANCELLED");
            return;
        }
        try {
            // Persist read+write over THIS tree.
            getContext().getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            call.reject("folder not allowed", "CANCELLED");
            return;
        }
        prefs().edit().putString("folder", tree.toString()).apply();
        JSObject ret = new JSObject();
        ret.put("ready", true);
        ret.put("name", folderName(tree));
        call.resolve(ret);
    }

    /** Save one file into the chosen folder. data is base64. */
    @PluginMethod
    public void saveFile(PluginCall call) {
        // safeName runs before the folder check, so every save uses a sanitised name. The provider
        // may still rename on a collision.
        final String name = safeName(call.getString("name", "file"));
        final String mime = call.getString("mime", "application/octet-stream");
        final String data = call.getString("data");
        if (data == null) {
            call.reject("no data");
            return;
        }
        final Uri folder = savedFolder();
        if (folder == null) {
            call.reject("no folder", "FOLDER");
            return;
        }
        Thread worker = new Thread(() -> {
            ContentResolver cr = getContext().getContentResolver();
            Uri doc = null;
            try {
                // Decode inside the worker, off the call thread.
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(folder,
                        DocumentsContract.getTreeDocumentId(folder));
                doc = DocumentsContract.createDocument(cr, parent, mime, name);
                if (doc == null) throw new IOException("could not create the file");
                try (OutputStream out = cr.openOutputStream(doc)) {
                    if (out == null) throw new IOException("no output stream");
                    out.write(bytes);
                }
                JSObject ret = new JSObject();
                ret.put("folder", folderName(folder));
                call.resolve(ret);
            } catch (SecurityException | FileNotFoundException | IllegalArgumentException gone) {
                // The folder was deleted or the grant revoked: say so, and
                // forget it so a folder must be chosen again.
                forgetFolder(folder);
                call.reject("folder gone", "FOLDER");
            } catch (Exception e) {
                // A document created but not fully written is deleted, so no truncated backup is
                // left under the requested name.
                if (doc != null) {
                    try { DocumentsContract.deleteDocument(cr, doc); } catch (Exception ignored) {}
                }
                call.reject(e.getMessage() == null ? "save failed" : e.getMessage());
            }
        });
        worker.start();
    }

    /**
     * The names of the automatic backups in the folder — and ONLY those.
     * The prefix must itself be an automatic-backup name, so other files in
     * the same folder are never listed.
     */
    @PluginMethod
    public void listFiles(PluginCall call) {
        String prefix = call.getString("prefix");
        // A prefix that is not itself an auto-backup name is refused, so an empty prefix cannot
        // list every file in the folder.
        if (!isAutoBackupName(prefix)) {
            call.reject("not an auto backup", "NOT_ALLOWED");
            return;
        }
        final Uri folder = savedFolder();
        if (folder == null) {
            call.reject("no folder", "FOLDER");
            return;
        }
        Thread worker = new Thread(() -> {
            try {
                JSArray names = new JSArray();
                for (String[] doc : folderFiles(folder)) {
                    // Names are matched by prefix within the folder's direct children only;
                    // sub-folders are skipped by folderFiles.
                    if (doc[1].startsWith(prefix)) names.put(doc[1]);
                }
                JSObject ret = new JSObject();
                ret.put("names", names);
                call.resolve(ret);
            } catch (SecurityException | FileNotFoundException | IllegalArgumentException gone) {
                forgetFolder(folder);
                call.reject("folder gone", "FOLDER");
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "list failed" : e.getMessage());
            }
        });
        worker.start();
    }

    /** Delete one automatic backup. Resolves {deleted}. */
    @PluginMethod
    public void deleteFile(PluginCall call) {
        String name = call.getString("name");
        if (!isAutoBackupName(name)) {
            call.reject("not an auto backup", "NOT_ALLOWED");
            return;
        }
        final Uri folder = savedFolder();
        if (folder == null) {
            call.reject("no folder", "FOLDER");
            return;
        }
        Thread worker = new Thread(() -> {
            try {
                boolean deleted = false;
                for (String[] doc : folderFiles(folder)) {
                    // Only the first child with exactly this name is deleted; if none match, the
                    // reply is deleted=false.
                    if (!doc[1].equals(name)) continue;
                    Uri docUri = DocumentsContract.buildDocumentUriUsingTree(folder, doc[0]);
                    try {
                        deleted = DocumentsContract.deleteDocument(
                                getContext().getContentResolver(), docUri);
                    } catch (FileNotFoundException alreadyGone) {
                        // The file is already gone: reported as not deleted.
                        deleted = false;
                    }
                    break;
                }
                JSObject ret = new JSObject();
                ret.put("deleted", deleted);
                call.resolve(ret);
            } catch (SecurityException | FileNotFoundException | IllegalArgumentException gone) {
                forgetFolder(folder);
                call.reject("folder gone", "FOLDER");
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "delete failed" : e.getMessage());
            }
        });
        worker.start();
    }

    /**
     * The ONLY file names this plugin will list or delete: names with the
     * app's automatic-backup prefix and no path parts.
     */
    private static final String AUTO_BACKUP_PREFIX = "پشتیبان-خودکار-";

    private static boolean isAutoBackupName(String name) {
        return name != null
                && name.startsWith(AUTO_BACKUP_PREFIX)
                && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    /** The files directly inside the saved folder, as {documentId, name}. */
    private List<String[]> folderFiles(Uri folder) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(folder,
                DocumentsContract.getTreeDocumentId(folder));
        String[] columns = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        List<String[]> found = new ArrayList<>();
        try (Cursor cursor = getContext().getContentResolver().query(children, columns,
                null, null, null)) {
            // A null cursor is turned into an IOException, so callers report a generic failure
            // rather than forgetting the folder.
            if (cursor == null) throw new IOException("folder not readable");
            while (cursor.moveToNext()) {
                String docId = cursor.getString(0);
                String name = cursor.getString(1);
                if (docId == null || name == null) continue;
                // Sub-folders are not files.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) continue;
                found.add(new String[]{docId, name});
            }
        }
        return found;
    }

    /** The saved folder, if it still has a persisted write grant. */
    private Uri savedFolder() {
        String raw = prefs().getString("folder", null);
        if (raw == null) return null;
        // The stored URI must equal a persisted grant exactly, and that grant must include write
        // access; a read-only grant does not count.
        Uri folder = Uri.parse(raw);
        // The persisted grant is the source of truth, not our own memory: the
        // owner can clear it from system settings at any moment.
        for (UriPermission grant : getContext().getContentResolver().getPersistedUriPermissions()) {
            if (grant.getUri().equals(folder) && grant.isWritePermission()) return folder;
        }
        // The saved folder without a matching grant is forgotten here, so later calls see no
        // folder and do not keep retrying it.
        forgetFolder(folder);
        return null;
    }

    private void forgetFolder(Uri folder) {
        // The preference is removed first, so the folder is forgotten even when releasing the
        // grant throws.
        prefs().edit().remove("folder").apply();
        try {
            getContext().getContentResolver().releasePersistableUriPermission(folder,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {}
    }

    private String folderName(Uri folder) {
        // Any failure reading the display name falls back to FOLDER, so folderStatus and saveFile
        // never fail just because the name cannot be read.
        try {
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(folder,
                    DocumentsContract.getTreeDocumentId(folder));
            try (Cursor cursor = getContext().getContentResolver().query(doc,
                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception ignored) {}
        return FOLDER;
    }

    /** A file name without path separators, reserved or control characters. */
    private static String safeName(String name) {
        // Backslash, slash, colon, * ? " < > | and control characters each become '-'. For example
        // "a/b:c" becomes "a-b-c", and a name that is blank after trimming becomes "file".
        String n = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-").trim();
        return n.isEmpty() ? "file" : n;
    }

    private class AppWebViewClient extends BridgeWebViewClient {

        AppWebViewClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A local page (the error screen) gets the theme and the error
            // details; a finished load from the server clears the last error.
            if (isLocalPage(url)) {
                // adopt the theme the owner last chose on THIS device
                view.evaluateJavascript(
                    "document.documentElement.setAttribute('data-theme','"
                        + (barDark ? "dark" : "light") + "');", null
                );
                // show the last error and the device details on the page
                view.evaluateJavascript(
                    "(function(){var e=document.getElementById('err-detail');"
                        + "if(e)e.textContent=" + JSONObject.quote(
                            (lastError == null ? "" : lastError + "\n") + deviceInfo()
                        ) + ";})();",
                    null
                );
            } else if (url != null && serverHost().equalsIgnoreCase(
                String.valueOf(Uri.parse(url).getHost()))) {
                lastError = null;
            }
            // The helper runs after every finished page, local or remote, once it has been read
            // from assets; if the asset cannot be read, nothing is injected.
            String helper = helper();
            if (helper != null) view.evaluateJavascript(helper, null);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // A main-frame 4xx response is left to the page itself, which
            // carries the application's own message.
            if (request.isForMainFrame() && errorResponse != null
                && errorResponse.getStatusCode() < 500) {
                return;
            }
            if (request.isForMainFrame() && errorResponse != null) {
                lastError = "سرور خطا داد [HTTP " + errorResponse.getStatusCode() + "]";
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        // Record main-frame network errors for the error screen.
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                lastError = describeNetError(error.getErrorCode())
                    + " [" + error.getErrorCode() + " " + error.getDescription() + "]";
            }
            super.onReceivedError(view, request, error);
        }

        /**
         * A certificate problem always cancels the load. For the app's server
         * and the payment hosts, the reason is recorded and the error screen
         * is shown.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is cancelled before any host check, so no certificate error is ever allowed
            // to proceed, whatever the host.
            handler.cancel();
            String host = error.getUrl() == null ? null : Uri.parse(error.getUrl()).getHost();
            // Errors from other hosts are cancelled silently; only the server and the listed hosts
            // replace the page with the error screen.
            if (host == null || (!serverHost().equalsIgnoreCase(host) && !isPaymentHost(host))) return;
            lastError = describeSslError(error.getPrimaryError())
                + " [SSL " + error.getPrimaryError() + " " + host + "]";
            String errorUrl = getBridge().getErrorUrl();
            if (errorUrl != null) view.loadUrl(errorUrl);
        }
    }
}
