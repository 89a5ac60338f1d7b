package ir.norlalio.truck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app on the phone (Robolectric), driven by a file of lines (-Dcalls=FILE).
 * A line is a call the page posts to androidBridge.postMessage, or one of
 * "user REFRESH_TOKEN USER_ID ROLE", "send USER_ID KIND PATH TITLE" (the server),
 * "job" (Android runs the scheduled job) and "tap" (the newest notification is tapped).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        System.out.println("started " + phone.controller.get().getClass().getName()
            + " at " + shadowOf(phone.webView()).getLastLoadedUrl() + ", storage " + phone.storage);
        Notification newest = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split(" ", 5);
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("{")) {
                System.out.println("< " + phone.call(line));
            } else if (words[0].equals("user")) {
                phone.server.addUser(words[1], words[2], words[3]);
            } else if (words[0].equals("send")) {
                phone.server.send(words[1], words[2], words.length > 4 ? words[4] : "", words[3]);
            } else if (words[0].equals("job")) {
                int before = shadowOf(phone.notifications()).getAllNotifications().size();
                System.out.println(phone.runJob() ? "job ran" : "no job scheduled");
                for (Notification shown : shadowOf(phone.notifications()).getAllNotifications()) {
                    if (before-- > 0) continue;
                    newest = shown;
                    System.out.println("notification: " + shadowOf(shown).getContentTitle()
                        + " (channel " + shown.getChannelId() + ")");
                }
            } else if (words[0].equals("tap") && newest != null) {
                System.out.println("WebView loads " + phone.tap(newest));
            }
            Intent started;
            while ((started = shadowOf(phone.app).getNextStartedActivity()) != null) {
                System.out.println("activity started: " + started.getAction() + " " + started.getDataString());
            }
        }
        for (File file : new File(phone.storage, "Backups").listFiles()) {
            System.out.println("on disk: " + file + " (" + file.length() + " bytes)");
        }
        phone.stop();
    }
}
