/*
 * Checks KJFileManager's static file helpers against the real file system in a JUnit temporary
 * folder, and against storage volumes added to Robolectric's StorageManager shadow. Results come
 * back as plain strings, JSON text or booleans, which the tests parse before comparing. A fresh
 * KJActivity is built before each test so the helpers have a running context.
 */
package com.solvibex.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.solvibex.android.KJActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class KJFileManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private KJActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(KJActivity.class).setup().get();
    }

    /**
     * Adds a mounted volume whose id also serves as its description. A removable volume is marked
     * neither primary nor emulated; a non-removable one is marked both.
     */
    private void addVolume(String id, File path, boolean removable) {
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder(id, path, id, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(!removable)
                        .setIsRemovable(removable)
                        .setIsEmulated(!removable)
                        .build());
    }

    @Test
    public void storagePathsComeFromThePlatform() throws Exception {
        File sdCard = folder.newFolder("sdcard1");
        addVolume("primary", folder.newFolder("emulated"), false);
        // The SD card is added after the primary volume, so the lookup has to skip a non-removable
        // volume first.
        addVolume("sdcard1", sdCard, true);

        // The external storage directory is the platform's own value, not one of the added
        // volumes.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                KJFileManager.externalStorageDirectory());
        assertEquals(sdCard.getAbsolutePath(), KJFileManager.externalSDCardDirectory());
        // Caches resolve to the activity's cache directory.
        assertEquals(activity.getCacheDir().getAbsolutePath(), KJFileManager.cachesDirectory());
    }

    @Test
    public void noRemovableVolumeGivesNoSdCard() throws Exception {
        addVolume("primary", folder.newFolder("emulated"), false);
        // Only a primary, non-removable volume exists, so the SD card lookup gives null.
        assertNull(KJFileManager.externalSDCardDirectory());
    }

    @Test
    public void contentsListTheNamesAndAMissingDirectoryGivesEmpty() throws Exception {
        File dir = folder.newFolder("listed");
        new File(dir, "a.txt").createNewFile();
        new File(dir, "b").mkdir();

        // The listing comes back as JSON array text of bare names, without the directory path.
        JSONArray names = new JSONArray(KJFileManager.contentsOfDirectoryAtPath_error(dir.getPath()));
        List<String> sorted = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            sorted.add(names.getString(i));
        }
        // The names are sorted before comparing, because the test does not rely on the listing
        // order.
        Collections.sort(sorted);
        assertEquals(List.of("a.txt", "b"), sorted);
        // A path that does not exist gives the empty string, not an empty JSON array.
        assertEquals("", KJFileManager.contentsOfDirectoryAtPath_error(new File(dir, "missing").getPath()));
    }

    @Test
    public void attributesGiveModificationDateAndFreeSize() throws Exception {
        File dir = folder.newFolder("measured");
        // The attributes come back as JSON object text.
        JSONObject attributes = new JSONObject(KJFileManager.attributesOfFileSystemForPath_error(dir.getPath()));
        // The modification date is lastModified() in milliseconds, passed through unchanged.
        assertEquals(dir.lastModified(), attributes.getLong("KJFileModificationDate"));
        assertTrue(attributes.getLong("KJFileSystemFreeSize") > 0);
    }

    @Test
    public void createDirectoryOnceWithItsIntermediates() {
        File nested = new File(folder.getRoot(), "one/two");
        // The trailing slash is accepted, and both missing levels, one and two, are made in a
        // single call.
        assertTrue(KJFileManager.createDirectoryAtPath_withIntermediateDirectories_attributes_error(
                nested.getPath() + "/", true, "{}"));
        assertTrue(nested.isDirectory());
        // A second call for the existing directory returns false, so true means the directory was
        // created, not merely that it exists.
        assertFalse(KJFileManager.createDirectoryAtPath_withIntermediateDirectories_attributes_error(
                nested.getPath(), true, "{}"));
    }

    @Test
    public void createDirectoryWithoutIntermediatesFailsWhenTheParentIsMissing() {
        File orphan = new File(folder.getRoot(), "none/three");
        // Without intermediates, the missing parent makes the call return false and leaves nothing
        // behind.
        assertFalse(KJFileManager.createDirectoryAtPath_withIntermediateDirectories_attributes_error(
                orphan.getPath(), false, "{}"));
        assertFalse(orphan.exists());
    }
}
