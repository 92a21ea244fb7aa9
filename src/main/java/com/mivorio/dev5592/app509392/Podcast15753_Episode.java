/*
 * Shows one podcast episode from a playlist and drives its playback and offline download through
 * two bound services: an audio service that plays tracks and a cache service that keeps stored
 * files, their status and saved positions. onStart loads the playlist, shows the chosen track,
 * binds both services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers, so the service fields are null while the
 * activity is stopped. Buttons, the context menu and the options menu turn user actions into
 * intents to the services, or into direct calls when a service is bound. The services report back
 * through broadcasts that update the status text, seek bar, play/pause buttons and menu items, all
 * keyed to the track at currentTrackIndex.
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

public class Podcast15753_Episode extends MivorioActivity {

	// Whether downloading episodes is offered
	private static final boolean downloadEnabled = true;
	
	/**
	 * Shared listener instances. updatePlayPauseButtons swaps which one the buttons container
	 * uses, so a click on the container plays or pauses to match the visible button.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Set from the binder in onServiceConnected and cleared in onServiceDisconnected and onStop.
	 * Every use must allow for null, because clicks and broadcasts can arrive before binding
	 * completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * audioServiceBound becomes true after a successful connection. bindingPending is set when
	 * bindService is called and stops onStart from binding a second time while the first
	 * connection is still pending.
	 */
	private boolean audioServiceBound;
	private boolean bindingPending;
	/**
	 * Same pair of flags for the cache service connection, set and cleared in the same places as
	 * the audio service flags.
	 */
	private boolean cacheBound;
	private boolean cacheBindingPending;
	/**
	 * Flipped by the blink runnable on each tick, so the current-time text alternates between
	 * visible and invisible.
	 */
	private boolean blinkOn;
	/**
	 * Started for playing, stopped and preparing states, and stopped on pause and in onDestroy.
	 * Its runnable does nothing until currentTimeView has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Obtained in onCreate. onStart and onStop use it to register and unregister the receivers, so
	 * it must exist before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onStart creates
	 * and registers it only when the field is null, and onStop unregisters it and clears the
	 * field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Activity index used in analytics labels; it stays -1 until onCreate looks it up.
	 */
	int analyticsId = -1;
	
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Playlist being shown. It comes from Podcast15753_PlaylistManager, or is adopted from the
	 * audio service when the service already holds a playlist naming this activity.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is shown. showTrack changes it only after the playlist yields a track at
	 * the new index, and it is saved under the key Track when the activity is recreated.
	 */
	private int currentTrackIndex = -1;
	
	/**
	 * Looked up in onCreateOptionsMenu and null until the menu exists, so every visibility update
	 * checks it first.
	 */
	private MenuItem gotoCurrentTrackItem;
	
	/**
	 * Download, cancel and delete items, whose visibility follows the cache state of the shown
	 * file.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Looked up lazily by the download progress and hide handlers.
	 */
	private ProgressBar downloadProgress;

	/**
	 * When true the share item is pinned to the action bar; when false it is removed from the
	 * menu.
	 */
	private boolean showShareOption = true;
	
	/**
	 * Default play mode; onStart replaces it with the saved preference each time.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Posts the delayed status restore that follows a deletion notice.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * View fields are looked up lazily. onStop clears statusView and seekBar so they are found
	 * again after a restart.
	 */
	private android.widget.SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private android.widget.TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsContainer;
	/**
	 * Tint for the play and pause icons and the text views; applyAccentColor replaces it.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Toolbar background colour stored by onToolbarSwatchReady.
	 */
	private int color;

	/**
	 * A swatch of -1 means there is no swatch colour. In that case the contrast colour of the
	 * toolbar theme is used if the theme attribute resolves; otherwise accentColor keeps its
	 * previous value. The chosen colour tints the play and pause icons with SRC_IN, so only their
	 * opaque pixels take it, and recolours the time, status, track and date text.
	 */
	private void applyAccentColor(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				swatchColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				accentColor = swatchColor;
			}
		} else {
			accentColor = swatchColor;
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
	
	/**
	 * Returns the cache status for the URI passed as status. When the cache service is unbound or
	 * reports NONE, it returns stateWhenNone instead. For example, with the cache service unbound,
	 * a call with PLAYING yields PLAYING.
	 */
	private CacheItem.CacheState getCacheStateOr(String status, CacheItem.CacheState stateWhenNone) {
		CacheItem.CacheState status2 = audioCacheService != null ? audioCacheService.getStatus(status) : CacheItem.CacheState.NONE;
		return status2 != CacheItem.CacheState.NONE ? status2 : stateWhenNone;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached, passing the key
		// material.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15753_activity_title);
	}

	@Override
	protected void setContentView() {
		// Supplies the episode layout to the base class.
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	

	private static final int CONTEXT_MENU_PLAY_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_ID = 16;
	private static final int CONTEXT_MENU_STOP_ID = 17;
	private static final int CONTEXT_MENU_REWIND_ID = 18;
	private static final int CONTEXT_MENU_DOWNLOAD_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_ID = 13;
	private static final int CONTEXT_MENU_DELETE_ID = 19;
	private static final int CONTEXT_MENU_STREAM_ID = 14;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;
	
	/**
	 * Builds the context menu for the play button, pause button and buttons container. Nothing is
	 * added unless both the cache service and the playlist are present. A remote track that is not
	 * yet stored gets download, cancel, stream, pause and stop options according to its cache
	 * state. Any other track gets play, pause and stop according to the playback state. Rewind and
	 * delete are added in both cases when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// A null menu returns here, before the header is set.
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			// The item is checked before the stored test, since getCurrentFileUri falls back to an
			// empty string when there is no track.
			if (item != null && item.isRemote() && !audioCacheService.isStored(getCurrentFileUri())) {
				if (downloadEnabled && canDownload(getCurrentFileUri())) {
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_ID, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, CONTEXT_MENU_CANCEL_ID, R.string.audio_context_menu_cancel_download);
				}
				// Stream option - don't show when streaming, downloading, downloaded, playing or paused
				CacheItem.CacheState status = getCacheState(getCurrentFileUri());
				// Streaming is offered only when the cache state is none of the five listed. For
				// example, a QUEUED or NONE item may still be streamed.
				boolean canStream = status != CacheItem.CacheState.STREAMING
						&& status != CacheItem.CacheState.DOWNLOADING
						&& status != CacheItem.CacheState.DOWNLOADED
						&& status != CacheItem.CacheState.PLAYING
						&& status != CacheItem.CacheState.PAUSED;
				if (canStream) {
					addMenuItem(menu, CONTEXT_MENU_STREAM_ID, R.string.audio_context_menu_stream);
				}
				// If the current track is playing, add a pause option (if not paused) and a stop option
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE_ID, R.string.audio_context_menu_pause);
				}
				// isPlayingCurrentTrack checks audioService first, so the isPlaying and isPaused
				// calls after it run only when the service is bound.
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_MENU_STOP_ID, R.string.audio_context_menu_stop);
				}
			} else {
				// Not downloadable or already stored
				if (audioService != null) {
					// Add a pause option if playing this track
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						// Play is shown unless this exact track is already playing, so a paused
						// track offers play again.
						addMenuItem(menu, CONTEXT_MENU_PLAY_ID, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_PAUSE_ID, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_MENU_STOP_ID, R.string.audio_context_menu_stop);
					}
				} else {
					// No audio service - play option only if we're not already playing
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						// With no service bound, isPlayingCurrentTrack is false, so play is always
						// added on this path.
						addMenuItem(menu, CONTEXT_MENU_PLAY_ID, R.string.audio_context_menu_play);
					}
				}
			}
			// Add a rewind option if there is progress
			if (seekBar != null && seekBar.getProgress() > 0) {
				// Progress here is whatever the service or the cache last set on the bar.
				addMenuItem(menu, CONTEXT_MENU_REWIND_ID, R.string.audio_context_menu_rewind);
			}
			// Delete appears for any stored file, whichever branch ran above.
			if (audioCacheService.isStored(getCurrentFileUri())) {
				addMenuItem(menu, CONTEXT_MENU_DELETE_ID, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips ids already in the menu, so an option added by the base class or an earlier call is
	 * not duplicated.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringResId);
		}
	}
	
	/**
	 * Handles context-menu choices. Download, cancel, pause, stop, rewind and delete return right
	 * away. Play, stream and a successful download-and-play break out of the switch, so a Play
	 * event is logged before returning true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		PendingIntent pi;
		switch (item.getItemId()) {
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID:
			if (playlist != null) {
				AudioItem track = playlist.getItem(currentTrackIndex);
				if (track != null) {
					// A fresh request code keeps this PendingIntent from being matched to an
					// earlier one for the same intent, so each download carries its own autoplay
					// target.
					int requestCode = RequestCodes.next();
					pi = Podcast15753.createPlayPendingIntent(this, playlist, currentTrackIndex, track.title, requestCode);
					// When the cache service is bound, it receives the download with pi. Otherwise
					// the same request goes out as a DOWNLOAD intent, with the URI, the autoplay
					// flag and the PendingIntent as extras.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentFileUri(),
								false, true, pi);
					} else {
						intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pi);
						startService(intent);
					}
					// Only this path breaks through to the analytics log; a missing playlist or
					// track returns true without logging.
					break;
				}
			}
			return true;
		case CONTEXT_MENU_DOWNLOAD_ID:
			// Plain download with AUTOPLAY false. startPlayback is the caller that passes true to
			// startDownload.
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case CONTEXT_MENU_CANCEL_ID:
			// Cancel has no intent fallback, so with the cache service unbound this choice does
			// nothing.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case CONTEXT_MENU_STREAM_ID:
			// Stream ignores the preferred play mode and forces STREAM.
			startPlayback(PlayerType.STREAM);
			break;
		case CONTEXT_MENU_PLAY_ID:
			startPlayback(playerMode);
			break;
		case CONTEXT_MENU_PAUSE_ID:
			// pausePlayback repeats this same check itself.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		case CONTEXT_MENU_STOP_ID:
			// Stop acts on the whole playlist, so it only needs the service to hold this playlist,
			// not to be on the shown track.
			if (isPlayingThisPlaylist()) {
				intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case CONTEXT_MENU_REWIND_ID:
			if (isPlayingThisPlaylist()) {
				// Rewinds whichever track the service is on. The stored progress of the playlist's
				// current item is cleared to match. The visible bar is reset only when that track
				// is the one shown.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem track = playlist.getCurrentItem();
					if (track != null)
						audioCacheService.setProgress(track.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case CONTEXT_MENU_DELETE_ID:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		// Log the play request
		getActivityTitleForAnalytics();
		// Reached only through the breaks above, so only play requests are logged.
		Analytics.logEvent("Podcast Episode", "Play", "Podcast15753");
		return true;
	}

	/**
	 * Inflates the options menu and keeps references to the items whose visibility the activity
	 * changes later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if (shareItem != null) { 
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Handles options-menu items. Download, cancel, delete, rewind and stop mirror the matching
	 * context-menu actions. Share builds a plain-text message, and goto jumps to the track the
	 * playlist marks as current.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
		case R.id.goto_current_track:
			{
				String msg = null;
				if (playlist != null) {
					// The playlist's current index is the track being played, which can differ
					// from the one shown.
					int currentTrackIndex2 = playlist.getCurrentIndex();
					if (currentTrackIndex2 != -1) {
						showTrack(currentTrackIndex2);
						return true;
					} else {
						msg = getString(R.string.no_current_track);
					}
				} else {
					msg = getString(R.string.error_no_playlist);
				}
				// Reached only when there is no playlist or no current track; msg then holds the
				// matching error text.
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUri(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileUri());
			} else {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		case R.id.rewind:
			if (isPlayingThisPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem track = playlist.getCurrentItem();
					if (track != null)
						audioCacheService.setProgress(track.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlayingThisPlaylist()) {
				Intent stopIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case R.id.share:
			{
				// With no playlist, the message is the activity title; with no track at the index,
				// it is empty. Otherwise it is the title, then artist, album and date in
				// parentheses, then a space and the track URI. Example: title Ep 1, artist A, no
				// album and a date D that parses give Ep 1 (A, D) followed by the URI. A date that
				// fails to parse is left out.
				String msg = "";
				msg = getTitle().toString();
				if (playlist == null) {
				} else {
					AudioItem track = playlist.getItem(currentTrackIndex);
					if (track == null) {
						msg = "";
					} else {
						msg = track.title;
						String artist = track.artist;
						String album = track.album;
						String pubDate = track.date;
						boolean includeArtist = artist != null && artist.length() > 0;
						boolean inculdeAlbum = album != null && album.length() > 0;
						boolean includeDate = pubDate != null && pubDate.length() > 0;
						// Parentheses appear when at least one of artist, album or date is
						// non-empty. Each branch puts a comma only before a part that follows
						// another part.
						if (includeArtist || inculdeAlbum || includeDate) {
							Date d;
							msg += " (";
							if (includeArtist) {
								msg += artist;
								if (inculdeAlbum) {
									msg += ", " + album;
								}
								if (includeDate) {
									d = DateParser.parse(pubDate);
									if (d != null) {
										msg += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (inculdeAlbum) {
								msg += album;
								if (includeDate) {
									d = DateParser.parse(pubDate);
									if (d != null) {
										msg += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (includeDate) {
								d = DateParser.parse(pubDate);
								if (d != null) {
									msg += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							msg += ")";
						}
						msg += " ";
						String trackUrl = track.uri;
						msg += trackUrl;
					}
				}
				// The message is wrapped in the listening_to string and sent as plain text through
				// ACTION_SEND, so any app that accepts it can receive it.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String whatICanHear = getString(R.string.listening_to, msg);
				intent.putExtra(Intent.EXTRA_TEXT, whatICanHear);
				startActivity(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Recomputes item visibility whenever the menu is prepared. Goto shows only while the service
	 * holds this playlist and its current track differs from the shown one. Download, cancel and
	 * delete follow the cache state, and all three are hidden when the cache service or the
	 * playlist is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex2 = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isPlaying && currentTrackIndex2 != -1 && currentTrackIndex2 != currentTrackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem track = playlist.getItem(currentTrackIndex);
			// Downloadable means remote and not yet stored. Download also needs canDownload to
			// allow it, and cancel needs a queued or running download.
			boolean downloadable = track != null && track.isRemote() && !audioCacheService.isStored(uri);
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isStored(getCurrentFileUri()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Returns NONE when the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String status) {
		return audioCacheService != null ? audioCacheService.getStatus(status) : CacheItem.CacheState.NONE;
	}
	
	/**
	 * STOPPED and READY clear the text; every other state shows its label.
	 */
	private void setStatusState(CacheItem.CacheState state) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
				statusView.setText(state.getLabel(this));
			} else {
				statusView.setText("");
			}
		}
	}
	
	/**
	 * Free text, such as buffering, byte progress or an error, replaces whatever state label was
	 * shown.
	 */
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null)
			statusView.setText(message);
	}
	
	/**
	 * Falls back to an empty string when there is no playlist or no track at currentTrackIndex.
	 */
	private String getCurrentFileUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem track = playlist.getItem(currentTrackIndex);
			if (track != null)
				uri = track.uri;
		}
		return uri;
	}
	
	/**
	 * Rejects null and empty URIs, so an empty current URI never matches a broadcast.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
	}
	
	/**
	 * Brings the buttons, seek bar, blinking and status into line with the service. If the service
	 * is not on the shown track, only the play button is shown. Otherwise: Playing refreshes the
	 * bar and blinks; Paused stops blinking; Stopped resets progress to zero and blinks; Preparing
	 * blinks and shows buffering for a remote track with no stored copy. For Playing and Stopped,
	 * a cache state other than NONE takes precedence over the label.
	 */
	private void syncWithService() {
		if (!isPlayingCurrentTrack()) {
			updatePlayPauseButtons(false);
		} else {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				setStatusState(getCacheStateOr(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatusState(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				setStatusState(getCacheStateOr(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isStored(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/**
	 * Returns 0 when the seek bar is not in the layout. startPlayback sends this value as the seek
	 * position.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Changes the goto item only when its visibility would differ. It then invalidates the menu so
	 * onPrepareOptionsMenu recomputes all items.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean currentState = gotoCurrentTrackItem.isVisible();
			boolean show = audioService != null && currentTrackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
			if (currentState != show) {
				gotoCurrentTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * True when the service is bound and holds this playlist, on any track.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Also requires the service's track index to equal the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
	}
	
	/**
	 * Compares the shown track with the playlist's own current index, not with the service's.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
	}
	
	/**
	 * False when the cache service is unbound; QUEUED does not count.
	 */
	private boolean isDownloading(String uri) {
		boolean downloading = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			downloading = status == CacheItem.CacheState.DOWNLOADING;
		}
		return downloading;
	}
	
	/**
	 * True for QUEUED or DOWNLOADING; false without the cache service.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean queuedOrDownloading = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			queuedOrDownloading = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
		}
		return queuedOrDownloading;
	}
	
	/**
	 * A download can start unless the file is queued, downloading, downloaded or playing. With no
	 * cache service the answer is false.
	 */
	private boolean canDownload(String status) {
		if (audioCacheService != null) {
			CacheItem.CacheState currentStatus = audioCacheService.getStatus(status);
			boolean canDownload = currentStatus != CacheItem.CacheState.QUEUED && currentStatus != CacheItem.CacheState.DOWNLOADING
				&& currentStatus != CacheItem.CacheState.DOWNLOADED
				&& currentStatus != CacheItem.CacheState.PLAYING;
			return canDownload;
		}
		return false;
	}
	
	/**
	 * Brings download, cancel and delete visibility in line with the cache, and invalidates the
	 * menu once, only if something changed. Unlike onPrepareOptionsMenu, cancel here follows
	 * isDownloading, so a QUEUED file does not show it.
	 */
	private void updateMenuItems() {
		boolean optionsChanged = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem track = playlist.getItem(currentTrackIndex);
			boolean downloadable = track != null && track.isRemote() && !audioCacheService.isStored(uri);
			if (downloadItem != null) {
				boolean currentState = downloadItem.isVisible();
				boolean newState = downloadable && canDownload(uri);
				if (currentState != newState) {
					downloadItem.setVisible(newState);
					optionsChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentState = cancelDownloadItem.isVisible();
				boolean newState = downloadable && isDownloading(uri);
				if (currentState != newState) {
					cancelDownloadItem.setVisible(newState);
					optionsChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean currentState = deleteItem.isVisible();
				boolean newState = audioCacheService.isStored(getCurrentFileUri());
				if (currentState != newState) {
					deleteItem.setVisible(newState);
					optionsChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				optionsChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				optionsChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				optionsChanged = true;
			}
		}
		
		if (optionsChanged) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Looked up on first use and kept until the activity is destroyed.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * startBlinking needs currentTimeView, so the blinker stays idle until this has found the view
	 * at least once.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Acts only when the service is on the shown track of this playlist. The cache status is set
	 * to PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Shows exactly one of the two buttons. It also points the container's click at the matching
	 * listener, so a tap anywhere in the container pauses when pause is shown and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		// Update play/pause buttons
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		if (buttonsContainer != null) {
			buttonsContainer.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Does nothing until currentTimeView has been found; when it runs, it makes the time text
	 * visible as the timer starts.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Only stops the timer; this method does not reset the time text's visibility.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Fills the screen for the track at trackIndex and makes it current; an index with no track
	 * changes nothing. After the text views, it refreshes the status, download bar, duration and
	 * saved position. syncWithService runs last, so the live service state overrides the position
	 * restored from the cache.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				currentTrackIndex = trackIndex;
				String title = track.title;
				String description = track.description;
				String relDate = "";
				// A date that parses is shown as relative time at minute resolution; a date that
				// fails to parse is shown exactly as stored.
				if (track.date != null && track.date.length() > 0) {
					Date d = DateParser.parse(track.date);
					Date now = new Date();
					if (d != null) {
						relDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						relDate = track.date;
					}
				}
				String artist = "";
		
				TextView textView1 = (TextView)findViewById(R.id.title_text);
				if (textView1 != null)
					textView1.setText(title);
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (currentTrackIndex != -1 && playlist != null) {
					// Track numbers are 1-based: index 2 in a 10-item playlist reads as 3 and 10
					// in the x_of_y string.
					String trackInfo = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackInfo);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}
				TextView textView3 = (TextView)findViewById(R.id.date_text);
				if (relDate != null && relDate.length() > 0) {
					if (textView3 != null) {
						textView3.setText(relDate);
						textView3.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView3 != null)
						textView3.setVisibility(View.GONE);
				}
				
				TextView textView4 = (TextView)findViewById(R.id.description_text);
				if (textView4 != null) {
					// A null description shows the no_description text; an empty description is
					// shown as empty.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					textView4.setText(description);
				}
				TextView textView7 = (TextView)findViewById(R.id.artist_heading);
				View view7a = findViewById(R.id.artist_line);
				TextView textView8 = (TextView)findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0) {
					if (textView7 != null)
						textView7.setVisibility(View.VISIBLE);
					if (view7a != null)
						view7a.setVisibility(View.VISIBLE);
					if (textView8 != null) {
						textView8.setText(artist);
						textView8.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView7 != null)
						textView7.setVisibility(View.GONE);
					if (view7a != null)
						view7a.setVisibility(View.GONE);
					if (textView8 != null)
						textView8.setVisibility(View.GONE);
				}

				updateStatus(track.uri);
				// The download bar stays visible only while this track is downloading.
				if (getCacheState(track.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// A zero or negative duration leaves the total time and bar maximum unchanged.
				// Otherwise the maximum is the duration times 1000, so a duration of 90 gives
				// 90000.
				if (track.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
					if (getSeekBar() != null)
						seekBar.setMax(track.duration * 1000);
				}
				restoreProgress(track.uri);
				updateGotoTrackItem();
				updateMenuItems();
				syncWithService();
				
				getActivityTitleForAnalytics();
				// The analytics category includes the activity name looked up through analyticsId.
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
			}
		}
	}
	
	/**
	 * With the cache service unbound, the status text is left as it was.
	 */
	private void updateStatus(String uri) {
		if (audioCacheService != null)
			setStatusState(audioCacheService.getStatus(uri));
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the position saved in the cache for the URI; a value of zero or less shows as 0:00.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(uri);
			if (getSeekBar() != null) {
				seekBar.setProgress(seekPosition > 0 ? seekPosition : 0);
				setCurrentTimeText(seekPosition > 0 ? TimeFormatter.format(seekPosition) : "0:00");
			}
		}
	}

	/**
	 * Called when playback stops, or when a state broadcast concerns another item.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Looks the seek bar up again on each call. If the service is prepared on the shown track, the
	 * maximum, position and total time come from the service, and progressUpdater is scheduled
	 * while it plays. Otherwise the position saved in the cache is shown. In both cases it then
	 * installs the drag listener and updates the play/pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean showingCurrentTrack = isThisPlaylist && audioService.trackIndex == currentTrackIndex;
			// Restore progress if available
			if (audioService.isPrepared() && showingCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int serviceSeekPosition = audioService.getPosition();
				if (serviceSeekPosition > 0) {
					seekBar.setProgress(serviceSeekPosition);
					setCurrentTimeText(TimeFormatter.format(serviceSeekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTime = audioService.getDuration();
				setTotalTimeText(totalTime > 0 ? TimeFormatter.format(totalTime) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the one-second refresh loop; progressUpdater reposts itself while
					// playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
				if (audioCacheService != null && item != null) {
					int seekPosition = audioCacheService.getProgress(item.uri);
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

			// Set on-change listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The service seeks only if it is on the shown track, but
					// the position is saved in the cache either way, so a later play starts from
					// where the bar was left.
					if (fromUser && audioService != null) {
						boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean showingCurrentTrack = isThisPlaylist && audioService.trackIndex == currentTrackIndex;
						if (showingCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Update play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying() && showingCurrentTrack);
		}
	}

	/**
	 * Refreshes the bar and time text once per second while the service plays the shown track. It
	 * reposts itself only while isPlaying is true, so a pause or stop ends the loop until
	 * updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean showingCurrentTrack = isThisPlaylist && audioService.trackIndex == currentTrackIndex;
					if (showingCurrentTrack) {
						int serviceSeekPosition = audioService.getPosition();
						if (serviceSeekPosition > 0) {
							seekBar.setProgress(serviceSeekPosition);
							setCurrentTimeText(TimeFormatter.format(serviceSeekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService != null && audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Starts playback in the preferred mode and logs a Play event.
	 */
	final class PlayClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View view) {
				startPlayback(playerMode);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast15753");
		}
	}

	final class PauseClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Before choosing a path, hands the playlist to the bound service, marks the service active
	 * and sets player type 2.
	 */
	private void startPlayback(PlayerType playerMode) {
		// Playback needs a playlist and a valid shown index. Local files, assets and live streams
		// play directly. Remote, non-resource tracks play the stored copy if there is one, else
		// stream in STREAM mode, else download with playback starting from the cache.
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem track = playlist.getItem(currentTrackIndex);
			if (track != null) {
				// A remote track that is not stored, not in STREAM mode and not downloadable
				// starts nothing. So does a track in this branch that is not remote.
				if (!track.isLocalFile() && !track.isAsset() && !track.isLiveStream()) {
					if (!track.isLiveStream() && track.isRemote()) {
						if (audioCacheService != null) {
							if (audioCacheService.isStored(track.uri)) {
								// Play the stored copy
								Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrackIndex);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
								// The seek bar position goes into SEEK_TO and into the cache, so
								// the saved progress matches where playback starts.
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(track.uri, seekPosition);
								// The label shows STREAMING if the service is already streaming
								// this same file; otherwise it shows PLAYING.
								setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startAndBindService(intent);
								return;
							}
							if (playerMode == PlayerType.STREAM) {
								Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrackIndex);
								intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(track.uri, seekPosition);
								// In stream mode the label is PLAYING if the service already plays
								// this file locally; otherwise it is STREAMING.
								setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()
										? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAndBindService(intent);
								return;
							}
							if (canDownload(track.uri)) {
								// Download first; playback starts from the cache
								String uri = track.uri;
								if (uri != null && uri.length() > 0) {
									// External storage must be available; otherwise a toast
									// explains why and no download starts.
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(track.uri, getSeekPosition());
										// A false return from startDownload shows the
										// unable-to-start toast; either way the method returns
										// here.
										if (!audioCacheService.startDownload(uri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// Without the cache service, a remote track's stored copy cannot be
							// checked, so only a toast is shown.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local file, asset or live stream: no cache lookup is needed, so the play command
					// goes straight to the service.
					Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(track.uri, seekPosition);
					}
					setStatusState(CacheItem.CacheState.PLAYING);
					startAndBindService(intent);
				}
			}
		}
	}
	
	/**
	 * Loads the playlist if none is held, then shows the saved track or the one requested by the
	 * intent; the saved index from onCreate takes precedence. It also reads the play mode, binds
	 * both services and registers the receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast15753_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}
		
		playerMode = PodcastPreferences.getPlayMode(this);

		// bindingPending keeps a later onStart from binding again before the connection callback
		// has run.
		if (!audioServiceBound && !bindingPending) {
			bindingPending = true;
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindingPending) {
			cacheBindingPending = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			Intent startIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadCache("Podcast15753_cache.dat");
		}
		// Each receiver is created and registered only if onStop has cleared it, which prevents
		// double registration.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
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
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		// With the service not yet bound this only finds the seek bar; the connection callback
		// calls it again once the service arrives.
		updateSeekBar();
	}

	/**
	 * Saves the cache through the still-bound service before the field is cleared. It then unbinds
	 * both services and unregisters all three receivers. Clearing the pending flags lets the next
	 * onStart bind again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingPending = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindingPending = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cleared so the lazy lookups find these views again after a restart.
		statusView = null;
		seekBar = null;
	}
	
	/**
	 * Reacts to audio-service broadcasts for state, position, track changes and errors;
	 * now-playing text changes are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Respond to broadcasts sent by the audio service
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				String stateChange = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int playerMode = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				// A state change applies to the shown track only when the player type is 2, the
				// shown track is the playlist's current one and the broadcast item matches it. Any
				// other change resets progress, shows play and blinks. PlaybackState.valueOf
				// throws if the STATE extra is missing or names no state.
				if (playerMode == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					updatePlayPauseButtons(AudioService.PlaybackState.valueOf(stateChange) == AudioService.PlaybackState.Playing);
					if (AudioService.PlaybackState.valueOf(stateChange) == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						setStatusState(getCacheStateOr(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					} else if (AudioService.PlaybackState.valueOf(stateChange) == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusState(CacheItem.CacheState.PAUSED);
					} else if (AudioService.PlaybackState.valueOf(stateChange) == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						setStatusState(getCacheStateOr(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					} else if (AudioService.PlaybackState.valueOf(stateChange) == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(currentTrackIndex);
							if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isStored(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(stateChange) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are taken only for the shown file; they move the bar and save
				// the position in the cache.
				String fileName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (isCurrentFile(fileName)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, seekPosition);
					}
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while it plays this playlist, and
				// skips an index that is already shown.
				if (trackIndex != currentTrackIndex && isPlayingThisPlaylist()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
				// The error state is shown only while the service is bound.
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * On connect, decides which playlist the service and the screen use. If the screen has a
	 * playlist: an empty service adopts it; the same playlist from the service replaces the local
	 * copy; a different playlist that is preparing, playing or paused is left alone; any other
	 * playlist is replaced. If the screen has none, it takes the service's playlist when the
	 * player type is 2 and that playlist names this activity, then shows its current track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Read service binder
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			// A cleared reference leaves audioServiceBound false, so startAndBindService binds
			// again on the next play.
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					// No current playlist - start the existing playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(newPlaylist)) {
					// Same playlist is currently playing
					playlist = newPlaylist;
				} else if (newPlaylist.state == AudioService.PlaybackState.Preparing || newPlaylist.state == AudioService.PlaybackState.Playing || newPlaylist.state == AudioService.PlaybackState.Paused) {
					// Leave the current playlist alone
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// When the shown track is the paused current item of the service, the blinker is
				// stopped.
				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String className = Podcast15753_Episode.this.getClass().getName();
						if (className.equals(audioServicePlaylist.activityClassName) || className.contains(audioServicePlaylist.classNameFragment)) {
							playlist = audioServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Clears the reference and the bound flag after the service connection is lost.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Reacts to cache broadcasts. Apart from LOADED, each one applies only when its URI is the
	 * shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files this activity selects and loads trigger a menu
					// refresh.
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast15753_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					// A finished download, or a file already in the cache, for the shown file
					// hides the bar and shows DOWNLOADED.
					hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 means the audio service is not bound or is on another track. In that
						// case only the status is stored, not a position.
						int seekPosition = -1;
						if (isPlayingCurrentTrack()) {
							seekPosition = audioService.getPosition();
						}
						if (seekPosition != -1) {
							audioCacheService.setProgressWithStatus(uri, seekPosition, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deletion notice stays for 4500 ms before the runnable restores the
					// playback or cache status and refreshes the menu.
					if (handler != null) {
						// Restore the regular status after showing the deletion notice
						Runnable updater = new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusState(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null)
											setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
									}
								} else {
									if (audioCacheService != null)
										setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
								}
								updateMenuItems();
							}
						};
						handler.postDelayed(updater, 4500);
					}
					Toast.makeText(Podcast15753_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					setStatusState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusState(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
					if (statusName != null) {
						// valueOf throws if the STATUS extra names no cache state.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
						setStatusState(state);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Reacts to downloader progress, cancel and error broadcasts that concern the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					long bytesReceived = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
					// With a known total, both byte counts are converted to progress units for the
					// bar, which hides once progress reaches the maximum. With no total, only the
					// received size is shown as text.
					if (totalBytes > 0) {
						String progressMessage = TimeFormatter.formatProgress(context, bytesReceived, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressMessage);
						int progress = TimeFormatter.toProgressUnits(bytesReceived);
						int maxProgress = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxProgress);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressMessage = TimeFormatter.formatBytes(context, bytesReceived, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressMessage);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					setStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					String message = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusState(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Starting the service before binding keeps it running after unbind. If it is already bound,
	 * no connection callback will come, so the seek bar is refreshed here instead.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			bindingPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else
			updateSeekBar();
	}
	
	/**
	 * On connect, selects audio_cache.dat, loads Podcast15753_cache.dat and shows the status of
	 * the shown track. The saved position is restored only when the audio service is not on that
	 * track, so a live position is not overwritten.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadCache("Podcast15753_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if (audioItem != null) {
						updateStatus(audioItem.uri);
						if (audioService == null ||
								(!(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex))) {
							restoreProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * The key Track must match the one onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", currentTrackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * A background of -1 keeps the existing backgrounds. The text colour, or -1 for the theme
	 * contrast colour, goes to applyAccentColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			color = backgroundColor;
			LinearLayout viewBG = (LinearLayout) findViewById(R.id.music_controls);
			if (viewBG != null) {
				viewBG.setBackgroundColor(color);
			}
			viewBG = (LinearLayout) findViewById(R.id.episode_header);
			if (viewBG != null)
				viewBG.setBackgroundColor(color);
		}
		applyAccentColor(textColor);
	}

	/**
	 * Replaces the stored intent, takes the manager's playlist if it has one, and shows the
	 * requested track. An intent without TRACK_INDEX keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast15753_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// finish is called before the base back handling.
		finish();
		super.onBackPressed();
	}
	
    @Override
    public void onResume() {
		super.onResume();
    }
	
	/**
	 * Loads the banner again when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Stops the blinker after the base teardown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopBlinking();
	}

	/**
	 * Sets up the broadcast manager, toolbar title and controls before any state is read, then
	 * restores the saved track index, which onStart shows once the playlist is loaded. Volume keys
	 * control the music stream on this screen, and the accent colour starts from the theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		int titleResId = R.string.Podcast15753_activity_title;
		setToolbarTitle(titleResId);
		
		initializeContent();
		
		if (analyticsId == -1)
			analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15753");
		
		if (savedInstanceState != null) {
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			}
		}
		// Runs only if a playlist is already held; otherwise onStart reads TRACK_INDEX.
		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast15753_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyAccentColor(-1);
	}

	/**
	 * Inflates the controls from the stub. It then wires the play button, pause button and buttons
	 * container to their click listeners and the context menu, so a long press on any of them
	 * opens onCreateContextMenu.
	 */
	private void initializeContent() {
		// Inflate the playback controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps whatever id the root of the inflated layout declares.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		if (buttonsContainer != null) {
			registerForContextMenu(buttonsContainer);
		}
	}

}
