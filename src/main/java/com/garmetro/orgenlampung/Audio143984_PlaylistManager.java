/*
 * Runs a background service that loads, expands and saves a single playlist, handling one queued
 * intent at a time on its worker thread and reporting each outcome through local broadcasts. Each
 * step records a PlaylistStatus in a volatile field and in a private SharedPreferences file, so
 * other components can query progress through readStatus and the isXxx helpers without binding. A
 * loaded or expanded playlist is kept in the static sharedPlaylist, which later EXPAND and SAVE
 * intents read, so EXPAND needs a prior LOAD or setSharedPlaylist call. CANCEL intents are caught
 * in onStartCommand on the main thread, which flags the loader and builder that onHandleIntent is
 * using.
 */
package com.garmetro.orgenlampung;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio143984_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance; it is written by a successful LOAD, a
	 * successful EXPAND or setSharedPlaylist, and it is what SAVE writes and EXPAND reads.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds whichever loader was created last, for a load or for a save, so cancellation always
	 * targets the current file operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by a CANCEL intent and never reset in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;	
	
	private static final String prefix = "com.garmetro.orgenlampung.Audio143984.PlaylistManager.";
	
	// Intent extras use a shorter prefix than actions and broadcasts
	private static final String extraPrefix = "com.garmetro.orgenlampung.PlaylistManager.";
	
	static final String ACTION_LOAD = prefix + "action.LOAD";

	static final String ACTION_SAVE = prefix + "action.SAVE";
	
	static final String ACTION_EXPAND = prefix + "action.EXPAND";
	
	static final String ACTION_CANCEL = prefix + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	
	static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	
	static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	
	static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	
	static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";		
	
	static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";		
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";		

	/**
	 * Drops the trailing dot of prefix, giving
	 * "com.garmetro.orgenlampung.Audio143984.PlaylistManager" as the preferences file name.
	 */
	private static final String STATUS_FILE_NAME = prefix.substring(0, prefix.length() - 1);
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Used only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS; 24 × 60 × 60 × 1000 =
	 * 86,400,000.
	 */
	private static final int MAX_AGE_MILLISECS = 86400000; // One day
	
	private LocalBroadcastManager broadcastManager;    

	public Audio143984_PlaylistManager() {
		super("Audio143984_PlaylistManager");
	}

	/**
	 * Falls back to UNKNOWN when no status was ever stored; the stored string always comes from
	 * PlaylistStatus.name() in saveStatus, so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
		
		if((sharedPrefs != null) && sharedPrefs.contains(STATUS_KEY)) {

			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return status;
		
	}
	
	public static String getPrefix() {
		return prefix;
	}	
	
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		
		Audio143984_PlaylistManager.sharedPlaylist = sharedPlaylist;	
		
	}

	/**
	 * Tries to load a playlist from the filesystem.
	 * 
	 * @return a non-null reference to the loaded Playlist object 
	 * if the playlist was successfully loaded. Otherwise returns null.
	 */	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {	
		
		Playlist playlist = null;

		// Replaces the loader field before loading, so a CANCEL arriving during load() marks this
		// loader.
		loader = new Playlist.PlaylistLoader();

		if(loader != null) {

			try {

				long timeNow = System.currentTimeMillis();

				loader.load(this, fileName);

				if(!loader.isCancelled() && !loader.isFailed()) {

					// Age is measured from just before the load began. With the one-day default, a
					// timestamp two days old gives an age of 172,800,000, which is over the limit,
					// so the result is STALE and null. A timestamp in the future, where the age is
					// negative, is also stale, and a maxAgeMillisecs of 0 or less skips the check.
					long age = timeNow - loader.timestamp;					

					if((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {

						setStatus(PlaylistStatus.STALE);               	        	
						return playlist;

					}

					playlist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);

				}
				else if(loader.isFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);

				}

			}
			catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);

			}
			catch (IOException e) {

				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			} 

		}

		return playlist;

	}

	/**
	 * Tries to save a playlist to the filesystem.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		// Stays false unless the playlist is non-null, the name is non-empty and save() returns
		// normally; every other path ends in ERROR_SAVING and an error broadcast.
		boolean success = false;
		
		if(playlist != null) {
            
			if((fileName != null) && !"".equals(fileName)) {
	
				setStatus(PlaylistStatus.SAVING);
				
	            // The saving loader replaces the field, so onStartCommand's cancellation reaches
	            // it.
	            loader = new Playlist.PlaylistLoader(playlist);
	            
	            if(loader != null) {
	            	
					try {
											
						loader.save(this, fileName);
					
						setStatus(PlaylistStatus.SAVED);
						
						broadcastPlaylistSaved(fileName);						
						
						success = true;
						
					}
					catch (IOException e) {
						
						e.printStackTrace();
						
					}
	            	
	            }            
				
			}
            
        }
            		
		if(!success) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);			
			
			broadcastError(fileName, null);
			
		}
		
	}
	
	/**
	 * Both writes are needed: the field feeds this instance's broadcasts, and the preferences feed
	 * readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		saveStatus(STATUS_KEY, status);
		
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, fileName);	
		
		broadcastManager.sendBroadcast(intent);
		
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences sharedPrefs = getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
		
		if(sharedPrefs != null) {
			
			SharedPreferences.Editor editor = sharedPrefs.edit();
			
			if(editor != null) {
				
				editor.putString(key, status.name());
				
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value; this runs on the worker thread.
				editor.commit();
			
			}
		
		}
		
	}
		
	/**
	 * EXTRA_STATUS is taken from the current field, so every caller sets the specific error status
	 * first, letting receivers tell which operation failed.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(fileName != null) {
		
			intent.putExtra(EXTRA_FILENAME, fileName);
		
		}
		
		if(playlistId != null) {
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		}		
		
		broadcastManager.sendBroadcast(intent);
	
	}
	
	
	static Playlist getSharedPlaylist() {
		
		return sharedPlaylist;
		
	}
	
	/**
	 * These helpers read the persisted value rather than a live instance, so they work with no
	 * service running and report whatever status was last written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return PlaylistStatus.EXPANDING == readStatus(context);
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
		
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
		
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so a saved playlist of any age is accepted;
	 * intents built elsewhere without the extra get the one-day limit.
	 */
	static Intent createLoadIntent(Context context, String fileName) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio143984_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		
		return intent;

	}	

    @Override
    public void onCreate() {
    	
    	super.onCreate();
    	
    	// onCreate runs before any onHandleIntent call, so broadcastManager is ready for every
    	// broadcast.
    	broadcastManager = LocalBroadcastManager.getInstance(this);    	
    	
    }
    
    @Override
    public void onDestroy() {
    	
    	// A save in progress is not marked cancelled; only loads, saves under another status, and
    	// a running or pending builder are stopped.
    	if((status != PlaylistStatus.SAVING) && (loader != null)) {
    		
    		if(loader.isLoading() || loader.isSaving()) {
    		
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	    	
    		}    		
    		
    	}
    	
    	if((expander != null) && (expander.isRunning() || expander.isPending())) {
    		
    		expander.cancel();
    		
    	}
    	
    	super.onDestroy();
    	
    }    

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored before the name is checked, so readers see it for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				
				if((fileName == null) || "".equals(fileName)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(fileName, null);					
					
				}
				else {

					Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// Cancellation from any of three sources is checked first and overrides
					// whatever status loadPlaylist set, even if a playlist was loaded.
					if(cancelled 
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(fileName, null);
						
					}
					else if(playlist == null) {

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);						

						broadcastManager.sendBroadcast(broadcastIntent);

					}
					else {
						
						if(playlist != null) {
							
							Intent broadcastIntent = new Intent();
	
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast so receivers can fetch it with
							// getSharedPlaylist.
							sharedPlaylist = playlist;
	
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
							broadcastManager.sendBroadcast(broadcastIntent);
							
						}
						
					}

				}

			} 
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// With no shared playlist this ends in ERROR_EXPANDING, with no id in the error
				// broadcast.
				Playlist playlist = sharedPlaylist;
				
				if(playlist != null) {
				
					String playlistId = playlist.id;
					
					Playlist expandedPlaylist = null;
					
					boolean saveAfterExpanding = false;
					
					// All four ids must name string-array resources; they default to 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
	
					// An empty name disables saving; a null name is not excluded here, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// The flag is checked once before building; a cancel that comes later is
					// detected through the builder instead.
					if(cancelled) {
	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	
						broadcastError(null, playlist.id);					
						
						return;
						
					} 				
					else if(playlist != null) {
						
						Resources res = getResources();
						
						if(res != null) {
	
							// The new builder copies the source playlist's id, name, description,
							// type, category and version, then appends tracks from the four
							// arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							
							if(expander != null) {
								
								String[] files = res.getStringArray(filesResId);
								
								String[] titles = res.getStringArray(titlesResId);
								
								String[] descriptions = res.getStringArray(descrResId);
								
								String[] types = res.getStringArray(typesResId);						
								
								expander.description = playlist.description;
								
								expander.type = playlist.type;				
								
								expander.category = playlist.category;
								
								expander.version = playlist.version;
								
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
								
							}
							
						}
						
					}			
					
					// Builder cancellation takes precedence over a built result.
					if((expander != null) && expander.isCancelled()) {
	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	
						broadcastError(null, playlistId);					
						
					} 				
					else if(expandedPlaylist != null) {
											
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						if(expandedPlaylist != null) {
							
							Intent broadcastIntent = new Intent();
		
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							sharedPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		
							broadcastManager.sendBroadcast(broadcastIntent);
							
						}					
						
						// Runs after the expanded broadcast, so the status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							
							savePlaylist(expandedPlaylist, fileName);
							
						}					
						
					}
					else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
						
					}
					
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
				}
				
			} 							
			else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever is in sharedPlaylist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, fileName);				
				
			} 				
			else if (ACTION_CANCEL.equals(action)) {
				
				// Cancelling is handled in onStartCommand()
				
			} 				

		}
				
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		// Runs on the main thread as soon as the intent arrives, not after earlier queued intents,
		// so it can interrupt the work in progress. stopSelf() with no start id asks the system to
		// stop the service whatever intents remain queued.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;
			
			if(loader != null) {

				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			}
			
			if(expander != null) {

				expander.cancel();

			}
			
			stopSelf();
			
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}	
}
