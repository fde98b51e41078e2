/*
 * Shows a fixed list of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, while a bound AudioCacheService handles downloads and the cached or available
 * flags of each track. In onCreate the playlist is either requested from
 * Audio488611_PlaylistManager (load, or expand when loading fails) or built at once from resource
 * arrays. Loaded lists come back as local broadcasts that PlaylistManagerReceiver turns into the
 * activity's playlist. onStart binds both services and registers the three receivers, and onStop
 * undoes all of it, so broadcast-driven UI updates only happen between those two calls. Shuffle
 * and repeat modes are kept in shared preferences and copied into both the local playlist and the
 * service's playlist. Ringtone, notification and alarm actions first pass through the
 * write-settings and storage permission steps, then hand the chosen track to SetRingtoneService.
 */
package com.valvotia.ryeowookbestsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own transport buttons, and as the track click and track menu
 * listener of the PlaylistAdapter that refreshAdapter creates with this activity passed in both
 * roles.
 */
public class Audio488611 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	//
	// Intent Extras
	//
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	//
	// Saved Instance State Keys
	//
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle key under which pendingTrackItem is stored as a Parcelable, so a track-info fetch
	 * that was under way when the activity was recreated is started again in onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Bundle key for lastBadUrl; after recreation the restored value is still compared against
	 * stream URIs in isNotLastBadUrl.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	/**
	 * Though listed with the bundle keys, this is only used as the preference key for the repeat
	 * mode name in getRepeatMode and setRepeatMode.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Saves progressWhenReady, so a refresh spinner that was asked for before the options menu
	 * existed is still shown once onCreateOptionsMenu runs again.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Saves refreshActionReady, which decides whether onCreateOptionsMenu keeps the refresh item
     * or removes it.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Saves playlistExpandable, so a recreated activity whose manager is still loading does not
     * need to recompute it from the resource arrays.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Saves the text last passed to setTrackTitle, which onCreate shows again before any service
     * broadcast arrives.
     */
    private static final String STATUS_TEXT = "StatusText";

	//
	// Preference Keys & Values
	//
	private static final String PREFS_NAME = "com.valvotia.ryeowookbestsongs.AudioActivity";
	/**
	 * Preference key, in the PREFS_NAME file, holding the ShuffleMode constant name; SEQUENTIAL is
	 * the default when it is absent.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go to the activity's own getPreferences file
	 * rather than PREFS_NAME; LIST_INDEX is read back by refreshAdapter to restore the scroll
	 * position.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
	 * progress dialog starts the fetch and the info dialog shows its result.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Event Categories
	private static final String EVENT_CATEGORY = "Audio";

	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means no auto play. It
	 * is reset to -1 once used, so a later reconnect or adapter refresh does not start the track
	 * again.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance = false;

    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;

    // Refresh Action
    private MenuItem refreshMenuItem = null;
    /**
     * True when showRefreshSpinner ran while refreshMenuItem was still null; onCreateOptionsMenu
     * then starts the spinner itself.
     */
    private boolean progressWhenReady = false;
    /**
     * True only for an expandable playlist, and only then does the menu keep a refresh item.
     */
    private boolean refreshActionReady = false;

    /* package access */ boolean showingTrackInfo = false;
	/**
	 * The activity's current playlist. It is swapped for the service's copy when both describe the
	 * same list, and for the manager's copy when a load or expand broadcast arrives, so other
	 * objects may hold the same instance.
	 */
	private Playlist playlist = null;
	private AudioCacheApi cacheApi = null;
	/**
	 * Seek bar, title, time and button views are looked up lazily; onStop sets titleView and
	 * seekBar back to null so they are found again after the next start.
	 */
	private SeekBar seekBar = null;
	private TextView currentTimeView = null;
	private TextView totalTimeView = null;
	private TextView titleView = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;

    /**
     * Index passed to DisplayNames; set from DisplayNames.getDefaultIndex in onCreate and used for
     * the fallback share text.
     */
    int displayNameIndex = -1;

	/**
	 * Pending ringtone action (1 ringtone, 2 notification, 3 alarm) and the track it applies to,
	 * kept across the confirm dialogs, the system settings screen and the permission request; -1
	 * in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	// Player type from preferences
	private PlayerType playerType = PlayerType.STREAM;

	// Toast
	private Toast toast = null;

	// Theme colors
	private int primaryColor = 0xdfffffff;
	/**
	 * Both colors start as a placeholder and are replaced in applyThemeColors, which onCreate
	 * calls with -1 before any toolbar swatch arrives.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bindService
	 * call already made, so onStart does not issue a second bind before the first connects.
	 */
	private boolean serviceBound = false;
    private boolean serviceBinding = false;

	/**
	 * The menu feature switches are only read in this class; each one gates both adding its
	 * context menu entry and handling it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the blinking current-time label, flipped on every run of the blinker's runnable.
	 */
	private boolean textVisible = false;
	/**
	 * Created during construction, so it posts to that thread's looper; showTrackInfo and the info
	 * task error paths use it to run dialog changes there.
	 */
	private final Handler handler = new Handler();

    // Track info dialog
    /* package access */ View trackInfoView;
    /* package access */ int trackInfoScrollY;
    /* package access */ String trackInfoTitle;
    /* package access */ String trackInfoAlbum;
    /* package access */ String trackInfoArtist;
    /* package access */ String trackInfoYear;
    /* package access */ String trackInfoShoutcast;
    /* package access */ String trackInfoDescription;
    /* package access */ AudioItem pendingTrackItem;
    /* package access */ BaseTrackTask pendingTask;
    /* package access */ volatile String lastBadUrl;

    // Cache status sync
    private CacheSyncTask cacheTask;

    // Music service
    private AudioService audioService = null;
    /**
     * On connect, takes the service instance, reconciles the service's playlist with the local one
     * and then carries out any auto play that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes out of the BinderWrapper's serviceRef; the null checks
            // that follow keep the screen usable if that yields null.
            audioService = (AudioService) ((BinderWrapper) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service paused on this playlist makes the current time label blink until playback
            // resumes or stops.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service without a list, or with an empty one, takes the local playlist from
                // the first position and is marked not resumable.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Service does not have a current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumable(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // Use the service's copy of this playlist
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumable(false);
                    // recyclerView is used without a null check here; onCreate has already looked
                    // it up before any bind is made.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }

                // Auto play waits until the playlist is settled. An explicit track index wins over
                // autoPlayFirst, and both are cleared so that a reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are refreshed after connect because getShuffleMode and getRepeatMode can fall
            // back to the playlist's or the service's mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared; onStart binds again when both flags are false.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * True when the resource arrays call for expansion; decides between loading and expanding via
     * the manager or building the list at once, and whether onStop and onRestart talk to the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once the service and the playlist are both available;
     * onCreate sets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * Handles result broadcasts from Audio488611_PlaylistManager. LOADED and EXPANDED replace the
     * local playlist with the manager's current one; NOT_LOADED falls back to expanding the list
     * from resources, whose result comes back later as EXPANDED; SAVED is ignored; ERROR only
     * matters for expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // In both replacing branches, isCurrentPlaylist is taken before the playlist field
            // changes, so it compares the service's list with the old local list; a service with
            // no list counts as current.
            if ("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded and is available from Audio488611_PlaylistManager
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get and apply playback options to this playlist before replacing it
                Playlist.RepeatMode rm = getRepeatMode();
                // Modes are read before the replacement so the new list keeps the user's stored
                // choice instead of the values saved with it.
                Playlist.ShuffleMode sm = getShuffleMode();

                // Get the loaded playlist
                Playlist theList = Audio488611_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the old playlist and UI untouched.
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // If the Audio service has a current playlist, merge with it
                    mergeWithServicePlaylist(playlist);

                    // The adapter is created on first use, or rebound to the new list otherwise,
                    // and also runs any pending auto play.
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The adopted list is written back through the manager, which also makes it
                    // the manager's current playlist.
                    savePlaylist();

                    // A service that was playing the old instance of this list is moved onto the
                    // new instance from position 0.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The UI is rebuilt from service state because the new list may now match the
                    // service's playlist.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not successfully loaded
                expandPlaylist();
            } else if ("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded and is available from Audio488611_PlaylistManager
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get and apply playback options to this playlist before replacing it
                Playlist.RepeatMode rm = getRepeatMode();
                // Same mode carry-over as the LOADED branch, for the list built from the resource
                // arrays.
                Playlist.ShuffleMode sm = getShuffleMode();

                // Get the loaded playlist
                Playlist theList = Audio488611_PlaylistManager.getCurrentPlaylist();
                // As with LOADED, a null list leaves the current playlist in place; the spinner is
                // stopped below in either case.
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // If the Audio service has a current playlist, merge with it
                    mergeWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike the LOADED branch there is no savePlaylist call here; the expand
                    // request was sent with SAVE_AFTER_EXPANDING set.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh spinner that expandPlaylist started, whether or not a list
                // arrived.
                hideRefreshSpinner();
            } else if ("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistStatus constant; valueOf needs an
                // exact match.
                String status = intent.getStringExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Nothing to do
                            break;
                        // Only a failed expansion has a visible effect: the refresh spinner is
                        // stopped. Save and load errors change nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connect the cache service is told which cache files to use, and only then is a
     * CacheSyncTask started, so the task reads the records loaded here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We have bound to our cache service, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((BinderWrapper) service).serviceRef.get();
            // Set again here because onStart also sets it from bindService's return value before
            // the connection is made.
            cacheServiceBound = true;

            // setCurrentFile and loadCache run before the sync task starts, which needs this
            // screen's cache records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio488611_cache.dat");

            // Cache records are reconciled once the service is available.
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this back reference rather
            // than through arguments to execute.
            cacheTask.activity = Audio488611.this;
            cacheTask.execute();
        }

        // cacheApi is also cleared, together with the bound flag; audioCacheService keeps its last
        // value.
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts, but only while the service plays
     * this screen's playlist; broadcasts about any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Playing, paused or stopped states of a different playlist must not touch this
            // screen's controls, hence the early return below.
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The STATE extra holds a PlayerState constant name, parsed with valueOf.
            if ("com.valvotia.ryeowookbestsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valvotia.ryeowookbestsongs.extra.STATE");
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so the Stopped case looks it up again
                        // before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        // After a stop, position and time are reset, the play button shows and
                        // blinking ends.
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked after a stop unless it shows the no-track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // While preparing, the pause button is already shown so a second tap cannot
                    // start another play request.
                    case Preparing:
                        // Update the display info
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Show that the track is preparing
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // refreshPlaybackUi sets the seek bar range from the now-known duration and
                    // starts the once-a-second progress updater.
                    case Playing:
                        // Update track length and title
                        refreshPlaybackUi();

                        // Show that the track has started playing
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause leaves the position in place and starts the blinking time label.
                    case Paused:
                        // Show that the track has paused
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }

                // Every state change refreshes all rows, so per-row state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.valvotia.ryeowookbestsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move the bar and the current time text; they do not
                // restart progressUpdater.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valvotia.ryeowookbestsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.valvotia.ryeowookbestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing name shows the no-track text.
                String audioName = intent.getStringExtra("com.valvotia.ryeowookbestsongs.extra.NOW_PLAYING_TEXT");
                // A name that arrives while the service is stopped and the title shows something
                // other than the no-track text is shown as an empty title, matching the Stopped
                // case above.
                if (audioName == null || audioName.length() == 0)
                    audioName = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    audioName = "";
                setTrackTitle(audioName);
            } else if ("com.valvotia.ryeowookbestsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.valvotia.ryeowookbestsongs.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.valvotia.ryeowookbestsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Shared by all instances; isParentReachable asks it with this activity and the style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * All three receivers are registered with this local manager, which onCreate obtains before
     * onStart can run.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Blinking feature
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run shows the label if textVisible is true and hides it otherwise, then flips the
        // flag, so successive runs alternate visible and invisible.
        public void run() {
            if (currentTimeView != null) {
                if (textVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once, then posts itself again after 1000 ms while the
     * service is playing, so it stops by itself on pause or stop, or when seekBar has been
     * cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A position of -1 shows 0:00 as the time text.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position); // Should be -1
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Registered in onStart for SetRingtoneService results; neither branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.ryeowookbestsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Received when a ringtone has been successfully set
            } else if ("com.valvotia.ryeowookbestsongs.SetRingtoneService.ERROR".equals(action)) {
                // Received when a ringtone has not been successfully set
            }
        }
    }

    /**
     * Set from the toolbar swatch's primary color and used as the music controls background.
     */
    private int toolbarColor;

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install time, so no
     * runtime check is made.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Counts a missing telephony manager as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the menu already exists the refresh item's action view is expanded at once; otherwise
     * progressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshSpinner() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Also clears progressWhenReady, so a menu created after this call does not start the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
     * carrying the name, modes and owner is set as the manager's current list first, then the
     * service is started with the array ids; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Built on the application context, so the intent does not hold the activity.
        Intent intent = new Intent("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488611_PlaylistManager.class);

        // Create the playlist with parameters from this intent
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same name as the list that onCreate builds from resources.
        builder.name = "Audio488611/playlist_921753_495624_488611";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The owner is this activity's class name.
        builder.ownerClassName = getClass().getName();

        // Store as current playlist for the Audio488611_PlaylistManager service
        Audio488611_PlaylistManager.setCurrentPlaylist(builder.build());

        // The same four array resources that onCreate passes to fromResources when expansion is
        // not needed.
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488611_track_files);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488611_track_titles);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488611_track_descriptions);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488611_track_types);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILENAME", "Audio488611_playlist.json");
        // The expanded list is saved to the same JSON file that loadPlaylist reads, so the next
        // start can load it.
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner starts after the request; hideRefreshSpinner ends it when EXPANDED or an
        // expansion ERROR arrives.
        showRefreshSpinner();
    }

    /**
     * Every start binds the audio and cache services and registers the three receivers; onStop
     * undoes each one, so they stay balanced across restarts.
     */
    @Override
	protected void onStart() {
    	super.onStart();

    	// Check what type of player should be used from preferences
    	playerType = PodcastPreferences.getPlayerType(this);

		// The serviceBinding check keeps a second bind from being issued while the first has not
		// connected yet.
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
			// Player type 0 is sent with the bind intent.
			Intent intent = new Intent("com.valvotia.ryeowookbestsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheServiceBound is set from bindService's return value, so it means the bind was
		// accepted, before onServiceConnected runs.
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Connect to status service
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters it and nulls the field, so each start registers once.
            IntentFilter filter = new IntentFilter("com.valvotia.ryeowookbestsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.ryeowookbestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.ryeowookbestsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.ryeowookbestsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.ryeowookbestsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // State, position, now-playing text, track change and error broadcasts all reach the
            // one AudioServiceReceiver.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Observe SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            // Observes ringtone results for the whole time the activity is started.
            IntentFilter filter = new IntentFilter("com.valvotia.ryeowookbestsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.ryeowookbestsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Observe Audio488611_PlaylistManager broadcasts
        if (playlistManagerReceiver == null) {
            // Observes all five manager results; without this receiver a load or expand request
            // would never update the list.
            IntentFilter filter = new IntentFilter("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the audio service connects this shows the no-track state; onServiceConnected
        // calls it again.
        refreshPlaybackUi();
	}

	/**
	 * Saves the playlist, cancels the sync task, unbinds both services, unregisters the receivers,
	 * drops cached views and stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        // A list the manager is already saving is not saved a second time.
        if (playlistExpandable && !Audio488611_PlaylistManager.isSaving(this)) {
            // Save the playlist for next time
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since its loop reads the
        // service through the activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight is released too, and both flags are cleared so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Each receiver is unregistered once and nulled, which lets onStart register a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These two views are looked up again on next use.
        titleView = null;
        seekBar = null;

        // Stop progress spinner if still visible
        hideRefreshSpinner();
	}

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; the
     * pending action goes on to the storage permission only if settings can now be written.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set; either one at -1 means the request was already
                // dropped.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
            } else
                permissionRequestCode = permissionTrackIndex = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio488611_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

	/**
	 * The item id is the track index and the group id picks the action, as set by
	 * populateContextMenu for groups 1 to 4 and 6; groups 11 to 19 use the same id convention.
	 * Unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // Entries without a track index carry -1 and are left to the base class.
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        AudioItem audioItem;
        Intent audioIntent;

        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 double as the permission request codes. When settings can be
                // written the storage permission is checked next; otherwise the settings screen is
                // asked for first and onActivityResult continues.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                    return true;
                }
                break;
            case 4:
                // Shares the listening text for the chosen track as plain text through the system
                // chooser; a missing playlist or item shows an error toast.
                if (shareMenuEnabled) {
                    Intent shareTrackIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // buildListeningText gives album, artist, year and any shareable URL
                            // along with the title.
                            String shareText = buildListeningText(track);
                            // If no listening text could be built, the share text names the
                            // display name for displayNameIndex instead.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, DisplayNames.getName(this, displayNameIndex));

                            // Share it
                            shareTrackIntent = new Intent(Intent.ACTION_SEND);
                            // Plain text with the message in EXTRA_TEXT.
                            shareTrackIntent.setType("text/plain");
                            shareTrackIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareTrackIntent != null) {
                        startActivity(shareTrackIntent);
                        return true;
                    }
                }
                break;
            // Track info only records the item and opens the progress dialog; the fetch itself
            // starts in onPrepareDialog.
            case 6: // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingTrackItem is saved in onSaveInstanceState, so the fetch survives
                        // a recreation.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
			// Downloads a track and plays it afterwards: a play intent for this index, wrapped in
			// a PendingIntent, is given to the cache service, which can start it when the download
			// completes. Live streams and items that cannot be downloaded are skipped.
			case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Separate ids from IdGenerator serve as request codes for the load and
                        // play PendingIntents.
                        int nextId = IdGenerator.next();
                        Playlist pl = playlist;
                        // The title goes into the play intent only when non-empty.
                        String title = audioItem.title;

                        audioIntent = new Intent("com.valvotia.ryeowookbestsongs.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.TRACK_INDEX", index);
                        audioIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYER_TYPE", 0);

                        if (pl != null)
                            audioIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYLIST_ID", pl.id);
                        audioIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio488611_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            audioIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.TITLE", title);

                        // The play intent also carries a PendingIntent that loads this screen's
                        // saved playlist file.
                        Intent loadIntent = Audio488611_PlaylistManager.createLoadIntent(this, "Audio488611_playlist.json");
                        audioIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent shows the unable-to-start toast instead of
                        // downloading.
                        PendingIntent autoplay = PendingIntent.getService(this, nextId, audioIntent, 0);
                        if (autoplay != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with the same URI and autoplay
                            // PendingIntent starts the service.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, autoplay);
                            else {
                                Intent i = new Intent("com.valvotia.ryeowookbestsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.valvotia.ryeowookbestsongs.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.valvotia.ryeowookbestsongs.extra.AUTOPLAY", true);
                                i.putExtra("com.valvotia.ryeowookbestsongs.extra.AUTOPLAY_INTENT", autoplay);
                                startService(i);
                            }

                            buildEventName();

                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
			case 12: // Download
                // Queues the download without autoplay; the same live-stream and downloadable
                // checks apply as for download and play.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A bound service gets queueDownload; otherwise a DOWNLOAD intent with
                        // AUTOPLAY false starts it.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.valvotia.ryeowookbestsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.valvotia.ryeowookbestsongs.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.valvotia.ryeowookbestsongs.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        return true;
                    }
                }
                break;
			case 13: // Cancel
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
			// Groups 14 and 15 both play the chosen track through playTrackAt.
			case 14:
            case 15: // Listen
                playTrackAt(index);

                buildEventName();

                getActivityTitleForAnalytics();
                break;
			case 16: // Pause
                // Pause and stop only apply when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null) {
                    // Both the same playlist and the same current index are required.
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumable(false);
                        // The action name comes from the service itself and is sent as a start
                        // command to the same class.
                        audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                break;
			case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumable(false);
                        audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                break;
			case 18: // Rewind
                // Rewind resets the stored progress of the track. If it is the service's current
                // track, playback also seeks to 0. The rows are refreshed when something changed.
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumable(false);
                        audioService.seekTo(0);

                        // The cache service keeps each track's position by URI; setting it to 0
                        // makes the row show no progress.
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);

                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(index), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
			case 19: // Delete
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        } else {
                            Intent i = new Intent("com.valvotia.ryeowookbestsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.valvotia.ryeowookbestsongs.extra.FROM_URI", audioItem.uri);
                            startService(i);
                            return true;
                        }
                    }
                }
                break;
            // Groups not listed here go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        // Recognised groups land here even when their action was skipped, so the selection still
        // counts as handled.
        return true;
	}

	/**
	 * The group id encodes the action and the item id the track index, which onContextItemSelected
	 * reads back. An index outside the playlist gives a menu with no entries.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the item exists; the header then shows its
                // title, otherwise a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires hasTelephony() to return true.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
	}

	/**
	 * Last title text shown. Receivers compare it with the no-track text to decide whether to
	 * blank or replace it, and onSaveInstanceState stores it.
	 */
	private String statusText;

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and saved
     * state still see the intended text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            // Show the text on the title
            titleView.setText(title);
        }
    }

    /**
     * The time views are looked up once and cached; a missing view leaves the text unchanged.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The label is forced visible, so stopping in the invisible phase of the blink does not leave
     * it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when the service plays this
     * screen's playlist; for any other list the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The scroll position and player state are written on every pause, so they are ready when
     * refreshAdapter runs again.
     */
    @Override
	protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
	}

    /**
     * A still-running info task is cancelled and the service reference dropped before the base
     * class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Loads an ad into the content ad layout again when the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdsHelper.loadAd(this, adLayout);
    }

    /**
     * A primary color of -1 means taking the primary color of the toolbar theme, if one is set.
     * The accent color is the theme's secondary color with the primary as fallback. Transport
     * icons and text use the primary color; the shuffle and repeat indicators use the accent
     * color.
     */
    private void applyThemeColors(int primary) {
        // Use the given primary color, else the one from the toolbar theme
        if (primary != -1)
            this.primaryColor = primary;
        else {
            // A theme id of 0 means the attribute is unset, and the current primary color stays.
            int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                this.primaryColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainTheme(this, theme));
        }

        // Accent color from the toolbar theme
        this.accentColor = this.primaryColor;
        // Without a toolbar theme the accent stays equal to the primary color.
        int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            this.accentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainTheme(this, theme), primaryColor);

        // Other things that use the theme color
        ImageView play = (ImageView)findViewById(R.id.play);
        // SRC_IN tints the whole icon in one color while keeping its shape.
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start in accent; updateShuffleIcon and updateRepeatIcon switch an
        // active mode to the primary color.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    /**
     * The swatch's primary color paints the controls background; its secondary color is passed on
     * as the primary color for icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // -1 means no primary color is available, and the background stays.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // Apply other theme colors
        applyThemeColors(secondary);
    }

    /**
     * Sets up views and listeners, restores saved state, then either asks the manager for the
     * playlist or builds it from resources. Ads, volume stream and theme colors come last.
     */
    @SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Obtained first, because onStart registers the receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488611_activity_title);

        // The controls are a ViewStub inflated here; a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than one
            // assigned by the stub.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The rest of the class uses recyclerView without null checks, so the layout has to
        // contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default display-name index is taken only while the field is still -1.
        if (displayNameIndex == -1)
            displayNameIndex = DisplayNames.getDefaultIndex(this);

        boolean needPlaylist = false;
        Intent intent = null;
        // A pending info item or an open info dialog needs the playlist, which forces a fresh load
        // below (maximum age 0).
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            needPlaylist = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                needPlaylist = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Display the saved status
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            // A spinner that was pending at save time is shown again once the menu is created.
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

            refreshActionReady = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // The auto-play index comes from the launching intent every time, even on recreation.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
        }
        autoPlayFirst = false;

        // When the manager is already loading, its result arrives as a broadcast; a second load is
        // not started.
        if (!Audio488611_PlaylistManager.isLoading(this)) {
            // Not already loading
            // Check if this list is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488611_track_types, R.array.Audio488611_track_files);

            // An expandable list is loaded from the saved JSON through the manager, and the
            // refresh item is enabled.
            if (playlistExpandable) {
                refreshActionReady = true;
                // Maximum age of the saved file: 0 when the info dialog needs the list at once,
                // else one day, which is 86,400,000 ms with DateUtils.DAY_IN_MILLIS.
                long maxAge = (showingTrackInfo || needPlaylist) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // Create and use the playlist given this list of files and titles
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio488611/playlist_921753_495624_488611";
                // A list that does not need expansion is built at once from the four resource
                // arrays.
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio488611_track_files, R.array.Audio488611_track_titles, R.array.Audio488611_track_descriptions, R.array.Audio488611_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The list has the same name as the one expandPlaylist builds.
                playlist = resourceBuilder.build();

                // The adapter is set and the list saved at once, since no broadcast will follow.
                refreshAdapter();
                savePlaylist();
            }

        } else {
            // On a fresh start while loading, expandability is computed again; after recreation
            // the restored flags are kept.
            if (savedInstanceState == null)
                refreshActionReady = playlistExpandable = Playlist.isExpandable(this, R.array.Audio488611_track_types, R.array.Audio488611_track_files);

            // If the manager is expanding, the spinner is shown now, or deferred until the menu
            // exists.
            if (Audio488611_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdsHelper.loadAd(this, adLayout);

        // Rotation is read from the default display.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Share can go to the action bar as an icon; the refresh item is kept only for expandable
     * lists and then stored in refreshMenuItem for the spinner.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Put share (settings item) in the action bar
        if (shareActionEnabled) {
            // A menu without a share item is left as it is.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Put refresh in the action bar
        if (refreshActionReady) {
            // Holding the item lets showRefreshSpinner expand its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Shows a spinner that was asked for before the menu existed.
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            // Cleared so showRefreshSpinner defers to progressWhenReady instead of touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /* package access */ void showTrackInfo(final AudioItem item, final AudioInfo info) {
        // Receives the fetched info. The pending fields are cleared at once, and the dialog swap
        // is posted to the handler so it runs on the handler's thread.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The progress dialog is removed rather than dismissed, so the next request creates it
            // again through onCreateDialog.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // A new info dialog starts at the top; only onSaveInstanceState records a
                    // different offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Fills the fields onPrepareDialog reads. With stream info, the title gains the song title and
     * the status block lists online state, listeners, peak, maximum and bitrate on five lines.
     * Artist, album and year are always left empty.
     */
    private void fillTrackInfo(AudioItem item, AudioInfo info) {
        String shoutcast;
        // Compared by reference with AudioInfo.empty(); that object and null both take the plain
        // branch.
        if (info != null && info != AudioInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // A track "Radio" playing song "Song" gives "Radio", two line breaks, then "Song"; an
            // empty song title gives just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
            // info.status 0 selects the offline text, any other value the online text.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Empty strings make onPrepareDialog hide these sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Copies the service's current track into a list that is about to replace the local one, then
     * hands that list to the service. A service playing a different playlist is left untouched; a
     * service with no list simply receives the new one.
     */
    private void mergeWithServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            // A service with no playlist skips the merge and just adopts the list below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // If they're exactly the same, merge isn't needed
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A playlist with another identity returns early, so the service keeps its own
                    // list.
                    if (!servicePlaylist.isSamePlaylist(list))
                        return;

                    // If the selected track is the same, keep the index, otherwise look it up
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept when it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item, then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // If neither search finds it the index stays -1, and the new list's
                            // current index is not changed.
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied.
                    if (list.isValidIndex(index))
                        list.setCurrentIndex(index);
                }

                // Update the current state
                list.playerState = audioService.getState();
            }
            // Starting position 0 is set together with the new list, matching the other places
            // where the service's list is replaced.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * cache path.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Runs in the background to bring the cache records of every playlist track in line with the
     * files, the network and the player. It returns true when any record changed, and
     * onPostExecute then refreshes the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Must be set before execute; the loop reads the playlist and both services through it.
         */
        Audio488611 activity;

        /**
         * Cancellation needs no cleanup; the loop checks isCancelled on every step.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Any record change sets this, and the list is refreshed only when it is true.
            boolean changed = false;

            // Check all tracks in the cache and update status if necessary
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Availability needs Wi-Fi: off Wi-Fi every available flag is cleared, and a
                // DOWNLOADED record is reset to NONE.
                boolean onWifi = NetworkChecker.isWifi();
                // Queued downloads are resumed only when the network checker allows mobile
                // downloads.
                boolean downloadsAvailable = NetworkChecker.isMobileAllowed();
                if (activity.audioService != null) {
                    // The player state counts only when the service plays this screen's playlist;
                    // otherwise the current track is an empty item that matches no track.
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            // Marks the track the service is playing, so its status is set from
                            // the player below.
                            boolean isCurrentTrack = track.isSameTrack(currentTrackItem);

                            // Only tracks with a cache record are reconciled; the player-status
                            // step below also covers tracks without one.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                // This is a cached track
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                // An available record stays available only while on Wi-Fi with its
                                // file present.
                                if (item.available) {
                                    // A cached flag is cleared when not on Wi-Fi or when the file
                                    // is missing.
                                    if (!(onWifi && activity.isCachedFilePresent(item.fileName))) {
                                        // Clearing the available flag is recorded as a change, so
                                        // the row is redrawn.
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    // Check if really cached
                                    if (onWifi && activity.isCachedFilePresent(item.fileName)) {
                                        // A DOWNLOADED record whose file is present on Wi-Fi
                                        // becomes available again; otherwise its status falls back
                                        // to NONE. Either way it counts as a change.
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                // The status is read from the record fetched before the updates
                                // above, so a status just set to NONE is still seen as its old
                                // value here.
                                CacheItem.Status status = item.status;
                                // A queued download is requested again, but never for a live
                                // stream or an item that cannot be downloaded.
                                if (downloadsAvailable && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream())
                                        activity.audioCacheService.queueDownload(track.uri);
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isPlayingCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING status left on a track that is no
                                    // longer the current one of this playlist becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED when paused, unchanged when stopped.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only availability is reconciled; play states and
                    // queued downloads are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                // This is a cached track
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.available) {
                                    // An unchanged record skips the change flag through continue.
                                    if (onWifi && activity.isCachedFilePresent(item.fileName))
                                        continue;

                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    // Records that are neither available nor DOWNLOADED need no
                                    // work.
                                    if (item.status != CacheItem.Status.DOWNLOADED)
                                        continue;

                                    // Check if really cached
                                    if (onWifi && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                // Reached only after availability or status was written.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // False when there is no playlist or no cache service.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task, an unchanged cache or a missing list view leave the rows as they
            // are.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                // Refresh list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Makes the index current, then, when the adapter has an item there and the service is known,
     * hands the playlist to the service and sends a play command for that index. Without a bound
     * service the same intent is used to bind, and the UI refresh waits for onServiceConnected.
     */
    private void playTrackAt(int index) {
        // The index is set before the service check, so the local current track moves even when
        // nothing plays.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is taken from the adapter; a missing adapter or item stops here without
        // contacting the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Without a service reference nothing is sent.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumable(false);

            // The action comes from the service and the index travels as the TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valvotia.ryeowookbestsongs.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is looked up again on the next setTrackTitle call.
            titleView = null;
            // serviceBinding is set before binding, so onStart does not issue another bind.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Sets the seek bar, times, title and buttons from the service when it plays this playlist;
     * otherwise everything is reset to the no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, because onStop drops the cached view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // A service playing another playlist, or no service, gives the reset branch.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range equals the track duration, in the same unit as the positions
                    // the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // Update title if necessary
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when the view is not known yet, nothing was
                        // shown, or the no-track text is showing, so an error message stays in
                        // place.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows as 0 and 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // An unknown duration of -1 shows 0:00 as total.
                    int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTime(TimeFormat.format(total));
                    else
                        setTotalTime("0:00");

                    // Progress polling starts only while playing; progressUpdater then keeps
                    // posting itself every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call; only changes made by the user
                // seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag always updates the time text, but seeks only when the service is
                        // on this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                });

                // The buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a matching service the bar cannot be dragged and shows 0.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows are refreshed so no row keeps a play indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lower-cases the event category and adds a suffix, so "Audio" gives "audio_event".
     */
    private static String buildEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * The PREFS_NAME file, kept separate from the per-activity getPreferences file used for scroll
     * and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored mode name wins, with SEQUENTIAL as the default name; the playlist and service
     * values are used only when no mode was obtained from preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        // A null preference object skips straight to the fallbacks.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        // Order of fallback: local playlist, then service, then SEQUENTIAL.
        if (shuffle == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * The local list is reshuffled on every switch to SHUFFLE. The service's list is reshuffled
     * only when hasSameOrder reports a different order, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The local list is reordered whenever SHUFFLE is chosen, even when it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's list, which can be the same instance as the local one, gets the mode too.
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true))
                audioPlaylist.shuffle();
        }

        // The icon follows the requested mode whether or not any playlist exists.
        updateShuffleIcon(shuffleMode);

        // Save the shuffle mode so we can use it for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new mode.
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeat == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * The service is told through setRepeatMode and the local list through its field; both are
     * updated before the icon and the preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        // Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One Toast object is reused, so quick repeated toggles replace the text instead of queueing
     * new toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	/**
	 * Items that leave retValue false also go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;

        // Menu choices are matched by resource id.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retValue = true;
                break;
            // The shuffle choices do not set retValue, so the base class also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices only work once a playlist exists; without one the item goes to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;
            // Stop sends the service's stop action; the item counts as handled even without a
            // service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;
            // The scroll position and player state are saved before the list is rebuilt from
            // resources.
            case R.id.refresh:
                savePlaybackState();

                // Refresh the playlist
                expandPlaylist();

                buildEventName();

                getActivityTitleForAnalytics();

                retValue = true;
                break;
            // Share text comes first from the service's track, then from the local current item,
            // and finally from the display-name fallback.
            case R.id.share: {
                String audioName = "";
                // With a loaded service track, its now-playing text wrapped in the listening-to
                // string is used, and a shareable URL is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    audioName = audioService.getNowPlayingText();
                    if (audioName == null || audioName.length() <= 0 || audioName.equals(getString(R.string.no_track)))
                        audioName = "";
                    else
                        audioName = getString(R.string.listening_to, audioName);

                    // For example, text "Song" with a shareable URL gives the listening-to text
                    // for "Song", a space and the URL.
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUrl())
                        audioName += (audioName.length() > 0 ? " " : "") + track.uri;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The local current track gets the same formatting as the context menu share.
                    AudioItem current = playlist.getCurrentItem();
                    audioName = buildListeningText(current);
                }

                // Empty text falls back to the listening-to text for the display name chosen by
                // displayNameIndex.
                if (audioName.length() == 0)
                    audioName = getString(R.string.listening_to, DisplayNames.getName(this, displayNameIndex));

                // The share intent is sent as plain text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioName);
                startActivity(intent);
                retValue = true;
                break;
            }
        }
		if (!retValue) {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; each press sends an
     * action intent to the service or changes the mode.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null)
            return;

        int id = view.getId();
        // Play restarts the service on this playlist at its local current index.
        if (id == R.id.play) {
            if (audioService != null) {
                // The service's list is replaced with the local one before the play command.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is requested.
                intent.putExtra("com.valvotia.ryeowookbestsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();

                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this list; otherwise only the
            // local current index moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moves the local index without starting playback.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same routing for next as for previous.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // The move is passed as a manual advance to the playlist.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Each press switches between sequential and shuffle and shows a toast naming the new
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each press cycles the repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

	//
	// PlaylistAdapter.TrackClickListener method
	//
    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored; any other index is played.
        if (index >= 0 ) {

            playTrackAt(index);

            buildEventName();

            getActivityTitleForAnalytics();
        }
    }

    /**
     * True as soon as the service holds the same playlist, even while stopped or paused.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the share sentence. Album, artist and year follow the title in parentheses, a
     * shareable URL is appended after a space, and a track without a title is named by its URI.
     * The result is always wrapped in the listening-to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackName = item.title;
            // An empty or null title skips the details and uses the URI instead.
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Title "T" with album "A" and year "Y" but no artist gives "T (A, Y)"; with only
                // an artist it gives "T (artist)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = trackName + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist)
                            details += ", " + artist;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasYear)
                        details += year;
                    trackName = details + ")";
                }
                // Only items with a shareable URL get the URI appended.
                text = item.hasShareableUrl() ? (trackName.length() > 0 ? trackName + " " : trackName) + item.uri : trackName;
            } else if (item.uri != null && item.uri.length() > 0) {
                // With no title and no URI the text is empty, but it is still wrapped.
                text = item.uri;
            }
        }
        // The listening-to format string receives the text as its only argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Brings an expandable list back in line with the manager after a restart: a list last known
     * as EXPANDED is expanded again, and one known as SAVED is loaded if the file is under a day
     * old.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

        // A list built from resources skips this step.
        if (playlistExpandable) {
            AdsHelper.onActivityRestart();

            // The status is read from the manager.
            PlaylistStatus status = Audio488611_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
	}

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAge; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.action.LOAD", null, this, Audio488611_PlaylistManager.class);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILENAME", "Audio488611_playlist.json");
        // With 0 any saved file counts as too old, which in practice forces an expansion.
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list goes to the manager through its static current playlist; the intent itself only
     * names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valvotia.ryeowookbestsongs.Audio488611.PlaylistManager.action.SAVE", null, this, Audio488611_PlaylistManager.class);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILENAME", "Audio488611_playlist.json");
        // Set before startService, so the manager sees this list when it handles the request.
        Audio488611_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and only swaps its playlist afterwards, restores the stored scroll
     * position, and runs any pending auto play when the service is already known.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter gets this activity as both track click and menu listener, and its row
            // layout.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488611));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to correct position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The first fully visible row saved by savePlaybackState; 0 when nothing was
                // saved.
                int position = preferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(position);
            }

            // Without a service, auto play waits for onServiceConnected.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Starting with a given track
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto play starts only when the service is stopped, or paused on another
                    // playlist, so it never interrupts playback in progress.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The requested index is consumed even when playback was not started.
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    // Starting with the first track
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(0);
                    }
                }
                // Cleared once the service and list both exist, whether or not a track started.
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current index when a playlist
     * exists, in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Current scroll position
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example an empty list, is stored as 0.
            if (i == RecyclerView.NO_POSITION)
                i = 0;
            // The activity's own preferences file, which refreshAdapter reads back.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor e = preferences.edit();
                if (e != null) {
                    e.putInt(LIST_INDEX, i);
                    // Player state
                    if (playlist != null) {
                        // The player state is saved by its enum name.
                        e.putString(PLAYER_STATE, playlist.playerState.name());
                        e.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // Written synchronously, so the next refreshAdapter reads the new value.
                    e.commit();
                }
            }
        }
    }

	/**
	 * Marks that the activity is being kept for a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set before the base call returns its object.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog state, the pending info item, the refresh flags and the title so
	 * onCreate can rebuild the screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // A fetch in progress is saved through its item so onCreate can start it again.
        if (pendingTrackItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);

        // Saved even when null; onCreate then restores null.
        outState.putString(LAST_BAD_HTML, lastBadUrl);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Also kept in the field, so onPrepareDialog scrolls back to it.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshActionReady);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // The title is restored in onCreate before any service broadcast.
        outState.putString(STATUS_TEXT, statusText);
	}

    /**
     * For the info dialog, each of the five sections is shown only when its text is non-empty. For
     * the progress dialog the right info task is started: a stream query for live streams, an
     * asset read for bundled files, and a remote query for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only the info dialog needs filling; its view comes from onCreateDialog.
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // A missing title shows the no-title text.
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each section has a heading, a divider line and a text view that are shown or
                // hidden together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the view
                        // has laid out its new text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Runs after layout, so the scroll is not lost to a later measure
                            // pass.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null item means nothing to fetch, and the progress dialog is closed through the
            // handler.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are asked for stream metadata; other tracks get asset or remote
                // file info.
                if (item.trackType.isLiveStream()) {
                    // A stream whose URI equals lastBadUrl is not fetched again. The dialog opens
                    // with empty info.
                    if (isNotLastBadUrl(item.uri)) {
                        // The item is kept as pending so onSaveInstanceState can store it while
                        // the task runs.
                        pendingTrackItem = item;
                        // The callback is built from this activity and the item; the task gets the
                        // stream URI.
                        StreamInfoTask task = new StreamInfoTask(new Audio488611$16(this, item));
                        pendingTask = task;
                        task.execute(new String[] {
                                item.uri
                        });
                    } else {
                        // A repeated bad stream URI shows the dialog at once with empty info.
                        showTrackInfo(item, AudioInfo.empty());
                    }
                } else {
                    // Asset and remote tracks share one result callback.
                    pendingTrackItem = item;
                    TrackInfoListener infoHandler = new Audio488611$17(this, item);
                    // Bundled tracks are read from the APK assets.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoHandler);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            // A non-empty audio folder is prefixed. For example, folder "music"
                            // and uri "a.mp3" give "music/a.mp3". Before the playlist has loaded,
                            // the screen's own folder is used.
                            String folder = playlist != null ? playlist.audioFolder : "Audio488611";
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            // openFd throws IOException for a missing or compressed asset; the
                            // catch below then clears the pending state.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {
                                    afd
                            });
                        } catch (IOException e) {
                            // After the failure, the pending task and item are cleared and a
                            // runnable is posted to the handler.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // The posted runnable gets this activity and the failed item.
                                handler.post(new Audio488611$18(this, item));
                            }
                        }
                    } else {
                        // Other tracks are queried by URI in the background.
                        RemoteInfoTask task = new RemoteInfoTask(infoHandler);
                        pendingTask = task;
                        task.execute(new String[] {
                                item.uri
                        });
                    }
                }
            } else {
                // Nothing to fetch, close the progress dialog
                if (handler != null) {
                    handler.post(new Audio488611$19(this));
                }
            }
        }
    }

    /**
     * False for a null URI or one equal to lastBadUrl, true for anything else.
     */
    private boolean isNotLastBadUrl(String url) {
        if (url == null || url.equals(lastBadUrl))
            return false;

        return true;
    }

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK or cancel clear showingTrackInfo. The progress dialog's cancel stops
	 * the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        // Only the two dialog ids are created here; any other id goes to the base class.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent, because the alert dialog hosts it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The dialog only changes the showing flag; its content is set in onPrepareDialog.
                Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops a later recreation from reopening the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, because the info tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and removes the dialog so it is
                // built fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a pending task the cancel does nothing more.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        return super.onCreateDialog(id);
    }

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu submenu = shuffle.getSubMenu();
			if (submenu != null) {
				// SEQUENTIAL checks the off item; any other mode checks the on item.
				MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu submenu = repeat.getSubMenu();
			if (submenu != null) {
				MenuItem item = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any mode not listed checks the off item.
				switch (repeatMode) {
                    case OFF:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
				if (item != null)
					item.setChecked(true);
			}
		}
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The icon and tint follow the repeat mode: ONE_TRACK uses the repeat-one icon, an active mode
	 * is tinted primary and OFF is tinted accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
			// A null mode would throw in this switch; the callers pass stored or chosen modes.
			switch (repeat) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				// One-track repeat swaps the icon as well as the tint.
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
		}
	}

    /**
     * SEQUENTIAL sets the icon and the accent tint; SHUFFLE only changes the tint to the primary
     * color and keeps the current icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
			// The mode comes from getShuffleMode or from a chosen value.
			switch (shuffle) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
				// The icon set by an earlier SEQUENTIAL or default branch stays.
				case SHUFFLE:
					shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
	}

    /**
     * Remembers the action and track, then asks for the storage permission if needed: with a
     * rationale dialog first when the system suggests one, otherwise straight away. The answer
     * arrives in onRequestPermissionsResult. With the permission already granted the ringtone is
     * set at once.
     */
    private void requestStoragePermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        // Only the write-external-storage permission is checked.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the app needs the storage permission, then try again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ok, show the system permission request dialog
                                        ActivityCompat.requestPermissions(Audio488611.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = permissionTrackIndex = -1;
                            }
                        });
            } else {
                // The action code 1 to 3 doubles as the request code, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1 to 3 map to ringtone, notification and alarm; other codes do nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Nothing to do
                    break;
            }

            // The pending action is cleared once it has been done.
            permissionRequestCode = permissionTrackIndex = -1;
        }
    }

    /**
     * Explains why write-settings access is needed, then opens the system screen for this app with
     * request code 50; onActivityResult picks the flow up afterwards.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        // Declining or cancelling clears the pending action.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ok, show the system settings screen
                                Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects this app on the settings screen.
                                request.setData(Uri.parse("package:com.valvotia.ryeowookbestsongs"));
                                // Code 50 is the one onActivityResult checks.
                                startActivityForResult(request, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the ringtone for the remembered track when the first permission was granted. The
     * pending action is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                {
                    // An empty result array, which can happen when the request is interrupted,
                    // counts as denied.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared even after a denial, so no old action lingers.
        permissionRequestCode = permissionTrackIndex = -1;
    }

    /**
     * Both buttons share the one click listener, which tells them apart by the which argument;
     * back or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Requires mounted external storage. Live streams are refused, and a ringtone is refused when
     * hasTelephony() returns false.
     */
    private void setRingtoneFromTrack(int index, int type) {
        // The external storage state is checked first.
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED continues; anything else shows a toast naming the type.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                // An invalid index gives a null item and the could-not-get toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone on a device without telephony is refused, while notification
                        // and alarm sounds are still allowed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Get path to track and create message to service, start the service
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // The item goes to the service as a parcelable extra, together with the
                        // playlist's audio folder and the ringtone type.
                        intent.putExtra("com.valvotia.ryeowookbestsongs.SetRingtoneService.AUDIO_ITEM", item);

                        intent.putExtra("com.valvotia.ryeowookbestsongs.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.valvotia.ryeowookbestsongs.SetRingtoneService.RINGTONE_TYPE", type);

                        // The receiver registered in onStart listens for the service's
                        // RINGTONE_SET and ERROR actions.
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

}
