/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, download, cancel
 * or delete it. The activity binds to two services in onStart and unbinds in onStop: AudioService,
 * which plays the track, and AudioCacheService, which holds each URI's cache state, stored
 * position and downloaded files. Three local broadcast receivers turn service events into updates
 * of the status text, seek bar, download bar, play/pause buttons and menu items. Each receiver
 * first checks that the event's URI equals getCurrentUri(). The shown episode is trackIndex within
 * playlist; loadTrack sets it and redraws the screen, and the service connections reconcile this
 * playlist with the one the player already holds. Service references, bound flags and lazily found
 * views can all be null, because events can arrive before a connection completes or after onStop
 * has cleared them, so every use checks them again.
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

import com.mivorio.dev5592.app509392.CacheItem.CacheState;

import java.util.Date;

/**
 * The MivorioActivity hooks overridden at the end supply the layout, toolbar colours, ads,
 * analytics names and parent navigation; everything above them is the episode player.
 */
public class Podcast40160_Episode extends MivorioActivity {

	/**
	 * Registered in onStart and unregistered in onStop. Apart from LOADED, each branch acts only
	 * for the URI of the episode on screen, so events for other downloads are dropped.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED carries a cache file name rather than a URI. The menu is refreshed only for
			// the two files this screen selects and loads in the cache connection.
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				
				if ((filename != null) &&
						(filename.equals("audio_cache.dat") ||
						 filename.equals("Podcast40160_cache.dat"))) {
					
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				
				// getCurrentUri() returns an empty string when no track is loaded, so the length
				// check stops an empty extra from matching that empty result.
				if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				
				if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {

					// DOWNLOADED and ALREADY_IN_CACHE both end the download. The bar is hidden,
					// and the menu is recomputed so that Download disappears and Delete appears.
					hideDownloadProgress();
					updateMenuItems();

					showCacheStatus(CacheState.DOWNLOADED);
					
					if ((url != null) &&
						(audioCacheService != null) &&
						(playlist != null))
					{
						// -1 marks "no player position known". Unless the service is on this track,
						// only the state is stored, and any position already saved for the URL is kept.
						int seekPos = -1;

						if (isPlayingCurrentTrack()) {
							
							// The player's live position is in the same units as the seek bar. It
							// is only read when the service sits on this track, so a position from
							// another episode is never written to this URI.
							seekPos = audioService.getPosition();
						}
						
						if (seekPos != -1) {
							
							audioCacheService.setProgressWithStatus(url, seekPos, CacheState.DOWNLOADED);
						}
						else {
							
							audioCacheService.setStatus(url, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				
				if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
					
					// The deleted message shows at once. The runnable below replaces it 4500 ms
					// later with the real state, so the user briefly sees why the status changed.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								
								// Player state takes priority over the cache state, so a file that
								// is deleted while playing still reads PLAYING or PAUSED. With
								// neither service bound, no status is set but the menu is still
								// refreshed.
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showCacheStatus(CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										showCacheStatus(CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								}
								else if (audioCacheService != null)
								{
									showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
								}

								updateMenuItems();
							}
						}, 4500);
					}
					
					// The toast appears alongside the status text for the current episode only,
					// since the URI check above gates the whole branch.
					Toast.makeText(Podcast40160_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

				if ((url != null) &&
					(url.length() > 0) &&
					(url.equals(getCurrentUri()))) {

					// A cancelled download leaves the cached state for the service to keep. Here
					// only the label and the menu change, so Download can be offered again.
					showCacheStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

				if ((url != null) &&
					(url.length() > 0) &&
					(url.equals(getCurrentUri()))) {
				
					// A non-empty message from the service replaces the generic ERROR label; only
					// one of the two is ever shown.
					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheState.ERROR);
					}

					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE names the file in the FILE extra, not FROM_URI, unlike the other
				// cache broadcasts.
				String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				
				if ((url != null) &&
					(url.length() > 0) &&
					(url.equals(getCurrentUri()))) {
					
					String status = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
					
					if (status != null) {
						// The extra must be the exact name of a CacheState constant, because
						// Enum.valueOf throws IllegalArgumentException for any other string.
						CacheState state = CacheState.valueOf(status);
						
						showCacheStatus(state);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Handles byte progress, cancellation and errors from the downloader for the current episode;
	 * the cache receiver above handles the completion broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)){
				
				String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				
				if ((url != null) && (url.length() > 0) && (url.equals(getCurrentUri()))){
					
					// Both counts default to 0 when absent. A total of 0 means the size is
					// unknown, so the else branch shows only the bytes received.
					long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
					
					if (totalBytes > 0){
						
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// ProgressBar takes int values, so both byte counts go through the same
						// conversion, which keeps the ratio the bar draws.
						int displayProgress = TimeFormatter.toProgressUnits(progressBytes);
						int displayTotal = TimeFormatter.toProgressUnits(totalBytes);
						
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						
						if (downloadProgress != null){
							
							downloadProgress.setMax(displayTotal);
							downloadProgress.setProgress(displayProgress);
							// The bar hides itself once the download is done. For example, 200 of
							// 500 units stays VISIBLE, while 500 of 500 turns GONE.
							downloadProgress.setVisibility(displayProgress < displayTotal ? View.VISIBLE : View.GONE);
						}
					}
					else{
						
						// With an unknown total, no bar is drawn and only a running byte count is
						// shown.
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)){
				
				String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				
				if ((url != null) && (url.length() > 0) && url.equals(getCurrentUri())){
					
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)){
				
				String url = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				
				if ((url != null) && (url.length() > 0) && url.equals(getCurrentUri())){

					String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheState.ERROR);
					}
					
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Stays -1 until onCreate looks up this screen's index. loadTrack passes it to AppUtils to
	 * name the activity in analytics.
	 */
	int activityId = -1;
	/**
	 * -1 means no episode is loaded yet. It is saved under "Track" in onSaveInstanceState and read
	 * back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * True only between onServiceConnected and onStop/onServiceDisconnected for the cache service.
	 */
	private boolean cacheBound = false;
	/**
	 * Set when bindService is called, so a second onStart before the connection arrives does not
	 * bind again. onStop clears it together with cacheBound.
	 */
	private boolean cacheBindingRequested = false;
	private AudioCacheService audioCacheService = null;
	private Playlist playlist = null;
	private TextView statusText = null;
	
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * every visibility update checks them first.
	 */
	private MenuItem gotoCurrentItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;

