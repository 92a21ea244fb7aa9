/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download
 * and delete it. In onStart it binds AudioService for playback and AudioCacheService for stored
 * downloads and progress, and it registers three local broadcast receivers; onStop undoes all of
 * these. Each receiver acts only when a broadcast's URL or track matches the shown item, and then
 * updates the status text, seek bar, download progress bar and menu items. The shown item is the
 * pair of playlist and trackIndex. showTrack fills the views and then calls syncWithService, and
 * playEpisode picks a playback source from the item's kind and its cache state.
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

import com.mivorio.dev5592.app509392.AudioService.PlaybackState;
import com.mivorio.dev5592.app509392.CacheItem.CacheState;

import java.util.Date;

/**
 * Keeps playlist and trackIndex as the shared state that every helper, receiver and menu handler
 * reads through getCurrentUrl, isCurrentTrackPlaying and the cache status checks.
 */
public class Podcast_1610655626_d2b9f5f5d6_Episode extends MivorioActivity{

	/**
	 * Ids for the context menu built in onCreateContextMenu. They only need to be distinct from
	 * each other and to match the cases in onContextItemSelected.
	 */
	private static final int MENU_PLAY_DOWNLOADED_FILE = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
   
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable queries it.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Reacts to broadcasts from AudioService. Only STATE_CHANGED and POSITION_CHANGED change the
	 * seek bar and buttons; TRACK_CHANGED can switch the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
				// State changes count only for player type 2, the type this screen gives the
				// service, and only when the playlist's current index is the shown track and the
				// broadcast item is the same item. For example, if the service moves to track 3
				// while track 5 is shown, the index test fails and the else branch resets the seek
				// bar to 0:00.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// PlaybackState.valueOf throws IllegalArgumentException for a name that is not
					// one of the enum's constants, so the service must send exact constant names.
					updatePlaybackState(PlaybackState.valueOf(newState));

