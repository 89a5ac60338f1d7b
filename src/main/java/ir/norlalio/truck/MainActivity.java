package ir.norlalio.truck;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The launcher activity: Capacitor's bridge with the TruckApp plugin. */
public class MainActivity extends BridgeActivity {

    // Whether the web app is on screen; PhoneNotifications leaves new items to it then.
    private static volatile boolean onScreen = false;

    static boolean isOnScreen() {
        return onScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(TruckAppPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        onScreen = true;
    }

    @Override
    public void onPause() {
        onScreen = false;
        super.onPause();
    }

    /** The launch intent and a tapped notification: open the item's path on the server. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String path = intent == null ? null : intent.getStringExtra(PhoneNotifications.EXTRA_PATH);
        if (path == null || getBridge() == null || getBridge().getServerUrl() == null) return;
        String server = getBridge().getServerUrl().replaceAll("/+$", "");
        getBridge().getWebView().loadUrl(server + PhoneNotifications.safePath(path));
    }
}
