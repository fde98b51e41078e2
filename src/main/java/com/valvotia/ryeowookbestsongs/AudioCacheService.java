/*
 * Android service that keeps the active audio cache map and drives downloads, saves and loads by
 * starting separate services with intents, then listens for their local broadcasts to update item
 * status, the download counter and the foreground notification before rebroadcasting its own
 * AudioCache events. The static registry hands maps between components by file name, while
 * currentFile, savingFile, loadingFile and pendingFile track which operation is in flight. A
 * download raises activeDownloads and enters the foreground, and each terminal broadcast for a
 * counted URI lowers it; at zero the service saves if anything changed and leaves the foreground.
 * onCreate must run first, since it creates the broadcast manager and registers every receiver.
 */
package com.valvotia.ryeowookbestsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * Static registry of maps keyed by cache file name, created on the first put and shared by every
   * instance. startSaver registers a map here just before starting the saver with only the name in
   * the intent. A ConcurrentHashMap rejects null keys and values, which is why a null map is
   * handled as a removal.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Empty or null names are ignored. A null cache removes the entry instead of storing null, which
   * the ConcurrentHashMap would reject.
   */
  public static void putCacheMap(String fileName, AudioCacheMap cache) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
      if (cacheMaps != null) {
        if (cache != null) cacheMaps.put(fileName, cache);
        else cacheMaps.remove(fileName);
      }
    }
  }

  /**
   * Returns null for a null or empty name, before the first put, or when nothing is registered
   * under the name.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    if (fileName != null && fileName.length() > 0 && cacheMaps != null) return cacheMaps.get(fileName);
    return null;
  }

  /**
   * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
   * whose cache file is no longer current. Only keys still in pendingDownloads lower the counter,
   * so a reply for an uncounted key cannot end another download's foreground state.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.sampleapps.ryeowookbestsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.PATH");
          // Autoplay fires before the bookkeeping. A cancelled PendingIntent is swallowed, so
          // playback is silently skipped.
          if (intent.getBooleanExtra("com.sampleapps.ryeowookbestsongs.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampleapps.ryeowookbestsongs.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ignored) { }
            }
          }
          // Example: with activeDownloads at 2, the first counted reply leaves 1 and the
          // notification stays; the second reaches 0, starts a save if anything changed, and
          // removes the notification.
          if (isQueued(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              // The set is dropped once empty, so a null pendingDownloads means no counted
              // downloads, and isQueued treats both the same.
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(key, path);
            --activeDownloads;
            // Clamping to zero keeps a stray extra reply from driving the counter negative and
            // delaying the next stopForeground.
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else broadcastDownloaded(key, path);
        }
      } else if ("com.sampleapps.ryeowookbestsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.KEY");
        if (key != null && key.length() > 0 && isQueued(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.sampleapps.ryeowookbestsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.KEY");
        if (key != null && key.length() > 0 && isQueued(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          --activeDownloads;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader broadcasts. A broadcast is acted on when it was started for the current
   * cache file, or when the current map already contains its URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String file = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.AUDIO_CACHE_FILENAME");
      // Example: a download starts while currentFile is "a", then the user switches to "b". The
      // broadcast carries "a", so needUpdate is false; it is handled here only if the "b" map
      // contains the URI, and on DOWNLOADED it is also forwarded to the updater for "a".
      boolean needUpdate = file != null && file.equals(currentFile);
      if ("com.sampleapps.ryeowookbestsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FROM_URI");
        // The URI is added to pendingDownloads here as well as in download, so a later terminal
        // broadcast will lower the counter for it.
        if (fromUri != null && fromUri.length() > 0 && (needUpdate || cacheMap.contains(fromUri))) {
          String toPath = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.TO_PATH");
          cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
          addPendingDownload(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }
      // This is a plain if rather than else-if, but an action can match only one of the strings,
      // so the DOWNLOADING branch and this one never both run.
      if ("com.sampleapps.ryeowookbestsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (needUpdate || cacheMap.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.TO_PATH");
            cacheMap.setAvailable(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            if (intent.getBooleanExtra("com.sampleapps.ryeowookbestsongs.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampleapps.ryeowookbestsongs.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ignored) { }
              }
            }
            // This must be read before the URI leaves pendingDownloads, because isQueued would
            // return false afterwards and the counter would never drop.
            boolean countsAsActive = needUpdate || isQueued(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);
            if (countsAsActive) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // The download belongs to another cache file: let the updater store it there
          if (!needUpdate && file != null && !file.isEmpty() && fromUri != null && !fromUri.isEmpty()) {
            String path = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.TO_PATH");
            if (path != null && !path.isEmpty()) {
              // The updater receives every original downloader extra. The file name, key and path
              // are then set explicitly under the names the updater reply handler reads back.
              Intent updaterService = new Intent("com.sampleapps.ryeowookbestsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) updaterService.putExtras(intent.getExtras());
              updaterService.putExtra("com.sampleapps.ryeowookbestsongs.extra.AUDIO_CACHE_FILENAME", file);
              updaterService.putExtra("com.sampleapps.ryeowookbestsongs.extra.KEY", fromUri);
              updaterService.putExtra("com.sampleapps.ryeowookbestsongs.extra.PATH", path);
              // startForegroundService is used because the updater is started while the app may be
              // in the background.
              ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
            }
          }
        }
      } else if ("com.sampleapps.ryeowookbestsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (needUpdate || cacheMap.contains(fromUri))) {
          long progressBytes = intent.getLongExtra("com.sampleapps.ryeowookbestsongs.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.sampleapps.ryeowookbestsongs.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.TO_PATH");
          String message = toPath != null ? toPath : "";
          if (toPath != null) {
            // The notification shows the last path segment, for example "/x/cache/song.mp3"
            // becomes "song.mp3". A path with no separator is shown whole, and a null path shows
            // an empty string.
            int pos = toPath.lastIndexOf('/');
            if (pos < 0) pos = toPath.lastIndexOf('\\');
            if (pos >= 0) message = toPath.substring(pos + 1);
          }
          Notification notification = getNotificationBuilder()
            .setContentText(message)
            .setProgress((int) totalBytes, (int) progressBytes, false)
            .build();
          // The same notification id is used by startForeground, so this updates the foreground
          // notification in place instead of adding a second one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.sampleapps.ryeowookbestsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (needUpdate || cacheMap.contains(fromUri))) {
          cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
          boolean countsAsActive = needUpdate || isQueued(fromUri);
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          if (countsAsActive) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.sampleapps.ryeowookbestsongs.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (needUpdate || cacheMap.contains(fromUri))) {
          cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.ERROR_MESSAGE");
          // With a message, the error is rebroadcast with the message and the URI as FILE, the
          // same content broadcastFileError builds. Without one, broadcastError sends an empty
          // FILE.
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.sampleapps.ryeowookbestsongs.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.sampleapps.ryeowookbestsongs.extra.ERROR_MESSAGE", errorMessage);
            errorIntent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(errorIntent);
          }
          else broadcastError();
          boolean countsAsActive = needUpdate || isQueued(fromUri);
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          if (countsAsActive) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver replies. Only a reply naming the file in savingFile counts, so a reply
   * for an older save that a newer save has superseded is ignored. Each accepted reply ends the
   * save and starts any pending load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.sampleapps.ryeowookbestsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          // lastSavedTime is set to the time the save started, not to now. Example: save starts at
          // 100, a status change at 150, SAVED arrives at 200; lastSavedTime 100 is below
          // lastChangedTime 150, so hasChanged stays true and the later change is saved next time.
          lastSavedTime = savingTime;
          broadcastSaved(filename);
          // Clearing savingFile lets startSaver accept the same name again, since it skips a name
          // equal to savingFile.
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadFile(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.sampleapps.ryeowookbestsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadFile(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.sampleapps.ryeowookbestsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadFile(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader replies. A reply with MERGE_AND_DELETE comes from loadCache and folds
   * another file's map into the current one. Any other reply completes a loadFile request tracked
   * by loadingFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.sampleapps.ryeowookbestsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.sampleapps.ryeowookbestsongs.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean deleted = false;
            // A merge requires a different file from the current one, plus a map the loader
            // registered under that name. Otherwise the reply changes nothing and no LOADED is
            // broadcast.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
              AudioCacheMap map = getCacheMap(filename);
              if (map != null) {
                if (map != null) {
                  map.deleteListener = mapListener;
                  map.statusListener = statusListener;
                  // The current map is merged into the loaded map, which then becomes current and
                  // is registered under currentFile. Its listeners are attached first so later
                  // changes are broadcast.
                  if (map != cacheMap && cacheMap != null) {
                    map.merge(cacheMap);
                  }
                  cacheMap = map;
                  putCacheMap(currentFile, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete result is ignored.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) { }
                  }).execute(path);
                }
                // The name is flagged so loadCache never asks for this file again. It is also
                // dropped from the registry, leaving the merged map reachable only through
                // currentFile.
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                  cacheMaps.remove(filename);
                }
                deleted = true;
              }
            }
            if (deleted) {
              // Bumping lastChangedTime makes the next saveIfChanged write the merged map under
              // currentFile.
              lastChangedTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFile)) {
            // loadingFile is cleared only after this call. If no map is registered for the name,
            // setCurrentCache calls loadFile, which sees the same name still loading and does not
            // start a second load.
            setCurrentCache(filename, true);
            if (filename.equals(pendingFile)) pendingFile = "";
            lastChangedTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFile = "";
          } else if (filename.equals(loadingFile)) {
            loadingFile = "";
          }
        }
      } else if ("com.sampleapps.ryeowookbestsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("com.sampleapps.ryeowookbestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.sampleapps.ryeowookbestsongs.extra.MERGE_AND_DELETE", false);
        // A missing file in a merge request is only flagged not found. A missing file in a normal
        // load is reported as an error, but only if that load is the one being tracked.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      } else if ("com.sampleapps.ryeowookbestsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.sampleapps.ryeowookbestsongs.extra.MERGE_AND_DELETE", false);
        // Errors in merge requests are silent, and a normal load error is reported only when it
        // matches loadingFile.
        if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Name of the cache file backing cacheMap, with "" meaning none yet. Downloads tag their intents
   * with it, and saveIfChanged saves under it.
   */
  private String currentFile = "";
  /**
   * Name of a file to load once the current save ends. It is cleared when that load starts.
   */
  private String pendingFile = "";
  /**
   * Name of the save in flight, with "" meaning none. It stays null until onCreate registers the
   * saver receiver.
   */
  private String savingFile;
  /**
   * Name of the load in flight, with "" meaning none. It stays null until onCreate registers the
   * loader receiver.
   */
  private String loadingFile;
  /**
   * Wall-clock milliseconds of the last status change or completed load, compared with
   * lastSavedTime by hasChanged.
   */
  private long lastChangedTime;
  private long lastSavedTime;
  // When the save in progress started; the changes made after it are not in that save.
  private long savingTime;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private NotificationManager notificationManager;

  /**
   * Changes count as unsaved while the last change is newer than the last confirmed save.
   * lastChangedTime is bumped by status changes and loads, and lastSavedTime is set on a SAVED
   * reply, to the time that save started.
   */
  private boolean hasChanged() {
    // Both times start at 0, so a fresh service with no changes reports false.
    return lastChangedTime > lastSavedTime;
  }

  /**
   * Records the flag as "notfound_" plus the file name in the private "AudioCacheService"
   * preferences, the same key loadCache reads. apply writes asynchronously. The method is static
   * and takes a Context, so the receivers pass the outer service.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * When non-null, it is told of each status change after the local broadcast is sent.
   */
  private AudioCacheApi.StatusListener externalListener;

  /**
   * URIs whose downloads count toward activeDownloads. It is null whenever empty.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of downloads holding the service in the foreground. It is clamped so it never goes
   * below 0.
   */
  private int activeDownloads;

  // For foreground notification

  private NotificationCompat.Builder notificationBuilder;

  // Local broadcast manager

  LocalBroadcastManager broadcastManager;

  /**
   * Service lifecycle
   */

  @Override
  public void onCreate() {
    // The broadcast and notification managers are set before anything uses them. NetworkChecker is
    // initialized here because download reads it.
    super.onCreate();
    NetworkChecker.init(getApplicationContext());
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. The "audio_cache" id must match the one
    // getNotificationBuilder uses; the channel is low importance, hidden on the lock screen, and
    // has no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The field initializer already creates a map. It is replaced only when null or the shared
    // EMPTY instance, and it gets statusListener here because that field is initialized after
    // cacheMap.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
      cacheMap = new AudioCacheMap(mapListener);
    cacheMap.statusListener = statusListener;
    // Each receiver is registered once, guarded by its null field. Every filter adds
    // CATEGORY_DEFAULT to match the category the broadcasts add.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.sampleapps.ryeowookbestsongs.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.sampleapps.ryeowookbestsongs.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.sampleapps.ryeowookbestsongs.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.sampleapps.ryeowookbestsongs.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.sampleapps.ryeowookbestsongs.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.sampleapps.ryeowookbestsongs.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.sampleapps.ryeowookbestsongs.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.sampleapps.ryeowookbestsongs.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Starting savingFile at "" lets the equals checks in the saver receiver and startSaver
        // work.
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.sampleapps.ryeowookbestsongs.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.sampleapps.ryeowookbestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.sampleapps.ryeowookbestsongs.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.sampleapps.ryeowookbestsongs.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.sampleapps.ryeowookbestsongs.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.sampleapps.ryeowookbestsongs.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.sampleapps.ryeowookbestsongs.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before the final save, so this instance never handles that save's
    // reply. Clearing savingFile first ensures startSaver is not blocked by an earlier save still
    // in flight.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // startSaver keeps the map registered by name, so the saver can still reach it after cacheMap
    // is nulled below.
    saveIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind on later binds instead of onBind.
    return true;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new BinderWrapper around this service.
    return new BinderWrapper<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The DOWNLOAD and DELETE actions and their FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras use
    // the com.valvotia prefix, while OVERWRITE and every other action use the other prefix.
    // Callers must match each string exactly.
    String action = intent.getAction();
    if (action.equals("com.sampleapps.ryeowookbestsongs.AudioCache.action.START")) {
      // nothing to do
    } else if (action.equals("com.sampleapps.ryeowookbestsongs.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME");
      // A missing name falls back to currentFile. If both are empty, startSaver ignores the
      // request.
      if (fileName == null || fileName.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) fileName = currentFile;
      }
      boolean ifChanged = intent.getBooleanExtra("com.sampleapps.ryeowookbestsongs.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set, a save starts only when hasChanged reports unsaved changes;
      // otherwise it always starts.
      if (!ifChanged || hasChanged()) saveCache(fileName);
    } else if (action.equals("com.sampleapps.ryeowookbestsongs.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME");
      if (fileName == null || fileName.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) fileName = currentFile;
      }
      loadFile(fileName);
    } else if (action.equals("com.sampleapps.ryeowookbestsongs.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.valvotia.ryeowookbestsongs.AudioCache.action.DOWNLOAD")) {
      String uri = intent.getStringExtra("com.valvotia.ryeowookbestsongs.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.sampleapps.ryeowookbestsongs.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.valvotia.ryeowookbestsongs.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvotia.ryeowookbestsongs.extra.AUTOPLAY_INTENT");
      download(uri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.valvotia.ryeowookbestsongs.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("com.valvotia.ryeowookbestsongs.extra.FROM_URI");
      deleteCache(uri);
    }
    // START_NOT_STICKY means the system does not restart the service on its own after killing it.
    return START_NOT_STICKY;
  }

  /**
   * One builder is created lazily and reused, so settings such as the content text persist between
   * uses. download resets the text to "" each time for that reason.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  // BROADCASTS

  final void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.sampleapps.ryeowookbestsongs.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FROM_URI", fromUri);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.sampleapps.ryeowookbestsongs.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FROM_URI", fromUri);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.sampleapps.ryeowookbestsongs.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastFileError(String fromUri, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.sampleapps.ryeowookbestsongs.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * A generic error carries an empty FILE so receivers can tell it apart from a per-URI error.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.sampleapps.ryeowookbestsongs.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.sampleapps.ryeowookbestsongs.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.sampleapps.ryeowookbestsongs.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastStatusChange(String uri, CacheItem.Status status) {
    // Status changes, through statusListener, are the main source of unsaved changes, so this
    // timestamp drives hasChanged and saveIfChanged.
    lastChangedTime = System.currentTimeMillis();
    Intent intent = new Intent();
    intent.setAction("com.sampleapps.ryeowookbestsongs.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.STATUS", status.name());
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FILE", uri);
    broadcastManager.sendBroadcast(intent);
    if (externalListener != null) {
      externalListener.onStatusChanged(uri, status);
    }
  }

  final void broadcastDeleted(String fromUri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.sampleapps.ryeowookbestsongs.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FROM_URI", fromUri);
    intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * API
   */

  private void saveIfChanged() {
    // Saves under currentFile. If no file is current yet, startSaver ignores the call.
    if (hasChanged()) {
      startSaver(currentFile, cacheMap);
    }
  }

  private void saveCache(String filename) {
    startSaver(filename, cacheMap);
  }

  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0 && cache != null) {
      // A repeat request for the file already being saved is dropped. A different name starts at
      // once and replaces savingFile, so the earlier save's reply is then ignored. Example: saving
      // "a", a request for "b" arrives, and a later SAVED for "a" no longer updates lastSavedTime.
      if (!filename.equals(savingFile)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts, since the intent carries only the file
        // name.
        putCacheMap(filename, cache);
        intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME", filename);
        savingFile = filename;
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
      }
    }
  }

  /**
   * When no map is registered for the name, the current map (if loaded is true) or an empty one is
   * registered under it and a load is started, which later merges it into the loaded map. When
   * one exists, the previous map is merged into it only if loaded is true.
   */
  private void setCurrentCache(String fileName, boolean loaded) {
    AudioCacheMap cache = getCacheMap(fileName);
    if (cache == null) {
      if (!loaded || cacheMap == null) cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusListener = statusListener;
      putCacheMap(fileName, cacheMap);
      // The loader reply for this name reaches the current-file branch of the loader receiver
      // because currentFile is set to it below.
      loadFile(fileName);
    } else {
      cache.deleteListener = mapListener;
      cache.statusListener = statusListener;
      if (loaded && cacheMap != null && cache != cacheMap)
        cache.merge(cacheMap);
      cacheMap = cache;
    }
    currentFile = fileName;
  }

  public final void setCurrentFile(String fileName) {
    // fileName must be non-null. The same name does nothing. With no current file, the existing
    // map is adopted for the new name with loaded set to true, keeping its entries. Otherwise the
    // current map is saved under its own name and the switch uses loaded set to false, so the old
    // entries are not merged in.
    if (fileName.length() > 0) {
      if (cacheMap != null) {
        if (fileName.equals(currentFile)) return;
        if (currentFile == null || currentFile.length() <= 0) {
          setCurrentCache(fileName, true);
          return;
        }
        putCacheMap(currentFile, cacheMap);
        saveCache(currentFile);
      }
      setCurrentCache(fileName, false);
    }
  }

  final void loadFile(String filename) {
    // A request for the file already loading is ignored. The pending name is cleared once its load
    // starts.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME", filename);
      loadingFile = filename;
      // The loader is started as an ordinary service, unlike the saver and updater.
      startService(intent);
      if (filename.equals(pendingFile)) pendingFile = "";
    }
  }

  final boolean isQueued(String uri) {
    // Null-safe for both the set and the URI.
    return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
  }

  private void addPendingDownload(String uri) {
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(uri);
  }

  public final boolean download(String uri, boolean replace, boolean autoplay, PendingIntent autoplayIntent) {
    // A URI already counted returns true without raising the counter again. The method returns
    // false only for an empty URI, no map, or no network.
    if (isQueued(uri)) return true;
    Notification notification = getNotificationBuilder().setContentText("").build();
    // The counter is raised and the service enters the foreground before the checks below; the
    // early returns undo both.
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
    if (cacheMap != null && uri != null && uri.length() > 0) {
      // A cached entry is reused only when its file still exists on disk. If the file is gone, the
      // code falls through and downloads it again.
      if (!replace && cacheMap.isInCache(uri)) {
        String path = cacheMap.getPath(uri);
        File file = new File(path);
        if (file.exists()) {
          cacheMap.setStatus(uri, CacheItem.Status.READY);
          Intent intent = new Intent();
          intent.setAction("com.sampleapps.ryeowookbestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FROM_URI", uri);
          intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(intent);
          if (autoplay && autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException ignored) { }
          }
          // This undoes the increment made above. A save is not started here, unlike when a real
          // download finishes.
          if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
          }
          return true;
        }
      }
      // Availability comes from NetworkChecker, initialized in onCreate. Without a network, the
      // item's status is left unchanged and the counter is undone below.
      if (NetworkChecker.isAvailable()) {
        cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
        // The mkdirs result is ignored, and the directory may already exist.
        File file = new File(cacheMap.getDirectory());
        file.mkdirs();
        // The extension is stored back on the item before getPath is read for TO_PATH.
        String extension = cacheMap.getExtension(uri);
        cacheMap.setExtension(uri, extension);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FROM_URI", uri);
        intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.TO_PATH", cacheMap.getPath(uri));
        intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.AUTOPLAY", autoplay);
        // The downloader echoes this name in its broadcasts. FileDownloaderReceiver compares it
        // with currentFile to decide whether the download belongs to the current map.
        intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.sampleapps.ryeowookbestsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // The URI is counted as pending, and the counter stays raised until a terminal downloader
        // or updater broadcast lowers it.
        addPendingDownload(uri);
        return true;
      }
    }
    if (--activeDownloads <= 0) {
      activeDownloads = 0;
      stopForeground(true);
    }
    return false;
  }

  /**
   * Reports file deletions made by the map. A failure becomes a per-URI error broadcast with a
   * formatted message.
   */
  private final AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleted(String uri, String path, boolean success) {
      if (success) broadcastDeleted(uri, path);
      else broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Field initializers run in textual order, so mapListener is already set here. statusListener is
   * declared later and is attached in onCreate instead.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  private final AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
    @Override
    public void onStatusChanged(String uri, CacheItem.Status
      status) {
      broadcastStatusChange(uri, status);
    }
  };

  public final void loadCache(String filename) {
    // filename must be non-null. Names flagged not found, and the current file, are skipped. The
    // loader is asked to merge and delete, and its reply is handled in the merge branch of the
    // loader receiver. loadingFile is not set, so this request is independent of loadFile's
    // tracking.
    if (filename.length() > 0) {
      boolean notFound = false;
      if (filename.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
          notFound = prefs.getBoolean("notfound_" + filename, false);
        }
      }
      if (!notFound) {
        if (!filename.equals(currentFile)) {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FILENAME", filename);
          intent.putExtra("com.sampleapps.ryeowookbestsongs.extra.MERGE_AND_DELETE", true);
          startService(intent);
        }
      }
    }
  }

  @Override
  public final boolean queueDownload(String uri) {
    return download(uri, false, false, null);
  }

  @Override
  public final void cancelDownload(String uri) {
    // Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast later
    // lowers the counter through FileDownloaderReceiver.
    if (cacheMap != null && uri != null && uri.length() > 0) {
      CacheItem.Status status = cacheMap.getStatus(uri);
      if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
        Intent cancellationIntent = new Intent("com.sampleapps.ryeowookbestsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancellationIntent.putExtra("com.sampleapps.ryeowookbestsongs.extra.FROM_URI", uri);
        cancellationIntent.putExtra("com.sampleapps.ryeowookbestsongs.extra.TIMESTAMP", System.currentTimeMillis());
        cancellationIntent.putExtra("com.sampleapps.ryeowookbestsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(cancellationIntent);
      }
    }
  }

  @Override
  public final boolean deleteCache(String uri) {
    // Returns true whenever the URI is in the cache, even if the path is empty or the delete later
    // fails. The file is deleted asynchronously. On success the item is marked unavailable and
    // READY and DELETED is broadcast; a file already gone is marked the same way without a
    // broadcast.
    if (cacheMap != null && uri != null && uri.length() > 0) {
        if (cacheMap.isInCache(uri)) {
          String path = cacheMap.getPath(uri);
          if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
              new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                  if (success) {
                    cacheMap.setAvailable(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastDeleted(uri, path);
                  } else {
                    broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
                  }
                }
              }).execute(path);
            } else {
              cacheMap.setAvailable(uri, false);
              cacheMap.setStatus(uri, CacheItem.Status.READY);
            }
          }
          return true;
        }
    }
    return false;
  }

  @Override
  public final void setStatus(String uri, CacheItem.Status status) {
    // The setters and getters delegate to the current map and do nothing, or return empty
    // defaults, once onDestroy has nulled it.
    if (cacheMap != null) cacheMap.setStatus(uri, status);
  }

  @Override
  public final void setProgress(String uri, int progress) {
    if (cacheMap != null) cacheMap.setProgress(uri, progress);
  }

  @Override
  public final void setAvailable(String uri, boolean available) {
    if (cacheMap != null) cacheMap.setAvailable(uri, available);
  }

  @Override
  public final CacheItem getCacheItem(String uri) {
    if (cacheMap != null) return cacheMap.getItem(uri);
    else return CacheItem.empty();
  }

  @Override
  public final boolean isDownloaded(String uri) {
    // This checks contains, not isInCache, matching the test the downloader receiver uses.
    if (cacheMap != null) return cacheMap.contains(uri);
    else return false;
  }

  @Override
  public final boolean isInCache(String uri) {
    if (cacheMap != null) return cacheMap.isInCache(uri);
    else return false;
  }

  @Override
  public final String getCachedPath(String uri) {
    if (cacheMap != null) return cacheMap.getPath(uri);
    else return "";
  }

}
