/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding
 * helpers can query progress without a service instance. A load reads a file, may reject it as
 * stale, and puts the result in the static cachedPlaylist. Expansion rebuilds that cached playlist
 * with tracks from four string-array resources and can chain a save, and a save writes the cached
 * playlist to a named file. Expand and save therefore need a prior successful load or
 * setCachedPlaylist. Cancel requests arrive on the main thread through onStartCommand and flag the
 * shared fileTask and expander, which the worker checks after each step.
 */
package com.valvotia.ryeowookbestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488607_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from getPrefix(), so senders and receivers must use
	 * these constants rather than literal strings.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	/**
	 * Private, and only createLoadIntent sets it here; a load intent without it falls back to a
	 * one-day limit in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared between the worker thread and the main thread (onStartCommand, onDestroy); volatile
	 * makes the CANCELLED write visible to the worker. loadPlaylist and savePlaylist each replace
	 * it.
	 */
	private volatile Playlist.PlaylistFile fileTask;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value given to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio488607_PlaylistManager() {
		super("Audio488607_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio488607_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a file loaded through
		// this intent is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only if open was neither cancelled nor failed and the file passes the
	 * age check; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status
	 * for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null) {
			try {
				// The clock is read before open, so time spent opening does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				fileTask.open(this, filename);
				// If open was cancelled, the status is left unchanged, and if it failed it is
				// ERROR_LOADING; either way null is returned.
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					long age = now - fileTask.timestamp;
					// Example: with maxAgeMillis = 86,400,000 (one day), a timestamp two days old
					// gives age = 172,800,000, which is too large, so the result is STALE and
					// null. A timestamp in the future gives a negative age and is also STALE.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = fileTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					}
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException ex) {
				// This catch must come before IOException because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string does not name a current constant, so renaming enum constants breaks values
	 * already saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.example.ryeowookbestsongs.Audio488607.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.";
	}

	/**
	 * Static, so it outlives any one service instance for as long as the process lives. Load and
	 * expand write it, and expand and save read it.
	 */
	static private Playlist cachedPlaylist;

	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, since expansion can end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is under way the file task is left alone, so the write is not cut short.
		// Otherwise an active read or write is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null) {
			if (fileTask.isReading() || fileTask.isWriting()) {
				fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isAddingTracks() || expander.isBuilding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day age limit; createLoadIntent passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load, so a cancel that arrived mid-load reports
				// CANCELLED_LOADING in place of whatever status loadPlaylist left.
				if (cancelled || fileTask != null && fileTask.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is set before the broadcast is sent, so a receiver that calls
						// getCachedPlaylist sees the new playlist.
						cachedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is whatever loadPlaylist left, for example STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing loaded.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the whole expansion working on one playlist even if the
				// static field changes meanwhile.
				final Playlist cachedPlaylist = Audio488607_PlaylistManager.cachedPlaylist;
				if (cachedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = cachedPlaylist.id;
				Playlist expanded = null;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				// Missing ids default to 0, which is not a valid resource, so getStringArray would
				// throw; callers must supply all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is chained only when the flag is set and the filename is not empty. A
				// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cachedPlaylist.id);
					return;
				} else if (cachedPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(cachedPlaylist.id, cachedPlaylist.name);
						if (expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							// Metadata is copied from the cached playlist, so only the track list
							// differs in the result.
							expander.description = cachedPlaylist.description;
							expander.author = cachedPlaylist.author;
							expander.category = cachedPlaylist.category;
							expander.artworkUrl = cachedPlaylist.artworkUrl;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled builder reports CANCELLED_EXPANDING even if build returned a
				// playlist; a null result without cancellation reports ERROR_EXPANDING.
				if (expander == null || !expander.isCancelled()) {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService and the cache get the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the cache means a later ACTION_SAVE writes the expanded
							// playlist.
							Audio488607_PlaylistManager.cachedPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs on the same worker thread after the broadcast, moving status
							// from EXPANDED through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is cached; with no cached playlist or no filename, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Broadcasts PLAYLIST_SAVED with the filename on success, or an error with ERROR_SAVING on bad
	 * input or IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing fileTask points onDestroy and cancel at this write rather than an earlier
		// read.
		fileTask = new Playlist.PlaylistFile(playlist);
		if (fileTask == null) {
			return;
		}
		try {
			fileTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so
	 * readStatus elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.example.ryeowookbestsongs.Audio488607.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the status set just before this call. The filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

}