	private AudioCacheServiceReceiver audioCacheServiceReceiver = null;
	private FileDownloaderReceiver fileDownloaderReceiver = null;
	
	private ProgressBar downloadProgress = null;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareEnabled = true;
	/**
	 * Static, so the value is shared by every instance. It gates the download context items and
	 * the download, cancel and delete options.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Flips on every blink tick, so the time text alternates between shown and hidden.
	 */
	private boolean blinkVisible;
	/**
	 * Each tick toggles the current-time text. startBlink runs it while the player is paused on
	 * this track, and stopBlink forces the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    	
    	@Override
		public void run() {
			
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * True for any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. For example, NONE,
	 * CANCELLED, ERROR and STREAMING all allow a download. Returns false while the cache service
	 * is unbound.
	 */
	private boolean isDownloadable(String uri) {
		
		if (audioCacheService == null) {
			
			return false;
		}
		else {
			
			CacheState cacheState = audioCacheService.getStatus(uri);
			
			return ((cacheState != CacheState.QUEUED) && (cacheState != CacheState.DOWNLOADING) &&
					(cacheState != CacheState.DOWNLOADED) &&
					(cacheState != CacheState.PLAYING));
		}
	}
	
	/**
	 * Matches only DOWNLOADING, so a QUEUED URI does not count. updateMenuItems uses this, while
	 * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading.
	 */
	private boolean isDownloading(String uri) {
		
		if (audioCacheService == null) {
			
			return false;
		}
		else {
			
			CacheState cacheState = audioCacheService.getStatus(uri);
			
			return (cacheState == CacheState.DOWNLOADING);
		}
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		
		if (audioCacheService == null) {
			
			return false;
		}
		else {
			
			CacheState cacheState = audioCacheService.getStatus(uri);
			
			return ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING));
		}
	}
	
	/**
	 * Compares the index the playlist marks as current, which the player's own playlist object can
	 * share, with the index shown here.
	 */
	private boolean isCurrentTrack() {
		
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}
	
	/**
	 * True when the player holds a playlist that isSamePlaylist judges equal to this screen's. The
	 * check short-circuits, so audioService is never touched when it is null.
	 */
	private boolean isPlaylistActive() {
		
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Returns an empty string when there is no playlist or getItem gives null for trackIndex.
	 * Every receiver matches incoming URIs against this value.
	 */
	private String getCurrentUri() {
		
		String currentFile = "";
		
		if (playlist != null) {
			
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				
				currentFile = item.uri;
			}
		}
		
		return currentFile;
	}
	
	private boolean isCurrentFile(String fileUri) {
		
		return ((fileUri != null) && (fileUri.length() > 0) &&
				(fileUri.equals(getCurrentUri())));
	}
	
	/**
	 * True whenever the player holds this playlist and sits on this index, whether it is playing,
	 * paused or stopped. Callers test isPlaying or isPaused themselves. audioService is non-null
	 * here because isPlaylistActive checked it.
	 */
	private boolean isPlayingCurrentTrack() {
		
		return (isPlaylistActive() &&
				(audioService.trackIndex == trackIndex));
	}
	
	/**
	 * Falls back to NONE while unbound, so loadTrack treats the track as not downloading and hides
	 * the bar.
	 */
	private CacheState getCacheStatus(String uri) {
		
		CacheState state = CacheState.NONE;
		
		if (audioCacheService != null) {
			
			state = audioCacheService.getStatus(uri);
		}
		
		return state;
	}
	
	/**
	 * Returns 0 when the seek bar can't be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		
		int position = 0;
		
		if (getSeekBar() != null) {
			
			position = seekBar.getProgress();
		}
		
		return position;
	}
	
	/**
	 * A stored position of 0 or less shows the start of the track.
	 */
	private void restoreProgress(String fileUri) {
		
		// The stored position comes from the cache service. While it is unbound, the bar keeps
		// whatever it already shows.
		if (audioCacheService != null) {
		
			int position = audioCacheService.getProgress(fileUri);
			
			if (getSeekBar() != null) {
				
				seekBar.setProgress((position > 0) ? position : 0);
				// For example, a stored position of -1 or 0 resets both the bar and the label to
				// the start.
				setCurrentTime((position > 0) ? TimeFormatter.format(position) : "0:00");
			}
		}
	}
	
	/**
	 * Shows the cache service's state for the URI. Nothing changes until the cache service is
	 * bound; its connection calls this again.
	 */
	private void updateCacheStatus(String fileUri) {
		
		if (audioCacheService != null) {
		
			CacheState state = audioCacheService.getStatus(fileUri);
			
			showCacheStatus(state);
		}
	}
	
	/**
	 * Recomputes the Download, Cancel and Delete visibility from the cache state. The options menu
	 * is invalidated only when at least one item changes, and onPrepareOptionsMenu then recomputes
	 * the same rules.
	 */
	private void updateMenuItems() {
		
		boolean changed = false;
		
		if ((audioCacheService != null) && (playlist != null)) {
		
			String uri = getCurrentUri();
			final AudioItem item = playlist.getItem(trackIndex);
			// True for a remote item that the cache has not stored yet, that is, one that still
			// needs downloading or streaming.
			boolean trackIsLocal = ((item != null) &&  (item.isRemote() && (!audioCacheService.isStored(uri))));
			
			if (downloadItem != null) {
				
				boolean visible = downloadItem.isVisible();
				// Download appears only for such an item whose state still allows a new download,
				// as decided by isDownloadable.
				boolean shouldBeVisible = (trackIsLocal && isDownloadable(uri));
				
				if (visible != shouldBeVisible) {
					
					downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = (trackIsLocal && isDownloading(uri));
				
				if (visible != shouldBeVisible) {
					
					cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			
			if (deleteItem != null) {
				
				boolean visible = deleteItem.isVisible();
				// Delete is offered only for remote items with a stored copy. Local files never
				// get it.
				boolean shouldBeVisible = ((item != null) && item.isRemote() && audioCacheService.isStored(getCurrentUri()));
				
				if (visible != shouldBeVisible) {
					
					deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
		}
		else {
			
			// Without the cache service or a playlist, the screen can't know the cache state, so
			// all three items are hidden.
			if (downloadItem != null) {
				
				if (downloadItem.isVisible()) {
				
					downloadItem.setVisible(false);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				
				if (cancelDownloadItem.isVisible()) {
					
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}

			if (deleteItem != null) {
				
				if (deleteItem.isVisible()) {
				
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		
		if (changed) {
			
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Set from the swatch's title colour and used as the background of the controls bar and the
	 * episode header.
	 */
	private int toolbarColor;

	/**
	 * Picks tintColor, then paints the play and pause icons and five text views with it. Views
	 * that are absent from the layout are skipped.
	 */
	private void applyTint(int swatchColor) {
		
		//-1 means no swatch color, so use the toolbar theme's color.
		if (swatchColor == -1) {
			
			// A zero resource id means the theme attribute isn't set. tintColor then keeps its
			// previous value, which starts as the field initialiser below.
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0) {
				
				// Uses the contrast colour of the toolbar theme, so the controls stay readable on
				// that background.
				tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
			}
		}
		else {
			
			tintColor = swatchColor;
		}
		
		ImageView control = (ImageView)findViewById(R.id.play);
		
		if (control != null) {
			
			// SRC_IN keeps the icon's shape from its alpha and replaces its colours with
			// tintColor.
			control.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView)findViewById(R.id.pause);
		
		if (control != null) {
			
			control.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.time_current);
		
		if (textView != null) {
			
			textView.setTextColor(tintColor);
		}
		
		textView = (TextView)findViewById(R.id.status_text);
		
		if (textView != null) {
			
			textView.setTextColor(tintColor);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		
		if (textView != null) {
			
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.track_text);
		
		if (textView != null) {
			
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.date_text);
		
		if (textView != null) {
			
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * The ARGB colour used before applyTint has picked one.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * serviceBound and bindingRequested play the same roles for AudioService that cacheBound and
	 * cacheBindingRequested play for the cache service.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private AudioService audioService = null;
	/**
	 * Found lazily and cleared in onStop. progressUpdater stops reposting once this is null.
	 */
	private SeekBar seekBar = null;
	private TextView currentTimeText = null;
	private TextView totalTimeText = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View buttonsView = null;

	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Replaced from preferences on each onStart. In startPlayback, STREAM streams a remote file,
	 * while any other mode downloads it first.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver = null;
	/**
	 * Created with the activity, so its runnables run on the main thread where the views can be
	 * touched.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Finds the bar once and caches it in the field. Callers that go through this then use seekBar
	 * directly.
	 */
	private SeekBar getSeekBar() {
		
		if (seekBar == null) {
			
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	private void setCurrentTime(String time) {
		
		if (currentTimeText == null) {
			
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			
			currentTimeText.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		
		if (totalTimeText == null) {
			
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			
			totalTimeText.setText(time);
		}
	}
	
	private void setStatusMessage(String message) {
		
		if (statusText == null) {
			
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {

			statusText.setText(message);
		}
	}

	/**
	 * The cache state wins unless it is NONE. For example, a cached DOWNLOADED with default
	 * PLAYING shows DOWNLOADED, while NONE with default STOPPED shows STOPPED.
	 */
	private CacheState resolveCacheStatus(String fileUri, CacheState defaultState) {
		
		CacheState newState = (audioCacheService != null) ?
				audioCacheService.getStatus(fileUri) :
				CacheState.NONE;
		
		return (newState != CacheState.NONE) ? newState : defaultState;
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its label.
	 */
	private void showCacheStatus(CacheState cacheStatus) {
		
		if (statusText == null) {
			
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {

			CharSequence status = "";
			
			if ((cacheStatus != CacheState.STOPPED) && (cacheStatus != CacheState.READY))
			{
				status = cacheStatus.getLabel(this);
			}
			
			statusText.setText(status);
		}
	}
	
	/**
	 * Starts the timer that flashes the current-time text.
	 */
	private void startBlink() {
		
		if (blinkTimer != null) {
			
			blinkTimer.start();
		}
	}
	
	/**
	 * When it connects, reconciles the player's playlist with this screen's: it gives the player
	 * ours when the player is idle, adopts the player's when it belongs here, and otherwise leaves
	 * a playing or paused foreign list alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			// If the binder's reference yields null, the method returns early and serviceBound
			// stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			if (audioService == null) {
				
				return;
			}
			
			serviceBound = true;
			updateSeekBar();
			
			if (playlist != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty player playlist counts as stopped, so it can be replaced
				// without interrupting anything.
				boolean serviceStopped = (servicePlaylist == null) || (servicePlaylist.size() == 0);
				
				if (serviceStopped) {
					
					//The service has no playlist so just give it ours.

					audioService.setPlaylist(playlist);
					// This is the same player type 2 that this screen sends as PLAYER_TYPE and
					// compares in STATE_CHANGED and in the no-playlist branch below.
					audioService.playerType = 2;
				}
				else {
					
					// Adopting the player's own object makes getCurrentIndex here follow the
					// player's position in the list.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						
						//The service already has this playlist.
						
						playlist = servicePlaylist;
					}
					else {
						
						//It has a different playlist...
						
						if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) &&
							(servicePlaylist.state != AudioService.PlaybackState.Playing) &&
							(servicePlaylist.state != AudioService.PlaybackState.Paused)) {
							
							//...but if it's not playing anything then set it to
							//our playlist.

							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// The goto-current item depends on the player's playlist, so the menu is rebuilt
				// after reconciling.
				supportInvalidateOptionsMenu();
				
				if ((audioService != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					(audioService.state == AudioService.PlaybackState.Paused)) {
					
					AudioItem item = playlist.getCurrentItem();
					
					if (item != null) {
						
						//The service is paused on this track, so blink the time.
						
						AudioItem serviceItem = audioService.getCurrentItem();

						if (item.isSameAs(serviceItem)) {
							
							startBlink();
						}
					}
				}
			}
			else {
				
				// This screen has no playlist yet, for example after the process was recreated. It
				// takes over the player's list only when the player uses type 2 and the list names
				// this activity's class.
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
					
					String className = getClass().getName();
					
					if (className.equals(servicePlaylist.activityClassName) ||
						(className.contains(servicePlaylist.classNameFragment))) {
						
						//This activity has no playlist, so take the service's
						//playlist if it belongs to this activity.
						
						playlist = servicePlaylist;

						// Loads whatever track the player is on, so reopening the screen lands on
						// the playing episode.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	};
	
	/**
	 * When it connects, selects and loads this screen's cache files, shows the current track's
	 * state and position, and refreshes the menu.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			cacheBound = false;
			audioCacheService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

			cacheBound = true;
			
			if (audioCacheService != null) {
			
				// The file is selected before the cache is loaded. LOADED broadcasts for these two
				// names trigger the menu refresh in AudioCacheServiceReceiver.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadCache("Podcast40160_cache.dat");
				
				if (playlist != null) {

					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null) {
						
						updateCacheStatus(item.uri);
						
						// This is the same test as isPlayingCurrentTrack. When the player is on
						// this track, its live position from updateSeekBar wins over the stored
						// one.
						boolean alreadyQueued = ((audioService != null) && (playlist != null) && 
								(playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
						
						if (!alreadyQueued) {

							restoreProgress(item.uri);
						}
					}
					
					updateMenuItems();
				}
			}
		}
	};
	
	/**
	 * Follows the player. State changes drive the buttons, blink and status; position ticks move
	 * the bar and are stored in the cache; track changes reload the screen; errors show ERROR.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				
				String playbackState = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				// PLAYER_TYPE defaults to 0 when the extra is absent, so such an event is treated
				// as coming from another player and the screen resets.
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				
				// Reacts only when a type-2 player reports an item that matches this playlist's
				// current item and that item is the one shown. Any other event resets the controls
				// in the else branch.
				if ((playerType == 2) &&
					(playlist != null) && (item != null) && 
					(playlist.getCurrentIndex() == trackIndex) &&
					(item.isSameAs(playlist.getCurrentItem()))) {
					
					// A null or unknown state name makes Enum.valueOf throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					
					CacheState newState;
					
					if (state == AudioService.PlaybackState.Playing) {

						updateSeekBar();
						stopBlink();
						// While playing, a cache state such as DOWNLOADED or STREAMING takes
						// priority over the PLAYING default.
						newState = resolveCacheStatus(getCurrentUri(), CacheState.PLAYING);
					}
					else if (state == AudioService.PlaybackState.Paused) {
							
						startBlink();
						newState = CacheState.PAUSED;
					}
					else if (state == AudioService.PlaybackState.Stopped) {

						// Stopping rewinds the bar and label to the start before the cache state
						// is shown.
						resetProgress();
						stopBlink();
						newState = resolveCacheStatus(getCurrentUri(), CacheState.STOPPED);
					}
					else if (state == AudioService.PlaybackState.Preparing) {

						// Preparing shows "buffering" only for remote items that are not stored.
						// It returns before showCacheStatus, so the earlier text stays otherwise.
						stopBlink();
						
						if (playlist != null) {
							
							AudioItem currentItem = playlist.getItem(trackIndex);
							
							if (currentItem != null) {
								
								if (currentItem.isRemote()) {
									
									if ((audioCacheService == null) || (!audioCacheService.isStored(currentItem.uri))) {
									
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
						
						return;
					}
					else {
						
						// Any other player state leaves the display unchanged.
						return;
					}
					
					showCacheStatus(newState);
					
					if (state == AudioService.PlaybackState.Playing) {
						
						updateGotoMenuItem();
					}
				}
				else {

					//The current item isn't being played by the service so
					//set the play button appropriately.

					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
				
				return;
			}

			if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {

				String audioFile = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				
				if (isCurrentFile(audioFile))
				{
					int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					
					if (audioCacheService != null) {
						
						// The position is stored on every tick, so reopening the episode later
						// restores it through restoreProgress.
						audioCacheService.setProgress(audioFile, position);
					}
				}
				
				return;
			}
			
			if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				// Consumed without action, so it doesn't reach the checks below.
				return;
			}
			
			if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
				
				// -1 when the extra is absent. That value differs from any loaded index, and
				// loadTrack then ignores it because getItem returns null.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				
				// A new index of this playlist reloads the screen. The same index is ignored to
				// avoid a redundant reload.
				if ((newTrackIndex != trackIndex) && isPlaylistActive()) {
				
					loadTrack(newTrackIndex);
				}
				
				return;
			}
			
			if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
				
				// The error is not tied to a URI, so while bound it is shown whatever episode is
				// on screen.
				if (audioService != null) {
					
					showCacheStatus(CacheState.ERROR);
				}
				
				return;
			}
		}
	}

	/**
	 * Plays in the mode read from preferences and logs a Play event. buttonsView swaps between
	 * this listener and the pause listener.
	 */
	final class PlayClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			startPlayback(playerType);

			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast40160");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			pausePlayback();
		}
	}

	/**
	 * These single instances are shared by the play and pause buttons and by the buttons area.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Chooses how to start this track. Local, downloaded and live items are sent straight to the
	 * player. A remote item with a stored copy plays that copy. Otherwise STREAM mode streams it,
	 * and any other mode starts a download.
	 */
	private void startPlayback(PlayerType playerType) {
		
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {

			// The player gets this playlist before the PLAY intent, so the intent's TRACK_INDEX
			// refers to this list.
			if (audioService != null) {
				
				//The list is going to play, set the service's list and active
				//item.

				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				
				if ((item.isLocalFile()) || item.isDownloaded() || item.isLiveStream()) {
					
					Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
					
					// Playback starts where the bar shows, and that position is also stored for
					// the URI.
					int seekPos = getSeekPosition();
					
					playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
					
					if (audioCacheService != null) {
						
						audioCacheService.setProgress(item.uri, seekPos);
					}

					showCacheStatus(CacheState.PLAYING);
					startAudioService(playIntent);
				}
				else if (!item.isLiveStream() && item.isRemote()) {
				
					if (audioCacheService != null) {
						
						if (audioCacheService.isStored(item.uri)) {
							
							//It's already downloaded so just play it.
							
							Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
							
							int seekPos = getSeekPosition();
							
							playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
							audioCacheService.setProgress(item.uri, seekPos);
							
							// STREAMING is shown only when the player is already on this file and
							// streaming; every other case shows PLAYING.
							CacheState newState = ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
									CacheState.STREAMING : CacheState.PLAYING;

							showCacheStatus(newState);
							startAudioService(playIntent);
						}
						else {
							
							// For example, with the STREAM preference an unstored remote episode
							// streams at once; with any other preference the same episode is
							// downloaded first.
							if (playerType == PlayerType.STREAM) {
								
								//Stream it.

								Intent playIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
								
								int seekPos = getSeekPosition();
								
								playIntent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPos);
								audioCacheService.setProgress(item.uri, seekPos);
								
								CacheState newState = ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) ?
										CacheState.PLAYING : CacheState.STREAMING;
								
								showCacheStatus(newState);
								startAudioService(playIntent);
							}
							else if (isDownloadable(item.uri)) {
								
								String uri = item.uri;
								
								if ((uri != null) && (uri.length() > 0)) {
									
									if (StorageUtils.isExternalStorageAvailable()) {
			
										// The bar position is stored before the download starts,
										// so later playback resumes from it.
										audioCacheService.setProgress(item.uri, getSeekPosition());

										boolean requestStarted = audioCacheService.startDownload(uri, true);
										
										// A false result means the service did not accept the
										// request, and a toast tells the user.
										if (!requestStarted) {
											
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else{
										
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else {
						
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless the player is on this track. It stores PAUSED for the URI before sending
	 * PAUSE, so the cache state is updated even before the player reports back.
	 */
	private void pausePlayback() {
		
		if (isPlayingCurrentTrack()) {
			
			if (audioCacheService != null) {
				
				audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			}

			Intent pauseIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * startService keeps the player running after this screen unbinds. The bind is requested only
	 * once, and when already bound the bar is synced at once.
	 */
	private void startAudioService(Intent startIntent) {
		
		startService(startIntent);

		if (!serviceBound) {
			
			bindingRequested = true;
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else {
			
			updateSeekBar();
		}
	}
	
	/**
	 * Finds the bar directly instead of through getSeekBar, then zeroes both the bar and the
	 * label.
	 */
	private void resetProgress() {
		
		if (seekBar == null) {

			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
		
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Reposts itself every 1000 ms while the player plays. The loop ends when playback stops or
	 * pauses, or when onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			
			if ((seekBar != null) && (audioService != null) &&
				(audioService.isPlaying() || audioService.isPaused())) {
				
				boolean isThisPlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
				boolean isThisTrack = (isThisPlaylist && (audioService.trackIndex == trackIndex));
				
				if (isThisTrack) {
				
					int position = audioService.getPosition();
					
					// Zero or negative positions show the start of the track.
					if (position > 0) {
						
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				if (audioService.isPlaying()) {
				
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Always looks the bar up again. When the player is prepared on this track it shows the live
	 * duration and position; otherwise it shows the cached position. It then installs the drag
	 * listener and sets the buttons.
	 */
	private void updateSeekBar() {
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null)) {

			boolean isThisPlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
			boolean isThisTrack = (isThisPlaylist && (audioService.trackIndex == trackIndex));
			
			// Both conditions are needed, because a prepared player on another track would report
			// that track's duration.
			if (audioService.isPrepared() && isThisTrack) {
			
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
				
				int totalTime = audioService.getDuration();
				
				if (totalTime > 0) {
					
					setTotalTime(TimeFormatter.format(totalTime));
				}
				else {

					setTotalTime("0:00");
				}
				
				if (audioService.isPlaying()) {
					
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				
				//Update the seek bar from the cached position.
				
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				
				// Without the cache service or an item, only the bar is zeroed and the label is
				// kept.
				if ((audioCacheService != null) && (item != null)) {

					int position = audioCacheService.getProgress(item.uri);
					
					if (position > 0) {
						
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {

					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
					// Only drags by the user count, so programmatic setProgress calls don't seek
					// or store again.
					if ((fromUser) && (audioService != null)) {
					
						boolean isThisPlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
						boolean isThisTrack = (isThisPlaylist && (audioService.trackIndex == trackIndex));
						
						// The player seeks only when it is on this track. Otherwise the new
						// position is just stored and used by the next startPlayback through
						// getSeekPosition.
						if (isThisTrack) {
							
							audioService.seekTo(progress);
						}
						
						setCurrentTime(TimeFormatter.format(progress));
						
						if (audioCacheService != null){
							
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
			});
			
			// The pause button shows only when the player is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isThisTrack);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible, and the whole buttons area uses the listener for
	 * the action that is offered.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		
		if (playButton == null) {
		
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (pauseButton == null) {
		
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Applies the same mapping as STATE_CHANGED, but reads the player's current state. loadTrack
	 * calls it so a newly shown track picks up playback already in progress.
	 */
	private void syncPlaybackState() {
		
		if (isPlayingCurrentTrack()) {
			
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState playbackState = audioService.getState();
			
			CacheState resolvedState;
			
			if (playbackState == AudioService.PlaybackState.Playing) {

				resolvedState = CacheState.PLAYING;
				updateSeekBar();
				stopBlink();
				
				// The PLAYING default gives way to any non-NONE cache state through
				// resolveCacheStatus.
				resolvedState = resolveCacheStatus(getCurrentUri(), resolvedState);
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {

				resolvedState = CacheState.PAUSED;
				startBlink();
			}
			else if (playbackState == AudioService.PlaybackState.Stopped){

				resolvedState = CacheState.STOPPED;
				resetProgress();
				stopBlink();
				
				resolvedState = resolveCacheStatus(getCurrentUri(), resolvedState);
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {

				stopBlink();
				
				if (playlist != null) {
					
					AudioItem currentItem = playlist.getItem(trackIndex);
					
					if (currentItem != null) {
						
						if (currentItem.isRemote()) {
							
							if ((audioCacheService == null) || (!audioCacheService.isStored(currentItem.uri))) {
							
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				
				return;
			}
			else {
				
				return;
			}

			showCacheStatus(resolvedState);
		}
		else {
			
			updatePlayPauseButtons(false);
			stopBlink();
		}
	}

	/**
	 * An index for which getItem returns null changes nothing, so the previous episode stays on
	 * screen.
	 */
	private void loadTrack(int index) {
		
		if (playlist != null) {
			
			AudioItem track = playlist.getItem(index);
			
			if (track != null) {
				
				//Save the index.
				
				trackIndex = index;
				
				//Load the actual track data.
				
				String title = track.title;
				String description = track.description;
				String date = "";
				
				if ((track.date != null) && (track.date.length() > 0)) {
				
					// A parsed date is shown relative to now with minute resolution. An unparsable
					// date is shown as the raw string.
					Date d = DateParser.parse(track.date);
					Date nowDate = new Date();
					
					if (d != null) {
						
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						
						date = track.date;
					}
				}
				
				TextView control = (TextView)findViewById(R.id.title_text);
				
				if (control != null) {
					
					control.setText(title);
				}
				
				control = (TextView)findViewById(R.id.track_text);
				
				if (control != null) {
					
					String track_text;
					
					if ((trackIndex != -1) && (playlist != null)) {

						// Shown 1-based; for example, index 0 in a five-item list gives the
						// arguments 1 and 5.
						track_text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					
						if (control != null) {
						
							control.setText(track_text);
							control.setVisibility(View.VISIBLE);
						}
					}
					else {
						
						if (control != null) {
						
							control.setVisibility(View.GONE);
						}
					}
				}
				
				control = (TextView)findViewById(R.id.date_text);
				
				if ((date != null) && (date.length() > 0)) {
				
					if (control != null) {
						
						control.setText(date);
						control.setVisibility(View.VISIBLE);
					}
				}
				else {
					
					if (control != null) {
						
						control.setVisibility(View.GONE);
					}
				}
				
				control = (TextView)findViewById(R.id.description_text);
				
				if (control != null) {
					
					control.setText(description != null ? description : getString(R.string.no_description));
				}
				
				String artist = "";
				
				TextView headingView = (TextView)findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				TextView textView = (TextView)findViewById(R.id.artist_text);
				
				// artist starts empty and isn't filled from the track here, so the else branch
				// hides the heading, line and text.
				if (artist.length() > 0) {
				
					if (headingView != null) {
						
						headingView.setVisibility(View.VISIBLE);
					}
	
					if (lineView != null) {
						
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
	
					if (headingView != null) {
						
						headingView.setVisibility(View.GONE);
					}
					
					if (lineView != null) {
						
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						
						textView.setVisibility(View.GONE);
					}
				}
	
				updateCacheStatus(track.uri);
				
				// The download bar stays visible only when this track is still downloading.
				boolean isAlreadyDownloading = (getCacheStatus(track.uri) == CacheState.DOWNLOADING);
				
				if (!isAlreadyDownloading) {
					
					hideDownloadProgress();
				}
				
				if (track.duration > 0) {
					
					setTotalTime(TimeFormatter.formatSeconds(track.duration));
					
					if (getSeekBar() != null) {
						
						// The seek bar runs in thousandths of the duration unit; for example, 90
						// becomes a max of 90000, matching the player positions.
						seekBar.setMax(track.duration * 1000);
					}
				}
				
				// The stored position is restored first; syncPlaybackState then replaces it with
				// the live one if the player is on this track.
				restoreProgress(track.uri);

				updateGotoMenuItem();
				updateMenuItems();
				syncPlaybackState();
				
				getActivityTitleForAnalytics();
				// Logs the episode title under the activity name looked up with activityId.
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, activityId) + ")", "Show Track", title);
			}
		}
	}
	
	private void hideDownloadProgress() {

		if (downloadProgress == null) {
			
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null) {
		
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the item when the player holds this playlist and its current index differs from the
	 * one on screen. The menu is invalidated only on change.
	 */
	private void updateGotoMenuItem() {
		
		if (gotoCurrentItem != null) {
			
			boolean visible = gotoCurrentItem.isVisible();
			boolean shouldBeVisible = ((audioService != null) && (trackIndex != -1) &&
										(isPlaylistActive()) && (!isCurrentTrack()));
			
			if (visible != shouldBeVisible) {
				
				gotoCurrentItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Skips ids already in the menu, so the same entry is not added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int titleId) {
		
		if (menu.findItem(menuId) == null) {
			
			menu.add(Menu.NONE, menuId, 0, titleId);
		}
	}
	
	/**
	 * Stops the timer only once the time text has been found. It then forces the text visible,
	 * because a blink could have left it hidden.
	 */
	private void stopBlink() {
		
		if ((blinkTimer != null) && (currentTimeText != null)) {
			
			blinkTimer.stop();
			
			//Make sure the time text field shows up.
			
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Wires the controls and restores trackIndex. playlist is null on a new instance, so the
	 * actual load usually happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast40160_activity_title);
		
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

		if (viewStub != null) {
			
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With -1 (View.NO_ID), the inflated controls keep the root id from their own layout.
			viewStub.setInflatedId(-1);
			
			View inflatedView = viewStub.inflate();
			
			if (inflatedView == null) {
				
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
		
		if (activityId == -1)
		{
			// Looked up once per instance, for the analytics name.
			activityId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast40160");
		}
		
		if (savedInstanceState != null) {
			
			// getInt returns 0 when the key is missing.
			trackIndex = savedInstanceState.getInt("Track");
			
			if ((playlist != null) && (trackIndex != -1)) {
				
				loadTrack(trackIndex);
			}
		}
		
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();

			if (intent != null) {
				
				int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast40160_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrack);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 picks the tint from the toolbar theme until onToolbarSwatchReady supplies a swatch
		// colour.
		applyTint(-1);
	}

	/**
	 * Loads the episode, reads the play mode, binds both services and registers the three
	 * receivers. onStop undoes each of these steps, so they pair on every start/stop cycle.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {

			//Grab the most recent playlist	
			playlist = Podcast40160_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			
			if (trackIndex != -1) {
				
				loadTrack(trackIndex);
			}
			else {
				
				Intent intent = getIntent();

				if (intent != null) {
					
					// Without an index in the intent, no track is shown until a later intent or a
					// service connection supplies one.
					int newSpot = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (newSpot != -1) {
						
						loadTrack(newSpot);
					}
				}
			}
		}
		
		playerType = PodcastPreferences.getPlayMode(this);

		// The player is only bound here, with BIND_AUTO_CREATE. It is started explicitly later by
		// startAudioService when the user plays.
		if (!serviceBound && !bindingRequested) {
			
			bindingRequested = true;
		
			Intent serviceStartIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceStartIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			
			bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		//Get the cache service running.
		
		if (!cacheBound && !cacheBindingRequested) {
			
			cacheBindingRequested = true;
		
			Intent cacheStartIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			
			// The cache service is started as well as bound, so it outlives this screen.
			// BIND_IMPORTANT is requested for it.
			startService(cacheStartIntent);
			bindService(cacheStartIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && (audioCacheService != null)) {
			
			// When the cache service is already bound, the files are reselected so its data
			// matches this screen.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast40160_cache.dat");
		}

		IntentFilter filter;
		
		// Each receiver is created and registered only when null; onStop unregisters it and sets
		// it back to null.
		if (audioServiceReceiver == null) {
			
			filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
			
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null){
			
			filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			
			if (fileDownloaderReceiver != null){
				
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			
			filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			
			if (audioCacheServiceReceiver != null) {
				
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		
		// Syncs the bar with whatever services are already bound; the connection callbacks repeat
		// this once they connect.
		updateSeekBar();
		
	}

	/**
	 * A title colour of -1 leaves the backgrounds unchanged. The tint is applied in every case,
	 * falling back to the theme when swatchColor is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int swatchColor) {
		
		if (titleColor != -1) {
			
			toolbarColor = titleColor;
			
			LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (toolbarLayout != null) {
				
				toolbarLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);

			if (headerLayout != null) {
				
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyTint(swatchColor);
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		
		// The cache save is requested while the service reference is still held, before it is
		// cleared below.
		AudioCacheService.requestSaveCache(Podcast40160_Episode.this, audioCacheService);

		if (serviceBound) {
			
			unbindService(audioServiceConnection);
			
			serviceBound = false;
			bindingRequested = false;
			audioService = null;
		}

		if (cacheBound) {
			
			unbindService(audioCacheServiceConnection);
			
			cacheBound = false;
			cacheBindingRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Forces both views to be found again on the next start; with seekBar null,
		// progressUpdater stops reposting.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Handles ids 11 to 19 added in onCreateContextMenu. Cases that break (11 with an item, 14 and
	 * 15) fall through to the play analytics below, while the rest return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		Intent intent;
		
		switch (item.getItemId()) {
		
			case 11:{

				if (playlist != null) {
					
					AudioItem trackItem = playlist.getItem(trackIndex);
					
					if (trackItem != null) {
						
						int requestCode = RequestCodes.next();
						// Builds an intent with a fresh request code that plays this track once
						// the download finishes.
						PendingIntent autoPlayIntent = Podcast40160.buildPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);

						if (audioCacheService != null) {
							
							audioCacheService.downloadFile(getCurrentUri(), false, true, autoPlayIntent);
						}
						else {
							
							// Without a bound cache service, the same download is requested
							// through an intent to the service.
							intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						
						break;
					}
				}
				
				return true;
			}
			
			case 12:{
				
				if (audioCacheService != null) {
					
					audioCacheService.startDownload(getCurrentUri(), false);
				}
				else {
					
					intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				return true;
			}			
			
			case 13:{
				
				if (audioCacheService != null) {
					
					audioCacheService.cancelDownload(getCurrentUri());
				}
				
				return true;
			}
			
			case 14:{
				
				startPlayback(PlayerType.STREAM);
				
				break;
			}
			
			case 15:{
				
				startPlayback(playerType);
				
				break;
			}
			
			case 16:{
				
				pausePlayback();
				
				return true;
			}
			
			case 17:{

				//Stop the playback.

				if (isPlaylistActive()) {
					
					Intent stopIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				
				return true;
			}
			
			case 18:{
				
				if (isPlaylistActive()) {
					
					audioService.seekTo(0);
					
					if (audioCacheService != null) {
						
						if (playlist != null) {
							
							AudioItem currentItem = playlist.getCurrentItem();
							
							if (currentItem != null) {
								
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}
					
					if (getSeekBar() != null) {
						
						if (isPlayingCurrentTrack()) {
							
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}			
				}			
				
				return true;
			}
			
			case 19:{
				
				if (audioCacheService != null) {
					
					audioCacheService.deleteFile(getCurrentUri());
				}
				else {
					
					intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				
				return true;
			}
			
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast40160");
		
		return true;
	}
	
	/**
	 * Builds the long-press menu. For a remote, unstored track it offers download, cancel, stream,
	 * pause and stop; otherwise it offers play, pause and stop. Rewind and delete depend on the
	 * bar and on a stored copy.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService != null) && (playlist != null)) {

			AudioItem item = playlist.getItem(trackIndex);
			boolean trackIsLocal = ((item != null) &&  (item.isRemote() && (!audioCacheService.isStored(getCurrentUri()))));
			
			if (trackIsLocal) {
				
				if (downloadEnabled && isDownloadable(getCurrentUri())) {
				
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentUri())) {
					
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				boolean allowStreaming = false;
				
				if (audioCacheService != null) {
					
					CacheState cacheState = audioCacheService.getStatus(getCurrentUri());
					
					// Streaming is offered only when the track is not already streaming,
					// downloading, downloaded, playing or paused.
					allowStreaming = ((cacheState != CacheState.STREAMING) && (cacheState != CacheState.DOWNLOADING) &&
							(cacheState != CacheState.DOWNLOADED) && (cacheState != CacheState.PLAYING) &&
							(cacheState != CacheState.PAUSED));
				}
								
				if (allowStreaming) {
					
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
	
				if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
					
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {

					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				
				if (audioService == null) {
					
					// audioService is null here, so isPlayingCurrentTrack is false and the
					// condition short-circuits; Play is added without touching the service.
					if (!isPlayingCurrentTrack() || (!audioService.isPlaying())) {
						
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					
					if (!isPlayingCurrentTrack() || (!audioService.isPlaying())) {
						
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					
					if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
						
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
	
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}			
				}			
			}
			
			if (seekBar != null) {
				
				// Rewind appears only once the bar has moved past the start.
				if (seekBar.getProgress() > 0) {
				
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			
			if (audioCacheService.isStored(getCurrentUri())) {
				
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
	    outState.putInt("Track", trackIndex);
	}

	/**
	 * setIntent makes a later onStart read the new extras. The playlist is replaced only when the
	 * manager has one.
	 */
	@Override
	public void onNewIntent(Intent intent) {

		if (intent != null) {
			
			setIntent(intent);
			
			Playlist currentPlaylist = Podcast40160_PlaylistManager.getCurrentPlaylist();
			
			if (currentPlaylist != null) {
			
				playlist = currentPlaylist;
			}
			
			int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (newTrack != -1) {
				
				loadTrack(newTrack);
			}
		}
	}

	@Override
	public void onBackPressed() {

		// finish() runs before the default back handling closes the screen.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The blink timer is stopped when the activity is destroyed, so it stops ticking.
		if (blinkTimer != null) {
			
			blinkTimer.stop();
		}
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Captures the four items that later visibility updates need, and pins share to the toolbar
	 * with its icon when sharing is enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			
			MenuItem share_item = menu.findItem(R.id.share);
			
			if (share_item != null) {

				share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (share_item != null) {
				    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    share_item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
		
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs before each display and recomputes every item. The goto item uses the playlist's
	 * current index, with -1 meaning the playlist has no current track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoCurrentItem != null) {
			
			if ((playlist != null) && (audioService != null)) {
			
				boolean isFromIntendedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				
				gotoCurrentItem.setVisible(isFromIntendedPlaylist && (currentTrack != -1) && (currentTrack != trackIndex));
			}
			else {
				
				gotoCurrentItem.setVisible(false);
			}
		}
		
		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
		
			String uri = getCurrentUri();
			AudioItem item =  playlist.getItem(trackIndex);
			boolean trackIsLocal = ((item != null) &&  (item.isRemote() && (!audioCacheService.isStored(uri))));
			
			if (downloadItem != null) {
				
				downloadItem.setVisible(trackIsLocal && isDownloadable(uri));
			}
			
			if (cancelDownloadItem != null) {
				
				cancelDownloadItem.setVisible(trackIsLocal && isQueuedOrDownloading(uri));
			}
			
			if (deleteItem != null) {
				
				deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isStored(getCurrentUri()));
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
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {

			case R.id.cancel_download:{
				
				if (audioCacheService != null) {
					
					audioCacheService.cancelDownload(getCurrentUri());
				}
				
				return true;
			}
		
			// Without a bound service, the delete request goes to the cache service through an
			// intent.
			case R.id.delete:{
				
				if (audioCacheService != null) {
					
					audioCacheService.deleteFile(getCurrentUri());
				}
				else {
					
					Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				
				return true;
			}
			
			case R.id.download:{
				
				if (audioCacheService != null) {

					audioCacheService.startDownload(getCurrentUri(), false);
				}
				else {
					
					Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				return true;
			}
			
			case R.id.goto_current_track:{
				
				//Go to the current track.
			
				if (playlist != null) {
				
					int currentTrack = playlist.getCurrentIndex();
					
					// A playlist reporting -1 has no current track, so the user gets a toast
					// instead of a reload.
					if (currentTrack != -1) {
						
						loadTrack(currentTrack);
					}
					else {
					
						Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
					}
				}
				else {
					
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
				
				return true;
			}
			
			case R.id.preferences:{
				
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				
				return true;
			}
			
			case R.id.rewind:{
				
				//Go to the start of the track.
				
				if (isPlaylistActive()) {
					
					audioService.seekTo(0);
					
					if (audioCacheService != null) {
						
						if (playlist != null) {
							
							AudioItem currentItem = playlist.getCurrentItem();
							
							if (currentItem != null) {
								
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}
					
					if (getSeekBar() != null) {
						
						if (isPlayingCurrentTrack()) {
							
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}			
				}
				
				return true;
			}
			
			// Shares "title (artist, album, date) uri". For example, title T with artist A, no
			// album and a parseable date gives "T (A, <date>) <uri>". With a playlist but no item,
			// the subject becomes the empty title.
			case R.id.share:{
				
				String subject;
				String title = "";
				
				subject = getTitle().toString();
	
				if (playlist != null) {
					
					AudioItem trackItem = playlist.getItem(trackIndex);
					
					if (trackItem != null) {

						title = trackItem.title;
	
						String artist = trackItem.artist;
						String album = trackItem.album;
						boolean showArtist = (artist != null && artist.length() > 0);
						boolean showAlbum = (album != null && album.length() > 0);
						String date = trackItem.date;
						boolean showDate = ((date != null) && (date.length() > 0));
						
						if (showArtist || showAlbum || showDate) {
							
							title += " (";
							
							if (showArtist) {
								
								title += artist;
								
								if (showAlbum) {
									
									title += ", " + album;
								}
								
								if (showDate) {
									
									Date d = DateParser.parse(date);
									
									if (d != null) {
										
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (showAlbum) {
								
								title += album;
								
								if (showDate) {
									
									Date d = DateParser.parse(date);
									
									if (d != null) {
										
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (showDate) {
								
								Date d = DateParser.parse(date);
								
								if (d != null) {
									
									// With only a date, no comma precedes it. A date that won't
									// parse adds nothing inside the parentheses.
									title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							
							title += ")";
						}
						
						title += " ";
						title += trackItem.uri;
					}

					subject = title;
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				
				startActivity(intent);
				
				return true;
			}
			
			case R.id.stop:{
				
				//Stop the playback.
				
				if (isPlaylistActive()) {
					
					Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void setContentView() {

		// Supplies the layout that MivorioActivity sets as the content view.
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Static, so one checker serves every instance of this screen.
	 */
	private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {

		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {

		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {

    	// The same title resource used for the toolbar in onCreate.
    	return getString(R.string.Podcast40160_activity_title);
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
	protected boolean isDetailActivity() {
		
		return true;
	}
}
