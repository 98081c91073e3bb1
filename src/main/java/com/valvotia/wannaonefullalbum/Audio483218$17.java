package com.valvotia.wannaonefullalbum;

final class Audio483218$17 implements TrackInfoCallback {
	private final AudioItem item;
	final Audio483218 audio;

	Audio483218$17(Audio483218 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.hideTrackInfoProgress();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog. Artist, album and genre become empty, while title
		// and path always come from the item.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoGenre = info.genre;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoPath = item.path;
		audio.updateTrackInfoViews();
		audio.trackInfoLoaded = true;
		audio.stopTrackInfoRequest();
		audio.showDialog(2);
    }
}
