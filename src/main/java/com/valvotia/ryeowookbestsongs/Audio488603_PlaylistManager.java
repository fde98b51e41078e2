/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions named with getActionPrefix(). Each step records a PlaylistStatus
 * both in a field and, under "STATUS", in private SharedPreferences, so the static getStatus
 * helpers can report progress from any ContextWrapper. Results go out as local broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. The static
 * currentPlaylist is shared state: LOAD sets it, EXPAND builds from it and replaces it, and SAVE
 * writes it, so EXPAND and SAVE need a playlist loaded or set first. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the running loader or builder as cancelled.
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

public class Audio488603_PlaylistManager extends IntentService
{
    /**
     * Set by onStartCommand on a CANCEL intent and not reset anywhere here; volatile because the
     * main thread writes it while onHandleIntent reads it on the worker thread.
     */
    private volatile boolean cancelRequested;
    /**
     * The playlist file reader or writer in use, kept in a field so onStartCommand and onDestroy
     * can mark it CANCELLED while onHandleIntent is still using it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * The builder of the current EXPAND request, held in a field so a CANCEL or onDestroy can call
     * cancel() on it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status passed to setStatus; broadcastError and PLAYLIST_NOT_LOADED send its name, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance: the playlist loaded or expanded last, or one
     * handed in through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast path uses it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit LOAD intent for this service. MAX_AGE is put as 0, which loadPlaylist
     * treats as no age limit, whereas an intent lacking the extra gets a limit of one day.
     */
    static Intent createLoadIntent(final Context context,
                                   final String playlistFilename)
    {
        final Intent retVal = new Intent(getActionPrefix() + "action.LOAD",
                                null, context, Audio488603_PlaylistManager.class);
        retVal.putExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.FILENAME", playlistFilename);
        retVal.putExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return retVal;
    }

