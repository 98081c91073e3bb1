/*
 * Drives an audio player screen that shows a playlist in a RecyclerView, plays its tracks through
 * a bound AudioService, and mirrors the service's state in the seek bar, time labels, title and
 * play/pause buttons. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Audio483218_PlaylistManager, which hands each result back through its
 * static cached playlist and a local broadcast that PlaylistManagerReceiver handles. onStart binds
 * the service and registers the local receivers, and onStop undoes both and saves an expandable
 * playlist, so service broadcasts reach this screen only between those two calls. Context-menu
 * actions set a track as ringtone, notification or alarm sound through a write-settings step and
 * then a storage-permission step, with the pending request held in pendingPermissionType and
 * pendingTrackIndex. Track info is fetched by background tasks behind progress dialog 3 and then
 * shown in info dialog 2.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as the click listener for the control buttons and as both the row-click listener and the
 * context-menu listener of PlaylistAdapter; refreshPlaylistAdapter passes this same instance for
 * both adapter roles.
 */
public class Audio483218 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/** Track index to start playing */
	private int autoPlayTrack = -1;

	private static boolean sFlagEnabled = true;

	/** Checks parent activities */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/** App label resource id */
	int appLabelId = -1;

	/** Handles local broadcast messages */
	private LocalBroadcastManager localBroadcastManager;

	/** Pending permission request type */
	private int pendingPermissionType = -1;
	/**
	 * Track position waiting on a permission step, paired with pendingPermissionType; both are -1
	 * when nothing is pending, and every cancel, denial or completion path resets the two together
	 * so a stale index is never reused.
	 */
	private int pendingTrackIndex = -1;

	/** Cache service variables */
	private CacheController cacheController;
	/**
	 * Filled only by cacheConnection when that connection is bound; while it is null, the
	 * context-menu cache actions fall back to sending intents to AudioCacheService instead of
	 * calling it directly.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/** Player service variables */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Taken from the binder in playerConnection and set back to null in onDestroy; almost every
	 * control checks it for null first, because no playback command can be sent until a bind has
	 * completed.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
	 * whenever it is false, and onStart skips binding while a bind is already requested.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks that bindService has been called; onStart will not bind twice while it is set, and
	 * onStop calls unbindService only when it is set, then clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	/** Playlist variables */
	private Playlist playlist;
	/**
	 * True when the track resource arrays need expanding by the playlist manager; it chooses
	 * loading over a direct build in onCreate, drives the reload in onRestart and the save in
	 * onStop, and is carried across recreation in the saved state.
	 */
	private boolean playlistExpandable;

	/** Playlist recycler view */
	protected RecyclerView recyclerView;
	/**
	 * Serves both to scroll back to the saved row in refreshPlaylistAdapter and to read the first
	 * fully visible row in savePlaybackState.
	 */
	protected LinearLayoutManager layoutManager;

	/** Other player variables */
	private TextView trackTitleView;
	/**
	 * These view fields are looked up lazily by their setters; onStop nulls trackTitleView and
	 * seekBar, and playTrackAt nulls trackTitleView, so later calls search for them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Track info variables */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings hold what dialog 2 shows; onPrepareDialog hides a section's heading,
	 * line and text when its string is null or empty, and all of them are saved and restored with
	 * the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URL of the last live stream whose stats fetch gave nothing; isDifferentFromLast compares
	 * against it so a repeated request for that URL skips the fetch. Being volatile, a write in a
	 * posted runnable is visible to reads on other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The fetch task behind dialog 3; canceling the progress dialog or destroying the activity
	 * cancels it, and each result path sets it back to null.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched; it is saved under GettingTrackInfo, so after recreation
	 * onCreate sees that a fetch was underway and asks for the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Scroll offset of the info dialog; saved in onSaveInstanceState, reapplied by a posted scroll
	 * in onPrepareDialog, and reset to 0 whenever a new track's info is shown.
	 */
	int trackInfoScrollY;

	/** Toast variables */
	private Toast toast = null;

	/** Color variables */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both colors start as the same translucent white and are replaced by applyThemeColors;
	 * activeColor tints shuffle on and the two repeat modes, inactiveColor tints the off states.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Background of the music controls, stored when onToolbarSwatchReady delivers a swatch other
	 * than -1.
	 */
	private int swatchColor;

	/** Player status variables */
	private String statusText;
	/**
	 * When true, track 0 starts once both the playlist and the service exist; onServiceConnected
	 * and refreshPlaylistAdapter check it and clear it after attempting a start, and onCreate sets
	 * it false.
	 */
	private boolean playFirstTrackPending;

	/** Context menu and action bar options */
	private boolean showRingtoneAction = true;
	/**
	 * These flags decide which set-as and share entries populateContextMenu adds and whether the
	 * action bar keeps the share button; the ringtone entry additionally needs telephony.
	 */
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareButton = true;

	/** Whether the current time is visible in the blink cycle */
	private boolean blinkVisible = false;

	/**
	 * Built on the thread that constructs the activity, so runnables posted to it from task
	 * callbacks run on the UI thread where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	/** Display rotation when created */
	private int displayRotation = -1;

	/** Set while the instance is retained for a configuration change */
	private boolean retainedInstance;

	/** Receiver for audio service actions */
	private AudioServiceReceiver audioReceiver;

	/** Receiver for setting ringtone service actions */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Receiver for playlist manager service actions */
	private PlaylistManagerReceiver playlistReceiver;

	/** Blinks the current time while paused */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Skips the tick until the time view has been looked up; each tick applies
			// blinkVisible and then flips it, so the label alternates between visible and
			// invisible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Updates the seek bar and current time while playing */
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
		// itself after a pause or stop; refreshPlayerUi is what starts it again.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet; the label then reads 0:00
					// instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updateShuffleIcon(Playlist.PlaylistOrder playlistMode) {
		// The indicator is looked up on every call, so nothing happens if the control layout has
		// no shuffle view.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {

			// Show the current shuffle mode in the indicator
			int tintColor;
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = inactiveColor;
					break;
				case SHUFFLE:
					tintColor = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = inactiveColor;
					break;
			}

			// Change the tint color
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the order to both the activity playlist and the service playlist, updates the icon,
	 * stores the name under PLAYLIST_MODE and optionally toasts; getSavedShuffleMode reads that
	 * key back, so the stored preference decides what the next toggle does.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder playlistMode, String toastText) {

		// Apply the mode to our playlist and the one in the service
		if (playlist != null) {
			playlist.order = playlistMode;
			if (playlistMode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = playlistMode;
			if (playlistMode == Playlist.PlaylistOrder.SHUFFLE) {
				// The service copy is reshuffled only when there is no activity playlist or
				// sameContentAs reports different content, so a list with the same content is not
				// shuffled a second time here.
				if ((playlist == null) || !servicePlaylist.sameContentAs(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the indicator
		updateShuffleIcon(playlistMode);

		// Save the new preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so the new mode is stored before the indicator is
				// read again or the toast shows.
				prefsEditor.commit();
			}
		}

		// Show the message
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {

			// Show the current repeat mode in the indicator
			int tintColor;
			// ONE_TRACK switches to the repeat-one drawable; OFF and the default case use the
			// plain repeat drawable with inactiveColor, and ALL_TRACKS uses the plain drawable
			// with activeColor.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tintColor = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = inactiveColor;
					break;
			}

			// Change the tint color
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

		// Apply the mode to the service and our playlist
		if (audioService != null) {
			// The repeat mode reaches the service through its own setter, while shuffle edits the
			// service's playlist object directly; the name is then stored under REPEAT_MODE.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the indicator
		updateRepeatIcon(repeatMode);

		// Save the new preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		// Show the message
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; the
		// separate cancel listener covers back press and outside touches, so pending state is
		// cleared on every way the dialog can close.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Returns the human-readable description of a set as type constant
	private String getSetAsTypeName(int setAsType) {
		int resId;
		switch (setAsType) {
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
				// Only the three RingtoneManager types are accepted and any other value throws, so
				// callers must first map the menu codes 1 to 3 onto these types.
				throw new IllegalArgumentException("Invalid type: " + setAsType);
		}
		return getString(resId);
	}

	private void startSetAsWithPermission(int setAsType, int trackIndex) {

		// Save pending request parameters
		pendingPermissionType = setAsType;
		pendingTrackIndex = trackIndex;

		// Check for permission to write external storage
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Must we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain what we need
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the explanation dialog drops the pending request, so a later
						// permission result cannot act on it.
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The positive button requests the permission with
							// pendingPermissionType as the request code, which
							// onRequestPermissionsResult maps back to a RingtoneManager type.
							case DialogInterface.BUTTON_POSITIVE:
								// We can request permission
								ActivityCompat.requestPermissions(Audio483218.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						buttonListener, cancelListener);
			} else {

				// Request permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						setAsType);
			}
		} else {

			// Permission already granted
			switch (setAsType) {
				// With storage permission already granted the set-as runs at once; a code outside
				// 1 to 3 starts nothing, and the pending fields are cleared either way.
				case 1:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear pending status
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int setAsType, int trackIndex) {

		// Save pending request parameters
		pendingPermissionType = setAsType;
		// The pair is kept while the user visits the system settings screen; onActivityResult with
		// request code 50 reads it back and continues with startSetAsWithPermission.
		pendingTrackIndex = trackIndex;

		// Explain what we need and open the system settings if accepted
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where write-settings access is granted for this
						// package; returning from it delivers request code 50 to onActivityResult.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.valvotia.wannaonefullalbum"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				buttonListener, cancelListener);
	}

	private void startSetRingtoneService(int trackIndex, int ringtoneType) {

		// Make sure the external storage is available
		String extState = Environment.getExternalStorageState();
		// Checks run in a fixed order: storage mounted, playlist present, valid index, not a live
		// stream, telephony for ringtones; each failure shows a long toast and returns before the
		// service is started.
		if (!(Environment.MEDIA_MOUNTED.equals(extState))) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSetAsTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Get the playlist
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Get the audio item
		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Make sure this is not a live stream
		if (item.source.isLive()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSetAsTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Make sure telephony is available
		if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			// Only the ringtone type needs a phone radio; notification and alarm sounds are still
			// set on devices where hasTelephony is false.
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Start the service
		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		// The service receives the item, the playlist folder and the RingtoneManager type; its
		// RINGTONE_SET and ERROR broadcasts are the ones SetRingtoneReceiver is registered for in
		// onStart.
		serviceIntent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(serviceIntent);
	}

	private void startRefreshSpinner() {

		// Start the menu item spinning
		if (refreshItem != null) {
			// With the menu built, the action view expands at once and the request flag clears;
			// without it, refreshSpinning records the request and onCreateOptionsMenu starts the
			// spinner once refreshItem exists.
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {

		// Stop the menu item spinning
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared even when there is no menu item, so a spinner requested before the menu was
		// built is not started later.
		refreshSpinning = false;
	}

	//
	// Service connections
	//

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Get the service object
			ServiceBinder binder = (ServiceBinder)service;
			// The binder carries a reference to the service object, so the activity calls
			// AudioService methods directly instead of going through intents for queries.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Refresh the player UI based on service state
			refreshPlayerUi();

			// See if we are paused so we can start blinking
			if ((audioService != null) && isPlayingThisPlaylist()) {
				// A service paused on this playlist resumes the blinking time label, as the Paused
				// broadcast would.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			// Start the first track here if we were pending
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist without autostart; a service already
				// holding a matching playlist keeps its copy, which then replaces this activity's
				// playlist and the adapter's, so all three share one object and one current index.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is
				// consumed once here; it takes priority over playFirstTrackPending, which is
				// cleared either way.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrackPending = false;
				} else if (playFirstTrackPending) {
					playTrackAt(0);
					playFirstTrackPending = false;
				}
			}

			// Update action icons based on saved preferences
			Playlist.PlaylistOrder playlistMode = getSavedShuffleMode();
			// The icons follow the stored preferences rather than the service's modes.
			updateShuffleIcon(playlistMode);
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes here; audioService keeps its value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Get the service object
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// Get the audio cache
			cacheService.selectFile("audio_cache.dat");
			// Once connected, the cache service is pointed at its cache file and asked to prefetch
			// this screen's cache file.
			cacheService.prefetchCache("Audio483218_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropping the connection also clears cacheController along with the bound flag.
			cacheController = null;
		}
	};

	//
	// Dialog handling
	//

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the fetch progress; the managed-dialog API
		// builds each id once, and onPrepareDialog fills them on every showDialog.
		Dialog dialog;
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			case 2:
				// Inflate the track info view
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				// Create the track info alert dialog
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Both the OK button and cancel clear showingTrackInfo, so
										// onPrepareDialog and onSaveInstanceState stop treating
										// the dialog as open.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// Show a progress dialog while we get the track info
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// Cancels only while a fetch is running; removeDialog discards the
						// progress dialog, so the next showDialog(3) builds a fresh one and
						// onPrepareDialog starts a new fetch.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				};
				progress.setOnCancelListener(cancelListener);
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showDialog; for id 2 it copies the trackInfo strings into the view, and
		// for id 3 it starts the fetch for pendingTrackItem, so showing dialog 3 is what launches
		// a fetch.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {

				// Update the title field
				TextView titleTextView = ((TextView)trackInfoView.findViewById(R.id.title_text));
				if (titleTextView != null) {
					String titleText;
					// A null or empty title falls back to the track_has_no_title string, so the
					// title field is never blank.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText = trackInfoTitle;
					} else {
						titleText = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(titleText);
				}

				// Update the artist text
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = ((TextView)trackInfoView.findViewById(R.id.artist_text));
				// Each optional section follows one rule: a non-empty value shows heading, divider
				// line and text, while null or empty sets all three to GONE so no gap remains in
				// the dialog.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Update the album title text
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = ((TextView)trackInfoView.findViewById(R.id.album_text));
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				// Update the release year text
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = ((TextView)trackInfoView.findViewById(R.id.year_text));
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// Update the shoutcast text
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// Update the description text
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = ((TextView)trackInfoView.findViewById(R.id.description_text));
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the text just set has been laid
						// out; trackInfoScrollY is the offset saved before recreation, or 0 for a
						// new track.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The pending item is copied into a final local, so the callbacks below keep this item
			// even after pendingTrackItem is cleared.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch listener stats from the stream URL with HtmlFetchTask; other
				// items read tags, from the bundled asset for asset items and over HTTP otherwise.
				if (item.source.isLive()) {
					// A URL that failed last time skips the fetch and shows the item with
					// ListenerStats.empty(), which showTrackInfo treats the same as no stats.
					if (isDifferentFromLast(item.url)) {
						pendingTrackItem = item;
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onPreExecute() {
							}

							@Override
							public void onMetadata(final ListenerStats stats) {
								// The fetch is done once this callback runs, so the task reference
								// is dropped at once; UI work is posted to handler so it runs on
								// the UI thread.
								infoTask = null;
								if (handler != null) {
									pendingTrackItem = null;
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Stats, or a URL already recorded as bad, show the
											// dialog and clear lastBadHtml; a first failure
											// records the URL and toasts, so the next request for
											// it shows the item without fetching.
											if ((stats != null) || !isDifferentFromLast(item.url)) {
												removeDialog(3);
												lastBadHtml = null;
												showTrackInfoDialog(item, stats);
											} else {
												lastBadHtml = item.url;
												Toast.makeText(Audio483218.this,
														R.string.error_getting_track_info,
														Toast.LENGTH_LONG).show();
												removeDialog(3);
											}
										}
									});
								}
							}
						};
						HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
						infoTask = htmlTask;
						// infoTask is set before execute so a cancel of the progress dialog can
						// reach this task.
						htmlTask.execute(item.url);
					} else {
						showTrackInfoDialog(item, ListenerStats.empty());
					}
				} else {
					pendingTrackItem = item;
					// The tag tasks report through Audio483218TrackInfoCallback, which fills the artist,
					// album and year fields from the file's tags and shows dialog 2.
					TrackInfoCallback callback = new Audio483218TrackInfoCallback(this, item);
					// Assets are opened here on the calling thread and only the descriptor is
					// handed to the task.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							// Asset paths are prefixed by a non-empty playlist folder: folder
							// music and url a.mp3 open music/a.mp3, while an empty or null folder
							// opens a.mp3 as is.
							String fileName = item.url;
							String folderName = playlist.folder;
							if ((folderName != null) && (!("".equals(folderName)))) {
								fileName = folderName + "/" + fileName;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(fileName);
							assetTask.execute(assetFd);
						} catch (IOException ex) {
							// If the asset cannot be opened, the fetch state is cleared and
							// Audio483218TrackInfoErrorRunnable is posted in place of a result.
							ex.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio483218TrackInfoErrorRunnable(this));
							}
						}
					} else {
						HttpInfoTask metadataTask = new HttpInfoTask(callback);
						infoTask = metadataTask;
						metadataTask.execute(item.url);
					}
				}
			} else {
				// With no pending item, for example after a restore that lost it, the same error
				// runnable is posted.
				if (handler != null) {
					handler.post(new Audio483218TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	private boolean isDifferentFromLast(String toCheck) {
		// True only for a non-null URL that differs from lastBadHtml; a null URL gives false, and
		// while lastBadHtml is null every non-null URL counts as different.
		if (toCheck != null) {
			if (!(toCheck.equals(lastBadHtml))) {
				return true;
			}
		}
		return false;
	}

	// Fills in the track info and shows the track info dialog
	void showTrackInfoDialog(final AudioItem item, final ListenerStats stats) {
		// The fetch state is cleared immediately, while the dialog switch is posted so it runs
		// after the current callback returns.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before dialog 2 is shown, so the two are
					// never on screen together.
					removeDialog(3);
					showTrackInfo(item, stats);
					trackInfoScrollY = 0;
					// showingTrackInfo must be true before showDialog(2), because onPrepareDialog
					// fills the view only when it is set.
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLast(item.url);
				}
			});
		}
	}

	/**
	 * Clears the pending fetch once its result is in (slot after the progress dialog is removed).
	 */
	void clearTrackInfoDialog() {
		infoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Called once the info fields hold new info: the info scroll view starts at its top again.
	 */
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops an info dialog built for earlier info, so showDialog builds it anew for this track.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Seeds the manager's static cached playlist from an expander carrying only id, mode, order,
	 * repeat mode and class name, then starts the manager with the four track resource arrays; it
	 * broadcasts PLAYLIST_EXPANDED, handled in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {

		// Expand playlist asynchronously
		Intent intent = new Intent("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio483218_PlaylistManager.class);

		// Initialize the playlist expander object
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id as the direct resource build in onCreate, so both paths produce playlists with
		// one identity.
		expander.id = "Audio483218/playlist_915073_495624_483218";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = getClass().getName();
		Audio483218_PlaylistManager.setCachedPlaylist(expander.build());

		// Add parameters
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio483218_track_files);
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio483218_track_titles);
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio483218_track_descriptions);
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio483218_track_types);
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME",
				"Audio483218_playlist.json");
		// Asks the manager to write the expanded playlist to the JSON file, so a later
		// loadPlaylist can read it instead of expanding again.
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start service
		startService(intent);

		// Start the refresh spinner
		startRefreshSpinner();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.action.SAVE",
				null, this, Audio483218_PlaylistManager.class);

		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME",
				"Audio483218_playlist.json");
		// The intent carries only the file name, so the playlist itself travels through the
		// manager's static cache, which must be set before the service starts.
		Audio483218_PlaylistManager.setCachedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxage is in milliseconds; onCreate and onRestart pass 86400000, that is 24 hours, and
	 * onCreate passes 0 when a track-info dialog was open or being fetched. The manager answers
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxage) {
		Intent intent = new Intent("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.action.LOAD",
				null, this, Audio483218_PlaylistManager.class);

		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME",
				"Audio483218_playlist.json");
		intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxage);
		startService(intent);
	}

	// Moves the service to the given playlist, keeping its current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both shown callers assign the new list to playlist first, so the isEqualTo check below
		// compares the service list with the new one; a service list that neither equals nor
		// matches it is left alone.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Start with the same track
					int oldPosition = servicePlaylist.getCurrentIndex();
					// The old index is trusted only while the item at it is still the service's
					// current item; otherwise the playing item is searched in the new list by
					// indexOf, then by URL, giving -1 when absent.
					if ((oldPosition == -1) ||
							!(AudioItem.isSameTrack(servicePlaylist.getItem(oldPosition),
									audioService.getCurrentItem()))) {
						AudioItem currentlyPlayingItem = audioService.getCurrentItem();
						if (currentlyPlayingItem != null) {
							oldPosition = newPlaylist.indexOf(currentlyPlayingItem);
							if (oldPosition == -1) {
								oldPosition = newPlaylist.indexOfUrl(currentlyPlayingItem.url);
							}
						} else {
							oldPosition = -1;
						}
					}
					// An invalid position such as -1 leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(oldPosition)) {
						newPlaylist.setCurrentIndex(oldPosition);
					}
				}

				// Save the current player state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service always ends up with the new list, also when it had none, and startIndex
			// is reset as at every other place that hands it a playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once, with this activity as both listeners; later calls only swap
		// its playlist so the row views and listeners survive.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter.ItemClickListener itemListener = this;
			PlaylistAdapter.ContextMenuListener contextListener = this;
			PlaylistAdapter adapter = new PlaylistAdapter(this, itemListener, contextListener,
					playlist, R.layout.audio_list_row_audio483218);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the previous scrolling position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Reads the activity-private preferences that savePlaybackState writes; the shuffle
			// and repeat modes live in the separate file returned by getPrefs.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start a pending track if the service is not already playing this playlist
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean matchesService = playlist.matches(audioService.getPlaylist());
				// A pending track starts only when the service is stopped, or paused on another
				// playlist; a service playing anything, or paused on this playlist, is left
				// untouched.
				if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstTrackPending) {
				boolean matchesService = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending there is nothing to clear, so the method returns here.
				return;
			}
			playFirstTrackPending = false;
		}
	}

	private void setCurrentTimeText(String timeStr) {
		// Looked up lazily because onStop and other paths may leave the cached view null.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTimeText(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause shows only while playing is true and the
		// service holds this playlist, so playback of another playlist leaves play visible.
		boolean show = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText keeps the shown title for saving across recreation and for comparison with the
	 * no_track string in the receivers and in refreshPlayerUi.
	 */
	private void setTrackTitle(String titleText) {

		// Save the current status text
		statusText = titleText;

		// Update the track title
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * True when the service's playlist matches this one, whatever the playback state; receivers
	 * and controls use it to ignore events for other playlists.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThis = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.matches(audioService.getPlaylist())) {
					playingThis = true;
				}
			}
		}
		return playingThis;
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Before API 23 there is no separate write-settings grant, so the check always passes
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(Audio483218.this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// false.
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * With real stats the title gets the station name after a blank line and trackInfoShoutcast
	 * lists status, listeners, peak, maximum and bitrate, one per line; otherwise only title and
	 * description are set and the rest emptied, which hides those sections.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		if ((stats != null) && (stats != ListenerStats.empty())) {
			String lineSep = System.getProperty("line.separator");
			if (stats.getName().length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + stats.getName();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoYear = "";
			int statusStringId = R.string.metadata_status_offline;
			// Any non-zero online value counts as online.
			if (stats.online != 0) {
				statusStringId = R.string.metadata_status_online;
			}
			trackInfoShoutcast = getString(statusStringId) + lineSep +
					getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep +
					getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep +
					getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep +
					getString(R.string.metadata_bitrate, stats.bitrate);
			trackInfoDescription = item.description;
		} else {
			trackInfoTitle = item.title;
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
		}
	}

	/**
	 * Example: title Song, artist A and album B give Song (A, B); title only gives Song; a stream
	 * appends a space and its URL; with no title the URL alone is used, and a non-empty result is
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {

		// Share what is currently playing
		String playingStr = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {

				// Get artist, album, and year
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// Include artist, album, and year if present
				if (hasArtist || hasAlbum || hasYear) {
					playingStr = title + " (";
					if (hasArtist) {
						playingStr = playingStr + artist;
						if (hasAlbum) {
							playingStr = playingStr + ", " + album;
						}
						if (hasYear) {
							playingStr = playingStr + ", " + year;
						}
					} else if (hasAlbum) {
						playingStr = playingStr + album;
						if (hasYear) {
							playingStr = playingStr + ", " + year;
						}
					} else if (hasYear) {
						playingStr = playingStr + year;
					}
					playingStr = playingStr + ")";
				} else {
					playingStr = title;
				}

				// Include URL for internet files
				if (item.isStream()) {

					// Add the title
					if (playingStr.length() > 0) {
						playingStr = playingStr + " ";
					}

					// Add the URL
					playingStr = playingStr + item.url;
				}
			} else {

				// Add the URL
				if ((item.url != null) && (item.url.length() > 0)) {
					playingStr = item.url;
				}
			}
		}

		// Make the listening to string
		return playingStr.length() > 0 ? getString(R.string.listening_to, playingStr) : playingStr;
	}

	/**
	 * Lowercasing gives the event name audio_event for this activity type.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	//
	// Core audio player functions.
	//

	private void playTrackAt(int trackIndex) {

		// Get the queue
		if (playlist != null) {

			// Set the current position
			playlist.setCurrentIndex(trackIndex);
		}

		// Start the player
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so nothing plays until the adapter exists and holds an
		// item at trackIndex; the service then receives the whole playlist and a play intent
		// carrying the index.
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		} else {
			item = null;
		}
		if (item != null) {

			// Start the audio service
			if (audioService != null) {

				// Give the playlist to the service
				audioService.setPlaylist(playlist);
				// Autostart is turned off because the play intent below names the track
				// explicitly.
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				// Start the track
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Attach the service to this UI if we are not already
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					// Binding with the play intent lets onServiceConnected refresh the UI; when
					// already bound, the UI is refreshed at once.
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// The time label is forced visible after stopping, so blinking never leaves it hidden.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the controls from service state: for a service on this playlist it enables the seek
	 * bar, syncs title and times, starts the progress loop while playing and installs the seek
	 * listener; otherwise it resets to 0:00, the no_track title and the stopped look.
	 */
	private void refreshPlayerUi() {

		// Get the progress bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingThisPlaylist())) {

				// Only refresh if this is our playlist
				seekBar.setEnabled(true);

				// Init seek bar for the current track
				if (audioService.hasTrack()) {

					// Set max to the track duration
					seekBar.setMax(audioService.getDuration());

					// See if the track has not been set
					if ((trackTitleView == null) ||
							(statusText == null) ||
							(statusText.equals(getString(R.string.no_track)))) {
						// The title is taken from the service only when none is shown: no view, no
						// status text, or the no_track placeholder; a custom status such as an
						// error message stays.
						String title = audioService.getTrackTitle();
						setTrackTitle(title);
					}

					// Update current time
					int currentTime = audioService.getPosition();
					String timeText;
					// A position of -1 resets both bar and label to zero.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						timeText = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					// Update total time
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						timeText = TimeFormatter.format(totalTime);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);

					// See if we are currently playing to enable the progress updater
					if (audioService.isPlaying()) {
						// The progress loop is started only here and by itself; refreshPlayerUi
						// runs again on every Playing broadcast.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Set seek bar change listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						// Only drags by the user seek; setProgress calls from the updater and
						// broadcasts pass fromUser false and so never loop back into seekTo.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});

				// Show the play or pause button
				boolean playing = audioService.isPlaying();
				// Play/pause visibility is set after the listener so a paused service shows play
				// and a playing one shows pause.
				updatePlayPauseButtons(playing);
			} else {

				// Disable seek bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Enable play button
				updatePlayPauseButtons(false);

				// Reset time display
				String timeText = "0:00";
				setCurrentTimeText(timeText);
				setTotalTimeText(timeText);

				// Set the text
				setTrackTitle(getString(R.string.no_track));

				// Reset blinker
				stopBlinking();

				// Reset all icons in the recycler view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Redrawing every row clears any playing or paused marks left from another
				// playlist.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// OFF is the default name; valueOf throws on an unknown stored name, so the fallbacks
			// below run only when getPrefs returns null.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.PlaylistOrder getSavedShuffleMode() {
		Playlist.PlaylistOrder playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String playlistModeStr = prefs.getString("PLAYLIST_MODE",
					Playlist.PlaylistOrder.SEQUENTIAL.name());
			// Same scheme as the repeat mode, with SEQUENTIAL as the default name.
			playlistMode = Playlist.PlaylistOrder.valueOf(playlistModeStr);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.order;
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistOrder();
			} else {
				playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Writes the first fully visible row, plus the playlist's state name and current index when a
	 * playlist exists; nothing is written while the layout manager is null.
	 */
	private void savePlaybackState() {

		// Get the current scrolling position
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example with an empty list, is stored as row 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Save the scroll position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * One named file holds the shuffle and repeat choices, separate from the activity-private file
	 * used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.valvotia.wannaonefullalbum.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {

			// Get the toast
			if (toast == null) {
				// One Toast is created and reused, so quick toggles replace its text instead of
				// queueing a new toast each time.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			// Show the toast
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int swatchColor) {
		// -1 means no swatch color: activeColor then comes from the toolbar theme's text color
		// when that attribute resolves, and otherwise keeps its previous value.
		if (swatchColor == -1) {
			int toolbarStyle = ThemeUtils.resolveAttrRes(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, toolbarStyle));
			}
		} else {
			activeColor = swatchColor;
		}
		// inactiveColor starts equal to activeColor and is replaced by getActiveTint when the
		// toolbar style resolves.
		inactiveColor = activeColor;
		int toolbarStyle = ThemeUtils.resolveAttrRes(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			// Play, pause, previous, next and both time labels take activeColor, while the shuffle
			// and repeat indicators start with inactiveColor until their update methods tint them
			// by mode.
			inactiveColor = ThemeUtils.getActiveTint(
					ThemeUtils.resolveStyle(this, toolbarStyle),
					activeColor);
		}

		// Color the play button
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Color the pause button
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Color the track title
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		// Color the current time
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		// Color the previous button
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Color the next button
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Color the shuffle indicator
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Color the repeat indicator
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Color the total time
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	//
	// Playlist adapter listeners
	//

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION at -1, are ignored before any
		// playback starts.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		// Group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
		// item ids carry the track position, which onContextItemSelected decodes.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check in
			// startSetRingtoneService.
			if (showRingtoneAction && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	//
	// Overrides
	//

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio483218_activity_title);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: controls inflate before buttons are looked up, the recycler view
		// exists before a playlist is shown, and saved state is restored before the playlist
		// source is chosen, since it decides the load age.
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title
		setToolbarTitle(R.string.Audio483218_activity_title);

		// Initialize the music controls
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout with its own id instead of one assigned by the
			// stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			// If inflation yields no view, the stub is hidden so no empty space is left.
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Initialize buttons
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Init the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the app label id
		if (appLabelId == -1) {
			// The label resource is resolved once and reused by the share actions.
			appLabelId = AppLabels.getLabelRes(this);
		}

		// Restore variables
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restoring these lets onCreateOptionsMenu keep the refresh action and resume a
			// spinner that was running before recreation.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			// Keeps the expandable flag when the manager is still loading and this method skips
			// recomputing it.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if this is for a specific track
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested; any other value is played once the playlist and
			// service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrackPending = false;

		// Get the playlist
		if (!Audio483218_PlaylistManager.isLoading(this)) {
			// When no load is running, an expandable playlist is loaded from its JSON file and a
			// fixed one is built from resources straight away; during a load, this activity waits
			// for the manager's broadcast instead.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio483218_track_types,
					R.array.Audio483218_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours; 0 is passed when an info dialog was open or being
				// fetched at recreation.
				long maxage = 86400000;
				if (showingTrackInfo || gettingTrackInfo) {
					maxage = 0;
				}
				loadPlaylist(maxage);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio483218/playlist_915073_495624_483218";
				Playlist.PlaylistExpander loaded = expander.withResources(this,
						R.array.Audio483218_track_files,
						R.array.Audio483218_track_titles,
						R.array.Audio483218_track_descriptions,
						R.array.Audio483218_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.order = getSavedShuffleMode();
				loaded.repeatMode = getSavedRepeatMode();
				loaded.className = getClass().getName();
				// A fixed playlist needs no manager round trip, so it reaches the adapter before
				// the service is even bound.
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start during a load the same value sets both needRefresh and
				// playlistExpandable.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio483218_track_types,
						R.array.Audio483218_track_files);
			}
			if (Audio483218_PlaylistManager.isExpanding(this)) {
				// An expansion still running keeps the refresh spinner going on the new instance.
				startRefreshSpinner();
			}
		}

		// Set the hardware volume keys to control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdHelper.loadInto(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is recorded in displayRotation.
			displayRotation = display.getRotation();
		}

		// Theme the buttons
		applyThemeColors(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		// Marks that the instance is being kept for a configuration change; onPause clears the
		// flag again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Update the playlist if necessary
		if (playlistExpandable) {
			// Expandable playlists refresh on return: status EXPANDED expands again, SAVED reloads
			// with the 24 hour limit, and any other status does nothing.
			AdHelper.reset();

			// See if the automatic expander needs to run
			PlaylistStatus playlistStatus = Audio483218_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// 24 * 60 * 60 * 1000 is 86400000 ms, the same limit onCreate uses.
				long maxage = 24 * 60 * 60 * 1000;
				loadPlaylist(maxage);
			}
		}
	}

	/**
	 * Null when the menu has no refresh action or is not built yet; the spinner methods check it
	 * before touching the action view.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner requested before the menu existed; cleared once the spinner starts or stops.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the menu keeps its refresh action, set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefresh;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or remove the share action
		if (showShareButton) {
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

		// Show or remove the refresh action
		if (needRefresh) {
			// Only expandable playlists keep the refresh action; removing it nulls refreshItem, so
			// later spinner calls only record state.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The submenu checks are recomputed from the stored preferences each time the menu opens,
		// so they follow changes made with the indicator buttons.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistOrder playlistMode = getSavedShuffleMode();
				int menuId;
				// Any order other than SEQUENTIAL checks the shuffle-on entry.
				if (playlistMode == Playlist.PlaylistOrder.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				} else {
					menuId = R.id.shuffle_mode_on;
				}
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {

			// Save the theme color
			this.swatchColor = swatchColor;

			// Set the background color of the music controls
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			// Only a real swatch recolors the background; applyThemeColors runs either way with
			// the text color.
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.swatchColor);
			}
		}

		// Theme the buttons
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// processed decides whether the superclass also sees the item; the shuffle entries leave
		// it false, and the repeat entries set it only when a playlist exists.
		boolean processed = false;

		AudioItem trackItem;
		switch (item.getItemId()) {
			case R.id.goto_current_track:

				// No current track to go to
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.share:

				// Share what is currently playing
				String playingStr = "";
				// Prefers the service's current title and, for a stream, its URL; without a
				// service track it describes the playlist's current item, and with neither the app
				// label is shared.
				if ((audioService != null) && (audioService.hasTrack())) {
					String title = audioService.getTrackTitle();
					if ((title != null) && (title.length() > 0) &&
							!(title.equals(getString(R.string.no_track)))) {
						playingStr = getString(R.string.listening_to, title);
					}
					trackItem = audioService.getCurrentItem();
					if (trackItem != null) {
						if (trackItem.isStream()) {
							if (playingStr.length() > 0) {
								playingStr = playingStr + " ";
							}
							playingStr = playingStr + trackItem.url;
						}
					}
				} else if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						trackItem = playlist.getCurrentItem();
						playingStr = describeTrack(trackItem);
					}
				}

				// Add app name if no current track playing
				if (playingStr.length() == 0) {
					playingStr = getString(R.string.listening_to,
							AppLabels.getLabel(this, appLabelId));
				}

				// Send the message
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, playingStr);
				startActivity(share);
				processed = true;
				break;
			case R.id.refresh:

				// Save the position and expand the playlist
				savePlaybackState();
				// The scroll position is saved first so refreshPlaylistAdapter can return to it
				// after expansion.
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				processed = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.stop:

				// Send an intent to the service to stop playback
				if (audioService != null) {
					// Stop goes to the service as an intent; the Stopped broadcast then resets the
					// controls.
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
		}
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in populateContextMenu; -1 and unknown groups go
		// to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Process the command
		switch (item.getGroupId()) {
			case 6:

				// Get the item and start retrieving the track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.source.isLive();
						// Showing dialog 3 starts the fetch, since onPrepareDialog reads
						// pendingTrackItem.
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;
			case 1:

				// Set as ringtone
				if (showRingtoneAction) {
					// Without write-settings access the system screen comes first; with it, the
					// storage-permission step follows directly.
					if (canWriteSettings()) {
						startSetAsWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:

				// Set as notification sound
				if (showNotificationAction) {
					if (canWriteSettings()) {
						startSetAsWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:

				// Set as alarm sound
				if (showAlarmAction) {
					if (canWriteSettings()) {
						startSetAsWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:

				// Share the track
				if (showShareAction) {
					// The share intent is built only for an existing item; missing playlist or
					// item shows a toast instead.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							String shareText = describeTrack(trackItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppLabels.getLabel(this, appLabelId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 19:

				// Delete the cached file
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// A bound cache service deletes directly; otherwise the DELETE intent
						// starts the cache service to do it.
						if (cacheService != null) {
							cacheService.deleteCache(trackItem.url);
						} else {
							Intent intent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI",
									trackItem.url);
							startService(intent);
						}
					}
				}
				break;
			case 11:

				// Cache the track and automatically play it when download completes
				if (playlist != null) {
					AudioItem podcastItem = playlist.getItem(position);
					if (podcastItem != null) {
						// Only cacheable items that are not live streams can be downloaded.
						if (podcastItem.isCacheable() &&
								!(podcastItem.source.isLive())) {

							// Create an autoplay intent
							int requestCode = RequestCodes.next();
							Playlist currentList = playlist;
							String title = podcastItem.title;
							Intent autoplayIntent =
									new Intent("com.valvotia.wannaonefullalbum.audio.action.PLAY",
											null,
											this,
											AudioService.class);
							autoplayIntent.putExtra(
									"com.valvotia.wannaonefullalbum.extra.TRACK_INDEX", position);
							autoplayIntent.putExtra(
									"com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
							if (currentList != null) {
								autoplayIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_ID",
										currentList.id);
							}
							autoplayIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_MANAGER_PREFIX",
									Audio483218_PlaylistManager.getPrefsName());
							if ((title != null) && (!title.isEmpty())) {
								autoplayIntent.putExtra("com.valvotia.wannaonefullalbum.extra.TITLE", title);
							}
							// The autoplay intent carries a PendingIntent that reloads this
							// playlist from its JSON file, so playback can begin with the playlist
							// loaded.
							Intent loadIntent =
									Audio483218_PlaylistManager.
											createLoadIntent(this,
													"Audio483218_playlist.json");
							PendingIntent loadPendingIntent =
									PendingIntent.getService(this, RequestCodes.next(),
											loadIntent, 0);
							autoplayIntent.putExtra(
									"com.valvotia.wannaonefullalbum.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent autoplayPendingIntent =
									PendingIntent.getService(this, requestCode, autoplayIntent, 0);
							if (autoplayPendingIntent != null) {
								// A bound cache service queues the download with the autoplay
								// intent; otherwise the same request goes through a DOWNLOAD
								// intent.
								if (cacheService != null) {
									cacheService.enqueueDownload(podcastItem.url, false, true,
											autoplayPendingIntent);
								} else {
									Intent intent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI",
											podcastItem.url);
									intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", true);
									intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY_INTENT",
											autoplayPendingIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 14:
			case 15:

				// Start playing the track
				playTrackAt(position);
				// Groups 14 and 15 both simply play the chosen position.
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 12:

				// Cache the track
				if (playlist != null) {
					AudioItem podcastItem = playlist.getItem(position);
					if (podcastItem != null) {
						if (podcastItem.isCacheable() &&
								!(podcastItem.source.isLive())) {
							if (cacheService != null) {
								cacheService.download(podcastItem.url);
							} else {
								Intent intent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI",
										podcastItem.url);
								intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:

				// Cancel caching the track
				if ((playlist != null) && (cacheService != null)) {
					AudioItem podcastItem = playlist.getItem(position);
					if (podcastItem != null) {
						cacheService.cancelDownload(podcastItem.url);
					}
				}
				break;
			case 16:

				// Pause the track
				if ((audioService != null) && (playlist != null)) {
					// Pause applies only when the service holds this playlist and the chosen row
					// is its current track.
					boolean matchesService = playlist.matches(audioService.getPlaylist());
					if (matchesService && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:

				// Stop playing the track
				if ((audioService != null) && (playlist != null)) {
					boolean matchesService = playlist.matches(audioService.getPlaylist());
					if (matchesService && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:

				// Clear progress for this track
				if ((audioService != null) && (playlist != null)) {
					// For the current track the service seeks to 0 and the cached progress resets;
					// for other tracks only the cache record changes, which needs the cache
					// service.
					boolean cleared = false;
					boolean matchesService = playlist.matches(audioService.getPlaylist());
					if (matchesService && playlist.isCurrentIndex(position)) {

						// Clear the progress
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(
									playlist.getUrl(position),
									0);
						}
						cleared = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(
									playlist.getUrl(position),
									0);
							cleared = true;
						}
					}
					// Rows are redrawn only if something was cleared.
					if (cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	//
	// Activity events
	//

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen: if access is now granted and a request is
		// pending, the flow continues to the storage step, otherwise the pending state is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					startSetAsWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the set-as types from startSetAsWithPermission; an empty
		// grantResults or a denial starts nothing, and the pending state is cleared in every case.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear pending status
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onStart() {
		// Binds with a START intent, registers the three local receivers once each, then redraws
		// the UI, which shows the stopped look until the bind completes.
		super.onStart();

		// Start and bind to the audio service if necessary
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.valvotia.wannaonefullalbum.audio.action.START",
						null,
						this,
						AudioService.class);
				intent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Create and register listeners and receivers
		if (audioReceiver == null) {
			// The filter lists every service broadcast that AudioServiceReceiver handles; the
			// receiver is set to null in onStop so the next onStart registers a fresh one.
			IntentFilter filter = new IntentFilter("com.valvotia.wannaonefullalbum.broadcast.STATE_CHANGED");
			filter.addAction("com.valvotia.wannaonefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valvotia.wannaonefullalbum.broadcast.POSITION_CHANGED");
			filter.addAction("com.valvotia.wannaonefullalbum.broadcast.TRACK_CHANGED");
			filter.addAction("com.valvotia.wannaonefullalbum.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valvotia.wannaonefullalbum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the UI to match the current state
		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Saving in onPause keeps the list position and current track even if the process ends
		// before onStop.
		super.onPause();

		// Save the current playing position
		savePlaybackState();
		// Cleared so a retained flag from a configuration change does not outlive this pause.
		retainedInstance = false;
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds,
		// unregisters the receivers and drops cached views so onStart starts from fresh lookups.
		super.onStop();

		// Stop tasks
		if (playlistExpandable &&
				!Audio483218_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (bindRequested) {
			// Unbinds only if a bind was requested, and clears both flags so the next onStart
			// binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister broadcast receivers
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear cached objects
		trackTitleView = null;
		// Cleared views are looked up again by the lazy setters and by refreshPlayerUi.
		seekBar = null;

		// Hide the progress indicator if visible
		stopRefreshSpinner();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a fetch runs, so its presence tells onCreate that a
		// fetch was underway.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog shows; the other fields are written
		// every time, even when null.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onDestroy() {

		// Cancel the track info task
		if (infoTask != null) {
			// A running fetch is canceled so its callbacks do not act after destruction.
			infoTask.cancel(true);
			infoTask = null;
		}
		// The pending item is dropped and audioService is nulled below, so code that checks the
		// service first skips service work after this point.
		pendingTrackItem = null;

		// Unhook UI from audio service
		audioService = null;

		super.onDestroy();
	}

	// Click listener that is set for multiple view objects
	@Override
	public void onClick(View view) {
		// One handler serves all control buttons and switches on the view id.
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:

				// Send an intent to the service to start playback
				if (audioService != null) {
					// Play hands the service this playlist and its current index, or 0 without a
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:

				// Send an intent to the service to pause playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:

				// Send an intent to the service to stop playing
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:

				// isPlayingThisPlaylist is false when audioService is null, so this branch always
				// has a service; otherwise only the local selection moves and the rows are
				// redrawn.
				if (isPlayingThisPlaylist()) {

					// Send an intent to the service to play the previous track
					Intent intent = new Intent(audioService.getPrevAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {

					// Change the selected track
					playlist.previous();

					// Notify the adapter that the data set changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:

				// Same rule as previous: the service advances when it holds this playlist,
				// otherwise the local playlist advances with reason MANUAL.
				if (isPlayingThisPlaylist()) {

					// Send an intent to the service to play the next track
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {

					// Change the selected track
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// Notify the adapter that the data set changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:

				// Get the current shuffle mode
				Playlist.PlaylistOrder playlistMode = getSavedShuffleMode();

				// Switch to the other shuffle mode
				switch (playlistMode) {
					// SEQUENTIAL switches to SHUFFLE; any other stored order switches back to
					// SEQUENTIAL.
					case SEQUENTIAL:
						setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
						break;
					default:
						setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
						break;
				}
				break;
			case R.id.indicator_repeat:

				// Get the current repeat mode
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				// Switch to the next repeat mode
				switch (repeatMode) {
					// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
					// with a toast for each step.
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	//
	// Broadcast receivers
	//

	/** Cache sync task */
	private CacheSyncTask cacheSyncTask;

	/** Receiver for audio service actions */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Registered only between onStart and onStop, so it updates views only while the activity
		 * is started.
		 */
		public AudioServiceReceiver() {
			super();
		}

		// Handle actions for audio service broadcasts
		@Override
		public void onReceive( Context context, Intent intent ) {

			// Make sure this is for our player
			String action = intent.getAction();
			// Broadcasts are dropped unless the service's playlist matches this one, so playback
			// from another playlist does not move these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// Process the action
			if ("com.valvotia.wannaonefullalbum.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.STATE");
				intent.getIntExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
				switch (playerState) {
					// Stopped resets bar, time and buttons, stops blinking and blanks the title
					// unless it already shows the no_track placeholder.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows pause before audio starts and zeros the progress.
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
					// refreshPlayerUi syncs duration and position and restarts the progress loop.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows play and blinks the current time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}

				// Update the recycler view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows so their play state icons follow the
				// service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.valvotia.wannaonefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title;
				String nowPlayingText = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; while the service is stopped and a
				// real title shows, the title is blanked rather than replaced.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					title = getString(R.string.no_track);
				} else {

					// Clear the title if we are stopped
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if ((statusText != null) &&
									!(statusText.equals(getString(R.string.no_track)))) {
								title = "";
							} else {
								title = nowPlayingText;
							}
						} else {
							title = nowPlayingText;
						}
					} else {
						title = nowPlayingText;
					}
				}
				setTrackTitle(title);
			} else if ("com.valvotia.wannaonefullalbum.broadcast.POSITION_CHANGED".equals(action)) {

				// Update the progress
				if (seekBar != null) {
					// The service's seek position moves both the bar and the time label.
					int seekPosition = intent.getIntExtra("com.valvotia.wannaonefullalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.valvotia.wannaonefullalbum.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.valvotia.wannaonefullalbum.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.ERROR_MESSAGE");
				// Errors replace the track title, and refreshPlayerUi keeps such a custom status
				// as long as it is not the no_track placeholder.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Receiver for the setting ringtone service actions */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Registered for the RINGTONE_SET and ERROR broadcasts between onStart and onStop.
		 */
		public SetRingtoneReceiver() {
			super();
		}

		// Handle actions for ringtone service broadcasts
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.valvotia.wannaonefullalbum.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** Receiver for cache service actions */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
			super();
		}

		// Handle actions for cache service broadcasts
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	/** Receiver for the playlist manager service actions */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Both LOADED and EXPANDED take the new playlist from the manager's static cache, reapply
		 * the stored modes, sync the service and adapter; LOADED also saves the list back and
		 * redraws the player.
		 */
		public PlaylistManagerReceiver() {
			super();
		}

		// Handle actions for playlist manager service broadcasts
		@Override
		public void onReceive( Context context, Intent intent ) {

			// Process the action
			String action = intent.getAction();
			if ("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// See if the playlist is currently playing
				boolean playing = true;
				if (audioService != null) {
					if (audioService.getPlaylist() != null &&
							!(audioService.getPlaylist().matches(playlist))) {
						playing = false;
					}
				} else {
					playing = false;
				}

				// Update the adapter with the new playlist
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistOrder playlistMode = getSavedShuffleMode();
				// A null cached playlist leaves the current playlist and UI untouched.
				Playlist newPlaylist = Audio483218_PlaylistManager.getCachedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistMode;
					// The service is synced before the adapter refresh, so a pending track starts
					// against a service that already holds this playlist.
					syncServicePlaylist(playlist);

					// Refresh the adapters
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Save the updated playlist
					savePlaylist();

					// See if the playlist should be played
					if (playing) {
						// playing is true only with a non-null service, so no null check is needed
						// here.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Refresh the player UI
					refreshPlayerUi();

					// See if we are paused so we can start blinking
					if (audioService != null) {
						// A service paused on this playlist restarts the blinking time label.
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			} else if ("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Expand the Playlist
				expandPlaylist();
			} else if ("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// See if the playlist is currently playing
				boolean playing = true;
				// Same playing rule as for a loaded playlist.
				if (audioService != null) {
					if (audioService.getPlaylist() != null &&
							!(audioService.getPlaylist().matches(playlist))) {
						playing = false;
					}
				} else {
					playing = false;
				}

				// Update the adapter with the new playlist
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistOrder playlistMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio483218_PlaylistManager.getCachedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistMode;
					syncServicePlaylist(playlist);

					// Refresh the adapters
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// See if the playlist should be played
					if (playing) {
						// Expanded playlists are handed to a service that already holds a matching
						// or empty playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hide the progress indicator if visible
				stopRefreshSpinner();
			} else if ("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner; load and save errors change nothing
				// here.
				String statusString = intent.getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:

							// Hide the progress indicator if visible
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Walks the playlist in the background, reconciles each item's cache record with files on disk
	 * and with the service's current item, and returns whether anything changed so onPostExecute
	 * redraws rows only then. activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio483218 activity;

		// Brings the cache states of the playlist items up to date
		@Override
		protected final Object doInBackground(Object... params) {

			boolean updated = false;
			// Without a playlist or a cache service the task does nothing and reports no change.
			if ((activity.playlist != null) && (activity.cacheService != null)) {

				// Get the cache preferences
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					// When the service holds another playlist, currentItem is AudioItem.empty(),
					// so no item below counts as playing.
					boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playing) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {

						// Stop if canceled
						if (isCancelled()) {
							// Cancellation is checked once per item, so onStop's cancel ends the
							// loop at the next item.
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							// matchesPlaying marks the item the service is playing.
							boolean matchesPlaying = item.matches(currentItem);

							if (activity.cacheService.isInCache(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {

									// Clear the cached flag unless caching is enabled and the file exists
									if (!(cacheEnabled && isCachedFile(activity, cacheItem.fileName))) {
										// A cached record keeps its flag only while caching is
										// enabled and its file exists.
										activity.cacheService.setItemFlag(url, false);
										updated = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {

									// Mark as cached if the file exists, otherwise reset the state
									if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
										// A DOWNLOADED record whose file exists becomes cached;
										// without the file it falls back to NONE.
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url,
												CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// Set the download state for this item
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items start downloading when auto-download is on and the
								// item is cacheable and not live.
								if (autoDownload &&
										(state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() &&
											!(item.source.isLive())) {
										activity.cacheService.download(item.url);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) &&
										(!playing || !matchesPlaying)) {

									// Change the state if not playing the track
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									// PLAYING or STREAMING records of tracks that are not the one
									// playing become STOPPED.
									updated = true;
								}
							}

							// See if the state for this item must change
							if (playing && matchesPlaying) {
								// The playing item's record follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged
								// otherwise.
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state;
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
									activity.cacheService.setItemState(url, state);
									updated = true;
								} else if (activity.audioService.isPaused()) {
									CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
									activity.cacheService.setItemState(url, state);
									updated = true;
								}
							}
						}
					}
				} else {

					// Without a service only the file checks run; the playback states are left as
					// they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {

						// Stop if canceled
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.isInCache(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {

									// Clear the cached flag unless caching is enabled and the file exists
									if (!(cacheEnabled && isCachedFile(activity, cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										updated = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {

									// Mark as cached if the file exists, otherwise reset the state
									if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url,
												CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		// Runs after the cache update task completes
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// Rows are redrawn only when the task finished uncanceled and reported a change.
			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		// Returns true if the file exists in the cache
		private boolean isCachedFile(Audio483218 activity, String fileName) {
			// Resolves the name through getCachePath and tests whether the file exists; a null or
			// empty name, or no cache service, counts as not cached.
			boolean cached = false;
			if (activity.cacheService != null) {
				if ((fileName != null) && (fileName.length() > 0)) {
					String cachePath = activity.cacheService.getCachePath(fileName);
					File cachedFile = new File(cachePath);
					if (cachedFile.exists()) {
						cached = true;
					}
				}
			}
			return cached;
		}
	}
}
