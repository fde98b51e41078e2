/*
 * Runs load, expand and save requests for a shared playlist one at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast whose action begins with
 * getActionPrefix(). Each step writes a PlaylistStatus to the status field and to private
 * SharedPreferences under STATUS, so other components can poll it through getStatus and the is...
 * helpers. A successful load or expand replaces the static currentPlaylist. Expanding rebuilds
 * that playlist with tracks from four string-array resources and can save it afterwards. A CANCEL
 * intent is caught in onStartCommand, so it can stop the loader or builder that is already
 * running.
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

public class Audio488605_PlaylistManager extends IntentService
{

	public Audio488605_PlaylistManager()
	{
		super("Audio488605_PlaylistManager");
	}

	/**
	 * Builds a LOAD request for filename that loads the file whatever its age, unlike a LOAD
	 * intent without the max-age extra.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio488605_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of zero disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. When
	 * cancelled, the stored status is left as it was; a failed read stores ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if(playlistLoader != null)
		{
			PlaylistStatus statusToSet;
			try
			{
				// now is read before opening, so time spent in open does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: with maxAge one day (86,400,000 ms) and a timestamp two days back,
					// age is 172,800,000, so the result is STALE and null.
					long age = now - playlistLoader.timestamp;
					// a saved playlist dated in the future or older than the maximum age is stale
					if(maxAge > 0L && (age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told of the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled open reaches here with playlist still null, and onHandleIntent then
				// reports CANCELLED_LOADING.
				return playlist;
			}
			catch(FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, which the caller passes on in a
				// PLAYLIST_NOT_LOADED broadcast.
				statusToSet = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				statusToSet = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(statusToSet);
		}
		return playlist;
	}

	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
	 * playlist, a null or empty filename or an IOException gives ERROR_SAVING and an ERROR
	 * broadcast without a playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// SAVING is set here even when called after expanding, so onDestroy leaves the writer
			// running.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Each broadcast action sent here is this prefix plus broadcast.NAME, and receivers must
	 * register for the full string.
	 */
	public static String getActionPrefix()
	{
		return "com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.";
	}

	/**
	 * Static, so it outlives the service instance. It changes only on a successful load or expand,
	 * or through setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the stored status rather than the field, so it works from any component after the
	 * service has gone, and returns UNKNOWN if nothing was stored. Enum.valueOf throws if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return storedStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so a getStatus call on another thread sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the current status name, which tells receivers which step failed or was
	 * cancelled, so callers call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Each outcome is broadcast through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is reading or writing is cancelled unless a save is running, so a save in
		// progress is left to finish.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
			playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String action = intent.getAction();
		if(ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the filename is checked, so an empty or null filename moves
			// it on to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean stopped;
			// Without the extra, the maximum age is one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if(filename != null && !"".equals(filename))
			{
				Playlist loaded = loadPlaylist(filename, maxAge);
				// A cancel flag from onStartCommand, a cancelled loader or an expander cancelled
				// earlier in this instance all count as stopped, and the load result is then
				// dropped.
				stopped = cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled();
				if(!stopped)
				{
					// null covers NOT_FOUND, STALE, ERROR_LOADING and a status left at LOADING.
					// The status extra lets receivers tell these apart.
					if(loaded == null)
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else
					if(loaded != null)
					{
				        Intent loadedIntent = new Intent();
				        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // currentPlaylist is replaced only on success, so a failed load keeps the
				        // previous playlist.
				        currentPlaylist = loaded;
				        loadedIntent.putExtra(EXTRA_FILENAME, filename);
				        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
				        broadcastManager.sendBroadcast(loadedIntent);
					}
				} else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else
		if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on whatever currentPlaylist holds. If nothing was loaded or set, it
			// ends in ERROR_EXPANDING with no playlist id.
			Playlist playlist = currentPlaylist;
			if(playlist != null)
			{
				String playlistId = playlist.id;
				// Each resource id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an id it cannot resolve.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding;
				Playlist expanded;
				Resources resources;
				// A null filename passes this check. With the extra set true,
				// savePlaylist(expanded, null) then ends in ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel received before building starts skips the work entirely.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else
				if(playlist != null && (resources = getResources()) != null)
				{
					playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if(playlistExpander != null)
					{
						String files[] = resources.getStringArray(filesResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descriptionsResId);
						String trackTypes[] = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder builder = playlistExpander;
						// Author, details, summary and artwork carry over from the current
						// playlist, and only the tracks come from the resource arrays.
						builder.author = playlist.author;
						builder.details = playlist.details;
						builder.summary = playlist.summary;
						builder.artwork = playlist.artwork;
						expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
					} else
					{
						expanded = null;
					}
				} else
				{
					expanded = null;
				}
				// Cancellation during building takes precedence over a result, even a non-null
				// one.
				if(playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else
				if(expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
			    	// AudioService hears of the expanded playlist before currentPlaylist is
			    	// replaced and EXPANDED is broadcast.
			    	AudioService.onPlaylistExpanded(expanded);
					if(expanded != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving runs after the EXPANDED broadcast on the same worker thread, and
					// moves the status on to SAVING and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(expanded, filename);
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else
		{
			if(ACTION_SAVE.equals(action))
			{
				// SAVING is stored before savePlaylist checks its arguments, so a null
				// currentPlaylist or filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The cancel is acted on here, before queueing, because onHandleIntent handles requests
		// one by one and would see a queued cancel only after the running request ends.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if(playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Only LOAD, EXPAND, SAVE and CANCEL are recognised, and any other action is queued and then
	 * ignored.
	 */
	private static final String ACTION_CANCEL = "com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.action.SAVE";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so one playlist is shared by all instances of the service in the process.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile,
     * like the fields below.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Starts as UNKNOWN for each new instance, while the stored copy may still hold the last run's
     * value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
