/*
 * Loads, expands and saves a single shared Playlist on a background worker and reports each
 * outcome as a broadcast. onHandleIntent dispatches on the intent action: LOAD reads a file
 * through PlaylistFileHandler and checks its age, EXPAND builds a new playlist from four
 * string-array resources through PlaylistExpander, and SAVE writes the held playlist. Results are
 * kept in the static currentPlaylist, so EXPAND and SAVE act on what an earlier LOAD or EXPAND
 * produced. Every status change goes through setStatus, which mirrors it into shared preferences
 * so the static status helpers can read it from other components. CANCEL is intercepted in
 * onStartCommand so it can flag work that is already running.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.brineno.Mp3.Dangdut.Koplo.Offline.Playlist.PlaylistExpander;
import com.brineno.Mp3.Dangdut.Koplo.Offline.Playlist.PlaylistFileHandler;
import com.brineno.Mp3.Dangdut.Koplo.Offline.Playlist.PlaylistFileHandler.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents are handled one at a time on a single worker thread in
 * arrival order, so a LOAD sent before an EXPAND finishes first; only the CANCEL flagging in
 * onStartCommand runs outside that queue.
 */
public class Audio198348_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.sampledev.Mp3.Dangdut.Koplo.Offline." +
			"Audio198348.PlaylistManager.action.LOAD";
	
	public static final String ACTION_SAVE = "com.sampledev.Mp3.Dangdut.Koplo.Offline." +
			"Audio198348.PlaylistManager.action.SAVE";
	
	public static final String ACTION_EXPAND = "com.sampledev.Mp3.Dangdut.Koplo.Offline." +
			"Audio198348.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_CANCEL =
			"com.sampledev.Mp3.Dangdut.Koplo.Offline." +
			"Audio198348.PlaylistManager.action.CANCEL";
	
	/**
	 * Every broadcast sent here carries CATEGORY_DEFAULT, and receivers tell them apart by action.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.Mp3.Dangdut.Koplo.Offline." +
			"Audio198348.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.Mp3.Dangdut.Koplo.Offline." +
			"Audio198348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.Mp3.Dangdut.Koplo.Offline." +
			"Audio198348.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.Mp3.Dangdut.Koplo.Offline." +
			"Audio198348.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR =
			"com.sampledev.Mp3.Dangdut.Koplo.Offline." +
			"Audio198348.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Holds the name() of the current PlaylistStatus as a string, for example "STALE" or
	 * "NOT_FOUND".
	 */
	public static final String EXTRA_STATUS =
			"com."+
			"sampledev.Mp3.Dangdut." +
			"Koplo.Offline.PlaylistManager.extra.STATUS";
	
    /**
     * This and the next three extras are int ids of string-array resources read during EXPAND; an
     * absent extra reads as 0.
     */
    public static final String EXTRA_FILES_ID = "com."+
    		"sampledev.Mp3.Dangdut." +
			"Koplo.Offline.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_ID = "com."+
    		"sampledev.Mp3.Dangdut." +
			"Koplo.Offline.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_ID = "com."+
    		"sampledev.Mp3.Dangdut." +
			"Koplo.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_ID = "com."+
    		"sampledev.Mp3.Dangdut." +
			"Koplo.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * A long in milliseconds; LOAD uses 86400000 (24 hours) when it is absent, and zero or less
     * means no age limit.
     */
    public static final String EXTRA_MAX_AGE_MS = "com."+
    		"sampledev.Mp3.Dangdut." +
			"Koplo.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILENAME = "com."+
    		"sampledev.Mp3.Dangdut." +
			"Koplo.Offline.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com."+
    		"sampledev.Mp3.Dangdut." +
			"Koplo.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_PLAYLIST_ID = "com."+
    		"sampledev.Mp3.Dangdut." +
			"Koplo.Offline.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Shared-preferences file holding the last status under PREF_STATUS, so the status outlives
     * this service instance.
     */
    public static final String PREFS_NAME =  "com."+
    		"sampledev.Mp3.Dangdut." +
			"Koplo.Offline.Audio198348.PlaylistManager";
    
    public static final String PREF_STATUS = "STATUS";
    
    /**
     * Replaced on every load and save; volatile because onStartCommand and onDestroy read it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistFileHandler storage;
    
    private volatile PlaylistExpander expander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Nothing in the class clears this flag, so once set, every later intent this instance handles
     * sees it as cancelled.
     */
    private volatile boolean cancelled;

	public Audio198348_PlaylistManager()
	{
		super("Audio198348_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // onStartCommand runs on the main thread before the intent is queued, which is what lets
        // CANCEL reach a load or expand that is mid-way on the worker thread.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
        	cancelled = true;
        	
        	// in case it's still loading from disk:
        	if (storage != null)
        	{
        		storage.state = CancelState.CANCELLED;
        	}
        	
        	// in case it's still expanding:
        	if (expander != null)
        	{
        		expander.cancel();
        	}
        	
        	stopSelf();
        }

        // CANCEL intents are still passed on and queued; onHandleIntent treats them as a no-op.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// 86400000 ms is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
				
				// The error broadcast omits EXTRA_FILENAME when the name is null, because
				// broadcastError only adds non-null values.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
                 	broadcastError(filename, null);

				}
				else
				{
					final Playlist gotPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// An expander left over from an earlier EXPAND also counts here, so a
					// cancelled expand makes this load report as cancelled too.
					if ((!cancelled) &&
						((storage == null) || (!storage.isCancelled())) &&
						((expander == null) || (!expander.isCancelled())))
					{
						
						if (gotPlaylist != null)
						{
							if (gotPlaylist != null)
							{
								// broadcast that playlist is loaded:
								final Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// currentPlaylist is only replaced on success; the status stays
								// FRESH as set in loadPlaylist.
								currentPlaylist = gotPlaylist;
								
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								
								sendBroadcast(playlistLoadedIntent);
							}
						}
						else
						{
							// broadcast that playlist was not loaded:
							final Intent notFoundIntent = new Intent();
							notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers can use the status to tell NOT_FOUND, STALE and
							// ERROR_LOADING apart.
							notFoundIntent.putExtra(EXTRA_STATUS, status.name());
							notFoundIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(notFoundIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
	                 	broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Reads the static field once, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through the expand.
				final Playlist locPlaylist = currentPlaylist;
				
				if (locPlaylist != null)
				{
					final String playlistId = locPlaylist.id;
					
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_ID, 0);
					
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
					
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
					
					final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving requires both the flag and a non-empty name; a null filename passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean doSave = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled)
					{
						// don't do anything; we're stopping NOW...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, locPlaylist.id);
						return;
					}
					else if (locPlaylist != null)
					{
						final Resources res = getResources();
						
						if (res != null)
						{
						
							expander = new PlaylistExpander(locPlaylist.id, locPlaylist.title);
							
							if (expander != null)
							{
								// All four ids must name string-array resources, because
								// getStringArray is called on each of them unconditionally.
								final String[] files = res.getStringArray(filesResourceId);
								
								final String[] titles = res.getStringArray(titlesResourceId);
								
								final String[] descriptions = res.getStringArray(descriptionsResourceId);
								
								final String[] types = res.getStringArray(typesResourceId);
	
								// Metadata is copied onto the expander before expand and getPlaylist,
								// so the built playlist carries it.
								expander.description = locPlaylist.description;
								expander.category = locPlaylist.category;
								expander.author = locPlaylist.author;
								expander.genre = locPlaylist.genre;
								
								// getPlaylist may return null, which is reported as
								// ERROR_EXPANDING below.
								playlist = expander.expand(files, titles, descriptions, types).getPlaylist();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled expand is reported
					// as cancelled even when getPlaylist returned a playlist.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						
	                    // broadcast that playlist is expanded:
	                    final Intent playlistExpandedIntent = new Intent();
	                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    
	    				if (playlist != null)
	    				{
	    					// The expanded playlist replaces the loaded one, so a later SAVE
	    					// writes the expanded version.
	    					currentPlaylist = playlist;
	    				}
	                    
	                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
	                    sendBroadcast(playlistExpandedIntent);
						
	                    // The save happens after the EXPANDED broadcast, so receivers see EXPANDED
	                    // before SAVED or ERROR, and the status passes through SAVING.
	                    if (doSave)
	                    {
	                    	savePlaylist(playlist, filename);
	                    }
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Reached when nothing has been loaded, expanded or set with
					// setCurrentPlaylist yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when it is present, not cancelled and fresh enough, and sets the
	 * status to match. For example, with a 24-hour limit and a timestamp 1000 ms old, diff is 1000
	 * and the result is FRESH; a timestamp two days old gives 172800000 > 86400000, which is STALE
	 * and returns null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		storage = new PlaylistFileHandler();
		
		if (storage != null)
		{
			try
			{
				// The clock is read before loading, so time spent reading the file does not count
				// toward the playlist's age.
				final long timeMillisecs =
						System.currentTimeMillis();
				
				storage.load(this, filename);
				
				// A cancelled load that has not failed leaves the status at LOADING; the caller
				// then reports CANCELLED_LOADING.
				if ((storage.isCancelled()) || (storage.isFailed()))
				{
					playlist = null;
					
					if (storage.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else if (maxAgeMillisecs <= 0)
				{
					// playlist lasts forever:
					playlist = storage.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					final long diff = (timeMillisecs - storage.timestamp);
					
					// A negative diff means the stored timestamp is in the future; it is treated
					// as stale rather than fresh.
					if ( (diff < 0) || (diff > maxAgeMillisecs) )
					{
						playlist = null;
						
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = storage.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// and playlist stays null...
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (playlist);
	}
	
	/**
	 * Called on the worker thread, so the synchronous commit is acceptable and lets getStatus in
	 * another component see the new value straight away.
	 */
	private void setStatus(final PlaylistStatus s)
	{
		status = s;
		
        // also write to shared preferences:
        final SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (p != null)
        {
        	SharedPreferences.Editor e = p.edit();
        	
        	if (e != null)
        	{
        		e.putString(PREF_STATUS, s.name());
        		
        		e.commit();
        	}
        }
	}
	
	/**
	 * Static, so the playlist is shared by all instances and survives this service stopping for as
	 * long as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	static Playlist getCurrentPlaylist() { return (currentPlaylist); }
	
	private void savePlaylist(final Playlist p, final String filename)
	{
		if ((p == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
         	broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
        	// A new handler wraps p, which replaces any handler left from a load, so onDestroy and
        	// CANCEL then act on the save.
        	storage = new PlaylistFileHandler(p);
        	
			if (storage == null)
			{
				return;
			}

            try
            {
            	storage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // broadcast that playlist is saved:
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(playlistSavedIntent);

                // Returning here skips the shared error path below, which is reached only after an
                // IOException.
                return;
            }
            catch (IOException ioe)
            {
         	   ioe.printStackTrace();
            }

			setStatus(PlaylistStatus.ERROR_SAVING);

         	broadcastError(filename, null);
		}
	}
		
	/**
	 * Reports the status as it stands at the call, so every caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// broadcast the error:
		final Intent errorIntent = new Intent();
		
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(errorIntent);	
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus stat = getStatus(ctx);
		
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus stat = getStatus(ctx);
		
		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; any stored value is a name() written by
	 * setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus statFinal = PlaylistStatus.UNKNOWN;
		
        final SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (p != null)
        {
	        if (p.contains(PREF_STATUS))
	        {
	        	statFinal = PlaylistStatus.valueOf(p.getString(PREF_STATUS,
	        			PlaylistStatus.UNKNOWN.name()));
	        }
        }
        
        return (statFinal);
	}

	/**
	 * A running load is cancelled, but a save is left alone while the status is SAVING; any
	 * pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if ((status != PlaylistStatus.SAVING) && (storage != null))
		{
			if ((storage.isPending()) || (storage.isRunning()))
			{
				storage.state = CancelState.CANCELLED;
			}
		}
		
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
