package com.valvotia.wannaonefullalbum;

/**
 * Binds one item to its owner for metadata and HTML-error callbacks.
 */
final class Audio483051ItemCallback implements Callbacks.ItemCallback {

  final Audio483051 owner;
  final AudioItem item;

  Audio483051ItemCallback(Audio483051 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(ListenerStats stats) {
    this.owner.showTrackInfo(this.item, stats);
  }

  /**
   * The stats could not be had: the lookup ends, dialog 3 closes and the error toast shows.
   */
  @Override
  public final void handleError(Exception e) {
    this.owner.pendingTask = null;
    this.owner.pendingTrackItem = null;
    new Audio483051TrackInfoErrorRunnable(this.owner).run();
  }

  @Override
  public final void onHtmlError(String url, int code) {
    // Only an empty or unparseable stats page keeps the stream's address, so the
    // next lookup for it skips the network; other codes are ignored.
    switch (code) {
      case HtmlFetchTask.CODE_EMPTY: 
      case HtmlFetchTask.CODE_UNPARSEABLE: {
        this.owner.lastBadHtml = url;
        break;
      }
    }
  }
}
