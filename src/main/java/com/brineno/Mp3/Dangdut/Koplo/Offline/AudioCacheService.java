/*
 * Keeps an in-memory cache of audio items keyed by stream path and lets clients query it, download
 * items into it, delete them, and save or load the whole cache to a file. The work runs in
 * FileDownloader, AudioCacheSaver and AudioCacheLoader, which this service starts with intents;
 * three receivers registered in onCreate take their result broadcasts back and re-send them to
 * clients under this service's own actions. The cache object, the in-progress save and load file
 * names and pendingFileName are shared by the receivers and the command methods. loadCache saves
 * the loaded file first and loads the new one only after the saver reports. onDestroy unregisters
 * the receivers, saves once more and drops the cache.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by forwarding each query and setter to the current cache object, guarding
 * against the null it is set to in onDestroy; with no cache, reads answer with an empty item,
 * NONE, false or an empty string, and writes do nothing.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Actions this service broadcasts to clients; each is sent with CATEGORY_DEFAULT, so a
     * client's filter must list that category for the intent to match.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.broadcast.ERROR";
    private static final String ACTION_BROADCAST_STATUS_CHANGE = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_BROADCAST_SAVED = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.broadcast.SAVED";
    private static final String ACTION_BROADCAST_LOADED = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.broadcast.LOADED";
    private static final String ACTION_BROADCAST_CANCELLED = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_BROADCAST_DOWNLOADING = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_BROADCAST_DOWNLOADED = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_BROADCAST_DELETED = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.broadcast.DELETED";
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are accepted there but cause no work.
     */
    private static final String ACTION_DELETE = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.action.DELETE";
    private static final String ACTION_DOWNLOAD = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_START = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.action.START";
    private static final String ACTION_LOAD_CACHE = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_SET_ITEM = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.action.SET_ITEM";

    // --------------------------------------------------------------------------------------------
    // FileDownloader

    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        /**
         * Turns FileDownloader results into status changes on the cache and client broadcasts. In
         * every branch, a missing or empty FROM_URI is ignored, and so is a path the current cache
         * does not contain.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Intent notify;

            //-- Progress changed
            if ("com.brineno.Mp3.Dangdut.Koplo.Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.containsItem(from)) {
                        String to = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.TO_PATH");

                        // The status is set again on each DOWNLOADING broadcast, and each one is
                        // passed on to clients with the source path and the target path.
                        cache.setStatus(from, CacheItem.Status.DOWNLOADING);

                        notify = new Intent();
                        notify.setAction(ACTION_BROADCAST_DOWNLOADING);
                        notify.addCategory(Intent.CATEGORY_DEFAULT);
                        notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FROM_URI", from);
                        notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.TO_PATH", to);
                        sendBroadcast(notify);
                    }
                }
            }

            //-- Data loaded
            if ("com.brineno.Mp3.Dangdut.Koplo.Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Checked as a separate if rather than else-if, so after the DOWNLOADING branch
                // the action is still compared here and in the branches below, none of which match
                // it.
                String from = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.containsItem(from)) {
                        String to = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.TO_PATH");

                        // A completed download is pinned before its status becomes DOWNLOADED;
                        // deleteItem reverses both by unpinning the item and setting it back to
                        // READY.
                        cache.setPinned(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        // AUTOPLAY is read from the downloader's result, false when absent, and
                        // passed on so a client can start playback when it gets DOWNLOADED.
                        boolean autoplay = intent.getBooleanExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.AUTOPLAY", false);

                        notify = new Intent();
                        notify.setAction(ACTION_BROADCAST_DOWNLOADED);
                        notify.addCategory(Intent.CATEGORY_DEFAULT);
                        notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FROM_URI", from);
                        notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.TO_PATH", to);
                        notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.AUTOPLAY", autoplay);
                        sendBroadcast(notify);
                    }
                }
            } else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                //-- Download cancelled
                String from = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.containsItem(from)) {
                        // Cancellation and error only change the status; the item's file path, set
                        // to the temp path in startDownload, is left as it is.
                        cache.setStatus(from, CacheItem.Status.CANCELLED);
                    }
                }

            } else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                //-- Download error
                String from = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.containsItem(from)) {
                        cache.setStatus(from, CacheItem.Status.ERROR);
                        String errMsg = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.ERROR_MESSAGE");
                        // A non-empty message is sent in the ERROR_MESSAGE extra of the ERROR
                        // broadcast. Without one, broadcastError sends an empty ERROR_MESSAGE.
                        if (errMsg != null && errMsg.length() > 0) {
                            notify = new Intent();
                            notify.setAction(ACTION_BROADCAST_ERROR);
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.ERROR_MESSAGE", errMsg);
                            sendBroadcast(notify);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // AudioCacheSaver

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles only results whose FILENAME equals saveFileName. Each of the three outcomes
            // (saved, cancelled, error) clears the save state and then starts the load waiting in
            // pendingFileName, which is how loadCache moves from one file to another.
            String action = intent.getAction();
            if ("com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME");
                if (file != null && file.equals(saveFileName)) {
                    Intent notify = new Intent();
                    notify.setAction(ACTION_BROADCAST_SAVED);
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME", file);
                    sendBroadcast(notify);

                    // The save state is cleared before startLoad is called, so a later saveCache
                    // with the same name is not skipped by its duplicate check.
                    saving = false;
                    saveFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        // startLoad clears pendingFileName itself when it starts that file; this
                        // assignment also clears it when startLoad returned early, for example
                        // because that file was already loading.
                        pendingFileName = "";
                    }
                }
            } else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME");
                if (file != null && file.equals(saveFileName)) {
                    // A cancelled or failed save still starts the pending load, so the cache in
                    // memory is replaced even though it was not written out.
                    broadcastCancelled(file);
                    saving = false;
                    saveFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME");
                if (file != null && file.equals(saveFileName)) {
                    broadcastError();
                    saving = false;
                    saveFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // AudioCacheLoader

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles only results whose FILENAME equals loadFileName; a result for a load that a
            // newer startLoad call replaced is ignored.
            String action = intent.getAction();
            if ("com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME");
                if (file != null && file.equals(loadFileName)) {
                    // From here on, this file is what loadCache compares requests against and what
                    // onDestroy saves to.
                    loadedFileName = file;

                    // The loaded map replaces the whole cache object, keeping the downloads under
                    // way in the old one so that their results still find them. The listener set
                    // in onCreate belonged to the old object, so it is attached again below; without it,
                    // status changes of the new cache would reach neither the broadcast nor the
                    // bound client listener.
                    cache = ((AudioCacheMap) intent.getParcelableExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.AUDIO_CACHE")).withDownloadsOf(cache);
                    // A load that satisfies the pending request clears it, so the saver receiver
                    // will not start the same load again.
                    if (file.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // --------------------------------------------------
                    //-- Set listener to new 'cache'
                    cache.setListener(new Listener() {
                        @Override
                        public final void onStatusChanged(String path, CacheItem.Status status) {
                            broadcastStatus(path, status);
                            if (listener != null) {
                                listener.onStatusChanged(path, status);
                            }
                        }
                    });

                    Intent notify = new Intent();
                    notify.setAction(ACTION_BROADCAST_LOADED);
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME", file);
                    sendBroadcast(notify);

                    // loading is cleared only after the new cache and its listener are in place
                    // and LOADED has been sent.
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME");
                if (file != null && file.equals(loadFileName)) {
                    // A cancelled or failed load keeps the previous cache and loadedFileName, and
                    // leaves pendingFileName untouched.
                    broadcastCancelled(file);
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME");
                if (file != null && file.equals(loadFileName)) {
                    broadcastError();
                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Members

    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving; // true when saver is running
    /**
     * saveFileName and loadFileName also act as guards: saveCache and startLoad skip a request for
     * the name already in progress, and the receivers ignore results for any other name.
     */
    private String saveFileName; // current filename that is being saved (AudioCacheSaver)

    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading; // true when loader is running
    private String loadFileName; // current filename that is being loaded (AudioCacheLoader)

    /**
     * Empty until a load succeeds; while it is empty, loadCache loads the requested file directly
     * instead of saving first.
     */
    private String loadedFileName = ""; // current loaded filename (AudioCacheLoader)
    /**
     * Set by loadCache when a different file must be saved before this one is loaded; consumed
     * when that save ends, whatever its outcome.
     */
    private String pendingFileName = ""; // pending filename to be loaded

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Starts as a fresh map so the service can answer queries before any file is loaded; replaced
     * as a whole on each LOADED result and set to null in onDestroy, which is why every forwarding
     * method checks for null.
     */
    private CacheLoader cache = new AudioCacheMap();
    /**
     * The client's listener. The cache's own listener forwards to it after broadcasting, so it
     * keeps receiving changes when the cache object is replaced.
     */
    private Listener listener;

    private final Handler handler = new Handler();

    /**
     * Sends the status as its enum name in STATUS and the stream path in FILE; a receiver can turn
     * the name back into the enum with CacheItem.Status.valueOf.
     */
    final void broadcastStatus(String from, CacheItem.Status status) {
        Intent notify = new Intent();
        notify.setAction(ACTION_BROADCAST_STATUS_CHANGE);
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.STATUS", status.name());
        notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILE", from);
        sendBroadcast(notify);
    }

    /**
     * On API 33 and above, these receivers for internal results are registered as not exported, so
     * broadcasts from other apps do not reach them; older releases use the plain registration.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Used for saver, loader and downloader failures that carry no message; unlike the delete
     * failure in deleteItem, it adds no FILE extra.
     */
    final void broadcastError() {
        Intent notify = new Intent();
        notify.setAction(ACTION_BROADCAST_ERROR);
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty ERROR_MESSAGE extra marks an error without a message.
        notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.ERROR_MESSAGE", "");
        sendBroadcast(notify);
    }

    /**
     * Shared by saver and loader cancellations; FILENAME holds a cache file name, not a stream
     * path.
     */
    final void broadcastCancelled(String fileName) {
        Intent notify = new Intent();
        notify.setAction(ACTION_BROADCAST_CANCELLED);
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME", fileName);
        sendBroadcast(notify);
    }

    /**
     * Starts AudioCacheLoader for one cache file, and the result comes back through
     * AudioCacheLoaderReceiver. Nothing happens for an empty name, after onDestroy, or when that
     * name is already loading. Requesting a different file while a load runs replaces
     * loadFileName, so the result of the earlier load is then ignored.
     */
    final void startLoad(String requestedCacheFile) {
        if (requestedCacheFile == null || requestedCacheFile.length() == 0) return;

        if (cache == null) return;

        if (requestedCacheFile.equals(loadFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME", requestedCacheFile);
        loading = true;
        loadFileName = requestedCacheFile;
        startService(intent);

        // When the pending file is started here, the saver receiver finds nothing left to start.
        if (requestedCacheFile.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Load cache from file; a different cache already loaded is saved first
     * and the requested file is loaded once saving has finished
     *
     * @param fileName cache file name
     */
    public final void loadCache(String fileName) {
        // Example: with a.dat loaded, loadCache("b.dat") sets pendingFileName to b.dat and saves
        // to a.dat; when the saver reports on a.dat, b.dat is loaded. Calling loadCache("a.dat")
        // again only clears any pending request. With nothing loaded yet, the file is loaded at
        // once. An empty name does nothing.
        if (fileName.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {
                if (!fileName.equals(loadedFileName)) {
                    pendingFileName = fileName;
                    saveCache(loadedFileName);
                } else {
                    pendingFileName = "";
                }
            } else {
                startLoad(fileName);
            }
        }
    }

    /**
     * Save cache to file
     */
    private void saveCache(String requestedCacheFile) {

        if (requestedCacheFile == null || requestedCacheFile.length() == 0) return;

        if (cache == null) return;

        // Skips a request for the name already being saved, so a second loadCache made before the
        // save finishes does not start another save.
        if (requestedCacheFile.equals(saveFileName)) return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The cast requires the current cache to be an AudioCacheMap. The saver reports back under
        // this same FILENAME, which is how its receiver matches the result.
        intent.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME", requestedCacheFile);
        saving = true;
        saveFileName = requestedCacheFile;
        startService(intent);
    }

    /**
     * Get item from cache
     *
     * @param path stream path
     * @return cache item
     */
    @Override
    public final CacheItem getItem(String path) {
        // With no cache, reads return an empty item; the other getters likewise return NONE, false
        // or an empty string.
        return cache != null ? cache.getItem(path) : CacheItem.empty();
    }

    /**
     * Get the cache location
     */
    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    /**
     * Sets the listener on the cache
     */
    @Override
    public final void setListener(Listener listener) {
        // Stores only the client listener; the cache keeps the service's own forwarding listener,
        // which calls this one.
        this.listener = listener;
    }

    /**
     * Check if the cache contains an specified item
     *
     * @param path stream path
     * @return true if the cache contains the item or false otherwise
     */
    @Override
    public final boolean containsItem(String path) {
        return cache != null && cache.containsItem(path);
    }

    /**
     * Check if an item was cached
     *
     * @param path stream path
     * @return true if the file was cached or false otherwise
     */
    @Override
    public final boolean hasItem(String path) {
        // startDownload and deleteItem use hasItem, not containsItem, to decide whether a path
        // already has a cached entry.
        return cache != null && cache.hasItem(path);
    }

    /**
     * Get the file-status enum
     *
     * @param path stream path
     * @return file status
     */
    @Override
    public final CacheItem.Status getStatus(String path) {
        return cache != null ? cache.getStatus(path) : CacheItem.Status.NONE;
    }

    /**
     * Get the file path
     *
     * @param path stream path
     * @return file path on disk
     */
    @Override
    public final String getFilePath(String path) {
        return cache != null ? cache.getFilePath(path) : "";
    }

    /**
     * Get the file download path
     *
     * @param path stream path
     * @return file download path
     */
    @Override
    public final String getDownloadPath(String path) {
        return cache != null ? cache.getDownloadPath(path) : "";
    }

    /**
     * Get the file temp path
     *
     * @param path stream path
     * @return file temp path
     */
    @Override
    public final String getTempPath(String path) {
        return cache != null ? cache.getTempPath(path) : "";
    }

    /**
     * Change the item download progress
     *
     * @param path     stream path
     * @param progress amount of data downloaded
     */
    @Override
    public final void setProgress(String path, int progress) {
        // After onDestroy, the cache is null and writes like this one are dropped without any
        // notice.
        if (cache != null) {
            cache.setProgress(path, progress);
        }
    }

    /**
     * Change the item status
     *
     * @param path   stream path
     * @param status file status
     */
    @Override
    public final void setStatus(String path, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(path, status);
        }
    }

    /**
     * Set item file path
     *
     * @param path     stream path
     * @param filePath file path
     */
    @Override
    public final void setFilePath(String path, String filePath) {
        if (cache != null) {
            cache.setFilePath(path, filePath);
        }
    }

    /**
     * Set item pinned
     *
     * @param path   stream path
     * @param pinned pinned attribute
     */
    @Override
    public final void setPinned(String path, boolean pinned) {
        if (cache != null) {
            cache.setPinned(path, pinned);
        }
    }

    /**
     * Change the item download progress and status
     *
     * @param path   stream path
     * @param status file status
     */
    @Override
    public final void setProgressStatus(String path, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(path, progress, status);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Service lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, through which clients reach
        // the CacheLoader methods and commands.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The field initializer already created a map, so this only replaces a null cache or the
        // shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Status changes of the cache are broadcast first and then passed to the client listener;
        // AudioCacheLoaderReceiver attaches the same forwarding to each loaded cache.
        cache.setListener(new Listener() {
            @Override
            public final void onStatusChanged(String from, CacheItem.Status status) {
                broadcastStatus(from, status);
                if (listener != null) {
                    listener.onStatusChanged(from, status);
                }
            }
        });

        // The null checks keep each receiver from being registered twice; onDestroy sets them back
        // to null after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brineno.Mp3.Dangdut.Koplo.Offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brineno.Mp3.Dangdut.Koplo.Offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brineno.Mp3.Dangdut.Koplo.Offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brineno.Mp3.Dangdut.Koplo.Offline.FileDownloader.broadcast.ERROR");
            // The filter lists CATEGORY_DEFAULT because the senders add that category, and an
            // intent carrying a category the filter lacks does not match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, intentFilter);
                // The save state starts out cleared at the moment its receiver is registered, and
                // the load state likewise below.
                saving = false;
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save, so the saver's result for that save is
        // not handled by this service.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }

        // Saves to the last loaded file. If nothing was loaded, loadedFileName is empty and
        // saveCache returns at once. saveFileName was just cleared, so the duplicate check cannot
        // skip this save.
        saveCache(loadedFileName);

        if (cache != null) {
            // The old cache loses its forwarding listener before the field is cleared, so later
            // changes to it are neither broadcast nor passed to the client.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted and ignored, and any other unknown action falls through.
        // Every command returns START_NOT_STICKY, so if the system kills the service it is not
        // restarted just to receive a null intent.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            //-- Nothing to do here
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            //-- Save data
            String fileName = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME");
            // Saving and loading fall back to the same default file name when FILENAME is missing
            // or empty.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.brineno.Mp3.Dangdut.Koplo.Offline_cache.dat";
            }

            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            //-- Restore file
            String fileName = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.brineno.Mp3.Dangdut.Koplo.Offline_cache.dat";
            }

            // Calls startLoad directly, so unlike loadCache the current cache is not saved before
            // it is replaced.
            startLoad(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            //-- Nothing to do here
        } else if (action.equals(ACTION_DOWNLOAD)) {
            //-- Start download
            String path = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FROM_URI");
            // OVERWRITE makes startDownload fetch the file again even when a cached file exists.
            boolean overwrite = intent.getBooleanExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.AUTOPLAY", false);
            startDownload(path, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            //-- Delete file
            String path = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FROM_URI");
            // The boolean that deleteItem returns is not passed back to the sender of the command.
            deleteItem(path);
        }
        return START_NOT_STICKY;
    }

    /**
     * Delete item
     *
     * @param path stream path
     * @return true if the item was handled or false otherwise
     */
    public final boolean deleteItem(final String path) {
        // A path is handled only when a cache exists, CachePreferences allows caching and hasItem
        // knows the path; otherwise false is returned and nothing changes. True means the path was
        // handled, not that it was deleted: an empty file path, a null file path, a missing file
        // and a started delete all return true.
        if (cache != null && path != null && path.length() > 0 && CachePreferences.isAllowed() && cache.hasItem(path)) {
            final String filePath = cache.getFilePath(path);
            if (filePath != null) {
                if (filePath.length() <= 0) {
                    return true; // nothing to delete
                }

                // A file that is already gone counts as deleted at once, with no task and no
                // DELETED broadcast.
                if (!new File(filePath).exists()) {
                    cache.setPinned(path, false);
                    cache.setStatus(path, CacheItem.Status.READY);
                    return true; // removed
                }

                // Runs when the delete task finishes, perhaps after onDestroy. On success the item
                // goes back to unpinned READY, through the setters that skip a destroyed cache,
                // before DELETED is broadcast.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                        if (deleted) {
                            setPinned(path, false);
                            setStatus(path, CacheItem.Status.READY);
                            Intent notify = new Intent();
                            notify.setAction(ACTION_BROADCAST_DELETED);
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FROM_URI", path);
                            notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.TO_PATH", filePath);
                            sendBroadcast(notify);
                        } else {
                            // The message has the file path formatted into the string resource,
                            // and FILE carries the stream path so clients can tell which item
                            // failed.
                            String error = getString(R.string.unable_to_delete_file, filePath);
                            Intent notify = new Intent();
                            notify.setAction(ACTION_BROADCAST_ERROR);
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.ERROR_MESSAGE", error);
                            notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FILE", path);
                            sendBroadcast(notify);
                        }
                    }
                });
                // The outcome of the deletion reaches clients only through the callback's DELETED
                // or ERROR broadcast, never through this method's return value.
                deleteTask.execute(filePath);
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Start file download
     *
     * @param path      stream path
     * @param overwrite true to download even if the file is already in cache
     * @param autoplay  true for autoplay the stream after download or false to ignore
     * @return true if the file is already in cache or the downloader was started, false otherwise
     */
    public final boolean startDownload(final String path, boolean overwrite, boolean autoplay) {

        // Example: without overwrite and with an existing file for the path, the status becomes
        // READY and ALREADY_IN_CACHE is sent with the file path and the autoplay flag. A known
        // item whose file is missing falls through to a new download. Otherwise, if caching is
        // allowed, the item is QUEUED and FileDownloader is started. False means there is no
        // cache, the path is empty, or caching is not allowed.
        if (cache == null || path == null || path.length() <= 0) {
            return false;
        }

        if (!overwrite && cache.hasItem(path)) {
            String filePath = cache.getFilePath(path);
            File file = new File(filePath);
            if (file.exists()) {
                cache.setStatus(path, CacheItem.Status.READY);
                Intent notify = new Intent();
                notify.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
                notify.addCategory(Intent.CATEGORY_DEFAULT);
                notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FROM_URI", path);
                notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.TO_PATH", filePath);
                notify.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.AUTOPLAY", autoplay);
                sendBroadcast(notify);
                return true;
            }
        }

        if (CachePreferences.isAllowed()) {
            //-- Update cache list
            cache.setStatus(path, CacheItem.Status.QUEUED);

            //-- Start downloader
            new File(cache.getCacheDirPath()).mkdirs();
            String tempPath = cache.getTempPath(path);
            cache.setFilePath(path, tempPath);
            Intent msgIntent = new Intent(this, FileDownloader.class);
            msgIntent.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FROM_URI", path);
            // TO_PATH is read back with getFilePath after the item's path was set to the temp path
            // above.
            msgIntent.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.TO_PATH", cache.getFilePath(path));
            // The downloader is told to accept audio and to refuse text/html responses, and it
            // always gets OVERWRITE false, whatever this call received.
            msgIntent.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.ACCEPT_HEADER", "audio/*");
            msgIntent.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.AUTOPLAY", autoplay);
            msgIntent.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.OVERWRITE", false);

            ArrayList<String> contentTypes = new ArrayList<>();
            contentTypes.add("text/html");
            msgIntent.putStringArrayListExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.UNACCEPTABLE_MIME_TYPES", contentTypes);

            startService(msgIntent);
            return true;
        }

        return false;
    }

    /**
     * Cancel file download
     *
     * @param path stream path
     */
    public final void cancelDownload(String path) {
        if (cache == null || path == null || path.length() <= 0) {
            return;
        }

        // Only a DOWNLOADING item sends a CANCEL request to FileDownloader; QUEUED and every other
        // status return without effect. The item's status changes only when the downloader's
        // CANCELLED broadcast arrives in FileDownloaderReceiver.
        CacheItem.Status status = cache.getStatus(path);
        if (status == CacheItem.Status.QUEUED) {
            return;
        }

        if (status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.brineno.Mp3.Dangdut.Koplo.Offline.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.FROM_URI", path);
            startService(intent);
        }
    }
}
