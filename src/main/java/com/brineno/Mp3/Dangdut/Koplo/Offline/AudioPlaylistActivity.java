/*
 * On create, the screen asks its playlist manager service to LOAD the saved playlist and binds
 * AudioCacheService; after that, broadcasts drive it. PLAYLIST_NOT_LOADED sets an empty playlist
 * and asks the manager to EXPAND the resource arrays and save them. PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED fill the list, state changes update the now-playing panel, and cache
 * broadcasts redraw row labels or toast an error. Playback goes to AudioPlaybackService with the
 * whole playlist, using file URLs for downloaded tracks. Track info uses a progress dialog (id 3)
 * and an info dialog (id 2), filled from the trackInfo fields that the subclass callbacks also
 * write.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The audio screen: its playlist is loaded by its playlist manager, or expanded from the app's
 * resource arrays and saved on first use. A tap plays a track, from the offline cache when it was
 * downloaded; a long tap offers its track info and its download or deletion.
 */
public abstract class AudioPlaylistActivity extends ActionBarListActivity implements AdapterView.OnItemLongClickListener {
    /**
     * Manager intents and the manager broadcasts this screen listens for are this prefix, then the
     * screen name, then .PlaylistManager.action. or .PlaylistManager.broadcast. and a suffix.
     */
    private static final String MANAGER_PREFIX = "com.sampledev.Mp3.Dangdut.Koplo.Offline.";
    /**
     * Prefix of the cache service's actions and broadcasts, e.g. CACHE_PREFIX + broadcast.LOADED.
     */
    private static final String CACHE_PREFIX = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache.";

    /**
     * Read by the info dialog. The subclass callbacks and showTrackInfo fill them, then
     * refreshTrackInfoFields turns nulls into empty strings before they are shown.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * Set true just before dialog 2 is shown, and false by resetTrackInfo.
     */
    boolean showingTrackInfo;
    /** The last status page that had no current song. */
    String lastHtml;

