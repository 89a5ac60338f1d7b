package ir.norlalio.truck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Registration through the bridge, the scheduled job, the tap, and the rules they rest on. */
public class NotificationsTest extends OnPhone {

    private static final String API = "http://127.0.0.1:8787/api";

    private NotifyStore store;

    @Before
    public void start() throws Exception {
        store = new NotifyStore(phone.app);
        phone.server.addUser("refresh-1", "u1", "owner");
        phone.server.addUser("refresh-2", "u2", "driver");
    }

    private JSObject register(String refreshToken, String userId) throws Exception {
        return phone.call("notifyRegister", "{\"refreshToken\":\"" + refreshToken + "\",\"userId\":\"" + userId + "\"}");
    }

    private List<Notification> shown() {
        return shadowOf(phone.notifications()).getAllNotifications();
    }

    private static int status(String token) {
        return PhoneNotifications.request("GET", API + "/notifications/device/new", token, null).status;
    }

    /** The revocation runs on its own thread: waits until the server refuses the token. */
    private static void awaitRefused(String token) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; status(token) != 401; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void registerRunTheJobTapAndLogout() throws Exception {
        JSObject refused = register("unknown", "u1");
        assertFalse(refused.getBool("registered"));
        assertEquals(401, refused.getInt("status"));
        assertTrue(register("refresh-1", "u1").getBool("registered"));
        assertEquals("u1", phone.call("notifyStatus", "{}").getString("userId"));
        phone.server.send("u1", "new_request", "درخواست تازه", "/requests/7");
        phone.server.send("u1", "payment", "پرداخت", "/payments/3");
        assertTrue(phone.runJob());
        assertEquals(2, shown().size());
        assertEquals("approvals", shown().get(0).getChannelId());
        assertEquals("other", shown().get(1).getChannelId());
        assertTrue(phone.runJob());
        assertEquals(2, shown().size());
        assertEquals("http://127.0.0.1:8787/requests/7", phone.tap(shown().get(0)));
        String token = store.token();
        phone.call("notifyLogout", "{}");
        assertFalse(phone.call("notifyStatus", "{}").getBool("registered"));
        assertFalse(phone.runJob());
        awaitRefused(token);
    }

    @Test
    public void theSameAccountKeepsItsRegistrationAndAnotherRevokesIt() throws Exception {
        register("refresh-1", "u1");
        String first = store.token();
        register("refresh-1", "u1");
        assertEquals(first, store.token());
        assertEquals("u2", register("refresh-2", "u2").getString("userId"));
        assertNotEquals(first, store.token());
        awaitRefused(first);
        assertEquals(200, status(store.token()));
    }

    @Test
    public void aRefusedTokenClearsTheRegistration() throws Exception {
        register("refresh-1", "u1");
        assertEquals(200, PhoneNotifications.request("DELETE", API + "/notifications/device", store.token(), null).status);
        assertTrue(phone.runJob());
        assertNull(store.token());
        assertFalse(phone.runJob());
    }

    @Test
    public void onlyNewItemsNotShownBeforeAreShown() throws Exception {
        phone.server.send("u1", "payment", "before registration", "/old");
        register("refresh-1", "u1");
        String registered = store.after();
        phone.server.send("u1", "payment", "after registration", "/new");
        phone.runJob();
        assertEquals(1, shown().size());
        assertEquals("after registration", shadowOf(shown().get(0)).getContentTitle());
        // The server answers the same item again: it is not shown twice.
        store.markShown(List.of(), registered);
        phone.notifications().cancelAll();
        phone.runJob();
        assertEquals(0, shown().size());
    }

    @Test
    public void safePathRefusesUnsafePaths() {
        assertEquals("/requests/7?tab=2", PhoneNotifications.safePath("/requests/7?tab=2"));
        for (String path : new String[]{null, "requests", "//evil.example/x", "/a\\b", "/x?u=https://e",
            "/a b", "/" + "a".repeat(300)}) {
            assertEquals("/", PhoneNotifications.safePath(path));
        }
    }

    @Test
    public void thePermissionDialogIsAskedAtMostTwice() throws Exception {
        shadowOf(phone.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowActivity activity = shadowOf(phone.controller.get());
        for (int run = 1; run <= 3; run++) {
            // A new run of the app.
            java.lang.reflect.Field asked = TruckAppPlugin.class.getDeclaredField("askedThisRun");
            asked.setAccessible(true);
            asked.set(null, false);
            ShadowActivity.PermissionsRequest before = activity.getLastRequestedPermission();
            String call = phone.post("notifyPermission", "{}");
            for (long end = System.currentTimeMillis() + 2000; activity.getLastRequestedPermission() == before; ) {
                if (System.currentTimeMillis() > end) break;
                Thread.sleep(10);
            }
            ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
            if (request != before) {
                phone.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            }
            assertEquals(run <= 2, request != before);
            assertFalse(phone.answer(call).getJSObject("data").getBool("granted"));
            assertEquals(Math.min(run, 2), store.asks());
        }
    }
}
