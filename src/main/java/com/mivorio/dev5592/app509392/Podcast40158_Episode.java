/*
 * Shows one podcast episode from a playlist and controls its playback and its offline copy through
 * two bound services. AudioService plays tracks; AudioCacheService downloads, stores and deletes
 * files and keeps each file's status and seek position. The shown track is the pair playlist and
 * trackIndex, and most controls act only when the playback service holds the same playlist at that
 * same track. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves the cache, unbinds and unregisters, so the two must stay paired. Receiver callbacks
 * refresh the seek bar, buttons, status line, download bar and menus.
 */
package com.mivorio.dev5592.app509392;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast40158_Episode extends MivorioActivity {
	/**
	 * Set on the pause button and, while the shown track plays, on the whole button area. The
	 * pause itself happens only when the service is on the shown track, as pausePlayback checks.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override public void onClick(View view) {
			pausePlayback();
		}
	}
	/**
	 * Starts the shown track in the play mode read from preferences in onStart, then logs a Play
	 * event for analytics.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override public void onClick(View view) {
			startPlayback(playerType);
	
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast40158");
		}
	}
    
	/**
	 * Reacts to the cache service's broadcasts. LOADED is matched on the cache file name and
	 * STATUS_CHANGE on the FILE extra. Each other branch ignores a broadcast whose FROM_URI is
	 * missing, empty or not the shown track's URL, so downloads of other episodes leave this
	 * screen alone.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				if (filename != null) {
					// These are the two names that selectFile and loadCache receive when the cache
					// service connects, so a finished load of either one refreshes the menu.
					boolean isOurFile = filename.equals("audio_cache.dat") || filename.equals("Podcast40158_cache.dat");
					if (isOurFile) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				// getCurrentFileUrl returns an empty string when nothing is shown, and the length
				// test keeps an empty URI from matching it.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// The file is now stored, so the download bar goes away and the menu swaps
					// Download and Cancel for Delete.
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						if (isPlayingCurrentTrack()) {
							// -1 means the service has no position. In that case, or when the
							// service is on another track, only the status is stored, and the
							// saved progress is left as it was.
							int seekPosition = audioService.getPosition();
							if (seekPosition != -1) {
								audioCacheService.setProgressWithStatus(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
								return;
							}
						}
						audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// The deleted notice stays for 4500 ms. The runnable then replaces it with
					// PLAYING or PAUSED if the service is playing or paused on any track, or else
					// with the cache status of whatever track is shown by then.
					setStatusMessage(context.getString(R.string.status_deleted));
		    		if (uiHandler != null) {
		    			uiHandler.postDelayed(new Runnable() {
		    				public void run() {
		    					if (audioService != null) {
		    						if (audioService.isPlaying()) {
		    							setStatusText(CacheItem.CacheState.PLAYING);
				    				} else if (audioService.isPaused()) {
				    					setStatusText(CacheItem.CacheState.PAUSED);
				    				} else {
				    					if (audioCacheService != null) {
				    						setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
				    					}
				    				}
				    			} else if (audioCacheService != null) {
				    				setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
				    			}
				    			
				    			updateMenuItems();
		    				}
		    			}, 4500);
		    		}
		    		
		    		Toast.makeText(Podcast40158_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
		    	}
		    } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
		    	String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
		    		setStatusText(CacheItem.CacheState.CANCELLED);
		    		updateMenuItems();
		    	}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					// A non-empty message from the service is placed into the error string;
					// without one, the generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
		    	}
		    } else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names the file in the FILE extra rather than FROM_URI. Its STATUS
				// extra must be the exact name of a CacheState constant, since Enum.valueOf throws
				// on any other text.
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
					String statusText = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
					if (statusText != null) {
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
						setStatusText(status);
						updateMenuItems();
				    }
		    	}
			}
	    }
    }
        
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	/**
    	 * Follows the byte progress of a running download of the shown track, plus its
    	 * cancellation or failure. Each branch first matches FROM_URI against the shown URL in the
    	 * same way as the cache receiver.
    	 */
    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
	    			// Missing extras read as 0. A total of 0 means the size is unknown, so only
	    			// the byte count is written and the progress bar is left as it was.
	    			long bytesRead = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
	    			long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
	    			if (totalBytes > 0) {
			            setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

			            // Both values go through the same conversion, because the ProgressBar
			            // takes int max and progress. For example, if both convert to 500, the bar
			            // is full and the next lines hide it.
			            int bytesReadKB = TimeFormatter.toProgressUnits(bytesRead);
			            int totalBytesKB = TimeFormatter.toProgressUnits(totalBytes);

			            if (downloadProgress == null) {
			            	downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
			            }
			            if (downloadProgress != null) {
			            	downloadProgress.setMax(totalBytesKB);
			            	downloadProgress.setProgress(bytesReadKB);
			            	// The bar stays visible only while the amount read is below the total,
			            	// so the last progress broadcast of a finished download hides it.
			            	downloadProgress.setVisibility(bytesReadKB < totalBytesKB ? View.VISIBLE : View.GONE);
			            }
	    			} else {
		            	setStatusMessage(TimeFormatter.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
	    			}
	    			updateMenuItems();
	    		}
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
	    			setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
            		updateMenuItems();
	    		}
            } else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
            		updateMenuItems();
	    		}
            }
    	}	    
    }

    /**
     * Follows the playback service. STATE_CHANGED updates the controls only when the broadcast is
     * about this screen's track. The other actions are checked against the shown file or the
     * shared playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
            	String stateName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
            	// A missing player type reads as 0. Only type 2, the type this activity sets on
            	// the service, can count as this screen's track.
            	int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
            	AudioItem item = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
            	boolean isCurrentTrack = false;
            	if (playerType == 2) {
	            	if (playlist != null && item != null) {
	            		// The match uses the playlist's current index and current item, not the
	            		// service's trackIndex. It therefore relies on the playlist instance
	            		// shared with the service in onServiceConnected.
	            		if (playlist.getCurrentIndex() == trackIndex) {
		            		if (item.isSameAs(playlist.getCurrentItem())) {
		            			isCurrentTrack = true;
		            		}
	            		}
	            	}
            	}
            	if (isCurrentTrack) {
            		
            		// stateName must be the name of a PlaybackState constant, because Enum.valueOf
            		// throws on anything else, including null.
            		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
	            	
	            	if (state == AudioService.PlaybackState.Playing) {
	            		updateSeekBar();
	    				// startTimeBlink stops the blink timer and leaves the time shown, while
	    				// stopTimeBlink starts the timer. As a result, playing and stopped keep
	    				// the time steady and paused makes it blink.
	    				startTimeBlink();
	    				
	            		CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
	            		// A known cache status such as DOWNLOADED or STREAMING replaces the plain
	            		// PLAYING label. Only NONE falls back to PLAYING.
	            		cacheState = resolveCacheStatus(getCurrentFileUrl(), cacheState);
	    			    setStatusText(cacheState);
	    			} else if (state == AudioService.PlaybackState.Paused) {
	    				stopTimeBlink();
	    				
	            		CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
	    			    setStatusText(cacheState);
	    			} else if (state == AudioService.PlaybackState.Stopped) {
	    				resetSeekBar();
	    				startTimeBlink();
	            		
	            		CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
	            		cacheState = resolveCacheStatus(getCurrentFileUrl(), cacheState);
	    			    setStatusText(cacheState);
	            	} else if (state == AudioService.PlaybackState.Preparing) {
				    	startTimeBlink();
				    	
				    	if (playlist != null) {
				    		AudioItem currentItem = playlist.getItem(trackIndex);
				    		if (currentItem != null) {
				    			if (currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isStored(currentItem.uri))) {
									setStatusMessage(getString(R.string.buffering));
				    			}
				    		}
				    	}
				    	// Preparing returns before the go-to-current-track update below. Only the
				    	// Playing state reaches that update.
				    	return;
	            	}
	            	
	            	if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
	            		updateGotoCurrentItem();
	            	}
            	} else {
            		// Another track or another player type is active. The shown track gets a
            		// zeroed seek bar and a play button, and its time blinks because stopTimeBlink
            		// starts the timer.
            		resetSeekBar();
            		updatePlayPauseButtons(false);
            		stopTimeBlink();
            	}
            } else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
            	// isCurrentFile rejects null and empty names before comparing them with the shown
            	// URL.
            	if (isCurrentFile(filename)) {
	            	int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
	            	// getSeekBar looks the view up again if onStop has cleared the field.
	            	if (getSeekBar() != null) {
	            		seekBar.setProgress(seekPosition);
	            		setCurrentTimeText(TimeFormatter.format(seekPosition));
	            	}
	            	if (audioCacheService != null) {
	            		// Each position broadcast is written to the cache, so the spot comes back
	            		// through restoreSeekProgress when the track is shown again later.
	            		audioCacheService.setProgress(filename, seekPosition);
	            	}
            	}
            } else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    	} else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
	    		// -1 when the extra is missing. showTrack does nothing if the playlist has no item
	    		// at that index. Another playlist's track change is ignored.
	    		int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
	    		if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
	    			showTrack(newTrackIndex);
	    		}
	    	} else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
	        	// The error label is set only while the playback service is bound. audioService is
	        	// cleared both on disconnect and in onStop.
	        	if (audioService != null) {
	        		setStatusText(CacheItem.CacheState.ERROR);
	        	}
    		}
    	}
    }
	
	/**
	 * Stays -1 until onCreate resolves it with AppUtils.getActivityIndex. It then names the
	 * category in the Show Track analytics event.
	 */
	int categoryId = -1;
    
	/**
	 * Static, so one checker serves every instance of this screen.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Static switch. When false, onPrepareOptionsMenu hides download, cancel and delete, and the
	 * context menu leaves out both download entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Index of the shown item in playlist, or -1 when none is shown. showTrack sets it only after
	 * getItem returns an item, and onSaveInstanceState stores it under the key Track.
	 */
	private int trackIndex = -1;
	/**
	 * onServiceConnected may swap this for the service's own instance, so that index changes the
	 * service makes are seen here as well.
	 */
	private Playlist playlist;
	
	private boolean shareEnabled = true;
	/**
	 * Replaced in onStart by the preference value. STREAM plays remote files straight away, and
	 * any other mode downloads them first.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * These menu items stay null until onCreateOptionsMenu runs, and every user checks them for
	 * null.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Built with the activity, so it uses that thread's looper and runs the delayed DELETED
	 * runnable on the same thread as the other UI updates.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * serviceBindRequested stops onStart from binding twice while a bind is pending.
	 * serviceConnected is set only once onServiceConnected gets a service, and onStop resets both
	 * after unbinding.
	 */
	private boolean serviceBindRequested;
	private boolean serviceConnected;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	
    /**
     * The same pairing for the cache service: the requested flag blocks a second bind, and the
     * bound flag is set on connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	/**
	 * Flipped on each blink tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible;
	
	private int toolbarColor;
	/**
	 * Default used until applyAccentColor finds a theme color or is given one; 0xDF in the top
	 * byte is the alpha.
	 */
	private int accentColor = 0xDFFFFFFF;
	
	/**
	 * Each tick toggles the current-time text. Nothing happens until setCurrentTimeText or another
	 * caller has looked that view up.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		public void run() {
	        if (currentTimeText != null) {
	        	currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
	        	timeBlinkVisible = !timeBlinkVisible;
	        }
		}
    });
	
	/**
	 * One listener of each kind, reused by updatePlayPauseButtons as the click listener of the
	 * button area.
	 */
	private Podcast40158_Episode.PlayClickListener playClickListener = new Podcast40158_Episode.PlayClickListener();
	private Podcast40158_Episode.PauseClickListener pauseClickListener = new Podcast40158_Episode.PauseClickListener();

	private LocalBroadcastManager broadcastManager;

	/**
	 * When the bind completes, this brings the playback service's playlist and this screen's
	 * playlist into agreement.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands over a reference that may already be empty. In that case the
			// connection is not marked as made and nothing else runs.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			
			serviceConnected = true;

			updateSeekBar();

	        if (playlist != null) {
	        	Playlist curPlaylist = audioService.getPlaylist();
	        	if (curPlaylist != null && curPlaylist.size() != 0) {
            		// Same playlist: this screen adopts the service's instance, so both share its
            		// current index and state.
            		if (playlist.isSamePlaylist(curPlaylist)) {
            			playlist = curPlaylist;
            		} else {
            			// A different playlist replaces the service's only when the service is not
            			// preparing, playing or paused, so audio that is already running is not
            			// cut off.
            			if (curPlaylist.state != AudioService.PlaybackState.Preparing && curPlaylist.state != AudioService.PlaybackState.Playing && curPlaylist.state != AudioService.PlaybackState.Paused) {
            				audioService.setPlaylist(playlist);
            				audioService.playerType = 2;
            			}
            		}
            	} else {
            		// A service with no playlist or an empty one gets this screen's playlist at
            		// once, marked with player type 2.
            		audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
            	}
            	
	    		supportInvalidateOptionsMenu();
	        	if (audioService != null) {
	        		// A paused service on the shown track makes the time blink, because
	        		// stopTimeBlink starts the timer.
	        		if (playlist.getCurrentIndex() == trackIndex) {
		        		if (audioService.state == AudioService.PlaybackState.Paused) {
		        			AudioItem item = playlist.getCurrentItem();
			        		if (item != null) {
			        			if (item.isSameAs(audioService.getCurrentItem())) {
			        				stopTimeBlink();
			        			}
			        		}
		        		}
	        		}
	        	}
	        } else {
	        	// With no playlist yet, the service's playlist is taken over only if it holds
	        	// items and was set for player type 2. Its class name must also match this
	        	// activity, either in full or through the fragment. Its current track is then
	        	// shown.
	        	Playlist aPlaylist = audioService.getPlaylist();
	        	if (aPlaylist != null && aPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
		        	String className2 = Podcast40158_Episode.this.getClass().getName();
		        	if (className2.equals(aPlaylist.activityClassName) || className2.contains(aPlaylist.classNameFragment)) {
		        		playlist = aPlaylist;
		        		showTrack(playlist.getCurrentIndex());
		        	}
	        	}
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	serviceConnected = false;
	    	audioService = null;
	    }
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The connection is marked bound even when the reference is empty, and in that case
        	// the steps below are skipped.
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
    		cacheServiceBound = true;
    		
    		final AudioCacheService cacheService = audioCacheService;
    		if (cacheService != null) {
	    		// The file is selected before the per-feed cache is loaded. The LOADED broadcast
	    		// for either name refreshes the menu.
	    		cacheService.selectFile("audio_cache.dat");
		    	cacheService.loadCache("Podcast40158_cache.dat");
		        if (playlist != null) {
		        	AudioItem item = playlist.getItem(trackIndex);
		        	if (item != null) {
		    			updateStatusFor(item.uri);

		    			// the service keeps its own position for the track it is playing
		    			if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
			    			restoreSeekProgress(item.uri);
	    				}
		        	}
		    	    updateMenuItems();
		        }
    		}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	cacheServiceBound = false;
        	audioCacheService = null;
        }
    };
	
    private Runnable seekProgressUpdater = new Runnable() {
    	// Moves the seek bar once a second while the service plays, reposting itself on the seek
    	// bar. The chain stops once playback pauses or ends, or when the seek bar or the service
    	// is gone.
    	@Override
	    public void run() {
    		if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
    			boolean ourCurrentTrack = false;
    			if (playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (audioService.trackIndex == trackIndex) {
							ourCurrentTrack = true;
						}
					}
	    		}
	    		
    			if (ourCurrentTrack) {
	    			int seekPosition = audioService.getPosition();
		    		// A position of 0 or less, including -1 when the service has none, shows 0:00.
		    		if (seekPosition > 0) {
		    			seekBar.setProgress(seekPosition);
		    			setCurrentTimeText(TimeFormatter.format(seekPosition));
		    		} else {
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
		    		}
    			}
	    		
		    	if (audioService.isPlaying()) {
		    		seekBar.postDelayed(seekProgressUpdater, 1000);
		    	}
    		}
	    }
    };
        
    @Override
    protected boolean isParentReachable() {
    	return navHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() {
    	return true;
    }
    	
    @Override 
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
	@Override
	protected String getActivityTitleForAnalytics() { return this.getString(R.string.Podcast40158_activity_title); }
    
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
	}
	
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onBackPressed() {
    	finish();
    	super.onBackPressed();
    }
    
    /**
     * Handles the context entries 11 to 19 that onCreateContextMenu adds, and passes other IDs to
     * the base class. Cases that break reach the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Intent serviceIntent;
    	switch (item.getItemId()) {
    		case 11:// Download and Play
    			if (playlist != null) {
    				AudioItem currentItem = playlist.getItem(trackIndex);
    				if (currentItem != null) {
    					// The PendingIntent carries the playlist, track index and title, and is
    					// handed to the cache service to start playback once the download
    					// completes.
    					int id = RequestCodes.next();
                		
    					PendingIntent pendingIntent = Podcast40158.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, id);
    					// A bound cache service is called directly. Otherwise a DOWNLOAD intent
    					// with AUTOPLAY set starts the service with the same URL and
    					// PendingIntent.
    					if (audioCacheService != null) {
    						audioCacheService.downloadFile(getCurrentFileUrl(), false, true, pendingIntent);
    					} else {
    						Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            			
		            		intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
		            		intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
		            		intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);

		            		startService(intent);
    					}
    					
    					getActivityTitleForAnalytics();
    		        	Analytics.logEvent("Podcast Episode", "Play", "Podcast40158");
    				}
    			}
	        	
	        	return true;

    		case 12:// Download only
	        	// Download without autoplay. When the service is bound this returns at once;
	        	// otherwise the work goes through a DOWNLOAD intent.
	        	if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUrl(), false);
    				return true;
				}
	        	
				serviceIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    			
	    		serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
	    		serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
	    		startService(serviceIntent);
    		break;

    		case 13:// Cancel Download
    			// Cancel needs the bound service, and without it nothing is sent.
    			if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
    		break;

    		case 14:// Stream
	        	startPlayback(PlayerType.STREAM);
	        	
	        	getActivityTitleForAnalytics();
	        	Analytics.logEvent("Podcast Episode", "Play", "Podcast40158");
    		break;

    		case 15:// Play using default
				startPlayback(playerType);
				
				getActivityTitleForAnalytics();
	        	Analytics.logEvent("Podcast Episode", "Play", "Podcast40158");
    		break;
	        	
    		case 16:// Pause
	        	// Pause applies only when the service is on the shown track.
	        	if (isPlayingCurrentTrack()) {
	        		pausePlayback();
	        	}
    		break;

    		case 17:// Stop
	        	// Stop is sent as an intent whenever the service holds this playlist, whatever
	        	// track it is on.
	        	if (isPlaylistPlaying()) {
	        		serviceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(serviceIntent);
	        	}
    		break;
    		
    		case 18:// Seek to beginning (Rewind)
	        	// Rewind seeks the service to 0 and clears the saved progress of the playlist's
	        	// current item, which may not be the shown one. The shown seek bar is zeroed only
	        	// when the service is on the shown track.
	        	if (isPlaylistPlaying()) {
	        		audioService.seekTo(0);
				    if (audioCacheService != null && playlist != null) {
				    	AudioItem currentItem = playlist.getCurrentItem();
				    	if (currentItem != null) {
				    		audioCacheService.setProgress(currentItem.uri, 0);
				    	}
				    }
				    if (getSeekBar() != null) {
					    if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
					    }
				    }
	        	}
    		break;
    		    		
    		case 19:// Delete
    			if (audioCacheService != null) {
    				audioCacheService.deleteFile(getCurrentFileUrl());
    			} else {
    				serviceIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    				
    				serviceIntent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
    				startService(serviceIntent);
    			}
    		break;
    		
    		default: 
    			return super.onContextItemSelected(item);
    	}
    	return true;
    }

    /**
     * Sets up the controls, the context-menu targets and the ad, and reads any saved track index.
     * The playlist itself is loaded and shown in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast40158_activity_title);
        
        // The controls layout is inflated into the stub. -1 is View.NO_ID, so the inflated root
        // keeps its own ID.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.episode_controls);
        	stub.setInflatedId(-1);
        	View inflated = stub.inflate();
        	if (inflated == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	// A long press on either button, or on the area around them, opens the context menu
        	// built in onCreateContextMenu.
        	playButton.setOnClickListener(playClickListener);
        	registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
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
        
        if (categoryId == -1) {
        	categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast40158");
        }
        
        if (savedInstanceState != null) {
        	// Only the index is restored here; onStart shows that track once it has a playlist.
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null) {
	            if (trackIndex != -1) {
        			showTrack(trackIndex);
	            }
        	}
        }

        if (playlist != null && trackIndex == -1) {
	    	Intent intent = getIntent();
	        if (intent != null) {
	        	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast40158_PlaylistManager.getCurrentPlaylist();
	        	showTrack(trackIndex);
	        }
        }
        
        final int adLayoutId = R.id.contentAdLayout;

		LinearLayout googleLayout = (LinearLayout) findViewById(adLayoutId);
		AdLoader.loadBanner(this, googleLayout);
		
		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // -1 asks applyAccentColor to take the color from the theme.
        applyAccentColor(-1);
    }
    
    /**
     * Looks the seek bar up again after onStop has cleared the field, and returns null if the
     * layout has none.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
	
	/**
	 * Keeps the four items that updateMenuItems and onPrepareOptionsMenu show and hide. The share
	 * item is pinned to the toolbar when sharing is on, and removed when it is off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
    	
        if (shareEnabled) {
	    	MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }
	        if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            item.setIcon(R.drawable.ic_share_black_24dp);
	        }
        } else {
            menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Lists only the actions that fit the shown track's state, each added once through
     * addMenuItem. Nothing beyond the header title is added until the cache service is bound and a
     * playlist is known.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if (menu == null) {
    		return;
    	}
        menu.setHeaderTitle(R.string.audio_context_menu_title);
            
        if (audioCacheService != null) {
            if (playlist != null) {
            	AudioItem item = playlist.getItem(trackIndex);
            	// For a remote file that is not stored, the menu offers the download entries while
            	// canDownload allows them, and Cancel while the file is queued or downloading. It
            	// also offers Stream unless the status is already streaming, downloading,
            	// downloaded, playing or paused.
            	if (item != null && item.isRemote() && !audioCacheService.isStored(getCurrentFileUrl())) {
		        	if (downloadEnabled && canDownload(getCurrentFileUrl())) {
		    			addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
		    			addMenuItem(menu, 12, R.string.audio_context_menu_download);
		        	}
    	        	if (isQueuedOrDownloading(getCurrentFileUrl())) {
                		addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                	}
    	        	
    	        	String fileUrl = getCurrentFileUrl();
                    boolean update = false;
    				if (audioCacheService != null) {
    					CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
    					update = status != CacheItem.CacheState.STREAMING &&
    							status != CacheItem.CacheState.DOWNLOADING &&
    							status != CacheItem.CacheState.DOWNLOADED &&
    							status != CacheItem.CacheState.PLAYING &&
    							status != CacheItem.CacheState.PAUSED;
    				}
                    
    				if (update) { 
				        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
    				}
    				
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
		    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
		    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
            	} else {
            		// With no playback service, isPlayingCurrentTrack is false, so Play is always
            		// added and isPlaying is never reached.
            		if (audioService == null) {
                    	if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                			addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    	}
    				} else {
	                	if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
	            			addMenuItem(menu, 15, R.string.audio_context_menu_play);
	                	}

	    				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
	    	    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    				}
	    				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
	    	    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	    				}
    				}
            	}
            	
            	// Rewind is offered whenever the seek bar is past 0, and Delete whenever the file
            	// is stored.
            	SeekBar seekBar = this.seekBar;
            	if (seekBar != null && seekBar.getProgress() > 0) {
	    			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            	}
        	    if (audioCacheService.isStored(getCurrentFileUrl())) {
            	    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }
        
    /**
     * Share and preferences set intent and break out of the switch to startActivity. Every other
     * case returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case R.id.rewind:
            	if (isPlaylistPlaying()) {
            		audioService.seekTo(0);
				    if (audioCacheService != null && playlist != null) {
				    	AudioItem currentItem = playlist.getCurrentItem();
				    	if (currentItem != null) {
				    		audioCacheService.setProgress(currentItem.uri, 0);
				    	}
				    }
				    if (getSeekBar() != null) {
					    if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
					    }
				    }
            	}
            return true;

            case R.id.stop:
            	if (isPlaylistPlaying()) {
            		intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(intent);
            	}
	        return true;

            case R.id.goto_current_track:
            	if (playlist != null) {
	        		int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            return true;
	    		
            case R.id.share: {
	    		// Builds the title, then the non-empty artist, album and date in parentheses, then
	    		// a space and the URI. For example, title Ep 1 with artist Ann, no album and a
	    		// readable date gives Ep 1 (Ann, followed by the abbreviated date and a closing
	    		// parenthesis.
	    		String shareText = "";
	    		String nowPlayingText = getTitle().toString();
	    		if (playlist != null) {
		    		AudioItem currentItem = playlist.getItem(trackIndex);
		    		if (currentItem != null) {
		    			String title = currentItem.title;
			    		
		    			String artist = currentItem.artist;
		    			String album = currentItem.album;
		    			String pubdate = currentItem.date;
		    			
			    		boolean includeArtist = false;
			    		boolean includeAlbum = false;
			    		boolean includePubDate = false;
		    			
			    		if (artist != null && artist.length() > 0) includeArtist = true;
			    		if (album != null && album.length() > 0) includeAlbum = true;
			    		if (pubdate != null && pubdate.length() > 0) includePubDate = true;
			    		
			    		if (includeArtist || includeAlbum || includePubDate) {
			    			String details = title + " (";
			    			if (includeArtist) {
			    				details = details + artist;
			    				if (includeAlbum) {
			    					details = details + ", " + album;
			    				}
			    				if (includePubDate) {
				    				// A date that DateParser cannot read is left out, but the
				    				// parenthesis is still closed.
				    				Date date = DateParser.parse(pubdate);
				    				if (date != null) {
				    					details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				    				}
			    				}
			    			} else if (includeAlbum) {
		    					details = details + album;
		    					if (includePubDate) {
				    				Date date = DateParser.parse(pubdate);
				    				if (date != null) {
				    					details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				    				}
		    					}
			    			} else if (includePubDate) {
			    				Date date = DateParser.parse(pubdate);
			    				if (date != null) {
			    					details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    				}
			    			}
			    			title = details + ")";
			    		}
			    		
			    		shareText = title + " " + currentItem.uri;
		    		}
		    		// With a playlist but no item at trackIndex, shareText is still empty, so the
		    		// shared text uses an empty string in place of the window title.
		    		nowPlayingText = shareText;
	    		}
	    		
	            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, nowPlayingText));
		    	intent = shareIntent;
	    	}
	    	break;
	    	            
            case R.id.preferences:
               	intent = new Intent(this, PodcastPreferences.class);
	    	break;
	    	
            case R.id.download:
	        	if (audioCacheService != null) {
	        		audioCacheService.startDownload(getCurrentFileUrl(), false);
	        	} else {
	        		intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        		
	        		intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
	        		intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
		    		startService(intent);
	        	}
	        return true;
	        	
            case R.id.cancel_download:
	        	if (audioCacheService != null) {
	                audioCacheService.cancelDownload(getCurrentFileUrl());
	            }
	        return true;
	        	
            case R.id.delete:
            	if (audioCacheService != null) {
            		audioCacheService.deleteFile(getCurrentFileUrl());
            	} else {
            		intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            				
            		intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
            		startService(intent);
            	}
            return true;
            
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

	/**
	 * When the base class asks for a delayed ad load, the banner is loaded again into the same
	 * layout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final int adLayoutId = R.id.contentAdLayout;
		LinearLayout googleLayout = (LinearLayout) findViewById(adLayoutId);
		AdLoader.loadBanner(this, googleLayout);		
	}
    
	/**
	 * Download shows for a remote, unstored file that canDownload allows, Cancel while it is
	 * queued or downloading, and Delete when a remote file is stored. Go to current track shows
	 * when the service holds this playlist with a set current index that differs from the shown
	 * one.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isPlaylistPlaying && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
    	
    	if (!downloadEnabled || audioCacheService == null || playlist == null) {
        	if (downloadItem != null) downloadItem.setVisible(false);
        	if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
        	if (deleteItem != null) deleteItem.setVisible(false);
    	} else {
        	String currentFile = getCurrentFileUrl();

        	AudioItem item = playlist.getItem(trackIndex);
            boolean isAudioItem = false;
        	if (item != null) {
        		if (item.isRemote() && !audioCacheService.isStored(currentFile)) {
        			isAudioItem = true;
        		}
        	}
        	
        	if (downloadItem != null) downloadItem.setVisible(isAudioItem && canDownload(currentFile));
        	if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isAudioItem && isQueuedOrDownloading(currentFile));
        	if (deleteItem != null) deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isStored(getCurrentFileUrl()));
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
            
    /**
     * setIntent makes later getIntent calls return this intent. A missing TRACK_INDEX leaves the
     * shown track as it was, even if the playlist has just been replaced.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
        	setIntent(newIntent);

        	Playlist activePlaylist = Podcast40158_PlaylistManager.getCurrentPlaylist();
        	if (activePlaylist != null) {
        		playlist = activePlaylist;
        	}
        	
            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
        	if (trackIndex != -1) {
        	    showTrack(trackIndex);	            
        	}
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
		// onCreate reads this key back as the track to show.
		outState.putInt("Track", trackIndex);
    }
	    
    /**
     * Loads the playlist, shows the track, binds both services and registers the three receivers.
     * Each step has a guard, so an onStart without an onStop between does not bind or register
     * twice.
     */
    @Override
    public void onStart() {
    	super.onStart();

        if (playlist == null) {
        	playlist = Podcast40158_PlaylistManager.getCurrentPlaylist();
        }
    	if (playlist != null) {
	    	if (trackIndex != -1) {
	    		showTrack(trackIndex);
	        } else {
				Intent intent = getIntent();
		        if (intent != null) {
		        	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (trackIndex != -1) {
		        		showTrack(trackIndex);
		        	}
		        }
	        }
        }
    	
    	// Read on every start, so a play mode changed while this screen was stopped is picked up.
    	playerType = PodcastPreferences.getPlayMode(this);
    	
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
            
            // Type 2 is the value the receivers and onServiceConnected check to know the service
            // serves this kind of screen.
            bindIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindRequested) {
    		cacheServiceBindRequested = true;

            Intent bindIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started before it is bound, so the cache service keeps running after onStop unbinds
            // it.
            startService(bindIntent);
            bindService(bindIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
    	} else if (cacheServiceBound) {
    		final AudioCacheService cacheService = audioCacheService;
    		if (cacheService != null) {
    			cacheService.selectFile("audio_cache.dat");
    		    cacheService.loadCache("Podcast40158_cache.dat");
    		}
    	}
        
		if (audioServiceReceiver == null) {
    		IntentFilter uiFilter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
    		uiFilter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		uiFilter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
    		uiFilter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
    		uiFilter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");

    		uiFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
	    		broadcastManager.registerReceiver(audioServiceReceiver, uiFilter);
	    	}
		}
		
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

	        fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
		        broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
	        }
		}

        if (audioCacheReceiver == null) {
        	IntentFilter filter2 = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
            filter2.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
            filter2.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
            filter2.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
            filter2.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter2.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
            filter2.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
            filter2.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);

	        audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
		        broadcastManager.registerReceiver(audioCacheReceiver, filter2);
	        }
        }
        
        // On a first start the services have not connected yet, so this only finds the seek bar;
        // onServiceConnected calls it again.
        updateSeekBar();
    }
    
    /**
     * Saves the cache, unbinds both services and removes the receivers, resetting the flags so
     * onStart binds afresh. statusText and seekBar are cleared and looked up again on next use.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (timeBlinker != null) {
            timeBlinker.stop();
        }

	    // Called before unbinding, while audioCacheService is still set.
	    AudioCacheService.requestSaveCache(this, audioCacheService);
	        
		if (serviceConnected) {
		    unbindService(audioServiceConnection);
		    serviceConnected = false;
		    serviceBindRequested = false;
		    audioService = null;
	    }
	    if (cacheServiceBound) {
		    unbindService(cacheServiceConnection);
		    cacheServiceBound = false;
		    cacheServiceBindRequested = false;
		    audioCacheService = null;
	    }
	    
    	if (audioServiceReceiver != null) {
    		broadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}

        if (fileDownloaderReceiver != null) {
        	broadcastManager.unregisterReceiver(fileDownloaderReceiver);
	        fileDownloaderReceiver = null;
	    }

        if (audioCacheReceiver != null) {
        	broadcastManager.unregisterReceiver(audioCacheReceiver);
	        audioCacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * False when the cache service is not bound. Otherwise true unless the file is queued,
     * downloading, downloaded or playing; for example a CANCELLED or ERROR file can be downloaded
     * again.
     */
    private boolean canDownload(String filename) {
    	AudioCacheService cacheService = audioCacheService;
    	if (cacheService == null) {
    		return false;
    	} else {
    		CacheItem.CacheState status = cacheService.getStatus(filename);
		    boolean canStart = status != CacheItem.CacheState.QUEUED && 
		    		status != CacheItem.CacheState.DOWNLOADING &&
		    		status != CacheItem.CacheState.DOWNLOADED &&
		    		status != CacheItem.CacheState.PLAYING;
		    
		    return canStart;
    	}
    }
    
    /**
     * Skips an ID already in the menu, so building the menu twice cannot add duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int title) {
    	if (menu.findItem(itemId) == null) {
    		menu.add(Menu.NONE, itemId, Menu.NONE, title);
    	}
    }
    
    /**
     * -1 takes the toolbar theme color and converts it to a contrasting color; if the theme lacks
     * that attribute (ID 0), the previous accentColor stays. Any other value is used as is, and
     * the result tints both buttons and the five text views.
     */
    private void applyAccentColor(int color) {
		if (color == -1) {
    		color = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    		if (color != 0) {
    			color = ThemeUtils.getThemeColor(this, color);
    			color = ThemeUtils.getContrastColor(color);
    			accentColor = color;
    		}
    	} else {
    		accentColor = color;
    	}
    	ImageView play = (ImageView) findViewById(R.id.play);
    	if (play != null) {
    		play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView pause = (ImageView) findViewById(R.id.pause);
    	if (pause != null) {
    		pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	TextView textView = (TextView) findViewById(R.id.time_current);
    	if (textView != null) {
    		textView.setTextColor(accentColor);
    	}
    	TextView textView2 = (TextView) findViewById(R.id.status_text);
    	if (textView2 != null) {
    		textView2.setTextColor(accentColor);
    	}
    	TextView textView3 = (TextView) findViewById(R.id.time_total);
    	if (textView3 != null) {
    		textView3.setTextColor(accentColor);
    	}
		TextView textView4;
		textView4 = (TextView) findViewById(R.id.track_text);
    	if (textView4 != null) {
    		textView4.setTextColor(accentColor);
    	}
		textView4 = (TextView) findViewById(R.id.date_text);
    	if (textView4 != null) {
    		textView4.setTextColor(accentColor);
    	}
    }
	    
    /**
     * True when the service holds the same playlist, whatever track it is on; false if either the
     * service or the playlist is missing.
     */
    private boolean isPlaylistPlaying() {
    	AudioService aService = audioService;
    	if (aService == null) {
    		return false;
    	} else {
    		Playlist playList1 = playlist;
    		if (playList1 == null) {
    			return false;
    		} else {
    			Playlist playList2 = aService.getPlaylist();
    			if (playList1.isSamePlaylist(playList2)) {
    				return true;
    			} else {
    				return false;
    			}
    		}
    	}
    }

    private boolean isDownloading(String filename) {
    	AudioCacheService cacheService = audioCacheService;
    	if (cacheService == null) {
    		return false;
    	} else {
    		return cacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING;
    	}
    }
    
    private boolean isCurrentFile(String filename) {
    	if (filename != null && filename.length() > 0) {
    		if (filename.equals(getCurrentFileUrl())) {
    			return true;
    		}
    	}
    	return false;
    }
        
    /**
     * Compares the playlist's own current index, not the service's trackIndex, with the shown
     * index.
     */
    private boolean isCurrentTrack() {
    	Playlist playList1 = playlist;
    	if (playList1 == null) {
    		return false;
    	} else if (playList1.getCurrentIndex() == trackIndex) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    private boolean isQueuedOrDownloading(String filename) {
    	AudioCacheService cacheService = audioCacheService;
    	if (cacheService == null) {
    		return false;
    	} else {
    		CacheItem.CacheState status = cacheService.getStatus(filename);
    		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    	}
    }
    
    /**
     * True only when the service holds this playlist and its trackIndex equals the shown one. Most
     * controls use this test before acting on the service.
     */
    private boolean isPlayingCurrentTrack() {
    	AudioService aService = audioService;
    	if (aService == null) {
    		return false;
    	} else {
    		Playlist playList1 = playlist;
    		if (playList1 == null) {
    			return false;
    		} else {
    			Playlist playList2 = aService.getPlaylist();
    			if (playList1.isSamePlaylist(playList2)) {
    				if (aService.trackIndex == trackIndex) {
    					return true;
    				}
    			}
    		}
    		return false;
    	}
    }
    
    /**
     * A color of -1 means no toolbar color, so the backgrounds stay as they were. The accent still
     * follows textColor, and a textColor of -1 makes applyAccentColor read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
    	if (color != -1) {
			toolbarColor = color;
			
        	LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
	    	if (layout != null) {
	    		layout.setBackgroundColor(toolbarColor);
	    	}
	    	
        	layout = (LinearLayout) findViewById(R.id.episode_header);
	    	if (layout != null) {
	    		layout.setBackgroundColor(toolbarColor);
	    	}
		}
		
    	applyAccentColor(textColor);
    }
    
    /**
     * Marks the cache entry PAUSED before sending the PAUSE intent, and does nothing unless the
     * service is on the shown track.
     */
    private void pausePlayback() {
    	AudioService aService = audioService;
		if (aService != null && playlist != null) {
    		Playlist playList1 = playlist;
    		boolean match = playList1.isSamePlaylist(aService.getPlaylist());
    		if (match && aService.trackIndex == trackIndex) {
    			if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
    			}
				
				Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        		startService(serviceIntent);
    		}
    	}
    }
    
    /**
     * Returns 0 when the seek bar view is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
    	if (getSeekBar() != null) {
    		return seekBar.getProgress();
    	}
    	return 0;
    }
    
    /**
     * A saved progress of 0 or less shows the start of the track.
     */
    private void restoreSeekProgress(String currentFile) {
    	if (audioCacheService != null) {
    	    int progress = audioCacheService.getProgress(currentFile);
	        if (getSeekBar() != null) {
	        	seekBar.setProgress(progress > 0 ? progress : 0);
				setCurrentTimeText(progress > 0 ? TimeFormatter.format(progress) : "0:00");
	        }
	    }
    }
    
    /**
     * Calls supportInvalidateOptionsMenu only when the visibility of the item actually changes.
     */
    private void updateGotoCurrentItem() {
    	boolean needToInvalidate = false;

    	if (goToCurrentTrackItem != null) {
        	boolean oldVisibility = goToCurrentTrackItem.isVisible();
    		boolean newVisibility = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
    		if (oldVisibility != newVisibility) {
				goToCurrentTrackItem.setVisible(newVisibility);
				needToInvalidate = true;
    		}
    	}
    	
    	if (needToInvalidate) {
    		supportInvalidateOptionsMenu();
    	}
    }
    
    /**
     * Returns an empty string when there is no playlist or no item at trackIndex, including -1.
     * Callers compare URIs with this value, which is why the broadcast handlers also reject empty
     * URIs.
     */
    private String getCurrentFileUrl() {
    	Playlist playList1 = playlist;
    	if (playList1 != null) {
    		AudioItem item = playList1.getItem(trackIndex);
    		if (item != null) {
    			return item.uri;
    		}
    	}
    	return "";
    }
    
    private void setCurrentTimeText(String timeText) {
    	if (currentTimeText == null) {
    		currentTimeText = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeText != null) {
    		currentTimeText.setText(timeText);
    	}
    }
        
    private void setTotalTimeText(String timeText) {
    	if (totalTimeText == null) {
    		totalTimeText = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeText != null) {
    		totalTimeText.setText(timeText);
    	}
    }
    
    /**
     * STOPPED and READY blank the line, and every other state shows its label.
     */
    private void setStatusText(CacheItem.CacheState status) {
    	if (statusText == null) {
    		statusText = (TextView) findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
    			statusText.setText("");
    		} else {
    			statusText.setText(status.getLabel(this));
    		}
    	}
    }
    
    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheItemStatus(String filename) {
    	final AudioCacheService cacheService = audioCacheService;
    	if (cacheService != null) {
    		return cacheService.getStatus(filename);
    	}
    	return CacheItem.CacheState.NONE;
    }
    
    /**
     * For example, a DOWNLOADED file that is playing shows DOWNLOADED. A file the cache reports as
     * NONE, or any file while no service is bound, shows the given default.
     */
    private CacheItem.CacheState resolveCacheStatus(String filename, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState result;
		final AudioCacheService cacheService = audioCacheService;
		if (cacheService != null) {
			result = cacheService.getStatus(filename);
		} else {
			result = CacheItem.CacheState.NONE;
		}
		if (result == CacheItem.CacheState.NONE) {
			result = defaultStatus;
		}
		return result;
    }
    
    /**
     * Shows free text, such as a progress or error message, in the same line that setStatusText
     * uses.
     */
    private void setStatusMessage(String status) {
    	if (statusText == null) {
    		statusText = (TextView) findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		statusText.setText(status);
    	}
    }
    
    /**
     * Shows an item's texts, status, duration and saved position, then refreshes menus and
     * controls. An index with no item changes nothing, trackIndex included.
     */
    private void showTrack(int newTrackIndex) {
    	if (playlist == null) return;
    	final AudioItem item = playlist.getItem(newTrackIndex);
    	if (item != null) {
    		trackIndex = newTrackIndex;

    		String title = item.title;
    	    String description = item.description;

    	    String dateText = "";
    	    if (item.date != null && item.date.length() > 0) {
    		    Date date = DateParser.parse(item.date);
    	    	Date now = new Date();
    	    	
    	    	if (date != null) {
    	    		// The date is shown as an abbreviated relative time with minute resolution; a
    	    		// date that cannot be parsed is shown as the raw string.
    	    		dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    	    	} else {
    	    		dateText = item.date; 
    	    	}
    	    }
    		
    		TextView titleTextView = (TextView) findViewById(R.id.title_text);
    		if (titleTextView != null) {
    			titleTextView.setText(title);
    		}
    		
    		TextView trackTextView = (TextView) findViewById(R.id.track_text);
    		if (trackIndex != -1 && playlist != null) {
    			// Shown one-based: index 2 in a 10-item playlist passes 3 and 10 to the string.
    			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
    			if (trackTextView != null) {
	        		trackTextView.setText(trackText);
	    			trackTextView.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (trackTextView != null) trackTextView.setVisibility(View.GONE);
    		}
    		
    		TextView dateTextView = (TextView) findViewById(R.id.date_text);
    		if (dateText != null && dateText.length() > 0) {
    			if (dateTextView != null) {
	        		dateTextView.setText(dateText);
	        		dateTextView.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (dateTextView != null) dateTextView.setVisibility(View.GONE);
    		}
    		
    		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
    		if (descriptionTextView != null) {
    			descriptionTextView.setText((description != null) ? description: getString(R.string.no_description));
    		}

    		boolean displayArtist = false;
    		String artist = "";

    		artist = artist.trim();
    		if (artist.length() > 0) {
    			displayArtist = true;
    		}
    		
    		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    		View artistLine = findViewById(R.id.artist_line);
    		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
    		if (displayArtist) {
        		if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
        		if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
        		if (artistTextView != null) {
        			artistTextView.setText(artist);
        			artistTextView.setVisibility(View.VISIBLE);
        		}
    		} else {
        		if (artistHeading != null) artistHeading.setVisibility(View.GONE);
        		if (artistLine != null) artistLine.setVisibility(View.GONE);
        		if (artistTextView != null) artistTextView.setVisibility(View.GONE);
    		}
    		
    		updateStatusFor(item.uri);
			// The download bar stays only while a download is in progress.
			if (getCacheItemStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
				hideDownloadProgress();
    		}

			// item.duration goes to formatSeconds and is scaled by 1000 for the seek bar, so a
			// duration of 90 sets the max to 90000. A duration of 0 or less leaves both as they
			// were.
			if (item.duration > 0) {
				setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
				if (getSeekBar() != null) {
					seekBar.setMax(item.duration * 1000);
				}
    		}

			// The cached position is restored first; updateControls then sets the controls from
			// the service's state if it is on this track.
			restoreSeekProgress(item.uri);
			
    		updateGotoCurrentItem();
    	    updateMenuItems();
    	    updateControls();
    	    
    	    getActivityTitleForAnalytics();
	    	Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, categoryId) + ")", "Show Track", title);
    	}
    }
    
    private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
        	downloadProgress.setVisibility(View.GONE);
        }
    }
	
    /**
     * Binds when not connected, so that onServiceConnected can match up the playlists. Once
     * connected, only the seek bar is refreshed.
     */
    private void startPlaybackService(Intent intent) {
 	    startService(intent);
 	    
 	    if (!serviceConnected) {
 	    	serviceBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
 	    } else {
	    	updateSeekBar();
		}
    }

    /**
     * Needs a playlist and a valid trackIndex. A bound service first receives this playlist, type
     * 2 and the active flag, so the TRACK_INDEX in the PLAY intent refers to this playlist.
     */
    private void startPlayback(PlayerType mode) {
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 2;
    			audioService.setActive(true);
    		}
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
    			if (!item.isLocalFile() && !item.isAsset() && !item.isLiveStream()) {
    				if (!item.isLiveStream() && item.isRemote()) {
    					if (audioCacheService != null) {
    						if (audioCacheService.isStored(item.uri)) {
    							// already in the cache: play the cached copy
    							Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    							// The PLAY intent names the track, player type 2 and the seek bar
    							// position as the start point.
    							intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
    							intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
    							int seekPosition = getSeekPosition();
    							intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
    							// The cache keeps the same start position that SEEK_TO asks of the
    							// service.
    							audioCacheService.setProgress(item.uri, seekPosition);
    							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
    							startPlaybackService(intent);
    							return;
    						}
    						// Any mode other than STREAM goes on to the download-first path. That
    						// path does nothing when canDownload refuses, for example for a file
    						// already queued or downloading.
    						if (mode == PlayerType.STREAM) {
    							Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    							intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
    							intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
    							int seekPosition = getSeekPosition();
    							intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
    							audioCacheService.setProgress(item.uri, seekPosition);
    							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
    							startPlaybackService(intent);
    							return;
    						}
    						// not streaming: download first, playback starts once it is done
    						if (canDownload(item.uri)) {
    							String url = item.uri;
    							if (url != null && url.length() > 0) {
    								if (StorageUtils.isExternalStorageAvailable()) {
    									audioCacheService.setProgress(item.uri, getSeekPosition());
    									if (!audioCacheService.startDownload(url, true)) {
    										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
    									}
    									return;
    								}
    								// Reached only when external storage is unavailable. An empty
    								// URL skips both the download and this message.
    								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
    							}
    							return;
    						}
    					} else {
    						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    					}
    				}
    			} else {
    				// Local files, assets and live streams skip the cache and play at once. The
    				// cache service is told the position only when it is bound.
    				Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    				intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
    				intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
    				int seekPosition = getSeekPosition();
    				intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
    				if (audioCacheService != null) {
    					audioCacheService.setProgress(item.uri, seekPosition);
    				}
    				setStatusText(CacheItem.CacheState.PLAYING);
    				startPlaybackService(intent);
    			}
    		}
    	}
    }

    /**
     * Mirrors the STATE_CHANGED handling for the service's current state, taken only when the
     * service is on the shown track. A preparing remote item that is not cached shows "buffering".
     */
    private void updateControls() {
    	// This can be called before the activity is associated with a service, or while the service
    	// is on another track: then the controls show the stopped look, keeping the position
		if (!isPlayingCurrentTrack()) {
			updatePlayPauseButtons(false);
			startTimeBlink();
		} else {
			updatePlayPauseButtons(audioService.isPlaying());

			CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
			AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Playing) {
		    		updateSeekBar();
		    		
					startTimeBlink();
	            	cacheState = CacheItem.CacheState.PLAYING; 
		            cacheState = resolveCacheStatus(getCurrentFileUrl(), cacheState);
				    setStatusText(cacheState);
				} else if (state == AudioService.PlaybackState.Paused) {
					stopTimeBlink();

	            	cacheState = CacheItem.CacheState.PAUSED;
				    setStatusText(cacheState);
				} else if (state == AudioService.PlaybackState.Stopped) {
            		resetSeekBar();
            		
					startTimeBlink();
	            	cacheState = CacheItem.CacheState.STOPPED;
		            cacheState = resolveCacheStatus(getCurrentFileUrl(), cacheState);
				    setStatusText(cacheState);
    			} else if (state == AudioService.PlaybackState.Preparing) {
			    	startTimeBlink();
			    	
			    	if (playlist != null) {
			    		AudioItem currentItem = playlist.getItem(trackIndex);
			    		if (currentItem != null) {
			    			if (currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isStored(currentItem.uri))) {
	    						setStatusMessage(getString(R.string.buffering));
			    			}
			    		}
			    	}
			    	return;
    			}
		}
    }
    
    /**
     * Always looks the view up again, and stops after the lookup when no service is bound. With a
     * service, it takes position and duration from the service when prepared on this track,
     * otherwise from the cache. It then reattaches the drag listener and sets the buttons.
     */
    private void updateSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

	        if (audioService != null) {
    		boolean ourCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;

	        	// Both isPrepared and the track match are needed, so another track's duration
	        	// never becomes this bar's max.
	        	if (audioService.isPrepared() && ourCurrentTrack) {
		        	seekBar.setMax(audioService.getDuration());
		            
		        	int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

	            	int totalTime = audioService.getDuration();
					if (totalTime > 0) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					
				    // Starts the once-a-second updater.
				    if (audioService.isPlaying()) {
				    	seekBar.postDelayed(seekProgressUpdater, 1000);
				    }
		        } else {
		    		AudioItem currentItem = null;
		    		if (playlist != null) {
		    			currentItem = playlist.getItem(trackIndex);
		    		}
		    		
		        	if (audioCacheService != null && currentItem != null) {
			        	int seekPosition = audioCacheService.getProgress(currentItem.uri);
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
		        	} else {
						seekBar.setProgress(0);
					}
		        }
		        
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				    @SuppressWarnings("boxing") @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				        // Only drags by the user take effect. They seek the service when it is on
				        // this track, and always save the position to the cache. A drag on a track
				        // that is not playing therefore sets where it will start.
				        if (fromUser) {
				        	if (audioService != null) {
				        		boolean ourCurrentTrack = false;
				        		if (playlist != null) {
					        		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					        			if (audioService.trackIndex == trackIndex) {
					        				ourCurrentTrack = true;
					        			}
					        		}
				        		}
				        		if (ourCurrentTrack) {
				        			audioService.seekTo(progress);
				            	}
				        		setCurrentTimeText(TimeFormatter.format(progress));
				        		if (audioCacheService != null) {
				        			String currentFile = getCurrentFileUrl();
				        			audioCacheService.setProgress(currentFile, progress);
				        		}
				        	}
				        }
				    }
				    @Override public void onStartTrackingTouch(SeekBar seekBar) {
				    }
				    @Override public void onStopTrackingTouch(SeekBar seekBar) {
				    }
		        });
		        
		        boolean isPlaying = audioService.isPlaying();
		        boolean displayPause = false;
				if (isPlaying) {
			    	displayPause = true;
			    }
		        // Pause shows only when the service is playing this screen's track.
		        updatePlayPauseButtons(displayPause && ourCurrentTrack);
        	}
    }
    
    /**
     * The button area's click listener follows the visible button, so a tap anywhere in that area
     * does what the visible button would.
     */
    private void updatePlayPauseButtons(boolean displayPause) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
        }
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
        }
		if (buttonsView != null) {
	        buttonsView.setOnClickListener(displayPause ? pauseClickListener: playClickListener);
        }
		if (playButton != null) {
        	playButton.setVisibility(displayPause ? View.GONE : View.VISIBLE);
        }
		if (pauseButton != null) {
        	pauseButton.setVisibility(displayPause ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Uses the rules of onPrepareOptionsMenu, except that Cancel depends on isDownloading alone.
     * The menu is invalidated only if a visibility changed.
     */
    private void updateMenuItems() {
    	boolean needToInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFileUrl();
            
        	AudioItem item = playlist.getItem(trackIndex);
            boolean isAudioItem = false;
        	if (item != null) {
        		if (item.isRemote() && !audioCacheService.isStored(currentFile)) {
        			isAudioItem = true;
        		}
        	}
        	
	        if (downloadItem != null) {
	        	boolean oldVisibility = downloadItem.isVisible();
	    		boolean newVisibility = (isAudioItem && canDownload(currentFile));
	    		if (oldVisibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					needToInvalidate = true;
	    		}
	        }

			if (cancelDownloadItem != null) {
				boolean oldVisibility = cancelDownloadItem.isVisible();
	    		boolean newVisibility = (isAudioItem && isDownloading(currentFile));
	    		if (oldVisibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					needToInvalidate = true;
	    		}
			}

			if (deleteItem != null) {
        		boolean oldVisibility = deleteItem.isVisible();
	    		boolean newVisibility = (item != null && item.isRemote() && audioCacheService.isStored(getCurrentFileUrl()));
	    		if (oldVisibility != newVisibility) {
	    			deleteItem.setVisible(newVisibility);
					needToInvalidate = true;
	    		}
	        }
    	} else {
        	if (downloadItem != null && downloadItem.isVisible()) {
        		downloadItem.setVisible(false);
        		needToInvalidate = true;
        	}
        	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        		cancelDownloadItem.setVisible(false);
        		needToInvalidate = true;
        	}
        	if (deleteItem != null && deleteItem.isVisible()) {
        		deleteItem.setVisible(false);
        		needToInvalidate = true;
        	}
        }

    	if (needToInvalidate) {
    		supportInvalidateOptionsMenu();
    	}
    }
    
    /**
     * Also looks up the seek bar after onStop has cleared it. The time text is reset even when no
     * seek bar exists.
     */
    private void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
        	seekBar.setProgress(0);
    	}
    	setCurrentTimeText("0:00");
    }
    
    /**
     * When no cache service is bound, the status line is left as it is.
     */
    private void updateStatusFor(String filename) {
    	final AudioCacheService cacheService = audioCacheService;
    	if (cacheService != null) {
    		setStatusText(cacheService.getStatus(filename));
    	}
    }
    
    /**
     * Stops the blink timer and makes the time visible. Nothing happens until the time text has
     * been looked up.
     */
    private void startTimeBlink() {
    	if (timeBlinker != null && currentTimeText != null) {
			timeBlinker.stop();
    		currentTimeText.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Starts the blink timer, which toggles the time text on each tick.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
    		timeBlinker.start();
        }
    }
}
