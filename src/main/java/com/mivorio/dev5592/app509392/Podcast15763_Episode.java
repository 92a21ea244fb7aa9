/*
 * Shows one episode of a podcast playlist and controls its playback through a bound audio service
 * and an audio cache service. onStart picks the playlist and track, binds both services and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds and unregisters
 * them. The two service connections match the screen's playlist against the player's. The
 * receivers turn state, position, download and cache broadcasts into button, seek bar, status text
 * and menu updates, and they act only when the broadcast concerns the shown track. Play, pause,
 * download, delete, rewind and stop come from buttons, the options menu and a context menu. They
 * reach the services by direct calls while bound, or by service intents otherwise.
 */
package com.mivorio.dev5592.app509392;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

/**
 * A track's position lives in two places: the player's live position while it is on the shown
 * track, and the cache service's saved progress otherwise. The seek bar shows whichever applies,
 * in milliseconds.
 */
public class Podcast15763_Episode extends MivorioActivity 
{
	/**
	 * Added to the player receiver's filter in onStart and matched in AudioServiceReceiver, so
	 * both places must use this same constant.
	 */
	private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Stays null until onStart, onNewIntent or the player connection supplies a list, and almost
	 * every method returns early or hides controls while it is null.
	 */
	private Playlist playlist = null;
	int podcastId = -1;
	/**
	 * Index of the shown track in playlist, or -1 when no track is shown. It is saved under
	 * "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = true;
	/**
	 * Reloaded from preferences on every onStart. playItem uses it to decide whether a remote
	 * track that is not cached streams right away or is downloaded first.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Flipped by each blinker tick. The next tick shows the current time when this is true and
	 * hides it when false.
	 */
	private boolean timeBlinkOn;
	/**
	 * The two "requested" flags are set before bindService so that a second onStart does not bind
	 * again while a connection is pending. The "bound" flags are set only once the connection
	 * arrives, and onStop clears both kinds.
	 */
	private boolean playerBindRequested;
	private boolean cacheBindRequested;
	private boolean serviceBound;
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Static, so one instance is shared by every instance of this screen.
	 */
	private static ParentChecker parentHelper = new ParentChecker();
	/**
	 * Static gate for the download, cancel and delete entries in both menus.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Posts the delayed status restore that follows a DELETED cache broadcast.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Accent used for the controls until applyToolbarColor replaces it.
	 */
	private int accentColor = -536870913;

