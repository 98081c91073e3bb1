/*
 * Keeps one MediaPlayer per track. play releases the old player, builds a new one and prepares it
 * asynchronously, and onPrepared starts it unless a pause came in meanwhile. Each state change
 * goes through setState, which copies the state onto the playlist, broadcasts it, runs the
 * one-second position ticker while Playing and holds the foreground notification while playing.
 * Callbacks from a player that has been replaced are dropped by comparing it with the player
 * field. Playlists handed over on the managers' worker threads are posted to the main-looper
 * handler before they touch the service's fields.
 */
package com.valvotia.wannaonefullalbum;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Screens bind to it (action START) for its API and drive it
 * with the get*Action() intents; PLAY takes the extra TRACK_INDEX. It reports through local
 * broadcasts: STATE_CHANGED (extra STATE, a PlaybackState name), POSITION_CHANGED (SEEK_POSITION,
 * ms) while playing, NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), TRACK_CHANGED and ERROR
 * (ERROR_MESSAGE).
 * <p>
 * A PLAY intent with PLAYLIST_ID for a playlist the service does not hold (one started later from
 * a PendingIntent) sends the PendingIntent PLAYLIST_LOAD_INTENT to the playlist manager, shows
 * TITLE meanwhile and plays once the manager hands over that playlist through onPlaylistLoaded or
 * onPlaylistExpanded; the manager's PLAYLIST_NOT_LOADED or ERROR broadcast (its prefix comes in
 * PLAYLIST_MANAGER_PREFIX) ends the wait with an ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared or an error; Stopped is also the state after an
     * error or when play runs past the end of the playlist.
     */
    public enum PlaybackState {Preparing, Stopped, Playing, Paused}

    private static final String PREFIX = "com.valvotia.wannaonefullalbum.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String TAG = "AudioService";
    private static final String CHANNEL_ID = "playback";
    /**
     * A fixed id, so each startForeground replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 4830;
    /**
     * The period of POSITION_CHANGED broadcasts while Playing.
     */
    private static final int POSITION_INTERVAL_MILLISECS = 1000;

    /** the running instance, for the managers' hand-over */
    private static volatile AudioService instance;

    /** where play starts when a playlist arrives with auto-start on or PLAY names no track */
    public int startIndex;

    /**
     * When set, setPlaylist starts a new playlist if nothing is playing.
     */
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; duration, position, seek and resume check
     * it.
     */
    private boolean prepared;
    /**
     * Set by pause during Preparing, so onPrepared ends in Paused without starting the player.
     */
    private boolean pauseWhenPrepared;
    private AudioItem currentItem;
    /**
     * Can also hold a waiting request's TITLE before any track of that playlist plays.
     */
    private String trackTitle = "";
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The service-wide repeat mode, given to a playlist that has none of its own.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Set only while waiting for a manager's playlist; pendingIndex holds the PLAY's TRACK_INDEX,
     * which is -1 when the PLAY named no track.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    /**
     * Registered only while waiting; clearPending unregisters it.
     */
    private BroadcastReceiver managerReceiver;

    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /**
     * Reposts itself every second and stops once the state leaves Playing. setState and
     * releasePlayer remove it before posting again, so at most one run is queued.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLISECS);
            }
        }
    };

    // ------------------------------------------------------------------------
    // Managers' hand-over (called on their worker threads)
    // ------------------------------------------------------------------------

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Read once into a local, since onDestroy may clear instance meanwhile.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posted to the main-looper handler, the thread on which intents are handled and play
            // runs.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    /**
     * A playlist the service waits for is played; with none held, the service takes it. A
     * playlist without tracks changes nothing.
     */
    private void playlistArrived(Playlist p) {
        if (p.size() == 0) {
            return;
        }
        // Example: while waiting for id "a" with pendingIndex 3, a playlist "a" of 5 tracks plays
        // track 3. With 2 tracks, index 3 is invalid, so play uses startIndex and stops if that is
        // out of range too.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id)) {
            int index = pendingIndex;
            clearPending();
            playlist = p;
            play(p.isValidIndex(index) ? index : startIndex);
        } else if (playlist == null) {
            playlist = p;
        }
    }

    // ------------------------------------------------------------------------
    // Service
    // ------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set last, once handler and broadcaster exist, because handOver posts to the handler.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, so nothing is done.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // previous and advance move the playlist's current index; play starts whatever
                // index they leave, and an invalid one stops playback.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player and the manager receiver go before the handler's queue is cleared, so no
        // queued hand-over or position tick runs afterwards.
        releasePlayer();
        clearPending();
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        // instance is cleared only while it still points to this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // ------------------------------------------------------------------------
    // Public API for the screens
    // ------------------------------------------------------------------------

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto-start on and nothing playing, the new playlist starts at startIndex. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A playlist with its own repeat mode keeps it; otherwise it takes the service's mode.
            if (playlist.repeatMode == null) {
                playlist.repeatMode = repeatMode;
            }
            if (autoStart && state == PlaybackState.Stopped && playlist.size() > 0) {
                // Example: startIndex 7 on a 5-track playlist is invalid, so play starts at 0.
                play(playlist.isValidIndex(startIndex) ? startIndex : 0);
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the current track's title (its URL when it has none). */
    public String getTrackTitle() {
        return trackTitle;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean hasTrack() {
        // Paused and Preparing count as having a track. Stopped never does, even though
        // currentItem stays set after an error.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track is played from the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream() && state != PlaybackState.Stopped;
    }

    /** The track's length in ms; -1 when unknown (not prepared, or a live stream). */
    public int getDuration() {
        // The player exists only after play has set currentItem, so currentItem is not null here.
        if (player != null && prepared && !currentItem.source.isLive()) {
            int duration = player.getDuration();
            // MediaPlayer may report 0 or a negative length; both become -1.
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    /** The position in the track in ms; -1 when unknown. */
    public int getPosition() {
        // broadcastPosition sends -1 as 0.
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millisecs) {
        if (player != null && prepared) {
            player.seekTo(millisecs);
            broadcastPosition();
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode comes first; the service-wide mode applies when there is no
        // playlist or the playlist has no mode.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept for later playlists and also applied to the current one.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        // No playlist, or a playlist with no order, counts as sequential.
        return playlist != null && playlist.order != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    // ------------------------------------------------------------------------
    // Playback
    // ------------------------------------------------------------------------

    private void handlePlay(Intent intent) {
        // -1 when the PLAY names no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAYLIST_ID other than the held playlist's starts the wait and leaves the current
        // playback running.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.player_error_no_playlist));
            return;
        }
        // The fallback order is the playlist's current index, then startIndex, then 0. Example:
        // with no TRACK_INDEX, current index -1 and startIndex 9 on 4 tracks, play starts at 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex()
                    : playlist.isValidIndex(startIndex) ? startIndex : 0;
        }
        // When the chosen index is already the current one, the order is kept, so replaying the
        // current track does not reshuffle.
        if (playlist.order == Playlist.PlaylistOrder.SHUFFLE && index != playlist.getCurrentIndex()) {
            // a shuffled run starts at the chosen track, so each other track follows once
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        // For the same track on a live player, a paused one resumes, and one that is playing or
        // preparing carries on with any deferred pause cancelled. Any other case starts the track
        // over.
        if (player != null && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                pauseWhenPrepared = false;
                return;
            }
        }
        play(index);
    }

    private void play(int index) {
        // The old player is released first, even when the index turns out to be invalid, so two
        // players never exist at once.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            currentItem = null;
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        // A new track always starts from the beginning; the position saved on the playlist by
        // pause is reset.
        playlist.currentPosition = 0;
        currentItem = playlist.getItem(index);
        trackTitle = currentItem.toString();
        // Clears a pause that was asked for while the previous track was preparing.
        pauseWhenPrepared = false;
        // State, title and TRACK_CHANGED go out before the data source is opened, so screens can
        // show the track while it prepares.
        setState(PlaybackState.Preparing);
        broadcastNowPlaying();
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "music" and url "a.mp3" open the asset "music/a.mp3"; an empty
                // folder opens "a.mp3".
                String folder = playlist.folder;
                String path = !TextUtils.isEmpty(folder) ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    // The asset can be a range inside a larger file, so its offset and length are
                    // passed. The descriptor is closed in finally whether or not setDataSource
                    // succeeds.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            // Preparation runs asynchronously and is followed by onPrepared or onError. A missing
            // asset fails before this point, in the catch below.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + currentItem.url, e);
            fail();
        }
    }

    private void resume() {
        // Paused is only entered with a prepared player, so this picks up where the player was
        // paused.
        if (player != null && prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            if (playlist != null) {
                // Kept on the playlist; play sets it back to 0.
                playlist.currentPosition = player.getCurrentPosition();
            }
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        releasePlayer();
        if (playlist != null) {
            playlist.currentPosition = 0;
        }
        setState(PlaybackState.Stopped);
        // Stopping also ends the service, though a bound screen keeps it alive until it unbinds.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that a later play has already replaced.
        if (mp != player) {
            return;
        }
        prepared = true;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At a track's end the playlist advances by its repeat mode and order; past the end it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // When advance leaves no valid index (negative), the player is released and the state
        // becomes Stopped.
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            int next = playlist.getCurrentIndex();
            if (next >= 0) {
                play(next);
                return;
            }
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        if (mp == player) {
            Log.w(TAG, "MediaPlayer error " + what + "/" + extra + " on " + currentItem.url);
            fail();
        }
        return true;
    }

    /** The current track cannot be played: Stopped, then ERROR, so the screens show the message. */
    private void fail() {
        // The name is read before releasing the player, for the error message.
        String name = currentItem != null ? currentItem.toString() : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.player_error_playing, name));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Records the state on the playlist, broadcasts it and keeps the notification up while playing. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied onto the playlist as well, so the state can also be read from the playlist
            // object.
            playlist.playbackState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // This service always sends player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    // ------------------------------------------------------------------------
    // Waiting for a playlist from a manager
    // ------------------------------------------------------------------------

    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // A new request drops any earlier wait and its receiver.
        clearPending();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without an intent to load the playlist, the request fails at once.
        if (loadIntent == null) {
            broadcastError(getString(R.string.player_error_no_playlist));
            return;
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            trackTitle = title;
            broadcastNowPlaying();
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            // Example: prefix "p." listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
            // "p.broadcast.ERROR"; any such broadcast ends the wait, whichever playlist it
            // concerns.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    if (pendingPlaylistId != null) {
                        clearPending();
                        broadcastError(getString(R.string.player_error_no_playlist));
                    }
                }
            };
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        try {
            // The wait lasts until the playlist is handed over, a manager failure broadcast
            // arrives, a new request replaces it, or the service is destroyed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPending();
            broadcastError(getString(R.string.player_error_no_playlist));
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    // ------------------------------------------------------------------------
    // Broadcasts and notification
    // ------------------------------------------------------------------------

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition() {
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        // -1, when no player is prepared, is sent as 0.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0));
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    /** Shows the track; a tap opens the playlist's screen (the app when the playlist names none). */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; creating an existing id again does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Opens the playlist's screen by class name, else the app's launch intent. With neither,
        // the notification has no tap action.
        Intent open = playlist != null && playlist.className != null
                ? new Intent().setClassName(this, playlist.className)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = null;
        if (open != null) {
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent; FLAG_IMMUTABLE
            // is added only from Android M on, where it exists.
            contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        // The title line is the track and the text line is the playlist's name, or a default
        // string when it has none.
        String text = playlist != null && !TextUtils.isEmpty(playlist.name) ? playlist.name
                : getString(R.string.player_notification_text);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(trackTitle)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
