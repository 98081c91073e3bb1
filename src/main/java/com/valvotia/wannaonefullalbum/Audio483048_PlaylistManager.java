/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread. LOAD reads a saved
 * playlist, EXPAND builds one from the current playlist plus four string array resources, and SAVE
 * writes the current playlist to a file. Each step goes through setStatus, which keeps the status
 * in a field and in shared preferences so other components can poll it through the static helpers.
 * Results go out as local broadcasts. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read. CANCEL is acted on in onStartCommand, ahead of the
 * queue.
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

public class Audio483048_PlaylistManager
extends IntentService {
    /**
     * Set in onCreate and used for every result broadcast; LocalBroadcastManager delivers only to
     * receivers inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name. The constructor's UNKNOWN is never written to preferences.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives this service instance; it stays null until a load, an expansion or
     * setCurrentPlaylist stores a playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL and never cleared, so later LOAD and EXPAND jobs of this instance end
     * as cancelled once they reach their cancel checks; SAVE does not read it.
     */
    private volatile boolean cancelled;

    public Audio483048_PlaylistManager() {
        super("Audio483048_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The maximum age of 0 turns off the age check in loadPlaylist, which applies only to a
     * positive value; an intent without this extra gets 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.action.LOAD", null, context, Audio483048_PlaylistManager.class);
        intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null after a failure, a cancel, staleness or a missing file,
     * leaving the outcome in status. On success AudioService.onPlaylistLoaded runs before the
     * caller broadcasts anything.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.store = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader playlistStore = this.store;
        Playlist playlist = null;
        if (playlistStore != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before loading, so age is measured from the moment this load
                // began.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                // A cancel returns null with no new status, so the caller's LOADING stays in place.
                if (this.store.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.store.isCancelled() || this.store.hasFailed()) {
                    return playlist;
                }
                // With a maximum of 86400000 and a timestamp 90000000 ms before now, age is
                // 90000000, above the maximum, so the playlist is reported STALE.
                long age = now - this.store.timestamp;
                // a positive maximum age rejects playlists that are too old or dated in the future
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.store.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers need no reference to the service and see the last
     * value written even after it stopped. A missing key gives UNKNOWN; valueOf throws
     * IllegalArgumentException for a stored name matching no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager", Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    /**
     * The preferences file name plus a dot; every action and broadcast name in this class starts
     * with it, while the extra keys do not.
     */
    public static String getPrefix() {
        return "com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.";
    }

    /**
     * Called just before the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts, so the new playlist
     * is already stored when they are sent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast before
     * any file work. Otherwise the status ends as SAVED with a PLAYLIST_SAVED broadcast, or as
     * ERROR_SAVING when the save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistLoader(playlist);
        if (this.store == null) {
            return;
        }
        try {
            this.store.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
    }

    /**
     * Called only from the worker thread; commit writes synchronously, so the stored status is in
     * place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is the cause, so setStatus must run first; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio483048_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio483048_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio483048_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * broadcastManager must be set here, because every LOAD, EXPAND and SAVE job ends in a
     * broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is marked cancelled only while loading or saving and only when the status is not
     * SAVING, so a save in progress is left to finish; the expander is cancelled while pending or
     * running.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isLoading() || this.store.isSaving())) {
            this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * An intent whose action is not LOAD, EXPAND or SAVE, including CANCEL, does nothing here.
     * Each branch sets its working status first, so the static helpers report it during the job.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // The check comes after loading and covers the flag, the loader and the expander,
                // so a cancel arriving during a successful load still gives CANCELLED_LOADING; the
                // playlist is not stored, though AudioService.onPlaylistLoaded has already run.
                if (this.cancelled || this.store != null && this.store.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        Audio483048_PlaylistManager.setCurrentPlaylist(playlist);
                        loadedIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // Reached when loadPlaylist returned null without a cancel; receivers tell the
                // causes apart by the STATUS extra.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status can be STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if ("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist stored by an earlier LOAD, EXPAND or setCurrentPlaylist;
                // without one, the ERROR broadcast carries neither a filename nor an id.
                Playlist source = Audio483048_PlaylistManager.getCurrentPlaylist();
                if (source == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // Each id names a string array resource; the four arrays reach addTracks in the
                // order files, titles, descriptions, track types.
                int filesResId = intent.getIntExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this test: with the flag true, savePlaylist later ends in
                // ERROR_SAVING after the EXPANDED broadcast. An empty filename turns saving off.
                if (!"".equals(filename) && intent.getBooleanExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expanded = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.title = source.title;
                            playlistExpander.author = source.author;
                            playlistExpander.description = source.description;
                            playlistExpander.image = source.image;
                            playlistExpander.className = source.className;
                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during build wins over its result: expanded is dropped and
                // CANCELLED_EXPANDING is reported with the source id.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                // AudioService is told before the playlist becomes current and the broadcast is
                // sent; with saveAfterExpanding the status then ends as SAVED or ERROR_SAVING.
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Audio483048_PlaylistManager.setCurrentPlaylist(expanded);
                        expandedIntent.putExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and checks both inputs, so a null current
                // playlist or an empty filename ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio483048_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.valvotia.wannaonefullalbum.PlaylistManager.extra.FILENAME"));
                return;
            }
            // cancelling is handled in onStartCommand
            "com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a LOAD
     * or EXPAND is still running on the worker thread. The intent still goes to
     * super.onStartCommand, which queues it for onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.valvotia.wannaonefullalbum.Audio483048.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
