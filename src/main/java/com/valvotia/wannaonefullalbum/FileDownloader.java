/*
 * An IntentService that downloads one URI per queued intent to a file on its worker thread and
 * reports the outcome as local broadcasts: DOWNLOADING when a transfer starts, PROGRESS while
 * DownloadUtils reads, then DOWNLOADED or ERROR, and CANCELLED when a matching cancel arrives.
 * Each broadcast copies the extras of the intent it answers and adds its own, so receivers can
 * match replies to requests. Cancel intents are acted on in onStartCommand on the main thread
 * while a download may be running. The volatile cancelled, sourceUrl and timestamp fields and the
 * current ProgressListener's flag are the state those two threads share. onCreate must set the
 * broadcaster before any send.
 */
package com.valvotia.wannaonefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper class to download a file in a background service with progress updates sent via broadcast receivers.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	// Used to send messages to broadcast receivers.
	LocalBroadcastManager			broadcaster;	// Broadcasts messages to all listeners
	/**
	 * Written on the main thread by a cancel or onDestroy and read on the worker after
	 * downloadFile returns, hence volatile.
	 */
	private volatile boolean        cancelled;		// Set to true if cancellation requested.
	/**
	 * Listener of the current transfer, kept in a field so onStartCommand and onDestroy can flag
	 * the running DownloadUtils call.
	 */
	ProgressListener                listener;
	/**
	 * URI of the request being handled; a cancel must name this URI to match.
	 */
	private volatile String         sourceUrl;
	/**
	 * Timestamp of the request being handled, 0 when the intent had none.
	 */
	private volatile long           timestamp;


	// INTENT INPUTS
	public static final String ACTION_CANCEL = "com.valvotia.wannaonefullalbum.FileDownloader.action.CANCEL";
	
	public static final String EXTRA_ACCEPT_HEADER = "com.valvotia.wannaonefullalbum.extra.ACCEPT_HEADER";
	public static final String EXTRA_FROM_URI = "com.valvotia.wannaonefullalbum.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.valvotia.wannaonefullalbum.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "com.valvotia.wannaonefullalbum.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.valvotia.wannaonefullalbum.extra.TO_PATH";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
			"com.valvotia.wannaonefullalbum.extra.UNACCEPTABLE_MIME_TYPES";
	
	// BROADCASTER ACTIONS AND OUTPUT
	public static final String BROADCAST_CANCELLED = "com.valvotia.wannaonefullalbum.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.valvotia.wannaonefullalbum.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.valvotia.wannaonefullalbum.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.valvotia.wannaonefullalbum.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "com.valvotia.wannaonefullalbum.FileDownloader.broadcast.PROGRESS";
	
	public static final String EXTRA_ERROR_MESSAGE = "com.valvotia.wannaonefullalbum.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.valvotia.wannaonefullalbum.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.valvotia.wannaonefullalbum.extra.TOTAL_BYTES";

	/**
	 * Returns the target file, or null when fromUri or toPath is null or an IOException occurs
	 * (after sending ERROR). An unknown filename throws IllegalArgumentException instead of
	 * returning.
	 */
	private File downloadFile(final String fromUri, String toPath, String acceptHeader,
			final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent parentIntent) {
		File tofile = null;

		if ((fromUri != null) && (toPath != null)) {
			tofile = new File(toPath);
			if (tofile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);

				if (filename == null) {
					throw new IllegalArgumentException(
							getString(R.string.unable_to_determine_filename));
				}
				tofile = new File(tofile, filename);
			}

			// If the file already exists and overwriting is not requested then exit now with the file
			if (!overwrite && tofile.exists()) {
				// No DOWNLOADING or PROGRESS goes out in this case, yet onHandleIntent still
				// reports DOWNLOADED for the existing file.
				return tofile;
			}

			// Wifi Lock to keep on until download is complete.
			WifiManager.WifiLock wifiLock = null;
			try {
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally frees the lock.
					wifiLock.setReferenceCounted(false);
					try {
						// If acquire throws UnsupportedOperationException the download still
						// proceeds, only without the lock.
						wifiLock.acquire();
					} catch (UnsupportedOperationException x) {
						x.printStackTrace();
					}
				}

				final String toPathUse = tofile.getAbsolutePath();

				// Notify anyone waiting that the download is starting.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_DOWNLOADING);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (parentIntent != null) {
					intent.putExtras(parentIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, toPathUse);
				broadcaster.sendBroadcast(intent);

				// A fresh listener per transfer holding a copy of the request intent, so every
				// PROGRESS carries the request's extras.
				listener = new ProgressListener(fromUri, new Intent(parentIntent));
				
				// Runs on the worker thread; a cancel reaches the transfer only through the
				// listener's onProgress return value.
				DownloadUtils.download(fromUri, tofile, acceptHeader, unacceptableMimeTypes, listener);

			} catch (IOException err) {
				err.printStackTrace();

				// Null makes onHandleIntent skip DOWNLOADED, so the caller sees ERROR alone.
				tofile = null;
				sendError(fromUri, err.getMessage(), parentIntent);
			} finally {
				// Release only a held lock, since acquire may have failed or the lock may be null.
				if ((wifiLock != null) && (wifiLock.isHeld())) {
					wifiLock.release();
					wifiLock = null;
				}
			}
		}
		return tofile;
	}
	/**
	 * Extras come from the intent passed in, which onStartCommand makes the cancel intent, while
	 * the URI reported is the running download's sourceUrl.
	 */
	private void sendCancelled(final String fromUri, final Intent parentIntent) {
        // Notify anyone waiting that the download was cancelled.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            intent.putExtras(parentIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(intent);
    }
	/**
	 * Used for missing parameters and for IOExceptions; the message may be null when the exception
	 * carries none.
	 */
	private void sendError(final String fromUri, final String message, final Intent parentIntent) {
        // Notify anyone waiting that the download failed.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            intent.putExtras(parentIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

	@Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this, so it has to be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // Flags both the service and the running listener, so a transfer still in progress stops
        // broadcasting PROGRESS as the service is destroyed.
        cancelled = true;
        if(listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel was handled in onStartCommand; it reaches here only to keep the start ids in order.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
	    // Kept in fields rather than locals so a cancel arriving on the main thread can compare
	    // against the download in progress.
	    sourceUrl = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        final String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
				FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Defaults to true, so an existing file is replaced unless the caller passes false.
		boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

		// Both extras are required; a null sourceUrl goes out as a null EXTRA_FROM_URI in the
		// ERROR broadcast.
		if ((sourceUrl == null) || (toPath == null)) {
			sendError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
		} else {
			File toFile = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
					intent);
			
			// A cancelled run never reports DOWNLOADED, even if a file came back; onStartCommand
			// already sent its CANCELLED.
			if (!cancelled && toFile != null) {
				// Send a message indicating that the download completed successfully.
				final String fromUri = sourceUrl;
				final String toPathUse = toFile.getAbsolutePath();
				Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_DOWNLOADED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					newIntent.putExtras(intent.getExtras());
				}
				newIntent.putExtra(EXTRA_FROM_URI, fromUri);
				newIntent.putExtra(EXTRA_TO_PATH, toPathUse);
				broadcaster.sendBroadcast(newIntent);
			}
		}
	}

	@Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) { 
            final String action = intent.getAction();
            if (action != null && action.equals(FileDownloader.ACTION_CANCEL)) {               
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A null EXTRA_FROM_URI cancels whatever is running and an empty one never
                // matches; otherwise the URI must equal sourceUrl and this timestamp check must
                // pass.
                boolean matches = true;
                // A cancel stamped older than the current request, e.g. 100 against a current 200,
                // does not match; a zero on either side counts as a match.
                if(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    matches = false;
                }
                
                // Check if requested download is currently in progress.
                if ((fromUri == null) ||
                        ((fromUri.length() > 0) && fromUri.equals(sourceUrl) && matches)) {
                    
                    // Tell the download to stop.
                    cancelled = true;
                    // With the flag set the listener's next onProgress sends nothing and returns
                    // true.
                    if(listener != null) {
                        listener.cancelled = true;
                    }
                    
                    // Send cancelled message.
                    sendCancelled(sourceUrl, intent);
                    
                    // Shutdown the service.
                    stopSelf();
                }
            }
        }
        
        // The superclass queues every intent for the worker, cancels included, and supplies the
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Listener for DownloadUtils.download() which generates broadcasts. This also detects if a download has been cancelled.
	 */
    private final class ProgressListener implements DownloadUtils.Listener {
        /**
         * Set from the main thread; once true, onProgress stops broadcasting.
         */
        volatile boolean cancelled;
        private Intent intent;
        /**
         * Stays 0 until setTotalBytes is called, which leaves getBufferSize at its floor.
         */
        private long totalBytes;
        private String url;
        ProgressListener(String fromUri, Intent newIntent) {
            url = fromUri;
            intent = newIntent;
        }
        @Override
        public final int getBufferSize() {
            // Five percent of the total with a 2 MiB floor: a 100,000,000-byte file gives
            // 5,000,000, while a 10,000,000-byte file gives 500,000, so 2,097,152 is used.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }
        @Override
        public final boolean onProgress(final long progress) {
            if (!cancelled) {
                sendProgress(url, progress, totalBytes, intent);
            }
            // Returning the flag lets the caller learn of a cancel at its next progress step.
            return cancelled;
        }
        @Override
        public final void setTotalBytes(long bytes) {
            // Stored for PROGRESS broadcasts and for buffer sizing.
            totalBytes = bytes;
        }
    }

    /**
     * EXTRA_TOTAL_BYTES carries whatever setTotalBytes last stored, 0 if it was never called.
     */
    private void sendProgress(final String fromUri, final long progressBytes,
            final long totalBytes, final Intent intent) {
        // Notify anyone waiting of the download progress.
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PROGRESS);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            newIntent.putExtras(intent.getExtras());
        }
        newIntent.putExtra(EXTRA_FROM_URI, fromUri);
        newIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        newIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(newIntent);
    }
}
