/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar,
 * download progress, status text, and options and context menus for streaming, downloading,
 * cancelling, deleting, rewinding and sharing. onStart takes the playlist from
 * Podcast15577_PlaylistManager, loads the chosen episode with loadTrack, binds AudioService and
 * AudioCacheService, and registers three local broadcast receivers; onStop saves the cache and
 * undoes each of these. The shared state is the playlist and trackIndex. Most methods compare them
 * with the service's playlist and trackIndex to decide whether the player is on this episode.
 * Service callbacks and broadcasts then keep the controls, seek bar, status text and menu items in
 * step with playback and cache state.
 */
package com.mivorio.dev5592.app509392;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev5592.app509392.AudioService.PlaybackState;
import com.mivorio.dev5592.app509392.CacheItem.CacheState;

import java.util.Date;

/**
 * Screen for a single episode. Its view fields are looked up lazily and may stay null when the
 * layout lacks them, so every use checks for null first.
 */
public class Podcast15577_Episode extends MivorioActivity
{
/* UI elements */

	private ProgressBar downloadProgress;

	/**
	 * Found lazily through getSeekBar or setupSeekBar and cleared in onStop, so each start looks
	 * the view up again.
	 */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTime. startBlink and the blink runnable do nothing while this
	 * is still null.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Shared by setStatus and setStatusMessage. A later call to either one overwrites whatever
	 * text the other wrote.
	 */
	private TextView statusText;

	/**
	 * The play and pause buttons are swapped by visibility in showPlayingControls. At most one of
	 * them is visible after each call.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The click listener of this container is replaced on every showPlayingControls call, so a tap
	 * anywhere in it plays or pauses to match the visible button.
	 */
	private View buttonsContainer;

	/**
	 * Taken from the inflated menu in onCreateOptionsMenu. These stay null until the menu exists,
	 * and every updater checks for null before using them.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Obtained in onCreate. Used to register the three receivers in onStart and unregister them in
	 * onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;

/* State */

	int sourceId = -1;
	/**
	 * Null until onStart, onNewIntent or a player connection supplies one. Almost every helper
	 * returns early or reports false while it is null.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown episode, or -1 before any is loaded. Only loadTrack changes it after the
	 * playlist has an item there, and it is kept across recreation under the "Track" key.
	 */
	private int trackIndex = -1;
	/**
	 * Flipped on each tick of the blink runnable, so successive ticks alternate the current-time
	 * text between visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShareOption = true;
	private int toolbarColor;
	/**
	 * Tint for the control icons and texts. Replaced by applyColor with either the given color or
	 * one derived from the toolbar theme.
	 */
	private int iconColor = 0xDFFFFFFF;

	/**
	 * Replaced from PodcastPreferences in onStart. Passed to startPlayback by the play button and
	 * by context item 15.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Caches the lookup so later calls skip findViewById. Returns null when the layout has no seek
	 * bar.
	 */
	private SeekBar getSeekBar ()
	{
		if ( seekBar == null ) seekBar = (SeekBar) findViewById (R.id.seekbar );
		return seekBar;
	}

/* Playback */

	private boolean serviceBound;
	/**
	 * Set just before bindService, so a second onStart or play tap does not bind again while the
	 * first bind is in flight. onStop clears it only when the bind has completed.
	 */
	private boolean playerBindPending;
	/**
	 * Filled from the binder's reference in onServiceConnected and cleared on disconnect or
	 * onStop. Any callback may therefore see null here.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Plays the same role for the cache service as playerBindPending does for the player: it
	 * blocks a second bind in onStart.
	 */
	private boolean cacheBindPending;
	private AudioCacheService cacheService;
	/**
	 * Receivers are created and registered once per start and set back to null in onStop, which is
	 * how onStart knows whether to register them again.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Not reassigned in this class. When false, download entries are left out of the context menu
	 * and download items are hidden in onPrepareOptionsMenu.
	 */
	static private boolean cacheEnabled = true;
	/**
	 * Static, so one checker serves every instance of this screen when isParentReachable is asked.
	 */
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Main-thread handler that runs the delayed status refresh after a downloaded file is deleted.
	 */
	final private Handler handler = new Handler();

/* Utilities */

	private CacheState resolveCacheState (String fileUri, CacheState defaultState)
	{
		// Falls back to defaultState when the cache service is unbound or reports NONE. For
		// example, a default of PLAYING with a cache status of DOWNLOADED yields DOWNLOADED, while
		// NONE yields PLAYING.
		CacheState status = (cacheService != null) ? cacheService.getStatus(fileUri) : CacheState.NONE;
		if ( status != CacheState.NONE ) return status;
		return defaultState;
	}

	/**
	 * A color of -1 means "derive from the theme": iconColor becomes the contrast color of the
	 * toolbar theme. If the theme attribute resolves to 0, iconColor keeps its previous value. Any
	 * other color is used as given.
	 */
	private void applyColor (int color)
    {
        if ( color == -1 )
        {
			int toolbarTheme = ThemeUtils.getAttributeResourceId ( this, R.attr.toolbar_theme );

			if ( toolbarTheme != 0 )
			{
				color = ThemeUtils.getContrastColor ( ThemeUtils.getThemeColor ( this, toolbarTheme ) );
				iconColor = color;
			}
		}
		else
		{
			iconColor = color;
		}

        // The same tint goes on both images, so whichever one showPlayingControls reveals later
        // already matches.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if ( playImage != null ) playImage.setColorFilter ( iconColor, PorterDuff.Mode.SRC_IN );

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if ( pauseImage != null ) pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		// These locals shadow the cached fields on purpose, so tinting works even before the
		// fields are looked up and leaves the fields unchanged.
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if ( currentTimeText != null ) currentTimeText.setTextColor ( iconColor );

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if ( statusText != null ) statusText.setTextColor ( iconColor );

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if ( totalTimeText != null ) totalTimeText.setTextColor ( iconColor );

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if ( trackText != null ) trackText.setTextColor ( iconColor );

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if ( dateText != null ) dateText.setTextColor ( iconColor );
    }

	/**
	 * Adds the entry only when no item with this id exists yet, so a branch that reaches the same
	 * id twice still shows one entry.
	 */
	private void addMenuItem ( ContextMenu menu, int menuId, int menuTextId )
	{
		MenuItem item = menu.findItem ( menuId );
		if ( item != null ) return;
		menu.add ( 0, menuId, 0, menuTextId );
	}

	/**
	 * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
	 * no item there. isCurrentFile rejects empty input, so the empty result never counts as a
	 * match.
	 */
	private String getCurrentFileUri ()
	{
		if ( playlist != null )
		{
			AudioItem track = playlist.getItem ( trackIndex );
			if ( track != null ) return track.uri;
		}

		return "";
	}

	/**
	 * Progress is in the seek bar's units: loadTrack sets the max to item.duration * 1000, so a
	 * 90-second episode gives a max of 90000. Returns 0 when there is no seek bar.
	 */
	private int getSeekPosition ()
	{
		SeekBar seekBar = getSeekBar();
		if ( seekBar != null ) return seekBar.getProgress();
		return 0;
	}

	/**
	 * Null or empty URIs count as "not current", so broadcasts with a missing file extra are
	 * ignored.
	 */
	private boolean isCurrentFile ( String fileUri )
	{
		if ( fileUri == null || fileUri.length () == 0 ) return false;

		String currentFileUri = getCurrentFileUri ();
		return fileUri.equals ( currentFileUri );
	}

	/**
	 * Returns false while the cache is unbound. Otherwise downloading is allowed unless the file
	 * is queued, downloading, downloaded or playing; for example NONE, CANCELLED or ERROR allow
	 * it.
	 */
	private boolean canDownload ( String fileUri )
	{
		if ( cacheService == null ) return false;
		CacheState status = cacheService.getStatus ( fileUri );
		return status != CacheState.QUEUED &&
			status != CacheState.DOWNLOADING &&
			status != CacheState.DOWNLOADED &&
			status != CacheState.PLAYING;
	}

