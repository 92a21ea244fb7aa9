/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching.
 * onStart binds AudioService and AudioCacheService and registers three LocalBroadcastManager
 * receivers; onStop undoes each of these steps. The receivers turn player state, position,
 * download and cache broadcasts into status text, seek bar, button and menu changes, and ignore
 * any broadcast whose file differs from the episode at trackIndex. The play and pause buttons, the
 * context menu and the options menu call the bound services directly, or send the matching action
 * Intent when a service is not bound yet. playlist, trackIndex, audioService and cacheService can
 * be null or -1 at any moment, so most methods check them before use.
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

public class Podcast15766_Episode extends MivorioActivity {
	/**
	 * Per-podcast cache file. onStart and the cache connection load it after selecting
	 * "audio_cache.dat", and a LOADED broadcast for either of the two names refreshes the menu.
	 */
	private static final String PODCAST_CACHE_FILE = "Podcast15766_cache.dat";

	/**
	 * A cache status other than NONE wins over the given default. For example, if the cache
	 * reports DOWNLOADED while the player is playing, the status line shows DOWNLOADED instead of
	 * PLAYING. With no bound cache service, the default is returned.
	 */
	private CacheItem.CacheState stateOrDefault(String fileUrl, CacheItem.CacheState defState) {
		CacheItem.CacheState val = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			val = cacheService.getStatus(fileUrl);
		}
		if (val != CacheItem.CacheState.NONE) {
			return val;
		}
		return defState;
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set when an audio bind has been requested and cleared in onStop. It keeps onStart and
	 * startAudioService from binding again before onServiceConnected sets serviceConnected.
	 */
	private boolean bindPending;
	/**
	 * Flipped on each blinker tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private ProgressBar downloadProgress;
	private FileDownloaderReceiver downloadReceiver;
	private View buttonsView;
	private TextView currentTimeText;
	/**
	 * -1 until onCreate resolves it through AppUtils.getActivityIndex. showTrack uses it to build
	 * the analytics category name.
	 */
	int listId = -1;
	private int toolbarColor;
	/**
	 * Starting accent value. It stays in place when applyAccentColor receives -1 and the toolbar
	 * theme attribute resolves to 0.
	 */
	private int accentColor = -536870913;
	private boolean serviceConnected;
	private SeekBar seekBar;

