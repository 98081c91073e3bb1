package com.valvotia.wannaonefullalbum;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads the tags of an asset file (ID3v2 at its start, else ID3v1 at its end) and reports
 * onTrackInfo(item, info); info is null when the file cannot be read, empty when it has no tags.
 * The descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private TrackInfo info;

	public AssetInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		try {
			FileInputStream in = new FileInputStream(afd.getFileDescriptor());
			FileChannel channel = in.getChannel();
			long start = afd.getStartOffset();
			long length = afd.getLength() != AssetFileDescriptor.UNKNOWN_LENGTH ? afd.getLength() : channel.size() - start;
			channel.position(start);
			info = length >= 10 ? TrackInfo.fromId3v2(in) : null;
			if (info == null && length >= 128) {
				ByteBuffer tail = ByteBuffer.allocate(128);
				channel.read(tail, start + length - 128);
				info = TrackInfo.fromId3v1(tail.array());
			}
			if (info == null) {
				info = new TrackInfo();
			}
		} catch (IOException | RuntimeException e) {
			info = null;
		} finally {
			try {
				afd.close();
			} catch (IOException e) {
				// already read
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		if (callback != null) {
			callback.onTrackInfo(TrackInfoTask.describe(null, AudioItem.Source.ASSET, info), info);
		}
	}
}
