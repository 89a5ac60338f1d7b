package ir.norlalio.truck;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneNotifications {

static final String EXTRA_PATH = "ir.norlalio.truck.PATH";

private static final String CHANNEL_APPROVALS = "approvals";
private static final String CHANNEL_OTHER = "other";
private static final int JOB_ID = 7311;
private static final long PERIOD_MS = 15L * 60L * 1000L;
private static final int TIMEOUT_MS = 15000;
private static final int BRAND_COLOR = 0xffe8711a;
private static final String LOCK_SCREEN_TEXT =
"اعلان تازه از حسابداری کامیون";

private PhoneNotifications() {
}

static final class Reply {
final int status;
final JSONObject body;

Reply(int status, JSONObject body) {
this.status = status;
this.body = body;
}
}

static Reply request(String method, String url, String token, JSONObject body) {
HttpURLConnection connection = null;
try {
connection = (HttpURLConnection) new URL(url).openConnection();
connection.setRequestMethod(method);
connection.setConnectTimeout(TIMEOUT_MS);
connection.setReadTimeout(TIMEOUT_MS);
connection.setUseCaches(false);
connection.setRequestProperty("Accept", "application/json");
if (token != null) {
connection.setRequestProperty("X-Device-Token", token);
}
if (body != null) {
byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
connection.setDoOutput(true);
connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
connection.setFixedLengthStreamingMode(payload.length);
try (OutputStream output = connection.getOutputStream()) {
output.write(payload);
}
}
int status = connection.getResponseCode();
InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
JSONObject json = null;
if (stream != null) {
// An unreadable or non-JSON body still keeps the status code.
try (InputStream input = stream) {
ByteArrayOutputStream output = new ByteArrayOutputStream();
byte[] buffer = new byte[4096];
int read;
while ((read = input.read(buffer)) > 0 && output.size() < 512 * 1024) {
output.write(buffer, 0, read);
}
json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
} catch (Exception e) {
json = null;
}
}
return new Reply(status, json);
} catch (Exception e) {
return new Reply(0, null);
} finally {
if (connection != null) {
connection.disconnect();
}
}
}

static void revokeLater(String apiBase, String token) {
if (apiBase == null || token == null) {
return;
}
new Thread(() -> request("DELETE", apiBase + "/notifications/device", token, null)).start();
}

static boolean allowed(Context context) {
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
context, Manifest.permission.POST_NOTIFICATIONS
) != PackageManager.PERMISSION_GRANTED) {
return false;
}
return NotificationManagerCompat.from(context).areNotificationsEnabled();
}

static void syncSchedule(Context context) {
NotifyStore store = new NotifyStore(context);
if (store.token() == null || !allowed(context)) {
cancel(context);
return;
}
schedule(context);
}

private static void schedule(Context context) {
JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) {
return;
}
JobInfo job = new JobInfo.Builder(
JOB_ID,
new ComponentName(context, NotifyJobService.class)
)
.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
.setPeriodic(PERIOD_MS)
.setPersisted(true)
.build();
try {
scheduler.schedule(job);
} catch (Exception ignored) {
}
}

static void cancel(Context context) {
JobScheduler scheduler = (JobScheduler) context.getSystemService(
Context.JOB_SCHEDULER_SERVICE
);
if (scheduler != null) {
scheduler.cancel(JOB_ID);
}
}