	/**
	 * A color of -1 means the accent is derived from the toolbar theme: the theme color is looked
	 * up and its contrast color is used. Any other value is used as given. The result tints the
	 * play and pause icons with SRC_IN, which keeps each icon's shape but replaces its colors, and
	 * colors five text labels. Each view is looked up again here and skipped if the layout lacks
	 * it.
	 */
	private void applyAccentColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
			}
		}
		else {
			accentColor = color;
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}


	/**
	 * Attached to the pause button, and to the buttons container while playback is running (see
	 * updatePlayPauseButtons).
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private Podcast15766_Episode.PauseClickListener pauseClickListener = new Podcast15766_Episode.PauseClickListener();
	/**
	 * Attached to the play button, and to the buttons container while playback is idle. It plays
	 * with the play mode that onStart read from the preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast15766");
		}
	}

	private Podcast15766_Episode.PlayClickListener playClickListener = new Podcast15766_Episode.PlayClickListener();
    /**
     * Receives AudioService broadcasts registered in onStart. It mirrors player state into the
     * buttons, seek bar and status line, saves each position tick as cache progress, follows track
     * changes and shows player errors. Every branch except TRACK_CHANGED and ERROR first checks
     * that the broadcast concerns the episode shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 0);
                AudioItem newItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev5592.app509392.extra.CURRENT_ITEM");
                // The state is applied only when the broadcast comes from player type 2, the
                // playlist's current index is the shown track, and the broadcast item matches that
                // current item. Otherwise the controls go idle. For example, viewing track 3 while
                // the service plays track 5 resets the seek bar, shows the play button and stops
                // blinking.
                if (playerType == 2
                    && playlist != null
                    && newItem != null
                    && playlist.getCurrentIndex() == trackIndex
                    && newItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum valueOf throws IllegalArgumentException for a name it does not know and
                    // NullPointerException for a null name, so the STATE extra must be a valid
                    // PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    // While preparing, "buffering" is shown only for a remote item that is not
                    // stored in the cache. A local or cached file keeps its current status text.
                    if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null
                                    && item.isRemote()
                                    && (cacheService == null || !cacheService.isStored(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    else {
                        CacheItem.CacheState cs;
                        if (state == AudioService.PlaybackState.Playing) {
                            updateSeekBar();
                            stopBlinking();
                            // The cache status takes precedence over PLAYING, so a downloaded
                            // episode keeps showing its cache label during playback.
                            cs = stateOrDefault(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
                            setStatusState(cs);
                        } else if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                            setStatusState(CacheItem.CacheState.PAUSED);
                        } else if (state == AudioService.PlaybackState.Stopped) {
                            resetSeekBar();
                            stopBlinking();
                            cs = stateOrDefault(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
                            setStatusState(cs);
                        }
                    }
                    // Only the Playing state can change which track the service is on relative to
                    // this screen, so the go-to-track menu item is rechecked only then.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (isCurrentFile(currentFile)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.SEEK_POSITION", 0);
                    // getSeekBar fills the seekBar field when it finds the view, which is why the
                    // next line can use the field directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(currentFile, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now-playing text is not shown on this screen
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED".equals(action)) {
                // The index defaults to -1. The screen follows the new track only when the service
                // holds this same playlist, and showTrack ignores an index with no item.
                int index = intent.getIntExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isPlayingCurrentTrack()) {
                    showTrack(index);
                }
            }
            else if ("com.mivorio.dev5592.app509392.broadcast.ERROR".equals(action)) {
                // A player error is shown only while the audio service is bound, so an error from
                // an unbound session leaves the status line unchanged.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

	/**
	 * False with no bound cache service. Otherwise true for any status outside QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, for example NONE, CANCELLED or ERROR, so a failed or
	 * cancelled download can be started again.
	 */
	private boolean canDownload(String url) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getStatus(url);
		return(state != CacheItem.CacheState.QUEUED
				&& state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING);
	}

	private Playlist playlist;

	/**
	 * Receives FileDownloader broadcasts for byte progress, cancellation and errors. Each branch
	 * acts only when FROM_URI equals the current episode's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                // A null or empty FROM_URI, or the uri of another episode, is ignored. Several
                // episodes may download at the same time.
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev5592.app509392.extra.TOTAL_BYTES", 0);
						// When the total size is known, the status shows "x of y" and the progress
						// bar is updated. When the total is 0 or missing, only the byte count is
						// shown and the bar is left as it is.
						if (totalBytes > 0) {
							setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both byte counts go through the same TimeFormatter.toProgressUnits
							// conversion, so the ProgressBar's int max and progress stay on one
							// scale.
							int p = TimeFormatter.toProgressUnits(progressBytes);
							int t = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								// The max is set before the progress so the progress is clamped
								// against the new total, not a stale one.
								downloadProgress.setMax(t);
								downloadProgress.setProgress(p);
								// The bar hides itself once progress reaches the total. For
								// example, 100 of 100 units sets GONE and 40 of 100 sets VISIBLE.
								downloadProgress.setVisibility(p < t ? View.VISIBLE : View.GONE);
							}
						}
						else {
							setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						// Download progress can change which menu items apply, for example cancel,
						// so the menu is rechecked on each tick.
						updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        // Without a message the generic ERROR label from CacheState is shown.
                        // Otherwise the message is inserted into the error_message string.
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        else {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

	/**
	 * Receives AudioCache broadcasts: cache loaded, download started, finished or already cached,
	 * file deleted, download cancelled or failed, and generic status changes. Each branch
	 * refreshes the status line and menu for the current episode only.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILENAME");
                if (filename != null) {
                    // The menu depends on cached data from both files, so a load of either one
                    // refreshes it.
                    if (filename.equals("audio_cache.dat") || filename.equals(PODCAST_CACHE_FILE)) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusState(CacheItem.CacheState.DOWNLOADED);
                        // After a finished download, the cache entry is marked DOWNLOADED. If the
                        // service is playing this exact track, its current position is saved with
                        // the status, so the resume point survives the change in status.
                        if (cacheService != null && playlist != null) {
                            int position = -1;
                            // position stays -1 unless the service is on this playlist and track.
                            // That value chooses the plain setStatus branch below.
                            if (isServicePlayingCurrent()) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                cacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        // "Deleted" is shown first. The delayed runnable then replaces it with the
                        // real status, so the message stays visible for 4500 ms.
                        setStatusText(context.getString(R.string.status_deleted));
                        Handler handler = Podcast15766_Episode.this.handler;
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The player state comes first: playing or paused wins. If
                                    // neither applies, or there is no audio service, the cache
                                    // status is shown. The runnable reads the fields when it runs,
                                    // so services unbound in the meantime are handled by these
                                    // null checks.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusState(cacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            setStatusState(cacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast15766_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.ERROR_MESSAGE");
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        else {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other branches, this one reads the uri from the FILE extra, not
                // FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUrl())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev5592.app509392.extra.STATUS");
                        if (statusName != null) {
                            // valueOf throws for an unknown status name, so the sender must use
                            // CacheState constant names.
                            CacheItem.CacheState cs = CacheItem.CacheState.valueOf(statusName);
                            setStatusState(cs);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Default play mode until onStart replaces it with PodcastPreferences.getPlayMode. playTrack
	 * uses it to choose between streaming and downloading first.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * -1 means no track is shown. getCurrentFileUrl then returns "", and checks that compare
	 * against this index fail.
	 */
	private int trackIndex = -1;
	/**
	 * A Handler made with no arguments uses the looper of the thread that creates the activity.
	 * The delayed status restore after a delete therefore runs on that thread.
	 */
	private final Handler handler = new Handler();

	private TextView statusText;
	/**
	 * True only between the cache connection's onServiceConnected and an unbind or disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Set when the cache bind is requested, so onStart does not bind twice while the connection is
	 * still pending. onStop clears it together with cacheBound.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private TextView totalTimeText;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	private LocalBroadcastManager broadcastManager;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareItem = true;

	/**
	 * Each menu item's visibility is compared with the wanted value, and the menu is invalidated
	 * only if at least one changed. Download needs a remote item that is not stored and passes
	 * canDownload. Cancel needs a remote item that is not stored and is in DOWNLOADING status.
	 * Delete needs a remote item that is stored. Without both the cache service and a playlist,
	 * all three items are hidden.
	 */
	private void updateMenuItems() {
		boolean invalidateMenu = false;
		boolean hasTrack = false;
		int current;
		if (cacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			hasTrack = (item != null && item.isRemote() && !cacheService.isStored(fileUrl));
			if (downloadItem != null) {
				current = downloadItem.isVisible() ? 1 : 0;
				if (hasTrack && canDownload(fileUrl)) {
					if (current == 0) {
						downloadItem.setVisible(true);
						invalidateMenu = true;
					}
				}
				else if (current == 1) {
					downloadItem.setVisible(false);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				current = cancelDownloadItem.isVisible() ? 1 : 0;
				if (hasTrack && isDownloading(fileUrl)) {
					if (current == 0) {
						cancelDownloadItem.setVisible(true);
						invalidateMenu = true;
					}
				}
				else if (current == 1) {
					cancelDownloadItem.setVisible(false);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null) {
				current = deleteItem.isVisible() ? 1 : 0;
				// hasTrack is reused here with the opposite storage test: the item is remote and
				// already stored, which is the only case where deleting makes sense.
				hasTrack = item != null && item.isRemote() && cacheService.isStored(fileUrl);
				if (current != (hasTrack ? 1 : 0)) {
					deleteItem.setVisible(hasTrack);
					invalidateMenu = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}
		// Invalidating makes the framework call onPrepareOptionsMenu, which recomputes the same
		// visibilities.
		if (invalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private boolean isDownloading(String fileUrl) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getStatus(fileUrl);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	private CacheItem.CacheState getCacheStatus(String fileUrl) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(fileUrl);
		}
		return status;
	}

	/**
	 * STOPPED and READY blank the status line. Any other state shows its label from
	 * CacheState.getLabel. The TextView is looked up lazily and cached until onStop clears it.
	 */
	private void setStatusState(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Uses the same lazy lookup as the progress updates, so hiding works even before any progress
	 * has arrived.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15766_activity_title);
    }

	@Override
    protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Looks up the seek bar and caches it in the field. The result is null if the layout has no
	 * seek bar, and callers check for that.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Static switch that controls the download entries in both the context menu and the options
	 * menu.
	 */
	private static boolean downloadEnabled = true;

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable only when the checker accepts the "material" key
		// for this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private boolean isCurrentFile(String uri) {
		String currentFile = getCurrentFileUrl();
		return (uri != null && uri.length() > 0 && uri.equals(currentFile));
	}

	/**
	 * Pausing applies only when the service holds this playlist and is on the shown track. The
	 * cache is marked PAUSED before the PAUSE intent is sent, so the cache status is already
	 * PAUSED when the resulting state broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Checks only that the service holds the same playlist, whatever track it is on.
	 * isServicePlayingCurrent also requires the same track.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True when the service is bound, holds this playlist and is on the shown track. Pause, rewind
	 * display and several context items require this.
	 */
	private boolean isServicePlayingCurrent() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex);
	}

	/**
	 * False without the cache service. Unlike isDownloading, this also counts a QUEUED status, so
	 * cancel is offered before the transfer starts.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getStatus(url);
		return (state == CacheItem.CacheState.QUEUED
				|| state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Compares the playlist's own current index with the shown track, without asking the service.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * startService keeps the service running beyond this binding. If the service is not connected
	 * yet, a bind is requested and onServiceConnected refreshes the seek bar. Otherwise the seek
	 * bar is refreshed right away.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
		    bindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Makes index the shown track and fills every view from its item. It then refreshes the cache
	 * status, the download bar, the duration, the saved progress, the menus and the player sync.
	 * If there is no playlist or no item at index, it returns without changing trackIndex.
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
		String titleText = item.title;
		String descriptionText = item.description;
		String dateText = "";
		// A parsable date becomes an abbreviated relative span measured from now, in minute steps.
		// An unparsable date is shown as the raw string. An empty date hides the date view.
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				dateText = item.date;
			}
		}
		String artist = "";
		TextView textView;
		textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(titleText);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// x_of_y shows a one-based position. For example, trackIndex 0 in a 12-item playlist
			// becomes 1 and 12.
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null) {
			textView.setVisibility(View.GONE);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (textView != null) {
				textView.setText(dateText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null) {
			textView.setVisibility(View.GONE);
		}
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			textView.setText(descriptionText != null ? descriptionText : getString(R.string.no_description));
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(item.uri);
		// The download bar stays only while this episode is downloading. Otherwise a bar left over
		// from the previous track is hidden.
		if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// The item duration is in seconds. The seek bar max is 1000 times that. For example, 1800
		// shows as total time from formatSeconds and gives a max of 1800000.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// The saved progress is applied first. syncWithService then overwrites it with the live
		// position when the service is on this track.
		restoreSeekProgress(item.uri);
		updateGotoTrackItem();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		// The analytics category includes the activity name resolved from listId.
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, listId) + ")", "Show Track", titleText);
	}

	/**
	 * Nothing happens without a playlist or with an out-of-range trackIndex. Local or downloaded
	 * items and live streams play directly. Downloadable items play from the cache when stored,
	 * stream when the preference is STREAM, and otherwise start a download.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The service gets this playlist and player type before the PLAY intent, so the
		// TRACK_INDEX extra refers to this list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			if (item.isLocalFile() || item.isDownloaded() || item.isLiveStream()) {
				Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
				// The play start point comes from the seek bar and is also stored as cache
				// progress, so a drag made before pressing play is kept.
				int seek = getSeekPosition();
				intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seek);
				if (cacheService != null) {
					cacheService.setProgress(item.uri, seek);
				}
				setStatusState(CacheItem.CacheState.PLAYING);
				startAudioService(intent);
			}
			else if (!item.isLiveStream() && item.isRemote()) {
				if (cacheService != null) {
					if (cacheService.isStored(item.uri)) {
						Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
						int seek = getSeekPosition();
						intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seek);
						cacheService.setProgress(item.uri, seek);
						CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
						// A stored file that the service is still streaming for this same uri is
						// labeled STREAMING rather than PLAYING.
						if (audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isStreaming()) {
							state = CacheItem.CacheState.STREAMING;
						}
						setStatusState(state);
						startAudioService(intent);
					}
					else if (playerType == PlayerType.STREAM) {
						Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);
						int seek = getSeekPosition();
						intent.putExtra("com.mivorio.dev5592.app509392.extra.SEEK_TO", seek);
						cacheService.setProgress(item.uri, seek);
						CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
						// The reverse case: in stream mode, a file the service already plays
						// locally for this uri is labeled PLAYING.
						if (audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isLocalPlayback()) {
							state = CacheItem.CacheState.PLAYING;
						}
						setStatusState(state);
						startAudioService(intent);
					}
					else {
						// In any other play mode, an episode that is not stored starts a download
						// instead of playback. This happens only if canDownload allows it, the uri
						// is non-empty and external storage is available. The seek position is
						// saved first so later playback can resume from it.
						if (canDownload(item.uri)) {
							String url = item.uri;
							if (url != null && url.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									cacheService.setProgress(item.uri, getSeekPosition());
									// startDownload reports failure through its return value, and
									// the user is then told with a toast.
									if (!cacheService.startDownload(url, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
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

	/**
	 * Exactly one of the play and pause buttons is visible, and the buttons container gets the
	 * listener for the opposite action. While playing, a tap anywhere on it pauses. While idle, a
	 * tap plays.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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
	 * Handles binding to AudioService. It reconciles the screen's playlist with the one the
	 * service holds, and adopts the service's playlist when this screen was opened without one.
	 */
	private final class AudioServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference that can resolve to null. In that case the method
			// returns and serviceConnected stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceConnected = true;
			updateSeekBar();
			// The playlists are reconciled: an empty service list receives ours, and an identical
			// one replaces our instance so both share the same object. A different list is
			// replaced only when the service is not preparing, playing or paused, so active
			// playback elsewhere is not interrupted.
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
					}
					else if (serviceList.state != AudioService.PlaybackState.Preparing && serviceList.state != AudioService.PlaybackState.Playing && serviceList.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();

				// Reopening the screen on a paused track restarts the blinking time label that
				// onStop stopped.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}
			}
			else {
				// Without a playlist, the service's list is adopted only for player type 2, and
				// only if it names this activity class exactly or by a class-name fragment. Its
				// current track is then shown.
				Playlist currentList = audioService.getPlaylist();
				if (currentList != null && currentList.size() > 0 && audioService.getPlayerType() == 2) {
					String clazz = getClass().getName();
					if (clazz.equals(currentList.activityClassName) || clazz.contains(currentList.classNameFragment)) {
						playlist = currentList;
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
	}

	private AudioService audioService;
	private ServiceConnection audioConnection = new AudioServiceConnection();

	private AudioServiceReceiver audioReceiver;

	// toggles the current time label on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				// The label is set from the flag and then the flag is flipped, so successive ticks
				// alternate between visible and invisible.
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Null check only. Starting an already running blinker depends on BlinkTimer.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up. Otherwise it stops the blinker and
	 * leaves the label visible, so the time never stays hidden after a pause ends.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again on every call. With the service prepared on this playlist
	 * and track, the bar shows the live duration and position. Otherwise it shows the progress
	 * saved in the cache, or 0. The listener and the play or pause buttons are set in both cases.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean validData = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean sameTrack = audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && validData && sameTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					// This starts the once-a-second progressUpdater loop. UpdateSeekBarProgress
					// schedules itself again while playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (cacheService != null && item != null) {
					int position = cacheService.getProgress(item.uri);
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
			// A new listener replaces the previous one on each call, so repeated updates do not
			// stack listeners.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are handled. The service seeks only when it is on this
					// playlist and track, but the time label and cache progress are updated in all
					// cases. A drag on an idle track therefore sets where the next play starts.
					if (fromUser && audioService != null) {
						boolean sameList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						if (sameList) {
							if (audioService.trackIndex == trackIndex) {
								audioService.seekTo(progress);
							}
						}
						setCurrentTime(TimeFormatter.format(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFileUrl(), progress);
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
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing && validData && sameTrack);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i;
		// These ids are the ones onCreateContextMenu adds: 11 download and play, 12 download, 13
		// cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases that end with
		// break fall through to the analytics log after the switch. Cases that return skip it.
		switch (item.getItemId()) {
			case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Takes the next request code from RequestCodes for the PendingIntent that
                        // the cache uses to start playback once the download completes.
                        int nextRequestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast15766.createPlayPendingIntent(Podcast15766_Episode.this, playlist, trackIndex, audioItem.title, nextRequestCode);
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentFileUrl(), false, true, pendingIntent);
                        } else {
                            // Without a bound cache service, the same request goes as a DOWNLOAD
                            // intent. AUTOPLAY is true and the PendingIntent is attached.
                            i = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
                            i.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(i);
                        }
                        // Only when an item exists does this case reach the analytics log after
                        // the switch. With no playlist or no item, it returns true without
                        // logging.
                        break;
                    }
                }
				return true;
			case 12:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFileUrl(), false);
				} else {
					i = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
					i.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
				return true;
			case 14:
				// Stream forces streaming regardless of the preference. Play (case 15) uses the
				// preferred mode. Both are logged as a play.
				playTrack(PlayerType.STREAM);
				break;
			case 15:
				playTrack(playerType);
				break;
			case 16:
				if (isServicePlayingCurrent()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlayingCurrentTrack()) {
					i = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
			case 18:
				// The service always seeks to 0 here, and the saved progress of the playlist's
				// current item is cleared. The seek bar is reset only when the service is on the
				// shown track, so viewing another track keeps its own position.
				if (isPlayingCurrentTrack()) {
					audioService.seekTo(0);
					if (cacheService != null) {
					    if (playlist != null) {
                            AudioItem curItem = playlist.getCurrentItem();
                            if (curItem != null) {
                                cacheService.setProgress(curItem.uri, 0);
                            }
                        }
					}

					if (getSeekBar() != null) {
						if (isServicePlayingCurrent()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case 19:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFileUrl());
				}
				else {
					i = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
					startService(i);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast15766");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15766_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			// findViewById(R.id.music_controls) in onToolbarSwatchReady relies on that id.
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (listId == -1) {
			listId = AppUtils.getActivityIndex(this, "com.mivorio.dev5592.app509392.Podcast15766");
		}
		if (savedInstanceState != null) {
			// The restored trackIndex is what onStart later passes to showTrack once the playlist
			// is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int i = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast15766_PlaylistManager.getCurrentPlaylist();
				showTrack(i);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyAccentColor(-1);
	}

	/**
	 * Adds an entry only if its id is not already present, so the same id is never listed twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, resId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !cacheService.isStored(getCurrentFileUrl())) {
				if (downloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean showStream = false;
				CacheItem.CacheState state = getCacheStatus(getCurrentFileUrl());
				if (cacheService != null) {
					// Stream is offered only while the episode is in none of these five statuses,
					// that is, when it is not already being streamed, downloaded, stored or
					// played.
					if (state != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING
							&& state != CacheItem.CacheState.PAUSED) {
						showStream = true;
					}
				}
				if (showStream) {
					addMenuItem(menu,  14, R.string.audio_context_menu_stream);
				}
				if (isServicePlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isServicePlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				// With no service, isServicePlayingCurrent is false, so the first operand is true
				// and the condition returns before audioService is used. Play is then always
				// added.
				if (audioService == null) {
					if (!isServicePlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isServicePlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isServicePlayingCurrent() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isServicePlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only when the shown seek position is past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isStored(getCurrentFileUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);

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
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The three-argument overload of the superclass finishes menu creation with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
    public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist list = Podcast15766_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				playlist = list;
			}
			int i = intent.getIntExtra("TRACK_INDEX", -1);
			if (i != -1) {
				showTrack(i);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			// The options handlers mirror the context menu. Without a bound cache service, delete
			// and download fall back to service intents, while cancel, which needs the service,
			// does nothing.
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFileUrl());
				}
				else {
					i = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
					startService(i);
				}
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFileUrl(), false);
				}
				else {
					i = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev5592.app509392.extra.FROM_URI", getCurrentFileUrl());
					i.putExtra("com.mivorio.dev5592.app509392.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			case R.id.goto_current_track:
				// Jumps to the playlist's current index, or shows a toast when there is no current
				// track (-1) or no playlist.
				int i2 = -1;
				if (playlist != null) {
					i2 = playlist.getCurrentIndex();
					if (i2 != -1) {
						showTrack(i2);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.preferences:
				i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				return true;
			case R.id.rewind:
				if (isPlayingCurrentTrack()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
                        AudioItem curItem = playlist.getCurrentItem();
                        if (curItem != null) {
                            cacheService.setProgress(curItem.uri, 0);
                        }
                    }
					if (getSeekBar() != null) {
						if (isServicePlayingCurrent()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.share:
				// The shared text is the title, then an optional parenthesized part with artist,
				// album and formatted date in that order, then the uri. For example, title "Ep 4"
				// by artist "Host" with no album and a parsable date becomes "Ep 4 (Host, <date>)
				// <uri>". With a playlist but no item, track ends as "".
				String title = "";
				String track = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						track = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean withArtist = artist != null && artist.length() > 0;
                        boolean withAlbum = album != null && album.length() > 0;
                        boolean withDate = date != null && date.length() > 0;
                        if (withArtist || withAlbum || withDate) {
                            track += " (";
                            if (withArtist) {
                                track += artist;
                                if (withAlbum) {
                                    track += ", " + album;
                                }
                                if (withDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        track = track + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (withAlbum) {
                                track += album;
                                if (withDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        track = track + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (withDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    track += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            track += ")";
                        }
						track += " ";
						track += audioItem.uri;
						title = track;
					}
					// With a playlist, track is taken from title, which remains "" if no item was
					// found at trackIndex.
					track = title;
				}

				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, track));

				startActivity(i);
				return true;
			case R.id.stop:
				if (isPlayingCurrentTrack()) {
					Intent intent = new Intent("com.mivorio.dev5592.app509392.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
				int track = playlist.getCurrentIndex();
				visible = visible && track != -1 && track != trackIndex;
				gotoTrackItem.setVisible(visible);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && cacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isTrack = item != null && item.isRemote() && !cacheService.isStored(fileUrl);
			if (downloadItem != null) {
				downloadItem.setVisible(isTrack && canDownload(fileUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isTrack && isQueuedOrDownloading(fileUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isStored(fileUrl));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under "Track" so onCreate can restore the shown track after recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast15766_PlaylistManager.getCurrentPlaylist();
		}
		int i;
		if (playlist != null) {
			if (trackIndex != -1) {
				i = trackIndex;
				showTrack(i);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					i = intent.getIntExtra("TRACK_INDEX", -1);
					if (i != -1) {
						showTrack(i);
					}
				}
			}
		}
		playerType = PodcastPreferences.getPlayMode(Podcast15766_Episode.this);
		Intent intent;
		// The audio service is only bound here, with a START intent. startService is called when
		// playback begins, in startAudioService.
		if (!serviceConnected && !bindPending) {
			bindPending = true;
			intent = new Intent("com.mivorio.dev5592.app509392.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev5592.app509392.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			intent = new Intent("com.mivorio.dev5592.app509392.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT raises the priority of the cache service while this screen is bound
			// to it.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			// When the cache is already bound, the two cache files are selected and loaded again,
			// the same way the connection does on first bind.
			if (cacheBound) {
				if (cacheService != null) {
					cacheService.selectFile("audio_cache.dat");
					cacheService.loadCache(PODCAST_CACHE_FILE);
				}
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev5592.app509392.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5592.app509392.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (blinker != null) {
			blinker.stop();
		}

        AudioCacheService.requestSaveCache(this, cacheService);

		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
		    bindPending = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so the next start looks these views up again. A null seekBar also ends the
		// progressUpdater loop.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
			ll = (LinearLayout) findViewById(R.id.episode_header);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(accentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Runs on the seek bar every 1000 ms. While the service is playing or paused on this playlist
	 * and track, it copies the position into the bar and time label. It schedules itself again
	 * only while playing, so pausing or stopping ends the loop until updateSeekBar starts it
	 * again.
	 */
	private class UpdateSeekBarProgress implements Runnable {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean sameList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean sameTrack = audioService.trackIndex == trackIndex;
				if (sameList && sameTrack) {
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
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
	}

	private UpdateSeekBarProgress progressUpdater = new UpdateSeekBarProgress();

	/**
	 * Returns the shown item's uri, or "" when there is no playlist or no item at trackIndex. The
	 * broadcast filters and cache lookups all compare against this value.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Without a bound cache service, the status line is left as it is.
	 */
	private void updateCacheStatus(String uri) {
		if (cacheService != null) {
			setStatusState(cacheService.getStatus(uri));
		}
	}

	/**
	 * The seek bar position doubles as the start point for playback. It is 0 when the layout has
	 * no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * The time label is reset to "0:00" even when no seek bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The go-to-track item is shown only while the service holds this playlist and the playlist's
	 * current index is a different track. The menu is invalidated only when the visibility
	 * actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean show = (audioService != null && trackIndex != -1 && isPlayingCurrentTrack() && !isCurrentTrack());
			if (visible != show) {
				gotoTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void syncWithService() {
		// Shows idle buttons unless the service is on this track. Otherwise it mirrors the player
		// state into the buttons, seek bar, blinking time and status line.
		if (!isServicePlayingCurrent()) {
			updatePlayPauseButtons(false);
			stopBlinking();
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			setStatusState(stateOrDefault(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			setStatusState(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			setStatusState(stateOrDefault(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null
						&& item.isRemote()
						&& (cacheService == null || !cacheService.isStored(item.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * A saved progress of 0 or no record shows the start of the track.
	 */
	private void restoreSeekProgress(String fileUrl) {
		// Reads the saved position for this uri and shows it on the seek bar and time label.
		// Nothing changes without a bound cache service.
		if (cacheService != null) {
			int progress = cacheService.getProgress(fileUrl);
			if (getSeekBar() != null) {
				seekBar.setProgress(progress > 0 ? progress : 0);
				setCurrentTime(progress > 0 ? TimeFormatter.format(progress) : "0:00");
			}
		}
	}

	/**
	 * Handles binding to AudioCacheService. It loads both cache files and refreshes the shown
	 * episode's status, saved progress and menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Like the audio connection, the binder reference can resolve to null. cacheBound is
			// still set, so a later onStart reloads through the bound branch.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadCache(PODCAST_CACHE_FILE);

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						boolean isTrack = (audioService != null
								&& playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex);
						// Saved progress is restored only when the service is not on this track.
						// Otherwise updateSeekBar and the position broadcasts supply the live
						// position.
						if (!isTrack) {
							restoreSeekProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears both fields so later calls fall back to the service-intent paths until the
			// next bind.
			cacheBound = false;
			cacheService = null;
		}
	};
}
