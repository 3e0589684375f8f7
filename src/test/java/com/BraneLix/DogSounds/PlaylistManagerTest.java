/*
 * Tests the playlist manager service by calling onHandleIntent directly on the test thread and
 * reading the first local broadcast it sends back. setUp registers for the five result actions,
 * builds the service and puts a one-track playlist in the static current slot, which the manager
 * reads and replaces. AudioService's static loadedPlaylist and expandedPlaylist show what the
 * manager handed on. The requests cover saving and loading, stale and missing files, expanding
 * from the shipped resource arrays, and cancelling.
 */
package com.BraneLix.DogSounds;

import static com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper; run clears it before each request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audioplayer_1609950222_db211148b6_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED, ACTION_PLAYLIST_EXPANDED,
                ACTION_PLAYLIST_SAVED, ACTION_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Audioplayer_1609950222_db211148b6_PlaylistManager.class).create().get();
        // The current playlist is static, so each setUp puts back the same playlist of one "yap"
        // track.
        setCurrentPlaylist(new Playlist.PlaylistExpander("dogs", "Dogs")
                .addTracks(new String[] {"yap"}, new String[] {"Yap"}, new String[] {"A puppy"}, new String[] {"audio"})
                .build());
    }

    /** Runs a request on the manager and returns the first broadcast it sends. */
    private Intent run(Intent request) {
        broadcasts.clear();
        manager.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        // Throws when the request sent no broadcast; the manager may send more, as expand sends
        // EXPANDED and then SAVED.
        return broadcasts.get(0);
    }

    private static List<String> tracks(Playlist playlist) {
        // One string per track, file|title|description|type, so playlists compare by content
        // rather than identity.
        return playlist.tracks.stream().map(t -> t.file + "|" + t.title + "|" + t.description + "|" + t.trackType)
                .collect(Collectors.toList());
    }

    private static Intent expand(String filename) {
        // Names the four resource arrays to append and the file to save to, and asks for a save
        // once the playlist is expanded.
        return new Intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.sound_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.sound_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.sound_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.sound_track_types)
                .putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        Playlist saved = getCurrentPlaylist();
        assertEquals(ACTION_PLAYLIST_SAVED, run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "dogs")).getAction());
        Intent loaded = run(createLoadIntent(app, "dogs"));
        assertEquals(ACTION_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("dogs", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        // Loading builds a new playlist object with the same tracks and hands that same object to
        // AudioService.
        assertNotSame(saved, getCurrentPlaylist());
        assertEquals(tracks(saved), tracks(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.loadedPlaylist);
    }

    /**
     * Instrumenting the app's package lets its clock reads follow the Robolectric clock, which
     * idleFor then moves two days ahead.
     */
    @Test
    @Config(instrumentedPackages = "com.BraneLix.DogSounds")
    public void loadReportsStaleMissingAndUnnamedFiles() {
        run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "old"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2));
        // The file is two days old against a one-day limit, so the load reports STALE.
        Intent stale = run(new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "old")
                .putExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS));
        assertEquals(ACTION_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));
        Intent missing = run(createLoadIntent(app, "absent"));
        assertEquals(ACTION_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));
        // With no filename the load fails with ACTION_ERROR rather than NOT_FOUND.
        Intent unnamed = run(new Intent(ACTION_LOAD));
        assertEquals(ACTION_ERROR, unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandAppendsTheShippedSoundsAndSaves() {
        Playlist before = getCurrentPlaylist();
        // The expected list holds the current track, then one entry per index of the four shipped
        // arrays.
        List<String> expected = new ArrayList<>(tracks(before));
        Resources resources = app.getResources();
        String[] files = resources.getStringArray(R.array.sound_files);
        for (int i = 0; i < files.length; ++i) {
            expected.add(files[i] + "|" + resources.getStringArray(R.array.sound_titles)[i]
                    + "|" + resources.getStringArray(R.array.sound_descriptions)[i]
                    + "|" + resources.getStringArray(R.array.sound_track_types)[i]);
        }

        assertEquals(ACTION_PLAYLIST_EXPANDED, run(expand("expanded")).getAction());
        // The save follows the expand as a second broadcast.
        assertEquals(ACTION_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        assertEquals(expected, tracks(getCurrentPlaylist()));
        // Expansion leaves the old playlist at one track and builds a new current one; the old one
        // is what AudioService.expandedPlaylist holds.
        assertEquals(1, before.tracks.size());
        assertSame(before, AudioService.expandedPlaylist);
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void cancelMakesLaterRequestsReportCancelled() {
        // CANCEL goes through onStartCommand, and both later requests, a load and an expand, still
        // see it.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        assertEquals("CANCELLED_LOADING", run(createLoadIntent(app, "dogs")).getStringExtra(EXTRA_STATUS));
        assertEquals("CANCELLED_EXPANDING", run(expand("expanded")).getStringExtra(EXTRA_STATUS));
    }
}
