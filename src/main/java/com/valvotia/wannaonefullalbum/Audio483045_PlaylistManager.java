/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each load, expand and save records a
 * PlaylistStatus both in the status field and in private shared preferences, so the static helpers
 * can answer from any context without reaching the service. The static currentPlaylist links the
 * steps: a successful load or expansion stores its result there, and expand and save read it.
 * Cancellation is handled in onStartCommand on the main thread while the worker may still be
 * running, which is why the shared fields are volatile.
 */
package com.valvotia.wannaonefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the outcome through local broadcasts.
 */
public class Audio483045_PlaylistManager extends IntentService {

    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the loader or
     * expander that the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled; // set once a cancel intent has arrived
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirror of the persisted status; broadcastError and notifyNotLoaded send its name, so it must
     * be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it lives beyond one service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio483045_PlaylistManager() {
        super("Audio483045_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs 0 < maxAge, so
     * this intent loads the file however old it is; intents without the extra get the one-day
     * default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context,
                                          final String filename) {
        final Intent intent = new Intent(
                "com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.action.LOAD", null,
                context, Audio483045_PlaylistManager.class);
        intent.putExtra(
                "com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, not found, unreadable, cancelled or failed. Only the
     * fresh path calls AudioService.onPlaylistLoaded. A cancelled load leaves the status unchanged;
     * an unreadable file sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist p = null;
        // Stored in the field before loading so a cancel arriving on the main thread can set its
        // state to CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long starting = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age runs from the loader's timestamp to the start of this load. Example:
                    // maxAge 86,400,000 ms and a timestamp 25 hours back gives age 90,000,000, so
                    // STALE; a timestamp in the future gives a negative age and is stale too.
                    final long age = starting - loader.timestamp;
                    if ((0 < maxAge)
                            && ((0 > age) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned while nothing has been stored. Enum.valueOf throws
        // IllegalArgumentException if the stored string names no constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS")) {
            final String stored = prefs
                    .getString("STATUS",
                            PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus
                    .valueOf(stored);
        }
        return result;
    }

    /**
     * The prefix is shared by this service's action and broadcast strings but not by its extra
     * keys, which lack the Audio483045 segment.
     */
    public static String getActionPrefix() {
        return "com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio483045_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all end at
        // ERROR_SAVING and an error broadcast; with a null filename that broadcast carries no
        // FILENAME extra.
        if ((null != playlist) && (null != filename)
                && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent i = new Intent();
                i.setAction("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra(
                        "com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME",
                        filename);
                localBroadcastManager.sendBroadcast(i);
                // Returning here skips the error path below, which only rejected input or a failed
                // save reaches.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager",
                Context.MODE_PRIVATE);

        if (null != prefs) {
            final SharedPreferences.Editor e = prefs.edit();

            if (null != e) {
                e.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and a receiver calling readStatus sees it.
                e.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        // The broadcast carries the status current at send time, so every caller sets the failure
        // status first.
        i.putExtra(
                "com.valvotia.wannaonefullalbum.PlaylistManager.extra.STATUS",
                status.name());
        if (null != filename) {
            i.putExtra(
                    "com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (null != playlistId) {
            i.putExtra(
                    "com.valvotia.wannaonefullalbum.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they report the last status this service wrote, even
     * after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus rs = readStatus(context);
        return PlaylistStatus.LOADING == rs
                || PlaylistStatus.EXPANDING == rs;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus rs = readStatus(context);
        return PlaylistStatus.SAVING == rs
                || PlaylistStatus.EXPANDING == rs;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so a save runs to its end; otherwise
        // an active load or save is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING)
                && (null != loader)
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((null != expander)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileUri = intent
                        .getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME");
                // 24 * 60 * 60 * 1e3 is one day, 86,400,000 ms, used when the intent has no
                // max-age extra.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.valvotia.wannaonefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (long) (24 * 60 * 60 * 1e3));
                if ((null != fileUri) && (!"".equals(fileUri))) {
                    final Playlist p = loadPlaylist(fileUri, maxAgeMillis);
                    // Any cancel signal, whether the service flag or a cancelled loader or
                    // expander, turns the outcome into CANCELLED_LOADING even when a playlist was
                    // read.
                    if ((true != cancelled)
                            && ((null == loader) || (!loader.isCancelled()))
                            && ((null == expander) || (!expander.isCancelled()))) {
                        if (null != p) {
                            notifyLoaded(fileUri, p);
                        } else {
                            // A null result goes out as PLAYLIST_NOT_LOADED rather than as an
                            // ERROR broadcast, unlike the cancel and empty-name paths.
                            notifyNotLoaded(fileUri);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileUri, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileUri, null);
                }
            } else if ("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current static playlist; without one it ends at
                // ERROR_EXPANDING with no ids in the broadcast.
                final Playlist trunk = currentPlaylist;

                if (null != trunk) {
                    final String playlistId = trunk.id;
                    // Each resource id defaults to 0, and Resources.getStringArray throws
                    // NotFoundException for an id that does not exist, so all four arrays must be
                    // supplied.
                    final int filesId = intent.getIntExtra(
                            "com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra(
                            "com.valvotia.wannaonefullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent
                            .getIntExtra(
                                    "com.valvotia.wannaonefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesId = intent.getIntExtra(
                            "com.valvotia.wannaonefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileUri = intent
                            .getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME");
                    boolean save = false;

                    // Saving needs the SAVE_AFTER_EXPANDING extra and a filename that is not
                    // empty; a null filename passes this test and then makes savePlaylist report
                    // ERROR_SAVING.
                    if ((!"".equals(fileUri) && intent.getBooleanExtra(
                            "com.valvotia.wannaonefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false))) {
                        save = true;
                    }
                    Playlist p = null;

                    // A cancel that arrived before expansion began stops here, before any
                    // resources are read.
                    if (true == cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, trunk.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (null != res) {
                            expander = new Playlist.PlaylistExpander(trunk.id,
                                    trunk.name);
                            if (null != expander) {
                                final String[] fileNames = res
                                        .getStringArray(filesId);
                                final String[] titles = res
                                        .getStringArray(titlesId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesId);
                                // The expanded playlist keeps the trunk's id, name, author, info,
                                // description and image; addTracks takes the four arrays and build
                                // returns the result.
                                final Playlist.PlaylistExpander e = expander;
                                e.author = trunk.author;
                                e.info = trunk.info;
                                e.description = trunk.description;
                                e.image = trunk.image;
                                p = e.addTracks(fileNames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes priority over a built playlist, and
                    // playlistId, read from the trunk beforehand, names it in the error.
                    if ((null != expander)
                            && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != p) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        if (null != p) {
                            final Intent i = new Intent();
                            i.setAction("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast so receivers that call
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = p;
                            i.putExtra(
                                    "com.valvotia.wannaonefullalbum.PlaylistManager.extra.PLAYLIST_ID",
                                    p.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(p, fileUri);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on valid input; on invalid input the status goes
                // on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileUri = intent
                        .getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileUri);
            } else if ("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // IntentService queues intents for its worker, so a cancel has to be acted on here, on the
        // main thread, to reach work already running; the intent is still passed on and later
        // reaches the empty CANCEL branch.
        if ((null != intent)
            && "com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            // The flag is never cleared in this instance, so any LOAD or EXPAND the worker handles
            // after this point ends as cancelled.
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void notifyLoaded(final String fileUri, final Playlist p) {
        if (null != p) {
            final Intent i = new Intent();
            i.setAction("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory("android.intent.category.DEFAULT");
            // Stored before the broadcast so receivers that call getCurrentPlaylist see the loaded
            // playlist.
            currentPlaylist = p;
            i.putExtra(
                    "com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME",
                    fileUri);
            i.putExtra(
                    "com.valvotia.wannaonefullalbum.PlaylistManager.extra.PLAYLIST_ID",
                    p.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    private void notifyNotLoaded(final String fileUri) {
        final Intent i = new Intent();
        i.setAction("com.valvotia.wannaonefullalbum.Audio483045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory("android.intent.category.DEFAULT");
        // The status tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
        i.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.STATUS",
                status.name());
        i.putExtra(
                "com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME",
                fileUri);
        localBroadcastManager.sendBroadcast(i);
    }
}
