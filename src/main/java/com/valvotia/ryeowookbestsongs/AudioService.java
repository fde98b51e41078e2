/*
 * Owns one MediaPlayer at a time and the Playlist it plays. Commands arrive on the main thread
 * through onStartCommand. playTrack releases any old player, builds a new one and prepares it
 * asynchronously, and onPrepared, onCompletion and onError carry playback on from there. Every
 * state change passes through setState, which copies it into the playlist, broadcasts it and moves
 * the service in or out of the foreground. Playlist managers reach the running instance through
 * the static hooks, which post to the main thread, and the service binds AudioCacheService on
 * create so it can find downloaded files.
 */
package com.valvotia.ryeowookbestsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Screens bind to it, share their Playlist with it and send it
 * PLAY / PAUSE / STOP / NEXT / PREVIOUS with startService; it answers with local broadcasts and
 * shows a notification while playing. The getters may be called from any thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared. Stopped is also the state before anything
     * has played.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.valvotia.ryeowookbestsongs.audio.action.";
    private static final String EXTRA = "com.valvotia.ryeowookbestsongs.extra.";
    private static final String BROADCAST = "com.valvotia.ryeowookbestsongs.broadcast.";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // The running service, which the playlist managers' hooks talk to.
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in ms; used once.
     */
    public int startPosition;

    /**
     * A main-thread handler. The static hooks post through it so their work runs on the same
     * thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the bind made in onCreate connects, and again after a disconnect; meanwhile
     * getCachedPath treats every track as not downloaded.
     */
    private volatile AudioCacheService cacheService;
    /**
     * Swapped and released under this service's monitor, which getPosition also takes.
     */
    private MediaPlayer player;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile String nowPlayingText = "";
    private volatile boolean streaming;
    /**
     * -1 whenever no player is prepared; releasePlayer resets it and onPrepared fills it.
     */
    private volatile int duration = -1;
    /**
     * Set by PAUSE or setResumable. play() resumes the paused player only while this is true.
     */
    private boolean resumable;
    // A PLAY waiting for its playlist's manager to load that list.
    private String pendingPlaylistId;
    /**
     * The track to play once the list named by pendingPlaylistId arrives.
     */
    private int pendingIndex;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a BinderWrapper, and the cache service object is taken
            // out of it so its methods can be called directly.
            cacheService = (AudioCacheService) ((BinderWrapper) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called on a manager's worker thread with a freshly loaded playlist. A PLAY waiting for that
     * list installs it and plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once. With no running service, or a null list, the loaded list is
        // dropped.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted rather than run here, because this is the manager's worker thread and the
            // pending PLAY, the player and the playlist are handled on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.installLoaded(loaded);
                }
            });
        }
    }

    /**
     * Called on a manager's worker thread with the expanded list. A service playing that playlist
     * takes it, on the track it is on.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.installExpanded(expanded);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static hooks can reach this service as soon as it exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on, and this channel has to exist before
        // setState calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // BIND_AUTO_CREATE starts the cache service if it is not running; cacheService stays null
        // until onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared first so a hook called from now on finds no service.
        instance = null;
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new wrapper around this service, so bound screens call its public
        // methods directly.
        return new BinderWrapper<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Read once so NEXT and PREVIOUS act on one list even if setPlaylist swaps it meanwhile.
        Playlist list = playlist;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // PAUSE does nothing while preparing, paused or stopped.
            if (state == PlayerState.Playing) {
                player.pause();
                resumable = true;
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When next returns false nothing changes, unlike onCompletion, which stops instead.
            if (list != null && list.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(list.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (list != null && list.previous()) {
                playTrack(list.getCurrentIndex());
            }
        }
        // Not sticky: the system does not restart the service just to redeliver a null intent
        // after the process is killed.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // The track index defaults to 0 when the intent carries none.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        Playlist list = playlist;
        // A PLAY for another list (sent when a download finishes) asks its manager to load it and
        // shows the title meanwhile; onPlaylistLoaded goes on from there.
        if (playlistId != null && loadIntent != null && (list == null || !playlistId.equals(list.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the wait, and the title already shown stays.
                pendingPlaylistId = null;
            }
            return;
        }
        // Play with no current track (index -1) starts the first one.
        if (list != null && !list.isValidIndex(index)) {
            index = 0;
        }
        // The paused player is resumed only when the PLAY names the paused track itself. A
        // different index, or resumable false, rebuilds the player through playTrack.
        if (state == PlayerState.Paused && resumable && list != null && list.isCurrentIndex(index)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        playTrack(index);
    }

    private void installLoaded(Playlist loaded) {
        // A list other than the awaited one is ignored, including one that arrives after stop()
        // has cleared pendingPlaylistId.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            playTrack(pendingIndex);
        }
    }

    private void installExpanded(Playlist expanded) {
        Playlist list = playlist;
        // Only a different instance of the playlist being played is taken; isSamePlaylist decides
        // what counts as the same.
        if (list != null && list != expanded && list.isSamePlaylist(expanded)) {
            AudioItem item = currentItem;
            // The current track is found again by uri, since its index may differ in the expanded
            // list. If it is not found, the expanded list keeps its own current index.
            int index = item != null ? expanded.indexOfUri(item.uri) : -1;
            if (expanded.isValidIndex(index)) {
                expanded.setCurrentIndex(index);
            }
            // Copied so the new list shows the player's real state; setPlaylist changes the state
            // of the old list only.
            expanded.playerState = state;
            setPlaylist(expanded);
        }
    }

    /**
     * Asset tracks play from assets/<audioFolder>/<uri>, downloaded tracks from their cache file,
     * everything else by URL (streaming).
     */
    private void playTrack(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index is made current before anything can fail, so the playlist shows this track
        // even if preparing it fails.
        list.setCurrentIndex(index);
        // The old player is released before a new one is built, so only one MediaPlayer exists at
        // a time.
        releasePlayer();
        currentItem = item;
        // An empty or null title falls back to the uri; an untitled asset therefore shows its
        // path.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Assigned under the lock that getPosition and releasePlayer take, so a getPosition on
        // another thread sees the new player.
        synchronized (this) {
            player = mediaPlayer;
        }
        String cachedPath = getCachedPath(item);
        // Only a non-asset track with no usable cache file counts as streaming.
        streaming = !item.isAsset() && cachedPath == null;
        // Preparing is announced before the data source is set, so a failure right after still
        // goes from Preparing to Stopped.
        setState(PlayerState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = list.audioFolder;
                // With audioFolder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; a
                // null or empty folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed right away.
                fd.close();
            } else {
                mediaPlayer.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later through the
            // listeners set above.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // Covers a missing asset or a path or URL the player rejects.
            fail();
        }
    }

    /**
     * The cache file of a downloaded track, or null when the cache service doesn't have it.
     */
    private String getCachedPath(AudioItem item) {
        AudioCacheService cache = cacheService;
        // Only REMOTE tracks are looked up, and the cache also has to report the track as
        // downloaded.
        if (cache != null && item.isDownloadable() && cache.isDownloaded(item.uri)) {
            String path = cache.getCachedPath(item.uri);
            // The file is checked on disk as well, so an entry whose file is gone makes the track
            // stream from its uri.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        duration = mediaPlayer.getDuration();
        // Cleared after every prepare, so a start position applies once: 30000 starts this track
        // at 0:30, and the next track starts at 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * Moves on as the playlist's repeat mode and shuffle order say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist list = playlist;
        if (list != null && list.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playTrack(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stopped goes out first, so the screen's title is blanked before it shows the error.
     */
    private void fail() {
        // Taken before stop so the message names the track that failed.
        String title = nowPlayingText;
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        // Also cancels a PLAY waiting for its list, so a late onPlaylistLoaded does nothing.
        pendingPlaylistId = null;
        setState(PlayerState.Stopped);
        // stopSelf ends the started service; it stays alive while screens are still bound to it.
        stopSelf();
    }

    private synchronized void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // duration is reset even when there is no player, so getDuration reads -1 after any
        // release.
        duration = -1;
    }

    private void setState(PlayerState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
        // Playing enters the foreground with a fresh notification each time. Preparing keeps the
        // current foreground state, so moving to the next track does not drop the notification.
        // Paused and Stopped remove it.
        if (newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification(list));
        } else if (newState != PlayerState.Preparing) {
            stopForeground(true);
        }
    }

    /**
     * Opens the playlist's screen (Playlist.id is its class name).
     */
    private Notification buildNotification(Playlist list) {
        Intent open = new Intent().putExtra("fromNotification", true);
        if (list != null) {
            open.setClassName(this, list.id);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its target
        // and extras. FLAG_IMMUTABLE stops whoever receives it from changing them.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText).setContentIntent(content).setOngoing(true).build();
    }

    private void setNowPlayingText(String text) {
        // null becomes "", so getNowPlayingText never returns null; the broadcast goes out even
        // when the text is unchanged.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the given instance, so the screen and the service share one list. A list the service
     * leaves no longer shows a playing track.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        // Setting the same instance again leaves its state alone.
        if (old != null && old != newPlaylist) {
            old.playerState = PlayerState.Stopped;
        }
        playlist = newPlaylist;
    }

    /**
     * true lets the next PLAY of the paused current track continue it (pausing sets it); false
     * makes that PLAY start the track again.
     */
    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            // Changes the shared list itself, so a screen holding that list sees the new mode;
            // with no playlist the call does nothing.
            list.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasTrack() {
        // Preparing and Paused both count as having a track.
        return state != PlayerState.Stopped && currentItem != null;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while the current track plays from the network rather than a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * In ms; -1 when no track is prepared.
     */
    public synchronized int getPosition() {
        // Synchronized with releasePlayer, so the player cannot be released between the null check
        // and getCurrentPosition; while preparing it returns -1.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 when unknown.
     */
    public int getDuration() {
        return duration;
    }

    public void seekTo(int position) {
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Each action is ACTION plus its name, and onStartCommand compares against exactly these
     * strings.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
