/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and writes a PlaylistStatus to SharedPreferences
 * so other components can poll it. onStartCommand sees a cancel request on the main thread before
 * it is queued and marks the file store and the builder currently held in the fields as cancelled.
 * onHandleIntent then checks these flags after the work returns. Load and expand replace the
 * static currentPlaylist, which expand and save both read, so an expand or save normally needs a
 * successful load (or setCurrentPlaylist) before it.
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

public class Audio488611_PlaylistManager extends IntentService {

    /**
     * The broadcast prefix below extends this string, so every action and broadcast name starts
     * with it; the extra names use a different prefix.
     */
    private static final String ACTION_PREFIX =
            "com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.";

    private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

    // maximum permissible age (in milliseconds) of a playlist that's to be used
    private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile store;

    /**
     * Set only in onStartCommand and never cleared, so after one cancel every later LOAD and
     * EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; broadcasts and onDestroy read this copy rather
     * than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, so it is ready before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor required by Android
     */
    public Audio488611_PlaylistManager() {
        super("Audio488611_PlaylistManager");
    }

    /**
     * Public so other components can open the same preferences file that setStatus writes and
     * readStatus reads.
     */
    public static final String PREFS_NAME =
            "com.sampledev.ryeowookbestsongs.Audio488611.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String EXTRA_PREFIX =
            "com.valvotia.ryeowookbestsongs.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX =
            "com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Returns the string that's used as a prefix for all action and broadcast strings
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it outlives a single service instance; successful loads and expands overwrite it.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates and returns an Intent that can be used to load a previously saved playlist.
     * This is done in a separate service, since loading the playlist can be time consuming and
     * should be offloaded from the foreground thread.
     *
     * @param context Application context
     * @param filename Name of the playlist file
     * @return An Intent that can be passed to Context.startService()
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio488611_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A zero age disables the staleness test in loadPlaylist, which only applies when
        // maxAgeMillis is positive.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. For
     * cancellation reported by the store without an exception, no status is set here; a failure
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Kept in a field rather than a local so a cancel or onDestroy on the main thread can
        // reach the file being read.
        store = new Playlist.PlaylistFile();

        if (store != null) {
            try {
                // Taken before open, so the time spent opening is not added to the file's age.
                long now = System.currentTimeMillis();
                store.open(this, filename);

                // open can end cancelled or failed without throwing; on cancellation the status
                // stays LOADING and the caller detects it through store.isCancelled().
                if (!store.isCancelled() && !store.hasFailed()) {
                    // compute the age, in milliseconds, of the saved file
                    long age = now - store.timestamp;

                    // don't use the file if it's too old
                    if ((maxAgeMillis > 0) &&
                            ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // FRESH is set before the audio service is told, so a status read during that
                    // call already shows the load as done.
                    result = store.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Add the playlist to the audio subsystem
                    AudioService.onPlaylistLoaded(result);
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Returns the status of the service by reading it from the application's SharedPreferences
     *
     * @param context Application context
     * @return status of the service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status was ever written; a stored string that names no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            String statusVal = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusVal);
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Covers a SAVE or post-expand save with no current playlist, or with a null or empty
        // filename; a null filename is then left out of the error broadcast.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While status is SAVING, onDestroy leaves the store's state untouched.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any store left from a load, so a later cancel targets this write.
        store = new Playlist.PlaylistFile(playlist);
        if (store == null) {
            return;
        }

        try {
            store.save(this, filename);
            // The success path broadcasts and returns; the error report below is reached only
            // after an IOException.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);

            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If we got to here some sort of problem occurred
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preferences change together; commit writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save the status to the SharedPreferences so it can be accessed by other processes
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * True only for EXPANDING; isLoading and isSaving below also return true for EXPANDING, so
     * during an expand all three report true.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if (PlaylistStatus.EXPANDING == status) {
            result = true;
        }

        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status)) {
            result = true;
        }

        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status)) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any unfinished file operation, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isReading() || store.isWriting()) {
                    store.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }

        // Cancel any unfinished expansion
        if (expander != null) {
            if (expander.isAddingTracks() || expander.isBuilding()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before the filename check, so every exit replaces LOADING with a result or error
            // status.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; intents from
            // createLoadIntent always carry 0 and skip the age test.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    MAX_AGE_MILLISECS);

            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // If the user cancelled loading, report it instead of the result
            if (cancelled || ((store != null) && store.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent intentStatus = new Intent();
                intentStatus.setAction(BROADCAST_PLAYLIST_LOADED);
                intentStatus.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast, so receivers calling getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = playlist;
                intentStatus.putExtra(EXTRA_FILENAME, filename);
                intentStatus.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intentStatus);
            } else {
                Intent intentStatus = new Intent();
                intentStatus.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentStatus.addCategory(Intent.CATEGORY_DEFAULT);

                // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                intentStatus.putExtra(EXTRA_STATUS, status.name());
                intentStatus.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentStatus);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The id is copied before building so the cancel and error broadcasts can name the
            // playlist even if the build yields nothing.
            Playlist defaultPlaylist = currentPlaylist;
            if (defaultPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            String playlistId = defaultPlaylist.id;
            // A missing extra leaves 0, and getStringArray rejects 0 with
            // Resources.NotFoundException.
            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            boolean saveIt = false;

            // Only an empty string blocks saving here; a null filename passes, and savePlaylist
            // then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveIt = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, defaultPlaylist.id);
                return;
            } else {
                // Build the full playlist from the resource arrays
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(defaultPlaylist.id,
                            defaultPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);

                        // The builder takes only id and name, so the rest of the metadata is
                        // copied from the current playlist.
                        expander.description = defaultPlaylist.description;
                        expander.artwork = defaultPlaylist.artwork;
                        expander.category = defaultPlaylist.category;
                        expander.language = defaultPlaylist.language;

                        // addTracks returns the builder itself, so the tracks are added and the
                        // playlist built in one chain.
                        playlist = expander.addTracks(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }

            // The builder may have been cancelled from onStartCommand while build was running on
            // this thread.
            if (((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // The order is EXPANDED, audio service notice, expanded broadcast, then the
                // optional save, which moves the status on to SAVING and then SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                // Let the audio subsystem know the playlist was expanded
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent intentStatus = new Intent();
                    intentStatus.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentStatus.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;
                    intentStatus.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentStatus);
                }

                if (saveIt) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again once its checks pass; if they fail it replaces this
            // with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Just use the exit flag set in onStartCommand()
        }
    }

    /**
     * Sends the current status name, so each caller sets the failure status before calling;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intentStatus = new Intent();
        intentStatus.setAction(BROADCAST_ERROR);
        intentStatus.addCategory(Intent.CATEGORY_DEFAULT);

        intentStatus.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intentStatus.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            intentStatus.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intentStatus);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can cancel the request the
        // worker is still running instead of waiting behind it in the queue.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancel any file operation in progress
            if (store != null) {
                store.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent,flags,startId);
    }
}
