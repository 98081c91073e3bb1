/*
 * Runs playlist load, expand and save jobs as an IntentService, so each LOAD, EXPAND or SAVE
 * intent is handled one at a time on a worker thread. Every step writes its status to a field and
 * to SharedPreferences, where other components poll it through readStatus and the is* helpers.
 * Results go out as local broadcasts. The static cachedPlaylist carries the playlist from one
 * intent to the next, so EXPAND and SAVE only work after a successful LOAD or a setCachedPlaylist
 * call. CANCEL is caught in onStartCommand on the main thread, which flags the running loader or
 * expander and stops the service.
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
 * Asynchronously loads, expands and saves a playlist.
 */
public class Audio483218_PlaylistManager extends IntentService
{
    /**
     * Copy of the last status passed to setStatus; broadcastError and the not-loaded broadcast
     * read it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate, so any broadcast method must run after the service is created.
     */
    private LocalBroadcastManager broadcastManager;

    // Stores the playlist between operations.
    //
    private static Playlist cachedPlaylist;


    // Asynchronous loaders and expanders that can be signaled to cancel.
    //
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written only by onStartCommand on the main thread and read on the worker thread. It is only
     * ever set to true, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio483218_PlaylistManager() {
        super("Audio483218_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key is absent. The stored string is always written by setStatus
     * from name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final
        SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, so during an expand
     * both report true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so the new status is already in preferences when this returns
     * and a readStatus call from another component sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which stage failed;
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            broadcast.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    // Intent action to load the playlist file.
    //
    private static final String PLAYLISTMANAGER_ACTION_LOAD =
            "com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.action.LOAD";

    // Intent action to expand the playlist.
    //
    private static final String PLAYLISTMANAGER_ACTION_EXPAND =
            "com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.action.EXPAND";

    // Intent action to save the playlist file.
    //
    private static final String PLAYLISTMANAGER_ACTION_SAVE =
            "com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.action.SAVE";

    // Intent action to cancel all playlist operations.
    //
    private static final String PLAYLISTMANAGER_ACTION_CANCEL =
            "com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.action.CANCEL";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent built without this
     * extra gets the 86400000 ms default from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent( PLAYLISTMANAGER_ACTION_LOAD, null,
                context, Audio483218_PlaylistManager.class);
        intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Appends a dot to the name. setStatus and readStatus use the plain PLAYLISTMANAGER_PREFS_NAME
     * instead.
     */
    public static String getPrefsName() {
        return PLAYLISTMANAGER_PREFS_NAME + ".";
    }

    public static final String PLAYLISTMANAGER_PREFS_NAME =
            "com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager";


    /**
     * The cache is static, so it outlives a single service instance and the next intent or another
     * class in the process still sees it.
     */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static void setCachedPlaylist(Playlist pl) {
        cachedPlaylist = pl;
    }


    /**
     * Loads the playlist with the given filename.
     */
    private Playlist loadPlaylist(String fileName, long ageMillisecs) {
        // Returns null for a cancelled, stale, failed or missing load, and sets the matching
        // status for all of these except cancellation.
        Playlist pl = null;

        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while load() is
        // still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled open returns null and leaves the status at LOADING; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Do not load stale playlists unless ageMillisecs is 0 or less.
                    if (ageMillisecs > 0) {
                        // Example: ageMillisecs 60000, start 1000000, timestamp 900000 gives an
                        // age of 100000, which is over the limit, so the status becomes STALE. A
                        // timestamp later than start gives a negative age and is also treated as
                        // stale.
                        long age = start - loader.timestamp;
                        if (age < 0 || age > ageMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    pl = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent updates cachedPlaylist and sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(pl);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException exception) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Saves the playlist.
     *
     * @param pl is the playlist
     * @param fileName is the name of the playlist file.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        // A null playlist or a null or empty file name skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        boolean ok = pl != null && fileName != null && !"".equals(fileName);
        if (ok) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader for writing. Assigning it to the shared field
            // replaces any loader left over from an earlier load.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    ok = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", fileName);
                    // PLAYLIST_SAVED is sent only after save() returned without throwing, so an
                    // IOException reaches neither SAVED nor this broadcast.
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    ok = false;
                }
            } else {
                return;
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. A load still running is marked cancelled, and a
        // pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread, one intent at a time, after onStartCommand has queued it.
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME");
                long ageMillisecs = intent.getLongExtra(
                        "com.valvotia.wannaonefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // Without a file name nothing is attempted: the status becomes ERROR_LOADING and
                // the error broadcast has no extras beyond the status.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist pl = loadPlaylist(fileName, ageMillisecs);

                // Cancellation is checked first, so a cancel wins even if loadPlaylist returned a
                // playlist.
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (pl != null) {
                    if (pl != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is updated before the broadcast, so a receiver that calls
                        // getCachedPlaylist gets the new playlist.
                        cachedPlaylist = pl;
                        broadcast.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", fileName);
                        broadcast.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.PLAYLIST_ID",
                                cachedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING results; the status extra tells
                    // receivers which one happened.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.STATUS",
                            status.name());
                    broadcast.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                }

            } else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
                // Expanding works on cachedPlaylist. When it is null, the error is broadcast and
                // the pl != null block below is skipped.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                Playlist expanded = null;
                if (cachedPlaylist != null) {
                    pl = cachedPlaylist;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                if (pl != null) {
                    final String plId = pl.id;
                    // All four resource ids must be supplied. The default of 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId =
                            intent.getIntExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME");
                    // Saving is turned off only for an empty name. A null name gets past this
                    // check, but savePlaylist rejects it and reports ERROR_SAVING.
                    final boolean empty = "".equals(fileName);
                    final boolean saveAfterExpanding =
                            !empty && intent.getBooleanExtra(
                                    "com.valvotia.wannaonefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // Try expanding the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(pl.id,
                                    pl.name);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the playback state from the cached playlist so the
                                // expanded one keeps its index, order, position, repeat mode and
                                // class name.
                                expander.currentIndex = pl.getCurrentIndex();
                                expander.order = pl.order;
                                expander.currentPosition = pl.currentPosition;
                                expander.repeatMode = pl.repeatMode;
                                expander.className = pl.className;
                                expanded = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Broadcast the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before the cache is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.valvotia.wannaonefullalbum.Audio483218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            cachedPlaylist = expanded;
                            broadcast.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.PLAYLIST_ID",
                                    cachedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save expanded playlist if requested.
                        if (saveAfterExpanding) {
                            // With saving requested, the status then moves from EXPANDED to
                            // SAVING, and on to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                }
            } else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
                // Saves whatever cachedPlaylist holds; with no cached playlist, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(cachedPlaylist, intent.getStringExtra(
                        "com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME"));
            } else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
                // Stop loading, saving or expanding.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
