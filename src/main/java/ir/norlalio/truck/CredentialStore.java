package ir.norlalio.truck;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;

import java.util.Map;
import java.util.TreeSet;

/** Saved logins per role and phone, in the app's private storage. */
final class CredentialStore {

    private static final String PREFS = "truckapp_credentials";

    private final SharedPreferences prefs;

    CredentialStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String passwordKey(String role, String phone) {
        return "password:" + role + ":" + phone;
    }

    private static String declinedKey(String role, String phone) {
        return "declined:" + role + ":" + phone;
    }

    /** The phones with a saved password for the role. */
    JSArray phones(String role) {
        String prefix = passwordKey(role, "");
        TreeSet<String> phones = new TreeSet<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) phones.add(entry.getKey().substring(prefix.length()));
        }
        JSArray ret = new JSArray();
        for (String phone : phones) ret.put(phone);
        return ret;
    }

    String password(String role, String phone) {
        return prefs.getString(passwordKey(role, phone), null);
    }

    /** saved, changed, declined or new: whether to offer saving after a sign-in. */
    String status(String role, String phone, String password) {
        String saved = password(role, phone);
        if (saved != null) return saved.equals(password) ? "saved" : "changed";
        return prefs.getBoolean(declinedKey(role, phone), false) ? "declined" : "new";
    }

    void save(String role, String phone, String password) {
        commit(prefs.edit().putString(passwordKey(role, phone), password)
            .remove(declinedKey(role, phone)));
    }

    void decline(String role, String phone) {
        commit(prefs.edit().putBoolean(declinedKey(role, phone), true));
    }

    void remove(String role, String phone) {
        commit(prefs.edit().remove(passwordKey(role, phone)).remove(declinedKey(role, phone)));
    }

    private static void commit(SharedPreferences.Editor editor) {
        if (!editor.commit()) throw new IllegalStateException("not stored");
    }
}