					// Parsed a second time just to check for Playing; the result equals the value
					// passed to updatePlaybackState above.
					PlaybackState state = PlaybackState.valueOf(newState);
					if (state == PlaybackState.Playing) {
						// Playback of another track of the same playlist can make the "go to
						// current track" item visible, so its visibility is recomputed once
						// playback starts.
						updateGotoTrackItem();
					}
				} else {
					// Any state change that belongs to another screen, player or track clears this
					// screen's position, shows the play button and stops the pause blink.
					resetPlaybackUi();
					updateControlButtons(false);
					stopBlinking();
				}

			} else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				// Position updates for other files are ignored. A null or empty file extra never
				// matches.
				if (isCurrentFile(file)) {
					int progress = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
					// getSeekBar looks the bar up again if onStop cleared the field, so updates
					// that arrive after a restart still reach the view.
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					if (audioCacheService != null) {
						// Storing the live position in the cache lets restoreDownloadProgress and
						// setupSeekBar show it again when the screen comes back while the service
						// is not on this track.
						audioCacheService.setProgress(file, progress);
					}
				}

			} else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now playing text is not shown on this screen

			} else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
				// The track index defaults to -1 when absent. The screen only switches when the
				// service moved to a different track of this playlist than the one shown.
				if (trackIndex != Podcast_1610655626_d2b9f5f5d6_Episode.this.trackIndex && isPlaylistPlaying()) {
					// showTrack checks the index against the playlist itself and changes nothing
					// if no item exists there.
					showTrack(trackIndex);
				}

			} else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// ERROR carries no file, so the error status is shown for whatever track is on
					// screen while the service is bound.
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Handles download progress from the file downloader for the shown URL. The filter also
	 * includes DOWNLOADED, but no branch here handles it; the finished state arrives through
	 * AudioCacheServiceReceiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
						// A total of 0 or less means the size is unknown. In that case only the
						// byte count is shown and the progress bar is left unchanged.
						if (totalBytes > 0) {
							String progressText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(progressText);
							// ProgressBar takes int values, so both long byte counts are converted
							// by the same helper before they are set as progress and maximum.
							int progress = TimeFormatter.toProgressUnits(progressBytes);
							int total = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								// The bar hides once the converted progress reaches the converted
								// total. For example, progress 40 of total 100 keeps it visible,
								// and 100 of 100 hides it.
								downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
							}
						} else {
							String progressText = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(progressText);
						}
						// Download state changes which of download, cancel and delete should be
						// visible.
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						// A cancelled download leaves no stored file, so the bar is hidden and the
						// menu again offers download.
						setStatusText(CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// A message from the downloader is preferred over the generic error
							// label.
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts about loading the cache, downloads, deletions and
	 * status changes. All except LOADED are filtered by the shown track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files this screen selects and loads trigger a menu
					// refresh, because status lookups for the shown URL may change after either
					// one loads.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1610655626_d2b9f5f5d6_cache.dat")) {
							updateDownloadMenuItems();
					}
				}

			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						updateDownloadMenuItems();
					}
				}

			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						hideDownloadProgress();
						updateDownloadMenuItems();
						setStatusText(CacheState.DOWNLOADED);

						// Keep the current playback position together with the downloaded status
						if (fromUri != null && audioCacheService != null && playlist != null) {
							int position = -1;
							if (isCurrentTrackPlaying()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								audioCacheService.setProgressWithStatus(fromUri, position, CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}

			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						// The "deleted" text stays for 4500 ms, and then the runnable puts back a
						// status from playback or from the cache.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Playback state wins over cache state: playing, then paused,
									// then the cache status for the shown URL. The cache status is
									// used when the service is unbound or idle.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheState.PAUSED);
										} else if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentUrl()));
										}
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentUrl()));
									}
									updateDownloadMenuItems();
								}
							}, 4500L);
						}
						// The toast is shown right away. Only the status text waits for the delay.
						Toast.makeText(Podcast_1610655626_d2b9f5f5d6_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}

			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						setStatusText(CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}

			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}
						updateDownloadMenuItems();
					}
				}

			} else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE uses the FILE extra rather than FROM_URI, but it is still compared
				// with the shown URL.
				String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentUrl())) {
						String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
						if (statusName != null) {
							// valueOf throws IllegalArgumentException for a status name that is
							// not a CacheState constant.
							CacheState status = CacheState.valueOf(statusName);
							setStatusText(status);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the cache's status for the URL unless the cache is unbound or reports NONE, and
	 * returns the given fallback in those cases. For example, a DOWNLOADED entry with fallback
	 * PLAYING yields DOWNLOADED, and a NONE entry yields PLAYING.
	 */
	private CacheState getCacheStatusOr(String url, CacheState status) {
		if (audioCacheService != null) {
			CacheState cachedStatus = audioCacheService.getStatus(url);
			if (cachedStatus != CacheState.NONE) {
				status = cachedStatus;
			}
		}
		
		return status;
	}
	
	/**
	 * Adds an item only when its id is not already in the menu, so each id appears at most once.
	 */
	private static void addContextMenuItem(ContextMenu menu, int itemId, int titleRes) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
		}
	}
	
	/**
	 * A tint of -1 asks for a colour derived from the toolbar theme: the contrast colour of that
	 * theme's colour. If the theme attribute does not resolve, tintColor keeps its previous value.
	 * The final colour is applied to the play and pause icons and to the time, status, track and
	 * date texts.
	 */
	private void applyTint(int tint) {
		if (tint == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				tint = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
				tintColor = tint;
			}
		} else {
			tintColor = tint;
		}
		
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}

		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(tintColor);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}
		
		TextView titleText = (TextView)findViewById(R.id.track_text);
		if (titleText != null) {
			titleText.setTextColor(tintColor);
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}
	
	/**
	 * False while the cache is unbound. Otherwise it is true for every status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR and PAUSED all allow a new
	 * download.
	 */
	private boolean isDownloadable(String url) {
		boolean downloadable = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(url);
			downloadable = (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
		}

		return downloadable;
	}
	
	/**
	 * Counts DOWNLOADING only, not QUEUED. updateDownloadMenuItems uses it for the cancel item,
	 * while onPrepareOptionsMenu and the context menu use isQueuedOrDownloading instead.
	 */
	private boolean isDownloading(String url) {
		boolean downloading = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(url);
			return status == CacheState.DOWNLOADING;
		}

		return downloading;
	}
	
	private boolean isQueuedOrDownloading(String url) {
		boolean queuedOrDownloading = false;
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(url);
			queuedOrDownloading = (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
		}

		return queuedOrDownloading;
	}
	
	/**
	 * True when the bound service holds the same playlist as this screen, whatever its playback
	 * state or track, including when it is stopped or paused.
	 */
	private boolean isPlaylistPlaying() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		
		return playing;
	}
	
	/**
	 * Narrows isPlaylistPlaying to the service being on the shown index. Callers rely on a true
	 * result to mean audioService is non-null.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
		}
		
		return playing;
	}
	
	private boolean isCurrentFile(String file) {
		boolean file2 = false;
		// A null or empty file never matches the shown track.
		if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
			file2 = true;
		}

		return file2;
	}
	
	/**
	 * Unlike getCacheStatusOr, this returns NONE whenever the cache is unbound.
	 */
	private CacheState getCacheStatus(String url) {
		CacheState status = CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(url);			
		}
		
		return status;
	}
	
	/**
	 * Compares the playlist's own current index with the shown one and does not consult the
	 * service.
	 */
	private boolean isCurrentTrack() {
		boolean currentTrack = false;
		if (playlist != null) {
			currentTrack = playlist.getCurrentIndex() == trackIndex;
		}
		
		return currentTrack;
	}
	
	/**
	 * STOPPED and READY show no text. Every other state shows its own label.
	 */
	private void setStatusText(CacheState status) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}

		if (statusView != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}

		if (statusView != null) {
			statusView.setText(message);
		}
	}
	
	/**
	 * Puts the seek bar and current time back to the start without touching the service.
	 */
	private void resetPlaybackUi() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}
	
	/**
	 * Sends PAUSE only when the service holds this playlist at the shown index, so a pause request
	 * from here never stops another screen's audio. The cache status is set to PAUSED before the
	 * intent goes out.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, Podcast_1610655626_d2b9f5f5d6_Episode.this.getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Shows exactly one of play and pause. The listener on the whole controls container follows
	 * the same state, so a tap anywhere on the controls toggles playback.
	 */
	private void updateControlButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null) {
			controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Plays the shown track, choosing the source in this order: local or bundled file or live
	 * stream, then cached download, then streaming when the mode is STREAM, and otherwise a download
	 * with autoplay. Items that are not downloadable fall through without any action.
	 */
	private void playEpisode(PlayerType mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Handing the playlist to the service before the PLAY intent makes TRACK_INDEX refer to
		// this playlist. Player type 2 is the type the receivers check for.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		if (item.isLocalFile() || item.isDownloaded() || item.isLiveStream()) {
			Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			// The start position comes from the seek bar, which showTrack scales to duration ×
			// 1000. For example, a bar at 90000 on a 1800-second item sends SEEK_TO 90000 and
			// stores 90000 as the saved progress.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			setStatusText(CacheState.PLAYING);
			startAudioService(intent);

		} else if (!item.isLiveStream() && item.isRemote()) {
			// Remote items need the cache to decide between stored, stream and download, so
			// nothing plays while it is unbound.
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			if (audioCacheService.isStored(item.uri)) {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				// A stored file normally plays as PLAYING. STREAMING is shown instead when the
				// service is already streaming this same file.
				setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
				startAudioService(intent);

			} else if (mode == PlayerType.STREAM) {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				// When streaming, PLAYING is shown instead if the service is already playing this
				// file from local storage.
				setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheState.PLAYING : CacheState.STREAMING);
				startAudioService(intent);

			} else if (isDownloadable(item.uri)) {
				// Download first; playback is left to the cache service
				String url = item.uri;
				if (url != null && url.length() > 0) {
					if (StorageUtils.isExternalStorageAvailable()) {
						// The seek position is saved before the download starts so that playback
						// after the download can resume from it.
						audioCacheService.setProgress(item.uri, getSeekPosition());
						if (!audioCacheService.startDownload(url, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Resolved once in onCreate and used to name the screen in the Show Track event.
	 */
	int analyticsIndex = -1;
	
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Each bound flag is set when its connection succeeds; each pending flag is set when a bind is
	 * requested. onStart tests both so it never issues a second bind while the first is still
	 * connecting, and onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBindPending;
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * -1 means no track is shown. The value is saved under "Track" in instance state and restored
	 * in onCreate.
	 */
	private int trackIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private boolean showShareItem = true;
	/**
	 * Static, so one value is shared by every instance. Only read here, to gate the download items
	 * in menus.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * STREAM until onStart reads the user's play mode from PodcastPreferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	/**
	 * The menu items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * every visibility update checks them for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Created on the main thread, so the delayed status restore after a delete runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Flipped on every blink tick to alternate the current time between visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * View lookups are cached lazily by the setters. statusView and seekBar are cleared in onStop
	 * and found again on next use.
	 */
	private TextView statusView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * Colour applied by applyTint until a theme or toolbar colour replaces it.
	 */
	private int tintColor = -536870913;
	private int toolbarColor;
	
	private View controlsView;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Receives AudioService and reconciles its playlist with this screen's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands the service over through a reference. If that yields null, nothing
			// is set and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;

			// Sets up the seek bar before the playlist is reconciled, so it reflects the service
			// as found.
			setupSeekBar();
			
			if (playlist != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// If the service has no playlist, this one is given to it. If it holds the same
				// playlist, its instance is adopted so both share one current index. If it holds
				// another playlist, that playlist is replaced only when it is not preparing,
				// playing or paused, so other audio that is active keeps going.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

				} else if (playlist.isSamePlaylist(newPlaylist)) {
					playlist = newPlaylist;

				} else if (newPlaylist.state != PlaybackState.Preparing && newPlaylist.state != PlaybackState.Playing && newPlaylist.state != PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Whether the "go to current track" item shows depends on the service, so the menu
				// is rebuilt once the service is known.
				supportInvalidateOptionsMenu();

				// A service paused on the shown item starts the blink, the same as a Paused
				// broadcast would.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null) {
						if (item.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}

			} else {
				// Adopt the service's playlist if it was started from this screen
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className2 = Podcast_1610655626_d2b9f5f5d6_Episode.this.getClass().getName();
					// The service's playlist is adopted when the stored activity name equals this
					// class's name or contains the stored fragment.
					if (className2.equals(audioServicePlaylist.activityClassName) || className2.contains(audioServicePlaylist.classNameFragment)) {
						playlist = audioServicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Receives AudioCacheService, loads this screen's cache files and refreshes the status,
	 * progress and menus for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Marked bound even when the reference is null, which stops onStart from binding
			// again.
			cacheBound = true;
			if (audioCacheService != null) {
				// The file is selected before the cache is loaded. The LOADED broadcast for either
				// file refreshes the menu.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadCache("Podcast_1610655626_d2b9f5f5d6_cache.dat");
				
				if (playlist != null) {

					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						boolean isPlaylistPlaying = false;
						if (audioService != null && playlist != null) {
							isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						}
						
						// While the service is on this track, setupSeekBar shows the live
						// position, so the saved progress is applied only otherwise.
						if (!isPlaylistPlaying) {
							restoreDownloadProgress(item.uri);
						}
					}
					
					updateDownloadMenuItems();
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
	 * Returns the shown item's URI, or an empty string when there is no playlist or item. An empty
	 * string never equals the non-empty URLs the receivers compare against.
	 */
	private String getCurrentUrl() {
		String url = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				url = item.uri;
			}
		}
		
		return url;
	}
	
	/**
	 * No-op while the cache is unbound, so the status text keeps its last value.
	 */
	private void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(url);
			setStatusText(status);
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
	 * Restores the saved playback position for the URL into the seek bar and time label. A stored
	 * value of 0 or less shows the start of the track.
	 */
	private void restoreDownloadProgress(String url) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(url);
			if (getSeekBar() != null) {
				seekBar.setProgress(progress > 0 ? progress : 0);
				setCurrentTime(progress > 0 ? TimeFormatter.format(progress) : "0:00");
			}
		}
	}
	
	/**
	 * The item should show when the service is bound, a track is shown, the service holds this
	 * playlist, and the playlist's current index is not the shown one. For example, showing track
	 * 2 while track 4 plays makes it visible. The menu is rebuilt only when that changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if (visible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Menu visibility changes only when a value actually differs, and the menu is invalidated only
	 * then, so repeated broadcasts do not keep redrawing it.
	 */
	private void updateDownloadMenuItems() {
		if (audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// A remote item with no stored file is a candidate for download or cancel. A stored
			// remote file gets the delete item instead.
			boolean isDownloadableItem = (item != null && item.isRemote() && !audioCacheService.isStored(url));
			boolean invalidate = false;
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = isDownloadableItem && isDownloadable(url);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = isDownloadableItem && isDownloading(url);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() && audioCacheService.isStored(url);
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}

			if (invalidate) {
				supportInvalidateOptionsMenu();
			}

		} else {
			// Without the cache or a playlist no download action can work, so all three items are
			// hidden.
			boolean invalidate = false;
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}

			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View arg0) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View arg0) {
			// Uses the play mode from preferences. The context menu's Stream item forces STREAM
			// instead.
			playEpisode(playMode);
			
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast_1610655626_d2b9f5f5d6");
		}
	}
	
	/**
	 * Always looks the seek bar up again and does nothing until both the bar and the service
	 * exist. It then shows either the service's live position and duration for this track or the
	 * progress saved in the cache.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isPlaylistPlaying = false;

		if (playlist != null) {
			isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		boolean isCurrentTrackPlaying = false;
		if (audioService != null && playlist != null) {
			isCurrentTrackPlaying = isPlaylistPlaying && audioService.trackIndex == trackIndex;
		}

		// Live values are used only when the service has prepared media and is on this track. A
		// prepared service on another track falls through to the saved progress.
		if (audioService.isPrepared() && isCurrentTrackPlaying) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
		
				int totalPosition = audioService.getDuration();
				setTotalTime(totalPosition > 0 ? TimeFormatter.format(totalPosition) : "0:00");
		
				if (audioService.isPlaying()) {
					// Starts the once-per-second updater only while the service is playing.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
		} else {
			int progress = 0;
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			
			if (audioCacheService != null && item != null) {
				progress = audioCacheService.getProgress(item.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				// Without the cache or an item there is nothing saved to show, so the bar starts
				// at 0.
				seekBar.setProgress(0);
			}
		}

		// The listener is installed again on each call; only the last one stays on the bar.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags act. They seek the service when it is on this track, and they
				// always update the time text and the saved progress, so a drag before playing
				// sets the start point that playEpisode reads. The whole block needs the service
				// to be bound.
				if (fromUser) {
					if (audioService != null) {
						boolean isPlaylistPlaying = false;
						if (playlist != null) {
							isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						}
		
						boolean isCurrentTrackPlaying = false;
						if (audioService != null && playlist != null) {
							isCurrentTrackPlaying = isPlaylistPlaying && audioService.trackIndex == trackIndex;
						}
		
						if (isCurrentTrackPlaying) {
							audioService.seekTo(progress);
						}
		
						setCurrentTime(TimeFormatter.format(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUrl(), progress);
						}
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

		// The pause button shows only when the service is playing this exact track.
		updateControlButtons(audioService.isPlaying() && isCurrentTrackPlaying);
	}
	
	/**
	 * Refreshes the seek bar from the service once per second and reschedules itself only while
	 * playing. A pause stops the chain, and a later Playing state restarts it through
	 * setupSeekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused())) {
				return;
			}

			boolean isPlaylistPlaying = false;
			if (playlist != null) {
				isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			}

			boolean isCurrentTrackPlaying = false;
			if (audioService != null && playlist != null) {
				isCurrentTrackPlaying = isPlaylistPlaying && audioService.trackIndex == trackIndex;
			}

			if (isCurrentTrackPlaying) {
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	
	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}
	
	/**
	 * Starting the service keeps it running after this screen unbinds. The first bind defers
	 * setupSeekBar to the connection callback; when already bound, the bar is refreshed right
	 * away.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		setupSeekBar();
	}
	
	/**
	 * An index with no item leaves trackIndex and every view unchanged. Otherwise the index is
	 * stored first so that every helper called below reads the new track.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		trackIndex = index;
		String title = item.title;
		String description = item.description;
		
		String dateText = "";
		// A parseable date is shown as a relative span rounded to minutes, in the style of "2 days
		// ago". An unparseable date is shown as it stands, and an empty one hides the date view.
		if (item.date != null && item.date.length() > 0) {
			Date startDate = DateParser.parse(item.date);
			Date endDate = new Date();
			if (startDate != null) {
				dateText = DateUtils.getRelativeTimeSpanString(startDate.getTime(), endDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = item.date;
			}
		}

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is one-based. For example, index 0 in a 12-item playlist gives 1 and 12
			// to the x_of_y string.
			String playlistInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(playlistInfo);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null) {
			if (description == null) {
				// A null description is replaced by the no_description text.
				description = getString(R.string.no_description);
			}
			descriptionView.setText(description);
		}

		TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		boolean artistAvailable = "".length() > 0;

		if (artistAvailable) {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}

			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}

			if (artistText != null) {
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}

			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}

			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// The cache status is shown first, and syncWithService below may overwrite it with a
		// playback status.
		updateCacheStatus(item.uri);

		// A track that is not downloading must not keep the previous track's progress bar.
		if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				// The item's duration is in seconds and the bar works in milliseconds, so 1800
				// seconds gives a maximum of 1,800,000.
				seekBar.setMax(item.duration * 1000);
			}
		}

		restoreDownloadProgress(item.uri);

		updateGotoTrackItem();
		updateDownloadMenuItems();

		// Brings buttons, blink and status in line with the service only when it is on this track;
		// otherwise play is shown.
		syncWithService();

		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, analyticsIndex) + ")", "Show Track", title);
	}
	
	/**
	 * Returning early when the shown track is not the service's track keeps the calls below from
	 * reaching a null audioService, since isCurrentTrackPlaying checks it.
	 */
	private void syncWithService() {
		if (!isCurrentTrackPlaying()) {
			updateControlButtons(false);
			stopBlinking();
			return;
		}

		updateControlButtons(audioService.isPlaying());

		PlaybackState playbackState = audioService.getState();
		CacheState status = CacheState.NONE;
		if (playbackState == PlaybackState.Playing) {
			setupSeekBar();

			stopBlinking();

			// While playing, a cache status such as DOWNLOADED takes precedence over the plain
			// PLAYING label.
			status = getCacheStatusOr(getCurrentUrl(), CacheState.PLAYING);

		} else if (playbackState == PlaybackState.Stopped) {
			resetPlaybackUi();

			stopBlinking();

			status = getCacheStatusOr(getCurrentUrl(), CacheState.STOPPED);

		} else if (playbackState == PlaybackState.Paused) {
			startBlinking();

			status = CacheState.PAUSED;

		} else if (playbackState == PlaybackState.Preparing) {
			stopBlinking();

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isStored(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}

			// Preparing returns before setStatusText so the buffering message is not overwritten.
			// It is shown only for remote items with no stored file.
			return;
		} else {
			return;
		}

		setStatusText(status);
	}

	/**
	 * Like syncWithService, but it does not check the track itself. Callers must first confirm the
	 * service is on the shown item, as AudioServiceReceiver does.
	 */
	private void updatePlaybackState(PlaybackState playbackState) {
		updateControlButtons(playbackState == PlaybackState.Playing);

		CacheState status;
		if (playbackState == PlaybackState.Playing) {
			setupSeekBar();
			stopBlinking();
			status = getCacheStatusOr(getCurrentUrl(), CacheState.PLAYING);

		} else if (playbackState == PlaybackState.Stopped) {
			resetPlaybackUi();
			stopBlinking();
			status = getCacheStatusOr(getCurrentUrl(), CacheState.STOPPED);

		} else if (playbackState == PlaybackState.Paused) {
			startBlinking();
			status = CacheState.PAUSED;

		} else {
			if (playbackState == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isStored(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}

		setStatusText(status);
	}
	
	// Makes the current time blink while playback is paused
	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Blinking may have left the time invisible, so stopping also makes it visible again. This
	 * happens only once the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current time between visible and invisible; BlinkTimer decides the
	 * timing.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView == null) {
				return;
			}

			if (blinkVisible) {
				timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				timeCurrentView.setVisibility(View.INVISIBLE);
			}

			blinkVisible = !blinkVisible;
		}
	});

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast Episode";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1610655626_d2b9f5f5d6_activity_title);
    }
    
    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
    }
    
    @Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached for the "material" key.
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the screens that can act as this screen's parent, read from resources.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		// -1 means no swatch colour, so the backgrounds stay as they are. A bodyTextColor of -1
		// makes applyTint derive the tint from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTint(bodyTextColor);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saves the shown index so a recreated screen can show the same episode.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1610655626_d2b9f5f5d6_activity_title);

		// The controls layout is inflated into the stub. An inflated id of -1 (View.NO_ID) lets
		// the inflated view keep the id from its own layout.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(-1);

			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);

			// The play, pause and controls views all open the same context menu on long press.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);

			registerForContextMenu(pauseButton);
		}

		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}
		
		if (analyticsIndex == -1) {
			analyticsIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast_1610655626_d2b9f5f5d6");
		}
		
		if (savedInstanceState != null) {
			// A restored index is shown in onStart, which looks up the playlist and calls
			// showTrack when trackIndex is not -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1610655626_d2b9f5f5d6_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The first tint comes from the theme. onToolbarSwatchReady may replace it later.
		applyTint(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The manager's playlist replaces the current one only when it exists. A missing index
		// (-1) keeps the track shown now.
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast_1610655626_d2b9f5f5d6_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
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
		
		// The playlist comes from the manager only on first start; later starts keep the instance
		// adopted from the service.
		if (playlist == null) {
			playlist = Podcast_1610655626_d2b9f5f5d6_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			// A track already held, from instance state or an earlier start, is preferred over the
			// intent's TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind the AudioService
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind the AudioCacheService
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so downloads continue after onStop
			// unbinds it. When it is already bound, its files are selected and loaded again
			// instead.
			startService(startServiceIntent);
			bindService(startServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadCache("Podcast_1610655626_d2b9f5f5d6_cache.dat");
			}
		}

		// Set up audio service receiver          
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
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

		// Set up file downloader service receiver          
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

		// Set up audio cache service receiver          
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Returns early if AudioService is not yet connected; the connection callback calls it
		// again.
		setupSeekBar();
	}
	
	@Override
    public void onStop() {
        super.onStop();

        // The save is requested while the cache reference is still held, before the unbind below
        // clears it.
        AudioCacheService.requestSaveCache(this, audioCacheService);

		if (serviceBound) {
			// onServiceDisconnected is not called for an explicit unbind, so the flags and the
			// service reference are cleared here by hand.
			unbindService(audioConnection); // Stop receiving data
			serviceBound = false;
			serviceBindPending = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection); // Stop receiving data
			cacheBound = false;
			cacheBindPending = false;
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
		
		// Cleared so the next start looks these views up again instead of keeping references to
		// old views.
		statusView = null;
		seekBar = null;
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// No actions are offered until the cache is bound and a playlist exists. Every action
		// depends on the cache state of the shown URL.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// A remote item with no stored file gets download, cancel and stream actions as its
			// state allows. A local or stored item gets plain play, pause and stop.
			if (item != null && item.isRemote() && !audioCacheService.isStored(getCurrentUrl())) {
				if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
					addContextMenuItem(menu, MENU_PLAY_DOWNLOADED_FILE, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addContextMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				
				CacheState status = getCacheStatus(getCurrentUrl());
				// Stream is offered only when the URL is not already streaming, downloading,
				// downloaded, playing or paused.
				if (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED) {
					addContextMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}

				// isCurrentTrackPlaying returns true only with a bound service, which guards the
				// isPlaying call.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// With the service unbound, the playback state cannot be checked, so play is
				// always offered.
				addContextMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
			} else {
				if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
					addContextMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears only once the seek bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addContextMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isStored(getCurrentUrl())) {
				addContextMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Through the bound cache when available; otherwise a DOWNLOAD command starts the
			// cache service. Neither path autoplays.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
					
				} else {
					intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, Podcast_1610655626_d2b9f5f5d6_Episode.this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				return true;
				
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}

				return true;
				
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUrl());
					
				} else {
					intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, Podcast_1610655626_d2b9f5f5d6_Episode.this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				
				return true;
				
			// Rewind only needs the playlist to be loaded in the service. The saved progress reset
			// uses the playlist's current item, and the bar resets only when that is the shown
			// track.
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}					
				}

				return true;
				
			// Jumps to the playlist's current index, and reports with a toast when there is none
			// or no playlist.
			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				return true;

			case R.id.stop:
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, Podcast_1610655626_d2b9f5f5d6_Episode.this.getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				
				return true;

			case R.id.share: {
				// Builds "title (artist, album, date) uri", leaving out missing parts. For
				// example, title "Ep 5", artist "A", no album and a parseable date give "Ep 5 (A,
				// <date>) <uri>". A date that cannot be parsed is dropped.
				String itemText = "";
				String textToShare = getTitle().toString();
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						
						boolean useArtist = artist != null && artist.length() > 0;
						boolean useAlbum = album != null && album.length() > 0;
						boolean usePubDate = pubDate != null && pubDate.length() > 0;
						if (useArtist || useAlbum || usePubDate) {
							String title2 = title;
							title2 += " (";
							if (useArtist) {
								title2 += artist;
								if (useAlbum) {
									title2 += ", " + album;
								}
								if (usePubDate) {
									Date startDate = DateParser.parse(pubDate);
									if (startDate != null) {
										title2 += ", " + DateUtils.formatDateTime(this, startDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (useAlbum) {
								title2 += album;
								if (usePubDate) {
									Date startDate = DateParser.parse(pubDate);
									if (startDate != null) {
										title2 += ", " + DateUtils.formatDateTime(this, startDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (usePubDate) {
								Date startDate = DateParser.parse(pubDate);
								if (startDate != null) {
									title2 += DateUtils.formatDateTime(this, startDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title2 += ")";
							title = title2;
						}
						title += " ";
						title += audioItem.uri;
						
						itemText = title;
					}
					// Once a playlist exists, the shared text is the item text and not the screen
					// title.
					textToShare = itemText;
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, textToShare));
				startActivity(intent);

				return true;
			}
				
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept so broadcasts can change visibility without the menu being rebuilt.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The parent class finishes building the menu from the same inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item is shown only when the service holds this playlist and its current index is
		// valid and differs from the shown one.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Recomputed on each menu rebuild in the same way as updateDownloadMenuItems, except that
		// cancel here also covers QUEUED and every item needs downloadsEnabled.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadableItem = item != null && item.isRemote() && !audioCacheService.isStored(url);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadableItem && isDownloadable(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadableItem && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isStored(url));
			}
		} else {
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
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_STREAM:
				playEpisode(PlayerType.STREAM);
				
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast_1610655626_d2b9f5f5d6");
				
				return true;

			case MENU_PLAY:
				playEpisode(playMode);
				
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast_1610655626_d2b9f5f5d6");
				
				return true;

			case MENU_PLAY_DOWNLOADED_FILE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						// A fresh request code gives each download its own PendingIntent, because
						// Android reuses a PendingIntent whose request code and intent match an
						// existing one.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast_1610655626_d2b9f5f5d6.createPlayPendingIntent(this, playlist, trackIndex, item2.title, requestCode);
						if (audioCacheService != null) {
							// The bound cache receives the autoplay intent directly. When it is
							// unbound, the same intent travels in the DOWNLOAD command with
							// AUTOPLAY set.
							audioCacheService.downloadFile(getCurrentUrl(), false, true, playIntent);

						} else {
							Intent intent2 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, Podcast_1610655626_d2b9f5f5d6_Episode.this.getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUrl());
							intent2.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
							intent2.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent2);
						}

						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast_1610655626_d2b9f5f5d6");
					}
				}

				return true;

			case MENU_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUrl(), false);
					
				} else {
					Intent intent2 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, Podcast_1610655626_d2b9f5f5d6_Episode.this.getApplicationContext(), AudioCacheService.class);
					intent2.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUrl());
					intent2.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(intent2);
				}

				return true;

			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}

				return true;

			case MENU_PAUSE:
				// pausePlayback checks the track again, so this outer test only repeats it.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				
				return true;
			
			case MENU_STOP:
				// STOP is sent when the service holds this playlist, even if it is on another
				// track of it.
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, Podcast_1610655626_d2b9f5f5d6_Episode.this.getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				
				return true;
				
			case MENU_REWIND:
				// Same behaviour as the options menu rewind: seek to 0, reset the saved progress
				// of the playlist's current item, and reset the bar only for the shown track.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				return true;
				
			case MENU_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUrl());
					
				} else {
					Intent intent2 = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, Podcast_1610655626_d2b9f5f5d6_Episode.this.getApplicationContext(), AudioCacheService.class);
					intent2.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentUrl());
					startService(intent2);
				}
				
				return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	
	/**
	 * Lazily finds the bar and caches it. The field is cleared in onStop.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
				
	/**
	 * Returns 0 when there is no seek bar. Otherwise it returns the bar's progress, which
	 * playEpisode sends as SEEK_TO.
	 */
	private int getSeekPosition() {
		int progressSeekPosition = 0;
		if (getSeekBar() != null) {
			progressSeekPosition = seekBar.getProgress();
		}
		
		return progressSeekPosition;
	}
	
}