	/**
	 * These stay null until onCreateOptionsMenu runs, so every method that toggles them checks for
	 * null first.
	 */
	private MenuItem gotoItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar; 
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Looked up lazily on first use, like the time and status views.
	 */
	private ProgressBar downloadProgress;
	private TextView statusView;
	private BlinkTimer blinker;
	/**
	 * One instance each, so updatePlayPauseButtons can point the buttons container at whichever
	 * action matches the playback state.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	public Podcast15763_Episode() 
	{
		// Built here because the Runnable reads this instance's fields. Each tick alternates the
		// current-time view, so a paused position blinks. Starting with timeBlinkOn false, the
		// first tick hides the text and the second shows it again.
		blinker = new BlinkTimer(new Runnable() {
			
			@Override
			public void run() 
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility((timeBlinkOn)? android.view.View.VISIBLE : android.view.View.INVISIBLE);
					timeBlinkOn = !timeBlinkOn;
				}
			}});
	}
	
	/**
	 * Runs when the player service connects. It adopts or hands over a playlist depending on what
	 * the player already holds, then restores blinking for a paused shown track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
            // The binder carries a reference to the service. If that yields null, nothing is
            // marked bound and the screen keeps working unbound.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) return;
            serviceBound = true;

    		// Needs audioService set, which is why it runs only after the assignment above.
    		setupSeekBar();
            if (playlist != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // An empty player receives this screen's list, with the same player type 2 that
                // the PLAY intents carry.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // The same list is swapped for the service's own instance, so current
                        // index and state reads reflect the player.
                        playlist = serviceList;
                    }
                    else
                    {
                        // A different list replaces the player's only when the player is not
                        // preparing, playing or paused. Connecting therefore never cuts off audio
                        // that is already running.
                        switch(serviceList.state)
                        {
                        case Preparing:
                        case Playing:
                        case Paused:
                            break;
                        default:
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Recomputes the goto-current-track item now that the service and playlist are
                // known.
                supportInvalidateOptionsMenu();

                if (audioService != null)
                {
                    // Blinking resumes only when the playlist's current index is the shown track,
                    // the player is paused and its item matches that entry.
                    if (playlist.getCurrentIndex() == trackIndex)
                    {
                    	if (audioService.state == AudioService.PlaybackState.Paused)
                    	{
	                        AudioItem currentItem = playlist.getCurrentItem();
	                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
	                        {
	                        	startBlinking();
	                        }
                    	}
                    }
                }
            }
            else
            {
                // With no playlist of its own, the screen adopts the player's non-empty list only
                // when the player type is 2 and the list records this activity class, either by
                // exact name or by containing its name fragment. It then shows the player's
                // current track.
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0)
                {
                    int mode = audioService.getPlayerType();
                    if (mode == 2)
                    {
                        String className = Podcast15763_Episode.this.getClass().getName();
                        if (className.equals(serviceList.activityClassName) || className.contains(serviceList.classNameFragment))
                        {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// Nulling the reference makes every bound-only path fall back to intents or hide its
			// controls.
			serviceBound = false;	
			audioService = null;
		}
	};

	/**
	 * Runs when the cache service connects. It loads this podcast's cache files, then refreshes
	 * status, saved progress and menu items for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // Marked bound before the null check, so onStop still unbinds even if the reference
            // came back empty.
            cacheBound = true;
            if (cacheService == null) return;

            // The same select-then-load pair runs in onStart when the service is already bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Podcast15763_cache.dat");
            if (playlist != null)
            {
            	AudioItem item = playlist.getItem(trackIndex);
            	if (item != null)
            	{
            		updateCacheStatus(item.uri);
            		// The player keeps its own position for the track it is playing
            		boolean playingItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
            		// Saved progress is applied only when the player is not on this track.
            		// Otherwise the live position from setupSeekBar would be overwritten.
            		if (!playingItem) restoreProgress(item.uri);
            	}
            	
            	updateMenuItems();
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			cacheBound = false;	
			cacheService = null;
		}
	};

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources r = getResources();
		// Candidate parent screens come from a string array resource.
		return r.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{	
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
	public void onBackPressed()
	{
		// Finishes this screen before handing the back press to the superclass.
		finish();
		super.onBackPressed();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Each later step needs the layout and toolbar set up by the superclass.
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15763_activity_title);
        
        // If there is a View-"Stub" in this View, this should inflate it 
        {
            // The controls stub, if the layout has one, is replaced by the episode controls
            // layout. Using NO_ID lets the inflated root keep the id it has in its own layout. If
            // inflation gives no view, the stub is hidden.
            ViewStub toInflate = (ViewStub) findViewById(R.id.music_controls);
            if(toInflate != null) 
            {
                toInflate.setLayoutResource(R.layout.episode_controls);
                toInflate.setInflatedId(android.view.View.NO_ID);
                View inflatedTree = toInflate.inflate();
                if (inflatedTree == null)
                {
                    toInflate.setVisibility(android.view.View.GONE);
                }
            }
        }
        
        // Each control is registered for a context menu, so a long press opens the play/download
        // menu built in onCreateContextMenu.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) 
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) 
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // Resolved once per instance. It names the podcast in the Show Track analytics event.
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15763");

        if (savedInstanceState != null) 
        {
            // When the playlist is not loaded yet, the restored index is not shown here. onStart
            // shows it once the playlist arrives.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) showTrack(trackIndex);
        }
        if (playlist != null)
        {
            // With a playlist but no track, the start intent's TRACK_INDEX is shown against the
            // playlist manager's current list.
            if (trackIndex == -1)
            {
                Intent startIntent = getIntent();
                if(startIntent != null)
                {
                    int index = startIntent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast15763_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 makes the accent come from the toolbar theme attribute.
		applyToolbarColor(-1);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References are kept so that onPrepareOptionsMenu, updateGotoItem and updateMenuItems can
        // toggle visibility later without another lookup.
        gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
        
        if (!shareEnabled)
        	menu.removeItem(R.id.share);
        else
        {
        	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) 
	    	{
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) 
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
	    	}
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * The goto item appears only when the player holds this playlist, has a current track, and
     * that track is not the shown one. For example, with track 2 playing and track 5 shown, it is
     * visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	if (gotoItem != null)
    	{
	    	if (playlist != null && audioService != null)
	    	{
	    		boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int currentIndex = playlist.getCurrentIndex();
	    		gotoItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
	    	}
	    	else
    	    	gotoItem.setVisible(false);
    	}
    	
		// Download shows for a remote, unstored file whose status allows a download. Cancel shows
		// for a remote, unstored file that is queued or downloading. Delete shows for a remote
		// file that is already stored.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String currentFName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null && item.isRemote() && !cacheService.isStored(currentFName));
			if (downloadItem != null) downloadItem.setVisible(canDownload && canDownload(currentFName));
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFName));
			if (deleteItem != null) deleteItem.setVisible(item != null && item.isRemote() && cacheService.isStored(currentFName));
		}
		else
		{
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Builds the long-press menu from local ids 11 to 19, which onContextItemSelected maps back to
     * actions. Nothing is added unless both the cache service and the playlist are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
	    super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
	
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
	    if (cacheService != null && playlist != null)
	    {
			AudioItem item = playlist.getItem(trackIndex);
	    	// Remote files that are not stored can offer download, cancel, stream and, when the
	    	// player is on this track, pause and stop.
	    	if (item != null && item.isRemote() && !cacheService.isStored(getCurrentFile()))
	    	{
	    		if (downloadsEnabled && canDownload(getCurrentFile()))
	    		{
		    		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
		    		addMenuItem(menu, 12, R.string.audio_context_menu_download);
	    		}
	    		if (isQueuedOrDownloading(getCurrentFile()))
	    			addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	    		if (canPlay(getCurrentFile()))
	    			addMenuItem(menu, 14, R.string.audio_context_menu_stream);
	    		if (isCurrentTrackPlaying() && audioService.isPlaying())
	    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
	    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	    	}
	    	else
    		{
	    		// With no player bound, isCurrentTrackPlaying() is false, so the condition
	    		// short-circuits before audioService is dereferenced and Play is offered.
	    		if (audioService == null)
	    		{
	    			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
    	    			addMenuItem(menu, 15, R.string.audio_context_menu_play);
	    		}
	    		else
	    		{
	    			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
    	    			addMenuItem(menu, 15, R.string.audio_context_menu_play);
	    			if (isCurrentTrackPlaying() && audioService.isPlaying())
	    				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
	    				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	    		}
    		}
    		// Rewind is offered only when the seek bar has moved past zero. Delete is offered only
    		// when the file is stored. Both apply to either branch above.
    		if (seekBar != null && seekBar.getProgress() > 0)
    			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    		if (cacheService.isStored(getCurrentFile()))
    			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	    }
    }

    /**
     * Handles the ids added in onCreateContextMenu. Only play-type actions, ids 11, 14 and 15,
     * fall through to the analytics event. The rest return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	Intent intent;
    	boolean handled = false;
    	switch(item.getItemId())
    	{
    	case 11:
		{
    		if (playlist == null) return true;
        	
    		AudioItem audioItem = playlist.getItem(trackIndex);
    		if (audioItem == null) return true;
    		// A fresh request code keeps this pending intent distinct from earlier ones. The cache
    		// service can then start playback of this track once the download ends.
    		int requestCode = RequestCodes.next();
	    	PendingIntent autoPlay = Podcast15763.createPlayPendingIntent(this, playlist, 
	    			trackIndex, audioItem.title, 
	    			requestCode);
	    	if (cacheService != null)
	    		cacheService.downloadFile(getCurrentFile(), false, true, autoPlay);
	    	else
	    	{
	    		// When unbound, the same download-and-play request is sent as a service intent
	    		// with the URI, autoplay flag and pending intent as extras.
	    		intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
	    				getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
	    		intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
	    		intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoPlay);
	    		startService(intent);
	    	}
	    	handled = true;
	    	break;
		}
    	case 12:
			if (cacheService != null)
				cacheService.startDownload(getCurrentFile(), false);
			else
			{
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, 
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", 
					getCurrentFile());
				intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
    	case 13:
			// Cancelling needs the bound service, because no intent fallback exists for it.
			if (cacheService != null)
		    	cacheService.cancelDownload(getCurrentFile());
			return true;
    	case 14:
    		// Streams no matter which play mode is set, unlike id 15, which follows playerMode.
    		playItem(PlayerType.STREAM);
    		handled = true;
    		break;
    	case 15:
    		playItem(playerMode);
    		handled = true;
    		break;
    	case 16:
    		if (isCurrentTrackPlaying()) pausePlayback();
    		return true;
    	case 17:
    		// The stop intent is sent only when the player holds this playlist, so another
    		// podcast's playback is left alone.
    		if (isPlaylistActive())
    		{
	    		intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, 
	    				getApplicationContext(), AudioService.class);
	    		startService(intent);
    		}
    		return true;
    	case 18:
			if (isPlaylistActive())
			{
				// Rewinds the player and zeroes the saved progress of the playlist's current item.
				// The seek bar is reset only when that item is the shown track.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) cacheService.setProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
    	case 19:
			if (cacheService != null)
				cacheService.deleteFile(getCurrentFile());
			else
			{
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, 
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", 
					getCurrentFile());
				startService(intent);
			}
			return true;
    	}
    	// Only ids 11, 14 and 15 set handled, and each logs a Play event before reporting the item
    	// as consumed.
    	if (handled) 
		{
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast15763");
            return true;
    	}
    	return super.onContextItemSelected(item);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        Intent intent = null;
        switch (item.getItemId()) 
        {
        case R.id.share:
            // The shared text is "title (artist, album, date) uri". Only the parts present are
            // used, and the date is formatted as an abbreviated date when it parses. For example,
            // a title "Ep 1" with artist "A", no album and a parsable date gives "Ep 1 (A, <date>)
            // " followed by the URI.
            String songTitle = "";
            String title = getTitle().toString();
            
            if (playlist != null)
            {
	            AudioItem audioItem = playlist.getItem(trackIndex);
	            if (audioItem != null)
	            {
		            songTitle = audioItem.title;
		            String artist = audioItem.artist;
		            String album = audioItem.album;
		            String date = audioItem.date;
		            boolean hasArtist = (artist != null && artist.length() > 0);
		            boolean hasAlbum = (album != null && album.length() > 0);
		            boolean hasDate = (date != null && date.length() > 0);
		            if (hasArtist || hasAlbum || hasDate)
		            	songTitle += " (";
		            if (hasArtist)
		            {
		            	songTitle += artist;
		            	if (hasAlbum) songTitle += ", " + album;
		            	if (hasDate)
		            	{
		            		Date pubDate = DateParser.parse(date);
		            		if (pubDate != null)
		            			songTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), 
		            				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		            	}
		            }
		            else
		            {
		            	if (hasAlbum)
		            	{
		            		songTitle += album;
		            		if (hasDate)
		            		{
		            			Date pubDate = DateParser.parse(date);
		            			if (pubDate != null)
		            				songTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), 
		            						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		            		}
		            	}
		            	else if (hasDate)
		            	{
		            		Date pubDate = DateParser.parse(date);
		            		if (pubDate != null)
		            			songTitle += DateUtils.formatDateTime(this, pubDate.getTime(), 
		            					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		            	}
		            }
	            	if (hasArtist || hasAlbum || hasDate)
	            		songTitle += ")";
	            	songTitle += " " + audioItem.uri;
	            }
	            title = songTitle;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Wraps the built title in the listening_to format resource.
            String shareMsg = getString(R.string.listening_to, title);
            intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            break;
        case R.id.goto_current_track:
        {
        	// Jumps to the playlist's current track when there is one. Otherwise a toast explains
        	// that there is no current track, or that there is no playlist.
        	int resID = R.string.no_current_track;
        	if (playlist != null)
        	{
        		int index = playlist.getCurrentIndex();
        		if (index != -1)
        		{
        			showTrack(index);
        			return true;
        		}
        	}
        	else
        		resID = R.string.error_no_playlist;
        	Toast.makeText(this, resID, Toast.LENGTH_LONG).show();
        	return true;
        }
        case R.id.download:
			if (cacheService != null)
				cacheService.startDownload(getCurrentFile(), false);
	    	else
	    	{
	    		intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null,
	    			getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
	    		intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
	    		startService(intent);
	    	}
        	return true;
        case R.id.cancel_download:
			if (cacheService != null)
		    	cacheService.cancelDownload(getCurrentFile());
			return true;
        case R.id.delete:
			if (cacheService != null)
				cacheService.deleteFile(getCurrentFile());
			else
			{
	    		intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null,
	    			getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFile());
	    		startService(intent);
			}
			return true;
        case R.id.stop:
    		if (isPlaylistActive())
    		{
	    		intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, 
	    				getApplicationContext(), AudioService.class);
	    		startService(intent);
    		}
    		return true;
        case R.id.rewind:
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (cacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) cacheService.setProgress(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
        case R.id.preferences:
    		intent = new Intent(this, PodcastPreferences.class);
			break;
        default:
        	return super.onOptionsItemSelected(item);
        }
        // Only share and preferences reach this point with an intent. Every other case has
        // returned already.
        startActivity(intent);
        return true;
    }
    
    /**
     * Adds an entry only if its id is not there yet, so each action appears at most once even when
     * the superclass or earlier branches added it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resTitleID)
	{
		MenuItem existingItem = menu.findItem(id);
		if (existingItem != null) return;
		menu.add(0, id, 0, resTitleID);
	}
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();   
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }
    
    @Override
    public void onStop() 
    {   
        // Each step undoes part of onStart, so the next onStart binds and registers again from
        // scratch.
        super.onStop();
        if (blinker != null)
            blinker.stop();
        
        // Persists cache state, including progress written while this screen was shown.
        AudioCacheService.requestSaveCache(this, cacheService);
        
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			// Clearing the requested flags lets onStart issue a new bind.
			playerBindRequested = false;
			audioService = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null)
		{
			// Receivers are nulled after unregistering, because onStart registers only when the
			// field is null.
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// These views are looked up again on their next use by the lazy getters.
		statusView = null;
		seekBar = null;
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Reuses an existing playlist across restarts and otherwise takes the playlist manager's
        // current one.
        if (playlist == null)
            playlist = Podcast15763_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) 
        {
        	int index = -1;
	        // A track already shown or restored wins over the start intent's TRACK_INDEX.
	        if (trackIndex != -1)
	        {
	        	index = trackIndex;
	            showTrack(index);
	        }
	        else
	        {
	            Intent startIntent = getIntent();
	            if(startIntent != null)
	            {
	                index = startIntent.getIntExtra("TRACK_INDEX", -1);
	                if (index != -1)
		                showTrack(index);
	            }
	        }
        }

		playerMode = PodcastPreferences.getPlayMode(this);
        
		// The player is only bound, with player type 2, and never started here. Starting happens
		// when playback is requested, in startAndBindService.
		if (!serviceBound && !playerBindRequested)
		{
			playerBindRequested = true;
	        Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, 
	        		getApplicationContext(), AudioService.class);
	        serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
	        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
	        Intent cacheIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, 
	        		getApplicationContext(), AudioCacheService.class);
	        // The cache service is started before it is bound. As a started service it keeps
	        // running after onStop unbinds, and BIND_IMPORTANT raises its priority while bound.
	        startService(cacheIntent);
	        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// Already bound from an earlier start, so only the cache files are selected and loaded
			// again.
			cacheService.selectFile("audio_cache.dat");
	        cacheService.loadCache("Podcast15763_cache.dat");
		}

        // Each receiver is registered with the local broadcast manager, so only broadcasts sent
        // within this app's process reach it.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
        	intentFilter.addAction(ACTION_TRACK_CHANGED);
        	intentFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		audioReceiver = new AudioServiceReceiver();
    		if (audioReceiver != null)
    		{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
    		}
    	}

		if (downloadReceiver == null)
		{
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
    		intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
    		intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
    		intentFilter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		downloadReceiver = new FileDownloaderReceiver();
    		if (downloadReceiver != null)
    		{
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
    		}
		}
		
    	if (cacheReceiver == null)
    	{
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
    		intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
    		intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
    		intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
    		intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
    		intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
    		intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		cacheReceiver = new AudioCacheServiceReceiver();
    		if (cacheReceiver != null)
    		{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
    		}
    	}

		// Runs again once the player connects, because without audioService it only finds the bar.
		setupSeekBar();
    }
    
    @Override
	public void onNewIntent(Intent intent) 
	{
    	if (intent != null)
    	{
	 	    // Replacing the intent makes later getIntent reads, such as in onStart, see the new
	 	    // TRACK_INDEX.
	 	    setIntent(intent);
	 	  	Playlist currentList = Podcast15763_PlaylistManager.getCurrentPlaylist();
	 	  	// An existing playlist is kept when the manager has none.
	 	  	if (currentList != null) playlist = currentList;
	 	  	
	 	  	int index = intent.getIntExtra("TRACK_INDEX", -1);
	 	 	if (index != -1)
	 	 		showTrack(index); 
    	}
	 }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);	
	}

    @Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Retries the banner in the content ad slot when ads are ready later than onCreate.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
    private void setCurrentTimeText(String text)
    {
    	// These setters look their view up on first use and after onStop cleared it, and do
    	// nothing if the layout lacks it.
    	if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    	if (currentTimeView != null) currentTimeView.setText(text);
    }
    
    private void setTotalTimeText(String text)
    {
    	if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
    	if (totalTimeView != null) totalTimeView.setText(text);
    }
    
    private void setStatusMessage(String text)
    {
    	if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
    	if (statusView != null) statusView.setText(text);
    }

    /**
     * Exactly one of play and pause is visible. A click on the buttons container runs the action
     * of the visible button, so tapping the row pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
	{
    	if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    	if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
    	if (buttonsView != null) buttonsView.setOnClickListener((playing)? pauseClickListener : playClickListener);
    	if (playButton != null) playButton.setVisibility((playing)? View.GONE : View.VISIBLE);
    	if (pauseButton != null) pauseButton.setVisibility((playing)? View.VISIBLE : View.GONE);
	}
	
    private void stopBlinking()
    {
    	// Makes the time visible again after stopping, so it is not left hidden halfway through a
    	// blink.
    	if (blinker != null && currentTimeView != null) 
    	{
    		blinker.stop();
    		currentTimeView.setVisibility(android.view.View.VISIBLE);
    	}
    }
    
    private void startBlinking()
    {
    	if (blinker != null) blinker.start();
    }
    
	/**
	 * Always finds the bar again, since onStop drops it. The bar shows the player's live position
	 * and duration only when the player is prepared and on the shown track. Otherwise it shows the
	 * cache service's saved progress, or 0. It does nothing until the player is bound.
	 */
	private void setupSeekBar() 
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrack = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
			if (audioService.isPrepared() && isCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				int seekPos = audioService.getPosition();
				if (seekPos > 0)
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTime = audioService.getDuration();
				if (totalTime > 0)
					setTotalTimeText(TimeFormatter.format(totalTime));
				else
					setTotalTimeText("0:00");
				if (audioService.isPlaying())
				{
					// The one-second progressUpdater loop starts only while the player is playing.
					// It reschedules itself from then on.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} 
			else
			{
				AudioItem currentTrack = (playlist != null)? playlist.getItem(trackIndex) : null;
				if (cacheService != null && currentTrack != null)
				{
					final int seekPos = cacheService.getProgress(currentTrack.uri);
					if (seekPos > 0)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			
			// A user drag seeks the player only when it is on the shown track. It always updates
			// the time text and the saved progress, so a later play starts from the dragged point
			// through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) 
				{
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
				{
					if (fromUser && audioService != null)
					{
						boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			            boolean isCurrentTrack = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
			            if (isCurrentTrack)
			            	audioService.seekTo(progress);
					
						setCurrentTimeText(TimeFormatter.format(progress));
						
						if (cacheService != null)
							cacheService.setProgress(getCurrentFile(), progress);
					}
				}
			});
			
			// The pause button shows only when the player is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
		
	}

    final class PlayClickListener implements View.OnClickListener 
    {
        @Override
        public void onClick(View view) 
        {
    		// Plays with the preferred mode and logs a Play event. A pause click logs nothing.
    		playItem(playerMode);
    		getActivityTitleForAnalytics();
   			Analytics.logEvent("Podcast Episode", "Play", "Podcast15763");
        }
    }
    
    final class PauseClickListener implements View.OnClickListener 
    {
        @Override
        public void onClick(View view) 
        {
    		pausePlayback();
        }
    }

    /**
     * Reacts to player broadcasts, and only for the shown track. This keeps another track's
     * playback from driving this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int mode = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				// A state change counts only for player type 2, a known item, and when the
				// playlist's current index is the shown track with the same item.
				boolean shouldUpdate = (mode == 2 && playlist != null && audioItem != null);
				if (shouldUpdate)
				{
					shouldUpdate = ((playlist.getCurrentIndex() == trackIndex) && audioItem.isSameAs(playlist.getCurrentItem()));
				}
				if (shouldUpdate)
				{
					// valueOf needs the extra to be an exact PlaybackState name and throws on
					// anything else.
					AudioService.PlaybackState convertedState = AudioService.PlaybackState.valueOf(stateString);

					updatePlayPauseButtons(convertedState == AudioService.PlaybackState.Playing);

					if (convertedState == AudioService.PlaybackState.Playing) 
					{
						setupSeekBar();
						stopBlinking();
						
						// A cache status the service knows about, such as DOWNLOADED, takes
						// priority over the plain PLAYING label.
						showCacheStatus(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
					}
					else if(convertedState == AudioService.PlaybackState.Paused) 
					{
						startBlinking();
						
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if(convertedState == AudioService.PlaybackState.Stopped)
					{
						// A stop puts the seek bar and time back to 0:00. It does not clear the
						// cache's saved progress.
						resetProgress();
						stopBlinking();
						
						showCacheStatus(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
					}
					else if(convertedState == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote())
							{
								// Buffering is shown only for a remote file with no stored copy,
								// since a cached copy needs no buffering.
								if (cacheService == null || !cacheService.isStored(item.uri))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					// Any other track's state change makes this screen look stopped.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				boolean isCurrentFile = isCurrentFile(fromURI);
				if (isCurrentFile)
				{
					// Saving each reported position to the cache lets the shown track resume there
					// after the screen or player goes away.
					int seekPos = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					if (cacheService != null)
						cacheService.setProgress(fromURI, seekPos);
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing on this screen shows the now playing text.
			}
			else if (ACTION_TRACK_CHANGED.equals(action))
			{
				int index = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				// Follows the player to its new track, but only when the player holds this
				// playlist and the index really changed.
				if (index != trackIndex && isPlaylistActive())
				{
					showTrack(index);
				}
			}
			else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action))
			{
				// Playback errors show the generic error status while the player is bound.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Only the display is reset. The cache's saved progress is kept.
	 */
	private void resetProgress()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Fills every header view for the track at index, then brings status, progress, menu items and
	 * play state in line with it. An index whose item is missing leaves everything, including
	 * trackIndex, unchanged.
	 */
	private void showTrack(int index)
	{
		if (playlist == null) return;
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			trackIndex = index;
	        String songTitle = audioItem.title;
	        String songDescription = audioItem.description;

	        String date = audioItem.date;
	        String durationString = "";
	        // A parsable date shows as a relative span to the minute, such as "5 min. ago" or an
	        // abbreviated month. An unparsable one is shown as given, and no date hides the view.
	        if (date != null && date.length() > 0)
	        {
	        	Date pubDate = DateParser.parse(date);
	        	Date nowDate = new Date();
	        	if (pubDate != null)
	        		durationString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), nowDate.getTime(), 
	        				DateUtils.MINUTE_IN_MILLIS, 
	        				DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	        	else
	        		durationString = date;
	        }
	        TextView titleView = (TextView) findViewById(R.id.title_text);
	        if (titleView != null) titleView.setText(songTitle);
	        String trackString = "";
	        TextView trackView = (TextView) findViewById(R.id.track_text);
	        if (trackIndex != -1)
	        {	
	        	if (playlist != null)
	        		trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
	        	if (trackView != null)
	        	{
	        		trackView.setText(trackString);
	        		trackView.setVisibility(android.view.View.VISIBLE);
	        	}
	        }
	        else
	        {
	        	if (trackView != null) trackView.setVisibility(android.view.View.GONE);
	        }
	        
	        TextView dateView = (TextView) findViewById(R.id.date_text);
	        if (durationString != null && durationString.length() > 0)
	        {
	        	if (dateView != null) 
	        	{
	        		dateView.setText(durationString);
	        		dateView.setVisibility(android.view.View.VISIBLE);
	        	}
	        }
	        else
	        	if (dateView != null) dateView.setVisibility(android.view.View.GONE);
			TextView descriptionView = (TextView) findViewById(R.id.description_text);
			if (songDescription == null) songDescription = getString(R.string.no_description);
	        if (descriptionView != null) descriptionView.setText(songDescription);
	        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
	        View artistLineView = findViewById(R.id.artist_line);
	        TextView artistView = (TextView) findViewById(R.id.artist_text);
	        // The artist text is always empty here, so the artist section stays hidden
	        String artistString = "";
	        if (artistString.length() > 0)
	        {
	        	if (artistHeadingView != null) 
	        		artistHeadingView.setVisibility(View.VISIBLE);
	        	if (artistLineView != null) 
	        		artistLineView.setVisibility(View.VISIBLE);
	        	if (artistView != null)
	        	{
	        		artistView.setText(artistString);
	        		artistView.setVisibility(View.VISIBLE);
	        	}
	        }
	        else
	        {
	        	if (artistHeadingView != null) 
	        		artistHeadingView.setVisibility(View.GONE);
	        	if (artistLineView != null) 
	        		artistLineView.setVisibility(View.GONE);
	        	if (artistView != null)
	        	{
	        		artistView.setVisibility(View.GONE);
	        	}
	        }

			updateCacheStatus(audioItem.uri);
			
			CacheItem.CacheState state = getCacheState(audioItem.uri);
			// The download bar stays visible only while this file is downloading.
			if (state != CacheItem.CacheState.DOWNLOADING)
			{
				hideDownloadProgress();
			}
			
            // The duration is in seconds, and the bar works in milliseconds. A 1800-second episode
            // therefore gets a max of 1,800,000 and a total text from formatSeconds.
            if (audioItem.duration > 0)
            {
            	setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
    			if (getSeekBar() != null) seekBar.setMax(audioItem.duration * 1000);
            }
			// Saved progress comes first. syncPlayerState then replaces it with the live position
			// through setupSeekBar when the player is playing this track.
			restoreProgress(audioItem.uri);
            updateGotoItem();
            updateMenuItems();
            syncPlayerState();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", songTitle);
		}
	}
	
