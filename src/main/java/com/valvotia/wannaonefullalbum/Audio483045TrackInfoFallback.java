/*
 * Shows the track info dialog filled only from the item itself. It closes the progress dialog,
 * then clears and prepares the info dialog. It sets the title and description, blanks artist,
 * album, year and stream text, and shows the dialog.
 */
package com.valvotia.wannaonefullalbum;

final class Audio483045TrackInfoFallback
  implements Runnable
{
  final Audio483045 owner;
  final AudioItem item;

  Audio483045TrackInfoFallback(Audio483045 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio483045.DIALOG_GETTING_TRACK_INFO);
    Audio483045.clearTrackInfoDialog(this.owner);
    Audio483045.prepareTrackInfoDialog(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // This runs only after all six fields are set, so it reads this item's values and none left
    // from an earlier track.
    Audio483045.updateTrackInfoFields(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio483045.DIALOG_TRACK_INFO);
  }
}
