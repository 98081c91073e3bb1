/*
 * Drives a screen that lists audio tracks from a Playlist and controls their playback through a
 * bound AudioService, which plays them in the background. The playlist is either built at once
 * from array resources or, when those arrays name playlist files, loaded and expanded by the
 * Audio483495_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback requests go out as service intents. State, position and title
 * changes come back through AudioServiceReceiver and update the seek bar, times and play/pause
 * buttons, but only while the service holds this activity's list. Shuffle and repeat modes persist
 * in shared preferences and are pushed into both the local and the service playlist. The service
 * is bound and the receivers registered in onStart, and all are released again in onStop.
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
 * Activity that presents a list of audio tracks together with playback controls.
 */
public class Audio483495 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Recycler view that presents the list of tracks.
     */
    protected RecyclerView recyclerView;

    /**
     * Recycler view layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Local broadcast receiver for intents sent from the background service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Local broadcast receiver for intents sent from the background set ringtone/sound service.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Local broadcast receiver for intents sent from the background playlist manager service.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The playlist of tracks that the user specified with configuration files.
     */
    private Playlist playlist;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list index of a set-sound request that
     * is waiting on a dialog, the system permission request or the write settings screen. Both are
     * -1 when nothing is pending. They carry the request across to onRequestPermissionsResult or
     * onActivityResult, which read them and then reset them.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so a quick run of mode changes replaces the
     * visible text instead of queuing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, previous and next icons and for the title and time texts.
     * applyThemeColors replaces it with the toolbar text color.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from iconColor through ThemeUtils.getActiveTint, and the icon updaters use iconColor for the
     * on state instead.
     */
    private int activeIconColor = 0xDFFFFFFF;

    /**
     * Last toolbar swatch color; onToolbarSwatchReady also paints the music controls background
     * with it.
     */
    private int toolbarColor;

    /**
     * Background playback service.
     */
    private AudioService audioService;

    /**
     * True if the playback service is bound.
     */
    private boolean serviceBound = false;

    /**
     * True from the bindService call until onStop unbinds. This flag, not serviceBound, guards
     * both binding and unbinding, because serviceBound only turns true once onServiceConnected
     * arrives, which can be well after the bind was requested.
     */
    private boolean serviceBindRequested = false;

    /**
     * If the refresh menu item is visible, this points to it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Allow or disallow the ringtone, notification and alarm sound context menu items.
     */
    private boolean ringtoneAllowed = true;
    /**
     * Gates context menu group 2, both when populateContextMenu adds the entry and when
     * onContextItemSelected acts on it.
     */
    private boolean notificationAllowed = true;
    /**
     * Gates context menu group 3 in the same two places.
     */
    private boolean alarmAllowed = true;
    /**
     * Gates the share entry, context menu group 4.
     */
    private boolean shareAllowed = true;

    /**
     * Whether or not the playlist can be expanded
     * (i.e. there are one or more playlist tracks in the track list).
     */
    private boolean playlistExpandable;

    /**
     * String resource of the app label, used for the fallback share text; -1 until onCreate reads
     * it from AppLabels.
     */
    int appLabel = -1;
    /**
     * If true then show a progress view instead of refresh menu item.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track arrays name playlist files that need expanding. onCreateOptionsMenu
     * keeps the refresh item only in that case, and the flag is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Request to start playing from track 0 once both the playlist and the service exist;
     * onServiceConnected or refreshPlaylistView consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the AutoPlayTrack intent extra, -1 for none. It takes priority over
     * autoPlayPending and is reset to -1 once acted on.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Cached by setTrackTitle. playTrackAt and onStop set it to null, and updateControls treats
     * null as a signal to take the title from the service again.
     */
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and restored into the
     * title view in onCreate. Several checks compare it with the no_track string to tell whether a
     * real title is currently shown.
     */
    private String statusText;
    /**
     * Looked up again on every updateControls call and cleared in onStop; progressUpdater and the
     * position broadcast do nothing while it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * At most one of these two is visible at a time; updatePlayPauseButtons switches them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tracks the state reported to cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    private CacheController cacheController;

    /**
     * Concrete cache service instance delivered to cacheServiceConnection. While it is null, the
     * context menu cache actions fall back to sending intents to AudioCacheService, except cancel,
     * which then does nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Obtained in onCreate. All three receivers are registered and unregistered through it, so
     * they receive only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation when the activity was created.
     */
    private int rotation = -1;

    /**
     * True while the track info dialog (id 2) is up. Its OK button or a cancel clears it. It is
     * saved in the instance state, and when it is restored as true, onCreate passes a max age of 0
     * to loadPlaylist instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info text, restored after recreation; showTrackInfo and
     * updateTrackInfoFields set it back to 0 when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Field texts rendered by onPrepareDialog. A null or empty field hides its heading, separator
     * line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched, set by context group 6 before showDialog(3). It is saved
     * as a parcelable so that a fetch cut off by recreation is known after restore; null means no
     * fetch is pending.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL of the last live stream whose listener statistics fetch failed. hasNewHtml rejects that
     * URL, so no fetch is tried for it again. It is declared volatile so that a write from the
     * fetch callback is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * Flipped on every blinker run so the current time alternates between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, on the main thread, so Runnables posted to it
     * touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Service connection for binding to the background playback service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Called when the bind from onStart or playTrackAt completes. It marks the service bound,
        // refreshes the controls and resumes the pause blink. It then reconciles playlists: an
        // empty service list receives ours, while a matching one replaces ours, so that both sides
        // share one object and one current index. Only after that does it honour a pending
        // auto-play, and finally it redraws the shuffle and repeat indicators.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Get the concrete instance of the Service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // We can now do things with the service.
            serviceBound = true;

            // Runs after audioService is set; before this, updateControls would show the idle
            // state.
            updateControls();

            // Blink the current time while paused.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // Give the audio service our playlist.
            // If the service knows about our playlist, update our reference to it.
            if (playlist != null && audioService != null) {
                // A null or empty service list means nothing else is loaded there, so ours is
                // handed over. The startIndex and auto-start reset that follows is repeated at
                // every playlist hand-over in this class.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The service already holds this list. Adopting its instance keeps the
                    // service's current index and playback state, and the adapter is pointed at it
                    // so that row highlights follow the service.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs only inside the playlist check; without a playlist, the request waits for
                // refreshPlaylistView. An explicit index wins over the generic request, and both
                // are cleared so that a later reconnection does not replay them.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Now that we know the playlist, the UI can be updated.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Service connection for binding to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Stores the cache service and names the two cache files it works with, selecting one and
        // prefetching the other.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Get the concrete instance of the Service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // We can now do things with the service.
            cacheServiceBound = true;

            // Tell the service which cache files to use.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetchCache("Audio483495_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its reference here; only the flag and the controller change.
            cacheServiceBound = false;
            // The cache controller is dropped with the connection.
            cacheController = null;
        }
    };

    /**
     * Each run flips timeCurrentView between visible and invisible. stopBlinking stops the blinker
     * and forces the view visible again, so it is never left hidden mid-blink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service while it plays. Each run copies the position into the seek bar and time
     * view, and it posts itself again one second later only if playback continues, so the loop
     * ends by itself on pause or stop. Posting through the seek bar keeps every run on the main
     * thread.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service reports no position, so the time shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                // Reposting only while playing is what stops the chain; the next updateControls
                // while playing starts a new one.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // Supplies the layout in which onCreate later finds the recycler, the ad layout and the
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the toolbar colors are known.
     *
     * @param swatchColor The toolbar background color.
     * @param textColor The color to be used for icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means no color is known; the controls then keep their background and only
        // the text color is applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Give the music controls the toolbar color too.
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 makes applyThemeColors fall back to the toolbar theme's text color.
        applyThemeColors(textColor);
    }

    /**
     * Tint the music control icons and texts.
     *
     * @param color Icon color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // With -1 and no toolbar theme attribute, iconColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttrRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, toolbarTheme));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        // Color that is a shade of the icon color.
        activeIconColor = iconColor;
        // The active tint depends on iconColor, so it is computed only after iconColor is settled
        // above; without a toolbar theme both colors end up equal.
        int toolbarTheme = ThemeUtils.resolveAttrRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getActiveTint(ThemeUtils.resolveStyle(this, toolbarTheme), iconColor);
        }

        // Every view is optional in the layout, hence the null checks. The shuffle and repeat
        // indicators get activeIconColor and everything else gets iconColor, until the icon
        // updaters retint the indicators for their mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Uses the same string resource as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483495_activity_title);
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
        // Class names of the parent activities, read from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper.
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState Data from the last time we were here (or null if this is the first time).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken first, because onStart registers receivers through it and must find it set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483495_activity_title);

        // Inflate the stub layout that contains the music control buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID, the inflated root keeps the id from the music_controls layout instead of
            // being given a new one.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize event handlers for the music control buttons.

        if (playButton == null) {
            // The control buttons all route to onClick. Play and pause are cached because
            // updatePlayPauseButtons switches their visibility on every state change.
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

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Initialize the recycler view that holds the list of tracks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the recycler that adapter changes do not alter its own size, so it can skip
        // relayout of itself on list updates.
        recyclerView.setHasFixedSize(true);

        // Give the layout manager to the recycler.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app label has not been read yet.
        if (appLabel == -1) {
            appLabel = AppLabels.getLabelRes(this);
        }

        // True when a restore shows the info dialog or had an info fetch in progress. Either case
        // makes the playlist load below pass a max age of 0.
        boolean restoringTrackInfo;

        // See if we were called with state information.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key strings here must match those written in onSaveInstanceState exactly; both
            // sides change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the progress dialog for track info was up, so
            // restoringTrackInfo is forced true for it as well.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the last title text; updateControls later keeps it unless it is the
            // no_track text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so that onCreateOptionsMenu can start the refresh progress once the menu
            // item exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Check for an external play request.
        Intent intent = getIntent();
        if (intent != null) {
            // -1, the default for an absent extra, means no specific track was requested.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If there is not already a playlist manager instance running,
        // we may need to create the playlist.
        if (!Audio483495_PlaylistManager.isLoading(this)) {
            // Computed fresh only when no manager run is active; the other branch keeps the
            // restored value on recreation.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio483495_track_types,
                    R.array.Audio483495_track_files);
            // The load accepts a saved playlist no older than 24 * 60 * 60 * 1000 = 86,400,000 ms,
            // one day. When the info dialog is shown or being restored, the age passed is 0
            // instead.
            if (playlistExpandable) {

                // This list contains one or more playlist URLs so we must load the playlist.
                // The actual expanding of the playlist is done in the background service.
                needRefreshAction = true;

                // The playlist is loaded from the saved playlist
                // and then the playlist files are downloaded and expanded.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);

            } else {

                // If there are no playlist files, simply expand the playlists right now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist, so lists built on either path
                // carry one identity; the two must stay in step.
                expander.id = "Audio483495/playlist_915073_495624_483495";
                // withResources returns a second expander that holds the four parallel arrays. The
                // settings go onto that one, and build runs right here on the main thread, since
                // this branch has no playlist files to fetch.
                Playlist.PlaylistExpander resourceExpander =
                        expander.withResources(this,
                                R.array.Audio483495_track_files,
                                R.array.Audio483495_track_titles,
                                R.array.Audio483495_track_descriptions,
                                R.array.Audio483495_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Order and repeat mode come from the saved preferences, so a new list starts in
                // the user's last modes.
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                // audioService is still null on this first pass through onCreate, so any requested
                // auto-play waits for onServiceConnected.
                playlist = resourceExpander.build();

                // Assign the playlist to the recycler view.
                refreshPlaylistView();
            }
        } else {

            // The playlist manager is active.
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; on a restore, the saved flags read above are
                // kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio483495_track_types,
                        R.array.Audio483495_track_files);
                needRefreshAction = playlistExpandable;
            }

            // In case the playlist manager is still expanding the playlist,
            // show the refresh progress on the toolbar.
            if (Audio483495_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set volume control stream type to that of the music
        // so that the volume control buttons adjust volume properly.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads into the content ad layout.
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the rotation so that we can tell when it changes.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the colors of the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
     * is no older than maxAgeMillis. PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting
     * the list and PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent =
                new Intent("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.action.LOAD",
                        null, this, Audio483495_PlaylistManager.class);
        loadIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", "Audio483495_playlist.json");
        loadIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Starts a background expansion. A playlist built from an expander that carries only the id,
     * the modes and the class name is parked in the manager's static current playlist. The intent
     * carries the four resource array ids and the file to save into once done. The refresh
     * progress appears at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
     */
    private void expandPlaylist() {
        Intent expanderIntent =
                new Intent("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio483495_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio483495/playlist_915073_495624_483495";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Set before startService is called, because the intent itself carries no playlist.
        Audio483495_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio483495_track_files);
        expanderIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio483495_track_titles);
        expanderIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio483495_track_descriptions);
        expanderIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio483495_track_types);
        expanderIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", "Audio483495_playlist.json");
        expanderIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the recycler, creating the adapter on first use and only swapping its
     * list afterwards. It then scrolls to the row stored by savePlaybackState. Any pending
     * auto-play is handled last, and only when both the playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio483495));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is private to this activity class, unlike the named file from prefs()
        // that holds the modes. listIndex defaults to 0, the top row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending auto-play starts only when the service is stopped, or paused while on
        // another playlist. The request is consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                // Example: service playing this list, so nothing starts; service paused on another
                // list, so the requested track starts; service stopped, so it starts either way.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingPlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingPlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Writes the current list to the JSON file through the manager. The list travels through the
     * manager's static current playlist, which is set just before the intent is sent.
     */
    private void savePlaylist() {

        Intent i = new Intent("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.action.SAVE",
                null, this, Audio483495_PlaylistManager.class);
        i.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", "Audio483495_playlist.json");
        Audio483495_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Plays the row at listIndex. The index is stored in the local list, the whole list is handed
     * to the service, and a play intent carrying the index is sent. Nothing happens if the adapter
     * has no item at that index or the service is not connected yet. If the service is not bound,
     * the same intent also binds it; otherwise the controls refresh at once.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(listIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX", listIndex);
                startService(playIntent);
                // Dropping the cached view makes the next updateControls take the new track's
                // title from the service.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // serviceBindRequested is set before binding, so onStart does not bind a
                    // second time.
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Handles the music control buttons. Play, pause and stop act only while the service is
     * connected. Previous and next go through the service when it holds this list; otherwise they
     * only move the local current index and redraw the rows, with no playback. Shuffle toggles
     * between two orders, and repeat cycles through three modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button always hands this list to the service first, so it takes over
                // from any other list the service had.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes at the local current index, or at 0 without a playlist.
                playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // isPlayingPlaylist ensures audioService is non-null before it is used in this branch.
            if (isPlayingPlaylist()) {
                Intent prevIntent =
                        new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistOrder shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Example: OFF becomes ONE_TRACK with the repeating_current_song toast, the next tap
            // gives ALL_TRACKS, and the third returns to OFF.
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
                default:
                    break;
            }

        }
    }

    /**
     * Initialize the options menu.
     *
     * @param menu Menu resource.
     * @return True to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pins the share item to the bar with its own icon, or removes it when sharing is off. The
        // refresh item is remembered only when the list needs expanding; otherwise it is removed
        // and forgotten.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        // refreshMenuItem must be set before showRefreshAction is called, so that the deferred
        // progress expands this item instead of being deferred again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepare the options menu.
     * This happens every time the menu is about to be shown.
     * Checks the items for the current shuffle and repeat modes.
     *
     * @param menu Menu resource.
     * @return True to display the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                // SEQUENTIAL checks the off entry; every other order checks the on entry.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Defaults to the off entry, which covers OFF and any mode not listed below.
                int checkedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Respond to a selected options menu item.
     *
     * @param item Selected menu item.
     * @return True if the menu item has been handled, false if not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set wasHandled are consumed here; the rest are offered to the superclass at
        // the end.
        boolean wasHandled = false;
        switch (item.getItemId()) {
            // Only shows the no_current_track toast; no scrolling happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
            case R.id.refresh:
                // Saves the scroll row and playback state first, then starts a fresh expansion
                // that also shows the refresh progress.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                wasHandled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat entries stay unhandled and fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;
            case R.id.share:
            {
                // The text comes from the first source that yields one: the service's title
                // (unless it is the no_track text) with the stream URL appended for streams, then
                // the local current item through buildNowPlayingText, then listening_to with the
                // app label. Example: title X on a stream at URL U gives listening_to(X), a space,
                // then U.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getTrackTitle();
                    if (serviceTitle != null && serviceTitle.length() > 0) {
                        if (!serviceTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, serviceTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                wasHandled = true;
                break;
            }
            // The shuffle entries leave wasHandled false, so after the mode changes the item is
            // still offered to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                wasHandled = true;
                break;
            default:
                break;
        }

        // The superclass's answer is returned as is.
        if (!wasHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * The request code is the sound type that was passed to requestPermissions. On a grant, the
     * sound is set for pendingItemId.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are for the ringtone, notification sound and alarm sound.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those passed to the superclass, so a denied request is
        // never retried.
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * Called when the write settings screen returns.
     *
     * @param requestCode Request code of the started activity.
     * @param intent Does not contain anything.
     *               To determine if the permission was granted, call canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Must equal the request code used by startActivityForResult in
        // requestWriteSettingsPermission.
        final int MANAGE_WRITE_SETTINGS = 50;
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS:
                // The settings screen returns no result data, so the permission is checked again
                // directly. When granted, the saved type and index continue to the storage
                // permission step.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemId != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingItemId);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int listIndex) {
        // Play the clicked item.
        if (listIndex < 0) {
            return;
        }
        playTrackAt(listIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Check for the storage permission and set the sound if it has been granted.
     *
     * @param requestType 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param itemId List index of the track.
     */
    private void requestRingtonePermission(int requestType, final int itemId) {

        // Save current permission request.
        pendingPermissionType = requestType;
        // Stored before any dialog, because the rationale dialog and the permission callback read
        // them later.
        pendingItemId = itemId;

        // Check that permission has been granted to write to external storage.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Permission has not been granted.
            // Do we explain to the user why we need this permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The dialog's OK asks the system with pendingPermissionType as the request code,
                // so onRequestPermissionsResult can tell the sound type. Its Cancel button and
                // cancelling the dialog drop the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Show the system dialog that requests permission.
                                        ActivityCompat.
                                                requestPermissions(Audio483495.this,
                                                        new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {

                // Ask the system for permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {

            // Permission has been granted so go ahead and set the sound.
            switch (requestType) {
                // Any other type sets nothing but is still cleared below.
                case 1:
                    setRingtoneFromPlaylist(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromPlaylist(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromPlaylist(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // No longer pending.
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Display a question to the user.
     *
     * @param message  Message to display.
     * @param listener Listener to call when the user selects an option.
     * @param cancelListener Listener to call when the dialog is cancelled.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Runs a chain of checks, and each failure ends with a toast and no further action. External
     * storage must be mounted, a playlist must exist, the index must be valid and the track must
     * not be live. A ringtone, unlike a notification or alarm sound, also needs a phone. Only then
     * is SetRingtoneService started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtoneFromPlaylist(int listIndex, int ringtoneType) {

        // Do we have external storage to write to?
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getRingtoneTypeLabel throws for any type other than the three RingtoneManager types,
            // so callers pass only those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure we have a list.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(listIndex)) {
            audioItem = playlist.getItem(listIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Don't try to set ringtone for streaming content.
        if (audioItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Don't try to use a ringtone if a phone is not available.
        if (!hasTelephony() &&
                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Set the ringtone using a background service.
        Intent setRingtoneIntent =
                new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    /**
     * Get an appropriate label for the type of ringtone/sound we are setting.
     *
     * @param ringtoneType See constants in RingtoneManager.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws, so every caller must map its request to one of the three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Called when the activity is started or restarted.
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a preference change made elsewhere takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure the audio service is bound.
        if (serviceBound == false && serviceBindRequested == false) {
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the bind intent.
            serviceBindRequested = true;
            Intent intent = new Intent("com.valvotia.wannaonefullalbum.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening to broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters it and sets the field back to null, so no receiver is ever registered
            // twice.
            IntentFilter filter = new IntentFilter("com.valvotia.wannaonefullalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.wannaonefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.wannaonefullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.wannaonefullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.wannaonefullalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Start listening to broadcasts from the set ringtone/notification/alarm service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.wannaonefullalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Start listening to broadcasts from the playlist manager service.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update controls and playlist to show the correct titles, duration etc.

        updateControls();
    }

    /**
     * Does nothing until setTimeCurrent has looked up the time view.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text still goes into the
        // saved instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Pause shows only when playing is true and the service holds this list; every other case
     * shows play. Example: another screen's list is playing, so playing is true but
     * isPlayingPlaylist is false, and play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean forThisService = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = forThisService ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = forThisService ? View.VISIBLE : View.GONE ;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Brings the controls in line with the service. Without a service, or with another list in it,
     * everything returns to the idle state with the no_track title and the blink stopped.
     * Otherwise the seek bar is enabled and sized to the track duration. The current title is kept
     * unless none is shown, both times are filled (with -1 shown as 0:00), the progress poll
     * starts while playing, and the seek listener is installed.
     */
    private void updateControls() {

        // Looked up anew each time, since onStop clears it; without a seek bar in the layout,
        // nothing else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // progressUpdater posts itself again while playing, so this single post starts
                    // the periodic poll.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Seeks only on user drags and only while the service holds this list; the time text
            // follows the thumb whenever the service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True whenever the service holds a list matching ours, whatever its playback state. The
     * service receiver and updateControls gate their updates on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Hand a newly loaded playlist to the audio service,
     * keeping the track that the service is playing as the current one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already uses our current list, its index is left alone. Otherwise, a
        // service list that does not match the new one ends the call at once and leaves the
        // service untouched. For a matching list, the service's own index is kept while it still
        // points at the item the service plays. Failing that, the item is looked up in the new
        // list with indexOf and then with indexOfUrl on its URL.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // If the service is using a track which is also in the new list,
                    // update the new playlist to use that track.
                    int listIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4 but item 4 is not what it plays, and that
                    // item sits at 7 in the new list, so the new current index becomes 7. If
                    // neither lookup finds it, -1 is not a valid index and the current index stays
                    // unchanged.
                    if (listIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(listIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            listIndex = newPlaylist.indexOf(currentItem);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }

                // Save paused or playing state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all, in which case the new list is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True if the cached file exists.
     */
    private boolean cachedFileExists(String fileName) {
        // False without the cache service or with an empty name; otherwise it checks on disk the
        // path that the service maps the name to.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True if the URL is not the one that last failed.
     */
    private boolean hasNewHtml(String url) {
        // Example: after a failure on URL U, hasNewHtml(U) is false and executeTrackInfoTask shows
        // empty statistics without fetching; any other non-null URL gives true.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys must match the reads in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is pending, so when the key is absent the item restores as
        // null.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read live from the dialog's scroll view. When the dialog is not shown,
        // nothing is saved and the offset restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only the flag is added; the retained object itself comes from the superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll row and playback state are stored even when the
        // activity only loses the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Called when the activity is restarted after being stopped.
     */
    @Override
    protected void onRestart() {
        // For an expandable list, acts on the manager's last status. EXPANDED triggers a new
        // expansion and returns. SAVED reloads the saved list if it is at most one day (86,400,000
        // ms) old. Any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio483495_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Called when the activity is stopped.
     */
    @Override
    protected void onStop() {
        // Undoes onStart. It saves the list unless the manager is already saving, cancels the
        // cache task, unbinds the service, unregisters the three receivers and forgets the cached
        // title view and seek bar. hideRefreshAction also clears startProgressWhenReady, so a
        // later menu creation does not restart the progress.
        super.onStop();

        // Save the latest playlist to the saved playlist.
        if (playlistExpandable) {
            if (!Audio483495_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release service by unbinding it.
        if (serviceBindRequested) {
            // Unbinds whenever a bind was requested, even if the connection never arrived,
            // matching the earlier bindService call. Both flags are reset so the next onStart
            // binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Stop receiving broadcasts.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the task, the pending item and the service
        // reference before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();

    }

    @Override
    public void onDelayedAdLoad() {
        // Loads into the same layout that onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when an item of the list is long clicked.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int listIndex) {
        // Every entry's id is the list index and its group selects the action: 6 for track info
        // (only when the item exists), then 1 ringtone, 2 notification, 3 alarm and 4 share. An
        // invalid index leaves the menu empty.
        if ((playlist == null) || !playlist.isValidIndex(listIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(listIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // If enabled, add the ringtone menu item
        // but only if a phone is present on the device.
        if (ringtoneAllowed && hasTelephony()) {
            // The ringtone entry also needs a phone, because setRingtoneFromPlaylist refuses
            // ringtones without one.
            menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when an item in the context menu is selected.
     *
     * @param item Selected context menu item.
     * @return True if the menu item has been handled,
     *         false if it should be handled by a parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the list index associated with the context menu selection.
        int listIndex = item.getItemId();
        // The item id is the list index, because populateContextMenu adds every entry with
        // listIndex as its id. The group id selects the action.
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need permission to write system settings. Without it, the
            // settings request stores the type and index and continues through onActivityResult.
            case 1: {
                if (!ringtoneAllowed) {
                    break;
                }

                // Setting a sound needs permission to write the system settings.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, listIndex);
                } else {
                    requestWriteSettingsPermission(1, listIndex);
                }
                break;
            }
            case 2:
            {
                if (!notificationAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(2, listIndex);
                } else {
                    requestWriteSettingsPermission(2, listIndex);
                }
                break;
            }
            case 3:
            {
                if (!alarmAllowed) {
                    break;
                }

                if (canWriteSettings())
                    requestRingtonePermission(3, listIndex);
                else {
                    requestWriteSettingsPermission(3, listIndex);
                }
                break;
            }
            case 4:
            {
                if (!shareAllowed) {
                    break;
                }

                // Shares the text for that row, falling back to the app label text, without
                // touching playback.
                Intent sharingIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                        }
                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }
                break;
            }
            // Remembers the row and shows progress dialog 3. Its onPrepareDialog starts
            // executeTrackInfoTask, which reads pendingTrackInfoItem, so the field must be set
            // first.
            case 6:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download, then play: for a cacheable, non-live item, a download is queued together
            // with a PendingIntent that plays the item when it completes. The play intent carries
            // the index, playlist id, manager prefix, title and a nested PendingIntent for the
            // manager's load action.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {

                        // Schedule playback to start automatically after the file
                        // has been downloaded to the cache.
                        int requestCode = RequestCodes.next();

                        Playlist listToPlay = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.valvotia.wannaonefullalbum.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
                        if (listToPlay != null) {
                            playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_ID", listToPlay.id);
                        }
                        playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio483495_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Audio483495_PlaylistManager.createLoadIntent(this,
                                        "Audio483495_playlist.json");
                        playIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        // A null PendingIntent gets an error toast, and the selection still counts
                        // as handled.
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service connected, the download is queued directly.
                        // Otherwise a DOWNLOAD intent with autoplay on carries the same
                        // PendingIntent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url, false, true, pendingPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Download only, with autoplay off; the same cacheable and non-live conditions apply.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.valvotia.wannaonefullalbum.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the connected cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15:
            {
                // Play the selected item.
                playTrackAt(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause and stop only apply when the service is playing this playlist and the
                    // item is its current track. Otherwise they could act on another activity's playback.
                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(listIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            // Same guard as the pause group: this list must be in the service and the row must be
            // its current track.
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(listIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Restarts from zero. If the row is the service's current track, the service seeks to
            // 0. In both cases the stored progress for the row's URL is reset when the cache
            // service exists, and the rows are redrawn when anything changed.
            case 18:
            {
                // Play the track from the beginning.
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(listIndex)) {
                        refresh = true;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(listIndex), 0);
                        }
                    } else {
                        // Reset the saved progress so that playback starts from the beginning.
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(listIndex), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file through the service, or through a DELETE intent while
            // it is not connected.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.valvotia.wannaonefullalbum.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including those that did nothing because their flag
        // was off.
        return true;
    }

    /**
     * Show the refresh progress in the refresh menu item,
     * or remember to do it when the menu item is ready.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        // If the refresh menu item does not exist yet, startProgressWhenReady is set instead.
        // onCreateOptionsMenu then shows the progress once the item is created, and the flag is
        // saved across recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the progress and cancels any deferred start, so onCreateOptionsMenu will not show
     * it later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Posts all dialog work to the main thread handler. The posted work removes progress dialog 3
     * and fills the info fields: title, listener lines for real statistics, empty artist, album
     * and year, and the item's description. It then resets the scroll and shows dialog 2, whose
     * onPrepareDialog renders these fields.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        // Clearing both fields first marks the fetch as finished, so a later cancel of dialog 3
        // finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String listenerInfo;
                    // The != is an identity check against the value returned by
                    // ListenerStats.empty().
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (listenerStats.getName().length() > 0) {
                            // Example: title Song and server name Radio give Song, two line
                            // separators, then Radio; an empty name leaves just Song.
                            trackInfoTitle = audioItem.title + lineSeparator +
                                    lineSeparator +
                                    listenerStats.getName();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // online is read as a flag: 0 shows the offline text and any other value
                        // shows the online text.
                        listenerInfo = getString(
                                listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        listenerStats.currentListeners,
                                        listenerStats.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        listenerStats.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        listenerStats.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        listenerStats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        listenerInfo = "";
                    }
                    trackInfoShoutcast = listenerInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Drops the finished lookup, so a cancel or recreation has nothing left to act on.
     */
    void clearTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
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
     * Start the background task that gets the information for the track info dialog.
     */
    private void executeTrackInfoTask() {
        // The fetch is driven by pendingTrackInfoItem. When it is null, the progress dialog (id 3)
        // is dismissed with the error toast.
        final AudioItem audioItem = pendingTrackInfoItem;
        if (audioItem != null) {
            // Live streams skip the metadata fetch. A URL that failed before gets empty statistics
            // at once. Any other URL starts an HtmlFetchTask whose success and error both end in
            // showTrackInfo, and the error also records the URL in lastBadHtml.
            if (audioItem.source.isLive()) {

                // Live streams show the listener statistics of the server.
                if (hasNewHtml(audioItem.url)) {
                    pendingTrackInfoItem = audioItem;
                    HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Callbacks.ItemCallback() {
                        @Override
                        public void onMetadata(ListenerStats listenerStats) {
                            showTrackInfo(audioItem, listenerStats);
                        }

                        @Override
                        public void handleError() {
                            lastBadHtml = audioItem.url;
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    });
                    trackInfoTask = htmlFetchTask;
                    htmlFetchTask.execute(audioItem.url);
                    return;
                }
                showTrackInfo(audioItem, ListenerStats.empty());
                return;
            }
            pendingTrackInfoItem = audioItem;
            // One callback serves both the asset and the HTTP fetch.
            TrackInfoCallback callback = new TrackInfoLoadedCallback(this, audioItem);
            // Asset files are read locally through the asset manager. Other items go through
            // HttpInfoTask with their URL.
            if (audioItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                trackInfoTask = assetInfoTask;
                try {
                    // Asset paths are relative to the playlist folder.
                    String uri = audioItem.url;
                    String folder = playlist.folder;
                    // Example: folder music and url a.mp3 open music/a.mp3; a null or empty folder
                    // uses the url alone.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetInfoTask.execute(getAssets().openFd(path));
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                    }
                    return;
                }
            }
            HttpInfoTask metadataFetchTask = new HttpInfoTask(callback);
            trackInfoTask = metadataFetchTask;
            metadataFetchTask.execute(audioItem.url);
            return;
        }
        if (handler != null) {
            handler.post(new TrackInfoErrorRunnable(this));
        }
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2, it fills the info view from the
     * trackInfo fields and always shows the title, with a placeholder when it is empty. For dialog
     * 3, it starts the info fetch, so the fetch also starts again when the progress dialog is
     * shown again after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() <= 0)
                            text = getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textArtist != null) {
                            textArtist.setText(trackInfoArtist);
                            textArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textArtist != null) textArtist.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView textAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textAlbum != null) {
                            textAlbum.setText(trackInfoAlbum);
                            textAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textAlbum != null) textAlbum.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView textYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textYear != null) {
                            textYear.setText(trackInfoYear);
                            textYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textYear != null) textYear.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textShoutcast != null) {
                            textShoutcast.setText(trackInfoShoutcast);
                            textShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textShoutcast != null) textShoutcast.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView textDescription =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textDescription != null) {
                            textDescription.setText(trackInfoDescription);
                            textDescription.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out. The saved offset is applied only when a description is
                                // shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textDescription != null)
                            textDescription.setVisibility(View.GONE);
                    }
                }
            break;
            case 3:
                executeTrackInfoTask();
                break;
        }
    }

    /**
     * Builds dialogs 2 and 3 once; showDialog reuses them until removeDialog drops them, which is
     * why showTrackInfo and prepareTrackInfoDialog call removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:

                LayoutInflater factory = LayoutInflater.from(this);
                // Replaced on each build, so onPrepareDialog always fills the view of the current
                // dialog.
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Leaving through OK or by cancelling clears the flag, so
                                        // the dialog is not saved as shown.
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, drops the pending item and removes the
                        // dialog so the next show builds a new one. Without a running task, the
                        // cancel only dismisses it.
                        if (Audio483495.this.trackInfoTask != null) {
                            Audio483495.this.trackInfoTask.cancel(true);
                            Audio483495.this.trackInfoTask = null;
                            Audio483495.this.pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant only from Android 6.0 (API level 23) on;
        // earlier versions return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Ask the user to allow this app to write the system settings.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param itemId List index of the track.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemId) {

        // Save current permission request.
        pendingPermissionType = requestCode;
        // Stored before the dialog, so that onActivityResult can resume the request after the
        // settings screen closes.
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Open the system screen that grants the permission.
                                final int MANAGE_WRITE_SETTINGS = 50;
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app instead of
                                // the general list.
                                intent.setData(Uri.parse("package:com.valvotia.wannaonefullalbum"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                }
        );

    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a title, the text is the title, then any of artist, album and year in parentheses
     * joined by a comma and space, then a space and the URL for streams. Without a title it falls
     * back to the URL. Example: title T, artist A and year Y give T (A, Y); title T alone on a
     * stream at U gives T U. An empty result stays empty, so callers can apply their own fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                text = title;
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to format string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A named file, so the saved modes do not depend on the activity class, unlike getPreferences,
     * which stores the scroll row.
     */
    private SharedPreferences prefs() {
        return this.getSharedPreferences("com.valvotia.wannaonefullalbum.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the saved mode name, defaulting to OFF. valueOf throws for a stored name that is not a
     * RepeatMode constant. The fallbacks to the playlist or service apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Applies the mode to the service and to the local list, redraws the indicator and persists it
     * with commit, which writes synchronously. It shows the description as a toast when one is
     * given; the menu entries pass null so that no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The repeat mode is saved in persistent storage
        // and used for new playlists.
        updateRepeatIcon(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable tinted with activeIconColor. SHUFFLE keeps the current
     * drawable and tints it with iconColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat drawable in activeIconColor. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain one, both ending in iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the order on both lists and shuffles the local one on SHUFFLE. The service's list is
     * shuffled separately only when there is no local list or sameContentAs our list is false. The
     * mode is then persisted under PLAYLIST_MODE, like the repeat mode.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String description) {

        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist == null || !servicePlaylist.sameContentAs(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The shuffle mode is saved in persistent storage
        // and used for new playlists.
        updateShuffleIcon(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Reads the saved order name, defaulting to SEQUENTIAL. valueOf throws for a stored name that
     * is not a PlaylistOrder constant.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder shuffleMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.order;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistOrder();
            } else {
                shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Save the list position and playback state
     * so that they can be restored when the activity is recreated.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is fully visible, in the activity's
        // own preferences, where refreshPlaylistView reads it back. When a playlist exists, its
        // playback state name and current index are stored too. Nothing is saved before the layout
        // manager exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Registered in onStart for the two set-sound result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Find which intent was received.
            String action = intent.getAction();
            if ("com.valvotia.wannaonefullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valvotia.wannaonefullalbum.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the saved modes, sync
     * it into the service and redraw. LOADED also saves the list, refreshes the controls and
     * resumes the pause blink, while EXPANDED hides the refresh progress. NOT_LOADED starts an
     * expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Find which intent was received.
            String action = intent.getAction();

            // Computed against the old list before it is replaced; a service with no list also
            // counts as ours.
            if ("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The playlist is now loaded from the saved playlist.
                boolean isPlayingPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                Playlist currentPlaylist =
                        Audio483495_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the display.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // Uses the flag captured before the swap, so a service that held the old list,
                    // or none, receives the new one.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();

                    // Blink if paused.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }

            } else if ("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The playlist files have been downloaded and expanded.
                boolean isPlayingPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                Playlist currentPlaylist =
                        Audio483495_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the display.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();

            } else if ("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {


            } else if ("com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:

                            // The playlist files could not be expanded.
                            hideRefreshAction();
                            break;

                        default:
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service holds this
     * activity's list; broadcasts for another list are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Pick up the action.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.valvotia.wannaonefullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.STATE");
                intent.getIntExtra("com.valvotia.wannaonefullalbum.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state. Preparing shows pause and zeroes
                // the position. Stopped shows play and clears a real title to empty text. Playing
                // refreshes every control. Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:

                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redrawn after every state change so that the row highlights follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valvotia.wannaonefullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valvotia.wannaonefullalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.valvotia.wannaonefullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text
                // becomes empty if a real title is currently shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valvotia.wannaonefullalbum.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valvotia.wannaonefullalbum.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null message leaves the title as it is.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Bring the cache state of the playlist items in line with the cached files
     * and the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the task reaches the activity's playlist and both services
         * only through it.
         */
        Audio483495 audio;

        /**
         * Walks every playlist item off the main thread and corrects the cache service's records.
         * A cached flag whose file is gone, or whose caching is off, is cleared. A DOWNLOADED item
         * is either flagged cached or reset to NONE. Queued items are downloaded when auto
         * download is on, and stale PLAYING or STREAMING records become STOPPED. The service's
         * current item gets STREAMING, PLAYING or PAUSED. Returns whether anything changed, and
         * the loop stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object... params) {

            Playlist currentPlaylist = audio.playlist;
            boolean changed = false;

            if (currentPlaylist != null && audio.audioCacheService != null) {

                boolean cacheAvailable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isAutoDownloadEnabled();

                if (audio.audioService != null) {
                    boolean isPlayingPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used, so no item
                    // here counts as the current one.
                    AudioItem serviceAudioItem =
                            isPlayingPlaylist ?
                                    audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio.playlist.size();
                    changed = false;
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem item = audio.playlist.getItem(n);
                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.url;
                        boolean isServiceCurrentAudioItem = item.matches(serviceAudioItem);
                        if (audio.audioCacheService.isInCache(itemUrl)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(itemUrl);
                            if (cacheItem.cached) {
                                if (!(cacheAvailable && audio.cachedFileExists(cacheItem.fileName))) {
                                    audio.audioCacheService.setItemFlag(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && audio.cachedFileExists(cacheItem.fileName)) {
                                    audio.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    audio.audioCacheService.setItemState(
                                            itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {

                                // Start the queued download.
                                if (item.isCacheable() && !item.source.isLive()) {
                                    audio.audioCacheService.download(item.url);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingPlaylist || !isServiceCurrentAudioItem)) {

                                // Not the current item, so it is no longer playing.
                                audio.audioCacheService.setItemState(
                                        itemUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (isPlayingPlaylist && isServiceCurrentAudioItem) {

                            // Set the play or pause state as appropriate.
                            CacheItem.CacheState playState;
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // cache state.
                                if (!audio.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            audio.audioCacheService.setItemState(itemUrl, playState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the service, only the cached flags are reconciled; play states are
                    // left alone.
                    int size = audio.playlist.size();
                    changed = false;
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem item = audio.playlist.getItem(n);
                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.url;
                        if (audio.audioCacheService.isInCache(itemUrl)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(itemUrl);
                            if (cacheItem.cached) {
                                if (cacheAvailable && audio.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                audio.audioCacheService.setItemFlag(itemUrl, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && audio.cachedFileExists(cacheItem.fileName)) {
                                    audio.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    audio.audioCacheService.setItemState(
                                            itemUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task, an unchanged result or a missing recycler skips the redraw.
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
