package ir.norlalio.truck;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import server.NotifyServer;
import storage.StorageProvider;

/**
 * The phone under Robolectric: the parts Robolectric lacks (an installed WebView, the
 * service-worker controller, the storage provider and a person answering the folder picker),
 * the app's start from its manifest, and the page's side of Capacitor's bridge.
 */
final class Phone {

    /** Robolectric has no service-worker controller; the phone's does nothing here. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<? extends Activity> controller;
    final NotifyServer server;
    final File storage;
    private int callbacks;

    /** Starts the app as Android does: the launcher activity that the manifest names. */
    @SuppressWarnings("unchecked")
    Phone() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        storage = Files.createTempDirectory("phone-storage").toFile();
        new File(storage, "Backups").mkdir();
        StorageProvider.root = storage;
        Robolectric.setupContentProvider(StorageProvider.class, StorageProvider.AUTHORITY);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(
            (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch
        ).setup();
        server = new NotifyServer(Uri.parse(bridgeActivity().getBridge().getServerUrl()).getPort());
    }

    void stop() {
        server.stop();
        controller.pause().stop().destroy();
    }

    BridgeActivity bridgeActivity() {
        return (BridgeActivity) controller.get();
    }

    WebView webView() {
        return bridgeActivity().getBridge().getWebView();
    }

    /** Posts one call as the page does (the JSON of androidBridge.postMessage); returns its callback id. */
    String post(String json) throws Exception {
        JSONObject message = new JSONObject(json);
        String callbackId = "call" + ++callbacks;
        message.put("type", "message").put("callbackId", callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    JSObject call(String json) throws Exception {
        return answer(post(json));
    }

    String post(String method, String options) throws Exception {
        return post("{\"pluginId\":\"TruckApp\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** A TruckApp call; returns its answer's data, or its error. */
    JSObject call(String method, String options) throws Exception {
        JSObject answer = answer(post(method, options));
        return answer.getBool("success") ? answer.getJSObject("data", new JSObject()) : answer.getJSObject("error");
    }

    /** Runs the main thread until Capacitor sends the page its answer to the call. */
    JSObject answer(String callbackId) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            answerPicker();
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    /** A person picks the Backups folder in the system folder picker. */
    private void answerPicker() {
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentForResult picker = activity.peekNextStartedActivityForResult();
        if (picker == null || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction())) return;
        activity.getNextStartedActivityForResult();
        Intent picked = new Intent().setData(
            DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, "primary:Backups"));
        picked.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.receiveResult(picker.intent, Activity.RESULT_OK, picked);
    }

    /** The person leaves the app; Android runs the scheduled job once. False when none is scheduled. */
    boolean runJob() throws Exception {
        if (MainActivity.isOnScreen()) controller.pause();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        if (scheduler.getAllPendingJobs().isEmpty()) return false;
        NotifyJobService service = Robolectric.setupService(NotifyJobService.class);
        service.onStartJob(null);
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).getIsJobFinished()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("job not finished");
            Thread.sleep(5);
        }
        return true;
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps a shown notification: Android brings the activity back with the notification's intent. */
    String tap(Notification notification) {
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView()).getLastLoadedUrl();
    }
}
