/*
 * Opens dialog 2 for one item without any lookup result: title and description come from the item,
 * and every other track info field is blank.
 */
package com.valvotia.wannaonefullalbum;

final class Audio483051TrackInfoFallback implements Runnable {

  final Audio483051 owner;
  final AudioItem item;

  Audio483051TrackInfoFallback(Audio483051 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio483051.clearTrackInfoDialog(this.owner);
    // Unlike the track info callback, prepareTrackInfoDialog runs here before the fields are
    // assigned, and updateTrackInfoFields runs after them.
    Audio483051.prepareTrackInfoDialog(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio483051.updateTrackInfoFields(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
