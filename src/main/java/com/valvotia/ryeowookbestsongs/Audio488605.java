/*
 * Drives one audio playlist screen: it shows the tracks in a RecyclerView, plays them through a
 * bound AudioService, and keeps per-track download state through a bound AudioCacheService. The
 * playlist is either built from the screen's resource arrays in onCreate, or requested from
 * Audio488605_PlaylistManager with an intent; the manager answers by local broadcast, and
 * PlaylistManagerReceiver then installs the result, syncs it with the service and refreshes the
 * adapter. onStart binds both services and registers three receivers, and onStop undoes all of it,
 * so every service call is guarded by a null check on its reference. Button clicks and context
 * menu items become service intents, and AudioServiceReceiver turns the service's state broadcasts
 * back into seek bar, title and button updates. CacheSyncTask runs once the cache service connects
 * and reconciles each track's cache flags with the network state and the files on disk.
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
 * Acts as its own click listener for the control buttons and as the track click and track menu
 * listener for PlaylistAdapter rows, so every tap and context menu on a row lands in onTrackClick,
 * populateContextMenu and onContextItemSelected below.
 */
public class Audio488605 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color handed to onToolbarSwatchReady, applied to the music controls bar; it is
     * kept only when the swatch gives a value other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. Several handlers
     * compare it with the no_track string to decide whether the service's text may overwrite it,
     * and it is saved under "StatusText" so the title comes back after recreation.
     */
    private String statusText;
    /**
     * Set by audioServiceConnection from the binder and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so code that needs a live connection checks serviceBound as well as
     * this reference.
     */
    private AudioService audioService;
    private Audio488605.AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the moment bindService returns true in onStart, before the connection callback
     * runs, so a second onStart does not bind the cache service twice; onStop unbinds and clears
     * it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Audio488605.SetRingtoneReceiver setRingtoneReceiver;
    private Audio488605.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The sync task started each time the cache service connects; onStop cancels it so its
     * background loop stops at the next track.
     */
    private Audio488605.CacheSyncTask cacheTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState while the dialog is up and reapplied by onPrepareDialog, so a rotation
     * keeps the reader's place; postTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog sections. onPrepareDialog hides a section's heading, divider
     * and text together whenever its field is null or empty, so setting a field to "" removes that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null only between the context menu's
     * request and postTrackInfo or a cancel, it drives the fetch in onPrepareDialog for dialog 3,
     * and it is saved under "GettingTrackInfo" so a recreated screen can fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; postTrackInfo clears it when a result arrives.
     */
    BaseTrackTask infoTask;
    /**
     * URL of a live stream that is not queried for stream info again; saved and restored under the
     * key "LastBad7Html". It is volatile so a write from another thread is seen by the UI thread
     * without extra locking.
     */
    volatile String lastBadUrl;

    /**
     * Whether the track list must be expanded by the playlist manager instead of being built
     * directly from resources; it decides the loading path in onCreate, onRestart and onStop and
     * is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set and no specific autoplay track is pending, the first service connection or adapter
     * refresh plays track 0 and then clears this flag.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a retained instance for a configuration change, and reset
     * in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Asks for the refresh spinner before the options menu exists; onCreateOptionsMenu starts it
     * once the refresh item is found, and the flag is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes that
     * item and drops refreshMenuItem.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; the dialog's OK and cancel handlers clear it,
     * and onCreate uses it to choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be replaced by the service's own instance when that one
     * is the same playlist, so service and screen then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects; no other line here reads or writes it.
     */
    private AudioCacheApi cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index into DisplayNames used for share text when a track gives no text; -1 means not chosen
     * yet, and onCreate fills in the default.
     */
    int displayNameIndex = -1;
    /**
     * Pending sound request: the code is 1, 2 or 3 for ringtone, notification or alarm and the
     * index is the track. Both are -1 when nothing is pending, and every decline, cancel or
     * completed request resets both, so a late callback cannot act on an old track.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    // Control tint colors
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for inactive mode indicators; applyToolbarTheme derives it from the primary color
     * through the toolbar theme.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is true only between the audio service's connect and disconnect callbacks;
     * serviceBindPending is true from a bindService call until onStop, and together they stop
     * onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    // Menu options
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareButton = true;

    /**
     * Phase of the paused-time blink; each Blinker tick applies it and then flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted here by info task callbacks
     * run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate from the default display; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed, and
     * reset to -1, by the first service connection or adapter refresh that sees it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the screen to AudioService. On connect it reads the service from the binder
     * wrapper, refreshes the controls, and then reconciles playlists: a matching service playlist
     * is adopted, an empty service receives ours, and a different non-empty service playlist is
     * left alone. Pending autoplay runs last, once the service holds the right list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio488605.this.audioService = (AudioService) ((BinderWrapper) binder).serviceRef.get();
            Audio488605.this.serviceBound = true;
            // Runs before the playlists are reconciled, so the controls reflect what the service
            // is already doing when the screen opens.
            Audio488605.this.updatePlaybackUi();
            // A service paused on this same playlist makes the current time blink right away, as
            // the Paused broadcast would.
            if (Audio488605.this.audioService != null && Audio488605.this.isPlayingThisPlaylist()
                    && Audio488605.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio488605.this.startBlinking();
            }
            if (Audio488605.this.playlist != null && Audio488605.this.audioService != null) {
                Playlist servicePlaylist = Audio488605.this.audioService.getPlaylist();
                // A null or empty service playlist takes the else branch and is given ours; a
                // non-empty one that is a different playlist matches neither branch and is not
                // touched, so another screen's playback keeps going.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio488605.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's instance is adopted so its current index and player state
                        // show up in the rows without copying; the adapter is pointed at the same
                        // object.
                        Audio488605.this.playlist = servicePlaylist;
                        // Starting position 0 and no resume mean the next play request starts the
                        // track from its beginning.
                        Audio488605.this.audioService.startPosition = 0;
                        Audio488605.this.audioService.setResumable(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio488605.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio488605.this.audioService.setPlaylist(Audio488605.this.playlist);
                    Audio488605.this.audioService.startPosition = 0;
                    Audio488605.this.audioService.setResumable(false);
                }
                // A specific track from the launching intent wins over the general autoplay flag;
                // both are cleared after use so a reconnect does not start playback again.
                // Example: "AutoPlayTrack" 3 plays index 3 and sets autoPlayTrack back to -1.
                if (Audio488605.this.autoPlayTrack >= 0) {
                    Audio488605.this.playTrack(Audio488605.this.autoPlayTrack);
                    Audio488605.this.autoPlayTrack = -1;
                    Audio488605.this.autoPlayPending = false;
                } else if (Audio488605.this.autoPlayPending) {
                    Audio488605.this.playTrack(0);
                    Audio488605.this.autoPlayPending = false;
                }
            }
            // The indicators show the persisted modes, which may differ from the adopted service
            // playlist's modes until the next mode change.
            Audio488605.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, so code that guards
            // only on audioService can still reach the old service object.
            Audio488605.this.serviceBound = false;
        }
    };

    /**
     * Connects the screen to AudioCacheService; once the service is known it selects the cache
     * files and starts CacheSyncTask to reconcile the cache with the current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio488605.this.audioCacheService = (AudioCacheService) ((BinderWrapper) binder).serviceRef.get();
            Audio488605.this.cacheBound = true;
            // Sets the service's current cache file before loading the screen's own cache file, so
            // the sync task below reads state that belongs to this screen.
            Audio488605.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio488605.this.audioCacheService.loadCache("Audio488605_cache.dat");
            // The task holds the activity directly and reads its playlist and service fields from
            // a background thread; a task from an earlier connection is not cancelled here, only
            // in onStop.
            Audio488605.this.cacheTask = new CacheSyncTask();
            Audio488605.this.cacheTask.activity = Audio488605.this;
            Audio488605.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio488605.this.cacheBound = false;
            // Only the flag and cacheRequest are reset; audioCacheService keeps its last value.
            Audio488605.this.cacheRequest = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // With timeVisible starting false, the first tick hides the label and sets the flag to
            // true, the second shows it again, and so on; stopBlinking always leaves the label
            // visible.
            if (Audio488605.this.currentTimeView != null) {
                if (Audio488605.this.timeVisible) {
                    Audio488605.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio488605.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio488605.this.timeVisible = !Audio488605.this.timeVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second while the service plays. It reposts itself
     * only while isPlaying() is true, so a pause or stop ends the loop and updatePlaybackUi
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio488605.this.audioService != null) {
                if (Audio488605.this.seekBar != null) {
                    int position = Audio488605.this.audioService.getPosition();
                    // A position of -1 means the service has no position to report; the label then
                    // shows "0:00".
                    if (position != -1) {
                        Audio488605.this.seekBar.setProgress(position);
                        Audio488605.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio488605.this.seekBar.setProgress(position);
                        Audio488605.this.setCurrentTimeText("0:00");
                    }
                    if (Audio488605.this.audioService.isPlaying()) {
                        Audio488605.this.seekBar.postDelayed(Audio488605.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. A non-empty title gets its non-empty artist, album and
     * year in parentheses, joined by ", ": title "T", artist "A" and album "B" give "T (A, B)". A
     * shareable URL is appended after a space. With no title the URI alone is used, and the result
     * is always wrapped in the listening_to string, even when the track is null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // With a shareable URL, "T (A, B)" and URI "u" become "T (A, B) u"; the extra
                // space is added only when the title part is non-empty.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(com.valvotia.ryeowookbestsongs.R.string.listening_to, text);
    }

    /**
     * Turns a track into a ringtone, notification or alarm sound once storage write permission is
     * held. The pending code and index are stored first because both permission paths finish later
     * in onRequestPermissionsResult. With the permission already granted, the sound type picks the
     * RingtoneManager type and the pending request is cleared.
     */
    private void setAudioAsSound(int soundType, int trackIndex) {
        this.permissionRequestCode = soundType;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first sees a confirm
            // dialog, and only OK asks for the permission; cancel, back or an outside tap clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.valvotia.ryeowookbestsongs.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Declining or dismissing clears the pending request so a later result
                        // can't act on a stale track.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio488605.this.permissionRequestCode = -1;
                                Audio488605.this.permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending sound type doubles as the permission request code,
                                // so onRequestPermissionsResult can tell ringtone, notification
                                // and alarm apart by codes 1, 2 and 3.
                                ActivityCompat.requestPermissions(Audio488605.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio488605.this.permissionRequestCode);
                                return;
                            default:
                                Audio488605.this.permissionRequestCode = -1;
                                Audio488605.this.permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio488605.this.permissionRequestCode = -1;
                        Audio488605.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is requested at once, again with the sound type
            // as request code; the pending fields stay set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
        // starts nothing but still clears the pending request below.
        switch (soundType) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The max age is passed as
     * an extra; onCreate passes a day, or 0 while track info is involved, and onRestart passes a
     * day. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.action.LOAD", null,
                this, Audio488605_PlaylistManager.class);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILENAME", "Audio488605_playlist.json");
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a track info result from an info task callback, possibly off the UI thread. It
     * clears the task and pending item at once so a cancel or recreation does not refetch, then
     * posts the dialog work to the UI handler: close the progress dialog, fill the dialog fields,
     * show the track info dialog.
     */
    void postTrackInfo(final AudioItem item, final AudioInfo info) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio488605.this.removeDialog(3);
                    String shoutcastText;
                    // AudioInfo.empty() is matched by reference, so only that shared empty value,
                    // or null, takes the title-only branch; it is what the live stream path passes
                    // for a URL it skips.
                    if (info != null && info != AudioInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty stream song title goes below the track title after a blank
                        // line: "Track", separator, separator, "Song".
                        Audio488605.this.trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + separator + separator + info.getSongTitle() : item.title;
                        // Five lines: online or offline status by whether info.status is non-zero,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each filled into its format string.
                        shoutcastText = new StringBuilder()
                                .append(Audio488605.this.getString(info.status != 0
                                ? com.valvotia.ryeowookbestsongs.R.string.metadata_status_online
                                : com.valvotia.ryeowookbestsongs.R.string.metadata_status_offline)).append(separator)
                                .append(Audio488605.this.getString(com.valvotia.ryeowookbestsongs.R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)).append(separator)
                                .append(Audio488605.this.getString(com.valvotia.ryeowookbestsongs.R.string.metadata_peak_listeners,
                                info.peakListeners)).append(separator)
                                .append(Audio488605.this.getString(com.valvotia.ryeowookbestsongs.R.string.metadata_max_listeners,
                                info.maxListeners)).append(separator)
                                .append(Audio488605.this.getString(com.valvotia.ryeowookbestsongs.R.string.metadata_bitrate,
                                info.bitrate)).toString();
                    } else {
                        Audio488605.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    Audio488605.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blank for this dialog, so those sections
                    // are hidden; only title, the stream block and the track description can show.
                    Audio488605.this.trackInfoArtist = "";
                    Audio488605.this.trackInfoAlbum = "";
                    Audio488605.this.trackInfoYear = "";
                    Audio488605.this.trackInfoDescription = item.description;
                    // New content always opens scrolled to the top; only a dialog restored after
                    // recreation uses a saved offset.
                    Audio488605.this.trackInfoScrollY = 0;
                    Audio488605.this.showingTrackInfo = true;
                    Audio488605.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Tints the shuffle button for the mode: SHUFFLE keeps the current drawable and uses the
     * primary color; SEQUENTIAL and any other value reset the plain shuffle icon with the
     * secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(com.valvotia.ryeowookbestsongs.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.valvotia.ryeowookbestsongs.R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.valvotia.ryeowookbestsongs.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist, to the service's playlist and to the
     * persisted preference, then updates the indicator and shows the message if there is one. Both
     * lists get the mode even when they are different playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when its order differs from ours after the step
            // above; when the two already match, for example because they are the same adopted
            // instance, shuffling it again would reorder the list ours was just given.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored as the enum name under "PLAYLIST_MODE" in the shared audio preferences, which
        // loadShuffleMode reads back; commit writes before returning.
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the repeat indicator: OFF shows the plain icon in the secondary color, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the primary color. The filter set at
     * the end replaces the theme filter set in the ALL_TRACKS case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(com.valvotia.ryeowookbestsongs.R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.valvotia.ryeowookbestsongs.R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.valvotia.ryeowookbestsongs.R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.valvotia.ryeowookbestsongs.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getAttrColor(this, com.valvotia.ryeowookbestsongs.R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.valvotia.ryeowookbestsongs.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the screen's playlist, persists it under
     * "REPEAT_MODE" and updates the indicator; a null or empty message shows no toast, as used by
     * the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives; the separate cancel listener handles back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when the service is playing and its playlist is this
     * screen's; playing another screen's list still shows play here. Button views are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.valvotia.ryeowookbestsongs.R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.valvotia.ryeowookbestsongs.R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * disk path the cache service gives for that file name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last one recorded in lastBadUrl. A null URL gives
     * false.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * On Android versions that gate writing system settings, opens the system screen for this
     * package after a confirm dialog. The result returns to onActivityResult with request code 50,
     * which resumes the stored sound request; declining clears it.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        this.permissionRequestCode = soundType;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(com.valvotia.ryeowookbestsongs.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio488605.this.permissionRequestCode = -1;
                        Audio488605.this.permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system settings screen open on this app's own
                        // write-settings toggle.
                        intent.setData(Uri.parse("package:com.valvotia.ryeowookbestsongs"));
                        Audio488605.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio488605.this.permissionRequestCode = -1;
                        Audio488605.this.permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio488605.this.permissionRequestCode = -1;
                Audio488605.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Installs newPlaylist on the bound service while keeping the service's position and player
     * state when it can. Playlist.checkConsistency() runs before any comparison below. If the service
     * holds a playlist other than ours that also isn't the same list as newPlaylist, the method
     * returns early and the service keeps playing what it has. With no service or a null
     * newPlaylist it does nothing.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                if (!current.isIdenticalTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as the same item and then by URI; for example, a track the service plays at
                    // index 4 that sits at index 2 in the new list makes index 2 current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's player state lets the rows show playing or paused marks
                // for the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or ours was identical to its list, and
            // after the index recovery above.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast object is created on first use and only
     * its text changes after that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control tints. A color of -1 means none was given, so the primary color comes from
     * the toolbar theme when one is defined, and the secondary color is derived from the primary
     * through the same theme. Play, pause, skip, title and time views get the primary tint and the
     * two mode indicators get the secondary tint.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeAttrs.getResourceId(this, com.valvotia.ryeowookbestsongs.R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainTheme(this, theme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // Starts from the primary color so a missing toolbar theme leaves both tints equal.
        secondaryColor = this.primaryColor;
        int theme = ThemeAttrs.getResourceId(this, com.valvotia.ryeowookbestsongs.R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainTheme(this, theme), this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(com.valvotia.ryeowookbestsongs.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.valvotia.ryeowookbestsongs.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.valvotia.ryeowookbestsongs.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(com.valvotia.ryeowookbestsongs.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(com.valvotia.ryeowookbestsongs.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(com.valvotia.ryeowookbestsongs.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(com.valvotia.ryeowookbestsongs.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(com.valvotia.ryeowookbestsongs.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(com.valvotia.ryeowookbestsongs.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * Sends a track to SetRingtoneService after checks that each end with a long toast: external
     * storage must be mounted, a playlist must exist, the index must be valid, the track must not
     * be a live stream, and a ringtone needs a device with telephony. The service gets the item,
     * the playlist's audio folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.valvotia.ryeowookbestsongs.R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.valvotia.ryeowookbestsongs.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valvotia.ryeowookbestsongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.valvotia.ryeowookbestsongs.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.valvotia.ryeowookbestsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.valvotia.ryeowookbestsongs.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.valvotia.ryeowookbestsongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(com.valvotia.ryeowookbestsongs.R.string.unable_to_set_no_external_storage,
                getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total time view once and caches it; onStop does not clear this one.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.valvotia.ryeowookbestsongs.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the given index current and asks the service to play it. The play request is sent only
     * when the adapter has a row at that index and a service reference exists, but the local
     * current index changes even when it is not sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumable(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valvotia.ryeowookbestsongs.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi take the service's
            // now playing text, because a null titleView forces the title refresh.
            titleView = null;
            // Without a live connection the service is bound again; onServiceConnected then runs
            // updatePlaybackUi, so it is not called here.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.valvotia.ryeowookbestsongs.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always gives "audio_event"; callers call it next to getActivityTitleForAnalytics without
     * using the result.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names a RingtoneManager type for the error toasts: alarm, ringtone and notification have
     * labels and any other type throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = com.valvotia.ryeowookbestsongs.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = com.valvotia.ryeowookbestsongs.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            labelId = com.valvotia.ryeowookbestsongs.R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * The text is recorded in statusText even when the title view cannot be found, so later
     * comparisons and saved state still see it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.valvotia.ryeowookbestsongs.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the screen's resource arrays. A
     * playlist shell carrying the name, persisted modes and owner class is set as the manager's
     * current playlist first, so the expanded result keeps them; the manager is told to save after
     * expanding, and the refresh spinner starts.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio488605_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio488605/playlist_921753_495624_488605";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio488605_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILES_RES_ID",
                com.valvotia.ryeowookbestsongs.R.array.Audio488605_track_files);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.TITLES_RES_ID",
                com.valvotia.ryeowookbestsongs.R.array.Audio488605_track_titles);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.valvotia.ryeowookbestsongs.R.array.Audio488605_track_descriptions);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.valvotia.ryeowookbestsongs.R.array.Audio488605_track_types);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILENAME", "Audio488605_playlist.json");
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls swap its
     * playlist. The list scrolls back to the position savePlaybackState stored. Pending autoplay
     * then runs only if the service is stopped, or paused on another playlist, so a paused session
     * of this same list is left as it is.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.valvotia.ryeowookbestsongs.R.layout.audio_list_row_audio488605));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // The requested track is consumed even when it is not played, so it cannot start later
            // by surprise; for example a service paused on this playlist ignores "AutoPlayTrack"
            // and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returns before the final reset, so autoPlayPending stays as it was when there is
                // nothing to play.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this shared file name; scroll position and player state go
     * to the activity's own preferences instead.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.valvotia.ryeowookbestsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode, OFF when nothing is stored. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist, service and
     * OFF fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default under the
     * "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAudioPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's player state and current index, in the activity's private preferences;
     * refreshAdapter reads "listIndex" back. Nothing is written when there is no layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its playing state;
     * most service-driven UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M there is no separate permission step for writing system settings, so this
     * returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh progress on the menu item, or defers it until the menu exists
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Looks up the seek bar if it is not cached, zeroes it and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.valvotia.ryeowookbestsongs.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the pending flag too, so a menu built later does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Syncs the controls with the service. The seek bar is looked up again on every call because
     * onStop drops it. When the service holds this playlist, the bar is enabled, sized to the
     * track and moved to the current position, the seek listener is installed, and the progress
     * loop starts if playing. Otherwise the controls are reset to the no_track state and the rows
     * are redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(com.valvotia.ryeowookbestsongs.R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's now playing text replaces the title only when no title view is
                    // cached, no text was set, or the title shows no_track, so an error message
                    // shown by the ERROR broadcast is not overwritten.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(com.valvotia.ryeowookbestsongs.R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // The position of -1 means none; the bar and label then show 0 and "0:00", as
                    // does a duration of -1 on the total time label.
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the drag either way.
                        if (fromUser && Audio488605.this.audioService != null) {
                            if (Audio488605.this.isPlayingThisPlaylist()) {
                                Audio488605.this.audioService.seekTo(progress);
                            }
                            Audio488605.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(com.valvotia.ryeowookbestsongs.R.string.no_track));
            stopBlinking();
            // Rows are redrawn so no track stays marked as playing once the service no longer
            // holds this list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static current playlist before starting the
     * save, so the manager writes this exact object to "Audio488605_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.action.SAVE", null,
                this, Audio488605_PlaylistManager.class);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILENAME", "Audio488605_playlist.json");
        Audio488605_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing before the time view is known; otherwise stops the timer and leaves the label
     * visible whatever phase it was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators show the persisted modes, not the modes on the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The menu item id is the track index, and the group id names the
     * action that onContextItemSelected runs: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Nothing is added for an invalid index, and the ringtone entry is left out on devices
     * without telephony.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a null item gets the
                // generic header and only the sound and share entries.
                menu.add(6, trackIndex, 0, com.valvotia.ryeowookbestsongs.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.valvotia.ryeowookbestsongs.R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, trackIndex, 0, com.valvotia.ryeowookbestsongs.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, trackIndex, 0, com.valvotia.ryeowookbestsongs.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, trackIndex, 0, com.valvotia.ryeowookbestsongs.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, trackIndex, 0, com.valvotia.ryeowookbestsongs.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.valvotia.ryeowookbestsongs.R.string.Audio488605_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screen class names come from a string array resource.
        return getResources().getStringArray(com.valvotia.ryeowookbestsongs.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen; with the permission now
        // granted, setAudioAsSound resumes the stored request and may still ask for storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setAudioAsSound(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play hands the playlist to the service and plays its
     * current index, or 0 without a playlist. Pause and stop send service actions. Previous and
     * next control the service when it holds this playlist; otherwise they only move the local
     * cursor and redraw the rows. The shuffle and repeat indicators cycle the persisted mode and
     * toast the result. Clicks that find no service do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.valvotia.ryeowookbestsongs.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valvotia.ryeowookbestsongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == com.valvotia.ryeowookbestsongs.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == com.valvotia.ryeowookbestsongs.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == com.valvotia.ryeowookbestsongs.R.id.prev) {
                    // Another screen's playback is not skipped; the highlighted row of this list
                    // moves instead.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, com.valvotia.ryeowookbestsongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == com.valvotia.ryeowookbestsongs.R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, com.valvotia.ryeowookbestsongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == com.valvotia.ryeowookbestsongs.R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL counts as on, so a tap switches it to
                    // SEQUENTIAL.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(com.valvotia.ryeowookbestsongs.R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.valvotia.ryeowookbestsongs.R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == com.valvotia.ryeowookbestsongs.R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                    // persisted mode.
                    Playlist.RepeatMode mode = loadRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(com.valvotia.ryeowookbestsongs.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(com.valvotia.ryeowookbestsongs.R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(com.valvotia.ryeowookbestsongs.R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Runs the action chosen from a track's context menu; the item id is the track index and the
     * group id the action. Group 6 opens the track info flow; groups 1 to 3 set sounds, 4 shares
     * and 11 to 19 handle download, playback and cache actions. Id -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int handled = 0;
                contextSwitch:
                switch (groupId) {
                    case 1:
                        // Each sound entry first checks write-settings access; without it the
                        // request is parked and the system settings screen is offered, and
                        // onActivityResult resumes it.
                        if (showRingtoneOption) {
                            if (canWriteSettings()) {
                                setAudioAsSound(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (showNotificationOption) {
                            if (canWriteSettings()) {
                                setAudioAsSound(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (showAlarmOption) {
                            if (canWriteSettings()) {
                                setAudioAsSound(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (showShareOption) {
                            if (this.playlist != null) {
                                // The share text falls back to the listening_to string with the
                                // default display name only when the built text is empty.
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String text = buildNowPlayingText(track);
                                    String shareText = text.length() == 0
                                            ? getString(com.valvotia.ryeowookbestsongs.R.string.listening_to,
                                            DisplayNames.getName(this, displayNameIndex)) : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, com.valvotia.ryeowookbestsongs.R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.valvotia.ryeowookbestsongs.R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            // A failure toast leaves intent null, so the case breaks out and still
                            // returns true.
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent downloadIntent;
                            Intent controlIntent;
                            switch (groupId) {
                                // Downloads a track and plays it when ready. Two PendingIntents
                                // are built: one that plays this index in this playlist, and one
                                // that reloads the playlist file first, each under its own fresh
                                // request code. A bound cache service gets the play intent
                                // directly; otherwise a DOWNLOAD intent with AUTOPLAY set carries
                                // it. Live streams and tracks that cannot be downloaded are
                                // skipped.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                                            // Two separate IdGenerator.next() values keep the
                                            // play PendingIntent and the load PendingIntent from
                                            // being matched to each other or to older ones.
                                            int requestCode = IdGenerator.next();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = track.title;
                                            Intent playIntent = new Intent("com.valvotia.ryeowookbestsongs.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.TRACK_INDEX",
                                                    itemId);
                                            playIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYER_TYPE", 0);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio488605_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio488605_PlaylistManager.createLoadIntent(this,
                                                    "Audio488605_playlist.json");
                                            playIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (playPendingIntent != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(track.uri, false, true, playPendingIntent);
                                                    // These breaks leave only the inner switch, so the
                                                    // code after it runs the analytics calls and returns
                                                    // true.
                                                    break;
                                                }
                                                Intent autoplayIntent = new Intent("com.valvotia.ryeowookbestsongs.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                autoplayIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.FROM_URI",
                                                        track.uri);
                                                autoplayIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.AUTOPLAY", true);
                                                autoplayIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.AUTOPLAY_INTENT",
                                                        playPendingIntent);
                                                startService(autoplayIntent);
                                                break;
                                            }
                                            // No PendingIntent means the audio service cannot be
                                            // started this way; the user gets a long toast.
                                            Toast.makeText(this,
                                                    com.valvotia.ryeowookbestsongs.R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break contextSwitch;
                                // Queues a download without autoplay, either on the bound cache
                                // service or by a DOWNLOAD intent with AUTOPLAY false.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.queueDownload(track.uri);
                                                return true;
                                            }
                                            downloadIntent = new Intent("com.valvotia.ryeowookbestsongs.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.FROM_URI",
                                                    track.uri);
                                            downloadIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break contextSwitch;
                                // Cancelling needs a bound cache service; without one the case
                                // falls through to the final return true.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null) {
                                            audioCacheService.cancelDownload(track.uri);
                                            return true;
                                        }
                                    }
                                    break contextSwitch;
                                case 14:
                                case 15:
                                    // Groups 14 and 15 both play the chosen track.
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop act only when the chosen row is the current
                                    // track of the playlist the service holds, so another row's
                                    // menu cannot stop unrelated playback.
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setResumable(false);
                                        controlIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(controlIntent);
                                        return true;
                                    }
                                    break contextSwitch;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setResumable(false);
                                        controlIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(controlIntent);
                                        return true;
                                    }
                                    break contextSwitch;
                                // Resets a track to its start: for the current track the service
                                // seeks to 0 and the cached progress is cleared; for any other
                                // track only the cached progress is cleared, which needs the cache
                                // service. Rows are redrawn when something changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.startPosition = 0;
                                            audioService.setResumable(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setProgress(this.playlist.getUriAt(itemId), 0);
                                            }
                                            handled = 1;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress(this.playlist.getUriAt(itemId), 0);
                                            handled = 1;
                                        }
                                        if (handled != 0) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break contextSwitch;
                                // Deletes the cached copy, through the bound cache service or a
                                // DELETE intent when it is not bound.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCache(track.uri);
                                                return true;
                                            }
                                            downloadIntent = new Intent("com.valvotia.ryeowookbestsongs.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.FROM_URI",
                                                    track.uri);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break contextSwitch;
                                default:
                                    // Groups this screen does not know go to the superclass, which
                                    // decides the return value.
                                    return super.onContextItemSelected(menuItem);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Track info is fetched through dialog 3: storing the track and showing the
                // progress dialog makes onPrepareDialog start the lookup.
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }
            // Also reached when a sound or share entry is switched off, so those selections are
            // still reported as handled.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen and picks a playlist source. After inflating the controls and wiring the
     * listeners, it restores the saved state and reads the autoplay extra. If the manager is idle,
     * an expandable list is loaded from its file and a fixed one is built from the resource arrays
     * and saved right away. If the manager is busy, the screen waits for its broadcast. It ends by
     * loading the ad, reading the rotation and applying the theme tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.valvotia.ryeowookbestsongs.R.string.Audio488605_activity_title);
        ViewStub stub = (ViewStub) findViewById(com.valvotia.ryeowookbestsongs.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.valvotia.ryeowookbestsongs.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates to nothing is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.valvotia.ryeowookbestsongs.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.valvotia.ryeowookbestsongs.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.valvotia.ryeowookbestsongs.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.valvotia.ryeowookbestsongs.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.valvotia.ryeowookbestsongs.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(com.valvotia.ryeowookbestsongs.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain the recycler; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(com.valvotia.ryeowookbestsongs.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (displayNameIndex == -1) {
            displayNameIndex = DisplayNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key is used exactly as written, and onSaveInstanceState writes it under the same
            // name.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pending item marks the screen as busy fetching info, which leads to a
            // zero max age for the playlist load below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTitleText keeps a saved error or status text instead
            // of the service's now playing text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist.
        if (!Audio488605_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.valvotia.ryeowookbestsongs.R.array.Audio488605_track_types,
                    com.valvotia.ryeowookbestsongs.R.array.Audio488605_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to a day old is accepted; while the info dialog is
                // shown or being fetched, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio488605/playlist_921753_495624_488605";
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                        com.valvotia.ryeowookbestsongs.R.array.Audio488605_track_files,
                        com.valvotia.ryeowookbestsongs.R.array.Audio488605_track_titles,
                        com.valvotia.ryeowookbestsongs.R.array.Audio488605_track_descriptions,
                        com.valvotia.ryeowookbestsongs.R.array.Audio488605_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // A fixed playlist is ready at once: the adapter shows it and it is saved so the
                // file matches the resources.
                playlist = resourceBuilder.build();
                refreshAdapter();
                savePlaylist();
            }
        } else {
            // After recreation the saved flags are kept; a fresh start while the manager is busy
            // computes them again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.valvotia.ryeowookbestsongs.R.array.Audio488605_track_types,
                        com.valvotia.ryeowookbestsongs.R.array.Audio488605_track_files);
            }
            // Only an expansion in progress shows the spinner; a plain load does not.
            if (Audio488605_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.loadAd(this, (LinearLayout) findViewById(com.valvotia.ryeowookbestsongs.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated layout kept in trackInfoView so onPrepareDialog can
     * fill it; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.valvotia.ryeowookbestsongs.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(com.valvotia.ryeowookbestsongs.R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio488605.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio488605.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(com.valvotia.ryeowookbestsongs.R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling only acts while a task runs: it stops the task, forgets
                            // the track and removes the dialog so the next request creates a fresh
                            // one.
                            if (Audio488605.this.infoTask != null) {
                                Audio488605.this.infoTask.cancel(true);
                                Audio488605.this.infoTask = null;
                                Audio488605.this.pendingTrackItem = null;
                                Audio488605.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item becomes an always-visible action or is removed. The refresh item is kept only
     * when needRefreshAction is set, and a spinner requested earlier starts now that the item
     * exists; otherwise the item is removed and refreshMenuItem is cleared so no spinner is
     * started on a stale item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.valvotia.ryeowookbestsongs.R.menu.audio_list_options_menu, menu);
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(com.valvotia.ryeowookbestsongs.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.valvotia.ryeowookbestsongs.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.valvotia.ryeowookbestsongs.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.valvotia.ryeowookbestsongs.R.id.refresh);
            if (startProgressPending) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.valvotia.ryeowookbestsongs.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout when the superclass signals a
        // delayed load.
        AdsHelper.loadAd(this, (LinearLayout) findViewById(com.valvotia.ryeowookbestsongs.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its result cannot reach a destroyed screen;
        // unbinding itself already happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the superclass sees the item: 0 passes it on, 1 returns true here.
     * Repeat items act only with a playlist. The refresh item saves the scroll position and starts
     * an expansion. Share uses the service's now playing text and shareable URL when it has a
     * track, else the local current item. Shuffle items apply the mode and still pass the item on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int handled;
        switch (item.getItemId()) {
            case com.valvotia.ryeowookbestsongs.R.id.goto_current_track:
                // This option always shows the no_current_track toast.
                Toast.makeText(this, com.valvotia.ryeowookbestsongs.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case com.valvotia.ryeowookbestsongs.R.id.refresh:
                {
                    savePlaybackState();
                    requestPlaylistExpand();
                    buildEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case com.valvotia.ryeowookbestsongs.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case com.valvotia.ryeowookbestsongs.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case com.valvotia.ryeowookbestsongs.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case com.valvotia.ryeowookbestsongs.R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String currentTitle = audioService.getNowPlayingText();
                        if (currentTitle != null && currentTitle.length() > 0
                                && !currentTitle.equals(getString(com.valvotia.ryeowookbestsongs.R.string.no_track))) {
                            text = getString(com.valvotia.ryeowookbestsongs.R.string.listening_to, currentTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            // Example: now playing "T" and URL "u" give the listening_to text for
                            // "T", a space, then "u"; with no text only "u" remains.
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(com.valvotia.ryeowookbestsongs.R.string.listening_to,
                            DisplayNames.getName(this, displayNameIndex)) : text;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case com.valvotia.ryeowookbestsongs.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            case com.valvotia.ryeowookbestsongs.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            case com.valvotia.ryeowookbestsongs.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position and player state are stored every time the screen leaves the
        // foreground, so refreshAdapter can scroll back to them.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the stored track info fields, or starts the info lookup for dialog 3.
     * For dialog 2 each section's heading, divider and text are shown together when its field is
     * non-empty and hidden together otherwise; the description section also restores the saved
     * scroll offset.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(com.valvotia.ryeowookbestsongs.R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog has laid out its text;
                        // scrolling right away would hit an empty layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio488605.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 chooses a lookup by track kind: live streams query the stream URL, asset
            // tracks read the bundled file, and anything else goes to RemoteInfoTask with the
            // track URI. Each task reports back through a callback object that ends in
            // postTrackInfo.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams whose URL equals lastBadUrl are not queried again. The dialog then
                // opens with the title only, via AudioInfo.empty().
                if (item.trackType.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        StreamInfoTask.Callback streamListener = new Audio488605$16(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    postTrackInfo(item, AudioInfo.empty());
                    return;
                }
                TrackInfoListener listener = new Audio488605$17(this, item);
                // Asset tracks are read from the APK assets, under "audioFolder/url" when the
                // playlist has a non-empty audio folder. Example: folder "music" and url "a.mp3"
                // open "music/a.mp3". Before the playlist has loaded, the screen's own folder is used.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String audioFolder = playlist != null ? playlist.audioFolder : "Audio488605";
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task is dropped, the pending track
                        // cleared, and the Audio488605$18 runnable is posted with the track.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio488605$18(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // The dialog came up with no pending track, for example after the fetch finished; the
            // Audio488605$19 runnable is posted instead.
            if (handler != null) {
                handler.post(new Audio488605$19(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio entries that match the persisted modes each time the
     * menu is shown; a mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.valvotia.ryeowookbestsongs.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.valvotia.ryeowookbestsongs.R.id.shuffle_mode_off
                        : com.valvotia.ryeowookbestsongs.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.valvotia.ryeowookbestsongs.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId = com.valvotia.ryeowookbestsongs.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = com.valvotia.ryeowookbestsongs.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.valvotia.ryeowookbestsongs.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type from setAudioAsSound, and the track comes from the
        // stored pending index; a denied or empty result starts nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every result, granted or not, so a later request starts clean.
        permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status asks for a new
        // expansion and a SAVED status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdsHelper.onActivityRestart();
            PlaylistStatus status = Audio488605_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change handover; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves everything onCreate reads back under matching keys: pending track, skipped stream
        // URL, dialog fields and scroll offset, spinner and refresh flags, expandability and
        // status text.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.valvotia.ryeowookbestsongs.R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is captured only while the info dialog is showing; otherwise
                // the last stored value is written.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind is live or pending, and binds
     * the cache service once. It registers the service, ringtone and playlist manager receivers on
     * the local broadcast manager only when they are not registered yet, and refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.valvotia.ryeowookbestsongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns whether the bind was started; that result is kept so a failed
            // bind is tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.ryeowookbestsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.ryeowookbestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.ryeowookbestsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.ryeowookbestsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.ryeowookbestsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.ryeowookbestsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.ryeowookbestsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (playlistExpandable && !Audio488605_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending bind is unbound too, so a connection that has not arrived yet is released as
        // well.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, because the layout may
        // have changed meanwhile.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color; the bar color is then left as it is, while the foreground
        // color still goes to applyToolbarTheme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(com.valvotia.ryeowookbestsongs.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    // Does not pass the hint on to the superclass
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(com.valvotia.ryeowookbestsongs.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ringtone service's broadcasts need no handling here
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the persisted modes, sync it with the service and refresh the list; NOT_LOADED
     * asks for an expansion instead; ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            int updateService = 1;
            if (loaded) {
                // Decided before the playlist is replaced: the service is given the new list only
                // if it has no playlist or one that matches the old list. Another screen's
                // playback leaves updateService at 0, so the service keeps its list.
                if (Audio488605.this.audioService == null
                        || Audio488605.this.audioService.getPlaylist() != null
                        && !Audio488605.this.audioService.getPlaylist().isSamePlaylist(Audio488605.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Audio488605.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio488605.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio488605_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio488605.this.playlist = loadedPlaylist;
                    Audio488605.this.playlist.repeatMode = repeatMode;
                    Audio488605.this.playlist.shuffleMode = shuffleMode;
                    Audio488605.this.syncWithService(Audio488605.this.playlist);
                    Audio488605.this.refreshAdapter();
                    Audio488605.this.updateModeIndicators();
                    // Loaded lists are saved again at once, so the file carries the modes just
                    // applied.
                    Audio488605.this.savePlaylist();
                    if (updateService != 0) {
                        Audio488605.this.audioService.setPlaylist(Audio488605.this.playlist);
                        Audio488605.this.audioService.startPosition = 0;
                    }
                    Audio488605.this.updatePlaybackUi();
                    if (Audio488605.this.audioService != null && Audio488605.this.isPlayingThisPlaylist()
                            && Audio488605.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio488605.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio488605.this.requestPlaylistExpand();
                return;
            }
            // No save here; the expansion request already tells the manager to save after
            // expanding.
            if ("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio488605.this.audioService == null
                        || Audio488605.this.audioService.getPlaylist() != null
                        && !Audio488605.this.audioService.getPlaylist().isSamePlaylist(Audio488605.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Audio488605.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio488605.this.loadShuffleMode();
                Playlist expandedPlaylist = Audio488605_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio488605.this.playlist = expandedPlaylist;
                    Audio488605.this.playlist.repeatMode = repeatMode;
                    Audio488605.this.playlist.shuffleMode = shuffleMode;
                    Audio488605.this.syncWithService(Audio488605.this.playlist);
                    Audio488605.this.refreshAdapter();
                    Audio488605.this.updateModeIndicators();
                    if (updateService != 0) {
                        Audio488605.this.audioService.setPlaylist(Audio488605.this.playlist);
                        Audio488605.this.audioService.startPosition = 0;
                    }
                }
                Audio488605.this.stopRefreshAnimation();
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.Audio488605.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING has a visible effect; save and load errors are ignored
                    // here.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio488605.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Follows the service's broadcasts, but only while the service holds this playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio488605.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valvotia.ryeowookbestsongs.extra.STATE");
                // Preparing shows the new title, the pause button and a zeroed bar; Stopped resets
                // the bar and clears any title other than no_track; Playing refreshes all
                // controls; Paused shows play and starts the blink.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio488605.this.audioService != null) {
                            Audio488605.this.setTitleText(Audio488605.this.audioService.getNowPlayingText());
                        }
                        Audio488605.this.updatePlayPauseButtons(true);
                        Audio488605.this.stopBlinking();
                        if (Audio488605.this.seekBar != null) {
                            Audio488605.this.seekBar.setProgress(0);
                        }
                        Audio488605.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio488605.this.resetProgress();
                        Audio488605.this.updatePlayPauseButtons(false);
                        Audio488605.this.stopBlinking();
                        if (Audio488605.this.statusText != null
                                && !Audio488605.this.statusText.equals(Audio488605.this.getString(com.valvotia.ryeowookbestsongs.R.string.no_track))) {
                            Audio488605.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        Audio488605.this.updatePlaybackUi();
                        Audio488605.this.updatePlayPauseButtons(true);
                        Audio488605.this.stopBlinking();
                        break;
                    case Paused:
                        Audio488605.this.updatePlayPauseButtons(false);
                        Audio488605.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the playing marker moves.
                RecyclerView.Adapter adapter = Audio488605.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio488605.this.seekBar != null) {
                    // Broadcasts without a position count as 0.
                    int position = intent.getIntExtra("com.valvotia.ryeowookbestsongs.extra.SEEK_POSITION", 0);
                    Audio488605.this.seekBar.setProgress(position);
                    Audio488605.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valvotia.ryeowookbestsongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped is
                // blanked when a title other than no_track is showing, which matches the Stopped
                // handling above.
                if (text != null && text.length() != 0) {
                    if (Audio488605.this.audioService != null
                            && Audio488605.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio488605.this.statusText != null
                            && !Audio488605.this.statusText.equals(Audio488605.this.getString(com.valvotia.ryeowookbestsongs.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio488605.this.getString(com.valvotia.ryeowookbestsongs.R.string.no_track);
                }
                Audio488605.this.setTitleText(text);
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valvotia.ryeowookbestsongs.extra.ERROR_MESSAGE");
                // Service errors replace the title text; because statusText then differs from
                // no_track, updatePlaybackUi will not overwrite it.
                if (errorMessage != null) {
                    Audio488605.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track entries with reality in the background and reports
     * whether any entry changed. The activity is read directly, so the task must be cancelled
     * before the screen goes away, which onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio488605 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Network conditions are read once, so one run treats every track the same way.
                boolean onWifi = NetworkChecker.isWifi();
                boolean mobileAllowed = NetworkChecker.isMobileAllowed();
                if (activity.audioService != null) {
                    // With a bound service, tracks are also compared with the service's current
                    // track to fix playback statuses.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), so no track here counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    // An available entry stays available only when on Wi-Fi and
                                    // its file exists; for example, off Wi-Fi every available
                                    // entry is marked unavailable.
                                    if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are queued again only when mobile downloads are
                                // allowed and the track can be downloaded and is not a live
                                // stream.
                                if (mobileAllowed && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left as
                            // it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the availability rules above apply; the continue
                    // statements skip entries that need no change so they do not set changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws rows only when the run was not cancelled and something changed, and only if
            // the recycler still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
