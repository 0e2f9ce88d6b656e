package com.garmezo.BTS.TopSongmp3.FakeLove;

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
 * Runs every request one at a time on one worker thread, while onStartCommand and onDestroy run on
 * the main thread. The fields shared by both are volatile for that reason.
 */
public class Audio502791_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;

  // PRIVATE DOMAIN OBJECTS
  private static Playlist currentPlaylist ;
  /**
   * Mirrored into SharedPreferences by setStatus, so that readStatus can report it to callers that
   * have no instance of this service.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private static final String ACTION_PREFIX = "com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.";

  /**
   * The name of the SharedPreferences file in which the
   * status of the PlaylistManager is stored.
   */  
  protected static final String SHARED_PREFS_NAME =
    "com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager" ;

  /** Default maximum age of a loaded playlist (one day). */
  private static final long MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS ;

  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;

  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
  public static final String EXTRA_FILES_RES_ID = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILES_RES_ID" ;
  public static final String EXTRA_TITLES_RES_ID = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TITLES_RES_ID" ;
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
  
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
  public static final String EXTRA_FILE_NAME = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME" ;
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
  public static final String EXTRA_STATUS = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.STATUS" ;
  public static final String EXTRA_PLAYLIST_ID = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.PLAYLIST_ID" ;

  /**
   * Action broadcast whenever the playlist has been loaded from a file.
   * The file name and the playlist ID are in the EXTRA_FILE_NAME and
   * EXTRA_PLAYLIST_ID extras. 
   */
  public static final String BROADCAST_PLAYLIST_LOADED =
			  ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Action broadcast whenever the playlist has been saved to a file.
   * The file name is in the EXTRA_FILE_NAME extra. 
   */
  public static final String BROADCAST_PLAYLIST_SAVED =
	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * Action broadcast whenever the playlist has been successfully expanded
   * The ID of the expanded playlist is in the EXTRA_PLAYLIST_ID extra. 
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED =
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Action broadcast whenever there's an error. The status is in the
   * EXTRA_STATUS extra, the file name and playlist ID, if known, are in the
   * EXTRA_FILE_NAME and EXTRA_PLAYLIST_ID extras.
   */
  public static final String BROADCAST_ERROR =
	  ACTION_PREFIX + "broadcast.ERROR";
  
  /**
   * Returns the action prefix to be used when defining actions (intents).
   * @return The action prefix.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Written on the worker thread and read in onStartCommand and onDestroy, so a cancel request can
   * reach a load or expansion that is already running.
   */
  private volatile Playlist.PlaylistLoader loader ;
  private volatile Playlist.PlaylistExpander expander ;
  private volatile boolean cancelled;

  /**
   * Creates an Intent for loading a playlist without an age limit.
   * @param context The Context in which the Intent is created.
   * @param fileName The name of the file that stores the playlist to be loaded.
   * @return An Intent for loading the playlist.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent result =
    		new Intent(Audio502791_PlaylistManager.ACTION_LOAD,
    				null, context, Audio502791_PlaylistManager.class);
    result.putExtra(EXTRA_FILE_NAME, fileName);
    // Zero means no age limit. If the extra is left out altogether, onHandleIntent falls back to
    // the one-day default.
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  /**
   * Creates a new instance of PlaylistManager.
   */
  public Audio502791_PlaylistManager() {
    super("Audio502791_PlaylistManager");
  }

  /**
   * Succeeds only with a non-null playlist and a non-empty file name. Every other path, including
   * an IOException, ends in ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist playlistToSave, final String fileNameToSaveTo) {

    if ( ( playlistToSave != null ) && ( fileNameToSaveTo != null ) &&
      ( !("".equals(fileNameToSaveTo)) ) ) {

      setStatus(PlaylistStatus.SAVING) ;
      loader = new Playlist.PlaylistLoader(playlistToSave) ;

      if ( loader == null ) return ;

      try {
        loader.save(this, fileNameToSaveTo);
        setStatus(PlaylistStatus.SAVED) ;
        broadcastPlaylistSaved(fileNameToSaveTo);
        return ;
      }
      catch (IOException e) {
        e.printStackTrace();
      }

    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileNameToSaveTo, null);    
  }

  /**
   * Returns null unless the file header is within the age limit and the body was read. In that
   * case the status says why: STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    Playlist result = null ;
    PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

    loader = new Playlist.PlaylistLoader() ;

    if ( loader == null ) {
      return result ;
    }
      
    try {
      // The time is taken before the header is read, so the age is measured from when the request
      // started.
      long currentTimeMillis = System.currentTimeMillis() ;

      loader.open(this, fileName);

      if ( loader.isCancelled() || loader.hasFailed() ) return result;

      // Example: with the default limit of 86400000 ms, a file created 25 hours ago gives 90000000
      // ms, which is over the limit, so it is STALE. A creation time in the future gives a
      // negative age, which also counts as STALE unless there is no limit.
      long elapsedTimeSinceCreation = currentTimeMillis - loader.timestamp ;

      // A maximum age of zero or less means no age limit
      if ( ( maxAgeMillisecs <= 0 ) ||
           ( ( elapsedTimeSinceCreation >= 0 ) &&
             ( elapsedTimeSinceCreation <= maxAgeMillisecs ) ) ) {
        newStatus = PlaylistStatus.FRESH;
        result = loader.readPlaylist(this) ;
        setStatus(newStatus);
        
        AudioService.onPlaylistLoaded(result);
        
      	return result ;
      }

      newStatus = PlaylistStatus.STALE;
    } catch (FileNotFoundException fnfe) {
        newStatus = PlaylistStatus.NOT_FOUND;
    } catch (IOException ioe) {
        ioe.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
    }

    setStatus(newStatus);
    return result ;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
	  currentPlaylist = playlist;
  }
    
  /**
   * broadcastError reads this status, so it must be set before an error is broadcast. commit()
   * writes synchronously, so readStatus sees the new value straight away.
   */
  private void setStatus(PlaylistStatus newStatus){
    status = newStatus; 
    putStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String fileName) {
	  Intent i = new Intent();
	  i.setAction(BROADCAST_PLAYLIST_SAVED);
	  i.addCategory(Intent.CATEGORY_DEFAULT);
	  i.putExtra(EXTRA_FILE_NAME, fileName);
	  broadcastManager.sendBroadcast(i);
  }

  /**
   * The key "STATUS" must match the key that readStatus reads.
   */
  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences sharedPrefs =
		getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if ( sharedPrefs != null ) {
	  SharedPreferences.Editor editor = sharedPrefs.edit();

	  if ( editor != null ) {
	    editor.putString(key, value.name());
		editor.commit();
	  }
    }
  }
  
  private void broadcastError(String fileName, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name() );
    if ( fileName != null )
      i.putExtra(EXTRA_FILE_NAME, fileName);
    if ( playlistId != null )
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      	
    broadcastManager.sendBroadcast(i);
  }

  static Playlist getCurrentPlaylist() {
	  return currentPlaylist;
  }
  
  /**
   * Returns the last status stored by the PlaylistManager.
   * @param contextWrapper The ContextWrapper for reading the status. 
   * @return The status of the PlaylistManager, UNKNOWN if none is stored.
   */  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    // UNKNOWN is returned when no status has been stored yet.
    PlaylistStatus result = PlaylistStatus.UNKNOWN ;
    
    SharedPreferences sharedPrefs =
		contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

    if ( ( sharedPrefs != null ) && ( sharedPrefs.contains("STATUS") ) ) {
      result = PlaylistStatus.valueOf(
        	  sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result ;    
  }
  
  /**
   * Returns true if a playlist is being expanded.
   * @param contextWrapper The ContextWrapper for reading the status. 
   * @return True if a playlist is being expanded, false otherwise.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) ;
  }

  /**
   * Returns true if a playlist is being loaded or expanded.
   * @param contextWrapper The ContextWrapper for reading the status. 
   * @return True if a playlist is being loaded or expanded, false otherwise.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) ||
      (currentStatus == PlaylistStatus.EXPANDING) ;
  }

  /**
   * Returns true if a playlist is being saved or expanded.
   * @param contextWrapper The ContextWrapper for reading the status. 
   * @return True if a playlist is being saved, or is being expanded,
   * false otherwise.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) ||
      (currentStatus == PlaylistStatus.EXPANDING) ;
  }

	@Override
	public void onCreate() {
		super.onCreate();
		  // Created before any intent is handled, so every broadcast below can use it. Local
		  // broadcasts stay inside this app's process.
		  broadcastManager = LocalBroadcastManager.getInstance(this);
	}

  @Override
  public void onDestroy() {
    // A save that is under way is left to finish. Only a pending or running load is cancelled.
    if ( ( status != PlaylistStatus.SAVING ) && ( loader != null ) &&
        ( loader.isPending() || loader.isRunning() ) )
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;

    if ( ( expander != null ) &&
       ( expander.isPending() || expander.isRunning() ) ) {
      expander.cancel() ;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return ;

    Playlist playlist = null ;

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {

      String playlistToLoadName = "";

      Intent broadcastIntent = null;

      setStatus(PlaylistStatus.LOADING) ;

      // A missing extra gives null, which the check below rejects.
      playlistToLoadName = intent.getStringExtra(EXTRA_FILE_NAME);

      long maxAgeMillisecs =
        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

      if (( playlistToLoadName == null ) || ( "".equals(playlistToLoadName) ) ) {
        setStatus(PlaylistStatus.ERROR_LOADING) ;
        broadcastError(playlistToLoadName, null);
        return ;
      }

      playlist = loadPlaylist(playlistToLoadName, maxAgeMillisecs) ;
      
      // Cancellation can arrive from onStartCommand at any point during the load. If it did, the
      // result is thrown away: no loaded broadcast is sent and currentPlaylist keeps its old
      // value.
      if ( ( cancelled == true ) ||
    	   ( ( loader != null ) && ( loader.isCancelled() ) ) ||
    	   ( ( expander != null ) && ( expander.isCancelled() ) ) ) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(playlistToLoadName, null);
        return ;
      }
      
      if ( playlist != null ) {

		  // Broadcast a "Playlist Loaded" intent
		  if ( playlist != null )
		  {
			  broadcastIntent = new Intent();
			  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			  currentPlaylist = playlist;
			  broadcastIntent.putExtra(EXTRA_FILE_NAME, playlistToLoadName );
			  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
			  broadcastManager.sendBroadcast(broadcastIntent);
		  }

      }else{
    	  // Sent for a stale, missing or unreadable file. The status extra tells these cases
    	  // apart.
    	  Intent i = new Intent();
		  i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		  i.addCategory(Intent.CATEGORY_DEFAULT);
		  i.putExtra(EXTRA_STATUS, status.name() );
		  i.putExtra(EXTRA_FILE_NAME, playlistToLoadName );
		  broadcastManager.sendBroadcast(i);
      }
    } else if (ACTION_EXPAND.equals(action)) {

      setStatus(PlaylistStatus.EXPANDING) ;
      
      // Expansion builds on the playlist last loaded, expanded or set through setCurrentPlaylist.
      // Without one it fails at once.
      Playlist parentPlaylist = currentPlaylist ;

      if ( parentPlaylist == null ) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return ;
      }
      
      String parentPlaylistId = parentPlaylist.id;

      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
      
      boolean saveAfterExpanding = false;
      
      // A null file name passes this check. If saving is also requested, savePlaylist then rejects
      // the null name and reports ERROR_SAVING.
      if ( !"".equals(fileName) ) {
        saveAfterExpanding =
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      }
      String[] fileNames = null;
      String[] titles = null;
      String[] descriptions = null;
      String[] trackTypes = null;
      if ( cancelled == true ) {
        playlist = null ;
    	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        broadcastError(null, parentPlaylistId);
        return ;
      } else if ( parentPlaylist != null ) {
        Resources resources = getResources() ;

        if ( resources != null ) {
    	  expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.title);
	      if ( expander != null ) {
		      fileNames = resources.getStringArray(filesResId) ;
		      titles = resources.getStringArray(titlesResId) ;
		      descriptions = resources.getStringArray(descriptionsResId) ;
		      trackTypes =  resources.getStringArray(trackTypesResId) ;
		    
		      // The expanded playlist inherits these details from its parent, while the tracks
		      // come from the four string-array resources.
		      expander.description = parentPlaylist.description ;
		      expander.category = parentPlaylist.category ;
		      expander.author = parentPlaylist.author ;
		      expander.imageUrl = parentPlaylist.imageUrl ;
		      expander.ownerClassName = parentPlaylist.ownerClassName ;

		      playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
	        }
        } else {
      	  playlist = null ;
        }
      }
      
      if ( ( expander != null ) && ( expander.isCancelled() ) ) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, parentPlaylistId);      	  
      } else if ( playlist != null ) {
        setStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(playlist) ;

        Intent broadcastIntent = null;

        // Broadcast a "Playlist Expanded" intent
        if ( playlist != null )
		  {
			  broadcastIntent = new Intent();
			  broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			  	  // The expanded playlist replaces the parent as the current one, so a later
			  	  // ACTION_SAVE writes the expanded version.
			  	  currentPlaylist = playlist;
				  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
			  broadcastManager.sendBroadcast(broadcastIntent);
		  }

        // Saving happens only after the expanded broadcast has been sent. A save failure changes
        // the status to ERROR_SAVING but does not undo the expansion.
        if ( saveAfterExpanding ) savePlaylist(playlist, fileName);
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, parentPlaylistId);
      }
    } else if ( ACTION_SAVE.equals(action) ) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is current. If none has been loaded or expanded, this ends in
      // ERROR_SAVING.
      savePlaylist(currentPlaylist,
    		  intent.getStringExtra(EXTRA_FILE_NAME));      
    } else if ( ACTION_CANCEL.equals(action) ) {
    	// Cancelling is handled in onStartCommand
    }
  }  


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  // A cancel has to be handled here on the main thread. Queued behind a running request in
	  // onHandleIntent, it would take effect only after that request had finished.
	  if ( ( intent != null ) && ( ACTION_CANCEL.equals(intent.getAction() ) ) ) {
		cancelled = true ;
      	if ( loader != null )
      	  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
      	if ( expander != null )
      	  expander.cancel() ;
        stopSelf();
	  }
	  return super.onStartCommand(intent, flags, startId);
  }
  
}
