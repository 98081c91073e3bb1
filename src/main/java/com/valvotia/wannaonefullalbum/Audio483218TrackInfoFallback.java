/*
 * Dismisses dialog 3 and opens dialog 2 showing only the item's title and description, with
 * artist, album, year and shoutcast fields blank.
 */
package com.valvotia.wannaonefullalbum;

final class Audio483218TrackInfoFallback implements Runnable {
	final Audio483218 audio;
	private final AudioItem item;

	Audio483218TrackInfoFallback(Audio483218 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoDialog();
		// Called before the fields are filled, whereas the callback fills them first.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
    }
}
