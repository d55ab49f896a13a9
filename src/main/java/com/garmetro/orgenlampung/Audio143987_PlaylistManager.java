/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread. Progress is kept as a PlaylistStatus in private shared preferences, and each outcome is
 * sent as a local broadcast. Callers send intents that carry an action and its extras;
 * createLoadIntent builds the load intent. A cancel intent takes effect in onStartCommand on the
 * main thread, by marking the current loader and expander, while onHandleIntent runs the other
 * actions in order. The last loaded or expanded playlist sits in a static field, which an expand
 * or save then works on, so a load has to come first.
 */
package com.garmetro.orgenlampung;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio143987_PlaylistManager extends IntentService {

	/**
	 * Preferences file shared by setStatus, which writes the status, and the static getStatus,
	 * which reads it back without a service instance.
	 */
	private static final String PREFS_NAME = 

  "com.garmetro.orgenlampung.Audio143987.PlaylistManager";


	/**
	 * The enum constant's name is stored as a string, and getStatus turns it back into a
	 * PlaylistStatus with valueOf.
	 */
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Sent when a load finishes without a playlist, for example a saved copy older than the
	 * allowed age; it carries EXTRA_STATUS and EXTRA_FILENAME.
	 */
	public static final String PLAYLIST_NOT_LOADED_BROADCAST =

  "com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Sent with EXTRA_FILENAME and EXTRA_PLAYLIST_ID; by the time it goes out, sPlaylist already
	 * holds the loaded playlist.
	 */
	public static final String PLAYLIST_LOADED_BROADCAST =

  "com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String PLAYLIST_EXPANDED_BROADCAST =

  "com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String PLAYLIST_SAVED_BROADCAST =

  "com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.PLAYLIST_SAVED";

	

	/**
	 * Used for failed or cancelled loads, expands and saves; EXTRA_STATUS tells them apart, and
	 * the filename or playlist id is added only when non-null.
	 */
	public static final String ERROR_BROADCAST =

  "com.example.orgenlampung.Audio143987.PlaylistManager.broadcast.ERROR";


	/**
	 * Holds a PlaylistStatus name; only the error and not-loaded broadcasts include it.
	 */
	public static final String EXTRA_STATUS = 

  "com.example.orgenlampung.PlaylistManager.extra.STATUS";

	

	public static final String EXTRA_PLAYLIST_ID =

  "com.example.orgenlampung.PlaylistManager.extra.PLAYLIST_ID";


	private static final String ACTION_LOAD = 

  "com.example.orgenlampung.Audio143987.PlaylistManager.action.LOAD";


	private static final String ACTION_EXPAND = 

  "com.example.orgenlampung.Audio143987.PlaylistManager.action.EXPAND";


	/**
	 * Acted on in onStartCommand rather than in onHandleIntent, so it can reach work that the
	 * worker thread is already running.
	 */
	private static final String ACTION_CANCEL = 

  "com.example.orgenlampung.Audio143987.PlaylistManager.action.CANCEL";


	private static final String ACTION_SAVE = 

  "com.example.orgenlampung.Audio143987.PlaylistManager.action.SAVE";


	private static final String EXTRA_FILENAME = 

  "com.example.orgenlampung.PlaylistManager.extra.FILENAME";


	/**
	 * Age limit in milliseconds for a saved playlist; 0 or less turns the check off, and when the
	 * extra is absent onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =

  "com.example.orgenlampung.PlaylistManager.extra.MAX_AGE_MILLISECS";


	/**
	 * Resource id of a string array read during an expand; the four arrays go to
	 * PlaylistBuilder.addTracks together.
	 */
	private static final String EXTRA_FILES_RES_ID = 

  "com.example.orgenlampung.PlaylistManager.extra.FILES_RES_ID";


	private static final String EXTRA_TITLES_RES_ID = 

  "com.example.orgenlampung.PlaylistManager.extra.TITLES_RES_ID";


	private static final String EXTRA_DESCRIPTIONS_RES_ID =

  "com.example.orgenlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";


	private static final String EXTRA_TRACK_TYPES_RES_ID =

  "com.example.orgenlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	/**
	 * When true and the filename is not empty, the expanded playlist is saved to that file
	 * straight after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =

  "com.example.orgenlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Current load or save loader; volatile because onStartCommand and onDestroy mark it cancelled
	 * from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * Builder of the current expand, cancelled from the main thread in the same way.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;

	

	/**
	 * In-memory copy of the status this instance last set; broadcasts read its name, while the
	 * static helpers read the preferences copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance; expands and saves read the playlist from here.
	 */
	private static Playlist sPlaylist = null;


	/**
	 * Set in onCreate, which therefore has to run before any broadcast method.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Only ever set to true, so once this instance receives a cancel, every later intent it
	 * handles is treated as cancelled.
	 */
	private volatile boolean cancelled = false;


	/**
	 * The max age of 0 turns off the staleness check, so a saved copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		final Intent intent =

				new Intent(ACTION_LOAD, null, context, 

	  Audio143987_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Reads the status from shared preferences rather than from this.status, so it reflects the last
	 * status written by any instance of this service, and is UNKNOWN if none was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 

				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains(STATUS_PREF)) {

				String statusName = 

						prefs.getString(STATUS_PREF, status.name());

				// valueOf throws IllegalArgumentException if the stored name matches no constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	/**
	 * Null until a load or expand broadcast stores a playlist, or until setLoadedPlaylist is
	 * called.
	 */
	static Playlist getLoadedPlaylist() {
		
		return sPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		
		sPlaylist = playlist;
	}

	/**
	 * Reads the persisted value, so it reflects whatever status was last written, even by an
	 * earlier instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);

		boolean loadingOrExpanding =

				status == PlaylistStatus.LOADING || 

  			 	  status == PlaylistStatus.EXPANDING;

		return loadingOrExpanding;
	}

	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);

		boolean expanding =

				status == PlaylistStatus.EXPANDING;

		return expanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);

		boolean savingOrExpanding =

				status == PlaylistStatus.SAVING || 

  				status == PlaylistStatus.EXPANDING;

		return savingOrExpanding;
	}

	/**
	 * Shared start of the action and broadcast strings above, though not of the extra keys; for
	 * example, PLAYLIST_LOADED_BROADCAST is this prefix plus "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "com.example.orgenlampung.Audio143987.PlaylistManager.";

	}



	public Audio143987_PlaylistManager() {

		// This name is given to the IntentService's worker thread.
		super("Audio143987_PlaylistManager");
	}

	@Override

	public void onCreate() {

		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override

	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches a loader or
		// expander that the worker thread is busy with.
		if (intent != null) {

			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {

					// The loader is stopped by setting its state field directly, while the
					// expander is stopped through its own cancel method.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {

					expander.cancel();
				}

				// stopSelf with no start id stops the service even with intents still queued;
				// IntentService then quits its worker looper, which drops intents that have not
				// started yet.
				stopSelf();
			}
		}

		// The cancel intent is still queued as well, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread and handles one queued intent at a time by its action.
	 */
	@Override

	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				
				// The status is set to LOADING before the filename is checked, so
				// isLoadingOrExpanding is true for all of the handling.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				long savedPlaylistMaxAgeMilliSecs = 

						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								DateUtils.DAY_IN_MILLIS);

				// A null or empty filename fails at once; the error broadcast includes the
				// filename extra only if it is the empty string.
				if (filename == null || "".equals(filename)) {
				 
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				} else {
					
					Playlist loadedPlaylist = 

							loadPlaylist(filename, savedPlaylistMaxAgeMilliSecs);
					
					// Cancellation is checked after loading and overrides any returned playlist; a
					// cancel flag here, on the loader or on a leftover expander each counts.
					if (cancelled 

							|| (loader != null && loader.isCancelled())
					
							|| (expander != null && expander.isCancelled())){
					 
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
						
					} else if (loadedPlaylist != null) {

						// loadPlaylist has already set FRESH; this call also stores the playlist
						// in sPlaylist.
						broadcastPlaylistLoaded(filename, loadedPlaylist);

					} else {

						// Reached when loadPlaylist set, for example, STALE, NOT_FOUND or
						// ERROR_LOADING; the broadcast carries that status.
						broadcastPlaylistNotLoaded(filename);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getLoadedPlaylist();

				// An expand needs a playlist already in sPlaylist; without one it ends with
				// ERROR_EXPANDING and an error broadcast that has no extras.
				if (playlist != null) {

					String loadedId = playlist.id;

					final int resFileIds = 

							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					final int resTitles = 

							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					final int resDescriptions =

							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int resTrackTypes = 

							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveNewPlaylist =

							!"".equals(filename) 

	           && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					

					final Resources res;

					
					Playlist loadedPlaylist = null;
					
					if (cancelled) {
					 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);

						return;

					} else if ((res = getResources()) != null) {

						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// addTracks runs.
						expander =

								new Playlist.PlaylistBuilder(playlist.id,
						
	            	playlist.name);

						if (expander != null) {

							String[] files = res.getStringArray(resFileIds);

							String[] titles = res.getStringArray(resTitles);

							String[] descriptions = 

									res.getStringArray(resDescriptions);

							String[] trackTypes =

									res.getStringArray(resTrackTypes);

							// Album-level fields are copied from the loaded playlist; only the
							// tracks come from the resource arrays.
							expander.duration = playlist.duration;

							expander.album = playlist.album;

							expander.year = playlist.year;

							expander.cover = playlist.cover;
		
							loadedPlaylist = expander.addTracks(

									files, titles, descriptions, trackTypes)

								.build();
						}
					}
					
					// A cancel during building is checked first, so a playlist that was built
					// anyway is dropped.
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, loadedId);
									
					} else if (loadedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist that was expanded from, while the
						// broadcast below stores and announces the new one.
						AudioService.onPlaylistExpanded(playlist);

						// This replaces sPlaylist with the expanded playlist.
						broadcastPlaylistExpanded(loadedPlaylist);
						
						if (saveNewPlaylist) {
							
							// Runs on the same worker thread, so the save finishes before the next
							// queued intent, and its SAVING and SAVED statuses overwrite EXPANDED.
							savePlaylist(loadedPlaylist, filename);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, loadedId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever sPlaylist holds at this moment.
				savePlaylist(sPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)){

				// cancelling is done in onStartCommand
			}
		}
	}

	@Override

	public void onDestroy() {
		
		// During a save the loader is left running, so stopping the service does not interrupt a
		// save; a load or save already under way at other times is cancelled.
		if (status != PlaylistStatus.SAVING) {
			
			if (loader != null) {

				if (loader.isLoading() || loader.isSaving()) {

					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {

			// Only an expander that is running or pending is cancelled.
			if (expander.isRunning() || expander.isPending()) {

				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Returns the saved playlist only when it loads and is within the age limit; otherwise it
	 * returns null, and the status says why.
	 */
	private Playlist loadPlaylist(

			String filename, long savedPlaylistMaxAgeMilliSecs) {

		Playlist loadedPlaylist = null;
		
		PlaylistStatus status = null;

		// Kept in the field so a cancel from the main thread can reach it during load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {

			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);

				if (!loader.isCancelled()
						
						&& !loader.isFailed()) {
					
					// Example: a limit of one day (86,400,000 ms) and a timestamp 90,000,000 ms
					// before now give age > limit, so the status becomes STALE and null is
					// returned; a negative age, from a future timestamp, also counts as stale.
					long age = now - loader.timestamp;
					
					if (savedPlaylistMaxAgeMilliSecs > 0L
							
							&& (age < 0L || age > savedPlaylistMaxAgeMilliSecs)) {
						
						status = PlaylistStatus.STALE;
						
					} else {
						
				 		// FRESH is set and AudioService notified here, before onHandleIntent
				 		// checks for a cancel.
				 		loadedPlaylist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);

					}
				} else if (loader.isFailed()) {

					status = PlaylistStatus.ERROR_LOADING;
				}

			} catch (FileNotFoundException ex) {

				status = PlaylistStatus.NOT_FOUND;

			} catch (IOException ex) {
				
				ex.printStackTrace();

				status = PlaylistStatus.ERROR_LOADING;
			}
		}

		// a cancelled load leaves the status as it is
		if (status != null) {

			setStatus(status);
		}

		return loadedPlaylist;
	}


	/**
	 * Checks its arguments, then saves with a new loader and ends with SAVED or ERROR_SAVING, each
	 * followed by a broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

		} else {
			
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces loader, so a later cancel or onDestroy acts on the save loader and no
			// longer on any earlier load.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {

					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

				} catch (IOException ex) {

					ex.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * Updates both the field that broadcasts read and the preferences that the static helpers
	 * read.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		saveStatus(STATUS_PREF, status);
	}


	private void saveStatus(String prefName, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString(prefName, status.name());

				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows it.
				editor.commit();
			}
		}	
	}


	private void broadcastError(String playlistAttempted, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(ERROR_BROADCAST);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the field, so the broadcast reports the status set just before it.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (playlistAttempted != null) {

			intent.putExtra(EXTRA_FILENAME, playlistAttempted);
		}

		if (playlistId != null) {

			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);  
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String playlistAttempted) {
		

		Intent intent = new Intent();

		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		intent.putExtra(EXTRA_FILENAME, playlistAttempted);

		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistLoaded(String playlistAttempted,

			Playlist playlist) {

		if (playlist != null) {
			
			Intent intent = new Intent();

			intent.setAction(PLAYLIST_LOADED_BROADCAST);

			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The shared playlist is replaced only here, when the loaded broadcast goes out.
			sPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, playlistAttempted);

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}


	private void broadcastPlaylistExpanded(Playlist playlist) {

		if (playlist != null) {
	
			Intent intent = new Intent();
	
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
	
			intent.addCategory(Intent.CATEGORY_DEFAULT);
	
			// As with loading, the expanded playlist becomes the shared one only here.
			sPlaylist = playlist;
	
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
			broadcastManager.sendBroadcast(intent);
		}
	}


	private void broadcastPlaylistSaved(String playlistToSave) {

		Intent intent = new Intent();

		intent.setAction(PLAYLIST_SAVED_BROADCAST);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, playlistToSave);

		broadcastManager.sendBroadcast(intent);
	}
}
