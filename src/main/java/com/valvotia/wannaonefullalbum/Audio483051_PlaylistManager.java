/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The playlist being worked on sits in a static
 * field, so an expand or save acts on whatever a previous load, expand or setCurrentPlaylist
 * stored there. Each step's status goes both into a volatile field and into private shared
 * preferences, which lets other components poll progress through the static helpers without
 * binding. A cancel intent is caught in onStartCommand before it is queued, flagging the running
 * loader and expander so the handler reports a CANCELLED status instead of a result.
 */
package com.valvotia.wannaonefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.valvotia.wannaonefullalbum.Playlist.PlaylistExpander;
import com.valvotia.wannaonefullalbum.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio483051_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.valvotia.wannaonefullalbum.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String PREFS_NAME = "com.valvotia.wannaonefullalbum.Audio483051.PlaylistManager";
	
	/**
	 * Static, so it outlives each service instance; replaced only by a successful uncancelled load
	 * or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * One day (24 × 60 × 60 × 1000 ms); used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	public Audio483051_PlaylistManager() {
		super("Audio483051_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone so a file write in progress is not cut
		// short; under any other status a loading or saving loader is flagged CANCELLED.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Reads what setStatus last committed, so it answers even after the service has stopped;
	 * UNKNOWN if nothing is stored, and a stored name that is no PlaylistStatus constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
						PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either
	 * helper sees the expand step as busy.
	 */
	static boolean isLoading(ContextWrapper c)  {
		PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper c)  {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper c)  {
		PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio483051_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flags reach a load or expand
		// that is already running; the cancel intent still goes to super and is ignored later by
		// onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			{
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
										DEFAULT_MAX_AGE_MILLISECS);
			Playlist loadedPlaylist = null;
			// A null or empty filename skips loading entirely and is reported as ERROR_LOADING.
			if ((filename != null) && !"".equals(filename)) {
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				
				// A result is broadcast only if neither the cancel flag nor the loader or expander
				// reports cancellation; otherwise status becomes CANCELLED_LOADING.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
						((this.expander == null) || !this.expander.isCancelled())) {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// A failed or cancelled load leaves the previous playlist in place for
							// later expand or save requests.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, 
									loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			boolean autosave = false;
			Playlist expandedPlaylist = null;
			// With no stored playlist, expansion fails with ERROR_EXPANDING and an error broadcast
			// carrying neither filename nor id.
			if (playlist != null) {
				playlistId = playlist.id;
				// Each id must name a string array resource; a missing extra yields 0, which
				// getStringArray cannot resolve.
				int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a null filename with the flag set still enables
				// autosave, and savePlaylist then reports ERROR_SAVING.
				autosave = (!"".equals(filename) &&
						intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it while
						// addTracks runs on this thread.
						expander = 
								new PlaylistExpander(
										playlist.id, 
												playlist.name);
						if (expander != null) {
							final String[] files = 
									resources.getStringArray(filesResId); 
							final String[] titles = 
									resources.getStringArray(titlesResId); 
							final String[] descriptions = 
									resources.getStringArray(descriptionsResId); 
							final String[] trackTypes = 
									resources.getStringArray(trackTypesResId); 
							expander.description = playlist.description;
							expander.image = playlist.image;
							expander.author = playlist.author;
							expander.language = playlist.language;
							expander.className = playlist.className;
							
							expandedPlaylist = expander.addTracks(
												files, titles, descriptions, 
												trackTypes).build();
						}
					}
				}
				// Cancellation is checked after build, so a cancelled expansion is reported as
				// cancelled even if build returned a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the new playlist before the broadcast goes out and
					// before currentPlaylist is swapped.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// Runs in the same handler call, so status moves EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING.
					if (autosave) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; a null playlist or filename ends in
			// ERROR_SAVING inside savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
	        // This intent type was handled by onStartCommand
		}
	}

	/**
	 * Returns the playlist only when the load succeeded and the file is young enough; every other
	 * path returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
	 * loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent reading the file does not count toward its
				// age.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					if (maxAgeMillisecs > 0) {
						long ageMillisecs = 
								(currentTimeMillisecs - loader.timestamp);
						// With maxAge 86400000 and a timestamp 90000000 ms old, age exceeds the
						// limit and the file is STALE; a timestamp in the future gives a negative
						// age and is stale too.
						if ((ageMillisecs < 0) || 
								(ageMillisecs > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || 
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader and, with status
			// SAVING, leaves it running.
			loader = new PlaylistLoader(playlist);
			if (loader != null) 
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call right after this returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	
}
