package com.valvotia.wannaonefullalbum;

final class Audio483045$17
  implements TrackInfoCallback
{
  final Audio483045 this$0;
  final AudioItem val$item;

  Audio483045$17(Audio483045 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio483045.clearTrackInfoDialog(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio483045.updateTrackInfoFields(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio483045.prepareTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
