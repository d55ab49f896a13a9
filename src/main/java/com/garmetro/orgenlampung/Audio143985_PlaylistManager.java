/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Cancel requests are caught in onStartCommand on the main thread, where they flag the current
 * loader and builder through volatile fields. Every status change goes through setStatus, which
 * also commits it to shared preferences so the static helpers can query progress without a service
 * instance. A successful load or expand stores its result in the static sharedPlaylist, which a
 * later expand takes as its contracted input and a later save writes to a file, so a load or
 * setSharedPlaylist has to come first. Outcomes reach listeners as local broadcasts carrying the
 * filename, playlist id or status name.
 */
package com.garmetro.orgenlampung;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists.
 *
 */
public class Audio143985_PlaylistManager extends IntentService
{
	// Extras
	private static final String EXTRA_FILENAME = "com.garmetro.orgenlampung.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum allowed age of the stored playlist; a missing extra means one day, and zero or less
	 * means no limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garmetro.orgenlampung.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * This and the next three extras hold string-array resource ids for the expand action, and
	 * each defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.garmetro.orgenlampung.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garmetro.orgenlampung.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garmetro.orgenlampung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garmetro.orgenlampung.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename is not the empty string; a null filename still passes that
	 * test and then ends in ERROR_SAVING inside savePlaylist.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garmetro.orgenlampung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Keys for shared preferences
	private static final String SHARED_PREFS_NAME = "com.example.orgenlampung.Audio143985.PlaylistManager";
	/**
	 * Holds the name() of the current PlaylistStatus, which readStatus maps back to the enum.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	// Extras for broadcast intents
	public static final String EXTRA_STATUS = "com.garmetro.orgenlampung.PlaylistManager.extra.STATUS";
	/**
	 * Carried by loaded, expanded and error broadcasts so receivers can match the playlist held in
	 * sharedPlaylist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.garmetro.orgenlampung.PlaylistManager.extra.PLAYLIST_ID";
	
	// Actions
	protected static final String ACTION_LOAD = "com.garmetro.orgenlampung.Audio143985.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.garmetro.orgenlampung.Audio143985.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.garmetro.orgenlampung.Audio143985.PlaylistManager.action.SAVE";
	/**
	 * Intercepted in onStartCommand on the main thread, so it can take effect while another intent
	 * is still being handled.
	 */
	protected static final String ACTION_CANCEL = "com.garmetro.orgenlampung.Audio143985.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load finishes without a playlist and without cancellation; its status extra
	 * tells why.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.garmetro.orgenlampung.Audio143985.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The returned prefix is shared by the action and broadcast strings, not by the extras, which
	 * use a different prefix.
	 */
	public static String getPackagePrefix()
	{
		return "com.garmetro.orgenlampung.Audio143985.PlaylistManager.";
	}
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so it is volatile to
	 * make the latest value visible there.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so once set, every later load or expand in
     * this service instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Both hold the object currently doing work so onStartCommand and onDestroy can cancel it from
     * the main thread; savePlaylist also reuses loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can rely
     * on it.
     */
    private LocalBroadcastManager broadcastManager;
    
    // The playlist last loaded or expanded, shared by the whole app.
    private static Playlist sharedPlaylist;
    