	private void updateGotoItem()
	{
		if (gotoItem != null)
		{
			boolean visible = gotoItem.isVisible();
    		// Visible when the player is bound, a track is shown, the player holds this playlist,
    		// and the playlist's current index is not the shown track.
    		boolean isCurrentPlaylist = (audioService != null && trackIndex != -1 && isPlaylistActive() &&
				!isCurrentTrack());
			// The menu is invalidated only on an actual change.
			if (visible != isCurrentPlaylist)
			{
				gotoItem.setVisible(isCurrentPlaylist); 	
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(android.view.View.GONE);
	}

	private void updateCacheStatus(String fromURI)
	{
		// Without the cache service the status text is left as it is, not cleared.
		if (cacheService != null)
		{
			CacheItem.CacheState state = getCacheState(fromURI);
			showCacheStatus(state);
		}
	}
	
	/**
	 * A zero or missing saved position shows the start of the track.
	 */
	private void restoreProgress(String fromURI)
	{
		if (cacheService != null)
		{
			// Progress is read even when the bar is missing, but it is applied only to an existing
			// bar.
			int progress = cacheService.getProgress(fromURI);
			if (getSeekBar() != null)
			{
				seekBar.setProgress(progress > 0 ? progress : 0);
				setCurrentTimeText(progress > 0 ? TimeFormatter.format(progress) : "0:00");
			}
		}
	}
	
	/**
	 * Brings the buttons, blinking and status in line with the service's current state. Like
	 * STATE_CHANGED handling, it takes that state only when the service is on the shown track.
	 */
	private void syncPlayerState()
	{
		// The Playing, Paused, Stopped and Preparing branches repeat the STATE_CHANGED handling in
		// AudioServiceReceiver, so a change to one should be matched in the other.
		if (!isCurrentTrackPlaying())
		{
			updatePlayPauseButtons(false);
			stopBlinking();
		}
		else
		{
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState convertedState = audioService.getState();
			if (convertedState == AudioService.PlaybackState.Playing) 
			{
				setupSeekBar();
				stopBlinking();
				
				showCacheStatus(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
			}
			else if(convertedState == AudioService.PlaybackState.Paused) 
			{
				startBlinking();
				
				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if(convertedState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlinking();
				
				showCacheStatus(getCacheStateOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
			}
			else if(convertedState == AudioService.PlaybackState.Preparing)
			{
				stopBlinking();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote())
					{
						if (cacheService == null || !cacheService.isStored(item.uri))
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
    /**
     * Reacts to cache service broadcasts. Apart from LOADED, each handler acts only when the
     * broadcast's URI equals the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				// Only the two cache files this screen loads in onStart and on connection trigger
				// a menu refresh.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15763_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromURI = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile()))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromURI = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile()))
				{
					// A finished download, or a file that was already cached, hides the byte
					// progress bar and swaps download items for delete.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					// Stores the player's position with the DOWNLOADED status. The cached copy
					// then resumes where playback was. Unless the player is on this track, seekPos
					// stays -1 and only the status is written.
					if (fromURI != null && cacheService != null && playlist != null)
					{
						int seekPos = -1;
						if (isCurrentTrackPlaying())
							seekPos = audioService.getPosition();
						if (seekPos != -1)
							cacheService.setProgressWithStatus(fromURI, seekPos, CacheItem.CacheState.DOWNLOADED);
						else
							cacheService.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile()))
				{
					// "Deleted" stays for 4.5 seconds. Then it is replaced by the player's playing
					// or paused state, or by the file's cache status, and the menu is refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (handler != null)
					{
						handler.postDelayed(new Runnable() {
	
							@Override
							public void run() 
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										showCacheStatus(CacheItem.CacheState.PLAYING);
									else if(audioService.isPaused())
										showCacheStatus(CacheItem.CacheState.PAUSED);
									else if (cacheService != null)
										showCacheStatus(cacheService.getStatus(getCurrentFile()));
								}
								else if (cacheService != null)
									showCacheStatus(cacheService.getStatus(getCurrentFile()));
					        	updateMenuItems();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast15763_Episode.this, 
						context.getString(R.string.downloaded_file_deleted), 
						Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// A non-empty message from the service is shown through the error_message
						// format. Otherwise the generic error status is used.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This broadcast carries its URI under the FILE extra, not FROM_URI.
				String fromURI = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile()))
				{
					String statusStr = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
					if (statusStr != null)
					{
						// The status extra must be an exact CacheState name, because valueOf
						// throws on any other.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Reacts to raw downloader broadcasts for the shown file: byte progress, cancellation and
	 * errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromURI = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile()))
				{
					long receivedBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows received of total and the bar tracks both
					// in TimeFormatter's progress units, hidden once progress reaches the total. A
					// total of 0 means unknown, so only the received byte count is shown.
					if (totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, receivedBytes, totalBytes, 
							context.getString(R.string.downloading_x_of_y_bytesize)));
						
						int progress = TimeFormatter.toProgressUnits(receivedBytes);
						int total = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) 
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility((progress < total)? 
								android.view.View.VISIBLE : android.view.View.GONE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatBytes(context, receivedBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheItem.CacheState.ERROR);
					hideDownloadProgress();
					
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Requires a valid shown index. It hands the playlist to the player when bound, then picks
	 * direct play, play from cache, streaming or download for the item.
	 */
	private void playItem(PlayerType playerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
	            audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Local, downloaded and live items go straight to the player, starting at the seek
				// bar's position, and that position is also saved as the file's progress.
				if (item.isLocalFile() || item.isDownloaded() || item.isLiveStream())
				{
					Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
					if (cacheService != null)
						cacheService.setProgress(item.uri, seekPos);
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAndBindService(intent);
				}
		        else if (!item.isLiveStream() && item.isRemote())
				{
		        	if (cacheService != null)
		        	{
						// A stored copy always plays from cache. Without one, STREAM mode streams
						// and the other mode downloads first, but only when canDownload allows it.
						if (cacheService.isStored(item.uri))
						{
							startPlayback(item, true);
						}
						else if (playerType == PlayerType.STREAM)
							startPlayback(item, false);
						else
						{
							if (canDownload(item.uri))
							{
								downloadFile(item.uri);
							}
						}
		        	}
		        	else
		        		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Needs the cache service bound, which playItem checks before calling. An empty URI or missing
	 * external storage stops it before anything is written.
	 */
	private void downloadFile(String file)
	{
        String fromURI = file;
        if (fromURI == null || fromURI.length() == 0) return;
        if (!StorageUtils.isExternalStorageAvailable())
        {
			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			return;
        }

		// Saves the current seek position as the file's progress before the download starts.
		cacheService.setProgress(file, getSeekPosition());
		
		if (!cacheService.startDownload(fromURI, true))
		{
			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		}
	}

	private void startPlayback(AudioItem item, boolean fromCache)
	{
		Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
		intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
		int seekPos = getSeekPosition();
		intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
		// Needs cacheService non-null, which playItem guarantees before calling.
		cacheService.setProgress(item.uri, seekPos);
		
		if (fromCache)
		{
			// A cached file that the player is still streaming keeps the streaming status
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
				showCacheStatus(CacheItem.CacheState.STREAMING);
			else
				showCacheStatus(CacheItem.CacheState.PLAYING);
		}
		else
		{
			// A streaming request for a file the player is already playing locally still shows
			// PLAYING.
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
				showCacheStatus(CacheItem.CacheState.PLAYING);
			else
				showCacheStatus(CacheItem.CacheState.STREAMING);
		}
		
		startAndBindService(intent);
	}
	
	/**
	 * Starting the service first keeps the player running apart from this screen. A new bind goes
	 * through the connection callback. Otherwise the seek bar is refreshed here, because no
	 * callback will come.
	 */
	private void startAndBindService(Intent intent)
	{
        startService(intent);
		if (!serviceBound)
		{
			playerBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			setupSeekBar();
	}
	
	private int getSeekPosition()
	{
		// Falls back to 0 when the layout has no seek bar.
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	
	private void pausePlayback()
	{
		if (audioService == null || playlist == null) return;
		// Pausing applies only when the player is on the shown track. The cache status is set to
		// PAUSED before the pause intent goes out.
		boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
		if (isCurrent)
		{
			if (cacheService != null)
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(intent);
		}
	}

	private String getCurrentFile()
	{
		// Returns the empty string when there is no playlist or item, and every URI comparison in
		// this class requires a non-empty URI.
		String fromURI = "";
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) fromURI = currentItem.uri;
		}
		return fromURI;
	}
	
	private SeekBar getSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private CacheItem.CacheState getCacheState(String fromURI)
	{
		// NONE stands for an unbound cache service.
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null)
			state = cacheService.getStatus(fromURI);
		return state;
	}
	
	private CacheItem.CacheState getCacheStateOr(String fromURI, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null)
			state = cacheService.getStatus(fromURI);
		// Replaces only NONE with the fallback. For example, a fallback of PLAYING with a stored
		// status of DOWNLOADED returns DOWNLOADED.
		return (state != CacheItem.CacheState.NONE)? state : defaultState;
	}
	
	private boolean isQueuedOrDownloading(String fromURI)
	{
		if (cacheService == null) return false;
		CacheItem.CacheState status = cacheService.getStatus(fromURI);
		boolean result = (status == CacheItem.CacheState.QUEUED ||
			status == CacheItem.CacheState.DOWNLOADING);
		return result;
	}

	private boolean isCurrentFile(String fromURI)
	{
		return (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile()));
	}

	private boolean isCurrentTrack()
	{
		// Compares against the playlist's current index, not the service's track index, and it
		// does not check the player at all.
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean isCurrentTrackPlaying()
	{
		// True only when the player is bound, holds this playlist and is on the shown index,
		// whether it is playing, paused or stopped.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
			audioService.trackIndex == trackIndex);
	}
	
	private boolean isDownloading(String fromURI)
	{
		if (cacheService == null) return false;
		CacheItem.CacheState status = cacheService.getStatus(fromURI);
		return (status == CacheItem.CacheState.DOWNLOADING);
	}
	
	private boolean canDownload(String fromURI)
	{
		if (cacheService == null) return false;
		CacheItem.CacheState status = cacheService.getStatus(fromURI);
		// Every status except these four allows a download, including NONE, CANCELLED and ERROR,
		// so a failed or cancelled download can be retried.
		return (status != CacheItem.CacheState.QUEUED &&
			status != CacheItem.CacheState.DOWNLOADING &&
			status != CacheItem.CacheState.DOWNLOADED &&
			status != CacheItem.CacheState.PLAYING);
	}
	
	private boolean canPlay(String fromURI)
	{
		if (cacheService == null) return false;
		CacheItem.CacheState status = cacheService.getStatus(fromURI);
		// Streaming is offered only when the file is not already streaming, downloading,
		// downloaded, playing or paused.
		return (status != CacheItem.CacheState.STREAMING &&
			status != CacheItem.CacheState.DOWNLOADING &&
			status != CacheItem.CacheState.DOWNLOADED &&
			status != CacheItem.CacheState.PLAYING &&
			status != CacheItem.CacheState.PAUSED);
	}
	
	private void showCacheStatus(CacheItem.CacheState status)
	{
		if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
		{
			// STOPPED and READY clear the text. Every other status shows its label.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
				statusView.setText("");
			else
				statusView.setText(status.getLabel(this));
		}
	}
	
	private void updateMenuItems()
	{
		// Toggles only items whose visibility must change, then invalidates the menu once. Without
		// the cache service or the playlist, all three items are hidden.
		boolean changed = false;
		if (cacheService != null && playlist != null)
		{
			String fromURI = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canCache = (item != null && item.isRemote() && !cacheService.isStored(fromURI));
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean shouldShowItem = (canCache && canDownload(fromURI));
				if (visible != shouldShowItem)
				{
					downloadItem.setVisible(shouldShowItem);
					changed = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldShowItem = (canCache && isDownloading(fromURI));
				if (visible != shouldShowItem)
				{
					cancelDownloadItem.setVisible(shouldShowItem);
					changed = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean shouldShowItem = (item != null && item.isRemote() && cacheService.isStored(fromURI));
				if (visible != shouldShowItem)
				{
					deleteItem.setVisible(shouldShowItem);
					changed = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Refreshes the bar and time every 1000 ms while the player plays the shown track. The loop
	 * ends once the bar is dropped, the player is unbound, or playback is no longer playing.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() 
		{
			if (seekBar == null || audioService == null || 
				(!audioService.isPlaying() && !audioService.isPaused())) return;

	        boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	        boolean isCurrentTrack = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
	    	// Another track's progress is never drawn, though the loop keeps running while the
	    	// player plays.
	    	if (isCurrentTrack)
        	{
        		int seekPos = audioService.getPosition();
        		if (seekPos > 0)
        		{
        			seekBar.setProgress(seekPos);
        			setCurrentTimeText(TimeFormatter.format(seekPos));
        		}
        		else
        		{
        			seekBar.setProgress(0);
        			setCurrentTimeText("0:00");
        		}
        	}
			
        	if (audioService.isPlaying())
        	{
        		seekBar.postDelayed(progressUpdater, 1000);
        	}
		}		
	};

    @Override
	protected void setContentView() 
    {
        // Supplies the episode layout that every findViewById in this class looks up.
        setContentView(R.layout.audio_episode_main);	
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Reports the activity title for analytics, and several handlers call it just before
		// logging an event.
		return getString(R.string.Podcast15763_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
    @Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) 
	{
    	// A background of -1 leaves the header colors as they are, while the accent is still
    	// applied.
    	if (backgroundColor != -1) 
    	{
    		toolbarColor = backgroundColor;
	    	LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
	    	if (layout != null) layout.setBackgroundColor(toolbarColor);
	    	layout = (LinearLayout)findViewById(R.id.episode_header);
	    	if (layout != null) layout.setBackgroundColor(toolbarColor);
    	}
		applyToolbarColor(accentColor);
	}
    
    private void applyToolbarColor(int accentColor) 
    {
		// With -1, the accent becomes a contrast color derived from the theme's toolbar attribute.
		// If that attribute is missing, the previous accent is kept. Either way, the play and
		// pause icons and the time, status, track and date texts are recolored.
		if (accentColor == -1)
		{
			int accentID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (accentID != 0) 
			{
				this.accentColor = ThemeUtils.getContrastColor(
            	ThemeUtils.getThemeColor(this, accentID));
			}
		}
		else
			this.accentColor = accentColor;
		ImageView playPause = (ImageView)findViewById(R.id.play);
		if (playPause != null)
			playPause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		playPause = (ImageView)findViewById(R.id.pause);
		if (playPause != null)
			playPause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);
    }
}
