/*
 * Routes the results of one item's metadata lookup back to its Audio483048 screen: received
 * listener stats go to showTrackInfo together with the item, and some failed page fetches leave
 * their address in lastBadHtml.
 */
package com.valvotia.wannaonefullalbum;

final class Audio483048ItemCallback implements Callbacks.ItemCallback {

  final Audio483048 owner;
  final AudioItem item;

  Audio483048ItemCallback(Audio483048 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(ListenerStats stats) {
    this.owner.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onHtmlError(String url, int code) {
    // Only an empty or unparseable page keeps the address; other codes are ignored.
    switch (code) {
      case HtmlFetchTask.CODE_EMPTY: 
      case HtmlFetchTask.CODE_UNPARSEABLE: {
        this.owner.lastBadHtml = url;
        break;
      }
    }
  }
}
