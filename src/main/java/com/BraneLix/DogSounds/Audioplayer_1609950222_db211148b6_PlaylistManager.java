/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist. Each step
 * records its PlaylistStatus in a volatile field and also in a private SharedPreferences file, so
 * the static isLoading, isSaving and isExpanding checks can read it without a service instance.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A loaded
 * or expanded playlist also becomes the static currentPlaylist. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which sets a flag and cancels the loader or expander that the
 * queued work checks afterwards.
 */
package com.BraneLix.DogSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609950222_db211148b6_PlaylistManager extends IntentService {
	/**
	 * Intent actions that onHandleIntent accepts; CANCEL is also caught in onStartCommand before
	 * it is queued.
	 */
	public static final String ACTION_LOAD = "com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the outgoing local broadcasts; each one is sent with CATEGORY_DEFAULT.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.BraneLix.DogSounds.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.BraneLix.DogSounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.BraneLix.DogSounds.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.BraneLix.DogSounds.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.BraneLix.DogSounds.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.BraneLix.DogSounds.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BraneLix.DogSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.BraneLix.DogSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BraneLix.DogSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key of the single status entry that readStatus and saveStatus share in the preferences file.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with the static accessors; reads
	 * and writes are not synchronized.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so after a cancel every later load or expand
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null, context, Audioplayer_1609950222_db211148b6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, (long) 0);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers need only a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				String name = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	/**
	 * Returns null when the load is cancelled, stale, missing or unreadable, leaving the status at
	 * its previous value, STALE, NOT_FOUND or ERROR_LOADING respectively. On success it sets FRESH
	 * and notifies AudioService before returning the playlist.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age runs from the loader's stored timestamp to the
				// moment loading began.
				long timestamp = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (cancelled == false && loader.isCancelled() == false && loader.state != Playlist.PlaylistLoader.LoaderState.CANCELLED) {
					long age = timestamp - loader.timestamp;
					// Example: with a max age of one day and a file stamped two days earlier, age
					// is two days, which exceeds the limit, so the status becomes STALE and the
					// result stays null. A negative age also counts as stale unless the max age is
					// 0 or less.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						result = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast. An
	 * IOException from save ends the same way after its stack trace is printed.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean saved = false;
		if (playlist != null && playlistFilename != null && "".equals(playlistFilename) == false) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.BraneLix.DogSounds.Audioplayer_1609950222_db211148b6.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS carries the status current at the time of the call, so callers set the error
	 * status before calling this.
	 */
	private void broadcastError(String filename, String outgoingPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (outgoingPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outgoingPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The name is used for the worker thread.
	 */
	public Audioplayer_1609950222_db211148b6_PlaylistManager() {
		super("Audioplayer_1609950222_db211148b6_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast, since every broadcast helper uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader is left alone so a save in progress is not
	 * interrupted. Otherwise a pending or running load is marked CANCELLING.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING
						|| loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
				}
			}
		}
		if (expander != null) {
			if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
					|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, one intent at a time, in the order the
	 * intents arrive.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, android.text.format.DateUtils.DAY_IN_MILLIS);
				if (playlistFilename != null && "".equals(playlistFilename) == false) {
					playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
					// Checked after loadPlaylist because a CANCEL may arrive during the load. An
					// expander already cancelled earlier on this instance also counts.
					boolean cancellingPreviousLoad = (loader != null && loader.isCancelled());
					boolean cancellingPreviousExpansion = (expander != null && expander.isCancelled());
					if (cancelled || cancellingPreviousLoad || cancellingPreviousExpansion) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Null here means stale, missing or unreadable; the EXTRA_STATUS of the NOT_LOADED
				// broadcast tells which.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers that call getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist that was loaded or set most recently; with
				// none, the status becomes ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// ID_NULL is never a valid resource id, so a missing extra makes getStringArray
					// throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, Resources.ID_NULL);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, Resources.ID_NULL);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);
					boolean saveExpandedPlaylist = false;
					String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still reads the save flag, and savePlaylist then ends with
					// ERROR_SAVING.
					if ("".equals(expandedPlaylistFilename) == false) {
						saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						String[] fileResourceIds = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									fileResourceIds = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									// The expander starts from the current playlist's tracks,
									// shuffle, repeat mode and position. addTracks then takes the
									// four arrays in the order files, titles, descriptions, track
									// types.
									expander.tracks = playlist.tracks;
									expander.shuffle = playlist.shuffle;
									expander.repeatMode = playlist.repeatMode;
									expander.currentTrack = playlist.currentTrack;
									expandedPlaylist = expander.addTracks(fileResourceIds, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during addTracks takes priority over a built result, so a cancelled
					// expansion is not published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners get EXPANDED
						// first and then SAVED or ERROR.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, or sets ERROR_SAVING when there is no
				// current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy and its own
				// cancellation of the loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