static void check(Context context) {
NotifyStore store = new NotifyStore(context);
String token = store.token();
String apiBase = store.apiBase();
if (token == null || apiBase == null) {
cancel(context);
return;
}
if (!allowed(context)) {
cancel(context);
return;
}
if (MainActivity.isOnScreen()) {
return;
}
String after = store.after();
String url;
try {
url = apiBase + "/notifications/device/new"
+ (after == null ? "" : "?after=" + URLEncoder.encode(after, "UTF-8"));
} catch (Exception error) {
return;
}
Reply reply = request("GET", url, token, null);
if (reply.status == 401) {
synchronized (NotifyStore.LOCK) {
if (token.equals(store.token())) {
store.clear();
clearShown(context);
}
}
cancel(context);
return;
}
if (reply.status != 200 || reply.body == null) {
return;
}
JSONArray items = reply.body.optJSONArray("items");
List<String> shownIds = new ArrayList<>();
synchronized (NotifyStore.LOCK) {
if (!token.equals(store.token())) {
return;
}
for (int index = 0; items != null && index < items.length(); index++) {
JSONObject item = items.optJSONObject(index);
if (item == null) {
continue;
}
String id = item.optString("id", "");
String createdAt = item.optString("createdAt", "");
if (!createdAt.isEmpty() && (after == null || createdAt.compareTo(after) > 0)) {
after = createdAt;
}
if (id.isEmpty() || store.wasShown(id) || shownIds.contains(id)) {
continue;
}
show(
context,
id,
item.optString("kind", ""),
item.optString("title", ""),
item.optString("path", "")
);
shownIds.add(id);
}
store.markShown(shownIds, after);
}
}

private static void channels(Context context) {
if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
return;
}
NotificationManager manager =
(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
if (manager == null) {
return;
}
NotificationChannel approvals = new NotificationChannel(
CHANNEL_APPROVALS,
"درخواست\u200cهای تأیید",
NotificationManager.IMPORTANCE_HIGH
);
approvals.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
NotificationChannel other = new NotificationChannel(
CHANNEL_OTHER,
"سایر اعلان\u200cها",
NotificationManager.IMPORTANCE_DEFAULT
);
other.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
manager.createNotificationChannel(approvals);
manager.createNotificationChannel(other);
}

private static void show(
Context context,
String id,
String kind,
String title,
String path
) {
if (title.trim().isEmpty()) {
title = LOCK_SCREEN_TEXT;
}
channels(context);
String channel = "new_request".equals(kind)
? CHANNEL_APPROVALS
: CHANNEL_OTHER;
int notificationId = id.hashCode() & 0x7fffffff;
Intent open = new Intent(context, MainActivity.class);
open.setAction(Intent.ACTION_VIEW);
open.putExtra(EXTRA_PATH, safePath(path));
open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
PendingIntent intent = PendingIntent.getActivity(
context,
notificationId,
open,
PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
);
NotificationCompat.Builder publicVersion = new NotificationCompat.Builder(context, channel)
.setSmallIcon(R.drawable.ic_stat_notify)
.setColor(BRAND_COLOR)
.setContentTitle(LOCK_SCREEN_TEXT);
NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
.setSmallIcon(R.drawable.ic_stat_notify)
.setColor(BRAND_COLOR)
.setContentTitle(title)
.setContentIntent(intent)
.setAutoCancel(true)
.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
.setPublicVersion(publicVersion.build())
.setPriority("new_request".equals(kind)
? NotificationCompat.PRIORITY_HIGH
: NotificationCompat.PRIORITY_DEFAULT)
.setCategory(NotificationCompat.CATEGORY_MESSAGE);
try {
NotificationManagerCompat.from(context).notify(notificationId, builder.build());
} catch (SecurityException ignored) {
}
}

static void clearShown(Context context) {
try {
NotificationManagerCompat.from(context).cancelAll();
} catch (Exception ignored) {
}
}

static String safePath(String path) {
if (path == null || !path.startsWith("/") || path.startsWith("//")
|| path.contains("\\") || path.contains("://") || path.length() > 300) {
return "/";
}
for (char value : path.toCharArray()) {
if (value < 0x21 || value == 0x7f) {
return "/";
}
}
return path;
}

static String deviceLabel() {
String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
String model = Build.MODEL == null ? "" : Build.MODEL.trim();
if (!maker.isEmpty()) {
maker = maker.substring(0, 1).toUpperCase(Locale.ROOT) + maker.substring(1);
}
if (!model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT))) {
model = (maker + " " + model).trim();
}
String label = (model.isEmpty() ? "Android" : model) + " · Android " + Build.VERSION.RELEASE;
return label.length() > 100 ? label.substring(0, 100) : label;
}
}
