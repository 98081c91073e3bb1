/*
 * Takes the result of a track-info read for one item and turns it into the track info dialog on
 * the owning screen: it closes the progress dialog, fills the owner's trackInfo fields and shows
 * the dialog. A null result still opens the dialog, with artist, album and year left empty.
 */
package com.valvotia.wannaonefullalbum;

final class Audio483045TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio483045 owner;
  final AudioItem item;

  Audio483045TrackInfoCallback(Audio483045 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(Audio483045.DIALOG_GETTING_TRACK_INFO);
    Audio483045.clearTrackInfoDialog(this.owner);
    // Title and description always come from the item, never from the read tags.
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio483045.updateTrackInfoFields(this.owner);
    this.owner.showingTrackInfo = true;
    Audio483045.prepareTrackInfoDialog(this.owner);
    this.owner.showDialog(Audio483045.DIALOG_TRACK_INFO);
  }
}
