/*
 * An activity that shows one playlist of audio tracks and drives its player controls: play, pause,
 * previous and next buttons, a seek bar, time labels, and shuffle and repeat indicators. It binds
 * to AudioService and gives it this playlist; local broadcasts from the service
 * (AudioServiceReceiver) then update the title, times, seek bar and list rows. An expandable
 * playlist is loaded or expanded in the background by Audio483045_PlaylistManager, and
 * PlaylistManagerReceiver takes the result; otherwise the playlist is built at once from resource
 * arrays. The `playlist` field and the service's playlist are the shared state: most UI paths act
 * only when `playlist.matches` the service's copy. Receivers and the service binding are set up in
 * onStart and torn down in onStop. Shuffle and repeat modes persist in shared preferences, and row
 * context menus start track-info fetches or the permission steps needed to set a track as a
 * ringtone.
 */
package com.valvotia.wannaonefullalbum;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * The activity is its own click listener for the player buttons, and it receives row taps
 * (onItemClick) and context-menu requests (populateContextMenu) from the PlaylistAdapter created
 * in refreshPlaylistView.
 */
public class Audio483045 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// ------------------------------------------------------------------------
	// Private constants
	// ------------------------------------------------------------------------
	private static final String PLAYLIST_ID = "Audio483045/playlist_915073_495624_483045";

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it.
	 * The info dialog shows fetched data, and preparing the progress dialog is what starts the
	 * fetch.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Used both as permission request codes and as pendingRequestCode values.
	 * onRequestPermissionsResult and requestStorageAndSetAs map 1, 2 and 3 to the ringtone,
	 * notification and alarm types of RingtoneManager.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Activity result code for the system write-settings screen; onActivityResult checks it before
	 * resuming a pending set-as request. Its value stays apart from the permission codes 1 to 3.
	 */
	private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

	/**
	 * These are menu group ids, not item ids. populateContextMenu passes the track index as the
	 * item id, and onContextItemSelected switches on getGroupId(), so every constant here must
	 * stay distinct.
	 */
	private static final int CONTEXT_PLAY_TRACK = 14;
	private static final int CONTEXT_PLAY_TRACK_ALT = 15;
	private static final int CONTEXT_PAUSE_THIS_TRACK = 16;
	private static final int CONTEXT_STOP_THIS_TRACK = 17;
	private static final int CONTEXT_RESET_TRACK = 18;
	private static final int CONTEXT_SET_RINGTONE = 1;
	private static final int CONTEXT_SET_NOTIFICATION = 2;
	private static final int CONTEXT_SET_ALARM = 3;
	private static final int CONTEXT_SHARE_TRACK = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_CACHE_AND_PLAY_TRACK = 11;
	private static final int CONTEXT_CACHE_TRACK = 12;
	private static final int CONTEXT_CANCEL_CACHE_TRACK = 13;
	private static final int CONTEXT_DELETE_CACHED_TRACK = 19;

	/**
	 * Keys of the saved-instance bundle, written in onSaveInstanceState and read in onCreate. A
	 * key renamed on only one side silently loses that value across a configuration change.
	 */
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_REFRESH_ANIMATING = "StartProgressWhenActionReady";
	private static final String STATE_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Keys in the getPrefs() file that store enum names. They are read back with valueOf, which
	 * throws IllegalArgumentException for a stored string that matches no constant.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * File name the playlist manager reads and writes. It is passed for load, for expand (save
	 * after expanding), for save, and to createLoadIntent.
	 */
	private static final String PLAYLIST_FILENAME = "Audio483045_playlist.json";
	/**
	 * Cache data file that the cache service is told to use as soon as it connects.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * 86400000 ms is 24 hours. onCreate and onRestart pass it as the maximum age of the saved
	 * playlist file when they call loadPlaylist.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Passed to setVolumeControlStream, so the hardware volume keys adjust the music stream while
	 * this screen is in front.
	 */
	private static final int VOLUME_CONTROL_STREAM = AudioManager.STREAM_MUSIC;

	// ------------------------------------------------------------------------
	// Private types
	// ------------------------------------------------------------------------
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
		/**
		 * Activity whose playlist, cache service, audio service and recycler view the task reads.
		 * It is dereferenced without a null check.
		 */
		Audio483045 owner;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;

			Playlist playlist = owner.playlist;
			// With no playlist or no bound cache service, the task does nothing and reports false.
			if (playlist != null && owner.audioCacheService != null) {
				// When caching is disabled, every cached file counts as missing, so the loop
				// clears the cached flag on every flagged record.
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				// Queued downloads are started only when automatic downloading is enabled.
				boolean onNetwork = NetworkUtils.isAutoDownloadEnabled();
				// With the audio service bound, this branch also syncs playing, streaming and
				// paused states; the else branch below only checks the files.
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// The service's current item is used only when the service holds this
					// playlist; otherwise every row is compared against AudioItem.empty().
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int nItems = owner.playlist.size();
					for (int i = 0; i < nItems; i++) {
						// Cancellation is checked once per item, so the cancel(true) in onStop
						// ends the loop between items.
						if (isCancelled()) break;

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem = item.matches(currentItem);
							// Only items that already have a cache record are reconciled; items
							// without one fall through to the playback-state step below.
							if (owner.audioCacheService.isInCache(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								// The flag says cached but the file is gone (or caching is off),
								// so the flag is cleared and the row must be redrawn.
								if (cacheItem.cached) {
									// make sure track is really there
									boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										owner.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED record without the flag gets the flag when its
									// file exists, or is reset to NONE when it does not. Either
									// outcome counts as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// make sure track is really there
										if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
											owner.audioCacheService.setItemFlag(url, true);
										} else {
											owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued, cacheable, non-live items start downloading. A record
								// left PLAYING or STREAMING on any row except the service's
								// current item of this playlist is demoted to STOPPED.
								if (onNetwork && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										owner.audioCacheService.download(item.url);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused. Any other
							// service state leaves the record unchanged. This step runs whether or
							// not the item had a cache record.
							if (isCurrentPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the on-disk checks run; playback states
					// are left as they are.
					int nItems = owner.playlist.size();
					for (int i = 0; i < nItems; i++) {
						if (isCancelled()) break;

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (owner.audioCacheService.isInCache(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// make sure track is really there
									boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										owner.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
											owner.audioCacheService.setItemFlag(url, true);
										} else {
											owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			// True when at least one setItemFlag or setItemState call was made during the pass.
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A task cancelled in onStop must not touch views after the activity has stopped.
			if (isCancelled()) return;

			// The whole list is redrawn so each row re-reads its cache state; no per-row change
			// positions are tracked.
			if (changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Nothing to undo: each change was already written to the cache service when it was made.
		 */
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Applies playback broadcasts from AudioService to the controls. It is registered in onStart
	 * and unregistered in onStop, so the screen is updated only while it is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless this activity's playlist matches the service's, so
			// playback of another playlist leaves these controls untouched.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.valvotia.wannaonefullalbum.broadcast.STATE_CHANGED".equals(action)) {
				// The sender must put a PlaybackState constant name in this extra; valueOf throws
				// for anything else.
				String playbackState = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.STATE");
				intent.getIntExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					// While a new track loads: show its title and the pause button, stop any
					// blinking, and reset the position to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop, progress resets and the play button returns. The title is cleared
					// unless it already shows the no_track string.
					case Stopped:
						resetPlaybackProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// A full refresh also re-reads the duration and restarts progressUpdater
					// through updatePlayerUi.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// When paused, the current-time label blinks until stopBlinking runs.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// After any state change, all rows are redrawn so their play-state indicators
				// follow. recyclerView is assumed set, as onCreate assigns it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.valvotia.wannaonefullalbum.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position shares units with the seek bar maximum, which updatePlayerUi
					// sets from getDuration.
					int position = intent.getIntExtra("com.valvotia.wannaonefullalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.valvotia.wannaonefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. While the service is stopped, a real
				// text is blanked unless the title already shows no_track. For example, title
				// "Song A", service Stopped, broadcast "Song B" gives an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.valvotia.wannaonefullalbum.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.valvotia.wannaonefullalbum.broadcast.ERROR".equals(action)) {
				// Error messages take the title slot; an error without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Takes the results of the playlist manager's background load, expand and save work. The new
	 * playlist is handed over through Audio483045_PlaylistManager.getCurrentPlaylist() rather than
	 * in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// the service takes the new playlist only if it has none or the same one
			boolean useServicePlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));

			// A saved playlist was read back. The modes stored in preferences override those in
			// the file, syncPlaylist keeps the service's current track, and the list is saved
			// again so the file carries the preference modes.
			if ("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				// A null result (nothing handed over) leaves the current playlist, view and
				// service untouched.
				Playlist tempPlaylist = Audio483045_PlaylistManager.getCurrentPlaylist();

				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// useServicePlaylist was computed before `playlist` was replaced, so it
					// compares the service's playlist with the previous list, not the new one.
					if (useServicePlaylist) {
						// set the updated playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					// start blinking if the current item is paused
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file, or one too old, so the playlist is rebuilt from resources;
				// expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except there is no save here: the expand request already
				// asked the manager to save after expanding. The spinner stops even when no
				// playlist was handed over.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				Playlist tempPlaylist = Audio483045_PlaylistManager.getCurrentPlaylist();

				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (useServicePlaylist) {
						// set the updated playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs
				// handling, to stop the spinner that expandPlaylist started.
				String statusExtra = intent.getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}

				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.valvotia.wannaonefullalbum.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// ------------------------------------------------------------------------
	// Private data
	// ------------------------------------------------------------------------
	private static boolean initialized = true;
	/**
	 * Static, so one helper is shared by all instances of this activity; isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	private LocalBroadcastManager broadcastManager;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * -1 marks the label resource as not yet looked up; onCreate resolves it once, and the share
	 * paths pass it to AppLabels.getLabel.
	 */
	int appLabel = -1;
	private int toolbarColor;

	// Pending action to perform after a permission request completes
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, this carries one set-as request across the permission
	 * dialogs and the write-settings screen. -1 in both means nothing is pending, and each
	 * terminal path resets both.
	 */
	private int pendingTrackIndex = -1;

	// Current playlist information
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private CacheController cacheController;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Player control buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	/**
	 * Mirrors the text last passed to setTrackTitle and is saved with the instance state. Several
	 * paths compare it with the no_track string to decide whether a new title may replace it.
	 */
	private String currentTrackTitle;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	// Refresh menu item
	private MenuItem refreshMenuItem;

	/**
	 * Assigned in onCreate and read without null checks by the receivers, playTrack and onClick.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	// Track info dialog
	private View trackInfoView;
	/**
	 * True while the info dialog is open; its OK and cancel handlers clear it. It is saved so
	 * onCreate can restore the dialog and skip the playlist age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. When it is restored non-null, the progress dialog was
	 * showing, and preparing it starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * These strings fill the info dialog in onPrepareDialog; an empty or null value hides that
	 * section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, captured on save and applied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * volatile makes a write from another thread visible to the main-thread check in
	 * differsFromLastHtml.
	 */
	volatile String lastBadHtml;

	// Playlist is obtained from resource arrays
	private boolean playlistExpandable;

	// Whether to start playing after refreshing playlist
	private boolean autoPlayPending;

	// True if refresh should be animating but the action is not yet available
	private boolean refreshAnimating;

	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists.
	 */
	private boolean refreshAction;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Switches for the context-menu entries. populateContextMenu and onContextItemSelected both
	 * check them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Tint for the player buttons and time labels; applyThemeColors replaces this initial value
	 * once the toolbar theme resolves.
	 */
	private int defaultTint = -536870913;

	/**
	 * Tint for the shuffle and repeat indicators in their inactive look; applyThemeColors derives
	 * it from defaultTint.
	 */
	private int activeTint = -536870913;

	private Toast toast = null;

	/**
	 * True from onServiceConnected until the service disconnects or onStop unbinds.
	 */
	private boolean serviceBound = false;

	/**
	 * Ensures bindService is called once per start cycle, and that onStop unbinds only a
	 * connection it requested.
	 */
	private boolean bindRequested = false;

	/**
	 * Finishes setup once AudioService is bound: refreshes the UI, reconciles playlists and runs
	 * any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; the result is null-checked before
			// it is used below.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// The UI is refreshed first so the controls show the current playback before the
			// playlists are reconciled.
			updatePlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// set the playlist
			if (playlist != null && audioService != null) {
				// An empty service gets this playlist without auto-start. If it already holds the
				// same playlist, that instance is adopted and shown, so both sides share one
				// object. A different non-empty playlist is left alone, and this screen then shows
				// as idle.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// are we auto-playing a track?
				if (autoPlayTrack >= 0) {
					// autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is
					// consumed once and cleared, so a later reconnect does not play it again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn once the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;

	private AudioCacheService audioCacheService;

	/**
	 * On connect, points the cache service at its data file and prefetches this activity's own
	 * cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// selectFile runs before prefetchCache.
			audioCacheService.selectFile(CACHE_FILENAME);
			audioCacheService.prefetchCache("Audio483045_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache controller is dropped, because the service behind it has gone.
			cacheController = null;
		}
	};

	private boolean blinkVisible = false;

	/**
	 * Each tick toggles the current-time label's visibility, so it flashes while playback is
	 * paused. stopBlinking stops it and leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Media player control and status
	private AudioService audioService;
	/**
	 * Created with the activity on the main thread. The fetch callbacks post dialog and toast work
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track index to play once the service is bound and the playlist is ready; -1 means none.
	 */
	private int autoPlayTrack = -1;

	// ------------------------------------------------------------------------
	// Protected and public methods
	// ------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every playlist-manager, audio and ringtone receiver is registered on this local manager,
		// so only broadcasts from within the app reach them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio483045_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls layout is inflated in place of the stub. An inflated id of View.NO_ID
			// keeps the root's own id from the layout, which onToolbarSwatchReady
			// later looks up as R.id.music_controls.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The control buttons are looked up only if not already found. Each is made to report to
		// onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatModeIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatModeIndicator != null) {
			repeatModeIndicator.setOnClickListener(this);
		}

		// Set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view's own size does not depend on its content, which lets row changes skip
		// a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app label as not yet resolved.
		if (appLabel == -1) {
			appLabel = AppLabels.getLabelRes(this);
		}
		// True when a track-info dialog or its progress dialog is being restored. It decides the
		// playlist age limit below.
		boolean showingGettingTrackInfo;
		// instance state overrides everything
		if (savedInstanceState != null) {
			// Seeded from the saved info-dialog flag, then forced true if a fetch was pending.
			showingGettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = showingGettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				showingGettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			// The last shown title is restored before the playlist and service are ready.
			currentTrackTitle = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (currentTrackTitle != null) {
				setTrackTitle(currentTrackTitle);
			}

			// Restored so that onCreateOptionsMenu restarts a spinner that was running before the
			// configuration change.
			refreshAnimating = savedInstanceState.getBoolean(STATE_REFRESH_ANIMATING);

			refreshAction = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			showingGettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start at once; -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Reset on every creation; only the service connection and refreshPlaylistView consume it.
		autoPlayPending = false;

		// If the manager is idle, the playlist source is decided now. Otherwise a load or expand
		// started earlier will broadcast its result, and only the menu and spinner state are set
		// up here.
		if (Audio483045_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio483045_track_types,
					R.array.Audio483045_track_files);

			if (playlistExpandable) {
				// Load the saved playlist asynchronously; a dialog being restored
				// forces a reload regardless of its age
				refreshAction = true;
				// A normal start accepts a saved playlist up to 24 hours old; restoring either
				// info dialog passes 0 instead.
				long maxAgeMillisecs = !showingTrackInfo && !showingGettingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L;
				loadPlaylist(maxAgeMillisecs);

			} else {
				// Simple case. Just build the playlist now.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built at once, with the same id, modes and class
				// name that expandPlaylist uses.
				expander.id = PLAYLIST_ID;
				expander = expander.withResources(this, R.array.Audio483045_track_files,
						R.array.Audio483045_track_titles, R.array.Audio483045_track_descriptions,
						R.array.Audio483045_track_types);
				// AUTOMATIC is the expand mode used on both playlist paths.
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.order = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = this.getClass().getName();
				playlist = expander.build();

				// Creates or updates the adapter, restores the scroll position and may auto-play.
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes these; after a configuration change the restored
			// values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio483045_track_types,
						R.array.Audio483045_track_files);

				refreshAction = playlistExpandable;
			}

			// If expansion is still running, the spinner resumes. Before the menu exists, this
			// only records refreshAnimating for onCreateOptionsMenu.
			if (Audio483045_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(VOLUME_CONTROL_STREAM);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads an ad into the content layout.
		AdHelper.loadInto(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is recorded when a default display is available; otherwise it stays -1.
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
		// calls it again with a real color later.
		applyThemeColors(-1);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is stored only while a fetch is in flight, so its presence on restore means the
		// progress dialog was showing.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the key is
		// absent and onCreate reads the default 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				// save the scroller position
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		// The info strings are always saved so a dialog reopened after rotation shows the same
		// content without refetching.
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_REFRESH_ANIMATING, refreshAnimating);
		outState.putBoolean(STATE_REFRESH_ACTION, refreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, currentTrackTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When visible, the share item is forced into the action bar with its icon; otherwise it
		// is removed.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshAction is set. A spinner requested before the
		// menu existed starts here.
		if (refreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// false passes the item on to the superclass below.
		boolean consumed = true;

		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.shuffle_mode_on:
				// The shuffle choices apply the mode and still pass the item on to the superclass.
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.repeat_mode_single:
				// Repeat choices are applied only when a playlist exists; otherwise the item falls
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.goto_current_track:
				// This item only ever shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The share text comes from the service's current track title (plus the URL for
			// streams), else from the playlist's current item, else from the app label. Example:
			// title "Song" on a stream with URL "U" gives the listening_to text for "Song", then a
			// space and "U".
			case R.id.share: {
				String metatext = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						metatext = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (metatext.length() > 0) {
							metatext = metatext + " ";
						}
						metatext = metatext + currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					metatext = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (metatext.length() == 0) {
					metatext = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, metatext);
				startActivity(shareIntent);
				break;
			}
			case R.id.refresh:
				// The list position is saved, then the playlist is expanded again, which shows the
				// spinner until the result arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				consumed = false;
				break;
		}

		// A consumed item returns true; anything else returns whatever the superclass returns.
		if (consumed) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case DIALOG_GETTING_TRACK_INFO:
				// The progress dialog's cancel handler stops the fetch and removes the dialog so
				// the next showDialog builds a fresh one. It does so only when a task exists.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Runs each time the dialog is shown, including after a restore. It returns early if
			// the dialog was dismissed or its view is missing.
			case DIALOG_TRACK_INFO: {
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					// An empty or missing title shows the track_has_no_title text instead of a
					// blank.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						title = getString(R.string.track_has_no_title);
					} else {
						title = trackInfoTitle;
					}
					textView.setText(title);
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream stats and description follow one pattern: with a
				// value, heading, divider and text are shown; empty or null hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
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
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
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
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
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
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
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
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// the scroll position can only be set after layout
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
				break;
			}
			// Preparing the progress dialog starts the fetch, so a dialog restored after rotation
			// fetches again for the saved item.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrackInfoItem;
				// With no item there is nothing to fetch. Removal and the toast are posted because
				// the dialog is still being prepared.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast toast = Toast.makeText(Audio483045.this,
										R.string.no_track_info, Toast.LENGTH_SHORT);
								if (toast != null) {
									toast.show();
								}
							}
						});
					}
					return;
				}
				// A live source fetches the stream server's stats page unless its URL equals
				// lastBadHtml; in that case the info is shown at once with ListenerStats.empty(),
				// which leaves the stats section hidden.
				if (item.source.isLive()) {
					if (differsFromLastHtml(item.url)) {
						pendingTrackInfoItem = item;
						ShoutcastMetadataCallback callback = new ShoutcastMetadataCallback(item);
						HtmlFetchTask shoutcastInfoTask = new HtmlFetchTask(callback);
						trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(item.url);
					} else {
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					// Assets are opened from the playlist's asset folder; any other source is
					// fetched over HTTP. Example: folder "music" and url "a.mp3" open
					// "music/a.mp3", and an empty folder opens "a.mp3".
					pendingTrackInfoItem = item;
					TrackInfoCallback callback = new Audio483045TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String trackFileName = item.url;
							String folder = playlist.folder;
							String path = folder != null && !"".equals(folder) ? folder + "/" + trackFileName
									: trackFileName;
							assetInfoTask.execute(this.getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										String message = getString(R.string.error_playing_file, item.url);
										Toast toast = Toast.makeText(Audio483045.this, message, Toast.LENGTH_LONG);
										if (toast != null) {
											toast.show();
										}
									}
								});
							}
							return;
						}
					} else {
						HttpInfoTask httpInfoTask = new HttpInfoTask(callback);
						trackInfoTask = httpInfoTask;
						httpInfoTask.execute(item.url);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved on every pause, since the activity may
		// not resume.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved at stop unless the manager is already saving or
		// expanding, as that work writes the file itself.
		if (playlistExpandable) {
			if (Audio483045_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		// Cancel cache prep task
		if (cacheSyncTask != null) {
			// The sync task is cancelled so its onPostExecute skips the views.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind audio service if necessary
		if (bindRequested) {
			// The connection is unbound and both flags reset, so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Destroy broadcast receivers
		if (audioServiceReceiver != null) {
			// The receivers are dropped while stopped; onStart registers new ones.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release UI references
		titleView = null;
		// The views are released. setTrackTitle and updatePlayerUi look them up again, and a null
		// seekBar stops progressUpdater from rescheduling itself.
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action with BIND_AUTO_CREATE, so the service is created if
		// needed; setup continues in onServiceConnected.
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent requestIntent = new Intent("com.valvotia.wannaonefullalbum.audio.action.START", null, this,
					AudioService.class);
			requestIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
			bindService(requestIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has cleared it. The filters list
		// every action its onReceive handles.
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.valvotia.wannaonefullalbum.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.valvotia.wannaonefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.valvotia.wannaonefullalbum.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.valvotia.wannaonefullalbum.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.valvotia.wannaonefullalbum.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.valvotia.wannaonefullalbum.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Until the service connects, audioService may be null, and the controls then show the
		// idle state.
		updatePlayerUi();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		// The in-flight fetch is cancelled and its item dropped before the activity goes away; the
		// service reference is released too.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart, the manager's last status decides the step. EXPANDED expands again,
		// SAVED reloads a file up to 24 hours old, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio483045_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept for a configuration change; onPause clears the
		// flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu submenu = modeMenuItem.getSubMenu();
			if (submenu != null) {
				// set the mode to active
				int itemToActivate;
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
					itemToActivate = R.id.shuffle_mode_off;
				} else {
					itemToActivate = R.id.shuffle_mode_on;
				}
				MenuItem item;
				item = submenu.findItem(itemToActivate);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null) {
			SubMenu submenu = modeMenuItem.getSubMenu();
			if (submenu != null) {
				// set the mode to active
				int itemToActivate;
				Playlist.RepeatMode newRepeatMode;
				newRepeatMode = getRepeatMode();
				switch (newRepeatMode) {
					case ONE_TRACK:
						itemToActivate = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemToActivate = R.id.repeat_mode_all;
						break;
					default:
						itemToActivate = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = submenu.findItem(itemToActivate);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a granted permission moves a pending request
		// on to the storage step. Otherwise the pending request is dropped.
		if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSetAs(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked. A grant runs the pending set-as for the stored
		// track, and the pending values are cleared for every request code.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		// -1 means no swatch, so the controls keep their background and only the tints are
		// reapplied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable when the shared helper reports it under the
		// "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio483045_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Rebuilds the player controls from the service. The seek bar is looked up on every call, so
	 * nothing is updated when it is missing.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is held, when it shows no_track, or
					// when titleView was dropped; playTrack drops titleView to force this.
					if (titleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					String positionString;
					int currentPosition = audioService.getPosition();
					// A position of -1 means none is known, so the bar and label show zero.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						positionString = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						positionString = "0:00";
					}
					setCurrentTimeText(positionString);
					String durationString;
					int duration = audioService.getDuration();
					if (duration != -1) {
						durationString = TimeFormatter.format(duration);
					} else {
						durationString = "0:00";
					}
					setTotalTimeText(durationString);

					// While playing, progressUpdater runs one second later and keeps rescheduling
					// itself as long as playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on every call. A user drag seeks the service only while it
				// still holds this playlist, and the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				// Idle state, shown when the service is missing or holds another playlist: bar
				// disabled, times reset, no_track title, no blinking, rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean differsFromLastHtml(String url) {
		// True only for a non-null URL that differs from lastBadHtml. A null URL gives false, so a
		// live item without a URL shows its info without fetching.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String fileName) {
		// A null or empty name, or an unbound cache service, counts as missing; otherwise the file
		// at the service's cache path must exist.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void applyThemeColors(int color) {
		// With -1, the text color of the toolbar theme becomes defaultTint. If the theme attribute
		// resolves to 0, the previous defaultTint stays.
		if (color == -1) {
			int res = ThemeUtils.resolveAttrRes(this, R.attr.toolbar_theme);
			if (res != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, res));
				defaultTint = color;
			}
		} else {
			defaultTint = color;
		}
		activeTint = defaultTint;
		int res = ThemeUtils.resolveAttrRes(this, R.attr.toolbar_theme);
		if (res != 0) {
			// activeTint starts as defaultTint and, when the toolbar theme resolves, is derived
			// from it by ThemeUtils.
			activeTint = ThemeUtils.getActiveTint(ThemeUtils.resolveStyle(this, res), defaultTint);
		}

		// The buttons and time labels take defaultTint; the two indicators take activeTint until
		// updateShuffleIndicator and updateRepeatIndicator redraw them.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
	}

	/**
	 * Asks the playlist manager to build the playlist from the resource arrays, then save it and
	 * broadcast PLAYLIST_EXPANDED. An empty expander carrying the id and modes is handed over
	 * through the manager's static slot, and the resource ids go in the intent.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio483045_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		// pass the populated expander to the service
		Audio483045_PlaylistManager.setCurrentPlaylist(expander.build());

		// request expansion from service
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio483045_track_files);
		// Titles, descriptions and track types travel as array resource ids, not as contents, so
		// the manager reads the arrays itself.
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio483045_track_titles);
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio483045_track_descriptions);
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio483045_track_types);
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startService(intent);

		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to read the saved playlist file subject to maxAge; the answer comes
		// back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.action.LOAD", null, this,
				Audio483045_PlaylistManager.class);
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds the share text. Example: title "T", album "A", year "Y" gives "T (A, Y)"; title plus
	 * artist "R" gives "T (R)". Streams append their URL. An item with no title falls back to its
	 * URL, then to an empty string. A non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String possible;
		if (item != null && item.title != null && item.title.length() > 0) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean hasYearString = (year != null && year.length() > 0);
			boolean hasArtistString = (artist != null && artist.length() > 0);
			boolean hasAlbumString = (album != null && album.length() > 0);

			// With all three parts present, the album comes first, then the artist, then the year:
			// "T (A, R, Y)".
			if (hasAlbumString || hasArtistString || hasYearString) {
				possible = title + " (";
				if (hasAlbumString) {
					possible += album;
					if (hasArtistString) {
						possible += ", " + artist;
					}
					if (hasYearString) {
						possible += ", " + year;
					}
				} else if (hasArtistString) {
					possible += artist;
					if (hasYearString) {
						possible += ", " + year;
					}
				} else if (hasYearString) {
					possible += year;
				}
				possible += ")";
			} else {
				possible = title;
			}

			if (item.isStream()) {
				possible = possible.length() > 0 ? possible + " " + item.url : item.url;
			}

		} else if (item != null && item.url != null && item.url.length() > 0) {
			possible = item.url;
		} else {
			possible = "";
		}
		// An empty result stays empty, so callers can substitute the app label.
		return possible.length() > 0 ? getString(R.string.listening_to, possible) : possible;
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service without losing the track it is
	 * playing. Callers assign `playlist` before calling, so the isEqualTo check compares the
	 * service copy with the new list. If the service holds a different playlist (matches false),
	 * nothing is changed and the service keeps its own.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (servicePlaylist.isEqualTo(playlist) == false) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// First tries the service playlist's own current index. If that is -1 or
					// points to a different track than the service is playing, the playing item is
					// looked up in the new list, first as an item and then by URL. Example: the
					// service plays "b.mp3" and the new list holds it at 3, so 3 becomes the
					// current index.
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex),
							audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							newIndex = newPlaylist.indexOf(nowPlaying);
							if (newIndex == -1) {
								// check by url
								newIndex = newPlaylist.indexOfUrl(nowPlaying.url);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index that fails the check, such as -1, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// update saved playlist with service playback state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service takes the new list whenever it had none, or when its list matched; only
			// a non-matching list returns early above.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Hands the current playlist to the manager through its static slot and asks for it to be
	 * written to PLAYLIST_FILENAME; the result arrives as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.action.SAVE", null,
				this, Audio483045_PlaylistManager.class);
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio483045_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Without a menu item yet, only refreshAnimating is set, and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			// start once the menu item exists
			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the action view and clears the deferred flag, so a later menu rebuild does not
	 * restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Creates the adapter on the first call and swaps in the current playlist on later ones. It
	 * then restores the scroll position and may start auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter;
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483045);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}

		}
		// set position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState; with none stored, the list scrolls to the
			// top.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		// Auto-play needs both the playlist and the bound service; before the connection,
		// onServiceConnected handles the same request.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play runs only when the service is stopped or is paused on another
				// playlist. The pending request is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Nothing to auto-play, so the method ends here.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file shared by every instance; the list position uses the per-activity
	 * getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.valvotia.wannaonefullalbum.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Saves the scroll position, the playlist's playback state and its current index into the
	 * activity's preferences. It runs on pause and before a refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION (no row fully visible) is stored as 0 so the list scrolls back to the
			// top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// Stored by enum name; playbackState must not be null here.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}

	}

	/**
	 * Applies the order to this playlist and reshuffles it for SHUFFLE. The service's list gets
	 * the same order, but it is reshuffled only when sameContentAs reports a difference or when
	 * this activity has no playlist. The mode is then saved and the indicator redrawn.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String message) {
		if (playlist != null) {
			playlist.order = shuffleMode;
			if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = shuffleMode;
			if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.sameContentAs(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved by enum name, which getShuffleMode reads back with valueOf.
				String name = shuffleMode.name();
				editor.putString(PREF_PLAYLIST_MODE, name);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and uses defaultTint. SEQUENTIAL resets the icon and uses
	 * activeTint, the same look as any other order.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int tintColor = 0;
			switch (mode) {
				case SHUFFLE:
					tintColor = defaultTint;
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = activeTint;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in activeTint, ONE_TRACK the repeat-one icon in defaultTint, and
	 * ALL_TRACKS the repeat icon in defaultTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tintColor = 0;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = activeTint;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = defaultTint;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tintColor = defaultTint;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode in the service and in this playlist, redraws the indicator, saves the mode and
	 * shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// set mode in the service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// save the setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String name = repeatMode.name();
				editor.putString(PREF_REPEAT_MODE, name);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// getString returns the default when nothing is stored, and valueOf returns a constant
			// or throws, so mode is null below only if getPrefs() returned null.
			String modeString = prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name());
			mode = Playlist.PlaylistOrder.valueOf(modeString);
		}
		if (mode == null) {
			// no saved mode: use the playlist's, then the service's
			if (playlist != null) {
				mode = playlist.order;
			} else {
				if (audioService != null) {
					mode = audioService.getPlaylistOrder();
				} else {
					mode = Playlist.PlaylistOrder.SEQUENTIAL; // default
				}
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same scheme as getShuffleMode, with OFF as the stored default.
			String modeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null) {
			// no saved mode: use the playlist's, then the service's
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF; // default
				}
			}
		}
		return mode;
	}

	/**
	 * Marks the track current in the playlist, hands the list to the service and sends PLAY with
	 * the index. An index with no adapter item, or no bound service, does nothing beyond setting
	 * the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// force the detection of a new title
				titleView = null;

				// If the service is not bound yet, it is bound with the same play intent; setup
				// then finishes in onServiceConnected. Otherwise the UI is refreshed now.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * The label is made visible again so a blink cannot leave it hidden. The call does nothing
	 * until the label has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Looks up the seek bar if it was dropped in onStop, then zeroes the bar and the time label.
	 */
	private void resetPlaybackProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	public void onClick(View v) {
		// Play starts from the playlist's current index, or 0 without a playlist. Previous and
		// next go to the service only while it holds this playlist; otherwise they just move the
		// playlist position and redraw the rows.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// playlist isn't playing; still move to the previous position
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// playlist isn't playing; still advance to next position
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two orders and shows a toast naming the
				// new state.
				if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
				// time.
				switch (mode) {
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

	/**
	 * True whenever the bound service holds a matching playlist, even while stopped or paused; it
	 * gates most UI updates and commands.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The label is looked up once and reused; setting text is skipped while it cannot be found.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Runs on the main thread through seekBar.postDelayed. It reschedules itself every second
	 * while playing, and stops when playback ends or seekBar was cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				String positionString;
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					positionString = TimeFormatter.format(currentPosition);
				} else {
					// A position of -1 is passed to the bar unchanged, while the label shows 0:00.
					seekBar.setProgress(currentPosition);
					positionString = "0:00";
				}
				setCurrentTimeText(positionString);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// An item id of -1 is not a track index from populateContextMenu, so the superclass
		// handles it.
		if (id == -1) { // not a context item
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (item.getGroupId()) {
			// Shares the text built for the tapped row. With sharing disabled, the item is still
			// reported as handled.
			case CONTEXT_SHARE_TRACK: {
				if (shareEnabled == false) {
					return true;
				}
				String metatext = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						metatext = buildNowPlayingText(selectedItem);
						if (metatext.length() == 0) {
							metatext = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, metatext);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
				break;
			}
			// Stores the row's item and shows the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case CONTEXT_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						selectedItem.source.isLive();
						pendingTrackInfoItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// With write-settings access, this goes straight to the storage-permission step.
			// Otherwise the user is first sent to the system screen, and onActivityResult
			// continues the request.
			case CONTEXT_SET_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(REQUEST_SET_RINGTONE, id);
					} else {
						requestWriteSettingsAndSetAs(REQUEST_SET_RINGTONE, id);
					}
				}
				break;
			case CONTEXT_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(REQUEST_SET_NOTIFICATION_SOUND, id);
					} else {
						requestWriteSettingsAndSetAs(REQUEST_SET_NOTIFICATION_SOUND, id);
					}
				}
				break;
			case CONTEXT_SET_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(REQUEST_SET_ALARM_SOUND, id);

					} else {
						requestWriteSettingsAndSetAs(REQUEST_SET_ALARM_SOUND, id);
					}
				}
			}
			break;
			case CONTEXT_PLAY_TRACK:
			case CONTEXT_PLAY_TRACK_ALT: {
				// The item id is the track index.
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case CONTEXT_PAUSE_THIS_TRACK:
				// Pause and stop act only when the tapped row is the service's current track in
				// this playlist.
				if (audioService != null && playlist != null) {
					boolean isThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isThisTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_STOP_THIS_TRACK:
				if (audioService != null && playlist != null) {
					boolean isThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isThisTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the playing track, the service seeks to 0 and the cached progress is zeroed. For
			// other rows, only the cached progress is zeroed, which needs the bound cache service.
			case CONTEXT_RESET_TRACK: {
				// Rewind the current track, or reset the saved progress of another one
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					boolean currentTrack = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);
					if (currentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(id), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(id), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			// Builds a PendingIntent for AudioService PLAY carrying the index, playlist id,
			// manager prefix, title and a PendingIntent that reloads the playlist file. The
			// download can then start playback even if this activity is gone.
			case CONTEXT_CACHE_AND_PLAY_TRACK: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
						// service intent that plays the track once it is cached
						int requestCode = RequestCodes.next();
						// Each PendingIntent gets its own code from RequestCodes.next(), since
						// intents that differ only in extras would otherwise match one existing
						// PendingIntent.
						Playlist tempPlaylist = playlist;
						String trackTitle = selectedItem.title;
						Intent playIntent = new Intent("com.valvotia.wannaonefullalbum.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
						if (tempPlaylist != null) {
							playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_ID", tempPlaylist.id);
						}
						playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_MANAGER_PREFIX",
								Audio483045_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.TITLE", trackTitle);
						}
						// pass extra to regenerate the playlist if missing
						Intent loadIntent = Audio483045_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							return true;
						}
						// The download is queued through the bound cache service when available;
						// otherwise a DOWNLOAD intent carries the same autoplay request to it.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(selectedItem.url, false, true, pendingPlayIntent);
						} else {
							intent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", selectedItem.url);
							intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", true);
							intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;
			// Downloads a cacheable, non-live track without playing it, directly or through a
			// DOWNLOAD intent.
			case CONTEXT_CACHE_TRACK: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.url);
						} else {
							intent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", selectedItem.url);
							intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
			// Deletes the cached file of the row, directly or through a DELETE intent when the
			// service is not bound.
			case CONTEXT_DELETE_CACHED_TRACK: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(selectedItem.url);
						} else {
							intent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", selectedItem.url);
							startService(intent);
						}
					}
				}
			}
			break;
			case CONTEXT_CANCEL_CACHE_TRACK:
				// Cancelling needs the bound cache service; without it the selection is ignored.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.url);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onItemClick(int id) {
		// Negative indexes are ignored; a row tap plays that track.
		if (id < 0) return;

		playTrack(id);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int id) {
		int order = 0;

		// Only a valid index gets entries. Every entry uses order 0, so entries appear in the
		// order they are added, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TRACK_INFO, id, order, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_SET_RINGTONE, id, order, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_SET_NOTIFICATION, id, order, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_SET_ALARM, id, order, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_SHARE_TRACK, id, order, R.string.audio_context_menu_share);
			}
		}
	}

	// ------------------------------------------------------------------------
	// Private methods
	// ------------------------------------------------------------------------
	private boolean canWriteSettings() {
		// Before Android M (API 23) there is no runtime write-settings permission, so access is
		// assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted; every caller passes one of
				// them.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private void setTrackTitle(String title) {
		// The title is recorded even when the view cannot be found, so it can be shown or saved
		// later.
		currentTrackTitle = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTrackAs(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// source, and telephony for ringtones; each failure shows its own toast. On success the
		// item, folder and type go to SetRingtoneService.
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (selectedItem != null) {
					if (!selectedItem.source.isLive()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void requestStorageAndSetAs(final int requestCode, final int trackIndex) {
		// The request is stored first so onRequestPermissionsResult and the dialog handlers know
		// which track and type to act on.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, the dialog explains it first; its OK requests
			// the permission, and its cancel paths clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio483045.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package. The result returns to
	 * onActivityResult with REQUEST_CHANGE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsAndSetAs(final int requestCode, final int trackIndex) {
		// Ask for the Write Settings permission before accessing storage
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.valvotia.wannaonefullalbum"));
								startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1; // no permission request
								pendingTrackIndex = -1; // no permission request
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1; // no permission request
						pendingTrackIndex = -1; // no permission request
					}
				});
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button id; back or an
	 * outside tap goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, Dialog.OnClickListener listener, Dialog.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text rather than queueing another
			// toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean showPauseButton) {

		// The pause button shows only when requested and the service holds this playlist; exactly
		// one of the two buttons is visible.
		boolean showPause = showPauseButton && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch to the handler's thread
	 * whichever thread calls. The info is applied, the scroll offset reset and the info dialog
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(item, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastHtml(item.url);
				}
			});
		}
	}

	/**
	 * Clears the pending fetch once its result is in (slot after the progress dialog is removed).
	 */
	static void clearTrackInfoDialog(Audio483045 owner) {
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
	}

	/**
	 * Called once the info fields hold new info: the info scroll view starts at its top again.
	 */
	static void updateTrackInfoFields(Audio483045 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Drops an info dialog built for earlier info, so showDialog builds it anew for this track.
	 */
	static void prepareTrackInfoDialog(Audio483045 owner) {
		owner.removeDialog(DIALOG_TRACK_INFO);
	}

	private void applyTrackInfo(AudioItem item, ListenerStats metadata) {
		// show title, followed by the Shoutcast name when present
		if (metadata == null || metadata == ListenerStats.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String newline = System.getProperty("line.separator");
			// With a server name, the title becomes the item title, a blank line, then the name.
			// The stats text holds five lines: status, listeners, peak, maximum and bitrate.
			trackInfoTitle = metadata.getName().length() > 0 ? item.title + newline + newline + metadata.getName()
					: item.title;
			StringBuilder b = new StringBuilder();
			b.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			b.append(newline);
			b.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
			b.append(newline);
			b.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			b.append(newline);
			b.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			b.append(newline);
			b.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			trackInfoShoutcast = b.toString();
		}
		// Artist, album and year are always cleared, so those sections stay hidden in this dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// ------------------------------------------------------------------------
	// Private inner classes
	// ------------------------------------------------------------------------
	private class ShoutcastMetadataCallback implements Callbacks.ItemCallback {
		/**
		 * Receives the stats-page result for a live item fetched by HtmlFetchTask.
		 */
		private AudioItem item;

		ShoutcastMetadataCallback(AudioItem item) {
			this.item = item;
		}

		public void onMetadata(final ListenerStats metadata) {
			// Stats present: the info dialog is shown. Null stats: the progress dialog is removed
			// and an error toast names the track.
			if (metadata != null && handler != null && item != null) {
				// show metadata
				showTrackInfo(item, metadata);
				return;
			}

			if (handler != null && item != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						String message = getString(R.string.error_getting_metadata_for, item.title);
						Toast toast = Toast.makeText(Audio483045.this, message, Toast.LENGTH_LONG);
						if (toast != null) {
							toast.show();
						}
					}
				});
			}
		}

		public void onHtmlError(String url, int code) {
			// HTTP errors go to an Audio483045ItemCallback built for the same item.
			new Audio483045ItemCallback(Audio483045.this, item).onHtmlError(url, code);
		}

		public void handleError(final Exception err) {
			// The fetch state is cleared here; the error UI is posted as an
			// Audio483045TrackInfoErrorRunnable.
			trackInfoTask = null;
			pendingTrackInfoItem = null;
			if (handler != null) {
				handler.post(new Audio483045TrackInfoErrorRunnable(Audio483045.this));
			}
		}
	}

	/**
	 * Handles a non-live track's metadata the same way: show the info dialog on success, or remove
	 * the progress dialog and show a toast.
	 */
	private class TrackMetadataCallback implements TrackInfoCallback {
		private AudioItem item;

		TrackMetadataCallback(AudioItem item) {
			this.item = item;
		}

		public void onMetadata(final ListenerStats metadata) {
			if (metadata != null) {
				if (handler != null && item != null) {
					// show metadata
					showTrackInfo(item, metadata);
				}
				return;
			}

			if (handler != null && item != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						String message = getString(R.string.error_getting_metadata_for, item.title);
						Toast toast = Toast.makeText(Audio483045.this, message, Toast.LENGTH_LONG);
						if (toast != null) {
							toast.show();
						}
					}
				});
			}
		}

		public void handleError(final Exception err) {
			trackInfoTask = null;
			pendingTrackInfoItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						String message;
						message = err.getMessage();
						// An error without a message falls back to the generic
						// error_getting_metadata text.
						if (message == null || message.isEmpty()) {
							message = getString(R.string.error_getting_metadata);
						}
						Toast toast = Toast.makeText(Audio483045.this, message, Toast.LENGTH_LONG);
						if (toast != null) {
							toast.show();
						}
					}
				});
			}
		}
	}

}
