package com.valvotia.wannaonefullalbum;

/**
 * Fetch callback for one item. It forwards stats together with the item it was created for.
 */
final class Audio483045$16
  implements Callbacks.ItemCallback
{
  final Audio483045 this$0;
  final AudioItem val$item;

  Audio483045$16(Audio483045 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onMetadata(ListenerStats stats)
  {
    this.this$0.showTrackInfo(this.val$item, stats);
  }

  @Override
  public final void onHtmlError(String html, int code)
  {
    // Only the codes -3 and -1 keep the page
    if ((code != -3) && (code != -1))
    {
      return;
    }
    // Overwrites any page kept earlier, so only the latest one is held.
    this.this$0.lastBadHtml = html;
  }
}
