/*
 * Runs playlist work (load from a file, expand with resource string arrays, save to a file) on an
 * IntentService worker thread, one queued intent at a time, and reports each outcome with a
 * broadcast. Progress is kept in a status field mirrored to SharedPreferences, so the static
 * readers can query it without a service reference. The static currentPlaylist links the steps: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so one of those or
 * setCurrentPlaylist must run first. Cancel requests are caught in onStartCommand on the main
 * thread, which flips flags the worker checks.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197940_PlaylistManager extends IntentService {

	private static final String PREF_FILE = "com.sampledev.Mp3.Dangdut.Koplo.Offline.Audio197940.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.sampledev.Mp3.Dangdut.Koplo.Offline.Audio197940.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.sampledev.Mp3.Dangdut.Koplo.Offline.Audio197940.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.sampledev.Mp3.Dangdut.Koplo.Offline.Audio197940.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.sampledev.Mp3.Dangdut.Koplo.Offline.Audio197940.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.Mp3.Dangdut.Koplo.Offline.Audio197940.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.Mp3.Dangdut.Koplo.Offline.Audio197940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.Mp3.Dangdut.Koplo.Offline.Audio197940.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.Mp3.Dangdut.Koplo.Offline.Audio197940.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.sampledev.Mp3.Dangdut.Koplo.Offline.Audio197940.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.sampledev.Mp3.Dangdut.Koplo.Offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.sampledev.Mp3.Dangdut.Koplo.Offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.sampledev.Mp3.Dangdut.Koplo.Offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.Mp3.Dangdut.Koplo.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.sampledev.Mp3.Dangdut.Koplo.Offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sampledev.Mp3.Dangdut.Koplo.Offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.Mp3.Dangdut.Koplo.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.Mp3.Dangdut.Koplo.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.Mp3.Dangdut.Koplo.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours; LOAD uses it when the intent has no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_AGE_THRESHOLD_MILLIS = 86400000L;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy on the main thread reads it;
	 * setStatus keeps the persisted copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile so onStartCommand and onDestroy on the main thread can see and cancel the handler
	 * the worker is using; savePlaylist also replaces it with a save handler.
	 */
	private volatile Playlist.PlaylistFileHandler loader;
	/**
	 * Holds the expander of the latest EXPAND request so a cancel from the main thread can reach
	 * it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true in this class, by a CANCEL intent; the LOAD and EXPAND branches check
	 * it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives each service instance and is shared between requests and
	 * with getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio197940_PlaylistManager() {
		super("Audio197940_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads without being cancelled or failing, and is recent enough.
	 * The age must lie between 0 and recencyRange inclusive. For example, a file saved 3600000 ms
	 * ago passes the default range of 86400000, but a timestamp in the future gives a negative age
	 * and counts as STALE. A recencyRange of zero or less skips the age check.
	 */
	private Playlist loadPlaylist (String filename, long recencyRange) {
		Playlist result = null;
	    
	    // Stored in the field, not a local, so a CANCEL arriving during load can mark this handler
	    // cancelled.
	    loader = new Playlist.PlaylistFileHandler();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent loading is not counted in the
				// file's age.
				long millisToHandle = System.currentTimeMillis();
				loader.load (this, filename);
				// A cancelled load returns null without changing the status; the caller reports it
				// as CANCELLED_LOADING. A failed one is ERROR_LOADING.
				if (!loader.isCancelled()
					&& !loader.isFailed()) {
					if (recencyRange <= 0 || ((millisToHandle - loader.timestamp >= 0L && millisToHandle - loader.timestamp <= recencyRange))) {
						// Only a fresh, successful load builds a playlist; every other path leaves
						// result null.
						result = loader.getPlaylist(this);
						setStatus (PlaylistStatus.FRESH);
					} else {
						setStatus (PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}	

	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences (PREF_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null
			&& sharedPreferences.contains (PREF_STATUS)) {
			result = PlaylistStatus.valueOf (sharedPreferences.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING, as does
	 * an IOException; success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
	    boolean failed = true;
		if (playlist != null
			&& filename != null && !"".equals (filename)) {
			setStatus (PlaylistStatus.SAVING);
			// This handler replaces any load handler in the field, so onDestroy sees it, but skips
			// cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistFileHandler (playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus (PlaylistStatus.SAVED);
					failed = false;
					Intent broadcast = new Intent();
			        broadcast.setAction (BROADCAST_PLAYLIST_SAVED);
			        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra (EXTRA_FILENAME, filename);
			        sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
	            }
			}
		}
		if (failed) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus called after this returns sees the new value.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences (PREF_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString (PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
	    broadcast.setAction (BROADCAST_ERROR);
	    broadcast.addCategory (Intent.CATEGORY_DEFAULT);
	    // The current status tells receivers which failure happened, for example CANCELLED_LOADING
	    // versus ERROR_LOADING.
	    broadcast.putExtra (EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	broadcast.putExtra (EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	broadcast.putExtra (EXTRA_PLAYLIST_ID, playlistId);
	    }
	    sendBroadcast (broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus (context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		// EXPANDING counts as loading here and as saving in isSaving, so both report true during
		// an expand.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
	     // The service is being created
		
		super.onCreate();
	}
	
	/**
	 * @param intent
	 *            The value passed to Context.startService(Intent).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// IntentService calls this on its worker thread, one intent at a time.
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
			    
				// Set before the filename is checked, so even a request with no filename passes
				// through LOADING before ERROR_LOADING.
				setStatus (PlaylistStatus.LOADING);

			    final String filename = intent.getStringExtra (EXTRA_FILENAME);
			    final long recencyRange = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_AGE_THRESHOLD_MILLIS);

			    if (filename != null && !"".equals(filename)) {
				    Playlist playlist = loadPlaylist (filename, recencyRange);
				    // A cancel can show up as the service flag, the loader's state or the
				    // expander's state; any one counts.
				    boolean wasCancelled = cancelled
				    			|| (loader != null && loader.isCancelled())
				    			|| (expander != null && expander.isCancelled());

					if (!wasCancelled) {
					    if (playlist != null) {
							if (playlist != null) {
				        		Intent broadcast = new Intent();
						        broadcast.setAction (BROADCAST_PLAYLIST_LOADED);
						        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
						        // Assigned before sending, so a receiver that calls
						        // getCurrentPlaylist gets the new playlist.
						        currentPlaylist = playlist;
						        broadcast.putExtra (EXTRA_FILENAME, filename);
						        sendBroadcast (broadcast);
							}
					    } else {
				        	// The status sent here is NOT_FOUND, STALE or ERROR_LOADING.
				        	Intent broadcast = new Intent();
					        broadcast.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
					        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
					        broadcast.putExtra (EXTRA_STATUS, status.name());
					        broadcast.putExtra (EXTRA_FILENAME, filename);
					        sendBroadcast (broadcast);
					    }
					} else {
						// Overrides whatever status loadPlaylist wrote, so a cancelled load always
						// reports CANCELLED_LOADING.
						setStatus (PlaylistStatus.CANCELLED_LOADING);
				        broadcastError (filename, null);
					}
			    } else {
					// A missing or empty filename skips loading; the error broadcast carries the
					// filename only when it is non-null.
					setStatus (PlaylistStatus.ERROR_LOADING);
			        broadcastError (filename, null);
				}				
			} else if (ACTION_EXPAND.equals(action)) {
			    
				setStatus (PlaylistStatus.EXPANDING);

				// EXPAND builds on the current playlist; with none, it ends in ERROR_EXPANDING
				// with no playlist id in the broadcast.
				Playlist oldPlaylist = currentPlaylist;
				
			    if (oldPlaylist != null) {

					String playlistId = oldPlaylist.id;
					Playlist newPlaylist = null;

				    Resources resources;
				    
				    // A missing extra gives id 0, which is not a valid resource id, so
				    // getStringArray would throw Resources.NotFoundException.
				    int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
				    int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
				    int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
				    
				    String filenameToSaveTo = intent.getStringExtra (EXTRA_FILENAME);
				    // A null filename passes the empty-string test, so with the flag set the save
				    // still runs and savePlaylist reports ERROR_SAVING.
				    boolean saveAfter = !"".equals (filenameToSaveTo)
				    		&& intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
				    
				    // A cancel already seen here returns before any expander is built.
				    if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError (null, oldPlaylist.id);
				        return;
				    } else if ((oldPlaylist != null)
							&& ((resources = getResources()) != null)
							&& ((expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title)) != null)) {

				    	// The four arrays feed the expander together; it gets the old playlist's
				    	// id and title, and the lines below copy description, genre, author and
				    	// version, so the new playlist keeps that metadata.
				    	String[] files = resources.getStringArray (filesResId);
				    	String[] titles = resources.getStringArray (titlesResId);
				    	String[] descriptions = resources.getStringArray (descriptionsResId);
				    	String[] trackTypeStrings = resources.getStringArray (trackTypesResId);

				    	expander.description = oldPlaylist.description;
				    	expander.genre = oldPlaylist.genre;
				    	expander.author = oldPlaylist.author;
				    	expander.version = oldPlaylist.version;
				    	
					    newPlaylist = expander.expand (files,
								titles,
								descriptions,
								trackTypeStrings).getPlaylist();
				    }
				    
				    // Cancelled
				    if (expander != null
						&& expander.isCancelled()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError (null, playlistId);
				    } else if (newPlaylist != null) {
						setStatus (PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
			        		Intent broadcast = new Intent();
					        broadcast.setAction (BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
					        // Replaced before the broadcast, so receivers reading
					        // getCurrentPlaylist get the expanded playlist.
					        currentPlaylist = newPlaylist;
					        broadcast.putExtra (EXTRA_PLAYLIST_ID, newPlaylist.id);
					        sendBroadcast (broadcast);
						}
						
						// Runs after the EXPANDED broadcast; savePlaylist then moves the status to
						// SAVING and on to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist (newPlaylist, filenameToSaveTo);
						}
			    	} else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
			    } else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
			        broadcastError (null, null);
			    }
			} else if (ACTION_SAVE.equals(action)) {
				
				// Saves currentPlaylist; when none exists, savePlaylist reports ERROR_SAVING with
				// the given filename.
				setStatus (PlaylistStatus.SAVING);
			    String filename = intent.getStringExtra (EXTRA_FILENAME);
				savePlaylist (currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread as soon as the intent arrives, before it is queued, so a CANCEL
		// reaches work already running instead of waiting behind it.
		if (intent != null) {
			
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly; the expander through
					// its cancel method.
					loader.state = Playlist.PlaylistFileHandler.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
	            // Stopping the service leads to onDestroy, which also cancels any handler still
	            // running or pending.
	            stopSelf();
	        }
		}
	    
	    // The CANCEL intent is still handed on and queued, but onHandleIntent does nothing for it.
	    return super.onStartCommand(intent, flags, startId);
	}

  @Override
  public void onDestroy() {
	
	  // A loader is cancelled only when the status is not SAVING, so a save in progress is left to
	  // finish; a running or pending expander is always cancelled.
	  if (status != PlaylistStatus.SAVING) {
		  if (loader != null
			&& (loader.isRunning()
				|| loader.isPending())) {
			  loader.state = Playlist.PlaylistFileHandler.CancelState.CANCELLED;
		  }
	  }
	  if (expander != null
		  && (expander.isRunning()
				  || expander.isPending())) {
		  expander.cancel();
	  }
	  
	    super.onDestroy(); 
  } 
}
