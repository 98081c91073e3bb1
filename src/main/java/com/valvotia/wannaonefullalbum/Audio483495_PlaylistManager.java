/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome through local broadcasts and writes a status name to private shared preferences, which
 * the static helpers read. LOAD reads a file through Playlist.PlaylistLoader and checks the file's
 * age. EXPAND builds a fuller playlist from four string-array resources through
 * Playlist.PlaylistExpander and may then save it. SAVE writes the current playlist, which is held
 * in a static field that outlives each service instance. CANCEL is caught in onStartCommand on the
 * main thread: it flags the running loader or expander, and the worker checks those flags after
 * each step.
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

public class Audio483495_PlaylistManager extends IntentService {
    /**
     * Equal to 24 hours (24 × 60 × 60 × 1000). It applies only when a LOAD intent carries no
     * max-age extra at all.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    /**
     * Static, so it survives the service being destroyed between requests. A successful LOAD or
     * EXPAND writes it, EXPAND and SAVE read it, and other classes reach it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. Load results and expansion start are both checked against it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written. broadcastError and the not-loaded broadcast read
     * it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audio483495_PlaylistManager() {
        super("Audio483495_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the age check in loadPlaylist, so the file loads
     * however old it is. A LOAD intent with no such extra is limited to 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Action.LOAD, null, context, Audio483495_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     *
     * @param maxAgeMillisecs if a file is found but it is older than the maximum allowed age we
     *                        will return null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the file is stale, missing, unreadable or the load was cancelled. The
        // status it writes tells the caller which case occurred.
        Playlist playlist = null;

        // A fresh loader for each call, kept in the field so a CANCEL or onDestroy can mark it
        // cancelled mid-load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The time is taken before loading, so the age is measured from when the read
                // began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent sees the cancellation and
                // reports it.
                if (!playlistStore.isCancelled()) {
                    if (!playlistStore.hasFailed()) {
                        long dataAge = now - playlistStore.timestamp;
                        // A maxAge of 0 or less skips the check. Example: maxAge 86400000, now
                        // 1000000000, timestamp 900000000 gives an age of 100000000, which exceeds
                        // the limit, so the result is STALE. A timestamp later than now (negative
                        // age) also counts as stale.
                        if (maxAgeMillisecs > 0L && (dataAge < 0L || dataAge > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        } else {
                            playlist = playlistStore.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService hears of the playlist here, before onHandleIntent makes
                            // it current and broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        errorStatus = PlaylistStatus.ERROR_LOADING;
                    }
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Error statuses are written once, after the try, so a failure from either the result
            // check or an exception is recorded.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the same preferences file that setStatus writes, so any component with a context can
     * query the service's state. It returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(Key.STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(Key.STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Prefix for the Action and Broadcast names. The Extra names use a different literal prefix.
     */
    public static String getPrefix() {
        return "com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or no playlist, yields ERROR_SAVING and an error broadcast without
     * touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist and is kept in the field. onDestroy leaves it running
            // while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            } else {
                try {
                    playlistStore.save(this, filename);

                    // Broadcast if we succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    Intent userMessage = new Intent();
                    userMessage.setAction(Broadcast.PLAYLIST_SAVED);
                    userMessage.addCategory(Intent.CATEGORY_DEFAULT);
                    userMessage.putExtra(Extra.FILENAME, filename);
                    // Sent only after save returns without an IOException, so receivers can treat
                    // PLAYLIST_SAVED as a completed write.
                    broadcaster.sendBroadcast(userMessage);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field first so that broadcasts sent next carry the new status. commit writes
     * synchronously, so a getStatus call from elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.valvotia.wannaonefullalbum.Audio483495.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Key.STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the status before calling this. The filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent userMessage = new Intent();
        userMessage.setAction(Broadcast.ERROR);
        userMessage.addCategory(Intent.CATEGORY_DEFAULT);
        userMessage.putExtra(Extra.STATUS, status.name());
        if (filename != null) {
            userMessage.putExtra(Extra.FILENAME, filename);
        }
        if (playlistId != null) {
            userMessage.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(userMessage);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only while an EXPAND request is being processed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance. Every broadcast from the handler and savePlaylist
        // goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to complete.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still loading or saving is marked cancelled, and it is left
            // alone while the status is SAVING.
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whether it is only pending or already running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Can be called multiple times when serial requests are sent.
     */
    @Override
    protected void onHandleIntent(Intent incoming) {
        // Requests arrive one at a time on the worker thread, in the order they were started.
        if (incoming != null) {
            String action = incoming.getAction();
            if (Action.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = incoming.getStringExtra(Extra.FILENAME);
                // If the extra is absent, the 24-hour default applies. createLoadIntent's explicit
                // 0 removes the limit.
                long maxAgeMillisecs = incoming.getLongExtra(Extra.MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result. A playlist read just before a CANCEL
                    // arrived is dropped and not made current, though AudioService may already
                    // have been told of it.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else  if (playlist == null) {
                        Intent userMessage = new Intent();
                        userMessage.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                        userMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        userMessage.putExtra(Extra.STATUS, status.name());
                        userMessage.putExtra(Extra.FILENAME, filename);
                        broadcaster.sendBroadcast(userMessage);
                    } else {
                        // Made current before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        Intent userMessage = new Intent();
                        userMessage.setAction(Broadcast.PLAYLIST_LOADED);
                        userMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        userMessage.putExtra(Extra.FILENAME, filename);
                        userMessage.putExtra(Extra.PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(userMessage);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a LOAD must have succeeded
                // earlier, possibly in a previous service instance.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = incoming.getIntExtra(Extra.FILES_RES_ID, 0);
                    int titlesResId = incoming.getIntExtra(Extra.TITLES_RES_ID, 0);
                    int descriptionsResId = incoming.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = incoming.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;

                    String filename = incoming.getStringExtra(Extra.FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) &&
                            incoming.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so a CANCEL received during an
                    // earlier request stops the expansion outright.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander goes into the field before the arrays are read, so a
                            // CANCEL arriving meanwhile can reach it. It takes the id and name
                            // here, then copies the remaining metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                expander.className = playlist.className;

                                // The four arrays are handed to addTracks together, and build
                                // produces the expanded playlist.
                                expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation during the build is checked before a null result, so it is
                    // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent userMessage = new Intent();
                        userMessage.setAction(Broadcast.PLAYLIST_EXPANDED);
                        userMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast goes out, so receivers see the
                        // expanded playlist.
                        setCurrentPlaylist(expandedPlaylist);
                        userMessage.putExtra(Extra.PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(userMessage);

                        // The save runs on the same worker thread after PLAYLIST_EXPANDED, so its
                        // own saved or error broadcast follows the expanded one.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (Action.SAVE.equals(action)) {
                // Saves whatever the static current playlist holds. savePlaylist itself handles a
                // null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, incoming.getStringExtra(Extra.FILENAME));
            } else if (Action.CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy. The intent is still passed on and queued afterwards, and
        // onHandleIntent does nothing with it.
        if (intent != null && Action.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intent actions that onHandleIntent and onStartCommand dispatch on.
     */
    public static class Action {
        // Load a playlist from a file.
        public static final String LOAD = getPrefix() + "action.LOAD";

        // Save the current playlist to a file.
        public static final String SAVE = getPrefix() + "action.SAVE";

        // Take a loaded playlist and load the song items into that.
        public static final String EXPAND = getPrefix() + "action.EXPAND";

        // Stop all operations at the earliest opportunity.
        public static final String CANCEL = getPrefix() + "action.CANCEL";
    }

    /**
     * Actions of the local broadcasts the service sends to report outcomes.
     */
    public static class Broadcast {
        // Message signalling completion of a load operation.
        public static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

        // Message signalling an unsuccessful attempt to load a playlist.
        public static final String PLAYLIST_NOT_LOADED =
                getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

        // Message signalling completion of expanding a playlist. It may now be saved if intended.
        public static final String PLAYLIST_EXPANDED =
                getPrefix() + "broadcast.PLAYLIST_EXPANDED";

        // Message signalling completion of saving a playlist.
        public static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

        // Message signalling an error/cancellation of loading/saving/expanding. Extras will
        // define the PlaylistStatus and contextual info.
        public static final String ERROR = getPrefix() + "broadcast.ERROR";
    }

    /**
     * Keys for intent extras, used both in incoming requests and in outgoing broadcasts.
     */
    public static class Extra {
        public static final String FILENAME = "com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME";
        public static final String PLAYLIST_ID = "com.valvotia.wannaonefullalbum.PlaylistManager.extra.PLAYLIST_ID";

        // We check this against the timestamp of the saved file to determine if we should
        // load it or not.
        public static final String MAX_AGE_MILLISECS =
                "com.valvotia.wannaonefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

        // For use when expanding a playlist.
        public static final String FILES_RES_ID = "com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.valvotia.wannaonefullalbum.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID =
                "com.valvotia.wannaonefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID =
                "com.valvotia.wannaonefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        /**
         * Carries a PlaylistStatus name on error and not-loaded broadcasts.
         */
        public static final String STATUS = "com.valvotia.wannaonefullalbum.PlaylistManager.extra.STATUS";

        public static final String SAVE_AFTER_EXPANDING =
                "com.valvotia.wannaonefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * Preference key under which setStatus stores the status name and getStatus reads it.
     */
    public static class Key {
        public static final String STATUS = "STATUS";
    }
}
