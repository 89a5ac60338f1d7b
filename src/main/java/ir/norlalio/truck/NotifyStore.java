package ir.norlalio.truck;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The device's notification registration and what has been shown, in private storage. */
final class NotifyStore {

    // Serialises registration, logout and the check on the stored credential.
    static final Object LOCK = new Object();

    private static final String PREFS = "truckapp_notify";

    private final SharedPreferences prefs;

    NotifyStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String token() {
        return prefs.getString("token", null);
    }

    String userId() {
        return prefs.getString("userId", null);
    }

    String apiBase() {
        return prefs.getString("apiBase", null);
    }

    /** The newest item time seen; only later items are asked for. */
    String after() {
        return prefs.getString("after", null);
    }

    /** How often the permission dialog has been asked on this device. */
    int asks() {
        return prefs.getInt("asks", 0);
    }

    void countAsk() {
        prefs.edit().putInt("asks", asks() + 1).commit();
    }

    /** Forgets the registration and what was shown; the ask count stays. */
    void clear() {
        prefs.edit().remove("token").remove("userId").remove("role").remove("apiBase")
            .remove("after").remove("shown").commit();
    }

    boolean wasShown(String id) {
        return prefs.getStringSet("shown", Collections.emptySet()).contains(id);
    }

    void markShown(List<String> ids, String after) {
        Set<String> shown = new HashSet<>(prefs.getStringSet("shown", Collections.emptySet()));
        shown.addAll(ids);
        SharedPreferences.Editor editor = prefs.edit().putStringSet("shown", shown);
        if (after != null) editor.putString("after", after);
        editor.commit();
    }

    /** Stores a new registration; items up to the server's time are not shown. */
    void save(String token, String userId, String role, String apiBase, String serverTime) {
        SharedPreferences.Editor editor = prefs.edit().putString("token", token)
            .putString("userId", userId).putString("role", role).putString("apiBase", apiBase)
            .remove("after").remove("shown");
        if (serverTime != null) editor.putString("after", serverTime);
        if (!editor.commit()) throw new IllegalStateException("not stored");
    }
}