    public Audio143985_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio143985_PlaylistManager");
    }
    
    /**
     * Builds a load intent with a maximum age of 0, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio143985_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return loadIntent;
    }
    
    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or reported with an
     * error; the status tells those cases apart. A cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        
        PlaylistStatus loadingStatus;
        
        // Stored in the field rather than a local so a cancel arriving on the main thread can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
            	/* Return the playlist only if it is recent enough (no limit when maxAgeMillis <= 0).
            	 * A timestamp in the future counts as stale.
            	 */
            	
            	long now = System.currentTimeMillis();
            	
        		// A FileNotFoundException thrown here maps to NOT_FOUND, and any other IOException
        		// maps to ERROR_LOADING.
        		loader.load(this, filename);
        		
	        	if ((loader.isCancelled() == false) && (loader.isFailed() == false))
	        	{
	        		// Example: now 10,000 and timestamp 4,000 give age 6,000, which passes a limit
	        		// of 86,400,000 but is STALE under a limit of 5,000.
	        		long age = now - loader.timestamp;
	        		
	        		if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
	        		{
	        			playlist = loader.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        			
	        			// AudioService is told here, before onHandleIntent checks for
	        			// cancellation, so it hears of a load that may still be reported as
	        			// cancelled.
	        			AudioService.onPlaylistLoaded(playlist);
	        		}
	        		else
	        		{
	        			loadingStatus = PlaylistStatus.STALE;
	        			setStatus(loadingStatus);
	        		}
	        	}
	        	else if (loader.isFailed() == true)
	        	{
	        		loadingStatus = PlaylistStatus.ERROR_LOADING;
	        		setStatus(loadingStatus);
	        	}
            }
            catch (FileNotFoundException fnf)
            {
        		loadingStatus = PlaylistStatus.NOT_FOUND;
        		setStatus(loadingStatus);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            	loadingStatus = PlaylistStatus.ERROR_LOADING;
            	setStatus(loadingStatus);
            }    
        }
        
        return playlist;
    }
    
    /**
     * Reads the committed status so other components can query progress without the service
     * instance; returns UNKNOWN when nothing was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains(KEY_STATUS)))
		{
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
        
        return status;
    }
    
    /**
     * Replaces the playlist that later expand and save intents read.
     */
    static void setSharedPlaylist(Playlist playlist)
    {
    	sharedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast; otherwise the status goes to SAVING, then to SAVED with a saved broadcast, or to
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean success = false;
    	
    	if ((playlist != null) && (filename != null) && (filename.equals("") == false))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Replacing the loader field makes the saving loader the one that cancel and onDestroy
    		// see, though onDestroy leaves it alone while the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		
    		if (loader != null)
    		{
    			try
    			{
    				loader.save(this, filename);
    				
    				success = true;
    				setStatus(PlaylistStatus.SAVED);
    				broadcastSaved(filename);
    			}
    			catch (IOException ioe)
    			{
                    ioe.printStackTrace();
    			}
    		}
    		else
    		{
    			return;
    		}
    	}
    	
    	if (success == false)
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * Callers that broadcast must call this first, since broadcastError and the not-loaded
     * broadcast read the status field for their extra.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
    	saveStatus(KEY_STATUS, status);
    }
    
    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
	    	SharedPreferences.Editor editor = prefs.edit();
	    	
	    	if (editor != null)
	    	{
	    		editor.putString(key, status.name());
	    		// commit writes before returning, so readStatus elsewhere sees the new status as
	    		// soon as setStatus returns.
	    		editor.commit();
	    	}
		}
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so it reflects whichever setStatus ran last.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null)
        {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getSharedPlaylist()
    {
    	return sharedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
	{
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
    
    /*
     * Returns true if the status is set to LOADING or EXPANDING.
     * 
     * Note: this does not check if the PlaylistManager is actually still loading a playlist; it only
     * looks at the status. If that status is wrong (for example because something failed or was
     * interrupted), then we may return true whereas we're not actually loading or expanding anything.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// Don't cancel a playlist that is being saved
        if (status != PlaylistStatus.SAVING)
        {
	        // Cancels by setting the loader's state field directly, as onStartCommand does.
	        if ((loader != null) && ((loader.isLoading() == true) || (loader.isSaving() == true)))
	        {
	        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
        }
        
        // The builder is cancelled regardless of status, outside the SAVING check above.
        if ((expander != null) && ((expander.isPending() == true) || (expander.isRunning() == true)))
        {
        	expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        // Runs on the worker thread, one intent at a time in arrival order, so load, expand and
        // save never overlap.
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) 
            {
            	// LOADING is stored before the filename is checked, so isLoadingOrExpanding
            	// answers true from here until a later status replaces it.
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always supplies
                // 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                Playlist playlist = null;
                
                if ((filename != null) && (filename.equals("") == false))
                {
                	playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
                	// A null or empty filename ends the load at once as ERROR_LOADING, without
                	// creating a loader.
                	PlaylistStatus loadingStatus = PlaylistStatus.ERROR_LOADING;
                	setStatus(loadingStatus);
                	broadcastError(filename, null);
                	return;
                }
        
                // If we were cancelled while loading, report that instead of the result.
                if ((cancelled == true)
                		|| ((loader != null) && (loader.isCancelled() == true))
                		|| ((expander != null) && (expander.isCancelled() == true)))
                {
            		// expander may still hold the builder of an earlier expand in this instance,
            		// so its cancelled state also marks this load cancelled, even when a playlist
            		// was loaded.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
                }
                else
                {
                	if (playlist != null)
                	{
                		if (playlist != null)
                		{
                	        Intent intent2 = new Intent();
                	        
                	        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                	        intent2.addCategory(Intent.CATEGORY_DEFAULT);
    		                
    		                // sharedPlaylist is set before sending, so receivers can fetch it with
    		                // getSharedPlaylist on arrival.
    		                sharedPlaylist = playlist;
    		                
    		                intent2.putExtra(EXTRA_FILENAME, filename);
    		                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		                
    		                broadcastManager.sendBroadcast(intent2);
                		}
                	}
                	else
                	{
                        Intent intent2 = new Intent();
                        
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
	                    // or ERROR_LOADING.
	                    intent2.putExtra(EXTRA_STATUS, status.name());
	                    intent2.putExtra(EXTRA_FILENAME, filename);
	        
	                    broadcastManager.sendBroadcast(intent2);
                	}
                }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist expandedPlaylist = null;
                
            	// Expansion starts from the playlist of the last load, expand or
            	// setSharedPlaylist; with none there, it fails at once as ERROR_EXPANDING with no
            	// id.
            	Playlist contractedPlaylist = sharedPlaylist;
            	
            	if (contractedPlaylist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
    			String playlistId = contractedPlaylist.id;
            	
            	// Missing ids default to 0, which is passed unchanged to getStringArray below.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Example: filename "a.pls" with the flag true saves, while an empty filename
            	// never saves, whatever the flag.
            	boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	// A cancel received before building begins stops here without creating a builder.
            	if (cancelled == true)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, contractedPlaylist.id);
            		return;
            	}
            	else
            	{
	            	if (contractedPlaylist != null)
	            	{
	                	Resources r = getResources();
	                    
	                	if (r != null)
	                	{
		                	// The builder goes in the field so a cancel on the main thread can
		                	// reach it during addTracks or build.
		                	expander = new Playlist.PlaylistBuilder(contractedPlaylist.id, contractedPlaylist.name);
		                	
		                	if (expander != null)
		                	{
		                		// Copy the contracted playlist's properties, then add the tracks from the resource arrays.
		                		String[] files = r.getStringArray(filesResId);
		                		String[] titles = r.getStringArray(titlesResId);
		                		String[] descriptions = r.getStringArray(descriptionsResId);
		                		String[] trackTypes = r.getStringArray(trackTypesResId);
		                		
		                		expander.description = contractedPlaylist.description;
		                		expander.date = contractedPlaylist.date;
		                		expander.author = contractedPlaylist.author;
		                		expander.imageUrl = contractedPlaylist.imageUrl;
	                    		
	                    		// Metadata is copied before the tracks are added, and build then
	                    		// produces the expanded playlist.
	                    		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                    	}
	            		}
	            	}
            	}
            	
                // A builder cancelled during building wins over a non-null result, which is then
                // discarded.
                if ((expander != null) && (expander.isCancelled() == true))
                {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
                }
                
                if (expandedPlaylist != null)
                {
            		setStatus(PlaylistStatus.EXPANDED);
            		
            		// AudioService receives the contracted playlist, not the expanded one.
            		AudioService.onPlaylistExpanded(contractedPlaylist);
                	
                	if (expandedPlaylist != null)
                	{
                        Intent intent2 = new Intent();
                        
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The expanded playlist replaces the contracted one, so a later expand
                        // would start from this result.
                        sharedPlaylist = expandedPlaylist;
                        
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        
                        broadcastManager.sendBroadcast(intent2);
                	}
            			
                    if (saveAfterExpanding == true)
                    {
                    	// Saving follows the expanded broadcast, so the final status becomes SAVED
                    	// or ERROR_SAVING rather than EXPANDED.
                    	savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) 
            {
            	// Saves whatever sharedPlaylist holds now; savePlaylist reports ERROR_SAVING if it
            	// is null.
            	setStatus(PlaylistStatus.SAVING);
            	
            	Playlist playlist = sharedPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);

            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel acts at
     * once instead of waiting behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		
        	if (ACTION_CANCEL.equals(action))
        	{
        		cancelled = true;
        		
        		if (loader != null)
        		{
        			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		
        		if (expander != null)
        		{
        			expander.cancel();
        		}
        		
                // Stopping the service also runs onDestroy, which may cancel the loader and
                // builder again.
                stopSelf();
        	}
    	}
    	
		// The cancel intent is still handed to super, which queues it for onHandleIntent, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
    }

}
