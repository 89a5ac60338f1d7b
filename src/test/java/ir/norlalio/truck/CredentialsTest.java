package ir.norlalio.truck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Saved logins through the bridge, and CredentialStore's rules. */
public class CredentialsTest extends OnPhone {

    @Test
    public void savesListsGetsDeclinesAndRemovesLogins() throws Exception {
        phone.call("credSave", "{\"role\":\"owner\",\"phone\":\"0912\",\"password\":\"p1\"}");
        phone.call("credSave", "{\"role\":\"owner\",\"phone\":\"0913\",\"password\":\"p2\"}");
        assertEquals("[\"0912\",\"0913\"]", phone.call("credList", "{\"role\":\"owner\"}").get("phones").toString());
        assertEquals("p1", phone.call("credGet", "{\"role\":\"owner\",\"phone\":\"0912\"}").getString("password"));
        assertEquals("changed", phone.call("credStatus",
            "{\"role\":\"owner\",\"phone\":\"0912\",\"password\":\"other\"}").getString("status"));
        phone.call("credDecline", "{\"role\":\"owner\",\"phone\":\"0914\"}");
        assertEquals("declined", phone.call("credStatus",
            "{\"role\":\"owner\",\"phone\":\"0914\",\"password\":\"x\"}").getString("status"));
        phone.call("credRemove", "{\"role\":\"owner\",\"phone\":\"0913\"}");
        assertEquals("[\"0912\"]", phone.call("credList", "{\"role\":\"owner\"}").get("phones").toString());
        assertEquals("bad input", phone.call("credSave",
            "{\"role\":\"owner\",\"phone\":\"\",\"password\":\"p\"}").getString("message"));
    }

    @Test
    public void statusRules() {
        CredentialStore store = new CredentialStore(phone.app);
        assertEquals("new", store.status("driver", "0935", "a"));
        store.decline("driver", "0935");
        assertEquals("declined", store.status("driver", "0935", "a"));
        store.save("driver", "0935", "a");
        assertEquals("saved", store.status("driver", "0935", "a"));
        assertEquals("changed", store.status("driver", "0935", "b"));
        store.remove("driver", "0935");
        assertEquals("new", store.status("driver", "0935", "a"));
        assertNull(store.password("driver", "0935"));
    }

    @Test
    public void aRoleNeverSeesTheOtherRolesLogins() {
        CredentialStore store = new CredentialStore(phone.app);
        store.save("owner", "0912", "owner-pass");
        store.decline("driver", "0913");
        assertEquals(0, store.phones("driver").length());
        assertNull(store.password("driver", "0912"));
        assertEquals("new", store.status("driver", "0912", "owner-pass"));
        assertEquals("new", store.status("owner", "0913", "x"));
        store.remove("driver", "0912");
        assertEquals("owner-pass", store.password("owner", "0912"));
    }
}