    /**
     * The view of the current info dialog, replaced each time dialog 2 is created. It is null
     * until then, and updateTrackInfoViews skips its work while it is null.
     */
    private View trackInfoView;
    private ArrayAdapter<AudioItem> adapter;
    /**
     * Set only by showPlaylist, from the same playlist whose items fill the adapter, so row
     * positions match its items.
     */
    private Playlist playlist;
    /**
     * Null until the bind completes and again after a disconnect. Meanwhile rows show no cache
     * label and tracks play from their own URLs.
     */
    AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Each status change redraws the rows so their download labels follow the cache.
            cacheService.setListener(new CacheLoader.Listener() {
                @Override
                public void onStatusChanged(String path, CacheItem.Status status) {
                    adapter.notifyDataSetChanged();
                }
            });
            cacheService.loadCache("com.brineno.Mp3.Dangdut.Koplo.Offline_cache.dat");
            // Redraws at once so the rows pick up what the service already knows.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions are matched by suffix, so the same test fits the manager prefix of every
            // screen.
            if (action.endsWith(".broadcast.PLAYLIST_NOT_LOADED")) {
                // With no saved playlist yet, an empty one named after the screen is set first.
                // Then the manager is asked to expand the four resource arrays and save the
                // result.
                setCurrentPlaylist(new Playlist(getScreenName(), getString(getTitleId())));
                startService(managerIntent("EXPAND")
                        .putExtra(Audio198348_PlaylistManager.EXTRA_FILES_ID, getArrayIds()[0])
                        .putExtra(Audio198348_PlaylistManager.EXTRA_TITLES_ID, getArrayIds()[1])
                        .putExtra(Audio198348_PlaylistManager.EXTRA_DESCRIPTIONS_ID, getArrayIds()[2])
                        .putExtra(Audio198348_PlaylistManager.EXTRA_TRACK_TYPES_ID, getArrayIds()[3])
                        .putExtra(Audio198348_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else if (action.endsWith(".broadcast.PLAYLIST_LOADED") || action.endsWith(".broadcast.PLAYLIST_EXPANDED")) {
                // Both broadcasts mean the manager's current playlist is ready. A null one is
                // ignored by showPlaylist.
                showPlaylist(getCurrentPlaylist());
            } else if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                showNowPlaying(intent);
            } else if ((CACHE_PREFIX + "broadcast.LOADED").equals(action)) {
                adapter.notifyDataSetChanged();
            } else if ((CACHE_PREFIX + "broadcast.ERROR").equals(action)) {
                // Only a non-empty message is toasted; otherwise the error broadcast changes
                // nothing.
                String message = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    abstract String getScreenName();

    abstract int getTitleId();

    /** The resource arrays of the playlist: files, titles, descriptions and track types. */
    abstract int[] getArrayIds();

    abstract Class<?> getManagerClass();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract ShoutcastInfoTask.TrackCallback shoutcastCallback(AudioItem item);

    abstract TrackInfoCallback trackInfoCallback(AudioItem item);

    abstract Runnable noTrackInfo(AudioItem item);

    abstract Runnable trackInfoFailed();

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
        // Up shows only when one of activity_000_classes names an activity class that exists.
        return new AndromoActivity.ParentChecker().isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getTitleId());
        // A row shows the title alone, or the title inside the downloaded or downloading string;
        // label 0 means no cache label. The status is looked up again on every redraw.
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1, new ArrayList<AudioItem>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // Before the cache service binds, every row counts as NONE.
                CacheItem.Status status = cacheService != null ? cacheService.getStatus(getItem(position).url) : CacheItem.Status.NONE;
                int label = status == CacheItem.Status.DOWNLOADED ? R.string.cache_status_downloaded
                        : status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ? R.string.cache_status_downloading : 0;
                row.setText(label == 0 ? getItem(position).title : getString(label, getItem(position).title));
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);

        View.OnClickListener control = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // A button's tag is the action suffix. showNowPlaying switches the play/pause
                // button's tag between PLAY and PAUSE.
                startService(new Intent(AudioPlaylistActivity.this, AudioPlaybackService.class)
                        .setAction(AudioPlaybackService.ACTION_PREFIX + button.getTag()));
            }
        };
        for (int button : new int[]{R.id.play_pause, R.id.skip, R.id.rewind, R.id.stop}) {
            findViewById(button).setOnClickListener(control);
        }

        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(CACHE_PREFIX + "broadcast.LOADED");
        filter.addAction(CACHE_PREFIX + "broadcast.ERROR");
        // Only this screen's own manager broadcasts match; other screens' playlist broadcasts
        // carry another screen name.
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(MANAGER_PREFIX + getScreenName() + ".PlaylistManager.broadcast." + broadcast);
        }
        // From API 33 a receiver registered at runtime must say whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to this app's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        // Loading starts before the cache binds. Rows drawn before the bind show no cache labels
        // and are redrawn when it connects.
        startService(managerIntent("LOAD"));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    /**
     * The cache index is saved whenever the screen goes away, so downloads outlive the app.
     */
    @Override
    protected void onStop() {
        // Sent as a started command rather than a call on cacheService, so it works even while the
        // binding is not up.
        startService(new Intent(this, AudioCacheService.class).setAction(CACHE_PREFIX + "action.SAVE_CACHE"));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver, the listener and the binding set up in onCreate are all released here. The
        // listener is cleared before unbinding, so no later status change redraws this screen's
        // adapter.
        unregisterReceiver(receiver);
        if (cacheService != null) {
            cacheService.setListener(null);
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private Intent managerIntent(String action) {
        // Example: LOAD on screen Audio198348 gives the action
        // com.sampledev.Mp3.Dangdut.Koplo.Offline.Audio198348.PlaylistManager.action.LOAD and the
        // file name Audio198348.playlist.
        return new Intent(this, getManagerClass())
                .setAction(MANAGER_PREFIX + getScreenName() + ".PlaylistManager.action." + action)
                .putExtra(Audio198348_PlaylistManager.EXTRA_FILENAME, getScreenName() + ".playlist");
    }

    private void showPlaylist(Playlist shown) {
        // A null playlist leaves both the list and the playlist field as they were.
        if (shown != null) {
            playlist = shown;
            adapter.clear();
            adapter.addAll(shown.items);
        }
    }

    /**
     * Plays the playlist from the tapped track on; downloaded tracks play from their files.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A new list is built so the playlist keeps its own URLs. Only downloaded items are
        // swapped for copies carrying a file URL.
        ArrayList<AudioItem> items = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            String url = localUrl(item);
            items.add(url.equals(item.url) ? item : new AudioItem(item.title, item.description, url, item.type));
        }
        // The service gets the whole list and the tapped index, so playback goes on past the
        // tapped track.
        startService(new Intent(this, AudioPlaybackService.class)
                .setAction(AudioPlaybackService.ACTION_PREFIX + "PLAY")
                .putParcelableArrayListExtra(AudioService.EXTRA_ITEMS, items)
                .putExtra(AudioService.EXTRA_INDEX, position));
    }

    /**
     * The downloaded file of a track when there is one, else the track's own address.
     */
    private String localUrl(AudioItem item) {
        boolean cached = cacheService != null && cacheService.getStatus(item.url) == CacheItem.Status.DOWNLOADED;
        return cached ? Uri.fromFile(new File(cacheService.getFilePath(item.url))).toString() : item.url;
    }

    /**
     * Offers the track info, and the download of a track fetched over the network (a live stream
     * or a bundled track has none) or the deletion of its downloaded file.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final AudioItem item = adapter.getItem(position);
        final boolean downloaded = cacheService != null && cacheService.getStatus(item.url) == CacheItem.Status.DOWNLOADED;
        // Only the track info entry is offered for a shoutcast stream, for a URL that is not http
        // or https (such as an asset), or while the cache service is not bound.
        String[] actions = item.isShoutcast() || !URLUtil.isNetworkUrl(item.url) || cacheService == null ? new String[]{getString(R.string.track_info)}
                : new String[]{getString(R.string.track_info), getString(downloaded ? R.string.delete_download : R.string.download)};
        new AlertDialog.Builder(this).setTitle(item.title).setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the entry's index: 0 is track info, 1 is the download or delete action,
                // chosen from the status at the time of the long tap.
                if (which == 0) {
                    showTrackInfoOf(item);
                } else if (downloaded) {
                    cacheService.deleteItem(item.url);
                } else {
                    cacheService.startDownload(item.url, false, false);
                }
            }
        }).show();
        return true;
    }

    /**
     * Track info: a stream's current song from its status page, a track's own tags, or no more
     * than the playlist tells.
     */
    private void showTrackInfoOf(final AudioItem item) {
        // the track info dialog is made afresh for each track, its views filled as it is prepared
        removeDialog(2);
        // Progress dialog 3 stays up until one of the callbacks removes it.
        showDialog(3);
        if (item.isShoutcast()) {
            String statusPage = Uri.parse(item.url).buildUpon().path("/").clearQuery().build().toString();
            // The task gets this track's callback and the Runnable from trackInfoFailed, which
            // closes dialog 3 with a toast when it is run.
            new ShoutcastInfoTask(statusPage, shoutcastCallback(item), trackInfoFailed()).execute();
        } else if ("tagged".equals(item.type)) {
            final TrackInfoCallback callback = trackInfoCallback(item);
            // Tags are read from the downloaded file when there is one, else from the track's own
            // URL.
            final String url = localUrl(item);
            // Reading tags may touch the network or disk, so it runs on a plain thread. Both
            // outcomes are posted back to the UI thread, where the dialogs live.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final TrackInfo info = TrackInfo.read(AudioPlaylistActivity.this, url);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onTrackInfo(info);
                            }
                        });
                    } catch (IOException | RuntimeException e) {
                        runOnUiThread(trackInfoFailed());
                    }
                }
            }).start();
        } else {
            // A track that is neither a stream nor tagged shows only the playlist's title and
            // description, right away on this thread.
            noTrackInfo(item).run();
        }
    }

    /**
     * Called by the shoutcast callback; it shows the stream's current song in place of tags.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        removeDialog(3);
        // Resetting first clears the artist, album and year left from an earlier track.
        resetTrackInfo(this);
        trackInfoTitle = item.title;
        trackInfoShoutcast = info.currentSong;
        trackInfoDescription = item.description;
        refreshTrackInfoFields(this);
        showingTrackInfo = true;
        updateTrackInfoViews(this);
        showDialog(2);
    }

    /**
     * The subclass callbacks use it too, so each dialog starts from blank fields with
     * showingTrackInfo false.
     */
    static void resetTrackInfo(AudioPlaylistActivity activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
        activity.showingTrackInfo = false;
    }

    /**
     * Tags a track lacks come back null: they show as empty.
     */
    static void refreshTrackInfoFields(AudioPlaylistActivity activity) {
        activity.trackInfoTitle = activity.trackInfoTitle != null ? activity.trackInfoTitle : "";
        activity.trackInfoArtist = activity.trackInfoArtist != null ? activity.trackInfoArtist : "";
        activity.trackInfoAlbum = activity.trackInfoAlbum != null ? activity.trackInfoAlbum : "";
        activity.trackInfoYear = activity.trackInfoYear != null ? activity.trackInfoYear : "";
        activity.trackInfoShoutcast = activity.trackInfoShoutcast != null ? activity.trackInfoShoutcast : "";
        activity.trackInfoDescription = activity.trackInfoDescription != null ? activity.trackInfoDescription : "";
    }

    /**
     * Does nothing until an info dialog has been created. onPrepareDialog calls it again each time
     * dialog 2 is shown.
     */
    static void updateTrackInfoViews(AudioPlaylistActivity activity) {
        View view = activity.trackInfoView;
        if (view != null) {
            ((TextView) view.findViewById(R.id.trackInfoTitle)).setText(activity.trackInfoTitle);
            ((TextView) view.findViewById(R.id.trackInfoArtist)).setText(activity.trackInfoArtist);
            ((TextView) view.findViewById(R.id.trackInfoAlbum)).setText(activity.trackInfoAlbum);
            ((TextView) view.findViewById(R.id.trackInfoYear)).setText(activity.trackInfoYear);
            ((TextView) view.findViewById(R.id.trackInfoShoutcast)).setText(activity.trackInfoShoutcast);
            ((TextView) view.findViewById(R.id.trackInfoDescription)).setText(activity.trackInfoDescription);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog that says track info is being fetched. Dialog 2 is the
        // info dialog, whose view is kept in trackInfoView so the fields can be written into it.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (id == 2) {
            // Inflated with no parent, because the dialog supplies its own. showTrackInfoOf
            // removes dialog 2 first, so each track gets a fresh view.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the current fields each time it is shown, including after the
        // callbacks call showDialog(2).
        if (id == 2) {
            updateTrackInfoViews(this);
        }
    }

    /**
     * The panel shows the track being played, with its controls, and fades out when playback
     * stops; while paused its first button plays.
     */
    private void showNowPlaying(Intent intent) {
        SlidingPanel panel = (SlidingPanel) findViewById(R.id.now_playing_panel);
        AudioItem item = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
        String state = intent.getStringExtra(AudioService.EXTRA_STATE);
        // Stopped fades the panel out, with or without an item. Other states update the panel only
        // when the broadcast carries an item.
        if (AudioService.PlaybackState.Stopped.name().equals(state)) {
            panel.fadeOut();
        } else if (item != null) {
            ((TextView) findViewById(R.id.now_playing)).setText(item.title);
            // While paused, the button reads Play and its tag sends PLAY; otherwise it reads Pause
            // and sends PAUSE.
            boolean paused = AudioService.PlaybackState.Paused.name().equals(state);
            Button playPause = (Button) findViewById(R.id.play_pause);
            playPause.setText(paused ? R.string.play : R.string.pause);
            playPause.setTag(paused ? "PLAY" : "PAUSE");
            panel.setVisibility(View.VISIBLE);
        }
    }
}
