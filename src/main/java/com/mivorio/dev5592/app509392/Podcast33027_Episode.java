/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, stream, download, cancel or delete it. The pair playlist plus trackIndex decides which
 * episode is shown, and getCurrentFile turns that pair into the uri used for every cache lookup
 * and broadcast match. In onStart the activity binds an audio playback service and an audio cache
 * service and registers three local broadcast receivers; onStop saves the cache, unbinds,
 * unregisters and drops its cached views, so each start has a matching stop. Service callbacks,
 * broadcasts and user actions all feed the same helpers (showStatus, updateControls,
 * updateSeekBar, updateMenuItems), which keep the status text, seek bar, play/pause buttons and
 * menus in step with the service state.
 */
package com.mivorio.dev5592.app509392;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast33027_Episode extends MivorioActivity  {

	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private final static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created with the activity, so its delayed runnables (the status restore after a delete) run
	 * on the thread that built the activity.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * -1 means not resolved yet; onCreate looks it up, and showTrack uses it to build the
	 * analytics event label.
	 */
	int podcastId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown. Only showTrack sets it,
	 * and only after playlist.getItem returns an item. It is saved under "Track" and compared with
	 * audioService.trackIndex and playlist.getCurrentIndex to decide whether the service is
	 * working on this episode.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShare = true;
	
	/**
	 * Comes from the playlist manager, from onNewIntent, or from the audio service when that
	 * service already plays an equivalent playlist.
	 */
	private Playlist playlist;
	
	/**
	 * Valid only between audioConnection.onServiceConnected and onStop or onServiceDisconnected;
	 * most callers check it for null first.
	 */
	private AudioService audioService;
	private boolean audioConnected;
	/**
	 * Set before bindService so that a second onStart does not bind again while the first bind is
	 * pending. It is cleared in onStop only when the connection had completed.
	 */
	private boolean audioBindRequested;
	/**
	 * Registered in onStart and unregistered and set to null in onStop, so each start/stop pair
	 * registers it once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Same lifetime rules as audioService, but it goes through cacheConnection. Many actions fall
	 * back to sending start intents when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Default until onStart reads the play-mode preference. The play button and context item 15
	 * pass it to playEpisode, where STREAM plays at once and other values download first.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	
	/**
	 * Toggled by blinkTimerTask so that the current time flashes while playback is paused.
	 */
	private boolean blinkVisible;
	/**
	 * Last non-white swatch color, applied to the controls and episode header backgrounds.
	 */
	private int toolbarColor;

	private LocalBroadcastManager broadcastManager;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
	
	private TextView statusText;
	private SeekBar seekBar;
    private ProgressBar downloadProgress; 
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * ARGB tint used on buttons and time and status texts until applyColor replaces it.
	 */
	private int tintColor = 0xdfffffff;
	
	/**
	 * Static and shared by all instances; download-related menu items appear only while it is
	 * true.
	 */
	private static boolean canDownload = true;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast33027_activity_title);

		// Inflate the playback controls into their placeholder.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) { 
			controls.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			controls.setInflatedId(View.NO_ID);
			View view = controls.inflate();
			if (view == null)
				controls.setVisibility(View.GONE);
		}
		
		// Each view is looked up once and then kept. registerForContextMenu makes a long press
		// open onCreateContextMenu for that view.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolves this screen's index from its class name; showTrack uses the value only for the
		// analytics label.
		if (podcastId == -1)
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast33027");
		// Restores the shown index saved by onSaveInstanceState. onStart calls showTrack with it
		// once the playlist is available.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// TRACK_INDEX defaults to -1, and showTrack ignores indexes whose getItem returns
				// null.
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast33027_PlaylistManager.getCurrentPlaylist();
    			showTrack(track);
			}
		}
		LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdLoader.loadBanner(this, bannerAdLayout);
    	// While this screen is in front, the hardware volume keys change the music stream.
    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	// Passing white makes applyColor take its tint from the toolbar theme instead of using
    	// white.
    	this.applyColor(Color.WHITE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Kept in fields so that onPrepareOptionsMenu, updateMenuItems and updateGotoTrackItem can
		// change visibility later without looking the items up again.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	    		// The value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar
	    		// instead of the overflow.
	    		shareItem.setShowAsAction(2);
	    		shareItem.setShowAsAction(2);
	    		shareItem.setIcon(R.drawable.ic_share_black_24dp);
	    	}
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Go-to-track is shown only when the service plays this same playlist, that playlist has a
    	// current index, and that index is not the shown one. Example: shown 3 and current 5 shows
    	// it; current 3 or -1 hides it.
    	if (gotoTrackItem != null) {
	    	if (playlist != null && audioService != null) {
	    		boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int current = playlist.getCurrentIndex();
	    		gotoTrackItem.setVisible(playlistActive && current != -1 && current != trackIndex);
	    	}
	    	else {
	    		gotoTrackItem.setVisible(false);
	    	}
    	}
    	// Download and cancel are shown only for an item that can be cached and is not already
    	// stored, delete only for one that is stored. In every other case all three are hidden.
    	if (canDownload && cacheService != null && playlist != null) {
    		String fileName = getCurrentFile();
    		AudioItem item = playlist.getItem(trackIndex);
    		boolean streamAllowed = item != null && item.isRemote(); 
    		if (streamAllowed && !cacheService.isStored(fileName)) {
	    		if (downloadItem != null) {
	    			boolean canStart = canStartDownload(fileName);
	    			downloadItem.setVisible(canStart);
	    		}
	    		if (cancelDownloadItem != null) {
	    			boolean downloading = isQueuedOrDownloading(fileName);
	    			cancelDownloadItem.setVisible(downloading);
	    		}
	    		if (deleteItem != null) {
	    			deleteItem.setVisible(cacheService.isStored(getCurrentFile()));
	    		}
    		}
    		else {
	    		if (downloadItem != null) {
	    			downloadItem.setVisible(false);
	    		}
	    		if (cancelDownloadItem != null) {
	    			cancelDownloadItem.setVisible(false);
	    		}
	    		if (deleteItem != null) {
	    			deleteItem.setVisible(streamAllowed && cacheService.isStored(fileName));
	    		}
    		}
    	}
    	else {
    		if (downloadItem != null) {
    			downloadItem.setVisible(false);
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(false);
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(false);
    		}
    	}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {	// Handle item selection
        switch (item.getItemId()) {
            case R.id.download:
            	// With the cache service bound it is called directly. Otherwise a DOWNLOAD start
            	// intent carries the uri with autoplay off, and the service handles it without a
            	// binding.
            	if (cacheService != null) {
	            	cacheService.startDownload(getCurrentFile(), false);
            	}
            	else {
		    		Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
		    		intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
		    		startService(intent);
            	}
                return true;
            case R.id.cancel_download:
            	// Cancel needs the bound service; without it the selection is consumed and nothing
            	// is sent.
            	if (cacheService != null) {
        			cacheService.cancelDownload(getCurrentFile());
            	}
            	return true;
            case R.id.delete:
            	if (cacheService != null) {
        			cacheService.deleteFile(getCurrentFile());
            	}
            	else {
		    		Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
		    		startService(intent);
            	}
                return true;
            // Acts only when the service plays this playlist. The saved progress is cleared for
            // the playlist's current item, which may differ from the shown one, and the seek bar
            // is reset only when the service is on the shown track.
            case R.id.rewind:
            	if (isPlaylistActive()) {
            		audioService.seekTo(0);
            		if (cacheService != null && playlist != null) {
            			AudioItem currentItem = playlist.getCurrentItem();
            			if (currentItem != null)
            				cacheService.setProgress(currentItem.uri, 0);
            		}
            		if (getSeekBar() != null && isPlayingCurrent()) {
            			seekBar.setProgress(0);
            			setCurrentTime("0:00");
            		}
            	}
            	return true;
            case R.id.stop:
            	// Stop goes through a start intent to AudioService instead of a direct call, so it
            	// works the same whatever the binding state.
            	if (isPlaylistActive()) {
		        	Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		    		startService(intent);
            	}
            	return true;
            case R.id.goto_current_track:
            	if (playlist != null) {
            		// Jumps to the track the shared playlist marks as current. A toast explains a
            		// missing current track or a missing playlist.
            		int current = playlist.getCurrentIndex();
            		if (current != -1) {
	        			showTrack(current);
	            		return true;
            		}
            		else
            			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	}
            	else
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	return true;
            case R.id.share:
            	// Without a playlist, the share text uses the activity title. With a playlist but
            	// no item at trackIndex, shareText stays empty and that is what gets shared.
            	String title = getTitle().toString();
            	if (playlist != null) {
            		String shareText = "";
            		AudioItem currentItem = playlist.getItem(trackIndex);
            		if (currentItem != null) {
            			String itemTitle = currentItem.title;
            			String author = currentItem.artist;
            			String host = currentItem.album;
            			String date = currentItem.date;
            			boolean hasAuthor = author != null && author.length() > 0;
            			boolean hasHost = host != null && host.length() > 0;
            			boolean hasDate = date != null && date.length() > 0;
            			// Builds "title (author, host, date)" from whichever parts are non-empty,
            			// in that order. Example: author "A", host "H" and no date give "Ep (A,
            			// H)" followed by a space and the item uri. The date is added only when
            			// DateParser can parse it.
            			if (hasAuthor || hasHost || hasDate) {
            				itemTitle += " (";
            				if (hasAuthor) {
            					itemTitle += author;
            					if (hasHost)
            						itemTitle += ", " + host;
            					if (hasDate) {
            						Date d = DateParser.parse(date);
            						if (d != null)
            							itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            					}
            				}
            				else
            				if (hasHost) {
            					itemTitle += host;
            					if (hasDate) {
            						Date d = DateParser.parse(date);
            						if (d != null)
            							itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            					}
            				}
            				else
            				if (hasDate) {
            					Date d = DateParser.parse(date);
            					if (d != null)
            						itemTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            				}
            				itemTitle += ")";
            			}
            			shareText = itemTitle + " " + currentItem.uri;
            		}
            		title = shareText;
            	}
            	Intent intent = new Intent(Intent.ACTION_SEND);
            	intent.setType("text/plain");
            	// listening_to is a format string whose single argument is the text built above.
            	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
		        startActivity(intent);
                return true;
            case R.id.preferences:
		        Intent iLaunchPreferences = new Intent(this, com.mivorio.dev5592.app509392.PodcastPreferences.class);
		        startActivity(iLaunchPreferences);
            	return true;
           }
        return super.onOptionsItemSelected(item);
	}
    
	@Override
	public void onBackPressed() {
		// finish is called before the default handling, so the activity closes even if the back
		// stack would go elsewhere.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// The ids 11 to 19 match those added in onCreateContextMenu. Cases 11, 14 and 15 break out
		// of the switch and reach the play analytics below; the others return directly.
		switch (item.getItemId()) {
			case 11:
	        	// When playlist or item is missing, this case returns true without logging,
	        	// because only the inner break reaches the analytics code.
	        	if (playlist != null) {
	        		AudioItem currentItem = playlist.getItem(trackIndex);
	        		if (currentItem != null) {
		        		// A fresh request code keeps this PendingIntent separate from earlier
		        		// ones, since PendingIntents that differ only in extras would otherwise be
		        		// matched and reused.
		        		int requestCode = RequestCodes.next();
		        		// The cache service fires this intent once the download finishes, so
		        		// playback of this track starts then. The same intent travels as the
		        		// AUTOPLAY_INTENT extra when the service is not bound.
		        		PendingIntent playIntent =  Podcast33027.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
			        	if (cacheService != null)
			        		cacheService.downloadFile(getCurrentFile(), false, true, playIntent);
			        	else {
					    	intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    	intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
					    	intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
					    	intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
					    	startService(intent);
				    	}
			        	break;
	        		}
	        	}
	            return true;
			case 12:
	        	if (cacheService != null)
					cacheService.startDownload(getCurrentFile(), false);
				else {
			    	intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
			    	intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
			    	startService(intent);
				}
				return true;
			case 13:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				return true;
			case 14:
				// Item 14 streams whatever the preference says. Item 15 uses the preferred
				// playbackSource.
				playEpisode(PlayerType.STREAM);
				break;
			case 15:
				playEpisode(playbackSource);
				break;
			case 16:
				// Pause is sent only when the service is on this playlist and track.
				if (isPlayingCurrent())
					pausePlayback();
				return true;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if (cacheService != null)
					cacheService.deleteFile(getCurrentFile());
				else {
			    	intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    	intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
			    	startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Each play action logs one event under the fixed category, action and screen labels.
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast33027");
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a bound cache service or a playlist, the menu gets only its header title.
		if (cacheService != null && playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		// This branch is for a remote episode that is not stored yet. Download items need
    		// canDownload and a status that allows a new download; cancel appears while the status
    		// is queued or downloading.
    		if (item != null && item.isRemote() && !cacheService.isStored(getCurrentFile())) {
				if (canDownload) {
					if (canStartDownload(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				
		    	// Offer streaming unless the file is already streaming, downloading, downloaded, playing or paused.
				boolean canPlay = cacheService != null;
				if (canPlay) {
					CacheItem.CacheState status = cacheService.getStatus(getCurrentFile());
					canPlay = 
							status != CacheItem.CacheState.STREAMING && 
							status != CacheItem.CacheState.DOWNLOADING && 
							status != CacheItem.CacheState.DOWNLOADED &&
							status != CacheItem.CacheState.PLAYING &&
							status != CacheItem.CacheState.PAUSED;
				}
				if (canPlay)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
		    	// Pause and stop depend on isPlayingCurrent, which is false when audioService is
		    	// null, so the audioService calls after && are reached only with a bound service.
		    	if (isPlayingCurrent() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    		}
    		else {
		    	// This branch is for stored or local episodes. Play is offered unless the service
		    	// is actively playing this very track.
		    	if (audioService == null || !isPlayingCurrent() || !audioService.isPlaying())
		        	addMenuItem(menu, 15, R.string.audio_context_menu_play);
		    	if (isPlayingCurrent() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    		}
	    	// Rewind is offered once the seek bar has moved past 0. Delete is offered whenever the
	    	// uri is stored, in either branch.
	    	if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (cacheService.isStored(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds an item only when its id is absent, so building the same menu twice never duplicates an
	 * entry.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int resourceId) {
		MenuItem item = menu.findItem(menuItemId);
		if (item == null)
			menu.add(Menu.NONE, menuItemId, Menu.NONE, resourceId);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The playlist may already be set by onNewIntent or by the audio connection; otherwise it
		// comes from the shared manager.
		if (playlist == null)
			playlist = Podcast33027_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			// Prefers the restored or previously shown index and falls back to the launching
			// intent's TRACK_INDEX.
			if (trackIndex != -1)
				showTrack(trackIndex);
			else {
				Intent intent =  getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
		    		if (track != -1)
		    			showTrack(track);
				}
			}
		}
		// Read on every start, so a preference change made in the preferences screen takes effect
		// when the user returns.
		playbackSource = com.mivorio.dev5592.app509392.PodcastPreferences.getPlayMode(this);
		if (!audioConnected && !audioBindRequested) {
			audioBindRequested = true;
			// Binds with a START action and player type 2. BIND_AUTO_CREATE creates the service if
			// needed, and onServiceConnected continues the setup.
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running on its own after
			// onStop unbinds. BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		}
		else
		if (cacheServiceConnected) {
			if (cacheService != null) {
				// When already connected, only the two cache files are selected and loaded again;
				// the LOADED broadcast later refreshes the menus.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadCache("Podcast33027_cache.dat");
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			// Local broadcasts reach only receivers in this process registered with this
			// LocalBroadcastManager.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
				broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}
		// Refreshes the seek bar from the service or the saved progress, in case the service is
		// already connected.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the flashing time display so the timer does not keep running while the screen is
		// hidden.
		if (blinkTimer != null)
			blinkTimer.stop();
		// Asks the cache service to persist its state before the binding is released; cacheService
		// may be null here.
		AudioCacheService.requestSaveCache(this, cacheService);
		// The services and receivers are released only when they are set, and the fields are reset
		// so that the next onStart binds and registers again.
		if (audioConnected) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceConnected) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		
		// Dropping these views makes the next showStatusMessage, showStatus and getSeekBar calls
		// find them again.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replacing the stored intent lets a later onStart read this intent's TRACK_INDEX
			// instead of the old one.
			setIntent(intent);
			Playlist pl = Podcast33027_PlaylistManager.getCurrentPlaylist();
			// Keeps the current playlist when the manager has none.
			if (pl != null)
				playlist = pl;
			// This local value shadows the field. showTrack assigns the field only after a
			// successful item lookup.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    		if (trackIndex != -1)
    			showTrack(trackIndex);
		}
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this value back to restore the shown episode after recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast33027_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    	// A white swatch is ignored for backgrounds; other colors fill the controls strip and the
    	// episode header, and the text color is applied in both cases.
    	if (backgroundColor != Color.WHITE) {
    		toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
    		LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
    		if (episodeHeader != null)
    			episodeHeader.setBackgroundColor(toolbarColor);
    	}
    	applyColor(textColor);
	}
	
	// A color of -1 means the tint is taken from the toolbar theme.
	private void applyColor(int color) {
		if (color == Color.WHITE) {
			// When the theme attribute resolves to 0, tintColor keeps its earlier value. Otherwise
			// the tint is a contrast color to the toolbar theme color.
			int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, resourceId));
			}
		}
		else
			tintColor = color;
		// The same tint goes onto both button images (SRC_IN recolors their opaque pixels) and
		// onto the time, status, track and date texts.
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
	
	/**
	 * A tap on play plays the shown track from the preferred source and logs one play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
    	@Override
        public final void onClick(View v) {
    		playEpisode(playbackSource);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast33027");
    	}
    }

	final class PauseClickListener implements View.OnClickListener {
    	@Override
        public final void onClick(View v) {
			pausePlayback();
    	}
    }
    
	/**
	 * Single instances, so updateControls can switch the buttons area between the play and pause
	 * actions by swapping listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				// The controls are reset unless the broadcast is for player type 2, a playlist
				// exists, and the playlist's current index is the shown track with an item
				// matching the broadcast item. Broadcasts about other tracks therefore leave this
				// screen idle.
				if (playerType != 2 || playlist == null || (item == null || 
						(playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())))) {
					resetProgress();
		    		updateControls(false);
					stopBlinking();
				}
				else {
					// The STATE extra must be the name of a PlaybackState constant; valueOf throws
					// for any other text.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				    updateControls(playbackState == AudioService.PlaybackState.Playing);
				    
					if (playbackState == AudioService.PlaybackState.Playing) {
				    	updateSeekBar();
				    	stopBlinking();
						// While playing, the cache status wins (for example STREAMING or
						// DOWNLOADED) unless it is NONE, in which case PLAYING is shown.
						CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
						if (cacheService != null) {
							String currentFile = getCurrentFile();
							status = cacheService.getStatus(currentFile);
							if (status == CacheItem.CacheState.NONE)
								status = CacheItem.CacheState.PLAYING;
						}
						showStatus(status);
					}
					else
					if (playbackState == AudioService.PlaybackState.Paused) {
						// Paused shows a fixed PAUSED label and starts flashing the current time.
						startBlinking();
						final CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
						showStatus(status);
					}
					else
					if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
				    	stopBlinking();
						CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
						if (cacheService != null) {
							String currentFile = getCurrentFile();
							status = cacheService.getStatus(currentFile);
							if (status == CacheItem.CacheState.NONE)
								status = CacheItem.CacheState.STOPPED;
						}
						showStatus(status);
					}
					else
					if (playbackState == AudioService.PlaybackState.Preparing) {
				    	stopBlinking();
						if (playlist != null) {
			        		AudioItem currentItem = playlist.getItem(trackIndex);
			        		if (currentItem != null) {
			        			if (currentItem.isRemote()) {
			        				boolean cached = cacheService != null && cacheService.isStored(currentItem.uri);
			        				if (!cached)
										showStatusMessage(getString(R.string.buffering));
			        			}
			        		}
						}
					}
					
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
			}
			else
			if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				// Updates come for any file, and only those for the shown uri move the seek bar.
				// The position is also stored in the cache service so the episode resumes there
				// later.
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					if (cacheService != null)
						cacheService.setProgress(filename, seekPosition);
				}	
			}
			else
			if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else
			if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only when the service plays this playlist
				// and the index differs from the one shown.
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast33027_Episode.this.trackIndex && isPlaylistActive())
					showTrack(trackIndex);
			}
			else
			if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				// Download broadcasts are matched by uri, so downloads of other episodes leave
				// this screen alone.
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
					if (total > 0) {
						showStatusMessage(TimeFormatter.formatProgress(c, progress, total, c.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts are scaled with the same conversion so they fit the
						// ProgressBar's int range, and the bar hides once the progress reaches the
						// total.
						int p = TimeFormatter.toProgressUnits(progress);
						int t = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(t);
							downloadProgress.setProgress(p);
							downloadProgress.setVisibility(p < t ? View.VISIBLE : View.GONE);
						}
					}
					else {
						// With an unknown total, only the downloaded byte count is shown.
						showStatusMessage(TimeFormatter.formatBytes(c, progress, c.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					showStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						showStatusMessage(c.getString(R.string.error_message, message));
					else
						showStatus(CacheItem.CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				// Menus are refreshed only when one of the two cache files selected in onStart or
				// cacheConnection finishes loading.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast33027_cache.dat")))
					updateMenuItems();
			}
			else
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					updateMenuItems();
				}									
			}
			else
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					// A finished download and an already cached file are treated alike. When the
					// service is playing this track, its position is stored with the DOWNLOADED
					// status so playback resumes from the same spot; otherwise only the status is
					// stored.
					CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
					showStatus(status);
					String file = from;
					if (cacheService != null && playlist != null) {
						int pos = -1;
						if (isPlayingCurrent())
							pos = audioService.getPosition();
						if (pos != -1) {
							cacheService.setProgressWithStatus(file, pos, status);
						}
						else
							cacheService.setStatus(file, status);
					}									
				}									
			}
			else
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					// The "deleted" message stays for 4500 ms. After that the status is
					// recomputed: playing, paused, or the cache status when the audio service is
					// idle or not bound.
					showStatusMessage(c.getString(R.string.status_deleted));
					if (handler != null)
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										showStatus(CacheItem.CacheState.PLAYING);
									else
									if (audioService.isPaused()) 
										showStatus(CacheItem.CacheState.PAUSED);
									else
									if (cacheService != null)
										showStatus(cacheService.getStatus(getCurrentFile()));
								}
								else
								if (cacheService != null)
									showStatus(cacheService.getStatus(getCurrentFile()));
								updateMenuItems();
							}
						}, 4500);
					Toast.makeText(Podcast33027_Episode.this, c.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}									
			}
			else
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					showStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}									
			}
			else
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						showStatusMessage(c.getString(R.string.error_message, message));
					else
						showStatus(CacheItem.CacheState.ERROR);
					updateMenuItems();
				}									
			}
			else
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	 			// Status changes name the file in the FILE extra, not FROM_URI. The STATUS value
	 			// must be a CacheState constant name.
	 			String from = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
			    if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
	    			String statusString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
	    			if (statusString != null) {
	    				CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
	    				showStatus(status);
	    				updateMenuItems();
	    			}
			    }
			}
		}
	}

	/**
	 * Prefers the cache service's status and uses the given fallback only when the cache reports
	 * NONE or is not bound. Example: fallback PLAYING with cache DOWNLOADED gives DOWNLOADED; with
	 * cache NONE it gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String currentFile, CacheItem.CacheState status) {
		CacheItem.CacheState result = cacheService != null ? cacheService.getStatus(currentFile) : CacheItem.CacheState.NONE;
		if (result == CacheItem.CacheState.NONE)
			result = status;
		return result;
	}
	
	/**
	 * Looks the view up on first use and keeps it for later calls.
	 */
	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	
    private ServiceConnection audioConnection = new ServiceConnection() {

    	@Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
    		// Called once the connection with the service has been established.
    		audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
    		// When the binder's reference no longer yields a service, the connection is left
    		// unmarked and nothing else is set up.
    		if (audioService == null)
    			return;
    		audioConnected = true;
    		updateSeekBar();
    		if (playlist != null) {
    			Playlist svcPlayList = audioService.getPlaylist();
    			if (svcPlayList != null && svcPlayList.size() != 0) {
    		    	// For the same playlist, the service's instance is adopted so both sides share
    		    	// one current index and state.
    		    	if (playlist.isSamePlaylist(svcPlayList)) {
    		    		playlist = svcPlayList;
    		    	}
    		    	else {
    		    		if (svcPlayList.state == AudioService.PlaybackState.Preparing || svcPlayList.state == AudioService.PlaybackState.Playing || svcPlayList.state == AudioService.PlaybackState.Paused) {	// Currently playing or buffering.
    		    		}
    		    		else {
    		    			// For a different playlist, the service gets this one only when the
    		    			// service is idle, so playback of another list is never interrupted.
    		    			audioService.setPlaylist(playlist);
    		    			audioService.playerType = 2;
    		    		}
    		    	}
    	    	}
    	    	else {
        			// A service with no playlist or an empty one simply takes this screen's
        			// playlist.
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
    	    	}
    			supportInvalidateOptionsMenu();
    	    	// Restarts flashing when the service is paused on exactly this episode, since the
    	    	// paused broadcast may have been missed while unbound.
    	    	if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
    	    		if (audioService.state == AudioService.PlaybackState.Paused) {
    	    			AudioItem item = playlist.getCurrentItem();
    	    			if (item != null && item.isSameAs(audioService.getCurrentItem()))
    	    				startBlinking();
    	    		}
    	    	}
    		}
    		else {
				// With no playlist of its own, the screen adopts the service's list when its
				// player type is 2 and it was created for this activity class (full name or name
				// fragment), then shows the service's current track.
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() > 0 && audioService.getPlayerType() == 2) {
					String activityClassName = Podcast33027_Episode.this.getClass().getName();
					if (activityClassName.equals(pl.activityClassName) ||
						activityClassName.contains(pl.classNameFragment)) {
						playlist = pl;
						showTrack(playlist.getCurrentIndex());
					}
				}
    		}
        }

    	@Override
        public final void onServiceDisconnected(ComponentName name) {
            // After a service crash the fields are cleared; the binding remains and may reconnect.
            audioConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

    	@Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
    		// Called once the connection with the service has been established.
    		cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;
    		if (cacheService != null) {
    			// The same two cache files are selected as in onStart, so status and progress
    			// lookups see this podcast's entries.
    			cacheService.selectFile("audio_cache.dat");
    			cacheService.loadCache("Podcast33027_cache.dat");
    	    	if (playlist != null) {
    	    		AudioItem item = playlist.getItem(trackIndex);
    	    		if (item != null) {
						updateCacheStatus(item.uri);
						// Saved progress is restored only when the service is not playing this
						// track; otherwise updateSeekBar shows the live position.
						boolean active = isPlaylistActive() && audioService.trackIndex == trackIndex;
						if (!active)
							restoreProgress(item.uri);
    	    		}
	    	    	updateMenuItems();
    	    	}
    		}
        }

    	@Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    private Runnable blinkTimerTask = new Runnable() {
    	@Override
		public void run() {
        	// Each run flips the time text between visible and invisible. stopBlinking makes it
        	// visible again so it never stays hidden.
        	if (currentTimeText != null) {
        		if (blinkVisible)
        			currentTimeText.setVisibility(View.VISIBLE);
            	else
               		currentTimeText.setVisibility(View.INVISIBLE);
        		blinkVisible = !blinkVisible;
            }
    	}
    };

    /**
     * Drives blinkTimerTask between startBlinking and stopBlinking; onStop also stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkTimerTask);

    private Runnable progressUpdater = new Runnable() {
    	@Override
		public void run() {
    		// Reschedules itself every 1000 ms only while the service is playing, so pausing or a
    		// null seekBar after onStop ends the loop. The position is shown only for the current
    		// track of this playlist.
    		if (seekBar != null) {
    			if (audioService != null) 
    				if (audioService.isPlaying() || audioService.isPaused()) {
    				boolean active = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    				boolean isCurrentTrack = active && audioService.trackIndex == trackIndex;
    		    	if (isCurrentTrack) {
    					final int seekPosition = audioService.getPosition();
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.format(seekPosition));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
    		    	}
	    			if (audioService.isPlaying())
	    				seekBar.postDelayed(progressUpdater, 1000);
    			}
    		}
    	
        }
    };
    
    /**
     * Shows free text in the status line, as opposed to showStatus, which shows a CacheState
     * label.
     */
    private void showStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(message);
		}
    }
    
    /**
     * Shows the cache status as it is, including NONE, with no fallback.
     */
    private void updateCacheStatus(String currentFile) {
    	if (cacheService != null) {
    		CacheItem.CacheState status = cacheService.getStatus(currentFile);
    		showStatus(status);
    	}
    }
    
    private void updateMenuItems() {
    	if (cacheService != null && playlist != null) {
    		boolean menuChanged = false;
    		final String fileName = getCurrentFile();
    		AudioItem item = playlist.getItem(trackIndex);
    		boolean streamAllowed = item != null && item.isRemote();
    		// defined means a remote episode that is not stored yet. Here cancel shows only for
    		// DOWNLOADING, while onPrepareOptionsMenu and the context menu also count QUEUED.
    		boolean defined = streamAllowed && !cacheService.isStored(fileName); 
    		if (downloadItem != null) {
	    		final boolean visible = defined && canStartDownload(fileName);
	    		// Visibility is compared first so the menu is invalidated only when something
	    		// actually changed.
	    		if (downloadItem.isVisible() != visible) {
	    			downloadItem.setVisible(visible);
	    			menuChanged =true;
	    		}
    		}
    		if (cancelDownloadItem != null) {
    			final boolean visible = defined && isDownloading(fileName);
	    		if (cancelDownloadItem.isVisible() != visible) {
	    			cancelDownloadItem.setVisible(visible);
	    			menuChanged =true;
	    		}
    		}
    		if (deleteItem != null) {
    			final boolean visible = streamAllowed && cacheService.isStored(getCurrentFile());
    			if (deleteItem.isVisible() != visible) {
	    			deleteItem.setVisible(visible);
	    			menuChanged =true;
	    		}
    		}
	    	if (menuChanged)
	    		supportInvalidateOptionsMenu();
    	}
    	else {
    		boolean menuChanged = false;
    		if (downloadItem != null && downloadItem.isVisible()) {
    			downloadItem.setVisible(false);
    			menuChanged = true;
    		}
    		if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
    			cancelDownloadItem.setVisible(false);
    			menuChanged = true;
    		}
    		if (deleteItem != null && deleteItem.isVisible()) {
    			deleteItem.setVisible(false);
    			menuChanged = true;
    		}
	    	if (menuChanged)
	    		supportInvalidateOptionsMenu();
    	}
    }
    
    private void updateGotoTrackItem() {
    	if (gotoTrackItem != null) {
    		boolean oldVisibility = gotoTrackItem.isVisible();
    		// Visible only when the service plays this playlist and the playlist's current track
    		// is not the shown one.
    		boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
    		if (oldVisibility != newVisibility) {
    			gotoTrackItem.setVisible(newVisibility);
    			supportInvalidateOptionsMenu();
    		}
    	}
    }
    
	/**
	 * True only when both the service and the playlist exist and the service's playlist is the
	 * same one.
	 */
	private boolean isPlaylistActive() {
    	if (audioService != null && playlist != null)
    		return playlist.isSamePlaylist(audioService.getPlaylist());
    	return false;
	}

	private boolean isCurrentTrack() {
		// Compares against the playlist's own current index, not the service's trackIndex that
		// isPlayingCurrent uses.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isCurrentFile(String filename) {
		// Null or empty names never match, so broadcasts without a file are ignored.
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
	}
	
	/**
	 * Returns an empty string when there is no playlist or item, which the uri checks in this
	 * class never treat as a match.
	 */
	private String getCurrentFile() {
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null)
    			return item.uri;
    	}
    	return "";
	}
	
    private void showTrack(int trackIndex) {
    	if (playlist == null)
    		return;
    	AudioItem item = playlist.getItem(trackIndex);
    	// An index with no item leaves the screen and trackIndex as they were.
    	if (item == null)
    		return;
    	this.trackIndex = trackIndex;
		String currentTitle = item.title;
		String currentText = item.description;
		String currentDate = "";
		if (item.date != null && item.date.length() > 0) {
			// A parseable date becomes a short relative span to now, such as "3 days ago" in
			// abbreviated form. An unparseable one is shown as raw text.
			Date d = DateParser.parse(item.date);
			Date now = new Date();
			if (d != null)
				currentDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				currentDate = item.date;
		}
		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(currentTitle);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// Positions are shown 1-based: index 0 in a 12-item playlist reads "1 of 12".
			String trackPos = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackPos);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (currentDate != null && currentDate.length() > 0) {
			if (textView != null) {
				textView.setText(currentDate);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null) {
			// A missing description is replaced by a placeholder string.
			if (currentText == null)
				currentText = getString(R.string.no_description);
			textView.setText(currentText);
		}

		TextView heading = (TextView) findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		TextView artist = (TextView) findViewById(R.id.artist_text);
		String artistText = "";
		if (artistText.length() > 0) {
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (artist != null) {
				artist.setText(artistText);
				artist.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (artist != null) {
				artist.setVisibility(View.GONE);
			}
		}
		updateCacheStatus(item.uri);
		CacheItem.CacheState state = getCacheState(item.uri);
		// Download progress stays visible only while this episode is downloading.
		if (state != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();
		// The seek bar max is duration*1000, in the same units as the positions from the service
		// and cache. Example: duration 90 gives max 90000 and a total time from formatSeconds(90).
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		// The saved progress is applied first; syncWithService may then replace it with the live
		// position when the service is on this track.
		restoreProgress(item.uri);
		updateGotoTrackItem();
		updateMenuItems();
		syncWithService();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", currentTitle);
    }

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private boolean isDownloading(String fileName) {
		if (cacheService == null)
			return false;
		CacheItem.CacheState status = cacheService.getStatus(fileName);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (cacheService == null)
			return false;
		CacheItem.CacheState status = cacheService.getStatus(fileName);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean canStartDownload(String fileName) {
		if (cacheService == null)
			return false;
		CacheItem.CacheState status = cacheService.getStatus(fileName);
		return status != CacheItem.CacheState.QUEUED && 
				status != CacheItem.CacheState.DOWNLOADING && 
				status != CacheItem.CacheState.DOWNLOADED && 
				status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Invalid indexes or a missing playlist do nothing. The service gets this playlist before the
	 * play intent, so TRACK_INDEX refers to the right list.
	 */
	private void playEpisode(PlayerType playbackSource) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		// Downloaded or local files play at once from the seek bar position, and that position is
		// also stored in the cache.
		if (item.isDownloaded() || item.isLocalFile()) {
	    	Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    	intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
	    	intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
	    	int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
			if (cacheService != null)
				cacheService.setProgress(item.uri, seekPosition);
			showStatus(CacheItem.CacheState.PLAYING);
			startPlayback(intent);
		}
		else 
		if (item.isLiveStream() || !item.isRemote()) {
		}
		else {
			if (cacheService != null) {
				if (cacheService.isStored(item.uri)) {
			    	Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			    	intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
			    	intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			    	int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
					cacheService.setProgress(item.uri, seekPosition);
					// A stored file normally shows PLAYING, or STREAMING when the service is
					// streaming this same file.
					CacheItem.CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
					showStatus(status);
					startPlayback(intent);
				}
				else {
			    	// With the stream preference, playback starts over the network at once.
			    	if (playbackSource == PlayerType.STREAM) {
				    	Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				    	intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
				    	intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
				    	int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
						cacheService.setProgress(item.uri, seekPosition);
						// The label is STREAMING unless the service is already playing this file
						// locally.
						CacheItem.CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
						showStatus(status);
						startPlayback(intent);
			    	}
			    	else {
						// Other play modes download first, with autoplay on, once the status
						// allows a new download. The seek position is saved first and external
						// storage must be available.
						if (canStartDownload(item.uri)) {
							String fileName = item.uri;
							if (fileName != null && fileName.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									cacheService.setProgress(item.uri, getSeekPosition());
									if (!cacheService.startDownload(fileName, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
			    	}
				}
			}
			else
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	private void startPlayback(Intent intent) {
		// Starting the service keeps it running after this screen unbinds. Binding follows only
		// when no connection exists yet; otherwise the seek bar is refreshed right away.
		startService(intent);
    	if (!audioConnected) {
    		audioBindRequested = true;
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	else
    		updateSeekBar();
	}

	private CacheItem.CacheState getCacheState(String fileName) {
 		return cacheService != null ? cacheService.getStatus(fileName) : CacheItem.CacheState.NONE;  
	}

	private void showStatus(CacheItem.CacheState status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY clear the status line instead of showing a label.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	private void updateControls(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			// While playing, the whole buttons area pauses and only the pause button is visible;
			// otherwise it plays and only the play button is visible.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
    	if (playButton != null)
    		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	if (pauseButton != null)
    		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private int getSeekPosition() {
		// Returns 0 when no seek bar can be found.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void pausePlayback() {
		// Pausing is sent only when the service is on this playlist and track. The PAUSED status
		// is stored in the cache before the intent goes out.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			if (cacheService != null) {
				final String currentFile = getCurrentFile();
				cacheService.setStatus(currentFile, CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	private void syncWithService() {
		// Like a broadcast for another track, anything but the service on this track leaves the
		// controls idle.
		if (!isPlayingCurrent()) {
			updateControls(false);
			stopBlinking();
			return;
		}
    	// Reads the state directly from the service and applies it the way a STATE_CHANGED
    	// broadcast would, so a newly shown track matches playback at once.
    	updateControls(audioService.isPlaying());
      	AudioService.PlaybackState playbackState = audioService.getState();
    	if (playbackState == AudioService.PlaybackState.Playing) {
    		updateSeekBar();
			stopBlinking();
			CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
			showStatus(resolveCacheState(getCurrentFile(), status));
    	}
    	else
	    if (playbackState == AudioService.PlaybackState.Paused) {
			startBlinking();
			final CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
			showStatus(status);
    	}
		else
		if (playbackState == AudioService.PlaybackState.Stopped) {
			resetProgress();
	    	stopBlinking();
			CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
			showStatus(resolveCacheState(getCurrentFile(), status));
		}
		else
		if (playbackState == AudioService.PlaybackState.Preparing) {
	    	stopBlinking();
			if (playlist != null) {
        		AudioItem currentItem = playlist.getItem(trackIndex);
        		if (currentItem != null) {
        			if (currentItem.isRemote()) {
        				boolean cached = cacheService != null && cacheService.isStored(currentItem.uri);
        				if (!cached)
    						showStatusMessage(getString(R.string.buffering));
        			}
        		}
			}
		}
	}
	
	private void updateSeekBar() {
		// Unlike getSeekBar, this always looks the view up again, so it works after onStop has
		// cleared the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean active = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = active && audioService.trackIndex == trackIndex;
			// A prepared service on this track supplies the max, position and total time. Any
			// other case shows the progress saved in the cache, or 0.
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
		    	int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
		    	int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
				// Starts the one-second progress loop only while actually playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				AudioItem currentItem = null;
				if (playlist != null)
					currentItem = playlist.getItem(trackIndex);
				if (cacheService != null && currentItem != null) {
					int seekPosition = cacheService.getProgress(currentItem.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act here. The service seeks only when it is on this track,
					// while the time label and the saved cache progress follow the drag in every
					// case.
					if (fromUser && audioService != null) {
						boolean active = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = active && audioService.trackIndex == trackIndex;
						if (isCurrentTrack)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
						if (cacheService != null)
							cacheService.setProgress(getCurrentFile(), progress);
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The pause button shows only when the service is playing this track.
			boolean showStop = audioService.isPlaying() && isCurrentTrack;
			updateControls(showStop);
		}
	}

	private SeekBar getSeekBar() {
		// Looks the view up lazily after onStop or before the first updateSeekBar.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Puts both the bar and the label back to the start.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	private void startBlinking() {
    	if (blinkTimer != null)
    		blinkTimer.start();
	}

	private void stopBlinking() {
    	// Stops the timer only when the time view is known, and leaves the text visible.
    	if (blinkTimer != null && currentTimeText != null) {
    		blinkTimer.stop();
       		currentTimeText.setVisibility(View.VISIBLE);
    	}
	}

	private void restoreProgress(String fileName) {
		// Without a bound cache service the seek bar is left unchanged.
		if (cacheService == null)
			return;
		int progress = cacheService.getProgress(fileName);
		// A saved progress of 0 or less shows the start of the track.
		if (getSeekBar() != null) {
			seekBar.setProgress(progress > 0 ? progress : 0);
			setCurrentTime(progress > 0 ? TimeFormatter.format(progress) : "0:00");
		}
	}

	private boolean isPlayingCurrent() {
		// True only when the service is bound, plays this playlist, and its own trackIndex equals
		// the shown index.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent candidates come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same layout that onCreate used.
        LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdLoader.loadBanner(this, bannerAdLayout);
    }
	
}
