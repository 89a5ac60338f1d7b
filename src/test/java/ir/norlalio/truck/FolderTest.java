package ir.norlalio.truck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** The backup folder through the bridge, and the rules on names and grants. */
public class FolderTest extends OnPhone {

    private static final String AUTO = "پشتیبان-خودکار-";

    private File folder;

    @Before
    public void start() throws Exception {
        folder = new File(phone.storage, "Backups");
        assertFalse(phone.call("folderStatus", "{}").getBool("ready"));
        assertEquals("Backups", phone.call("chooseFolder", "{}").getString("name"));
    }

    private String save(String name, String text) throws Exception {
        String data = android.util.Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), 0);
        return phone.call("saveFile", "{\"name\":\"" + name + "\",\"data\":\"" + data + "\"}").toString();
    }

    @Test
    public void savesListsAndDeletesAutomaticBackups() throws Exception {
        assertTrue(phone.call("folderStatus", "{}").getBool("ready"));
        save(AUTO + "1.json", "{\"a\":1}");
        save(AUTO + "2.json", "{\"a\":2}");
        save("گزارش.txt", "report");
        assertEquals("{\"a\":1}", Files.readString(new File(folder, AUTO + "1.json").toPath()));
        String names = phone.call("listFiles", "{\"prefix\":\"" + AUTO + "\"}").get("names").toString();
        assertTrue(names.contains(AUTO + "1.json") && names.contains(AUTO + "2.json"));
        assertFalse(names.contains("گزارش"));
        assertTrue(phone.call("deleteFile", "{\"name\":\"" + AUTO + "1.json\"}").getBool("deleted"));
        assertEquals("[\"" + AUTO + "2.json\"]",
            phone.call("listFiles", "{\"prefix\":\"" + AUTO + "\"}").get("names").toString());
        assertEquals("NOT_ALLOWED", phone.call("listFiles", "{\"prefix\":\"\"}").getString("code"));
    }

    @Test
    public void onlyAutomaticBackupNamesAreDeletedAndSavedNamesAreMadeSafe() throws Exception {
        save("گزارش.txt", "report");
        assertEquals("NOT_ALLOWED", phone.call("deleteFile", "{\"name\":\"گزارش.txt\"}").getString("code"));
        assertEquals("NOT_ALLOWED", phone.call("deleteFile", "{\"name\":\"" + AUTO + "../x\"}").getString("code"));
        assertTrue(new File(folder, "گزارش.txt").exists());
        save("a/b:c*?.txt", "x");
        assertTrue(new File(folder, "a-b-c--.txt").exists());
    }

    @Test
    public void aFolderWhoseGrantWasRevokedIsForgotten() throws Exception {
        Uri tree = phone.app.getContentResolver().getPersistedUriPermissions().get(0).getUri();
        phone.app.getContentResolver().releasePersistableUriPermission(tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertTrue(save(AUTO + "1.json", "x").contains("FOLDER"));
        assertFalse(phone.call("folderStatus", "{}").getBool("ready"));
        assertFalse(new File(folder, AUTO + "1.json").exists());
    }
}
