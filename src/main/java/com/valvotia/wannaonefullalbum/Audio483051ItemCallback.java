package com.valvotia.wannaonefullalbum;

/**
 * Binds one item to its owner for metadata and HTML-error callbacks.
 */
final class Audio483051ItemCallback implements Callbacks.ItemCallback {

  final Audio483051 owner;
  final AudioItem item;

  Audio483051ItemCallback(Audio483051 audio483051, AudioItem audioItem) {
    this.owner = audio483051;
    this.item = audioItem;
  }

  @Override
  public final void onMetadata(ListenerStats shoutcastMetadata) {
    this.owner.showTrackInfo(this.item, shoutcastMetadata);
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
  public final void onHtmlError(String string, int n) {
    // Only codes -3 and -1 (an empty or unparseable stats page) keep the stream's address, so the
    // next lookup for it skips the network; other codes are ignored.
    switch (n) {
      case -3: 
      case -1: {
        this.owner.lastBadHtml = string;
        break;
      }
    }
  }
}