	/**
	 * Narrower than isQueuedOrDownloading: a file that is only queued returns false here.
	 */
	private boolean isDownloading ( String fileUri )
	{
		if ( cacheService == null ) return false;
		CacheState status = cacheService.getStatus ( fileUri );
		return status == CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading ( String fileUri )
	{
		if ( cacheService == null ) return false;
		CacheState status = cacheService.getStatus ( fileUri );
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	/**
	 * Reports NONE when the cache service is unbound, so callers can compare states without
	 * checking for null.
	 */
	private CacheState getCacheState ( String fileUri )
	{
		return (cacheService != null) ? cacheService.getStatus ( fileUri ) : CacheState.NONE;
	}

	/**
	 * Asks the playlist whether the service holds the same playlist. Says nothing about which
	 * track is loaded or whether audio is playing.
	 */
	private boolean isPlaylistActive ()
	{
		if ( audioService == null ) return false;
		if ( playlist == null ) return false;
		Playlist servicePlaylist = audioService.getPlaylist();
		if ( playlist.isSamePlaylist ( servicePlaylist ) ) return true;
		return false;
	}

	/**
	 * Compares with the playlist's own current index, not the service's trackIndex. A shared
	 * playlist object can move its index while this screen still shows an older episode.
	 */
	private boolean isCurrentTrack ()
	{
		if ( playlist == null ) return false;
		int currentIndex = playlist.getCurrentIndex ();
		if ( currentIndex == trackIndex ) return true;
		return false;
	}

	/**
	 * True whenever the service holds the same playlist and points at this episode, even when it
	 * is paused or stopped. Callers that need active playback check isPlaying separately.
	 */
	private boolean isPlayingCurrentTrack ()
	{
		if ( audioService == null ) return false;
		if ( playlist == null ) return false;
		Playlist servicePlaylist = audioService.getPlaylist();
		if ( !playlist.isSamePlaylist(servicePlaylist) ) return false;
		if ( audioService.trackIndex != trackIndex ) return false;
		return true;
	}

	/**
	 * The "go to current" item shows only when the service holds this playlist and the playlist's
	 * current index differs from the shown episode. The menu is invalidated only when visibility
	 * actually changes, which avoids redrawing the toolbar on every call.
	 */
	private void updateGotoItem ()
	{
		if ( gotoCurrentItem == null ) return;
		boolean wasVisible = gotoCurrentItem.isVisible();
		boolean isVisible = false;
		if ( audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack() ) isVisible = true;

		if ( wasVisible != isVisible )
		{
			gotoCurrentItem.setVisible ( isVisible );
			supportInvalidateOptionsMenu ();
		}
	}

	/**
	 * "remote" means the item is remote and not yet stored. Example: a remote, unstored,
	 * not-queued item shows Download and hides Delete. Once it is stored, remote becomes false,
	 * Download and Cancel hide, and Delete shows. The menu is invalidated once at the end, however
	 * many items changed.
	 */
	private void updateMenuItems ()
	{
		boolean needsRefresh = false;

		if ( cacheService != null && playlist != null )
		{
			String fileUrl = getCurrentFileUri ();
			AudioItem currentItem = playlist.getItem ( trackIndex );
			boolean remote = (currentItem != null && currentItem.isRemote() && !cacheService.isStored(fileUrl));

			if ( downloadItem != null )
			{
				boolean wasVisible = downloadItem.isVisible();
				boolean shouldBeVisible = remote && canDownload ( fileUrl );
				if ( wasVisible != shouldBeVisible )
				{
					downloadItem.setVisible ( shouldBeVisible );
					needsRefresh = true;
				}
			}

			if ( cancelDownloadItem != null )
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = remote && isDownloading ( fileUrl );
				if ( wasVisible != shouldBeVisible )
				{
					cancelDownloadItem.setVisible ( shouldBeVisible );
					needsRefresh = true;
				}
			}

			if ( deleteItem != null )
			{
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = currentItem != null && currentItem.isRemote() && cacheService.isStored ( getCurrentFileUri() );
				if ( wasVisible != isVisible )
				{
					deleteItem.setVisible ( isVisible );
					needsRefresh = true;
				}
			}
		}
		else
		{
			if ( downloadItem != null && downloadItem.isVisible() )
			{
				downloadItem.setVisible ( false );
				needsRefresh = true;
			}

			if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
			{
				cancelDownloadItem.setVisible ( false );
				needsRefresh = true;
			}

			if ( deleteItem != null && deleteItem.isVisible() )
			{
				boolean isVisible = false;
				deleteItem.setVisible ( isVisible );
				needsRefresh = true;
			}
		}

		if ( needsRefresh ) supportInvalidateOptionsMenu ();
	}

	/**
	 * Indexes with no item are ignored and trackIndex stays as it was. Otherwise the index is
	 * recorded first, because every later step reads trackIndex through getCurrentFileUri or the
	 * service checks.
	 */
	private void loadTrack ( int index )
	{
		if ( playlist == null ) return;
		final AudioItem item = playlist.getItem ( index );
		if ( item == null ) return;

		trackIndex = index;
		final String title = item.title;
		final String description = item.description;
		String itemDate = "";

		// Dates that DateParser can read are shown relative to now at minute resolution with
		// abbreviated units. Unreadable dates are shown as the raw string, and a missing or empty
		// date hides the date line.
		if ( item.date != null && item.date.length() > 0 )
		{
			Date itemDateParsed = DateParser.parse ( item.date );
			Date today = new Date();

			if ( itemDateParsed != null )
			{
				itemDate = DateUtils.getRelativeTimeSpanString(
					itemDateParsed.getTime(),
					today.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
			}
			else
			{
				itemDate = item.date;
			}
		}

		TextView titleView = (TextView) findViewById(R.id.title_text);
		if ( titleView != null ) titleView.setText ( title );

		TextView trackText = (TextView) findViewById(R.id.track_text);
		String trackLabel = null;
		// Shown one-based: index 0 in a 12-item playlist gives the string resource filled with 1
		// and 12.
		if ( trackIndex != -1 && playlist != null ) trackLabel = getString ( R.string.x_of_y, trackIndex + 1, playlist.size() );
		if ( trackText != null )
		{
			if ( trackLabel != null )
			{
				trackText.setText ( trackLabel );
				trackText.setVisibility ( View.VISIBLE );
			}
			else
			{
				trackText.setVisibility ( View.GONE );
			}
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if ( itemDate != null && itemDate.length() > 0 )
		{
			if ( dateText != null )
			{
				dateText.setText ( itemDate );
				dateText.setVisibility ( View.VISIBLE );
			}
		}
		else
		{
			if ( dateText != null ) dateText.setVisibility ( View.GONE );
		}

		TextView descriptionText = (TextView) findViewById ( R.id.description_text );
		if ( descriptionText != null )
		{
			String finalDescription = description;
			// Only a null description is replaced by the placeholder. An empty string is shown as
			// empty.
			if ( finalDescription == null ) finalDescription = getString(R.string.no_description);
			descriptionText.setText ( finalDescription );
		}

		int artistVisibility = View.GONE;
		String artist = (String) "";
		if ( artist.length() > 0 ) artistVisibility = View.VISIBLE;
		View artistLine = findViewById ( R.id.artist_line );
		TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		if ( artistVisibility == View.VISIBLE )
		{
			if (artistHeadingText != null) artistHeadingText.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

			if (artistText != null)
			{
				artistText.setText("");
			}
			if (artistText != null)
			{
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingText != null) artistHeadingText.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);

			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}

		// Cache status is written first. syncWithService may overwrite it afterwards with the
		// service's view.
		updateCacheStatus ( item.uri );

		CacheState status = getCacheState ( item.uri );
		// A download bar left over from another episode is hidden unless this file is the one
		// downloading now.
		if ( status != CacheState.DOWNLOADING ) hideDownloadProgress();

		// With a duration of 0 or less, the total time and seek-bar max keep their previous
		// values. restoreSeekPosition then writes the cached position into that range.
		if ( item.duration > 0 )
		{
			setTotalTime ( TimeFormatter.formatSeconds (item.duration) );
			if ( getSeekBar() != null ) seekBar.setMax ( item.duration * 1000 );
		}
		restoreSeekPosition ( item.uri );

		// The menu and service syncing run after trackIndex is set, so they judge the newly shown
		// episode and not the previous one.
		updateGotoItem ();
		updateMenuItems ();
		syncWithService ();

		getActivityTitleForAnalytics();
		Analytics.logEvent ( "Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title );
	}

	/**
	 * Maps the service's playback state onto the controls and status text. Without a service
	 * nothing changes, and a service on another episode or playlist gives the stopped look with
	 * the time text blinking.
	 */
	private void syncWithService ()
	{
		if ( audioService == null ) return;
		// As in the receiver, a service on another track shows the stopped look.
		if ( !isPlayingCurrentTrack() )
		{
			showPlayingControls ( false );
			startBlink ();
			return;
		}
		showPlayingControls ( audioService.isPlaying() );

		// Playing refreshes the seek bar and blinks the time; Paused stops the blink so the time
		// stays steady; Stopped zeroes progress. Playing and Stopped let a more specific cache
		// status, such as DOWNLOADED, win over the default.
		AudioService.PlaybackState state = audioService.getState();
		CacheState ps = CacheState.STOPPED;

		if ( state == AudioService.PlaybackState.Playing )
		{
			setupSeekBar();
			startBlink();
			ps = resolveCacheState ( getCurrentFileUri(), CacheState.PLAYING );
		}
		else if ( state == AudioService.PlaybackState.Paused )
		{
			stopBlink();
			ps = CacheState.PAUSED;
		}
		else if ( state == AudioService.PlaybackState.Stopped )
		{
			resetProgress();
			startBlink();
			ps = resolveCacheState ( getCurrentFileUri(), CacheState.STOPPED );
		}
		else if ( state == AudioService.PlaybackState.Preparing )
		{
			// Preparing only shows the buffering message for remote files that are not stored yet.
			// It returns before setStatus so that message is not replaced.
			startBlink();
			if ( playlist != null )
			{
				AudioItem item = playlist.getItem ( trackIndex );

				if ( item != null && item.isRemote() )
				{
					if ( cacheService == null || !cacheService.isStored(item.uri) ) setStatusMessage ( getString(R.string.buffering) );
				}
			}

			return;
		}
		else
		{
			// Any other state leaves the status text as it was.
			return;
		}

		setStatus ( ps );
	}

	/**
	 * Does nothing until the current-time view has been looked up. It also makes the text visible
	 * at once, so the blink starts from a shown state.
	 */
	private void startBlink ()
	{
		if ( blinkHelper == null || currentTimeText == null ) return;
		blinkHelper.start ();
		currentTimeText.setVisibility ( View.VISIBLE );
	}

	/**
	 * Looks up the seek bar itself because onStop clears the field.
	 */
	private void resetProgress ()
	{
		if ( seekBar == null ) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null ) seekBar.setProgress ( 0 );
		setCurrentTime ( "0:00" );
	}

	private void stopBlink ()
	{
		if ( blinkHelper != null ) blinkHelper.stop ();
	}

	private void updateCacheStatus ( String fileUri )
	{
		if ( cacheService != null ) setStatus ( cacheService.getStatus (fileUri) );
	}

	/**
	 * STOPPED and READY show no text. Every other state shows the label that CacheState gives for
	 * it.
	 */
	private void setStatus ( CacheState status )
	{
		if ( statusText == null ) statusText = (TextView) findViewById(R.id.status_text);
		if ( statusText != null )
		{
			if ( status == CacheState.STOPPED || status == CacheState.READY ) statusText.setText ( "" );
			else statusText.setText ( status.getLabel(this) );
		}
	}

	private void setTotalTime ( String totalTime )
	{
		if ( totalTimeText == null ) totalTimeText = (TextView) findViewById(R.id.time_total);
		if ( totalTimeText != null ) totalTimeText.setText ( totalTime ); 
	}

	private void setCurrentTime ( String currentTime )
	{
		if ( currentTimeText == null ) currentTimeText = (TextView) findViewById(R.id.time_current);
		if ( currentTimeText != null ) currentTimeText.setText ( currentTime );
	}

	private void setStatusMessage ( String message )
	{
		if ( statusText == null ) statusText = (TextView) findViewById(R.id.status_text);
		if ( statusText != null ) statusText.setText ( message );
	}

	/**
	 * Shows the last position the cache stored for this file. For example, 0 or -1 both show the
	 * start as "0:00", and 65000 is shown through TimeFormatter.format.
	 */
	private void restoreSeekPosition ( String fileUri )
	{
		if ( cacheService == null ) return;
		int position = cacheService.getProgress ( fileUri );
		// A stored position of 0 or less shows the start of the track.
		if ( getSeekBar() != null )
		{
			seekBar.setProgress ( position > 0 ? position : 0 );
			setCurrentTime ( position > 0 ? TimeFormatter.format(position) : "0:00" );
		}
	}

	/**
	 * Always looks the seek bar up again, then returns early while the player is unbound. When the
	 * service has prepared this episode, max, position and total time come from the service and a
	 * progress poll starts. Otherwise only the cached position, or 0, is shown. The change
	 * listener and the play or pause look are set again on each call.
	 */
	private void setupSeekBar ()
	{
		seekBar = (SeekBar) findViewById (R.id.seekbar );
		if ( seekBar == null || audioService == null ) return;

		// Same-playlist check plus the service's track index. This is the same test as
		// isPlayingCurrentTrack, written inline.
		boolean isCorrectTrack = ( playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) ) && audioService.trackIndex == trackIndex;

		if ( audioService.isPrepared() && isCorrectTrack )
		{
			seekBar.setMax ( audioService.getDuration () );
			String time = "0:00";
			int position = audioService.getPosition ();

			if ( position > 0 )
			{
				seekBar.setProgress ( position );
				time = TimeFormatter.format(position);
			}
			else seekBar.setProgress ( 0 );

			setCurrentTime ( time );
			int duration = audioService.getDuration ();
			String totalTime = (duration > 0) ? TimeFormatter.format ( duration ) : "0:00";
			setTotalTime ( totalTime );

			// Starts the once-a-second poll only while audio is playing. progressUpdater keeps
			// rescheduling itself after that.
			if ( audioService.isPlaying()) seekBar.postDelayed ( progressUpdater, 1000 );
		}
		else
		{
			AudioItem item = null;
			if ( playlist != null ) item = playlist.getItem ( trackIndex );

			if ( cacheService != null && item != null )
			{
				int position = cacheService.getProgress ( item.uri );

				if ( position > 0 )
				{
					seekBar.setProgress ( position );
					setCurrentTime ( TimeFormatter.format(position) );
				}
				else
				{
					seekBar.setProgress ( 0 );
					setCurrentTime ( "0:00" );
				}
			}
			else
			{
				seekBar.setProgress ( 0 );
			}
		}

		// The listener is replaced on every call rather than added, so repeated calls do not stack
		// listeners.
		seekBar.setOnSeekBarChangeListener ( new SeekBar.OnSeekBarChangeListener ()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags count, and nothing happens while the player is unbound. The
				// service seeks only when it is on this episode. Otherwise the position is just
				// saved in the cache, and startPlayback later sends it as SEEK_TO.
				if ( !fromUser || audioService == null ) return;

				if ( (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) ) && audioService.trackIndex == trackIndex ) audioService.seekTo ( progress );
				setCurrentTime ( TimeFormatter.format(progress) );

				if ( cacheService != null ) cacheService.setProgress ( getCurrentFileUri(), progress );
			}
		} );

		boolean showPauseLayout = false;
		if ( audioService.isPlaying() && isCorrectTrack ) showPauseLayout = true;
		showPlayingControls ( showPauseLayout );
	}

	/**
	 * Acts only when the service is on this episode. The PAUSED status is written to the cache
	 * before the pause intent, so the status broadcast and the cache agree.
	 */
	private void pausePlayback ()
	{
		if ( audioService == null ) return;

		if ( playlist != null && ((playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex) )
		{
			if ( cacheService != null ) cacheService.setStatus ( getCurrentFileUri(), CacheState.PAUSED );
			Intent intent = new Intent ( "com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
			startService( intent );
		}
	}

	/**
	 * Returns early for a missing playlist or an invalid index. If the player is bound, the
	 * playlist is handed to it before any intent is sent. The item then takes one of three paths:
	 * direct play for local, downloaded or live items; play from cache for stored remote items;
	 * or, for unstored remote items, a stream or download chosen by mode.
	 */
	private void startPlayback (PlayerType mode)
	{
		if ( playlist == null || playlist.isValidIndex(trackIndex) == false ) return;

		if ( audioService != null )
		{
			audioService.setPlaylist ( playlist );
			audioService.playerType = 2;
			audioService.setActive ( true );
		}

		AudioItem item = playlist.getItem ( trackIndex );
		if ( item == null ) return;

		// Local or already downloaded items and live streams skip the cache logic and go straight
		// to the final play branch.
		if ( !item.isLocalFile() && !item.isDownloaded() && !item.isLiveStream() )
		{
			// Items that are neither local nor remote are never started from here.
			if ( item.isLiveStream() || !item.isRemote() ) return;

			if ( cacheService != null )
			{
				// A stored copy is played from the cache. The seek bar position goes both into the
				// intent and into the cache, so a later restore shows the same spot.
				if ( cacheService.isStored(item.uri) )
				{
					Intent intent = new Intent ( "com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
					intent.putExtra ( "com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex );
					intent.putExtra ( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2 );
					int currentPosition = getSeekPosition ();
					intent.putExtra ( "com.mivorio.dev5592.app509392.extra.SEEK_TO", currentPosition );
					cacheService.setProgress ( item.uri, currentPosition );
					boolean isCached = (audioService != null) && isCurrentFile ( audioService.getCurrentItem().uri ) && audioService.isStreaming();
					setStatus ( isCached ? CacheState.STREAMING : CacheState.PLAYING );
					startAndBindPlayer ( intent );
				}
				else
				 {
					// Streaming sends the PLAY intent as well, starting at the current seek
					// position. The status shows STREAMING unless the service already reports
					// local playback of this same file.
					if ( mode == PlayerType.STREAM )
					{
						Intent intent = new Intent( "com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
						intent.putExtra ( "com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex );
						intent.putExtra ( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2 );

						int currentPosition = getSeekPosition ();
						intent.putExtra ( "com.mivorio.dev5592.app509392.extra.SEEK_TO", currentPosition );
						cacheService.setProgress ( item.uri, currentPosition );

						boolean isCached = (audioService != null) && isCurrentFile ( audioService.getCurrentItem().uri ) && audioService.isLocalPlayback();
						setStatus ( isCached ? CacheState.PLAYING : CacheState.STREAMING);
						startAndBindPlayer ( intent );
					}
					else if ( canDownload(item.uri) )
					{
						String fileUri = item.uri;
						if ( fileUri == null || fileUri.length() == 0 ) return;

						if ( StorageUtils.isExternalStorageAvailable() )
						{
							int currentPosition = getSeekPosition();
							cacheService.setProgress ( item.uri, currentPosition );
							boolean success = cacheService.startDownload ( fileUri, true );

							if ( success == false )
							{
								Toast.makeText ( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText (this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else
			{
				// With no cache service bound, remote playback cannot be resolved, so the user is
				// told and nothing starts.
				Toast.makeText ( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Local, downloaded or live items: the PLAY intent is sent directly and the cache only
			// records the start position when it is bound.
			Intent intent = new Intent ( "com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
			intent.putExtra ( "com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
			intent.putExtra ( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2 );

			int currentPosition = getSeekPosition();
			intent.putExtra ( "com.mivorio.dev5592.app509392.extra.SEEK_TO", currentPosition );
			if ( cacheService != null ) cacheService.setProgress ( item.uri, currentPosition );

			setStatus ( CacheState.PLAYING );
			startAndBindPlayer ( intent );
		}
	}

	/**
	 * The intent is started first so the service keeps running, then bound if needed. When already
	 * bound, the seek bar is refreshed at once. Otherwise onServiceConnected does that once the
	 * bind completes.
	 */
	private void startAndBindPlayer ( Intent intent )
	{
		startService ( intent );

		if ( serviceBound == false )
		{
			playerBindPending = true;
			bindService ( intent, playerConnection, Context.BIND_AUTO_CREATE );
		}
		else
		{
			setupSeekBar ();
		}
	}

	/**
	 * Shows pause while playing and play otherwise, and points the whole container's tap at the
	 * matching action.
	 */
	private void showPlayingControls ( boolean isPlaying )
	{
		if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( buttonsContainer == null ) buttonsContainer = findViewById(R.id.buttons);

		if ( buttonsContainer != null ) buttonsContainer.setOnClickListener ( isPlaying ? pauseListener : playListener);
		if ( playButton != null ) playButton.setVisibility ( isPlaying ? View.GONE : View.VISIBLE);
		if ( pauseButton != null ) pauseButton.setVisibility ( isPlaying ? View.VISIBLE : View.GONE );
	}

	private PlayClickListener playListener = new PlayClickListener();

	/**
	 * Plays using the mode read from preferences in onStart, then logs the play.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick ( View view)
		{
			startPlayback ( playerType );

			// log the play action
			getActivityTitleForAnalytics();
			Analytics.logEvent ( "Podcast Episode", "Play", "Podcast15577" );
		}
	}

	private PauseClickListener pauseListener = new PauseClickListener();

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick ( View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Each tick flips the current-time text's visibility. The tick timing is left to BlinkTimer.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
            if (currentTimeText != null)
			{
				if (blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reconciles this screen's playlist with the one the service holds. If the service's playlist
	 * is empty, this one is handed over. If the service holds an equal playlist, its instance is
	 * adopted. If the service holds a different one, it is replaced only when not preparing,
	 * playing or paused. With no local playlist, the service's playlist is adopted only when it
	 * was set by this screen's class.
	 */
	private android.content.ServiceConnection playerConnection = new android.content.ServiceConnection()
	{
		@Override
		public void onServiceConnected ( android.content.ComponentName componentName, android.os.IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get ();
			// The service comes through a reference that may already be cleared. In that case the
			// screen stays unbound and serviceBound remains false.
			if ( audioService == null ) return;

			serviceBound = true;
			// setupSeekBar runs before the playlists are reconciled, so it judges the playlist
			// this screen held when the bind completed.
			setupSeekBar();

			if ( playlist != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist ();

				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist ( playlist );
					audioService.playerType = 2;
				}
				else
				{
					if ( playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's instance makes current-index changes made by the
						// service visible through playlist.getCurrentIndex.
						playlist = servicePlaylist;
					}
					else
					{
						PlaybackState state = servicePlaylist.state;
						// A different playlist that is preparing, playing or paused is left alone,
						// so opening this screen does not interrupt it.
						if ( state == PlaybackState.Preparing || state == PlaybackState.Playing || state == PlaybackState.Paused )
						{
						}
						else
						{
							audioService.setPlaylist ( playlist );
							audioService.playerType = 2;
						}
					}
				}

				supportInvalidateOptionsMenu();

				Playlist currentPlaylist = playlist;
				// When the service is paused on this very episode, the blink is stopped so the
				// paused time stays readable.
				if ( audioService != null && currentPlaylist.getCurrentIndex() == trackIndex )
				{
					if ( audioService.state == PlaybackState.Paused )
					{
						AudioItem pausedTrack = currentPlaylist.getCurrentItem();
						if ( pausedTrack != null )
						{
							if ( pausedTrack.isSameAs(audioService.getCurrentItem()) )
							{
								stopBlink();
							}
						}
					}
				}
				return;
			}

			Playlist servicePlaylist = audioService.getPlaylist();

			if ( servicePlaylist != null )
			{
				if ( servicePlaylist.size() > 0 )
				{
					// Only playlists set with player type 2 and whose activity class name matches,
					// or contains the stored fragment, are taken over, and their current track is
					// loaded.
					if ( audioService.getPlayerType() == 2 )
					{
						String activityClassName = Podcast15577_Episode.this.getClass().getName();

						if ( activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.classNameFragment))
						{
							playlist = servicePlaylist;
							loadTrack ( playlist.getCurrentIndex() );
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected ( android.content.ComponentName componentName )
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Once connected, the cache service selects its data file and loads this podcast's cache. Then
	 * the status, seek position and menu items for the shown episode are refreshed.
	 */
	private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection ()
	{
		@Override
		public void onServiceConnected (android.content.ComponentName componentName, android.os.IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get ();
			cacheBound = true;

			if ( cacheService != null )
			{
				cacheService.selectFile ("audio_cache.dat");
				cacheService.loadCache ("Podcast15577_cache.dat");

				if ( playlist != null )
				{
					AudioItem item = playlist.getItem ( trackIndex );
					if ( item != null )
					{
						updateCacheStatus ( item.uri );
						// A cached position is restored only when the service is not on this
						// episode. Otherwise the service's live position takes priority.
						boolean playlistPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						if ( !playlistPlaying ) restoreSeekPosition ( item.uri );
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected (android.content.ComponentName componentName)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Runs each second while the service plays. It copies the service position into the seek bar
	 * only when the service is on this episode, and reschedules only while playing, so a pause
	 * updates the bar once and ends the poll.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()) )
			{
				boolean isCorrectPlaylist = ( playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) );
				boolean isCorrect = isCorrectPlaylist && audioService.trackIndex == trackIndex;

				if ( isCorrect )
				{
					int position = audioService.getPosition ();

					if ( position > 0 )
					{
						seekBar.setProgress ( position );
						setCurrentTime ( TimeFormatter.format(position) );
					}
					else
					{
						seekBar.setProgress ( 0 );
						setCurrentTime ( "0:00" );
					}
				}

				if ( audioService.isPlaying() ) seekBar.postDelayed ( progressUpdater, 1000 );
			}
		}
	};

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader, and only for the
	 * shown episode's URI. Each one also refreshes the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive ( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						long progress = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0L);

						// With a known total, both values are scaled by toProgressUnits so long
						// byte counts fit the progress bar's int range. The bar hides once
						// progress reaches the max.
						if ( total > 0L )
						{
							String progressText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(progressText);
							int currentProgress = TimeFormatter.toProgressUnits(progress);
							int maxProgress = TimeFormatter.toProgressUnits(total);

							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null)
							{
								downloadProgress.setMax(maxProgress);
								downloadProgress.setProgress(currentProgress);
								downloadProgress.setVisibility((currentProgress < maxProgress) ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							// With no total, there is no bar to fill, so only the downloaded byte
							// count is shown.
							setStatusMessage(TimeFormatter.formatBytes (context, progress, context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			}
			else
			{
				if ( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action) )
				{
					String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

					if ( fromUri != null && fromUri.length() > 0 )
					{
						if ( fromUri.equals(getCurrentFileUri()))
						{
							setStatus ( CacheState.CANCELLED );
							hideDownloadProgress();
							updateMenuItems();
						}
					}
				}
				else if ( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action) )
				{
					String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

					if ( fromUri != null && fromUri.length() > 0 )
					{
						if ( fromUri.equals(getCurrentFileUri()))
						{
							String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");

							// A non-empty error message from the downloader is shown in the error
							// format. Otherwise the generic ERROR status label is used.
							if ( errorMessage != null && errorMessage.length() > 0 )
							{
								setStatusMessage(context.getString(R.string.error_message, errorMessage));
							}
							else
							{
								setStatus(CacheState.ERROR);
							}

							hideDownloadProgress();
							updateMenuItems();
						}
					}
				}
			}
		} // End onReceive
	}

	/**
	 * Handles player broadcasts: playback state, position, track change and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive ( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");

				// State changes apply only for player type 2 when the playlist's current index is
				// this episode and the broadcast item matches that playlist's current item. Any
				// other case resets the controls to the stopped look.
				if ( playerType == 2 &&
					(playlist != null) &&
					(currentItem != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					(currentItem.isSameAs( playlist.getCurrentItem())) )
				{
					// valueOf throws when the state extra is missing or not a PlaybackState name.
					PlaybackState state = PlaybackState.valueOf ( stateName );
					boolean shouldShowPlaying = state == PlaybackState.Playing;
					showPlayingControls ( shouldShowPlaying );

					if ( state == PlaybackState.Playing )
					{
						setupSeekBar ();
						startBlink ();

						CacheState playState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
						setStatus ( playState );
						updateGotoItem ();
					}
					else if ( state == PlaybackState.Paused )
					{
						stopBlink ();
						setStatus ( CacheState.PAUSED );
					}
					else if ( state == PlaybackState.Stopped )
					{
						resetProgress ();
						startBlink ();

						CacheState stoppedState = resolveCacheState ( getCurrentFileUri(), CacheState.STOPPED );
						setStatus ( stoppedState );
					}
					else if ( state == PlaybackState.Preparing )
					{
						startBlink ();
						AudioItem item = (playlist != null) ? playlist.getItem ( trackIndex ) : null;

						if ( item != null && item.isRemote() )
						{
							if ( cacheService == null || !cacheService.isStored(item.uri) ) setStatusMessage ( getString(R.string.buffering) );
						}
					}
				}
				else
				{
					resetProgress();
					showPlayingControls ( false );
					startBlink ();
				}
			}
			else
			{
				// Positions for this episode move the seek bar and are stored in the cache, so a
				// later visit restores them.
				if ( "com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action) )
				{
					String fileUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");

					if ( isCurrentFile(fileUri))
					{
						int position = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
						SeekBar seekBar = getSeekBar();

						if ( seekBar != null )
						{
							seekBar.setProgress ( position );
							setCurrentTime ( TimeFormatter.format(position) );
						}

						if ( cacheService != null ) cacheService.setProgress ( fileUri, position );
					}
				}
				else if ( "com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
				{
				}
				else if ( "com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action) )
				{
					// Follows the player to a new track only while it holds this playlist. A
					// broadcast for the track already shown is ignored.
					int index = intent.getIntExtra ( "com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1 );

					if ( index != trackIndex && isPlaylistActive() )
					{
						loadTrack ( index );
					}
				}
				else if ( "com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action) )
				{
					// Only shown while the player is bound.
					if ( audioService != null ) setStatus ( CacheState.ERROR );
				}
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts. Each branch acts only for the shown episode's URI,
	 * except LOADED, which checks the cache file name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive ( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra ("com.mivorio.dev5592.app509392.extra.FILENAME");
				if ( filename != null )
				{
					// Either of the two cache files this screen loads can change what is stored,
					// so both refresh the menu.
					boolean isAudioFile = filename.equals ( "audio_cache.dat" ) || filename.equals ( "Podcast15577_cache.dat");
					if ( isAudioFile ) updateMenuItems();
				}
			}
			else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ( fromUri == null || fromUri.length() == 0 ) return;

				if ( fromUri.equals(getCurrentFileUri()) ) updateMenuItems ();
			}
			else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ( fromUri == null || fromUri.length() == 0 ) return;

				if ( fromUri.equals(getCurrentFileUri()))
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatus ( CacheState.DOWNLOADED );

					// When the service is on this episode, its live position is saved together
					// with the DOWNLOADED status.
					if ( fromUri != null && cacheService != null && playlist != null )
					{
						// -1 marks "service not playing this episode". Then only the DOWNLOADED
						// status is stored, and the last progress is kept.
						int currentPosition = -1;

						if ( isPlayingCurrentTrack() )
						{
							currentPosition = audioService.getPosition();
						}

						if ( currentPosition != -1 )
						{
							cacheService.setProgressWithStatus ( fromUri, currentPosition, CacheState.DOWNLOADED );
						}
						else
						{
							cacheService.setStatus ( fromUri, CacheState.DOWNLOADED );
						}
					}
				}
			}
			else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if ( fromUri == null || fromUri.length() == 0 ) return;

				if ( fromUri.equals(getCurrentFileUri()))
				{
					setStatusMessage ( context.getString(R.string.status_deleted) );

					// The "deleted" message stays for 4.5 seconds. Then the status returns to the
					// player's state, or to the cache status when the player is idle or unbound,
					// and the menu is refreshed.
					if ( handler != null )
					{
						handler.postDelayed ( new Runnable()
						{
							@Override
							public void run()
							{
								if ( audioService != null )
								{
									if ( audioService.isPlaying() )
									{
										setStatus ( CacheState.PLAYING );
									}
									else if ( audioService.isPaused() )
									{
										setStatus ( CacheState.PAUSED );
									}
									else if ( cacheService != null )
									{
										setStatus ( cacheService.getStatus(getCurrentFileUri()) );
									}
								}
								else if ( cacheService != null )
								{
									setStatus ( cacheService.getStatus(getCurrentFileUri()) );
								}

								updateMenuItems ();
							}
						}, 4500 );
					}

					Toast.makeText ( Podcast15577_Episode.this, context.getString(R.string.downloaded_file_deleted ), Toast.LENGTH_LONG).show();
				}
			}
			else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals(getCurrentFileUri()))
					{
						setStatus(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals(getCurrentFileUri()))
					{
						String error = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");

						if ( error != null && error.length() > 0 )
						{
							setStatusMessage(context.getString(R.string.error_message, error));
						}
						else
						{
							setStatus(CacheState.ERROR);
						}

						updateMenuItems();
					}
				}
			}
			else if ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals(getCurrentFileUri()) )
					{
						// The status extra must be a CacheState name; valueOf throws on any other
						// string. A missing extra is skipped.
						String status = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");

						if ( status != null )
						{
							CacheState state = CacheState.valueOf ( status );
							setStatus ( state );
							updateMenuItems();
						}
					}
				}
			}
		}
	}

/* Implementation */
	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return getString(R.string.Podcast15577_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray ( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared static checker with the given key string.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	@Override
	public void onBackPressed ()
	{
		// finish is called before super, so the screen closes even if the base class handles back
		// in some other way.
		finish ();
		super.onBackPressed ();
	}

	/**
	 * Ids 11 to 19 match those added in onCreateContextMenu. Download-and-play, stream and play
	 * break out of the switch to the shared play logging. Every other handled id returns true at
	 * once, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		int menuItem = item.getItemId ();

		switch ( menuItem )
		{
			case 11:
			{
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem ( trackIndex );

					if ( audioItem != null )
					{
						int actionRequestCode = RequestCodes.next();
						// The pending intent gets a fresh request code from RequestCodes.next,
						// which keeps it separate from other pending intents. The cache then uses
						// it to start playback when the download ends.
						PendingIntent autoPlayPendingIntent = Podcast15577.createPlayPendingIntent ( this, playlist, trackIndex, audioItem.title, actionRequestCode );

						if ( cacheService != null )
						{
							cacheService.downloadFile ( getCurrentFileUri(), false, true, autoPlayPendingIntent );
						}
						else
						{
							// Without a bound cache service, the download is requested through an
							// intent that carries the same auto-play data.
							Intent intent = new Intent ( "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra ( "com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri() );
							intent.putExtra ( "com.mivorio.dev5592.app509392.extra.AUTOPLAY", true );
							intent.putExtra ( "com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", autoPlayPendingIntent );
							startService ( intent );
						}
					}
					else return true;
				}
				else return true;

				break;
			}

			case 12:
			{
				if ( cacheService != null )
				{
					cacheService.startDownload ( getCurrentFileUri(), false );
				}
				else
				{
					Intent intent = new Intent ( "com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra ( "com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri() );
					intent.putExtra ( "com.mivorio.dev5592.app509392.extra.AUTOPLAY", false );
					startService ( intent );
				}

				return true;
			}

			case 13:
			{
				if ( cacheService != null ) cacheService.cancelDownload ( getCurrentFileUri() );
				return true;
			}

			case 14:
			{
				startPlayback ( PlayerType.STREAM );
				break;
			}

			case 15:
			{
				startPlayback ( playerType );
				break;
			}

			case 16:
			{
				if ( isPlayingCurrentTrack() ) pausePlayback();
				return true;
			}

			case 17:
			{
				if ( isPlaylistActive() )
				{
					Intent intent = new Intent ( "com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class );
					startService ( intent );
				}

				return true;
			}

			case 18:
			{
				if ( isPlaylistActive() )
				{
					// Rewind sends the player to the start and saves 0 for the playlist's current
					// item. The seek bar is zeroed only when the player is on the shown episode.
					audioService.seekTo ( 0 );
					if ( cacheService != null && playlist != null )
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if ( currentItem != null ) cacheService.setProgress ( currentItem.uri, 0 );
					}

					if ( getSeekBar() != null && isPlayingCurrentTrack() )
					{
						seekBar.setProgress ( 0 );
						setCurrentTime ( "0:00" );
					}
				}

				return true;
			}

			case 19:
			{
				if ( cacheService != null )
				{
					// Deletes the shown episode's file directly when the cache is bound, or
					// through a delete intent otherwise.
					cacheService.deleteFile ( getCurrentFileUri() );
				}
				else
				{
					Intent intent = new Intent ( "com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra ( "com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri() );
					startService ( intent );
				}

				return true;
			}

			default:
				return super.onContextItemSelected ( item );
		}

		// log the play action
		getActivityTitleForAnalytics();
		Analytics.logEvent ( "Podcast Episode", "Play", "Podcast15577" );
		return true;
	}

	@Override
	public void onCreate ( Bundle savedInstanceState )
	{
		// Inflates the control layout, wires play and pause clicks and long-press menus, sets the
		// source index and applies theme colors. Playlist loading is mostly left to onStart.
		super.onCreate ( savedInstanceState );
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle ( R.string.Podcast15577_activity_title );

		android.view.ViewStub stub = (android.view.ViewStub) findViewById ( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource ( R.layout.episode_controls );
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId ( -1 );
			View view = stub.inflate();
			// If nothing was inflated, the stub is hidden so it takes no space.
			if ( view == null ) stub.setVisibility ( View.GONE );
		}

		if ( playButton == null ) playButton = (ImageButton) findViewById ( R.id.play );
		if ( playButton != null )
		{
			playButton.setOnClickListener ( playListener );
			registerForContextMenu ( playButton );
		}

		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById ( R.id.pause );
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener ( pauseListener );
			registerForContextMenu ( pauseButton );
		}

		if ( buttonsContainer == null ) buttonsContainer = findViewById( R.id.buttons );
		if ( buttonsContainer != null )
		{
			registerForContextMenu ( buttonsContainer );
		}

		// Index of the parent podcast activity, used in the analytics label that loadTrack logs.
		if ( sourceId == -1 ) sourceId = AppUtils.getActivityIndex ( this, "com.mivorio.dev5592.app509392.Podcast15577" );

		// The playlist is still unset here in a new instance. The restored trackIndex is then
		// loaded by onStart once it has fetched the playlist.
		if ( savedInstanceState != null )
		{
			trackIndex = savedInstanceState.getInt ( "Track" );
			if ( playlist != null && trackIndex != -1 ) loadTrack ( trackIndex );
		}

		if ( playlist != null && trackIndex == -1 )
		{
			Intent intent = getIntent();

			if ( intent != null )
			{
				int selectedTrack = intent.getIntExtra ( "TRACK_INDEX", -1 );
				playlist = Podcast15577_PlaylistManager.getCurrentPlaylist();
				loadTrack ( selectedTrack );
			}
		}

	// ADD AD BANNER
		AdLoader.loadBanner ( this, (LinearLayout) findViewById(R.id.contentAdLayout ) );
		// Makes the hardware volume keys control music volume on this screen.
		setVolumeControlStream ( AudioManager.STREAM_MUSIC );
		// Starts with theme-derived colors. onToolbarSwatchReady later replaces them with swatch
		// colors.
		applyColor ( -1 );
	}

	/**
	 * Builds the long-press menu. Items that are local, missing or already stored get play, pause
	 * and stop entries. Remote items not yet stored get download, cancel and stream entries, plus
	 * pause and stop. Rewind and delete are added at the end for every case.
	 */
	@Override
	public void onCreateContextMenu ( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu ( menu, view, menuInfo );

		if ( menu == null ) return;
		menu.setHeaderTitle ( R.string.audio_context_menu_title );
		// Without a cache service or playlist, only the header title is shown.
		if ( cacheService == null || playlist == null ) return;

		AudioItem item = playlist.getItem ( trackIndex );

		if ( item == null || !item.isRemote() || cacheService.isStored(getCurrentFileUri()) )
		{
			if ( audioService == null )
			{
				if ( !isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem ( menu, 15, R.string.audio_context_menu_play );
				}
			}
			else
			{
				if ( !isPlayingCurrentTrack() || !audioService.isPlaying() )
				{
					addMenuItem ( menu, 15, R.string.audio_context_menu_play );
				}

				if ( isPlayingCurrentTrack() && audioService.isPlaying() ) addMenuItem ( menu, 16, R.string.audio_context_menu_pause );
				if ( isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ) addMenuItem ( menu, 17, R.string.audio_context_menu_stop );
			}
		}
		else
		{
			if ( cacheEnabled )
			{
				if ( canDownload(getCurrentFileUri()) )
				{
					addMenuItem ( menu, 11, R.string.audio_context_menu_download_and_play );
					addMenuItem ( menu, 12, R.string.audio_context_menu_download );
				}
			}

			if ( isQueuedOrDownloading(getCurrentFileUri()) ) addMenuItem ( menu, 13, R.string.audio_context_menu_cancel_download );

			// Streaming is offered only while the file is not streaming, downloading, downloaded,
			// playing or paused.
			boolean enabled = getCacheState(getCurrentFileUri()) != CacheState.DOWNLOADING;
			if ( enabled )
			{
				CacheState state = getCacheState(getCurrentFileUri());

				enabled = (state != CacheState.STREAMING) &&
					(state != CacheState.DOWNLOADING) &&
					(state != CacheState.DOWNLOADED) &&
					(state != CacheState.PLAYING) &&
					(state != CacheState.PAUSED);
			}

			if ( enabled ) addMenuItem ( menu, 14, R.string.audio_context_menu_stream );
			if ( isPlayingCurrentTrack() && audioService.isPlaying() ) addMenuItem ( menu, 16, R.string.audio_context_menu_pause );
			if ( isPlayingCurrentTrack() && (audioService.isPlaying() ||audioService.isPaused()) ) addMenuItem ( menu, 17, R.string.audio_context_menu_stop );
		}

		// Rewind is offered only when the seek bar is past the start.
		if ( seekBar != null && seekBar.getProgress() > 0 ) addMenuItem ( menu, 18, R.string.audio_context_menu_rewind );
		if ( cacheService.isStored(getCurrentFileUri()) ) addMenuItem ( menu, 19, R.string.audio_context_menu_delete );
	}

	/**
	 * Inflates the options menu and keeps the four items that updateGotoItem, updateMenuItems and
	 * onPrepareOptionsMenu toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate ( R.menu.podcast_episode_options_menu, menu );

		gotoCurrentItem = menu.findItem ( R.id.goto_current_track );
		downloadItem = menu.findItem ( R.id.download );
		cancelDownloadItem = menu.findItem ( R.id.cancel_download );
		deleteItem = menu.findItem ( R.id.delete );

		// The share item is pinned to the toolbar with its icon, or removed entirely when sharing
		// is off.
		if ( showShareOption )
		{
			MenuItem shareItem = menu.findItem ( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

				if ( shareItem != null )
				{
					shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon ( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem ( R.id.share );
		}

		boolean ok = super.onCreateOptionsMenu ( menuInflater, menu, true );
		return ok;
	}

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();

		// LOAD ACTUAL AD
		AdLoader.loadBanner ( this, (LinearLayout) findViewById(R.id.contentAdLayout ) );
	}

	/**
	 * Stops the blink so the timer does not keep toggling a view after the screen is gone.
	 */
	@Override
	public void onDestroy ()
	{
		super.onDestroy ();
		stopBlink ();
	}

	/**
	 * A new intent replaces the stored one, and the manager's current playlist replaces the local
	 * one when there is one. A TRACK_INDEX of -1 or missing keeps the episode already shown.
	 */
	@Override
	public void onNewIntent ( Intent intent )
	{
		if ( intent != null )
		{
			setIntent ( intent );
			Playlist currentPlaylist = Podcast15577_PlaylistManager.getCurrentPlaylist();

			if ( currentPlaylist != null )
			{
				playlist = currentPlaylist;
			}

			int selectedTrack = intent.getIntExtra ( "TRACK_INDEX", -1 );

			if ( selectedTrack != -1 )
			{
				loadTrack ( selectedTrack );
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		int menuItem = item.getItemId();
		Intent intent;

		switch (menuItem)
		{
			// Options menu handler. Download, cancel and delete act on the shown episode's file.
			// Download and delete fall back to service intents when the cache is unbound, while
			// cancel needs the bound service.
			case R.id.cancel_download:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUri());
				}

				return true;
			}

			case R.id.delete:
			{
				if (cacheService != null)
				{
					cacheService.deleteFile(getCurrentFileUri());
				}
				else
					{
					intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}

				return true;
			}

			case R.id.download:
			{
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentFileUri(), false);
				}
				else
					{
					intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;
			}

			// Loads the playlist's current index. A toast is shown when there is no current track
			// or no playlist.
			case R.id.goto_current_track:
			{
				String alertMessage = null;

				if (playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();

					if (currentTrack != -1)
					{
						loadTrack(currentTrack);
						return true;
					}
					else
						{
						alertMessage = getString(R.string.no_current_track);
					}
				}
				else
				{
					alertMessage = getString(R.string.error_no_playlist);
				}

				if (alertMessage != null)
				{
					Toast.makeText ( this, alertMessage, Toast.LENGTH_LONG ).show ();
				}

				return true;
			}

			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}

			case R.id.rewind:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;
			}

			// Builds "title (author, subtitle, date) uri" from the fields present. For example,
			// title "Ep 5", no author, album "Show" and a readable date give "Ep 5 (Show,
			// <formatted date>) <uri>". A date alone follows the parenthesis without a comma. With
			// no playlist the screen title is shared; with a playlist but no item at trackIndex,
			// an empty text is shared.
			case R.id.share:
			{
				String shareText = "";
				String pageTitle = getTitle().toString();

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						String itemTitle = audioItem.title;
						String itemAuthor = audioItem.artist;
						String itemSubtitle = audioItem.album;
						String itemDateText = audioItem.date;
						boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
						boolean hasSubtitle = itemSubtitle != null && itemSubtitle.length() > 0;
						boolean hasDate = itemDateText != null && itemDateText.length() > 0;

						if ( hasAuthor || hasSubtitle || hasDate )
						{
							itemTitle += " (";

							if ( hasAuthor )
							{
								itemTitle += itemAuthor;

								if ( hasSubtitle ) itemTitle += ", " + itemSubtitle;

								if ( hasDate )
								{
									Date date = DateParser.parse(itemDateText);

									if ( date != null )
									{
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if ( hasSubtitle )
							{
								itemTitle += itemSubtitle;

								if ( hasDate )
								{
									Date itemDate2 = DateParser.parse(itemDateText);

									if ( itemDate2 != null )
									{
										itemTitle += ", " + DateUtils.formatDateTime(this, itemDate2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if ( hasDate )
							{
								Date itemDate3 = DateParser.parse(itemDateText);

								if ( itemDate3 != null )
								{
									itemTitle += DateUtils.formatDateTime(this, itemDate3.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							itemTitle += ")";
						}

						itemTitle += " ";
						itemTitle += audioItem.uri;
						shareText = itemTitle;
					}

					pageTitle = shareText;
				}

				intent = new Intent( Intent.ACTION_SEND );
				intent.setType("text/plain");
				String detailTitle = pageTitle;
				intent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, detailTitle));
				startActivity( intent );
				return true;
			}

			// Stop is sent only while the player holds this playlist.
			case R.id.stop:
			{
				if ( isPlaylistActive() )
				{
					intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}
		}

		return super.onOptionsItemSelected ( item );
	}

	@Override
	public void onPause ()
	{
		super.onPause ();
	}

	/**
	 * Recomputes every toggled item each time the menu is prepared. The goto test uses the
	 * playlist's current index, and cancel here covers queued downloads as well as active ones.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		if ( gotoCurrentItem != null )
		{
			if ( (playlist != null) && (audioService != null) )
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean shouldShowAction = isSamePlaylist && (currentIndex != -1) && (currentIndex != trackIndex);
				gotoCurrentItem.setVisible ( shouldShowAction );
			}
			else gotoCurrentItem.setVisible ( false );
		}

		if ( !cacheEnabled || cacheService == null || playlist == null )
		{
			if ( downloadItem != null ) downloadItem.setVisible ( false );
			if ( cancelDownloadItem != null ) cancelDownloadItem.setVisible ( false );
			if ( deleteItem != null ) deleteItem.setVisible ( false );
		}
		else
		{
			String fileUrl = getCurrentFileUri ();
			AudioItem item = playlist.getItem ( trackIndex );
			boolean remote = (item != null && item.isRemote() && !cacheService.isStored(fileUrl));
			if ( downloadItem != null ) downloadItem.setVisible ( remote && canDownload(fileUrl) );
			if ( cancelDownloadItem != null ) cancelDownloadItem.setVisible ( remote && isQueuedOrDownloading(fileUrl) );
			if ( deleteItem != null ) deleteItem.setVisible ( item != null && item.isRemote() && cacheService.isStored(getCurrentFileUri()) );
		}

		return super.onPrepareOptionsMenu ( menu );
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedState)
	{
		super.onRestoreInstanceState ( savedState );
	}

	@Override
	public void onResume ()
	{
		super.onResume ();
	}

	@Override
	public void onSaveInstanceState ( Bundle savedState)
	{
		super.onSaveInstanceState ( savedState );
		// Saved so onCreate can restore the episode after recreation.
		savedState.putInt ( "Track", trackIndex );
	}

	/**
	 * Order matters: the playlist and episode are loaded first, then the services are bound, then
	 * the receivers are registered. The final setupSeekBar returns early until the player service
	 * has connected.
	 */
	@Override
	public void onStart ()
	{
		super.onStart();

		if ( playlist == null ) playlist = Podcast15577_PlaylistManager.getCurrentPlaylist ();

		if ( playlist != null )
		{
			int index = 0;

			if ( trackIndex != -1 )
			{
				index = trackIndex;
				loadTrack ( index );
			}
			else
			{
				Intent intent = getIntent();

				if ( intent != null )
				{
					index = intent.getIntExtra ( "TRACK_INDEX", -1 );

					if ( index != -1 ) loadTrack ( index );
				}
			}
		}

		// Read on every start, so a preference change takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayMode ( this );

		// The player is only bound here, not started; BIND_AUTO_CREATE creates it if needed. A
		// play action later starts it through startAndBindPlayer.
		if ( !serviceBound && playerBindPending == false )
		{
			playerBindPending = true;
			Intent intent = new Intent ( "com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class );
			intent.putExtra ( "com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2 );
			bindService ( intent, playerConnection, Context.BIND_AUTO_CREATE );
		}

		if ( !cacheBound && !cacheBindPending )
		{
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it.
			cacheBindPending = true;
			Intent intent = new Intent ( "com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			startService ( intent );
			bindService ( intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ( cacheBound )
		{
			if ( cacheService != null )
			{
				cacheService.selectFile ( "audio_cache.dat" );
				cacheService.loadCache ( "Podcast15577_cache.dat" );
			}
		}

		// Receivers are registered only when their field is null, and onStop unregisters them and
		// sets the field back to null. Each start therefore registers each receiver once.
		if ( audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter ( "com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED" );
			filter.addAction ( "com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction ( "com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED" );
			filter.addAction ( "com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED" );
			filter.addAction ( "com.mivorio.dev5592.app509392.broadcast.ERROR" );
			filter.addCategory ( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver ();

			if ( audioReceiver != null ) localBroadcastManager.registerReceiver ( audioReceiver, filter );
		}

		if ( fileDownloaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter ( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction ( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS" );
			filter.addAction ( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED" );
			filter.addAction ( "com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR" );
			filter.addCategory ( Intent.CATEGORY_DEFAULT );
			fileDownloaderReceiver = new FileDownloaderReceiver ();

			if ( fileDownloaderReceiver != null ) localBroadcastManager.registerReceiver ( fileDownloaderReceiver, filter );
		}

		if ( cacheReceiver == null )
		{
			IntentFilter filter = new IntentFilter ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED" );
			filter.addAction ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING" );
			filter.addAction ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED" );
			filter.addAction ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED" );
			filter.addAction ( "com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR" );
			filter.addCategory ( Intent.CATEGORY_DEFAULT );
			cacheReceiver = new AudioCacheServiceReceiver ();

			if ( cacheReceiver != null ) localBroadcastManager.registerReceiver ( cacheReceiver, filter );
		}

		setupSeekBar ();
	}

	/**
	 * The cache save is requested while the service reference still exists, before unbinding
	 * clears it. Unbinding also resets the pending flags so the next onStart binds again.
	 */
	@Override
	public void onStop ()
	{
		super.onStop ();

		AudioCacheService.requestSaveCache ( this, cacheService );

		if ( serviceBound )
		{
			unbindService ( playerConnection );
			serviceBound = false;
			playerBindPending = false;
			audioService = null;
		}

		if ( cacheBound )
		{
			unbindService ( cacheConnection );
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if ( audioReceiver != null )
		{
			localBroadcastManager.unregisterReceiver ( audioReceiver );
			audioReceiver = null;
		}

		if ( fileDownloaderReceiver != null )
		{
			localBroadcastManager.unregisterReceiver ( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}

		if ( cacheReceiver != null )
		{
			localBroadcastManager.unregisterReceiver ( cacheReceiver );
			cacheReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Looks the download bar up lazily and hides it if the layout has one.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A swatch color of -1 means no swatch, and the backgrounds are left as they are. The text
	 * color goes to applyColor, where -1 again falls back to the theme contrast color.
	 */
	@Override
	protected void onToolbarSwatchReady ( int swatchColor, int textColor )
	{
		if ( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if ( musicControls != null ) musicControls.setBackgroundColor ( toolbarColor );
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if ( episodeHeader != null ) episodeHeader.setBackgroundColor ( toolbarColor );
		}

		applyColor ( textColor );
	}

	@Override
	protected void setContentView ()
	{
		// Supplies the layout that onCreate's lookups and the control stub rely on.
		setContentView ( R.layout.audio_episode_main );
	}
}
