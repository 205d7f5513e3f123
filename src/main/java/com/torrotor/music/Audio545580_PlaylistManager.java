/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through
 * Playlist.PlaylistFile, EXPAND builds a new playlist from string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. Each step records its status
 * both in a field and in SharedPreferences, so other components can poll progress through the
 * static readStatus helpers. The loaded or expanded playlist is kept in a static field shared with
 * the rest of the app. CANCEL is handled in onStartCommand on the main thread, where it flags the
 * work in progress and stops the service.
 */
package com.torrotor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545580_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand; the LOAD and EXPAND handlers check it.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * Static, so it outlives each service instance. It is written by the LOAD and EXPAND handlers
	 * and read through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio545580_PlaylistManager() {
		
		super("Audio545580_PlaylistManager");
	}

	
    /**
     * A maximum age of 0 disables the age check in loadPlaylist, so any readable file is accepted.
     * Without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String FILENAME) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio545580_PlaylistManager.class);
        intent.putExtra("com.torrotor.music.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.torrotor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;        
    }


    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and is young
     * enough. Otherwise it returns null, with the reason left in the status for the caller's
     * broadcast.
     */
    private Playlist loadPlaylist(final String FILENAME, final long MAX_AGE_MILLISECS) {

    	Playlist rc = null;
    	
    	this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
    	
	        try {
	        	
	        	long now = System.currentTimeMillis();
	        	
	        	this.playlistFile.load(this, FILENAME);
	        	
	        	// A cancelled load returns null without setting a status (the caller reports
	        	// CANCELLED_LOADING); a failed one sets ERROR_LOADING.
	        	if (!this.playlistFile.isCancelled() && this.playlistFile.saveState != Playlist.PlaylistFile.SaveState.FAILED) {
		            	
		        	// Age is measured from the file's stored timestamp. Example: with a one-day
		        	// limit, a file saved two days ago becomes STALE and null is returned. A
		        	// timestamp in the future also counts as stale unless the limit is disabled.
		        	long lAge = now - this.playlistFile.timestamp;
		            	
		        	if (MAX_AGE_MILLISECS <= 0 || (lAge >= 0 && lAge <= MAX_AGE_MILLISECS)) {
		        		
		        		rc = new Playlist(this.playlistFile, this);
		            	setStatus(PlaylistStatus.FRESH);

		            	// AudioService is told before onHandleIntent publishes the playlist as
		            	// current.
		            	AudioService.playlistLoaded(rc);
		            	
		        	}
		        	else {
		        	
		        		setStatus(PlaylistStatus.STALE);
		        	}
	        	}
	        	else if (this.playlistFile.saveState == Playlist.PlaylistFile.SaveState.FAILED) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}

			} catch (FileNotFoundException fnfe) {
	        	
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        	
			} catch (IOException ioe) {
				ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return rc;
    }

    
    /**
     * Reads the status persisted by setStatus, so it works without a service instance. A missing
     * key gives UNKNOWN, and valueOf throws if the stored text is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	
    	PlaylistStatus rc = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sp = context.getSharedPreferences("com.torrotor.music.Audio545580.PlaylistManager", Context.MODE_PRIVATE);

    	if (sp != null) {
    		
    		if (sp.contains("STATUS")) {
    			rc = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return rc;
    }
    
    
	public static String getActionPrefix() {
		return "com.torrotor.music.Audio545580.PlaylistManager.";
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * A null playlist or a null or empty FILENAME skips straight to ERROR_SAVING and an error
	 * broadcast, as does any IOException from opening, writing or closing.
	 */
	private void savePlaylist(Playlist playlist, String FILENAME) {
		
		if (playlist != null && FILENAME != null && !"".equals(FILENAME)) {
	    	
	    	setStatus(PlaylistStatus.SAVING);
	        
		    this.playlistFile = new Playlist.PlaylistFile(playlist);
		    
	        if (this.playlistFile == null) {
	        	return;
	        }
	        
	        try {
	        	
	        	this.playlistFile.saveState = Playlist.PlaylistFile.SaveState.SAVING;
	        	
	        	DataOutputStream dataOut = null;
	        	
	        	try {
					dataOut = new DataOutputStream(new BufferedOutputStream(openFileOutput(FILENAME, MODE_PRIVATE)));
						
					this.playlistFile.write(dataOut);
		        	this.playlistFile.saveState = Playlist.PlaylistFile.SaveState.SAVED;
					
				} catch (IOException ioe) {
					this.playlistFile.saveState = Playlist.PlaylistFile.SaveState.FAILED;
					// Rethrown so the outer catch logs it and control reaches the ERROR_SAVING
					// path, while the FAILED state stays on the file object.
					throw ioe;
				}
	        	finally {
	        		
	        		if (dataOut != null) {
	        			// The stream is flushed so buffered bytes reach the file. The nested
	        			// finally closes it even if flushing throws.
	        			try {
            				dataOut.flush();
	        			} finally {
							dataOut.close();
	        			}
	        		}	        		
	        	}
	        	
				setStatus(PlaylistStatus.SAVED);
	        	
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.torrotor.music.PlaylistManager.extra.FILENAME", FILENAME);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from falling through to the error
				// reporting below.
				return;
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        }
		}
		
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(FILENAME, null);
	}

	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		
    	SharedPreferences sp = getSharedPreferences("com.torrotor.music.Audio545580.PlaylistManager", Context.MODE_PRIVATE);

    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
        	    editor.putString("STATUS", value.name());
        		editor.commit();
    		}
    	}
	}
	
	
	/**
	 * The STATUS extra carries the current status, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String FILENAME, String PLAYLIST_ID) {
    	
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torrotor.music.PlaylistManager.extra.STATUS", this.status.name());
        
        if (FILENAME != null) {
	        broadcastIntent.putExtra("com.torrotor.music.PlaylistManager.extra.FILENAME", FILENAME);
        }
        
        if (PLAYLIST_ID != null) {
            broadcastIntent.putExtra("com.torrotor.music.PlaylistManager.extra.PLAYLIST_ID", PLAYLIST_ID);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	
    @Override
    public void onCreate() {
    	super.onCreate();
        
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
    	
    	// On teardown, a load or save still in progress on the file object is marked CANCELLED
    	// unless the service status is SAVING. A pending or running expansion is cancelled.
    	if (this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
    		(this.playlistFile.saveState == Playlist.PlaylistFile.SaveState.LOADING || this.playlistFile.saveState == Playlist.PlaylistFile.SaveState.SAVING)) {
    		this.playlistFile.saveState = Playlist.PlaylistFile.SaveState.CANCELLED;
    	}
    	    	
    	if (this.playlistExpander != null && 
    		(this.playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.PENDING || this.playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.EXPANDING)) {
    		this.playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    
    @Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
		    	
		    	setStatus(PlaylistStatus.LOADING);
		    	
		    	final String FILENAME = intent.getStringExtra("com.torrotor.music.PlaylistManager.extra.FILENAME");
		    	
		    	// createLoadIntent sends 0, meaning no limit; other senders that omit the extra
		    	// get a one-day limit.
		    	final long MAX_AGE_MILLISECS = intent.getLongExtra("com.torrotor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
		    	final Playlist playlist;
		    	
	        	if (FILENAME == null || "".equals(FILENAME)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(FILENAME, null);
				}
		        else {
		        				        	
			        playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);

		        	// Cancellation wins over the result, so a playlist that finished loading just
		        	// before a cancel is discarded, and currentPlaylist is left unchanged.
		        	if (this.cancelled || 
		        		((this.playlistFile != null) && this.playlistFile.isCancelled()) || 
		        		((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {

		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(FILENAME, null);
		        	}
		        	else {
		        		if (playlist != null) {
		        			
			            	if (playlist != null) {
			            		
			    	    		final Intent broadcastIntent = new Intent();
			    	    		
			    	    		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			    	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	            // Set before the broadcast is sent, so receivers calling
			    	            // getCurrentPlaylist already see the new playlist.
			    	            currentPlaylist = playlist;
			    	            broadcastIntent.putExtra("com.torrotor.music.PlaylistManager.extra.FILENAME", FILENAME);
				        		broadcastIntent.putExtra("com.torrotor.music.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
			    	            broadcastManager.sendBroadcast(broadcastIntent);
			            	}
		        		}
		        		else {
		        			
				    		final Intent broadcastIntent = new Intent();
				    		
				    		// The STATUS extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers
				    		// why nothing was loaded.
				    		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            broadcastIntent.putExtra("com.torrotor.music.PlaylistManager.extra.STATUS", this.status.name());
				            broadcastIntent.putExtra("com.torrotor.music.PlaylistManager.extra.FILENAME", FILENAME);
				            broadcastManager.sendBroadcast(broadcastIntent);
		        		}
		        	}
		        }
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
		    	
				// Expansion always starts from the current playlist; without one the result is
				// ERROR_EXPANDING with no ids in the broadcast.
				final Playlist playlist = currentPlaylist;
					    	
		    	if (playlist != null) {
		    		
					final String PLAYLIST_ID = playlist.playlistId;
					
			    	final Playlist expandedPlaylist;
			    	
			    	final int FILES_RES_ID =
				    		intent.getIntExtra("com.torrotor.music.PlaylistManager.extra.FILES_RES_ID", 0);

			    	final int TITLES_RES_ID = 
				    		intent.getIntExtra("com.torrotor.music.PlaylistManager.extra.TITLES_RES_ID", 0);

			    	final int DESCRIPTIONS_RES_ID = 
				    		intent.getIntExtra("com.torrotor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

			    	final int TRACK_TYPES_RES_ID = 
				    		intent.getIntExtra("com.torrotor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			    	final String FILENAME = intent.getStringExtra("com.torrotor.music.PlaylistManager.extra.FILENAME");

			    	// An empty FILENAME forces no save. A null FILENAME keeps the flag as sent,
			    	// and savePlaylist then reports ERROR_SAVING.
			    	final boolean SAVE_AFTER_EXPANDING = 
		    				("".equals(FILENAME)) ? 
		    					false :
		    					intent.getBooleanExtra("com.torrotor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

		    	if (this.cancelled) {
		    		
		    		expandedPlaylist = null;
		    		
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlist.playlistId);
		    	}
		    	else {
						expandedPlaylist = (playlist != null) ? 
								expandPlaylist(playlist, 
									getResources(),
									FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID) :
								null;							
		    			
		    	}

		    	// Checked after expandPlaylist returns, so a cancel that arrives during expansion
		    	// still drops the result.
		    	if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
		        	
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);		    		
	        		broadcastError(null, PLAYLIST_ID);
		    	}
		    	else if (expandedPlaylist != null) {
	            	
		    		setStatus(PlaylistStatus.EXPANDED);
	            	
		            AudioService.playlistExpanded(playlist);
	            	
	            	if (expandedPlaylist != null) {
	            		
	    	    		final Intent broadcastIntent = new Intent();
	    	    		
	    	    		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	    	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            // Replaces the current playlist with the expanded one before the broadcast
	    	            // goes out.
	    	            currentPlaylist = expandedPlaylist;
	        			broadcastIntent.putExtra("com.torrotor.music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
	    	            broadcastManager.sendBroadcast(broadcastIntent);
	            	}

		        	if (SAVE_AFTER_EXPANDING) {
		        		// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
		        		// then to SAVED or ERROR_SAVING.
		        		savePlaylist(expandedPlaylist, FILENAME);
		        	}
		        } 
		    	else {       	
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);		    		
		        	broadcastError(null, playlist.playlistId);
		    	}
		    	}
		    	else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);		    		
		    		broadcastError(null, null);
		    	}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
		    	
				final Playlist playlist = currentPlaylist;
					
				final String FILENAME = intent.getStringExtra("com.torrotor.music.PlaylistManager.extra.FILENAME");
					
				savePlaylist(playlist, FILENAME);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}
	
	
	/**
	 * All four resource ids must name string arrays; getStringArray throws
	 * Resources.NotFoundException otherwise. The expander is stored in a field so that a cancel or
	 * onDestroy can reach it mid-expansion. The source playlist's options, source, metadata and
	 * extras carry over to the result.
	 */
	private Playlist expandPlaylist(Playlist playlist, Resources resources, 
									int FILES_RES_ID, int TITLES_RES_ID, int DESCRIPTIONS_RES_ID, int TRACK_TYPES_RES_ID) {
		
		Playlist rc = null;
		
		if (playlist != null && resources != null) {

			this.playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
			
			if (this.playlistExpander != null) {
				
				final String[] files = resources.getStringArray(FILES_RES_ID);
				final String[] titles = resources.getStringArray(TITLES_RES_ID);
				final String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
				final String[] tracktypes = resources.getStringArray(TRACK_TYPES_RES_ID);
				
				this.playlistExpander.options = playlist.options;
				this.playlistExpander.source = playlist.source;
				this.playlistExpander.metadata = playlist.metadata;
				this.playlistExpander.extras = playlist.extras;
				
				rc = this.playlistExpander.expand(
						files, titles, descriptions, tracktypes).toPlaylist();			
			}
		}
		
		return rc;
	}
	

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL reach
	 * the file or expander while the worker is busy. The CANCEL intent is still passed to super
	 * and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				
				this.cancelled = true;
				
				if (this.playlistFile != null) {
		        	this.playlistFile.saveState = Playlist.PlaylistFile.SaveState.CANCELLED;
				}
				
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
	        	
	        	this.stopSelf();
			}
		}
    	
        return super.onStartCommand(intent, flags, startId);
    }
}
