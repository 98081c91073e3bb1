/*
 * Runs an Android service that holds one in-memory AudioCacheMap of audio items for the selected
 * cache file and hands loading, saving, downloading and cross-file updates to separate worker
 * services by intent. Requests come in through the CacheController methods, a bound ServiceBinder,
 * or start commands. Results come back as local broadcasts to four receivers that onCreate
 * registers. A static filename registry, plus the current, loading, saving and next filenames,
 * decides which results are applied. A download counter keeps the service in the foreground until
 * it reaches zero, and then the map is saved if it changed.
 */
package com.valvotia.wannaonefullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
	// Maps a filename to cached info
	private static Map<String, AudioCacheMap>
										cacheMaps;
	private AudioCacheSaverReceiver		saverReceiver;
	private AudioCacheLoaderReceiver	loaderReceiver;
	private FileDownloaderReceiver		downloaderReceiver;
	private AudioCacheUpdaterReceiver	updaterReceiver;
	/**
	 * Set in onCreate and used for every send and receiver registration, so these broadcasts stay
	 * inside the app's own process.
	 */
	LocalBroadcastManager				broadcastManager;
	private CacheListener				externalListener;
	// Name of the current cache file
	private String						currentFileName		= "";
	/**
	 * Load to run once the pending save settles; each saver result handler starts it and clears
	 * it, and an empty value means nothing is waiting.
	 */
	private String						nextFileName		= "";
	/**
	 * Name of the save handed to AudioCacheSaver and not yet answered; saver results naming any
	 * other file are ignored, and it is null until onCreate sets it to empty.
	 */
	private String						saveFileName;
	/**
	 * Name of the load in flight; loadFile skips a repeat request for it, and loader CANCELLED,
	 * FILE_NOT_FOUND and ERROR results only count when they match it.
	 */
	private String						loadFileName;
	private NotificationManager			notificationManager;
	private NotificationCompat.Builder	notificationBuilder;
	// Time of last AudioCacheMap change
	private long						lastChangeTime;
	// Time of last save
	private long						lastSaveTime;
	/**
	 * Downloads handed to FileDownloader whose end result has not yet been handled; each handler
	 * that lowers it clamps it at zero.
	 */
	private int							activeDownloads		= 0;
	/**
	 * Keys being downloaded, held as null rather than an empty set, which is why every user checks
	 * for null; it blocks repeat enqueues and decides whether an end result lowers
	 * activeDownloads.
	 */
	private Set<String>					queuedUrls;

	/**
	 * Publishes a map under a filename in the process-wide registry, or removes the entry when
	 * cache is null; null or empty keys are ignored, and the ConcurrentHashMap is created on first
	 * use.
	 */
	public static void registerCache(String key, AudioCacheMap cache) {
		if (key == null || key.length() == 0)
			return;
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps != null)
			if (cache != null) {
				cacheMaps.put(key, cache);
			} else {
				cacheMaps.remove(key);
			}
	}

	/**
	 * Returns null for a null or empty name, for an unregistered name, and before anything was
	 * registered.
	 */
	public static AudioCacheMap findCache(String fileName) {
		if (fileName == null || fileName.length() == 0)
			return null;
		AudioCacheMap result = null;
		if (cacheMaps != null)
			result = cacheMaps.get(fileName);
		return result;
	}

	/**
	 * Runs when the download counter drops to zero and on destroy, so a batch of downloads leads
	 * to one save instead of a save per item.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			saveFile(currentFileName);
		}
	}

	/**
	 * The flag is written under notfound_ plus the filename, which is the key prefetchCache reads;
	 * apply writes it to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		SharedPreferences settings = context.getSharedPreferences("AudioCacheService",
		                                                          Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putBoolean("notfound_" + filename, true);
				edit.apply();
			}
		}
	}

	/**
	 * Registers the map under the filename so findCache returns it by name, records the pending
	 * save and starts AudioCacheSaver in the foreground. A second request for the name already
	 * being saved is dropped; a request for another name replaces saveFileName, so results for the
	 * earlier name are then ignored.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(saveFileName)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			AudioCacheService.registerCache(filename, cache);
			intent.putExtra("com.valvotia.wannaonefullalbum.extra.FILENAME", filename);
			saveFileName = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * When no map is registered under the name, an empty one is created, registered and filled by
	 * an asynchronous load, and the LOADED handler calls back here. With merge set to true, items
	 * from the previous map are merged into an already registered map.
	 */
	private void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap newCache = AudioCacheService.findCache(filename);
		if (newCache == null) {
			// On this branch the old map is dropped without merging, and the current map stays
			// empty until the load started below is answered.
			cache = new AudioCacheMap(mapListener);
			cache.statusListener = statusListener;
			AudioCacheService.registerCache(filename, cache);
			loadFile(filename);
		} else {
			newCache.eventListener = mapListener;
			newCache.statusListener = statusListener;
			// The identity check stops a map from merging into itself, which happens when the
			// registered map is already the one in use.
			if (merge && cache != null && newCache != cache) {
				newCache.merge(cache);
			}
			cache = newCache;
		}
		// Set last, after the map is in place, because the LOADED handler only accepts a load
		// whose name equals currentFileName.
		currentFileName = filename;
	}

	/**
	 * Both times are wall-clock milliseconds, so a change at 1000 with the last save at 900 gives
	 * true, and a save confirmed at 1200 gives false.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Attached to every map the service creates or adopts; turns its delete results into DELETED
	 * broadcasts, or into ERROR broadcasts whose message contains the path.
	 */
	private AudioCacheMap.CacheEventListener
										mapListener			= new AudioCacheMap.CacheEventListener() {
		@SuppressWarnings ( "synthetic-access" )
		@Override
		public final void onFileDeleted(String url, String path, boolean bSuccess) {
			if (bSuccess) {
				broadcastDeleted(url, path);
			} else {
				broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Declared after mapListener because field initializers run in source order; placed earlier,
	 * it would get a null listener. It is swapped by setCurrentFile and by the prefetch handler,
	 * and set to null in onDestroy.
	 */
	AudioCacheMap						cache				= new AudioCacheMap(mapListener);

	/**
	 * Every item state change passes through here, so this stamp is what makes hasChanged true and
	 * schedules the next save.
	 */
	private CacheListener				statusListener		= new CacheListener()
	{
		@Override
		public final void onStateChanged(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.valvotia.wannaonefullalbum.extra.STATUS", state.name());
			intent.putExtra("com.valvotia.wannaonefullalbum.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			// Notify other listeners
			if (externalListener != null) {
				externalListener.onStateChanged(key, state);
			}
		}
	};

	/**
	 * Handles AudioCacheSaver results for the pending save only; SAVED, CANCELLED and ERROR each
	 * clear saveFileName and then start any deferred load, so a queued load waits until the save
	 * is settled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		@SuppressWarnings ( "synthetic-access" )
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if ("com.valvotia.wannaonefullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String f = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FILENAME");
				if (f != null && f.equals(saveFileName)) {
					// Only a confirmed save moves lastSaveTime, so after CANCELLED or ERROR
					// hasChanged stays true and the next trigger tries again.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.valvotia.wannaonefullalbum.extra.FILENAME", f);
					broadcastManager.sendBroadcast(savedIntent);
					saveFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.valvotia.wannaonefullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String f = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FILENAME");
				if (f != null && f.equals(saveFileName)) {
					broadcastCancelled(f);
					saveFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.valvotia.wannaonefullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String f = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FILENAME");
				if (f != null && f.equals(saveFileName)) {
					broadcastError();
					saveFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results; intents carrying MERGE_AND_DELETE answer prefetchCache,
	 * and the rest answer loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		@SuppressWarnings ( "synthetic-access" )
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if ("com.valvotia.wannaonefullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String f = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FILENAME");
				if (f != null && f.length() > 0) {
					// Prefetch result: the prefetched map takes in the current map's items and
					// becomes the current map. The prefetched file is then deleted from app
					// storage, its name is flagged so later prefetches skip it, and its registry
					// entry is removed.
					if (intent.getBooleanExtra("com.valvotia.wannaonefullalbum.extra.MERGE_AND_DELETE", false)) {
						boolean markNotFound = false;
						// A prefetch that names the current file is ignored, and so is one whose
						// map is not in the registry; neither is flagged.
						if (f != null && f.length() > 0 && !f.equals(currentFileName)) {
							AudioCacheMap prefetchCache = AudioCacheService.findCache(f);
							if (prefetchCache != null) {
								if (prefetchCache != null) {
									prefetchCache.eventListener = mapListener;
									prefetchCache.statusListener = statusListener;
									if (prefetchCache != cache && cache != null)
										prefetchCache.merge(cache);
									cache = prefetchCache;
									// Makes findCache for the current filename return the merged
									// map instead of the map it replaced.
									AudioCacheService.registerCache(currentFileName, cache);
								}
								File file = getFileStreamPath(f);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// The delete runs asynchronously with a callback that ignores
									// the outcome, so the name is flagged and reported loaded even
									// if the file stays.
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
									{
										@Override
										@SuppressWarnings ( "unused" )
										public final void onDeleted(boolean bSuccess) {}
									});
									deleter.execute(path);
								}
								markNotFound = true;
							}
						}
						if (markNotFound) {
							markNotFound(AudioCacheService.this, f);
							AudioCacheService.registerCache(f, null);
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(f);
						}
					} else if (f.equals(currentFileName)) {
						setCurrentFile(f, true);
						if (f.equals(nextFileName))
							nextFileName = "";
						// Stamped as a change so the loaded and merged state is written by the
						// next saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(f);
						loadFileName = "";
					}
				}
			} else if ("com.valvotia.wannaonefullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String f = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FILENAME");
				if (f != null && f.equals(loadFileName)) {
					broadcastCancelled(f);
					loadFileName = "";
				}
			} else if ("com.valvotia.wannaonefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String f = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FILENAME");
				if (intent.getBooleanExtra("com.valvotia.wannaonefullalbum.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, f);
				} else if (f != null && f.equals(loadFileName)) {
					broadcastError();
					loadFileName = "";
				}
			} else if ("com.valvotia.wannaonefullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String f = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FILENAME");
				if (intent.getBooleanExtra("com.valvotia.wannaonefullalbum.extra.MERGE_AND_DELETE", false)) {
				} else if (f != null && f.equals(loadFileName)) {
					broadcastError();
					loadFileName = "";
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A broadcast is handled when its AUDIO_CACHE_FILENAME
	 * equals the current file or when the current map holds its key, so a download started under
	 * an earlier file is still tracked if the key is in the present map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		@SuppressWarnings ( "synthetic-access" )
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			String action = intent.getAction();
			String audioFileName = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.AUDIO_CACHE_FILENAME");
			// True when the download was requested while this same file was current; such
			// downloads count toward activeDownloads when they end.
			boolean validFilename = false;
			if (audioFileName != null && audioFileName.equals(currentFileName))
				validFilename = true;
			if ("com.valvotia.wannaonefullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// If file is part of current file or the cache file
					if (validFilename || cache.contains(key)) {
						String path = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.TO_PATH");
						cache.setState(key, CacheItem.CacheState.DOWNLOADING);
						// Marked queued again so that a download first seen through this broadcast
						// still matches isQueued when it ends.
						markQueued(key);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction(BROADCAST_DOWNLOADING);
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", key);
						downloadingIntent.putExtra("com.valvotia.wannaonefullalbum.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.valvotia.wannaonefullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// If file is part of current file or the cache file
					if (validFilename || cache.contains(key)) {
						boolean counted = false;
						String path = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.TO_PATH");
						cache.setDownloaded(key, true);
						cache.setState(key, CacheItem.CacheState.DOWNLOADED);
						// Fires the caller's PendingIntent once the file is on disk; if that
						// PendingIntent was cancelled, the exception is swallowed and nothing
						// plays.
						if (intent.getBooleanExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", false)) {
							PendingIntent pending = intent
									.getParcelableExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY_INTENT");
							if (pending != null) {
								try {
									pending.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// The queued check has to run before the key is removed from queuedUrls
						// below; after the removal, isQueued would be false and the completion
						// would not be counted.
						if (validFilename) {
							counted = true;
						} else if (isQueued(key)) {
							counted = true;
						}
						if (queuedUrls != null) {
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}
						broadcastDownloaded(key, path);
						// Example: with activeDownloads at 1, it goes to 0, the map is saved if
						// changed, and the notification is removed; if it was already 0, it
						// becomes -1 and is clamped back to 0.
						if (counted) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download started under another cache file updates that file's map through
					// AudioCacheUpdater, which gets the original extras plus the filename, key and
					// path. Its reply lowers the counter only if the key is still queued.
					if (!validFilename) {
						String path = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.TO_PATH");
						if (audioFileName != null && !audioFileName.isEmpty() && key != null
						        && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent cacheIntent = new Intent(
							        "com.valvotia.wannaonefullalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							        getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								cacheIntent.putExtras(intent.getExtras());
							cacheIntent.putExtra("com.valvotia.wannaonefullalbum.extra.AUDIO_CACHE_FILENAME", audioFileName);
							cacheIntent.putExtra("com.valvotia.wannaonefullalbum.extra.KEY", key);
							cacheIntent.putExtra("com.valvotia.wannaonefullalbum.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
						}
					}
				}
			} else if ("com.valvotia.wannaonefullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (validFilename || cache.contains(key)) {
						long progress, maximum;
						progress = intent.getLongExtra("com.valvotia.wannaonefullalbum.extra.PROGRESS_BYTES", 0);
						maximum = intent.getLongExtra("com.valvotia.wannaonefullalbum.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.TO_PATH");
						String title = path != null ? getFileName(path) : "";
						Notification notification = getNotificationBuilder()
						        .setContentText(title)
						        .setProgress((int) maximum, (int) progress, false)
						        .build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.valvotia.wannaonefullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (validFilename || cache.contains(key)) {
						cache.setState(key, CacheItem.CacheState.CANCELLED);
						boolean counted = false;
						if (validFilename) {
							counted = true;
						} else if (isQueued(key)) {
							counted = true;
						}
						if (counted) {
							if (queuedUrls != null) {
								queuedUrls.remove(key);
								if (queuedUrls.isEmpty())
									queuedUrls = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.valvotia.wannaonefullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// A non-empty error message is rebroadcast with the key; otherwise a generic
					// error with an empty FILE extra is sent.
					if (validFilename || cache.contains(key)) {
						boolean counted = false;
						cache.setState(key, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.valvotia.wannaonefullalbum.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.valvotia.wannaonefullalbum.extra.FILE", key);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (validFilename) {
							counted = true;
						} else if (isQueued(key)) {
							counted = true;
						}
						if (counted) {
							if (queuedUrls != null) {
								queuedUrls.remove(key);
								if (queuedUrls.isEmpty())
									queuedUrls = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads that finished under a different cache file.
	 * SAVED rebroadcasts the download and fires autoplay either way, and only keys still in
	 * queuedUrls lower the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		@SuppressWarnings ( "synthetic-access" )
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if ("com.valvotia.wannaonefullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.PATH");
					if (intent.getBooleanExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", false)) {
						PendingIntent pending = intent.getParcelableExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY_INTENT");
						if (pending != null) {
							try {
								pending.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isQueued(key)) {
						if (queuedUrls != null) {
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}
						broadcastDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.valvotia.wannaonefullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						if (queuedUrls != null) {
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.valvotia.wannaonefullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						if (queuedUrls != null) {
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Built once and reused, so only the text and progress change between builds, while the title,
	 * icon and ongoing flag persist; the channel id is the one onCreate creates.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
			        "audio_cache")
			        .setContentTitle(getString(R.string.status_downloading))
			        .setCategory(Notification.CATEGORY_SERVICE)
			        .setSmallIcon(android.R.drawable.stat_sys_download)
			        .setTicker("")
			        .setOnlyAlertOnce(true)
			        .setOngoing(true)
			        .setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saves the live map under the given name even when it is not the current file; a SAVE_CACHE
	 * for b while a is current registers the current map under b.
	 */
	private void saveFile(String filename) {
		startSaving(filename, cache);
	}

	/**
	 * Starts AudioCacheLoader unless the same load is already in flight; the result is applied
	 * only if the name is still current when LOADED arrives, and starting it satisfies a pending
	 * nextFileName of that name.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.valvotia.wannaonefullalbum.extra.FILENAME", filename);
			loadFileName = filename;
			startService(intent);
			if (filename.equals(nextFileName))
				nextFileName = "";
		}
	}

	/**
	 * Creates the set on first use, keeping to the rule that queuedUrls is null when no key is
	 * queued.
	 */
	private void markQueued(String key) {
		if (queuedUrls == null)
			queuedUrls = new ArraySet<>();
		queuedUrls.add(key);
	}

	// Returns the part of the path after the last '/' (or '\' when there is no '/')
	private static String getFileName(String path) {
		if (path == null)
			return "";
		int index = path.lastIndexOf('/');
		if (index < 0)
			index = path.lastIndexOf('\\');
		// Example: C:\music\a.mp3 has no slash, so the backslash split gives a.mp3, and a name
		// with no separator comes back unchanged.
		if (index >= 0)
			path = path.substring(index + 1);
		return path;
	}

	/**
	 * Used for failures not tied to an item: no message, and an empty FILE extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvotia.wannaonefullalbum.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvotia.wannaonefullalbum.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvotia.wannaonefullalbum.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", key);
		intent.putExtra("com.valvotia.wannaonefullalbum.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", key);
		intent.putExtra("com.valvotia.wannaonefullalbum.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastFileError(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvotia.wannaonefullalbum.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.valvotia.wannaonefullalbum.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Selecting the current file does nothing. If another file is current, its map is registered
	 * and saved first, so selecting it again finds those items through findCache; the new file
	 * then becomes current without a merge. If no file was current yet, items collected before the
	 * first selection are merged into the new file's map.
	 */
	@SuppressWarnings ( { "unused", "synthetic-access" } )
	@Override
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null)
				if (filename.equals(currentFileName)) {
					return;
				} else if (currentFileName != null && currentFileName.length() > 0) {
					AudioCacheService.registerCache(currentFileName, cache);
					saveFile(currentFileName);
				} else {
					setCurrentFile(filename, true);
					return;
				}
			setCurrentFile(filename, false);
		}
	}

	@SuppressWarnings ( "unused" )
	@Override
	public final void prefetchCache(String filename) {
		if (filename.length() > 0) {
			boolean ignore = false;
			// See if the file was not found in the past
			if (filename.length() > 0) {
				SharedPreferences settings = getSharedPreferences(
				        "AudioCacheService", Context.MODE_PRIVATE);
				if (settings != null)
					ignore = settings.getBoolean("notfound_" + filename,
					                             false);
			}
			if (!ignore && !filename.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.valvotia.wannaonefullalbum.extra.FILENAME", filename);
				intent.putExtra("com.valvotia.wannaonefullalbum.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean download(String url) {
		return enqueueDownload(url, false, false, null);
	}

	@Override
	public final boolean deleteCache(final String key) {
		boolean ret = false;
		if (cache != null && key != null && key.length() > 0) {
			if (cache.isDownloaded(key)) {
				ret = true;
				final String path = cache.getPath(key);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
						{
							@Override
							@SuppressWarnings ( "synthetic-access" )
							public final void onDeleted(boolean success) {
								if (success) {
									cache.setDownloaded(key, false);
									cache.setState(key, CacheItem.CacheState.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastFileError(key, getString(R.string.unable_to_delete_file,
									                                  path));
								}
							}
						});
						deleter.execute(path);
					} else {
						cache.setDownloaded(key, false);
						cache.setState(key, CacheItem.CacheState.READY);
					}
				}
			}
		}
		return ret;
	}

	@Override
	public final void setItemFlag(String key, boolean value) {
		if (cache != null)
			cache.setDownloaded(key, value);
	}

	@Override
	public final void setItemState(String key, CacheItem.CacheState state) {
		if (cache != null)
			cache.setState(key, state);
	}

	@Override
	public final void setItemProgress(String key, int progress) {
		if (cache != null)
			cache.setProgress(key, progress);
	}

	/**
	 * Falls back to CacheItem.empty() when there is no map, as after onDestroy.
	 */
	@Override
	public final CacheItem getCacheItem(String key) {
		if (cache != null)
			return cache.getItem(key);
		return CacheItem.empty();
	}

	@Override
	public final boolean isInCache(String key) {
		boolean ret = false;
		if (cache != null)
			ret = cache.contains(key);
		return ret;
	}

	@Override
	public final boolean isCached(String key) {
		boolean ret = false;
		if (cache != null)
			ret = cache.isDownloaded(key);
		return ret;
	}

	@Override
	public final String getCachePath(String key) {
		String ret = "";
		if (cache != null)
			ret = cache.getPath(key);
		return ret;
	}

	final boolean isQueued(String key) {
		return queuedUrls != null && key != null && queuedUrls.contains(key);
	}

	/**
	 * Returns true when the key is already queued, when a download is started, or when the file is
	 * already cached. It returns false for a null or empty key, for no map, and when there is no
	 * network connection; the no-network case changes no state.
	 */
	public final boolean enqueueDownload(String key, boolean overwrite, boolean external,
	                                PendingIntent autoplayIntent) {
		boolean ret = false;
		// Don't waste time if currently downloading
		if (isQueued(key)) {
			return true;
		}
		if (cache != null && key != null && key.length() > 0)
			if (overwrite || !cache.isDownloaded(key) || !new File(cache.getPath(key)).exists()) {
				if (NetworkUtils.isConnected()) {
					// Every download handed to the downloader raises the counter and starts the
					// foreground notification. Only the DOWNLOADED, CANCELLED and ERROR handlers for
					// queued or current-file keys lower it again. For example, two enqueues give 2,
					// one DOWNLOADED gives 1 and the service stays in the foreground, and the second
					// gives 0, which saves and stops.
					Notification notification = getNotificationBuilder()
					        .setContentText("")
					        .build();
					++activeDownloads;
					startForeground(R.id.audio_download_notification, notification);
					ret = true;
					cache.setState(key, CacheItem.CacheState.QUEUED);
					new File(cache.getDirectory()).mkdirs();
					String path = cache.createPath(key);
					cache.setPath(key, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", key);
					intent.putExtra("com.valvotia.wannaonefullalbum.extra.TO_PATH", cache.getPath(key));
					intent.putExtra("com.valvotia.wannaonefullalbum.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", external);
					// The receiver compares this value, sent back as AUDIO_CACHE_FILENAME, with
					// currentFileName to tell current-file downloads from ones started under
					// another file.
					intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.valvotia.wannaonefullalbum.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
					intent.putExtra("com.valvotia.wannaonefullalbum.extra.OVERWRITE", false);
					ArrayList<String> unacceptableTypes = new ArrayList<>();
					unacceptableTypes.add("text/html");
					intent.putStringArrayListExtra("com.valvotia.wannaonefullalbum.extra.UNACCEPTABLE_MIME_TYPES",
					                               unacceptableTypes);
					startService(intent);
					// Marking the key queued lets a repeat enqueue return at the top, and lets the
					// end handlers count its result.
					markQueued(key);
				}
			} else {
				// Already cached: the existing path is reported with ALREADY_IN_CACHE instead of
				// downloading again.
				ret = true;
				cache.setState(key, CacheItem.CacheState.READY);
				String path = cache.getPath(key);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", key);
				intent.putExtra("com.valvotia.wannaonefullalbum.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(intent);
			}
		return ret;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request; the counter is lowered later, when
	 * FileDownloader answers with CANCELLED.
	 */
	public final void cancelDownload(String key) {
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.CacheState state = cache.getState(key);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.valvotia.wannaonefullalbum.FileDownloader.action.CANCEL", null,
				        getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI", key);
				intent.putExtra("com.valvotia.wannaonefullalbum.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.valvotia.wannaonefullalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all had
		// unbound.
		return true;
	}

	@SuppressWarnings ( "synthetic-access" )
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager comes first because the receivers and listeners rely on it; from
		// Android O on, the foreground notification needs the low-importance channel created here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
			        "audio_cache",
			        getString(R.string.audio_manager_notification_channel),
			        NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Guarantees a real map with the status listener attached, replacing AudioCacheMap.EMPTY
		// so changes are not made on the shared empty instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(mapListener);
		cache.statusListener = statusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valvotia.wannaonefullalbum.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valvotia.wannaonefullalbum.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.valvotia.wannaonefullalbum.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.valvotia.wannaonefullalbum.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valvotia.wannaonefullalbum.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valvotia.wannaonefullalbum.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.valvotia.wannaonefullalbum.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.valvotia.wannaonefullalbum.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				saveFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valvotia.wannaonefullalbum.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.valvotia.wannaonefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.valvotia.wannaonefullalbum.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.valvotia.wannaonefullalbum.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valvotia.wannaonefullalbum.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.valvotia.wannaonefullalbum.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.valvotia.wannaonefullalbum.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM only start the service. START_NOT_STICKY means the system does not
		// recreate the service after killing it unless new start intents are pending.
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			final String filename = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FILENAME");
			boolean saveIfChanged = intent.getBooleanExtra("com.valvotia.wannaonefullalbum.extra.ONLY_IF_CHANGED", false);
			// SAVE_CACHE with no filename saves the current file, and ONLY_IF_CHANGED limits the
			// save to when hasChanged is true. With neither a filename nor a current file, the
			// empty name reaches startSaving, which ignores it.
			if ((filename == null || filename.length() == 0) && currentFileName != null &&
			        currentFileName.length() > 0) {
				if (!saveIfChanged || hasChanged())
					saveFile(currentFileName);
			} else {
				if (!saveIfChanged || hasChanged())
					saveFile(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			final String filename = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FILENAME");
			// LOAD_CACHE with no filename reloads the current file; otherwise the named file is
			// loaded and applied only if it is current when the load ends.
			if ((filename == null || filename.length() == 0) && currentFileName != null &&
			        currentFileName.length() > 0)
				loadFile(currentFileName);
			else
				loadFile(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String url = intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI");
			enqueueDownload(url, intent.getBooleanExtra("com.valvotia.wannaonefullalbum.extra.OVERWRITE", false),
			                intent.getBooleanExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY", false),
			                intent.getParcelableExtra("com.valvotia.wannaonefullalbum.extra.AUTOPLAY_INTENT")
			               );
		} else if (action.equals(ACTION_DELETE)) {
			deleteCache(intent.getStringExtra("com.valvotia.wannaonefullalbum.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@SuppressWarnings ( "synthetic-access" )
	@Override
	public void onDestroy() {
		// The receivers are removed before the final save, so a save started here gets no
		// confirmation in this instance and lastSaveTime stays unchanged.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// Detaching the listeners stops a map that stays in the static registry from calling into
		// this destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.eventListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Local broadcast actions sent by this service; each one carries CATEGORY_DEFAULT, so a
	 * receiving filter must list that category to match.
	 */
	public static final String BROADCAST_SAVED				= "com.valvotia.wannaonefullalbum.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_DELETED			= "com.valvotia.wannaonefullalbum.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED			= "com.valvotia.wannaonefullalbum.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR				= "com.valvotia.wannaonefullalbum.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_LOADED				= "com.valvotia.wannaonefullalbum.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DOWNLOADED			= "com.valvotia.wannaonefullalbum.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING		= "com.valvotia.wannaonefullalbum.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ALREADY_IN_CACHE	= "com.valvotia.wannaonefullalbum.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE		= "com.valvotia.wannaonefullalbum.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Start-command actions that onStartCommand handles.
	 */
	public static final String	ACTION_SAVE_CACHE		= "com.valvotia.wannaonefullalbum.AudioCache.action.SAVE_CACHE";
	public static final String	ACTION_LOAD_CACHE		= "com.valvotia.wannaonefullalbum.AudioCache.action.LOAD_CACHE";
	public static final String	ACTION_SET_ITEM			= "com.valvotia.wannaonefullalbum.AudioCache.action.SET_ITEM";
	public static final String	ACTION_DOWNLOAD			= "com.valvotia.wannaonefullalbum.AudioCache.action.DOWNLOAD";
	public static final String	ACTION_START			= "com.valvotia.wannaonefullalbum.AudioCache.action.START";
	public static final String	ACTION_DELETE			= "com.valvotia.wannaonefullalbum.AudioCache.action.DELETE";
}
