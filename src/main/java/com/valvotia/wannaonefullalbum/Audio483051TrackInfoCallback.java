/*
 * Fills the owner's track info fields from one lookup result and opens dialog 2, after dismissing
 * dialog 3 and clearing the previous dialog contents. Title and description come from the item;
 * artist, album and year come from the result.
 */
package com.valvotia.wannaonefullalbum;

final class Audio483051TrackInfoCallback implements TrackInfoCallback {

  final Audio483051 owner;
  final AudioItem item;

  Audio483051TrackInfoCallback(Audio483051 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    Audio483051.clearTrackInfoDialog(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // updateTrackInfoFields runs only after every track info field has been assigned, and
    // prepareTrackInfoDialog after that.
    Audio483051.updateTrackInfoFields(this.owner);
    this.owner.showingTrackInfo = true;
    Audio483051.prepareTrackInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
