/*
 * Runs AudioCacheMap under Robolectric with a two-entry map whose delete listener records "key
 * success". The tests check eviction, merging, status notifications, generated file names and the
 * write/read round trip.
 */
package com.BraneLix.DogSounds;

import static com.BraneLix.DogSounds.CacheItem.Status.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> reports.add(key + " " + success));

    private String newFile(String name) throws IOException {
        File file = new File(context.getCacheDir(), name);
        // The test fails if the file already exists, because eviction only deletes and reports
        // files that are really on disk.
        assertTrue(file.createNewFile());
        return file.getPath();
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedEntryThatIsNotRetainedIsDropped() throws IOException {
        map.setPath("a", newFile("a"));
        // Retaining a protects it, so when c pushes the map past two entries, the oldest
        // unretained entry, b, is dropped.
        map.setRetained("a", true);
        String b = newFile("b");
        map.setPath("b", b);
        map.setPath("c", newFile("c"));
        assertTrue(map.isCached("a"));
        assertFalse(map.contains("b"));
        assertTrue(map.contains("c"));
        // Eviction deletes b's file and reports a single successful deletion, while a and c stay.
        assertFalse(new File(b).exists());
        assertEquals(List.of("b true"), reports);
    }

    @Test
    public void mergeReplacesTheSameKeys() {
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setStatus("a", QUEUED);
        map.setStatus("b", QUEUED);
        // Only b is in both maps, so merge copies other's DOWNLOADED over it while a keeps QUEUED.
        other.setStatus("b", DOWNLOADED);
        map.merge(other);
        assertEquals(QUEUED, map.getItem("a").status);
        assertEquals(DOWNLOADED, map.getItem("b").status);
    }

    @Test
    public void statusListenerFiresOnChangeOnly() {
        List<String> changes = new ArrayList<>();
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        map.setStatus("a", QUEUED);
        // Repeating a status, even with new progress, does not notify, so only two changes are
        // recorded.
        map.setStatus("a", QUEUED);
        map.setProgressAndStatus("a", 50, QUEUED);
        map.setProgressAndStatus("a", 100, DOWNLOADED);
        assertEquals(List.of("a QUEUED", "a DOWNLOADED"), changes);
    }

    @Test
    public void generatedNamesAreUnique() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The query is ignored because only the last path segment names the file.
        String first = map.generateFileName("http://127.0.0.1/dogs/bark.mp3?size=1");
        assertEquals(new File(map.getDirectory(), "bark.mp3").getPath(), first);
        // With bark.mp3 now on disk, the same segment from a different folder gets the -1 suffix
        // before the extension.
        assertTrue(new File(map.getDirectory()).mkdirs() && new File(first).createNewFile());
        assertEquals(new File(map.getDirectory(), "bark-1.mp3").getPath(),
                map.generateFileName("http://127.0.0.1/cats/bark.mp3"));
    }

    @Test
    public void writeThenReadRestoresTheEntries() throws IOException {
        // Paths need not exist for write and read; the round trip restores status, progress, path
        // and the retained flag.
        map.setPath("a", "/sdcard/a.mp3");
        map.setRetained("a", true);
        map.setProgressAndStatus("a", 7, DOWNLOADED);
        map.setStatus("b", ERROR);
        map.write(context, "cache");
        AudioCacheMap read = new AudioCacheMap(2, null);
        read.read(context, "cache");
        assertTrue(read.isCached("a"));
        assertEquals("a.mp3", read.getFileName("a"));
        assertEquals(7, read.getItem("a").progress);
        assertEquals(DOWNLOADED, read.getItem("a").status);
        assertEquals(ERROR, read.getItem("b").status);
        // b has a status but no path and is not retained, so it is not counted as cached.
        assertFalse(read.isCached("b"));
    }
}
