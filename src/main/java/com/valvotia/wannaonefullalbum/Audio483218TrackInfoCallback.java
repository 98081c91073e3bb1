package com.valvotia.wannaonefullalbum;

final class Audio483218TrackInfoCallback implements TrackInfoCallback {
	private final AudioItem item;
	final Audio483218 audio;

	Audio483218TrackInfoCallback(Audio483218 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog. Artist, album and year become empty, while title
		// and description always come from the item.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
    }
}
