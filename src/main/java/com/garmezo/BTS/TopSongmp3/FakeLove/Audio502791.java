/*
 * Runs a single audio screen that shows one playlist in a RecyclerView under a bar of transport
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onStart binds both services and registers four local broadcast receivers:
 * playback state, ringtone results, playlist-manager results and cache changes. onStop releases
 * all of them again. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio502791_PlaylistManager, and it arrives later through PlaylistManagerReceiver.
 * The fields playlist, audioService and cacheService are shared by every handler, and each handler
 * null-checks them because connections and broadcasts can arrive in any order. Startup playback
 * requested through autoPlayTrack or startPlaybackPending is started by whichever of
 * onServiceConnected or refreshList first finds both the playlist and the service present.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio502791 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {
	
	/*
	 * App name resource ID, for creating the share text
	 */ 
	int appNameResId = -1;
	
	/*
	 * Request code of a pending permission request
	 */
	private int pendingPermissionRequest = -1;

	/*
	 * Index of the track that the user has requested to set as ringtone, notification or alarm sound
	 */
	private int pendingTrack = -1;

	private static boolean defaultFlag = true;
	
	/*
	 * Player type, read from the preferences when the activity starts
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	
	/*
	 * Toast that is used for transient status messages
	 */
	private Toast toast = null;
	
	/*
	 * Color of the transport buttons and texts
	 */
	private int themeColor = 0xDFFFFFFF;
	
	/* 
	 * Flag containing whether the service is connected or not
	 */
	private boolean serviceBound = false;
	
	/*
	 * Flag set to true as soon as the bind sequence is started, so that no two bind sequences
	 * are initiated
	 */
	private boolean bindRequested = false;
	
	/* 
	 * Enables or disables each option in the context menu
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
	/**
	 * Read by onCreateOptionsMenu: when true the share item is forced into the toolbar with its
	 * icon, and when false it is removed from the menu.
	 */
	private boolean shareMenuVisible = true;
	
	/*
	 * Whether the current time indicator is shown at the next blink
	 */
	private boolean blinkVisible = false; 

	/*
	 * Blinks the current time indicator while playback is paused
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each call switches the current time between visible and invisible, and then flips
			// blinkVisible. With blinkVisible false at the start, the first call hides the time
			// and the second shows it. stopBlinking makes the time visible again, whatever the
			// phase.
			if(currentTimeView != null)
			{
				if(blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Connection with the audio service
	 */
	private ServiceConnection playbackConnection = 
		new ServiceConnection() {
            // The binder carries a reference to the service instance. Once connected, the UI is
            // redrawn, and the blink starts if the service is paused on this playlist. The
            // playlist is then reconciled with the service, and any pending startup playback is
            // started.
            @Override 
            public final void onServiceConnected(ComponentName className, IBinder service) {
            	AudioBinder b = (AudioBinder) service;
        		audioService = (AudioService) b.service.get();
        		serviceBound = true;
        		updatePlaybackUi();
    			if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
    			{
    				startBlink();
    			}
    			if(playlist != null && audioService != null)
    			{
	    			// Pick up any changes made to the playlist by the service
	    			Playlist p = audioService.getPlaylist();
	    			// When the service already holds a non-empty list that isSameAs ours, the
	    			// service's object is adopted, so the list shows the service's current index
	    			// and state. When the service holds no list, or an empty one, ours is handed
	    			// to it. A non-empty but different list is left alone.
	    			if(p != null && p.size() != 0)
	    			{
	    				if(playlist.isSameAs(p))
	    				{
		    				playlist = p;
		    				// The resume position and auto-resume flag are cleared here, as
		    				// playTrack does before it sends a play request.
		    				audioService.resumePosition = 0;
		    				audioService.setAutoResume(false);

		    				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		    				if(adapter != null)
		    				{
		    					adapter.setPlaylist(p);
		    				}
	    				}
	    			}
	    			else
	    			{
	    				audioService.setPlaylist(playlist);
	    				audioService.resumePosition = 0;
	    				audioService.setAutoResume(false);
	    			}
	    			// autoPlayTrack takes precedence over the startup request. Both flags are
	    			// cleared here so that a later refreshList does not start a second track. As
	    			// there, either plays only if the service is stopped, or paused on another list.
	    			boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
	    			if(autoPlayTrack >= 0)
	    			{
	    				// Example: if the service is paused on this same playlist, idle is false,
	    				// so nothing starts, but autoPlayTrack is still reset to -1.
	    				if(idle)
	    				{
	    					playTrack(autoPlayTrack);
	    				}
	    				autoPlayTrack = -1;
	    				startPlaybackPending = false;
	    			}
	    			else if(startPlaybackPending)
	    			{
	    				if(idle)
	    				{
	    					playTrack(0);
	    				}
	    				startPlaybackPending = false;
	    			}
    			}
    			// Both indicators use the resolve methods, which prefer the stored preference over
    			// the playlist or service values.
    			updateShuffleIndicator(resolveShuffleMode());
    			updateRepeatIndicator(resolveRepeatMode());
            } 
            
            @Override 
            public final void onServiceDisconnected(ComponentName className) {
        		// Only the bound flag is cleared. audioService keeps its last reference and
        		// bindRequested stays set, so onStop still calls unbindService for this
        		// connection.
        		serviceBound = false;
            }
        };
	
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Most callers test it for
	 * null, because broadcasts and clicks can arrive before the connection is made.
	 */
	private AudioService audioService;
	
	/*
	 * Index of track to be automatically played the next time the service connects
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Updates the seek bar and the current time once a second while playing
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself on the seek bar every 1000 ms, but only while the service reports
		// isPlaying. The first pause or stop therefore ends the chain, and updatePlaybackUi
		// restarts it.
		@Override
		public void run() {
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has no position to report, so the time
					// label falls back to 0:00.
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	
	/**
	 * Vertical scroll of the track-info dialog. It is saved in onSaveInstanceState and reapplied
	 * through a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * The trackInfo strings hold the contents of the track-info dialog, filled by showTrackInfo
	 * and kept across recreation through the instance state. An empty or null value hides its row.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;	

	String trackInfoArtist;

	String trackInfoYear;	
	
	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose information is being fetched. Context-menu group 6 sets it before showing dialog
	 * 3. It is cleared once the result is shown, when the progress dialog is cancelled, and in
	 * onDestroy. It is saved as a parcelable, so onCreate can tell that a fetch was under way.
	 */
	AudioItem pendingItem;

	/**
	 * Running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo drops it once the result is in.
	 */
	PendingLoader trackInfoTask;
	
	/*
	 * URI of the last stream whose metadata could not be read
	 */
	volatile String lastBadHtml;
	
	/*
	 * Receiver for the playlist manager
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	/*
	 * Flag telling whether the playlist can be expanded 
	 */
	private boolean playlistExpandable;
	
	/*
	 * Flag set to true during startup to say that track 0 should be started when the playlist is
	 * available
	 */
	private boolean startPlaybackPending;
	
	/**
	 * Parses the stored name with valueOf and defaults to OFF when the key is missing. It returns
	 * null only when no preferences object is available, which is the case resolveRepeatMode falls
	 * back on.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	/**
	 * List shown in the RecyclerView and handed to the service. It is replaced by the manager's
	 * playlist on LOADED or EXPANDED, or by the service's own object when the two match on
	 * connection.
	 */
	private Playlist playlist;

	/*
	 * The rotation of the display when the activity was created
	 */
	private int displayRotation = -1;

	/**
	 * Set when showRefreshSpinner runs before the refresh menu item exists. onCreateOptionsMenu
	 * then shows the spinner as soon as the item is created. The flag is kept across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Keeps the refresh action in the options menu. It is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	private MenuItem refreshMenuItem;

	/**
	 * True while the track-info dialog is open. The dialog's OK button and cancel listener clear
	 * it, and onCreate passes a max age of 0 to the loader when it was set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker(); 

	/*
	 * Color applied to the toolbar
	 */
	private int toolbarColor;
	
	/*
	 * Tint to use for disabled shuffle or repeat buttons. 
	 */ 
	private int inactiveColor = 0xDFFFFFFF;

	/*
	 * Cache service
	 */
	private AudioCacheService cacheService;
	
	/*
	 * Flag telling whether the cache service is bound
	 */
	private boolean cacheBound;
	
	/*
	 * Receiver for the setting device ringtone, notification sound or alarm sound.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/*
	 * Receiver for the audio service broadcasts
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/*
	 * Receiver for the cache service broadcasts
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	
	/*
	 * Handler used for posting track info updates
	 */
	private final Handler handler = new Handler();
	
	/*
	 * Broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;

	/*
	 * Cache synchronization task
	 */
	private CacheSyncTask cacheTask;

	/*
	 * Cache service connection
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override 
        public final void onServiceConnected(ComponentName className, IBinder binder) {
        	AudioBinder b = (AudioBinder) binder;
        	cacheService = (AudioCacheService) b.service.get();

        	cacheBound = true;
        	cacheService.selectCache("audio_cache.dat");
        	cacheService.mergeCacheFile("Audio502791_cache.dat");
        	startCacheSync();
        } 
        
        @Override 
        public final void onServiceDisconnected(ComponentName className) {
        	cacheBound = false;
        	loadTask = null;
        }
    };
    
	private TrackInfoLoader loadTask;
	
	/**
	 * Last status set by one of the services
	 */
	private String statusText;

	/**
	 * UI controls
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;	
	private TextView totalTimeView;	
	private TextView trackTitleView;	
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean configChanging;

	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}	
	
	/**
	 * Return the localized name of the kind of sound to set
	 * 
	 * @param type  One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 * @return      Localized name of the kind of sound
	 * @throws		IllegalArgumentException if {@code type} is not a valid value
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}
	
	/**
	 * Get the name and details of an audio item, for use in a "share" message
	 * @param item	The item in question
	 * @return		A formatted string for use in an Intent, empty without title and uri
	 */
	private String describeItem(AudioItem item)
	{
		// Builds a title with up to three details in parentheses. Example: title Song, album Live,
		// artist Band and no year give "Song (Live, Band)". For a remote item the uri is appended
		// after a space. With no title the bare uri is used, and with neither the result is an
		// empty string.
		String s = "";
		
		if(item != null)
		{
			String track = item.title;
			
			if(track != null && track.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasAlbum || hasArtist || hasYear)
				{
					track += " (";
					
					if(hasAlbum)
					{
						track += album;

						if(hasArtist)
						{
							track += ", " + artist;
						}

						if(hasYear)
						{
							track += ", " + year;
						}
					}
					else if(hasArtist)
					{
						track += artist;

						if(hasYear)
						{
							track += ", " + year;
						}
					}
					else if(hasYear)
					{
						track += year;
					}

					track += ")";
				}
				
				// Only remote items get their uri added, so local or asset paths stay out of the
				// shared text.
				if(item.isRemote())
				{
					if(track.length() > 0)
					{
						track += " ";
					}
					track += item.uri;
				}
				
				s = track;
			}
			else
			{
				String uri = item.uri;

				if(uri != null && uri.length() > 0)
				{
					s = item.uri;
				}
			}
		}

		// The result is wrapped in the listening_to format string. Callers test for the empty
		// string to substitute the app name.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}
	
	/**
	 * One Toast is reused and its text replaced, so a quick run of messages updates a single toast
	 * instead of stacking several. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/** 
	 * Enable or disable shuffle and show a message to indicate the new setting
	 * @param shuffleMode	New shuffle mode
	 * @param message		Message to show in balloon. (Don't show if string is empty or null)
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The mode is applied to this activity's playlist and to the service's playlist, because
		// the two can be different objects.
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist p = null;
		if(audioService != null)
		{
			p = audioService.getPlaylist();
		}
		if(p != null)
		{
			p.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffle = true;
				if(playlist != null)
				{
					// When sharesOrder reports that the service's list shares its order with ours,
					// the shuffle just done is not repeated on it.
					shuffle = !p.sharesOrder(playlist);
				}
				if(shuffle)
				{
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Stored under PLAYLIST_MODE, which resolveShuffleMode reads first, so this choice
		// outranks the playlist and service values from then on.
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
		{
			showToast(message);	
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if(view != null)
		{
			// SHUFFLE only recolours the button and keeps the drawable already shown. SEQUENTIAL
			// and any other value reset the shuffle icon and use the inactive tint.
			switch(shuffleMode)
			{
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
	    		view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Set repeat mode
	 * @param repeatMode	New repeat mode
	 * @param message		Message to show in balloon. (Don't show if string is empty or null)
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service is told first, then the local playlist, and the choice is persisted under
		// REPEAT_MODE for resolveRepeatMode.
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
		{
			showToast(message);	
		}
	}
	
	/**
	 * Update repeat mode indicator in transport bar
	 * @param repeatMode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		
		if(view != null)
		{
			// ONE_TRACK switches to the repeat-one icon. Both active modes use themeColor, while
			// OFF and any other value use the inactive tint.
			switch(repeatMode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or a
	 * touch outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Request permission to write to external storage, then set the sound
	 * @param type	1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param track	Index of the track
	 */
	private void saveWithPermission(int type, int track) {
		// The request is stored first, so the permission callback, the rationale dialog and
		// onActivityResult know which sound and track to set. The type, 1 to 3, doubles as the
		// permission request code, and onRequestPermissionsResult maps it back.
		pendingPermissionRequest = type;
		pendingTrack = track;
		
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		{
			// After an earlier denial a rationale dialog is shown. Its OK button asks again under
			// the stored request code, and any other outcome clears the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio502791.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrack = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingPermissionRequest = -1;
						pendingTrack = -1;
					}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;
			} 

			ActivityCompat.requestPermissions(Audio502791.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		} 
		
		// With the permission already held, the sound is set at once. Example: type 2 maps to
		// RingtoneManager.TYPE_NOTIFICATION.
		switch(type)
		{
		case 1:
			setRingtone(track, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(track, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		
		pendingPermissionRequest = -1;
		pendingTrack = -1;
	}
	
	/**
	 * Is telephone installed?
	 * @return	True if phone exists, false otherwise
	 */
	private boolean hasTelephony()
	{
		// Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. If the
		// system service is unavailable, the device is treated as having a phone.
		TelephonyManager telephonyService;
	   	telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if(telephonyService != null)
		{
			int phoneType = telephonyService.getPhoneType();
		
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
	        {
	      	    return false;
	        }
	    }
	    
	    return true;
	}
	
	/**
	 * Request permission to write settings
	 * @param type
	 * @param track
	 */
	private void requestWriteSettings(int type, int track)
	{
		// Opens the system screen that grants this package the write-settings permission, using
		// request code 50. onActivityResult resumes the stored request when the user comes back.
		pendingPermissionRequest = type;
		pendingTrack = track;
		
		DialogInterface.OnClickListener listener = 
			new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        	intent.setData(Uri.parse("package:com.garmezo.BTS.TopSongmp3.FakeLove"));
		        	startActivityForResult(intent, 50);
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        default:
					pendingPermissionRequest = -1;
					pendingTrack = -1;
		        }
		    }
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				pendingPermissionRequest = -1;
				pendingTrack = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * Check to see if the write_setting permission has been granted
	 * @return	True if it has been granted, false otherwise
	 */
	private boolean canWriteSettings()
	{
		// Below Android M the permission is granted at install, so true is returned without
		// asking.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 
				Settings.System.canWrite(this) : true; 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the request for the write settings permission
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if(pendingPermissionRequest != -1 && pendingTrack != -1)
				{
					saveWithPermission(pendingPermissionRequest, pendingTrack);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 *  Called with the result of the request for permission to write to external storage
	 *  
	 *  @param requestCode	Permission request code
	 *  @param permissions 	Array of requested permissions
	 *  @param grantResults	Array of permission results
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
	String[] permissions,
		int[] grantResults) 
	{		
	    // Codes 1 to 3 are the sound types used by saveWithPermission. A denial does nothing
	    // beyond clearing the pending request, and other codes go to the superclass.
	    switch (requestCode) {
	    	case 1:
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	   	 	case 2:
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
		    case 3:
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
	            }
	            break;
		    default:
		    	super.onRequestPermissionsResult(requestCode,
		                permissions, grantResults);
		    	break;
	    }
	    
	    pendingPermissionRequest = -1;
	    pendingTrack = -1;
	}
	
	/**
	 * Checks whether a file of the cache exists
	 * @param fileName	Name of the cached file
	 * @return			True if the file exists
	 */
	private boolean cacheFileExists(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty. Otherwise the
		// file is looked up at the path the service gives for that name.
		return cacheService != null && fileName != null && fileName.length() > 0 
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Start a new cache synchronization, cancelling the one still running
	 */
	void startCacheSync()
	{
		// Only one sync runs at a time. The previous task is cancelled with interruption before a
		// fresh task is started with a reference to this activity.
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}
	
	/**
	 * Cache synchronization task.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Object> {
		Audio502791 activity;
		
		@Override
		protected Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean modifiedTable = false;
			
			if(playlist != null && activity.cacheService != null)
			{
				// The cache and network checks run once, so every item in this pass is judged against
				// the same values.
				boolean canReadCache = NetworkUtil.canReadCache();
				boolean canDownload = NetworkUtil.canDownload();
				
				if(activity.audioService != null)
				{
					// When the service plays another list, AudioItem.empty() is used as the
					// current item, and the later status updates require isCurrentPlaylist as
					// well.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					AudioItem current = isCurrentPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();
					for(int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if(item != null)
						{
							String uri = item.uri;
		
							boolean currentItem = item.matches(current);
			
							if(activity.cacheService.hasCacheEntry(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A pinned entry stays pinned only while the cache is readable and its file is
								// present. An unpinned downloaded entry is pinned under the same
								// condition, and otherwise reset to NONE.
								if(cacheItem.downloaded)
								{
									if(!(canReadCache && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										modifiedTable = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(canReadCache && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									modifiedTable = true;
								}
								CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is handed back to the download queue only when
                                // downloading is allowed now and the track is cacheable and not a
                                // live stream.
                                if(canDownload && state == CacheItem.CacheState.QUEUED)
								{
		    						if(item.isCacheable() && !item.type.isLiveStream())
									{
		    							activity.cacheService.enqueueDownload(item.uri);
									}
						    	}
							    else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && 
							    		(!isCurrentPlaylist || !currentItem))
							    {
							    	activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
							    	modifiedTable = true;
							    }
							}
				
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, and PAUSED while paused. A stopped service leaves the
							// status as it is.
							if(isCurrentPlaylist && currentItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modifiedTable = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modifiedTable = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the downloaded flags are reconciled, and
					// no playback status is touched.
					int playlistSize = activity.playlist.size();
					for(int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if(item != null)
						{
							String uri = item.uri;
	
							if(activity.cacheService.hasCacheEntry(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if(cacheItem.downloaded)
								{
									if(!(canReadCache && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										modifiedTable = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(canReadCache && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									modifiedTable = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
			}
			
			return modifiedTable;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when the pass changed the table and was not cancelled.
			Boolean modifiedTable = (Boolean) result;

			if(!isCancelled() && modifiedTable && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter;
				adapter = activity.recyclerView.getAdapter();
		        if(adapter != null) 
		        {
		            adapter.notifyDataSetChanged();
		        }
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Set the theme color
	 * 
	 * @param themeColor	New theme color, or -1 to derive it from the toolbar theme
	 */
	private void applyTheme(int themeColor)
	{
		// A value of -1 derives the colour from the toolbar theme. If the theme attribute is
		// missing, themeColor keeps its previous value. The colour is then applied to the
		// transport buttons and time labels.
		if(themeColor == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(theme != 0)
	    	{
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
		    	this.themeColor = themeColor;
	    	}
		}
		else
		{
			this.themeColor = themeColor;
		}

		// inactiveColor starts as themeColor and is replaced by the theme's secondary colour when
		// a toolbar theme exists.
		inactiveColor = this.themeColor;
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(theme != 0)
	    	{
	    		inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.themeColor);
	    	}
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if(playButton != null)
		{
    		playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if(pauseButton != null)
		{
    		pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackName = (TextView) findViewById(R.id.track_title);
		if(trackName != null)
		{
			trackName.setTextColor(this.themeColor);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null)
		{
			currentTime.setTextColor(this.themeColor);
		}
		
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if(prevButton != null)
		{
    		prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if(nextButton != null)
		{
    		nextButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
    		shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
    		repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if(totalTime != null)
		{
			totalTime.setTextColor(this.themeColor);
		}
	}
	
	/**
	 * The view is looked up lazily and cached. onStop does not clear this cache, unlike the title
	 * view and seek bar.
	 */
	private void setCurrentTime(String time) {
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * statusText is updated even if the view cannot be found, so later comparisons and the saved
	 * state still see the newest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Looks up the seek bar again on every call. When the service holds this playlist it shows the
	 * duration, position and title and starts the progress chain. Otherwise it resets the controls
	 * to the no-track state.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				
				if(audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when no title view is
					// cached yet, no title was set, or it shows no_track. Error messages and
					// stream titles therefore stay in place.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A user drag seeks only while the service holds this playlist. Otherwise only the
				// time label follows the thumb.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if(fromUser && audioService != null)
								{
									if(isCurrentPlaylistPlaying())
									{
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}
					);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				// recyclerView is created in onCreate, before any path that can reach this branch.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Marks the track as current, hands the playlist to the service and sends a play request
	 * carrying the index. The item is taken from the adapter, so nothing is sent when the adapter
	 * has no item at that index or the service is not connected.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item != null && audioService != null) 
        {
        	audioService.setPlaylist(playlist);
        	audioService.resumePosition = 0;
        	audioService.setAutoResume(false);
        	
        	Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio502791.this, audioService.getClass());
			playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TRACK_INDEX", index);
        	startService(playIntent);
        	// Dropping the cached title view makes the condition in updatePlaybackUi true, so the
        	// title is reloaded from the service.
        	trackTitleView = null;
			// The same intent that started the service is used to bind it. If not yet bound, the
			// UI is updated when onServiceConnected runs.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}
	
	@Override
	public void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0)
		{
			return;
		}

		playTrack(position);
		Analytics.logEvent("Audio", "Play", "Audio502791");
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if(item != null && item.isCacheable() && !item.type.isLiveStream())
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio502791_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// The menu item ID holds the track position given in onCreateTrackContextMenu.
		final int selection = item.getItemId();

		if(selection == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 stores the item and opens the progress dialog 3, whose onPrepareDialog starts
		// the metadata fetch.
		if(groupId == 6)
		{
			// Track info
			if(playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(selection);
				if(selectedItem != null)
				{
					pendingItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch(groupId)
		{
		// Groups 1 to 3 need the write-settings permission first, then storage access, which
		// saveWithPermission asks for.
		case 1:
			if(ringtoneEnabled)
			{
				if(canWriteSettings())
				{
					saveWithPermission(1, selection);
				}
				else
				{
					requestWriteSettings(1, selection);
				}
			}
			break;
			
		case 2:
			if(notificationEnabled)
			{
				if(canWriteSettings())
				{
					saveWithPermission(2, selection);
				}
				else
				{
					requestWriteSettings(2, selection);
				}
			}
			break;

		case 3:
			if(alarmEnabled)
			{
				if(canWriteSettings())
				{
					saveWithPermission(3, selection);
				}
				else
				{
					requestWriteSettings(3, selection);
				}
			}
			break;
			
		// The shared text falls back to the app name when describeItem returns an empty string.
		case 4:
		{
			if(!shareEnabled)
			{
				break;
			}

			Intent intent = null;
			
			if(playlist != null)
			{
				AudioItem current = playlist.getItem(selection);
				if(current != null)
				{
					String s = describeItem(current);	
					if(s.length() == 0)
					{
						s = getString(R.string.listening_to, AppInfo.getAppName(Audio502791.this, appNameResId));	
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, s);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if(intent != null) 
			{
				startActivity(intent);
			}
			break;
		}

		default:
		{
			boolean playStarted = false;

			// Groups 11 to 19 use the item ID as the track position in the same way, and unknown
			// groups go to the superclass.
			switch(groupId)
			{
			case 11:
				// Download the track and play it when it is cached
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(selection);
					if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						// Each request gets its own request code. PendingIntent matching ignores
						// extras, and without FLAG_UPDATE_CURRENT a second request under the same code
						// would get back the earlier pending intent with the earlier track index and title.
						int requestCode = UniqueIds.next();
						
						String title = selectedItem.title;

						// This intent is handed to the cache service inside a PendingIntent, so
						// the play request can be sent later. It carries the playlist id, the
						// manager prefix and a second PendingIntent that reloads this playlist's
						// file.
						Intent intent = new Intent(
								"com.garmezo.BTS.TopSongmp3.FakeLove.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TRACK_INDEX", selection);
						intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYER_TYPE", 0);
						if(playlist != null)
						{
							intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYLIST_MANAGER_PREFIX", Audio502791_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty())
						{
							intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TITLE", title); 
						}

						Intent loadPlaylist = Audio502791_PlaylistManager.createLoadIntent(this, "Audio502791_playlist.json");
						intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(
									this, 
									UniqueIds.next(), 
									loadPlaylist,
									PendingIntent.FLAG_IMMUTABLE
								)
						);

						PendingIntent playIntent = PendingIntent.getService(
								this, 
								requestCode, 
								intent,
								PendingIntent.FLAG_IMMUTABLE
						);
						
						if(playIntent != null)
						{
							// A bound cache service is called directly. Otherwise the cache
							// service is started with a DOWNLOAD request that carries the autoplay
							// intent.
							if(cacheService != null)
							{
								cacheService.download(
										selectedItem.uri, 
										false,
										true, 
										playIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							// Counted as a play for analytics as soon as the download is
							// requested, although playback starts only after the download.
							playStarted = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download the track
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(selection);
					if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						// Without a bound cache service, the download is requested by starting the
						// service with autoplay off.
						if(cacheService == null)
						{
							Intent intent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							cacheService.enqueueDownload(selectedItem.uri);
						}
					}
				}
				break;

			case 13:
				if(playlist != null && cacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(selection);
					if(selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			// Groups 14 and 15 both start the track at once.
			case 14:
			case 15:
				playTrack(selection);
				playStarted = true;
				break;

			// Pause and stop act only when the service holds this playlist and the selected row is
			// its current track.
			case 16:
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(selection))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio502791.this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(selection))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio502791.this, audioService.getClass());
					startService(intent);
				}
				break;

			// Restart seeks to 0 when the row is playing. In both cases the saved progress for the
			// item's key is reset if the cache service is bound. When neither case applies, the
			// list is not redrawn.
			case 18:
				// Reset the playback position
				if(audioService != null && playlist != null)
				{
					boolean changed = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(selection))
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setItemProgress(playlist.getItemKey(selection), 0);
						}
						changed = true;
					}
					else if(cacheService != null)
					{
						cacheService.setItemProgress(playlist.getItemKey(selection), 0);
						changed = true;
					}
					
					if(changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if(adapter != null) 
				        {
				            adapter.notifyDataSetChanged();
				        }
					}
				}
				break;

			// Without a bound cache service, the delete request is sent by starting the service.
			case 19:
				// Delete the track from the cache
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(selection);
					if(selectedItem != null)
					{
						if(cacheService == null)
						{
							Intent intent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						else
						{
							cacheService.deleteFromCache(selectedItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			if(playStarted)
			{
				Analytics.logEvent("Audio", "Play", "Audio502791");
			}
			break;
		}
		}

		return true;
    }	

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist and an item at
	 * the index, that the track is not a live stream, and that telephony is present for a
	 * ringtone. It then hands the item, folder and sound type to SetRingtoneService, whose result
	 * arrives in SetRingtoneReceiver.
	 */
	private void setRingtone(int selection, int type)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem selected = playlist.isValidIndex(selection) ? playlist.getItem(selection) : null;

				if(selected != null)
				{
					if(selected.type.isLiveStream())
					{
						Toast.makeText(Audio502791.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if((! hasTelephony()) && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio502791.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
			        	intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.AUDIO_ITEM", selected);
			    		intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		        		intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.RINGTONE_TYPE", type);
		        		startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	@Override
	public void onBackPressed () {
		super.onBackPressed();
    }
    
	/*
	 * Broadcast receiver for the state of the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
    	public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction(); 
			
			if(! isCurrentPlaylistPlaying())
			{
				return;
			}
			
			if("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.STATE_CHANGED".equals(action)) 
			{
				String state = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.STATE");

				// The state extra is parsed with valueOf, so a missing or unknown name throws.
				switch(AudioService.PlaybackState.valueOf(state))
				{
				case Preparing:
					if(audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();

					if(seekBar != null) 
					{
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;

				case Stopped:
					if(seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if(seekBar != null) 
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is blanked unless it already shows no_track.
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");	
					}
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
					
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;

				default:
					break;
				}

				// The list is redrawn after every state change, so the row markers follow
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} 
			else if("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.POSITION_CHANGED".equals(action)) 
			{
				if(seekBar != null)
				{
					int pos = intent.getIntExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.NOW_PLAYING_TEXT");

				// Example: an empty text shows no_track, and a real text arriving while the
				// service is stopped and a title is shown blanks the title instead.
				if(title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}

				setTrackTitle(title);	
			}
			else if("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra(
						"com.garmezo.BTS.TopSongmp3.FakeLove.extra.ERROR_MESSAGE");

				if(message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}	
		
	@Override
	public void onClick(View view) {
		if(view != null)
		{
			int id = view.getId();
		
			if(id == R.id.play)
			{ 
				// Play hands this playlist to the service and starts its current index, or index 0
				// when there is no playlist. Nothing happens before the service is connected.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio502791.this, audioService.getClass());
					intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					Analytics.logEvent("Audio", "Play", "Audio502791");
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio502791.this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio502791.this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				if(isCurrentPlaylistPlaying())
				{					
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio502791.this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio502791.this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) 
				{
					playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Toggle shuffle mode
				if(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode mode = resolveRepeatMode();
				
				// Toggle repeat mode
				switch(mode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(Audio502791.this);

		setToolbarTitle(R.string.Audio502791_activity_title);
		
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout file instead of taking
			// one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if(controls == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

       	// The list and its layout manager are set up before the playlist code below, which can
       	// call refreshList at once.
       	recyclerView = (RecyclerView) findViewById(R.id.recycler);
   		recyclerView.setHasFixedSize(true);

       	layoutManager = new LinearLayoutManager(this);
       	recyclerView.setLayoutManager(layoutManager);
		
        if(appNameResId == -1)
        {
        	appNameResId = AppInfo.getAppNameResId(this); 
        }

		// Get last status
		boolean trackInfoPending = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null)
		{
			// Read on a fresh launch only, as startPlaybackPending below.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false); 
		}

	    // Startup playback of track 0 is requested only on a fresh launch that did not come from
	    // the notification.
	    startPlaybackPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its file with a max age
		// of one day. The max age is 0 if track info was open or being fetched. Otherwise the
		// playlist is built from the resource arrays and shown at once.
		if(!Audio502791_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio502791_track_types, R.array.Audio502791_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if(showingTrackInfo || trackInfoPending)
				{
					maxAge = 0L;
				}
				loadPlaylistFile(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio502791/playlist_2";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio502791_track_files, R.array.Audio502791_track_titles, R.array.Audio502791_track_descriptions, R.array.Audio502791_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = resolveShuffleMode();
				trackBuilder.repeatMode = resolveRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, its result arrives through PlaylistManagerReceiver. Only
			// the spinner is shown, and only while it is expanding.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio502791_track_types, R.array.Audio502791_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio502791_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adView);

    	// Get the orientation of the display
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if(display != null)
    	{
		    displayRotation = display.getRotation();
    	}
    	
        // -1 asks applyTheme to take the colour from the toolbar theme.
        applyTheme(-1);
	}

	/*
	 * Stops blinking the current time and makes it visible
	 */
	private void stopBlinking() {
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}	

	/*
	 * Starts blinking the current time
	 */
	private void startBlink() {
		if(blinker != null)
		{
			blinker.start();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id)
		{
		case 2:
		    LayoutInflater factory = LayoutInflater.from(this);
		    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialogInterface, int which) 
			            {
							showingTrackInfo = false;
			            }
			        })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialogInterface) 
			            {
							showingTrackInfo = false;
			            }
			        })
					.create();
			break;
			
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null)
				{
					// A missing title shows the track_has_no_title text instead of an empty row.
					titleTextView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? 
								getString(R.string.track_has_no_title) : trackInfoTitle);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if(scrollView != null)
						{
							// Posted so the scroll runs after the dialog has laid out its content.
							scrollView.post(new Runnable() {
								@Override
							    public void run() {
							    	scrollView.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				}
			}
		}
		else if(id == 3)
		{
			final AudioItem item = pendingItem;

			if(item != null)
			{
				// Live streams read server stats unless the last attempt for this uri failed. In
				// that case the dialog opens with ResolvedTrack.empty() and shows only the title
				// and description.
				if(item.type.isLiveStream())
				{
					// Only read the stream metadata again if it didn't fail last time
					if(mayReadStreamInfo(item.uri))
					{

						StreamInfoTask task = new StreamInfoTask(new Audio502791$16(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ResolvedTrack.empty());
					}
				}
				else
				{
					
					MetadataCallback listener = new Audio502791$17(this, item);
					// Asset paths are prefixed with the playlist folder when there is one.
					// Example: folder music and uri a.mp3 open music/a.mp3.
					if(item.isAsset())
					{
						AssetMetadataTask metadataTask = new AssetMetadataTask(listener);

						trackInfoTask = metadataTask;
						
						try {
							String uri = item.uri;
							// After recreation the list may still be loading.
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder))
							{
								uri = folder + "/" + uri;
							}
							
							metadataTask.execute(getAssets().openFd(uri));
						}
						catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;

							if(handler != null)
							{
								// On an open failure the request state is cleared and the failure
								// callback is posted, so the dialogs change after onPrepareDialog
								// returns.
								handler.post(new Audio502791$18(this, item));
							}
						}
					}
					else 
					{
						FileArtworkTask task = new FileArtworkTask(listener);

						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item, for example after the fetch was cleared, a callback
				// built from this activity is posted.
				if(handler != null)
				{
					handler.post(new Audio502791$19(this));
				}
			}
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuVisible)
        {
       		MenuItem shareMenuItem = menu.findItem(R.id.share);
        	if(shareMenuItem != null)
       		{
       			shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
       			if(shareMenuItem != null)
       			{
       				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
       				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
       			}
        	}
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        
       	if(needRefreshAction)
       	{
       		refreshMenuItem = menu.findItem(R.id.refresh);
       		if(startProgressWhenReady)
       		{
       			showRefreshSpinner();
       		}
       	}
       	else
       	{
       		refreshMenuItem = null;
       		menu.removeItem(R.id.refresh);
       	}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				switch(resolveRepeatMode())
				{
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * With the refresh item present, its action view is expanded as a spinner. Before the menu
	 * exists, the request is remembered in startProgressWhenReady.
	 */
	private void showRefreshSpinner() {
		boolean pending;
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void hideRefreshSpinner() {
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		// Scrolls the current track to the top of the list, or shows a toast when there is no
		// current index.
		case R.id.goto_current_track:
		{
			int current = playlist != null ? playlist.getCurrentIndex() : -1;
			if(current >= 0)
			{
				layoutManager.scrollToPositionWithOffset(current, 0);
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			return true;
		}

		// The list position is saved first, so refreshList can restore it once the expanded
		// playlist arrives.
		case R.id.refresh:
		{
			saveListPosition();
			expandPlaylist();
			Analytics.logEvent("Audio", "Refresh", "Audio502791");
	        return true;
		}

		// The repeat items are consumed only when a playlist exists. Otherwise they fall through
		// to the superclass.
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;

		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;

		// Prefers the service's now-playing text plus the remote uri of its current item, then the
		// current playlist item, then the app name.
		case R.id.share:
		{
			String s = "";
			Intent intent;

			if(audioService != null && audioService.isPrepared())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					s = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem current = audioService.getCurrentItem();
				if(current != null && current.isRemote())
				{
					if(s.length() > 0)
					{
						s += " ";
					}
					s += current.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				s = describeItem(playlist.getCurrentItem());
			}
			
			if(s.length() == 0)
			{
				s = getString(R.string.listening_to, AppInfo.getAppName(Audio502791.this, appNameResId));	
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, s);
			
			startActivity(intent);
			return true;
		}
		
		// The shuffle items break out of the switch, so the superclass also sees them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio502791.this, audioService.getClass());
				startService(intent);
			}
			return true;
		}
		
		default:
			break;
    	}
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Makes an empty playlist with this screen's name and modes the manager's current playlist. It
	 * then asks the manager to expand it from the resource arrays and save the result to the
	 * playlist file. PLAYLIST_EXPANDED or ERROR hides the spinner again.
	 */
	private void expandPlaylist() {
		Intent expanderIntent = new Intent(
				"com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio502791_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio502791/playlist_2";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio502791_PlaylistManager.setCurrentPlaylist(builder.build());

		expanderIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILES_RES_ID", R.array.Audio502791_track_files);
		expanderIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio502791_track_titles);
		expanderIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio502791_track_descriptions);
		expanderIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio502791_track_types);
		expanderIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", "Audio502791_playlist.json");
		expanderIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderIntent);
		
		showRefreshSpinner();
	}

	/**
	 * Show the current playlist in the list and start any pending playback
	 */
	private void refreshList()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio502791));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a startup request, it returns before the flag is touched. With one, the
				// flag is cleared whether or not playback started.
				if(!startPlaybackPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named preferences shared by the repeat and shuffle settings. The list position uses the
		// activity's own getPreferences file instead.
		return getSharedPreferences("com.garmezo.BTS.TopSongmp3.FakeLove.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Repeat mode from the preferences, or else from the playlist or the service
	 */
	private Playlist.RepeatMode resolveRepeatMode()
	{
		// loadRepeatMode returns null only without a preferences object, so with preferences the
		// stored or default OFF mode always wins over the playlist and service values.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Shuffle mode from the preferences, or else from the playlist or the service
	 */
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
    
    @Override
    public void onResume() {
		super.onResume();
    }
    
    /**
     * Asks the manager to load this screen's playlist file. maxAge is handed through unchanged,
     * and the outcome arrives as LOADED or NOT_LOADED, where NOT_LOADED triggers expansion.
     */
    private void loadPlaylistFile(long maxAge) {
		Intent loaderIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.action.LOAD", null, this, Audio502791_PlaylistManager.class);
		loaderIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", "Audio502791_playlist.json");
		loaderIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loaderIntent);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio502791_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				// Same limit as in onCreate.
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

		if(! serviceBound && ! bindRequested)
		{
			bindRequested = true;
	        Intent playIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.audio.action.START", null, Audio502791.this, AudioService.class);
	        playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYER_TYPE", 0);
	        bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound)
		{
			// cacheBound takes the result of bindService, so it is true once the bind is accepted,
			// before the connection arrives.
			cacheBound = bindService(new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        if(audioServiceReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.STATE_CHANGED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.POSITION_CHANGED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.TRACK_CHANGED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
	        if(audioServiceReceiver != null)
	        {
	            broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
		}
        
        if(ringtoneReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if(ringtoneReceiver != null)
	        {
	            broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
        }

        if(playlistReceiver == null)
        {
			IntentFilter filter = new IntentFilter(
					"com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        playlistReceiver = new PlaylistManagerReceiver();
	        if(playlistReceiver != null)
	        {
	            broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
        }

        if(cacheReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.LOADED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.DELETED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
        }

		updatePlaybackUi();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	
		saveListPosition();
		
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		if(playlistExpandable && !Audio502791_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind service, also a bind still pending or disconnected
		if(serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}
	
	@Override
    protected void onUserLeaveHint() {
    }
	
	/**
	 * Save the position of the list and the state of the playlist
	 */
	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences thePreference = getPreferences(MODE_PRIVATE);
			if(thePreference != null)
			{
				SharedPreferences.Editor theEditor = thePreference.edit();
				if(theEditor != null)
				{
					theEditor.putInt("listIndex", listIndex);
					if(playlist != null) {
						theEditor.putString("playerState", playlist.playbackState.name());
						theEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					theEditor.commit();
				}
			}
		}
	}

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
		SharedPreferences thePreference = getPreferences(MODE_PRIVATE);
		if(thePreference != null)
		{
			int listIndex = thePreference.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        
		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override 
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override 
	public void onDestroy() {
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Show the track info dialog for a stream
	 * @param item	Track to show
	 * @param info	Metadata read from the stream server
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
		// Cleared at once, so the progress dialog's cancel listener, which acts only while
		// trackInfoTask is set, no longer cancels a finished task.
		trackInfoTask = null;
		pendingItem = null;
		
		if(handler != null)
		{
			// Posted, so the dialogs change after the caller has returned. The handler was
			// created when the activity was constructed, so dialog work runs on its thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					
					String theMetadata = "";

					// The comparison with ResolvedTrack.empty() is by reference, not by content.
					// In that case only the track title is shown, and the stream section stays
					// empty.
					if(info == null || info == ResolvedTrack.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						// Example: title Radio and song title Hit give Radio, a blank line, then
						// Hit.
						String separator = System.getProperty("line.separator");
						
						String nowPlaying;
						if(info.getSongTitle().length() > 0)
						{
							nowPlaying = item.title + separator + separator + info.getSongTitle();
						}
						else
						{
							nowPlaying = item.title;
						}

						trackInfoTitle = nowPlaying;
						
						// Any non-zero status counts as online.
						if(info.status != 0)
						{
							theMetadata += getString(R.string.metadata_status_online);
						}
						else
						{
							theMetadata += getString(R.string.metadata_status_offline);
						}
						theMetadata += separator;
						theMetadata += getString(R.string.metadata_current_listeners, 
								info.currentListeners, info.uniqueListeners);
										
						theMetadata += separator;
						theMetadata += getString(R.string.metadata_peak_listeners, 
								info.peakListeners);
										
						theMetadata += separator;
						theMetadata += getString(R.string.metadata_max_listeners, 
								info.maxListeners);
						theMetadata += separator;
						theMetadata += getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Server stats go in the stream row. Artist, album and year are emptied, so
					// their rows are hidden.
					trackInfoShoutcast = theMetadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					
					showDialog(2);
					
				}
			});
		}
	}

	/**
	 * Package-private, so code elsewhere in the package can reset the request, the scroll offset
	 * or the pending item.
	 */
	void clearTrackInfoRequest()
	{
		trackInfoTask = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	void clearPendingItem()
	{
		pendingItem = null;
	}
	
	/**
	 * Check whether metadata for the stream may be read
	 * @param itemUri	URI of the stream
	 * @return			False if reading the stream's metadata failed last time
	 */
	private boolean mayReadStreamInfo(String itemUri) {
		// A null uri returns false, so no stream read starts for it.
		if(itemUri != null)
		{
			return !itemUri.equals(lastBadHtml);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Update the buttons for playing and pausing an audio track
	 * 
	 * @param playing	If true, set the UI to indicate that audio is currently playing 
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing and while the service holds this playlist. Otherwise play
		// shows. Both views are looked up lazily.
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
    	// The static checker decides whether the parent screen can be reached, using the material
    	// key.
    	return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected void onToolbarSwatchReady(int toolbarColor, int contrast) {
		if(toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
			if(controlsBar != null)
			{
		    	controlsBar.setBackgroundColor(this.toolbarColor);
			}
		}
		applyTheme(contrast);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/*
	 * Check if the service is playing the current playlist
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds a list that isSameAs ours, whether it is playing, paused
		// or stopped.
		boolean isCurrent;
		if(audioService != null)
		{
			isCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist());
		}
		else
		{
			isCurrent = false;
		}
		return isCurrent;
	}

	/**
	 * Keep the current track of the service when handing it a newly loaded playlist
	 * @param newPlaylist	The loaded playlist
	 */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// Hands a newly loaded playlist to the service while keeping the service's current track.
		// If the service's list is identical to our old one, no index search is done. If it is
		// neither identical to our old list nor the same as the new one, the service is left
		// alone. Otherwise the current track is looked up in the new list, first by item and then
		// by uri.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				if(!servicePlaylist.isIdentical(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int current = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if its item matches the service's
					// current item. Example: index 4 holds a different track, the playing track is
					// found at 6 in the new list, and 6 becomes current.
					if(current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem()))
					{
						AudioItem currentPlaybackItem = audioService.getCurrentItem();
						if(currentPlaybackItem != null)
						{
							current = newPlaylist.indexOf(currentPlaybackItem);
							if(current == -1)
							{
								current = newPlaylist.indexOfUri(currentPlaybackItem.uri);
							}
						}
						else
						{
							current = -1;
						}
					}

					// Only change current track if the track was found
					if(newPlaylist.isValidIndex(current))
					{
						newPlaylist.setCurrentIndex(current);
					}
				}
				// The playback state is copied so the new list shows whether the service plays,
				// pauses or stops.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Receiver for status of playlist expanding and loading operations
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * On LOADED the manager's playlist replaces ours, takes the resolved modes, is handed to
		 * the service and shown, then saved. playing is computed before the swap, from the old
		 * list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction(); 
			
			if("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist p = Audio502791_PlaylistManager.getCurrentPlaylist();
				
				if(p != null)
				{
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					applyPlaylistToService(playlist);

					refreshList();
					
	    			updateShuffleIndicator(resolveShuffleMode());
	    			updateRepeatIndicator(resolveRepeatMode());
	    	        savePlaylist();
	    			
	    			if(playing)
					{
	    				audioService.setPlaylist(playlist);
	    				audioService.resumePosition = 0;
					}

	    			updatePlaybackUi();
					
	    			if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
	    				startBlink();
					}
				}
			}
			else if("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is rebuilt by expansion.
				expandPlaylist();
			}
			else if("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist p = Audio502791_PlaylistManager.getCurrentPlaylist();				
				
				if(p != null)
				{
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					applyPlaylistToService(playlist);
					
					refreshList();

	    			updateShuffleIndicator(resolveShuffleMode());
	    			updateRepeatIndicator(resolveRepeatMode());

	    			if(playing)
					{
	    				audioService.setPlaylist(playlist);
	    				audioService.resumePosition = 0;
					}
				}

	    		// Hidden even when the manager has no playlist, so the spinner does not stay after
	    		// a finished expansion.
	    		hideRefreshSpinner();
			}
			else if("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.STATUS");
				if(statusStr != null)
				{
					// Parsed with valueOf, so an unknown status name throws. Only ERROR_EXPANDING
					// changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status)
					{
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * A status change only redraws the list, while loaded, downloaded and deleted events start
		 * a new cache sync.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction()))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				startCacheSync();
			}
		}
	}
	
	/**
	 * The SAVE request names only the file, so the playlist to save is handed to the manager
	 * through setCurrentPlaylist before the request is sent.
	 */
	private void savePlaylist()
	{
		Intent managerIntent = new Intent(
				"com.garmezo.BTS.TopSongmp3.FakeLove.Audio502791.PlaylistManager.action.SAVE", null, this, Audio502791_PlaylistManager.class);

		managerIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", "Audio502791_playlist.json");

		Audio502791_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction(); 
		
			// Neither result needs any further action
			if("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
