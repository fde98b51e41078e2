/*
 * Runs an audio playlist screen. It builds a playlist from resource arrays, or has the playlist
 * manager service load or expand a saved one, and lists it. It drives a bound AudioService through
 * play, pause, stop, previous and next intents. Manager results arrive as local broadcasts that
 * replace the activity's playlist and pass it to the player service, while player broadcasts
 * update title, seek bar, times and buttons only while the service plays this playlist. A bound
 * cache service holds per-track download state, which a background task reconciles on each
 * binding. Bindings and receivers live from onStart to onStop.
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
 * Audio player activity.
 */
public class Audio488607 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onCreate and assumed non-null afterwards: playTrack, refreshPlaybackUi and the click
     * handlers call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first completely visible row is saved as listIndex by savePlaybackState and scrolled
     * back to by refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver field is non-null exactly while registered. onStart registers only when the
     * field is null, and onStop unregisters and nulls it, so a start after a stop registers afresh
     * and never twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The activity's own playlist, null until built from resources or delivered by the manager. It
     * may be swapped for the service's object in onServiceConnected, or for the manager's cached
     * one on load or expand, so other code must not keep an older reference.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
     * and a new binding it can still point at the last service; most callers test it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects; while it is null, several download menu actions fall
     * back to start-service intents or do nothing, and isCachedFilePresent returns false.
     */
    private AudioCacheService audioCacheService;
    /**
     * These view fields are looked up lazily with findViewById when null; onStop nulls
     * trackTitleView and seekBar so they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Only set in onCreateOptionsMenu when refreshNeeded holds; while it is null,
     * showRefreshProgress records the request in progressPending instead of expanding it.
     */
    private MenuItem refreshItem;
    /**
     * One task per cache binding, created in cacheConnection and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved as
     * StatusText and compared with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Starting colours until applyThemeColors runs: accentColor tints the transport controls and
     * time labels, and tintColor tints the shuffle and repeat indicators in their off state.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Background colour received in onToolbarSwatchReady and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not chosen yet. onCreate replaces it with DisplayNames.getDefaultIndex, and share
     * actions fall back to the name at this index when no track text exists.
     */
    int displayNameIndex = -1;
    /**
     * Player binding: on connect it reconciles the activity's playlist with whatever the service
     * already holds, then carries out any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a BinderWrapper or the cast throws; the service comes from its
            // serviceRef, and the null checks below allow for that lookup giving null.
            audioService = (AudioService) ((BinderWrapper) iBinder).serviceRef.get();
            serviceBound = true;
            // Refreshing first shows the service's current track, time and buttons before any
            // playlist handoff below.
            refreshPlaybackUi();
            // Coming back to a paused track of this playlist starts the blinking time label, just
            // as a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (Audio488607.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service holds this same playlist, the activity
                // adopts the service's object, so both share current index and state. If the
                // service holds nothing or an empty list, it receives the activity's playlist. If
                // it holds a different non-empty playlist, that playlist is left playing and
                // untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio488607.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio488607.this.playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumable(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio488607.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setResumable(false);
                }
                // An AutoPlayTrack index from the launching intent wins over playOnLoad; both are
                // consumed here so a later reconnection does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
            // The indicators follow the stored preferences, not the modes of the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Pending sound request for the permission callbacks. requestCode holds the kind (1 ringtone,
     * 2 notification, 3 alarm) and doubles as the permission request code, and pendingTrackIndex
     * holds the track; -1 in either means none.
     */
    private int requestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Feature switches, all on: they decide which menu entries are added and whether their
     * handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Cache binding: each connection loads the cache file and starts a new CacheSyncTask against
     * it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((BinderWrapper) iBinder).serviceRef.get();
            cacheBound = true;
            // Both calls come before the sync task starts, and the task then reads download state
            // back from this same service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio488607_cache.dat");
            cacheTask = new CacheSyncTask();
            // The activity field must be set before execute, because doInBackground dereferences
            // it on its first line.
            cacheTask.activity = Audio488607.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // pendingLoad is cleared together with the flag on disconnect.
            pendingLoad = null;
        }
    };
    /**
     * volatile makes a write from any thread visible to the UI thread. The value is saved and
     * restored under the LastBad7Html key, and a live stream whose URI equals it skips the stream
     * query in onPrepareDialog.
     */
    volatile String lastBadUrl;
    private boolean cacheBound;
    private AudioCacheApi pendingLoad;
    private View trackInfoView;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel. It is saved
     * across recreation and read by onPrepareDialog and onSaveInstanceState.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view: reset to 0 for each new track, read from the
     * view in onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog rows; a null or empty value hides that row's heading, divider line
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so a recreated activity knows
     * a fetch was in progress, and it is cleared once results are shown or the fetch fails or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Fetch task behind the progress dialog; it is cancelled with interruption when that dialog is
     * cancelled or the activity is destroyed.
     */
    BaseTrackTask pendingTask;
    /**
     * One toast is created and reused, so a new message replaces the text of the toast being shown
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true on connection, and bindPending turns true when bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true, so a
     * binding that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Each run flips the current-time label between visible and invisible. It is started while the
     * player is paused on this playlist and stopped by stopBlinking.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so the label alternates on successive runs.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the label.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Updates the bar and elapsed time once a second. Each run reposts itself on the seek bar only
     * while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none. The bar is set to -1, which
                // ProgressBar clamps to its minimum, and the label shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * A refresh progress request made before the options menu existed. onCreateOptionsMenu replays
     * it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Whether the resource track lists need expanding by the manager. It decides between loading
     * and building directly in onCreate, and it enables saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Track to play from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * reset to -1 after one attempt.
     */
    private int autoPlayIndex = -1;
    /**
     * Request to play track 0 once both playlist and service are ready; onCreate sets it false,
     * and refreshAdapter and the player connection consume it.
     */
    private boolean playOnLoad;

    /**
     * Builds share text. With a title, any artist, album and year go in parentheses after it, and
     * the item's URI is appended when hasShareableUrl holds; without a title the URI alone is
     * used. Example: title Song, artist A, year 1999 and no album give "Song (A, 1999)", while
     * album B alone gives "Song (B)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists; otherwise the title
                // stands alone.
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
                    } else if (!hasAlbum) {
                        // Without artist or album, only a year can fill the parentheses; the album
                        // branch below puts the album first, then the year after a comma.
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable item gets its URI after one space, so title Song and URI u give
                // "Song u".
                text = audioItem.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // With no title the URI is used, and with no URI either the text stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The result is always the formatted listening_to string, even when the text inside it is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * kind is 1 ringtone, 2 notification or 3 alarm, and trackIndex is the track index. Both are
     * stored so the permission callbacks can finish the job; -1 in either means nothing is
     * pending.
     */
    private void setAsWithPermission(int kind, int trackIndex) {
        // Stored before the permission check, because the rationale dialog and
        // onRequestPermissionsResult finish the work later from these fields.
        this.requestCode = kind;
        this.pendingTrackIndex = trackIndex;
        // Without storage write permission nothing is set now. Either the rationale dialog appears
        // first, or the system request goes out with kind as the request code, so
        // onRequestPermissionsResult can choose the sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both buttons share this listener, so the switch tells them apart, and any
                        // outcome other than OK clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio488607.this.requestCode = -1;
                                Audio488607.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored kind, 1 to 3, matching the cases
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio488607.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio488607.this.requestCode);
                                return;
                            default:
                                Audio488607.this.requestCode = -1;
                                Audio488607.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio488607.this.requestCode = -1;
                        Audio488607.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
            return;
        }
        // Permission is already held, so the sound is set at once. Example: kind 2 and track 5
        // call setAsRingtoneOrSound(5, TYPE_NOTIFICATION), while a kind outside 1 to 3 does
        // nothing.
        switch (kind) {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is done, so the pending state is cleared.
        this.requestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load the saved playlist file, at most maxAgeMillis old. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // An explicit intent to the manager service carries the LOAD action, the saved file name
        // and the age limit. The result is delivered to PlaylistManagerReceiver rather than
        // returned here.
        Intent intent = new Intent("com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.action.LOAD", null, this, Audio488607_PlaylistManager.class);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILENAME", "Audio488607_playlist.json");
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Fills the track info fields from a stream's metadata.
    private void fillTrackInfo(AudioItem audioItem, AudioInfo audioInfo) {
        String shoutcast;
        // AudioInfo.empty() is compared by reference, so only real metadata adds stream details;
        // anything else keeps the plain item title.
        if (audioInfo != null && audioInfo != AudioInfo.empty()) {
            String property = System.getProperty("line.separator");
            // A song title is appended after an empty line. Example: item Radio and song Tune give
            // Radio, an empty line, then Tune.
            this.trackInfoTitle = audioInfo.getSongTitle().length() > 0
                    ? audioItem.title + property + property + audioInfo.getSongTitle() : audioItem.title;
            StringBuilder stringBuilder = new StringBuilder();
            // The details list status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, one per line; a nonzero status counts as online.
            stringBuilder.append(getString(audioInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            stringBuilder.append(property);
            stringBuilder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(audioInfo.currentListeners), Integer.valueOf(audioInfo.uniqueListeners)));
            stringBuilder.append(property);
            stringBuilder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(audioInfo.peakListeners)));
            stringBuilder.append(property);
            stringBuilder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(audioInfo.maxListeners)));
            stringBuilder.append(property);
            stringBuilder.append(getString(R.string.metadata_bitrate, Integer.valueOf(audioInfo.bitrate)));
            shoutcast = stringBuilder.toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so those dialog rows stay hidden for
        // this path.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Entry point for info results. It clears the pending fetch and posts the dialog work to the
     * activity's handler, so a caller on another thread still has the dialogs handled on the
     * thread that created that handler.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioInfo audioInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one.
                    Audio488607.this.removeDialog(3);
                    fillTrackInfo(audioItem, audioInfo);
                    // The info for a new track starts scrolled to the top.
                    Audio488607.this.trackInfoScrollY = 0;
                    Audio488607.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which fills the dialog from the
                    // fields just set.
                    Audio488607.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Sequential mode shows the shuffle icon in tintColor; shuffle mode keeps the current icon and
     * colours it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, updates the indicator,
     * stores the mode under PLAYLIST_MODE, and shows message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Each switch to SHUFFLE reshuffles the activity's playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's playlist is updated too, because it may be a separate object from the one
        // listed here.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when the activity has no playlist or
                // hasSameOrder reports that the two differ in order; when they match, the order
                // shown in the list is kept.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode is stored by enum name, and getShuffleMode reads it back with valueOf,
                // which throws for a name that no longer exists.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the preference is stored before the toast shows.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in tintColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both ending in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, then to the activity's playlist, then updates the
     * indicator, stores the name under REPEAT_MODE and toasts a non-empty message. The service
     * receives the mode through its own setRepeatMode rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, so callers switch on the which argument; dismissing
     * by back or an outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service is
     * playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The playing flag alone is not enough: while the service plays another playlist, this
        // screen still shows the play button.
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getCachedPath
     * exists on disk; CacheSyncTask uses it to confirm downloads.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for null or for the URI recorded in lastBadUrl; true otherwise.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * First step for a sound request when system settings cannot be written. After the explanation
     * dialog, OK opens the write-settings screen for this package with request code 50, and
     * onActivityResult then continues with setAsWithPermission, which may still ask for storage
     * permission.
     */
    private void setAsWithSettingsPermission(int kind, int trackIndex) {
        this.requestCode = kind;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio488607.this.requestCode = -1;
                        Audio488607.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the entry for this app rather than the general
                        // list.
                        intent.setData(Uri.parse("package:com.valvotia.ryeowookbestsongs"));
                        Audio488607.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio488607.this.requestCode = -1;
                        Audio488607.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio488607.this.requestCode = -1;
                Audio488607.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // In both callers the activity's playlist has already been replaced by newPlaylist, so the
        // identity test below compares the service's list with the new one. When the service holds
        // a different playlist the method returns without changes; when it holds the same
        // playlist, the current track is carried over to the new object.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                if (!current.isIdenticalTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used when it still points at the service's
                    // current item. Otherwise the new list is searched for that item, first as an
                    // object and then by URI. Example: the service plays the item at index 3 of
                    // the old list, and the new list holds it at index 5, so index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports what the service is doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            // This is also reached when the service holds no playlist, which then simply receives
            // the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * color is an accent color, or -1 to derive one from the toolbar theme's foreground; with no
     * toolbar theme the previous accent stays. tintColor, used by the shuffle and repeat
     * indicators, is the toolbar theme's secondary color, or the accent when there is no toolbar
     * theme.
     */
    private void applyThemeColors(int color) {
        // onCreate passes -1, and onToolbarSwatchReady passes the swatch foreground, which may
        // itself be -1.
        if (color == -1) {
            int styleId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainTheme(this, styleId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // tintColor starts as the accent and is replaced only when a toolbar theme supplies a
        // secondary colour.
        this.tintColor = this.accentColor;
        int toolbarStyleId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            this.tintColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainTheme(this, toolbarStyleId), this.accentColor);
        }
        // The same colours are pushed to each control that exists; a missing view is skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * trackIndex is a playlist index, ringtoneType a RingtoneManager type. The checks run in order:
     * external storage mounted, a playlist loaded, a valid index, not a live stream, and for
     * ringtones a phone radio. Each failure shows its own toast and stops.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream cannot be stored as a sound file, so the toast names the
                    // requested sound type.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without a phone radio only ringtones are refused; notification and alarm
                    // sounds go ahead.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is done by SetRingtoneService with the item, the playlist's audio
                    // folder and the type; this method returns as soon as that service is started.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valvotia.ryeowookbestsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.valvotia.ryeowookbestsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.valvotia.ryeowookbestsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the total time label, finding the view once and skipping silently when the layout
     * lacks it.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the activity's playlist to the index, hands that playlist to the service, and sends the
     * play action with the index. Nothing is sent while no service is connected or the adapter has
     * no item at index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is set even when nothing is sent, so it still marks the track that the
            // list and the play button start from.
            this.playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, which holds the playlist given in refreshAdapter or
        // onServiceConnected; recyclerView must already be set.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumable(false);
            // The action string comes from the service itself, and the explicit class keeps the
            // intent aimed at that service.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.valvotia.ryeowookbestsongs.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When the service is not connected yet, the same intent is used to bind and the
            // connection callback refreshes the UI; otherwise the refresh happens now.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Writes the elapsed time label, finding the view once; the blink, the progress updater and
     * the broadcasts all go through here.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event: the lowercase of Audio followed by the suffix.
     */
    private static String getEventName() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Audio".toLowerCase());
        stringBuilder.append("_event");
        return stringBuilder.toString();
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any type other than alarm, ringtone or
     * notification throws IllegalArgumentException, so callers must pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int labelId;
        if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            labelId = R.string.alarm_sound;
        } else {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(labelId);
    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup, so the text survives in the state bundle even while the
        // view is missing.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Asks the manager to expand the track resource arrays into a playlist and save it
        // afterwards. The intent carries only resource ids, the file name and the save flag, while
        // a playlist with the name, modes and owner class is placed in the manager's cache before
        // the intent goes out.
        Intent intent = new Intent("com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488607_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio488607/playlist_921753_495624_488607";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio488607_PlaylistManager.setCachedPlaylist(builder.build());
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488607_track_files);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488607_track_titles);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488607_track_descriptions);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488607_track_types);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILENAME", "Audio488607_playlist.json");
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
        // it.
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position and then
     * consumes any pending auto-play request.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as context and as click and menu
            // listener; later calls only swap its playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio488607));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex comes from the per-activity preferences written by savePlaybackState and
        // defaults to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // playback already under way is not interrupted. Example: with the service paused on
            // this list, the request is dropped without playing.
            if (this.autoPlayIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayIndex);
                }
                // The index is consumed whether or not playback started.
                this.autoPlayIndex = -1;
            } else {
                // Without playOnLoad there is nothing more to do, and playOnLoad keeps its value.
                if (!this.playOnLoad) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.playOnLoad = false;
        }
    }

    /**
     * A named preferences file for mode settings, separate from the per-activity file that
     * getPreferences uses for listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valvotia.ryeowookbestsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF by default. Enum.valueOf either returns a constant or
     * throws, so the fallbacks to the playlist, the service and OFF run only when getPrefs gives
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE and SEQUENTIAL; an unknown stored name
     * throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Nothing is saved before onCreate has set the layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully on screen, is stored as
            // 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    // Player state and current track are saved only when a playlist exists;
                    // listIndex is always written.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Gate used throughout: the service's broadcasts, the seek bar, and previous and next act on
     * this screen only while the service holds the same playlist, as judged by isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Write-settings access is a runtime grant only from API level M; on older versions it is
     * treated as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Any phone type other than PHONE_TYPE_NONE counts as a phone. A missing
        // TelephonyManager is treated as a phone too.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is kept
     * in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Collapses the action view if present, and always drops any pending request.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Puts the bar at 0 and the elapsed label at 0:00; used when the player stops.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Redraws the playback area from the service. While the service plays this playlist, the bar
     * is enabled and filled from its position and duration; otherwise every control returns to the
     * idle state with the no_track title.
     */
    private void refreshPlaybackUi() {
        // Always looked up again, because onStop drops the cached bar.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                String timeString;
                int duration;
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar uses the units of getDuration and getPosition, and the same values
                    // format the time labels.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title is cached yet or
                    // the cached one is no_track, so any other title already showing, such as an
                    // error message, stays.
                    if (this.trackTitleView == null || this.statusText == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    } else if (this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getPosition();
                    // -1 means no position and is shown as 0 and 0:00; the duration gets the same
                    // treatment below.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        timeString = TimeFormat.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormat.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);
                    // The once-a-second updater runs only while playing; a paused track keeps its
                    // last position.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is set on each refresh. A user drag seeks the service only
                // while it still plays this playlist, but the elapsed label follows the thumb
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle state: the bar is disabled and zeroed, the play button shows, blinking stops
            // and the list is redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the activity's playlist in the manager's cache and sends the SAVE action with the file
     * name; onStop skips this while the manager reports it is already saving.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.action.SAVE", null, this, Audio488607_PlaylistManager.class);
        intent.putExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.FILENAME", "Audio488607_playlist.json");
        Audio488607_PlaylistManager.setCachedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Starts the blink of the elapsed time that marks the paused state.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Acts only once the time view has been found, and leaves the label visible, so stopping in
     * the middle of a blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored; any other index plays
     * that track.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. The menu group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the track index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the switch, matching the check in
            // setAsRingtoneOrSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488607_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Request code 50 marks the return from the write-settings screen opened by
     * setAsWithSettingsPermission. If the grant is now held and a request is pending,
     * setAsWithPermission resumes it with the stored kind and track; if not, the pending request
     * is dropped. Other codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.requestCode == -1 || this.pendingTrackIndex == -1)) {
                    setAsWithPermission(this.requestCode, this.pendingTrackIndex);
                }
            } else {
                this.requestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons registered in onCreate, ignoring a null view.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or at 0 without a playlist; nothing happens before the
                    // service is connected.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.valvotia.ryeowookbestsongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves tracks itself. Otherwise only the
                // activity's playlist index moves and the list redraws, so the next play starts
                // from there.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the
                // new state.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track index; an item id of -1 and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Sound requests need write-settings access first and storage permission
                    // second. Both paths remember the kind and track, so the flow can resume after
                    // each system screen.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(1, itemId);
                        } else {
                            setAsWithSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(2, itemId);
                        } else {
                            setAsWithSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(3, itemId);
                        } else {
                            setAsWithSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                // Share sends the track's text as plain text through an ACTION_SEND activity; a
                // missing playlist or item only shows an error toast.
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // An empty text falls back to listening_to with the display name
                                // at displayNameIndex.
                                String shareText = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, DisplayNames.getName(this, this.displayNameIndex)) : nowPlayingText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Track info: the item is stored before showDialog(3), because onPrepareDialog for
                // the progress dialog starts the fetch from pendingItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Download and play applies only to downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator;
                            // PendingIntents that differ only in extras would otherwise match each
                            // other and share one set of extras.
                            int requestId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.valvotia.ryeowookbestsongs.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                // The play intent names the playlist by id and manager prefix, and
                                // it carries a PendingIntent that sends a load request for the
                                // saved playlist file.
                                playIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio488607_PlaylistManager.getPrefix());
                            if (!(title == null || title.isEmpty())) {
                                playIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio488607_PlaylistManager.createLoadIntent(this, "Audio488607_playlist.json");
                            playIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            // A null PendingIntent stops the action with an error toast.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent carries the URI, AUTOPLAY true and the play
                            // PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.valvotia.ryeowookbestsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                // Queues a download without playback, under the same downloadable and not-live
                // checks.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.valvotia.ryeowookbestsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs a bound cache service; without one the action is silently
                // dropped.
                case 13:
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause, and stop in the next group, act only when the item is the current track
                // of the playlist the service holds.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumable(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumable(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                // Restart: the current track is sought to 0 and its stored cache progress is
                // reset. For any other track only the stored progress is reset, which needs the
                // cache service. The list redraws only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumable(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUriAt(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUriAt(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached file, either directly through the bound service or with a
                // DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.valvotia.ryeowookbestsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.valvotia.ryeowookbestsongs.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen: controls, list and restored state. It then either waits for a manager
     * load already under way, asks for the saved playlist, or builds the playlist straight from
     * resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Needed before onStart, which registers all receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio488607_activity_title);

        // The controls layout is inflated into the stub, and the stub is hidden if inflation
        // yields no view.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id that the inflated layout's root already has.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the inflated layout contains it.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        boolean gettingTrackInfo = false;
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Set once per activity instance, since the field starts at -1.
        if (this.displayNameIndex == -1) {
            this.displayNameIndex = DisplayNames.getDefaultIndex(this);
        }
        // gettingTrackInfo ends up true when the track info dialog was showing, or its data was
        // still being fetched, when the state was saved.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // The restored URI keeps stream queries for that URI skipped after recreation.
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, which also counts as getting track
            // info.
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title is shown at once, before any service connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no auto-play.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.playOnLoad = false;
        // If the manager is already loading, its broadcast will deliver the playlist, so nothing
        // is requested here. Only a fresh start, without a saved bundle, recomputes the expandable
        // flags, and an expansion in progress shows the refresh progress.
        if (Audio488607_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio488607_track_types, R.array.Audio488607_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio488607_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio488607_track_types, R.array.Audio488607_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The age limit is one day, or 0 when track info state is being restored.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built straight from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio488607/playlist_921753_495624_488607";
                builder = builder.fromResources(this, R.array.Audio488607_track_files, R.array.Audio488607_track_titles, R.array.Audio488607_track_descriptions, R.array.Audio488607_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshAdapter();
            }
        }
        // The hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive the accent from the toolbar theme; onToolbarSwatchReady
        // may later replace it.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, and 3 is the progress dialog shown while info
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear the flag, so the dialog is not shown again
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch only when a task is running; removeDialog makes the
                // next request build a new progress dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an always-visible action when enabled and removed otherwise. Refresh stays
     * only when refreshNeeded holds, and a progress request made before the menu existed is
     * replayed once refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info fetch is cancelled with interruption, and the service reference kept after
     * onStop is dropped here.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu handler; items left with handled false also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This menu item always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is expanded again, so
                // refreshAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one the item goes to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // The share text comes from the service when it has a track: listening_to with its
                // now-playing text, unless that is empty or no_track, followed by the URI of a
                // shareable item. Without a service track, the playlist's current item is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // Example: with no service track and no current index the text stays empty, so
                // listening_to gets the display name.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, DisplayNames.getName(this, this.displayNameIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items apply the mode and still pass the item on to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Scroll position, player state and current track are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Fills the managed dialogs each time they are shown: for 2 it sets the rows from the
     * trackInfo fields, and for 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title still shows, using track_has_no_title.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each of the other rows shows its heading, divider line and text only when its
                // field is non-empty, and hides all three otherwise.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied through post, so it runs after the
                        // current layout work; it is restored only when a description row is
                        // shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams get a stream query, skipped for lastBadUrl; assets are read through
                // a file descriptor; other items are queried by URI. Each started task is stored
                // in pendingTask so the progress dialog can cancel it.
                if (audioItem.trackType.isLiveStream()) {
                    // A URI equal to lastBadUrl skips the stream query and shows the item without
                    // stream details.
                    if (isNotLastBadUrl(audioItem.uri)) {
                        StreamInfoTask.Callback streamListener = new Audio488607$16(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A stream already known as bad shows its info at once, with no stream
                    // details.
                    showTrackInfo(audioItem, AudioInfo.empty());
                    return;
                }
                TrackInfoListener metadataListener = new Audio488607$17(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    this.pendingTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        // The asset path joins the playlist's audio folder and the URI. Example:
                        // folder music and URI a.mp3 give music/a.mp3, while a null or empty
                        // folder leaves a.mp3.
                        String folder = this.playlist != null ? this.playlist.audioFolder : "Audio488607";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The asset could not be opened, so the fetch state is cleared before the
                        // failure runnable is posted.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio488607$18(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Reached when the progress dialog is prepared with no pending item.
            if (this.handler != null) {
                this.handler.post(new Audio488607$19(this));
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(checkedId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound kinds from setAsWithPermission. The sound is set only on
     * a grant, and the pending request is cleared afterwards in every case, including a denial or
     * another request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are reconsidered. If the manager's saved status is EXPANDED the
     * playlist is expanded again, if SAVED the file is reloaded with a one-day limit, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdsHelper.onActivityRestart();
            PlaylistStatus status = Audio488607_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and refresh state for onCreate. The pending item is written only when
     * present, so a restored bundle without it reads null.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the field keeps its last value and nothing is written for it.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services, registers the three receivers and draws the playback area; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with player type 0 and BIND_AUTO_CREATE, so the service
        // is created if needed.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.valvotia.ryeowookbestsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvotia.ryeowookbestsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The flag takes bindService's result, so it is true as soon as the bind is accepted,
            // before the connection callback.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.ryeowookbestsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.ryeowookbestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.ryeowookbestsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.ryeowookbestsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.ryeowookbestsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            // All receivers go through the local broadcast manager, so only broadcasts sent within
            // this app's process reach them.
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.ryeowookbestsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.ryeowookbestsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Runs whether or not the service is connected yet; the connection callback redraws again
        // when it arrives.
        refreshPlaybackUi();
    }

    /**
     * Releases everything that onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on every stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio488607_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling the sync task stops its loop at the next item and suppresses its list redraw.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // bindPending covers a bind whose connection has not arrived yet, which still has to be
        // unbound.
        if (this.serviceBound || this.bindPending) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped, so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 means no colour, and the bar keeps its own; the foreground always goes to
     * applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ringtone service's broadcasts need no handling here
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the activity's and is
     * passed to the service, a failed load triggers an expansion from resources, and an expansion
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check uses the old activity playlist: the service is updated again below
                // only if it holds no playlist or the same one as before.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio488607.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's cache, not from the broadcast,
                // and it takes the stored modes rather than its own.
                Playlist cachedPlaylist = Audio488607_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    Audio488607.this.playlist = cachedPlaylist;
                    Audio488607.this.playlist.repeatMode = repeatMode;
                    Audio488607.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio488607.this.playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved again at once; the expanded case below skips
                    // this step, since its request already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (updateService) {
                        // updateService being true implies the service is non-null, as checked
                        // above.
                        audioService.setPlaylist(Audio488607.this.playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio488607.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio488607_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    Audio488607.this.playlist = cachedPlaylist;
                    Audio488607.this.playlist.repeatMode = repeatMode;
                    Audio488607.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio488607.this.playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(Audio488607.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.Audio488607.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.valvotia.ryeowookbestsongs.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // Only ERROR_EXPANDING needs a response here; an unknown status name makes
                    // valueOf throw.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        }
    }

    /**
     * Maps player broadcasts onto the controls, ignoring all of them unless the service is playing
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valvotia.ryeowookbestsongs.extra.STATE");
                // The STATE extra must hold a PlayerState name; a null or unknown value makes
                // valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button and the new title with the time reset.
                    // Stopped resets progress and blanks a real title. Playing redraws everything.
                    // Paused shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    int intExtra = intent.getIntExtra("com.valvotia.ryeowookbestsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTime(TimeFormat.format(intExtra));
                }
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.valvotia.ryeowookbestsongs.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes no_track, and non-empty text is blanked when the
                // service is stopped and a real title is showing. Example: after a stop with Song
                // showing, a new text arrives and the title becomes empty.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = getString(R.string.no_track);
                }
                setTrackTitle(stringExtra);
                return;
            }
            if ("com.valvotia.ryeowookbestsongs.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.valvotia.ryeowookbestsongs.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    // An error message replaces the title until the next title update.
                    setTrackTitle(stringExtra);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * player's state on a background thread, returning whether anything changed; onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio488607 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // With no playlist or no cache service the task returns false.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean onWifi = NetworkChecker.isWifi();
                boolean downloadAllowed = NetworkChecker.isMobileAllowed();
                if (this.activity.audioService != null) {
                    // The current item counts only when the service plays this playlist; otherwise
                    // a placeholder from AudioItem.empty() is compared.
                    boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked before each item, so cancelling in onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    // An item marked available is marked unavailable unless
                                    // NetworkChecker.isWifi holds and its file is present.
                                    // Example: a downloaded, available track checked while isWifi
                                    // is false becomes unavailable, and changed turns true.
                                    if (!(onWifi && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (onWifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads are queued again when isMobileAllowed holds and
                                // the item is downloadable and not live.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThis || !isCurrent)) {
                                    // A PLAYING or STREAMING record for any item other than the
                                    // one the service plays from this playlist is set to STOPPED.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service, whether or not it is
                            // downloaded: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and left as it is in any other state.
                            if (playingThis && isCurrent) {
                                CacheItem.Status newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only availability is reconciled, with the same rules as
                    // above; playing statuses are not touched.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (onWifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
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
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list redraws only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
