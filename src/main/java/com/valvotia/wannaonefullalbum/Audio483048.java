/*
 * Drives the audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it intents for play, pause, stop,
 * previous and next. Loading, expanding and saving the playlist run in
 * Audio483048_PlaylistManager, which is handed a Playlist through its static setCurrentPlaylist
 * and answers with local broadcasts. PlaylistManagerReceiver turns those broadcasts into a new
 * activity playlist and pushes it to the service. AudioServiceReceiver updates the seek bar, time
 * labels, title and play/pause buttons, but only while the service holds a playlist matching the
 * activity's. Shuffle and repeat modes persist in one preferences file, list position and play
 * state in the activity's own preferences, and track info, ringtone and cache actions are reached
 * through each row's context menu.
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
 * Implements View.OnClickListener for the player toolbar buttons and the two PlaylistAdapter
 * callbacks for row taps and row context menus, so refreshPlaylistView passes this activity to the
 * adapter as all of its listeners.
 */
public class Audio483048 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // saved instance keys
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Key under which refreshEnabled is saved; that flag decides whether the refresh menu item is
     * kept.
     */
    private static final String STATE_NEEDS_PROGRESS_BAR = "NeedRefreshAction";
    /**
     * Key for progressPending, so a refresh spinner that was requested before the menu existed is
     * still shown after recreation.
     */
    private static final String STATE_PROGRESS_ACTIVE = "StartProgressWhenActionReady";
    private static final String STATE_SHOW_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for lastBadHtml, the URL whose last listener-stats response could not be parsed.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Key for pendingItemHttp; a non-null item restored in onCreate marks a track info lookup as
     * under way.
     */
    private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";

    /**
     * Scroll offset of the track info dialog, saved only while that dialog is showing.
     */
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Key for statusText, the title last shown in the player toolbar.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";

    // request parameters for storage permissions
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    /**
     * These codes go both to ActivityCompat.requestPermissions and into pendingRequestCode;
     * onRequestPermissionsResult and requestStoragePermission map 1, 2 and 3 to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    // sound types handed to the ringtone service
    private static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    /**
     * Copied from RingtoneManager's compile-time constants, so getRingtoneTypeLabel can use them
     * as case labels; SetRingtoneService receives the chosen one as its RINGTONE_TYPE extra.
     */
    private static final int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * File name the playlist manager loads from and saves to; every load, expand and save intent
     * carries it under EXTRA_PLAYLIST_FILENAME.
     */
    private static final String PLAYLIST_FILENAME = "Audio483048_playlist.json";
    /**
     * Used as the Playlist id both for the expanded playlist and for the one built locally in
     * onCreate.
     */
    private static final String PLAYLIST_FOLDER = "Audio483048/playlist_915073_495624_483048";
    /**
     * Maximum age handed to a normal load request: 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // one day

    /**
     * Extra names shared with the playlist manager, AudioService and AudioCacheService; the
     * receiving side reads them by these exact strings.
     */
    private static final String EXTRA_PLAYLIST_FILENAME =
            "com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "com.valvotia.wannaonefullalbum.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.valvotia.wannaonefullalbum.extra.FROM_URI";
    private static final String ACTION_CACHE_DOWNLOAD = "com.valvotia.wannaonefullalbum.AudioCache.action.DOWNLOAD";

	private static boolean initialized = true;
    /**
     * One helper shared by all instances; isParentReachable asks it whether a parent activity can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set from the binder in playerConnection and cleared only in onDestroy; nearly every player
     * action checks it for null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindPending records that bindService was called, and onStop unbinds only while it is set,
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The three receivers are registered in onStart and unregistered and nulled in onStop, so a
     * null field means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is consumed once, either
     * when the service connects or when the playlist view is refreshed, whichever finds both a
     * playlist and a service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for playback from index 0 when no specific track was requested; onCreate sets it to
     * false.
     */
    private boolean autoPlayPending;

	/**
	 * Bound cache service; the context menu cache actions fall back to starting AudioCacheService
	 * with an intent while this is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
    private CacheController cacheController;
    /**
     * Background reconciliation of cache flags and states; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;
	/**
	 * The playlist the list shows. It is replaced wholesale when the manager broadcasts a loaded
	 * or expanded playlist, and after onServiceConnected it may be the very object the service
	 * holds.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    // track info dialog
    private View trackInfoView;
    /**
     * trackInfoView is the content of dialog 2, inflated anew in onCreateDialog and filled in
     * onPrepareDialog; showingTrackInfo is true from showDialog(2) until OK or cancel.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Permission request waiting for an answer: the request code (1 to 3) and the playlist index
     * of the track, both -1 when nothing waits. They survive the trip through the system settings
     * screen and are cleared on every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    // track info values
    String trackInfoTitle;
    /**
     * Values shown by dialog 2; onSaveInstanceState saves them so the dialog can be refilled after
     * recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched and the task fetching it; both are cleared when the result
     * arrives, when dialog 3 is cancelled and in onDestroy.
     */
    AudioItem pendingItemHttp;
    TrackInfoTask pendingTaskHttp;
    /**
     * URL of a live item whose last response gave no ListenerStats; while it matches, dialog 3
     * skips the fetch and shows empty stats. Declared volatile so a write from the fetch callback
     * is seen by later reads on other threads.
     */
    volatile String lastBadHtml;

    // flags for playlist expansion
    private boolean playlistExpandable;
    /**
     * playlistExpandable means the track resources go through the playlist manager instead of a
     * local build; retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared
     * in onPause.
     */
    private boolean retainingInstance;
    /**
     * progressPending records a refresh spinner asked for before refreshMenuItem existed;
     * refreshEnabled keeps the refresh menu item.
     */
    private boolean progressPending;
    private boolean refreshEnabled;
    /**
     * Found in onCreateOptionsMenu only when refreshEnabled, and null otherwise, which makes
     * showRefreshProgress set progressPending instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last toolbar color from onToolbarSwatchReady, applied to the music controls background.
     */
    private int toolbarColor;
    /**
     * Label resource id, looked up once in onCreate while it is still -1, and used in share text
     * when no track text can be built.
     */
    int appLabel = -1;

    // song position UI
    private SeekBar seekBar;
    /**
     * Views in the inflated music controls, cached on first lookup; titleView and seekBar are
     * nulled in onStop so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Visibility that the next blink step applies to the current time label.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // toggles the current time while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView can still be null here until setCurrentTimeText first looks it up.
            if (currentTimeView != null) {
                // Each run flips the label once, so two runs make one on-off cycle.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the order from the mode preferences with SEQUENTIAL as default. Enum.valueOf throws on
     * an unknown name instead of returning null, so mode stays null, and the playlist, service and
     * SEQUENTIAL fallbacks apply, only when getPrefs returns null.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name());
            mode = Playlist.PlaylistOrder.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Applies an order to both the activity playlist and the service's own playlist, refreshes the
     * shuffle icon, persists the name under PLAYLIST_MODE, and toasts msg when it is non-empty;
     * menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String msg) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            // The service copy is shuffled on its own only when the activity has no playlist or
            // Playlist.sameContentAs finds the contents different.
            if (order == Playlist.PlaylistOrder.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.sameContentAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes the preference before returning, so the next getShuffleMode call
                // reads the new mode.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity playlist, updates the icon, persists
     * the name under REPEAT_MODE and toasts msg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in activeIconColor, SHUFFLE keeps the current drawable and
     * uses normalIconColor; any other order gets the icon in activeIconColor and returns early.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = normalIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in activeIconColor; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending with normalIconColor as their SRC_IN filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reloads both icons from the stored modes; called after the service connects and after a
     * playlist arrives.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Null or empty messages are ignored; the Toast is created on first use and then reused with
     * new text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing expiresMillis as
     * MAX_AGE_MILLISECS; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiresMillis) {
        Intent intent = new Intent(
                "com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.action.LOAD",
                null,
                Audio483048.this,
                Audio483048_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresMillis);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. The expander carries the
     * id, the current modes and this class name, and is handed over through setCurrentPlaylist
     * before startService; the resource ids travel as extras and SAVE_AFTER_EXPANDING asks for the
     * result to be saved. The reply is PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.action.EXPAND",
                null,
                Audio483048.this.getApplicationContext(),
                Audio483048_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio483048.this);
        expander.id = PLAYLIST_FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio483048_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio483048_track_files);
        intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio483048_track_titles);
        intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio483048_track_descriptions);
        intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio483048_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or marks it pending when the menu does not exist yet.
        showRefreshProgress();
    }

	/**
	 * Publishes the current playlist through setCurrentPlaylist, then starts a SAVE for
	 * PLAYLIST_FILENAME.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.action.SAVE",
				null,
				Audio483048.this,
				Audio483048_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Audio483048_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio483048_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	/**
	 * Evaluates to the lower-cased type followed by _event, giving audio_event.
	 */
	private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Preferences file for the shuffle and repeat modes; list position and play state go to
	 * getPreferences instead, a separate file.
	 */
	private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valvotia.wannaonefullalbum.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does. The result gates the ringtone menu entry and setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephony == null) {
            hasTelephony = true;
        } else {
            int type = telephony.getPhoneType();
            if (type != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        }

        return hasTelephony;
    }

    /**
     * True when the service and the activity playlist both exist and Playlist.matches accepts the
     * service's playlist; the playback state is not checked, so a paused or stopped service on
     * this playlist also counts.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private static boolean shouldUpdatePlayerUi() {
        return true;
    }

    private static boolean isDebugLogging() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceRef; the checks below still
            // allow for audioService being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            isDebugLogging();
            // A service paused on this playlist restarts the blinking time label.
            if (audioService != null && isCurrentPlaying() &&
            		audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
            }
            // With an empty service playlist the activity playlist is installed; with a matching
            // one the activity adopts the service's object, so both share index and state, and the
            // adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheEnabled());
                } else if (playlist.matches(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheEnabled());
                    isCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                isCacheEnabled();
                // A pending auto-play is consumed here when the service connects after the
                // playlist is ready; refreshPlaylistView covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service selects its cache file and starts a prefetch of this screen's
     * cache file; a disconnect clears the bound flag and cacheController.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetchCache("Audio483048_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
            isCacheEnabled();
        }
    };

    /**
     * Makes index current in the activity playlist, installs that playlist in the service and
     * sends the play action with EXTRA_TRACK_INDEX. Nothing is sent when the adapter has no item
     * at index or the service is not connected; when not yet bound it binds with the same intent
     * and lets onServiceConnected refresh the UI.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selected = adapter != null ? adapter.getItem(index) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto start is cleared because the play intent itself starts the track.
            audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);

            startService(intent);
            // Makes setTrackTitle look the title view up again.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    // brings the service playlist in line with a newly loaded copy of it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carries the service's position over to a freshly loaded copy. When the service holds a
        // playlist other than the activity's, the copy is used only if it matches the service's.
        // The playback state is copied whenever the service has a playlist, and the copy then
        // replaces the service's.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service index is 3 but its item at 3 is not the one playing,
                    // and the playing item sits at 5 in the new copy; indexOf, or indexOfUrl
                    // failing that, finds 5 and it becomes current. An index of -1 is never
                    // applied.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Needs the bound cache service to resolve the path; false for a null or empty name or when no
     * file exists at that path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

	/////////
	// CacheSyncTask
	/////////

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground dereferences it on the worker thread and
		 * reads the activity's playlist and services without locking.
		 */
		Audio483048 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Walks every playlist item, stopping early once cancelled, and reconciles each item the
		 * cache service tracks by URL. Flagged items lose the flag when caching is off or the file
		 * is gone, and DOWNLOADED items become flagged or reset to NONE. With a bound player it
		 * also resumes queued downloads, sets PLAYING or STREAMING items that are not the
		 * service's current item to STOPPED, and marks the current item PLAYING, STREAMING or
		 * PAUSED. Returns whether anything changed.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			boolean itemsChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during a run takes effect on
                // the next one.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean resumeDownloads = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceHasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = serviceHasPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isServiceItem = item.matches(serviceItem);
                            // Only items the cache already tracks are reconciled here; the
                            // service's current item is handled below whether tracked or not.
                            if (activity.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A flagged item keeps its flag only while the cache is enabled and
                                // its cached file still exists on disk.
                                if (cacheItem.cached) {
                                    boolean keepItem = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!keepItem) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepItem = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (keepItem) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    // A DOWNLOADED item always counts as changed, whichever way it
                                    // is resolved.
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only on a connection that is not metered,
                                // and only for cacheable items that are not live streams.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!serviceHasPlaylist || !isServiceItem) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                            // serviceHasPlaylist gates every use of isServiceItem, here and in the
                            // STOPPED check above.
                            if (serviceHasPlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState playerState = CacheItem.CacheState.PLAYING;
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    }
                                    activity.audioCacheService.setItemState(key, playerState);
                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the flag and DOWNLOADED reconciliation runs; no
                    // downloads resume and no playback states change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean keepItem = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!keepItem) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepItem = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (keepItem) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return itemsChanged;
		}

		/**
		 * Runs on the main thread; a cancelled task leaves the list alone, and otherwise the
		 * adapter is redrawn only when an item changed.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean itemsChanged = (Boolean)result;
			if (!isCancelled()) {
				if (itemsChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

    /////////
    // setup and save instance state
    /////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // All service and playlist manager updates arrive as local broadcasts through this
        // manager, to the receivers registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio483048_activity_title);

		// play controls
        ViewStub playToolbar = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by music_controls; with setInflatedId(View.NO_ID) the inflated
        // layout keeps its own root id, and the stub is hidden when nothing was inflated.
        if (playToolbar != null) {
            playToolbar.setLayoutResource(R.layout.music_controls);
            playToolbar.setInflatedId(View.NO_ID);
            View inflated = playToolbar.inflate();
            if (inflated == null) {
                playToolbar.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, and every control routes its clicks
        // to onClick.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that its own size does not depend on the adapter contents.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabel == -1) {
            appLabel = AppLabels.getLabelRes(this);
        }

        boolean restoringTrackInfo = false;

        // Restores dialog and toolbar state. restoringTrackInfo becomes true when dialog 2 was
        // open or a lookup was under way, which changes the load age below.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOW_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            pendingItemHttp = (AudioItem)savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
            if (pendingItemHttp != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// The saved title is shown at once instead of waiting for the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

            progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_ACTIVE);
            refreshEnabled = savedInstanceState.getBoolean(STATE_NEEDS_PROGRESS_BAR);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once a playlist and the service are both
            // ready; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three start paths: the manager is idle and the tracks are expandable, so the saved file
        // is loaded; the manager is idle and the tracks are plain, so the playlist is built right
        // here from the resource arrays; or the manager is busy, so its broadcast will deliver the
        // playlist and only the flags and spinner are set up.
        if (!Audio483048_PlaylistManager.isLoadingOrExpanding(this)) {
            // if playlist is not loading or expanding in the background, load or expand it as needed
            playlistExpandable = Playlist.isExpandable(Audio483048.this, R.array.Audio483048_track_types,
                    R.array.Audio483048_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                // The one-day age applies normally; 0 is passed when the track info dialog was
                // open or being fetched.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // not expandable, we'll use the simple local resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio483048.this);
                expander.id = PLAYLIST_FOLDER;
                expander = expander.withResources(Audio483048.this, R.array.Audio483048_track_files,
                        R.array.Audio483048_track_titles, R.array.Audio483048_track_descriptions,
                        R.array.Audio483048_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.order = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the flags came back from the bundle, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio483048.this, R.array.Audio483048_track_types,
                        R.array.Audio483048_track_files);
                refreshEnabled = playlistExpandable;
            }
            if (Audio483048_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show the ad
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is kept in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the icon colors from the toolbar theme.
        applyThemeColors(-1);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved so onCreate treats the lookup as still under way; the running task
        // itself is not saved.
        if (pendingItemHttp != null) {
            outState.putParcelable(STATE_TRACK_INFO_ITEM, pendingItemHttp);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOW_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise the key
        // is absent and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_PROGRESS_ACTIVE, progressPending);
        outState.putBoolean(STATE_NEEDS_PROGRESS_BAR, refreshEnabled);
        outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks recreation with retained state; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /////////
    // about/main activity
    /////////

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
	protected void onStart() {
		super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

		// connect to audio service
		if (!serviceBound && !bindPending) {
			// bindPending keeps a second onStart or playTrackAt from binding again before onStop
			// unbinds; BIND_AUTO_CREATE creates the service when it is not running.
			bindPending = true;
			Intent intent = new Intent("com.valvotia.wannaonefullalbum.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// listen for updates from the audio service
		if (audioReceiver == null) {
			// Each receiver is created only while its field is null, so repeated onStart calls
			// between stops register it once.
			IntentFilter filter = new IntentFilter("com.valvotia.wannaonefullalbum.broadcast.STATE_CHANGED");
			filter.addAction("com.valvotia.wannaonefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valvotia.wannaonefullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.wannaonefullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.wannaonefullalbum.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// listen for ringtone updates
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valvotia.wannaonefullalbum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

        // listen for playlist status updates
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the toolbar, which shows the idle state until the service connects.
        updatePlayerUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Stores list position and play state every time the activity leaves the foreground.
        savePlayState();
        retainingInstance = false;
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist the manager's last status decides: EXPANDED expands
        // again, SAVED reloads with the one-day age, and any other status leaves the playlist
        // alone.
        if (playlistExpandable) {
            PlaylistStatus status;
            AdHelper.reset();
            status = Audio483048_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

	@Override
	protected void onStop() {
		super.onStop();

        // Saves the playlist unless the manager is already saving or expanding.
        if (playlistExpandable ) {
            if (!Audio483048_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Unbinding pairs with the bindService issued while bindPending was set; clearing both
		// flags lets the next onStart bind again.
		if (bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// Cached views are dropped so they are looked up fresh after a restart.
		titleView = null;
		seekBar = null;

		// Collapses the spinner and clears progressPending.
		hideRefreshProgress();
	}

    @Override
    protected void onDestroy() {
        // Cancels an in-flight track info lookup and drops the service reference before the
        // superclass tears down.
        if (pendingTaskHttp != null) {
            pendingTaskHttp.cancel(true);
            pendingTaskHttp = null;
        }
        pendingItemHttp = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if writing is now allowed the parked request
        // moves on to the storage permission step, otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/////////
	// window creation and menu setup
	/////////

    @Override
    public void onClick(View v) {
        // Dispatches by view id: play, pause and stop send service intents; prev and next go
        // through the service when it is on this playlist and otherwise only move the list
        // selection; the shuffle and repeat indicators cycle the stored modes.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
					// Play first installs the activity playlist in the service, then starts its
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();

                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Playlist.previous changes only the activity's current index; the adapter is
                // redrawn to show the new selection.
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
					RecyclerView.Adapter rva = recyclerView.getAdapter();
					if (rva != null) {
						rva.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Next mirrors prev, calling Playlist.advance with AdvanceReason.MANUAL.
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter rva = recyclerView.getAdapter();
					if (rva != null) {
						rva.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffling off.
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar color was found; the accent color is applied in either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

        int index = item.getItemId();
        // An item id of -1 is left to the superclass.
        if (index != -1) {
            AudioItem selectedItem;
            int groupId = item.getGroupId();
			Intent intent;
            handled = true;
			// The item id carries the playlist index and the group id the action, as set in
			// populateContextMenu. An unrecognised group sets handled to false and falls
			// through to the superclass.
			switch (groupId) {
                case 1:
                    // Ringtone, notification and alarm share one flow: without the write-settings
                    // grant the request is parked and the user is sent to settings first; with it
                    // the storage permission step runs, ending in setAsRingtone with the index.
                    if (ringtoneAllowed) {
                        if (!canWriteSystemSettings()) {
                            requestWriteSettings(REQUEST_PERMISSION_RINGTONE, index);
                        } else
                            requestStoragePermission(REQUEST_PERMISSION_RINGTONE, index);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (!canWriteSystemSettings()) {
                            requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, index);
                        } else
                            requestStoragePermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    }
                    break;

				case 3:
                    if (alarmAllowed) {
                        if (!canWriteSystemSettings()) {
                            requestWriteSettings(REQUEST_PERMISSION_ALARM, index);
                        } else
                            requestStoragePermission(REQUEST_PERMISSION_ALARM, index);
                    }
                    break;
				case 4:
                    // Shares the row's now-playing text through ACTION_SEND, falling back to a
                    // listening_to message with the app label when the item yields no text.
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String msg = buildNowPlayingText(shareItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppLabels.getLabel(Audio483048.this, appLabel));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
					break;
				// Track info: remember the item and open progress dialog 3, whose onPrepareDialog
				// starts the lookup.
				case 6:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            pendingItemHttp = selectedItem;
                            showDialog(3);
                        }
                    }
					break;
				// Download and play: builds a service PendingIntent that plays this index, tagged
				// with the playlist id, the manager prefix, the title when present and a
				// PendingIntent that reloads PLAYLIST_FILENAME, then queues the download with it.
				// Only cacheable items that are not live are accepted.
				case 11:
					if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() &&
                                !selectedItem.source.isLive()) {
                            // Each PendingIntent gets its own code from RequestCodes.next, since
                            // the system treats PendingIntents with the same request code and
                            // equal intents as one.
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = selectedItem.title;
                            Intent play = new Intent("com.valvotia.wannaonefullalbum.audio.action.PLAY", null, this,
                                    AudioService.class);
                            play.putExtra(EXTRA_TRACK_INDEX, index);
                            play.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (p != null) {
                                play.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_ID", p.id);
                            }
                            play.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio483048_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                play.putExtra("com.valvotia.wannaonefullalbum.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio483048_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            play.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                            PendingIntent serviceIntent = PendingIntent.getService(this, requestCode,
                                    play, 0);
                            if (serviceIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.url,
                                            false, true, serviceIntent);
                                } else {
                                    // Without a bound cache service the download goes out as a
                                    // DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
                                    // as AUTOPLAY_INTENT.
                                    intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                                    intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", true);
                                    intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY_INTENT",
                                            serviceIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
					}
                    break;
				// Download only: same checks as group 11, with AUTOPLAY false and no play intent.
				case 12:
				    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() &&
                                !selectedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url);
                            } else {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                                intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
					break;
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.url);
						}
					}
                    break;
                // Deletes the cached file, directly or through a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(selectedItem.url);
                            } else {
                                intent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
				// Both groups play the track at index.
				case 14:
				case 15:
					playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service is on this playlist and index is its
				// current track.
				case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(index);
                        }
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null,
									Audio483048.this, audioService.getClass());
                            startService(intent);
                        }
                    }
					break;
				case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(index);
                        }
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    Audio483048.this, audioService.getClass());
                            startService(intent);
                        }
					}
					break;
				// Restart: the current track is seeked to 0; with a bound cache service the stored
				// progress for the URL is also reset to 0; the list is redrawn when either
				// happened.
				case 18:
                    if (audioService != null && playlist != null) {
                        boolean resetCache = false;
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(index);
                        }
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            }
                            resetCache = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            resetCache = true;
                        }
                        if (resetCache) {
                            RecyclerView.Adapter rva = recyclerView.getAdapter();
                            if (rva != null) {
                                rva.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// if sharing is done outside the action bar, remove the menu item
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

        // remove refresh option if there isn't a playlist file
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				int shuffleModeItemId = shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = shuffleSubMenu.findItem(shuffleModeItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeMenuItemId = R.id.repeat_mode_off;
				// OFF, like any mode not listed, keeps repeat_mode_off.
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeMenuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subMenuItem = repeatSubMenu.findItem(repeatModeMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 3 starts the lookup for pendingItemHttp when it is shown; dialog 2 fills the info
		// view from the trackInfo fields.
		switch (id) {
			case 3:
				final AudioItem item = pendingItemHttp;
				if (item != null) {
					// Live items fetch status HTML unless the same URL failed last time. A null
					// response clears lastBadHtml, an unparseable one records the URL so the next
					// request skips the fetch, and either way showTrackInfo runs with null or
					// parsed stats.
					if (item.source.isLive()) {
						if (hasChangedHttpHtml(item.url)) {
							pendingItemHttp = item;
							Callbacks.ItemCallback responseListener =
                                    new Callbacks.ItemCallback() {
								public void onHttpResponse(String result) {
									ListenerStats stats = null;
									if (result == null) {
										lastBadHtml = null;
									} else {
										stats = ListenerStats.fromHttpResponse(result);
										if (stats != null) {
											lastBadHtml = null;
										} else {
											lastBadHtml = item.url;
										}
									}
									showTrackInfo(item, stats);
								}
							};
							HtmlFetchTask task = new HtmlFetchTask(responseListener);
							pendingTaskHttp = task;
							task.execute(item.url);
						} else {
							// the last response for this stream gave no usable data,
							// so just display the item with the empty ListenerStats object
							showTrackInfo(item, ListenerStats.empty());
						}
					} else {
                        pendingItemHttp = item;
                        // Non-live items: an asset descriptor or the URL feeds an info task whose
                        // callback posts to the handler, closes dialog 3, builds the info text and
                        // opens dialog 2.
                        TrackInfoCallback responseListener = new TrackInfoCallback() {
                            public void onTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
                                pendingTaskHttp = null;
                                pendingItemHttp = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            String info = "";
                                            if (audioItem != null) {
                                                if (trackInfo != null) {
                                                    String trackLabel = trackInfo.title;
                                                    String albumLabel = trackInfo.album;
                                                    String yearLabel = trackInfo.year;
                                                    // Builds "title, album year": album A and year Y
                                                    // give "T, A Y"; only Y gives "T, Y"; neither gives
                                                    // T alone. Streams then append the URL on a new
                                                    // line, or use it alone when the text is empty.
                                                    if (albumLabel == null) {
                                                        albumLabel = "";
                                                    }
                                                    if (yearLabel == null) {
                                                        yearLabel = "";
                                                    } else if (albumLabel.length() > 0) {
                                                        albumLabel = albumLabel + " ";
                                                    }
                                                    albumLabel = albumLabel + yearLabel;

                                                    info = trackLabel;
                                                    if (albumLabel.length() > 0) {
                                                        info += ", " + albumLabel;
                                                    }
                                                    if (audioItem.isStream()) {
                                                        String url = audioItem.url;
                                                        if (info.length() == 0) {
                                                            info = url;
                                                        } else {
                                                            info += System.getProperty("line.separator") +
                                                                    url;
                                                        }
                                                    }
                                                }
                                                String title;
                                                // When the service is on this playlist its current
                                                // title is put first, marked with current_bracket,
                                                // on its own line.
                                                if (audioService != null &&
                                                        playlist.matches(audioService.getPlaylist())) {
                                                    title = audioService.getTrackTitle();
                                                    if (title != null && title.length() > 0) {
                                                        info = title + " " + getString(R.string.current_bracket) +
                                                                System.getProperty("line.separator") + info;
                                                    }
                                                }
                                            } else {
                                                info = getResources().getString(R.string.cancelled_task);
                                            }
                                            trackInfoTitle = audioItem.title;
                                            trackInfoAlbum = audioItem.album;
                                            trackInfoArtist = audioItem.artist;
                                            trackInfoYear = audioItem.year;
                                            // The composed text goes into trackInfoShoutcast and
                                            // the description is emptied, so dialog 2 shows the
                                            // text under that section's heading.
                                            trackInfoShoutcast = info;
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened relative to the playlist folder when it is non-empty,
                        // else by the item URL alone.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(responseListener);
                            pendingTaskHttp = task;
                            try {
                                String fileName = item.url;
                                String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + fileName : fileName;
                                // openFd gives a descriptor to the asset; an IOException leads to
                                // the fallback runnable below.
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // If the asset can't be opened, the dialog still appears, with
                                // the item's title and description.
                                e.printStackTrace();
                                pendingTaskHttp = null;
                                pendingItemHttp = null;
                                if (handler != null) {
                                    handler.post(new Audio483048TrackInfoFallback(Audio483048.this, item));
                                }
                            }
                        } else {
                            HttpInfoTask task = new HttpInfoTask(responseListener);
                            pendingTaskHttp = task;
                            // Other items are looked up by URL.
                            task.execute(item.url);
                        }
                    }
				} else {
					// With no item to look up, an error runnable is posted instead.
					if (handler != null) {
						handler.post(new Audio483048TrackInfoErrorRunnable(Audio483048.this));
					}
				}
				break;
			// Artist, album, year, status text and description are each shown with heading and
			// rule only when non-empty, otherwise all three views are GONE; the title falls back
			// to track_has_no_title.
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView shoutcastView;
					View shoutcastName;
					View shoutcastLine;
					TextView descriptionView;
					View descriptionName;
					View descriptionLine;

                    View artistName;
                    View artistLine;
                    TextView artistView;

                    View albumName;
                    View albumLine;
                    TextView albumView;

                    View yearName;
                    View yearLine;
                    TextView yearView;

                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    }

                    artistName = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistName != null) {
                            artistName.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
					} else {
                        if (artistName != null) {
                            artistName.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    albumName = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumName != null) {
                            albumName.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
					} else {
                        if (albumName != null) {
                            albumName.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    yearName = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearName != null) {
                            yearName.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
					} else {
                        if (yearName != null) {
                            yearName.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

					shoutcastName = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastName != null) {
							shoutcastName.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastName != null) {
							shoutcastName.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					descriptionName = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionName != null) {
							descriptionName.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// scroll to saved position, if we have one
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// Posting defers the scroll until after layout, when the scroll view
							// knows its content height.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionName != null) {
							descriptionName.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
		}
	}

    /**
     * Items that leave handled true are consumed here; everything else, including both shuffle
     * options after they apply the mode, is offered to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Repeat submenu entries need a playlist; without one the superclass gets the item.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            // Saves list position and play state, then rebuilds the playlist with the spinner
            // showing.
            case R.id.refresh:
                savePlayState();
            	expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
				break;

			case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
				break;

            // With a service track, the text is listening_to with its title unless that is
            // no_track, plus the URL for streams. Otherwise the activity playlist's current item
            // is used, and the app label is the last fallback.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.url;
                    }
                } else {
                    // A current index of -1 means nothing is selected and leaves msg empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        msg = buildNowPlayingText(playlistItem);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppLabels.getLabel(Audio483048.this,
                            appLabel));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the superclass, and a true result from it wins.
        if (!handled && super.onOptionsItemSelected(item)) {
            return true;
        }
		return handled ? true : false;
	}

    /////////
    // misc
    /////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only a grant in the first result proceeds to setAsRingtone with the stored index; the
        // pending state is cleared whatever the outcome, unknown codes included.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(TYPE_RINGTONE, pendingRequestValue);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(TYPE_NOTIFICATION, pendingRequestValue);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(TYPE_ALARM, pendingRequestValue);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Below Build.VERSION_CODES.M writing system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSystemSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(Audio483048.this);
        }
        return retVal;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, an item that is not
     * live, and telephony when the type is TYPE_RINGTONE; each failure toasts its reason. Passing
     * all, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int ringtoneType, int index) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) :
                        null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(Audio483048.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == TYPE_RINGTONE) {
                        Toast.makeText(Audio483048.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio483048.this, SetRingtoneService.class);
                        intent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio483048.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio483048.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio483048.this,
                    getString(R.string.unable_to_set_no_external_storage,
                                getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist; the
     * play button shows otherwise.
     */
    private void updatePlayControls(boolean playing) {
        boolean isActive = playing && isCurrentPlaying() ? true : false;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills dialog fields for a live item. Stats that are not the ListenerStats.empty() instance
     * (compared by reference) add the server name under the title after a blank line and give five
     * lines: online or offline, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are cleared and the item's description is kept.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, ListenerStats listenerStats) {
        String stats;
        if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = listenerStats.getName().length() > 0 ?
                    audioItem.title + lineSeparator + lineSeparator + listenerStats.getName() :
                    audioItem.title;
            stats = getString(listenerStats.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            listenerStats.currentListeners, listenerStats.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            listenerStats.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            listenerStats.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate,
                            listenerStats.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            stats = "";
        }
        trackInfoShoutcast = stats;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Steps of the track info callbacks: the lookup is over, the fields are new, dialog 2 is shown.
    static void clearTrackInfoDialog(Audio483048 owner) {
        owner.pendingTaskHttp = null;
        owner.pendingItemHttp = null;
    }

    /**
     * Resets the dialog scroll so new info opens at the top.
     */
    static void updateTrackInfoFields(Audio483048 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Audio483048 owner) {
        // A fresh dialog 2 is inflated for the new info (see onCreateDialog).
        owner.removeDialog(2);
    }

    /**
     * Called from the live-stream fetch callback. The dialog work is posted to handler, created
     * with the activity on the main looper, so removeDialog and showDialog run there: dialog 3
     * closes, the fields are filled and dialog 2 opens.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        pendingTaskHttp = null;
        pendingItemHttp = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(audioItem, listenerStats);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasChangedHttpHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * statusText is updated even before a title view exists, so onSaveInstanceState still has the
     * text.
     */
    private void setTrackTitle(String title) {
		statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * With the service on this playlist and a track loaded, max and progress come from the
     * service, -1 shows as 0:00, and progressUpdater is scheduled while playing; otherwise
     * everything resets to no_track and 0:00 and the list is redrawn. A new seek listener is
     * attached on each call.
     */
    private void updatePlayerUi() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService != null && isCurrentPlaying()) {
    			seekBar.setEnabled(true);
    			if (audioService.hasTrack()) {
    			    int maxValue = audioService.getDuration();
    				seekBar.setMax(maxValue);
    				// The service title replaces the toolbar title only when none is set or it
    				// still shows no_track, so a now-playing text is kept.
    				if (titleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
    				String currentTime = null;
    				int progress = audioService.getPosition();
    				if (progress != -1) {
    					seekBar.setProgress(progress);
    					currentTime = TimeFormatter.format(progress);
    				} else {
    					seekBar.setProgress(0);
    					currentTime = "0:00";
    				}
                    setCurrentTimeText(currentTime);
    				String totalTime = null;
    				int totalTimeMsecs = audioService.getDuration();
    				if (totalTimeMsecs != -1) {
    					totalTime = TimeFormatter.format(totalTimeMsecs);
    				} else {
    					totalTime = "0:00";
    				}
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        // Schedules the first update; progressUpdater then reschedules itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
    			} else {
    				seekBar.setProgress(0);
    			}
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
														boolean fromUser) {
						// Only user drags seek, and only when the service is on this playlist; the
						// time label follows the drag either way.
						if (fromUser && audioService != null) {
                            if (isCurrentPlaying()) {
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
                updatePlayControls(audioService.isPlaying());
    		} else {
    			seekBar.setEnabled(false);
    			seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
				RecyclerView.Adapter rva = recyclerView.getAdapter();
				if (rva != null) {
					rva.notifyDataSetChanged();
				}
			}
    	}
    }

    /**
     * Looks the seek bar up if needed, zeroes it and resets the time label to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

    private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops blinking and leaves the label visible; does nothing until currentTimeView has been
     * looked up.
     */
    private void resetBlink() {
        if (blinkController != null && currentTimeView != null) {
        	blinkController.stop();
        	currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing, and stops when playback
     * does or when onStop has dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
    	public void run() {
    	    if (audioService != null) {
    	        if (seekBar != null) {
    	    	    int progress = audioService.getPosition();
    	    	    if (progress != -1) {
    	    		    seekBar.setProgress(progress);
    	    		    setCurrentTimeText(TimeFormatter.format(progress));
    	    	    } else {
    	    		    seekBar.setProgress(progress);
    	    		    setCurrentTimeText("0:00");
    	    	    }
    	    	    if (audioService.isPlaying()) {
    	    		    seekBar.postDelayed(progressUpdater, 1000);
    	    	    }
    	    	    return;
    	        }
    	        isDebugLogging();
    	    }
    	}
    };

    /**
     * True for any non-null URL other than lastBadHtml.
     */
    private boolean hasChangedHttpHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onItemClick(final int index) {
        // Negative positions from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group id is the action and item id the playlist index, as onContextItemSelected expects.
     * Track info needs a non-null item, ringtone also needs telephony, and the other entries
     * follow their allowed flags.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                String title = selectedItem.title;
                menu.setHeaderTitle(title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 inflates a new trackInfoView each time it is created, and OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * pending lookup and discards the dialog.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null
                );
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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
            case 3:
                ProgressDialog progress = new ProgressDialog(Audio483048.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTaskHttp != null) {
                            pendingTaskHttp.cancel(true);
                            pendingTaskHttp = null;
                            pendingItemHttp = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist; then
	 * scrolls to the saved listIndex and runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        int contentId = R.layout.audio_list_row_audio483048;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, contentId));
        } else {
            PlaylistAdapter rva = (PlaylistAdapter)recyclerView.getAdapter();
            if (rva != null) {
                rva.setPlaylist(playlist);
            }
        }

        // restore last view position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from savePlayState; 0 when never saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // start playback if needed
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean isMatch = playlist.matches(p);
                // Auto play happens only while the service is stopped, or when it is paused on
                // another playlist. A service already playing this playlist is left alone.
                boolean needsPlay = audioService.isStopped() || (audioService.isPaused() && !isMatch);
                if (needsPlay) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is consumed even when no playback was needed.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist p = audioService.getPlaylist();
                boolean isMatch = playlist.matches(p);
                boolean needsPlay = audioService.isStopped() || (audioService.isPaused() && !isMatch);
                if (needsPlay) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }

    }

    /**
     * Saves the first fully visible row, 0 when none is, plus the playlist's playback state name
     * and current index.
     */
    private void savePlayState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The refresh item expands as an action view to show the spinner; before the menu exists
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Formats "title (album, artist, year)" leaving out missing parts, e.g. title Song with only
     * artist Band gives "Song (Band)"; streams append a space and the URL. Without a title the URL
     * alone is used, and a non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                itemText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemText += " (";
                    if (hasAlbum) {
                        itemText += album;
                        if (hasArtist) {
                            itemText += ", " + artist;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemText += artist;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                if (item.isStream()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.url;
                }
            } else {
                title = item.url;
                if (title != null && title.length() > 0) {
                    itemText = item.url;
                }
            }
        }
        // An item with neither title nor url gives an empty text, and the callers use the app label.
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : itemText;
    }

	/**
	 * Collapses the spinner when the item exists and always clears progressPending.
	 */
	private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to labels for toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int settingsType) {
        int resId = 0;
        switch (settingsType) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + settingsType);
        }
        return getString(resId);
    }

    /**
     * Request code for the write-settings screen, distinct from the permission codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Parks the request and asks the user to open the write-settings screen for this package; OK
     * starts it for a result handled in onActivityResult, while the negative button or cancelling
     * clears the parked request.
     */
    private void requestWriteSettings(int requestCode, int requestValue) {
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valvotia.wannaonefullalbum"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };

        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Records the request. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog whose
     * OK asks for the permission or asks directly, with the answer arriving in
     * onRequestPermissionsResult; with it already granted it goes straight to setAsRingtone for
     * the code and clears the pending state.
     */
    private void requestStoragePermission(int requestCode, int requestValue) {
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio483048.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };

                showConfirmDialog(msg, listener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch(requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(TYPE_RINGTONE, requestValue);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone(TYPE_NOTIFICATION, requestValue);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(TYPE_ALARM, requestValue);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * With -1 the icon color becomes the toolbar theme's text color, or stays as it was when no
     * toolbar theme resolves; otherwise it is the given accent. The active color is the theme's
     * active tint over it, or the same color. Play, pause, prev, next and the text views get the
     * normal color, shuffle and repeat the active one.
     */
    private void applyThemeColors(int themeAccentColor) {

        // theme colors
        int colorPrimary = themeAccentColor;

        if (colorPrimary == -1) {
            int toolbarTheme = ThemeUtils.resolveAttrRes(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorPrimary = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, toolbarTheme));
                normalIconColor = colorPrimary;
            }
        } else {
            normalIconColor = colorPrimary;
        }
        activeIconColor = normalIconColor;
        int toolbarTheme = ThemeUtils.resolveAttrRes(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getActiveTint(ThemeUtils.resolveStyle(this, toolbarTheme),
                    normalIconColor);
        }

        int normalColor = normalIconColor;
        int activeColor = activeIconColor;

        ImageView playImageButton = (ImageView) findViewById(R.id.play);
        if (playImageButton != null) {
            playImageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(normalColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(normalColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(normalColor);
        }
    }

    ///////////
    // broadcast receivers
    ///////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valvotia.wannaonefullalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist with the stored modes, NOT_LOADED
     * starts an expansion, and an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: the service takes the new one directly
                // only when it exists and has no playlist or one matching the old activity
                // playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                // Modes come from preferences and override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist loaded = Audio483048_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded playlist is written back to the file at once.
                    savePlaylistToFile();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldUpdatePlayerUi();
                    updatePlayerUi();
                    isDebugLogging();
                    if (audioService != null && isCurrentPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be loaded, so the playlist is rebuilt from the resources.
                expandPlaylist();
                return;
            }
            if ("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist expanded = Audio483048_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }
                // The spinner closes whether or not an expanded playlist came back.
                hideRefreshProgress();
                return;
            }
            if (!"com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Service broadcasts are handled only while the service is on this playlist; others are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaying()) {
                return;
            }
            if ("com.valvotia.wannaonefullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Preparing shows the new title and the pause button with time zeroed; Stopped
                // zeroes the bar and clears a real title; Playing refreshes the whole player UI;
                // Paused shows play and blinks the time. The list is redrawn after any state
                // change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayControls(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldUpdatePlayerUi();
                        updatePlayerUi();
                        updatePlayControls(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates are applied only while a seek bar is cached.
            if ("com.valvotia.wannaonefullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valvotia.wannaonefullalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                isDebugLogging();
                return;
            }
            if ("com.valvotia.wannaonefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one becomes an empty title when the
                // service is stopped and a real title is shown.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.valvotia.wannaonefullalbum.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valvotia.wannaonefullalbum.broadcast.ERROR".equals(action)) {
                // Service error messages replace the toolbar title.
                String message = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Icon colors used until applyThemeColors resolves them.
     */
    private int normalIconColor = 0xdfffffff; // light
    private int activeIconColor = 0xdfffffff; // light

    /**
     * These flags gate both the context menu entries and the matching context actions.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    // posts dialog updates from background tasks
    private final Handler handler = new Handler();

    /**
     * Stored in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;

}
