/*
 * Passes one item's stats-page results to its Audio483045 screen: stats go to showTrackInfo with
 * that item, and the address of an empty or unparseable page is kept in lastBadHtml.
 */
package com.valvotia.wannaonefullalbum;

final class Audio483045ItemCallback
  implements Callbacks.ItemCallback
{
  final Audio483045 owner;
  final AudioItem item;

  Audio483045ItemCallback(Audio483045 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(ListenerStats stats)
  {
    this.owner.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onHtmlError(String url, int code)
  {
    // A failed fetch, or any other code, leaves lastBadHtml unchanged.
    if ((code != HtmlFetchTask.CODE_EMPTY) && (code != HtmlFetchTask.CODE_UNPARSEABLE))
    {
      return;
    }
    // Overwrites any address kept earlier, so only the latest one is held.
    this.owner.lastBadHtml = url;
  }
}
