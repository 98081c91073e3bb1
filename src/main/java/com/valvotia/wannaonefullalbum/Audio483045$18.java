package com.valvotia.wannaonefullalbum;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are set
 * to empty strings.
 */
final class Audio483045$18
  implements Runnable
{
  final Audio483045 this$0;
  final AudioItem val$item;

  Audio483045$18(Audio483045 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio483045.clearTrackInfoDialog(this.this$0);
    Audio483045.prepareTrackInfoDialog(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio483045.updateTrackInfoFields(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
