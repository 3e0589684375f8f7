/*
 * Holds a playlist snapshot and two builders for it. PlaylistLoader reads or writes the fields in
 * a fixed binary order, and PlaylistExpander appends tracks to a copied list. Each builder has a
 * volatile state that can cancel it between tracks, and the track list is only replaced once a run
 * completes. A Playlist's fields are final, but its track list is the builder's own list, not a
 * copy.
 */
package com.BraneLix.DogSounds;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of tracks with its playing state.
 */
public class Playlist {

    /**
     * PlaylistLoader writes and reads a track's fields in the order file, title, description,
     * trackType.
     */
    public static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    final String id;
    final String title;
    final List<Track> tracks;
    final boolean shuffle;
    final int repeatMode;
    final int currentTrack;

    private Playlist(String id, String title, List<Track> tracks, boolean shuffle, int repeatMode, int currentTrack) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
        this.shuffle = shuffle;
        this.repeatMode = repeatMode;
        this.currentTrack = currentTrack;
    }

    Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.title, loader.tracks, loader.shuffle, loader.repeatMode, loader.currentTrack);
    }

    /**
     * Reads a playlist from, or writes one to, an app-private file stamped with the time it was
     * written.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLING, CANCELLED
        }

        /** Set to CANCELLING from another thread to stop a running load. */
        volatile LoaderState state = LoaderState.PENDING;
        long timestamp;
        String id;
        String title;
        List<Track> tracks = new ArrayList<>();
        boolean shuffle;
        int repeatMode;
        int currentTrack;

        PlaylistLoader() {
        }

        /**
         * The playlist's track list is shared, not copied. Load assigns a new list, so a later
         * load leaves the playlist unchanged.
         */
        PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            tracks = playlist.tracks;
            shuffle = playlist.shuffle;
            repeatMode = playlist.repeatMode;
            currentTrack = playlist.currentTrack;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLING || state == LoaderState.CANCELLED;
        }

        /** A missing file throws FileNotFoundException. */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns without opening the file and ends in
            // CANCELLED.
            if (stopIfCancelling()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Fields follow the stamp in exactly the order save writes them, so any change on
                // one side must be mirrored on the other.
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                shuffle = in.readBoolean();
                repeatMode = in.readInt();
                currentTrack = in.readInt();
                List<Track> loaded = new ArrayList<>();
                // Tracks are collected in a fresh list, so a cancelled or failed load keeps the
                // previous tracks. The header fields, however, are already overwritten by then.
                for (int n = in.readInt(); n > 0; --n) {
                    // Returning here leaves state at CANCELLED, which the finally block does not
                    // touch.
                    if (stopIfCancelling()) {
                        return;
                    }
                    loaded.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                tracks = loaded;
                state = LoaderState.FINISHED;
            } finally {
                // Only a run that neither finished nor was cancelled is still RUNNING here, such
                // as one hitting EOFException on a short file. It becomes FAILED, and the
                // exception still propagates.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(System.currentTimeMillis());
                // A null id or title is written as an empty string, so it reads back as "" rather
                // than null.
                out.writeUTF(Objects.toString(id, ""));
                out.writeUTF(Objects.toString(title, ""));
                out.writeBoolean(shuffle);
                out.writeInt(repeatMode);
                out.writeInt(currentTrack);
                out.writeInt(tracks.size());
                for (Track track : tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.trackType);
                }
                state = LoaderState.FINISHED;
            } finally {
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /**
         * Turns CANCELLING into CANCELLED and returns true for either state, so callers stop as
         * soon as a cancel request is seen.
         */
        private boolean stopIfCancelling() {
            if (state == LoaderState.CANCELLING) {
                state = LoaderState.CANCELLED;
            }
            return state == LoaderState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from another one's tracks and state, with more tracks appended.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        volatile ExpanderState state = ExpanderState.PENDING;
        final String id;
        final String title;
        List<Track> tracks = new ArrayList<>();
        boolean shuffle;
        int repeatMode;
        int currentTrack;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends one track for each of files, taking the others by the same index, to a copy of
         * tracks, so that the list it started from stays as it was.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            List<Track> expanded = new ArrayList<>(tracks);
            // The count comes from files, so each other array must be at least as long, or an
            // ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; ++i) {
                // A cancel in mid-loop returns before tracks is replaced, so none of this call's
                // tracks are kept.
                if (isCancelled()) {
                    return this;
                }
                expanded.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            tracks = expanded;
            // A cancel that arrives after the loop but before this check keeps CANCELLED instead
            // of being overwritten with FINISHED.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        /**
         * The playlist shares the builder's current list. A later addTracks assigns a new list, so
         * it does not alter an already built playlist.
         */
        Playlist build() {
            return new Playlist(id, title, tracks, shuffle, repeatMode, currentTrack);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