    public Audio488603_PlaylistManager()
    {
        super("Audio488603_PlaylistManager");
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. On cancel the status is
     * left for the caller to set; a file that fails to read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis)
    {
        PlaylistStatus statusToSet = null;
        this.loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.loader != null)
        {
            try {
                long startMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (loader.hasFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                // Age is load start minus the file's timestamp: a start of 10,000 and a timestamp
                // of 4,000 give 6,000, which is stale only when maxAgeMillis is above 0 and below
                // 6,000.
                final long ageMillis = startMillis - loader.timestamp;
                // with a max age set, a modification time in the future counts as stale too
                if ((maxAgeMillis > 0)
                                && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
                {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The file is read only after the age check passes, and FRESH is stored before
                // AudioService is told of the new playlist.
                playlist = loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException notFoundEx)
            {
                // FileNotFoundException extends IOException, so it must be caught first to be
                // reported as NOT_FOUND rather than ERROR_LOADING.
                statusToSet = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_LOADING;
            }
        }
        // statusToSet is non-null only after an exception, so the earlier returns keep the status
        // they already set.
        if (statusToSet != null)
            this.setStatus(statusToSet);
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, so code outside the service can see progress;
     * UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException if the stored
     * string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        final SharedPreferences mainPrefs
                    = context.getSharedPreferences("com.exampleapps.ryeowookbestsongs.Audio488603.PlaylistManager",
                                                   Context.MODE_PRIVATE);
        if ((mainPrefs == null)
                || (! (mainPrefs.contains("STATUS"))))
            return PlaylistStatus.UNKNOWN;
        return PlaylistStatus.valueOf(mainPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Prefix of every action and broadcast name; an intent is handled only if its action is this
     * prefix followed by action.LOAD, action.EXPAND, action.SAVE or action.CANCEL.
     */
    public static String getActionPrefix()
    {
        return "com.exampleapps.ryeowookbestsongs.Audio488603.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE work on, without touching the stored
     * status.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist)
    {
        Audio488603_PlaylistManager.currentPlaylist = newPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename stores ERROR_SAVING and broadcasts ERROR
        // without writing anything.
        if ((playlist == null)
                        || (filename == null) || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // SAVING is set here as well because savePlaylist is also reached from EXPAND, where the
        // status is EXPANDED at this point.
        this.setStatus(PlaylistStatus.SAVING);
        // The writer reuses the loader field, so a CANCEL arriving during the save can mark it
        // CANCELLED.
        this.loader = new Playlist.PlaylistFile(playlist);
        if (loader == null)
            return;
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The field changes first, then the name is committed with the synchronous commit(), so
     * getStatus sees it once this returns; if the preferences or editor are null only the field
     * changes.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        this.status = newStatus;
        final SharedPreferences mainPrefs
                = this.getSharedPreferences(
                        "com.exampleapps.ryeowookbestsongs.Audio488603.PlaylistManager", Context.MODE_PRIVATE);
        if (mainPrefs == null)
            return;
        SharedPreferences.Editor spEditor = mainPrefs.edit();
        if (spEditor == null)
            return;
        spEditor.putString("STATUS", newStatus.name());
        spEditor.commit();
    }

    /**
     * Sends ERROR carrying the current status name, so callers set the failure status before
     * calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio488603_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the stored status, so they reflect the last committed setStatus, not this
     * instance's field.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return (Audio488603_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus currentStatus = Audio488603_PlaylistManager.getStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING)
                        || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus currentStatus = Audio488603_PlaylistManager.getStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING)
                        || (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During SAVING the loader is left alone so a save in progress is not cancelled; otherwise
        // a loader still reading or writing and a builder still adding tracks or building are
        // cancelled as the service goes down.
        if (this.status != PlaylistStatus.SAVING)
            if (this.loader != null)
                if (this.loader.isReading() || this.loader.isWriting())
                    this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if (this.expander != null)
            if (this.expander.isAddingTracks() || this.expander.isBuilding())
                this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            // LOADING is stored before the filename check, so isLoadingOrExpanding is true for the
            // whole request.
            this.setStatus(PlaylistStatus.LOADING);

            final String filename
                        = intent.getStringExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.FILENAME");
            // Without the MAX_AGE extra the limit is one day; createLoadIntent puts 0, which turns
            // the age check off.
            final long maxAge
                        = intent.getLongExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || "".equals(filename))
            {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Cancellation wins over the result: a playlist that did load is dropped here and
            // CANCELLED_LOADING broadcast, though loadPlaylist has already passed it to
            // AudioService. The expander check also sees a builder left by an earlier EXPAND on
            // this instance.
            if (this.cancelRequested
                        || ((this.loader != null) && this.loader.isCancelled())
                        || ((this.expander != null) && this.expander.isCancelled()))
            {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // null here means stale, not found or failed; the status loadPlaylist stored goes out
            // with PLAYLIST_NOT_LOADED so receivers can tell which.
            if (playlist == null)
            {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null)
            {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new one.
                Audio488603_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }
        if ((getActionPrefix() + "action.EXPAND").equals(action))
        {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on one snapshot of the shared playlist, so a setCurrentPlaylist call
            // during the build does not change what is built.
            final Playlist currentPlaylistUsedInExpanding
                                = Audio488603_PlaylistManager.currentPlaylist;
            if (currentPlaylistUsedInExpanding == null)
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String currentPlaylistId = currentPlaylistUsedInExpanding.id;
            // The four resource ids each default to 0 when their extra is missing; their string
            // arrays are passed together to addTracks.
            final int filesResId
                        = intent.getIntExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId
                        = intent.getIntExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId
                        = intent.getIntExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId
                        = intent.getIntExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename
                        = intent.getStringExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.FILENAME");
            // Saving afterwards needs the flag and a filename that is not empty; a null filename
            // passes this test, and savePlaylist then stores ERROR_SAVING.
            final boolean saveAfterExpanding
                        =    (!"".equals(filename))
                                && intent.getBooleanExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist newExpandedPlaylist = null;
            // A CANCEL that arrived before the build began ends the request with
            // CANCELLED_EXPANDING and the old playlist's id.
            if (this.cancelRequested)
            {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylistUsedInExpanding.id);
                return;
            }
            else if (currentPlaylistUsedInExpanding != null)
            {
                final Resources res = this.getResources();
                if (res != null)
                {
                    this.expander = new Playlist.PlaylistBuilder(currentPlaylistUsedInExpanding.id,
                                currentPlaylistUsedInExpanding.name);
                    if (this.expander != null)
                    {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypesStr = res.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder builder = this.expander;
                        // The old playlist's modification time, title, name and url are copied
                        // onto the builder before the tracks are added.
                        builder.lastModifiedMillis = currentPlaylistUsedInExpanding.lastModifiedMillis;
                        builder.title = currentPlaylistUsedInExpanding.title;
                        builder.name = currentPlaylistUsedInExpanding.name;
                        builder.url = currentPlaylistUsedInExpanding.url;
                        newExpandedPlaylist = builder.addTracks(files, titles, descriptions,
                                            trackTypesStr).build();
                    }
                }
            }
            // Cancellation is checked before the null result, so a cancelled build reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if ((this.expander != null) && this.expander.isCancelled())
            {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylistId);
                return;
            }
            if (newExpandedPlaylist == null)
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, currentPlaylistId);
                return;
            }
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(newExpandedPlaylist);
            if (newExpandedPlaylist != null)
            {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before PLAYLIST_EXPANDED goes out, so receivers
                // read the expanded one.
                Audio488603_PlaylistManager.currentPlaylist = newExpandedPlaylist;
                broadcastIntent.putExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.PLAYLIST_ID", newExpandedPlaylist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving runs in the same worker call after the broadcast, moving the status from
            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
                this.savePlaylist(newExpandedPlaylist, filename);
            }
            return;
        }
        if ((getActionPrefix() + "action.SAVE").equals(action))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever the shared playlist holds; with none loaded, savePlaylist
            // stores ERROR_SAVING and broadcasts ERROR.
            final Playlist playlistToSave = Audio488603_PlaylistManager.getCurrentPlaylist();
            final String filenameToSaveAs = intent.getStringExtra("com.exampleapps.ryeowookbestsongs.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlistToSave, filenameToSaveAs);
        }
        else if ((getActionPrefix() + "action.CANCEL").equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
     * work already running in onHandleIntent: it sets the flag, cancels the loader and builder and
     * calls stopSelf. The CANCEL intent still goes to super, so it is queued too and reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ((intent != null)
                && ((getActionPrefix() + "action.CANCEL")
                                .equals(intent.getAction())))
        {
            this.cancelRequested = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
