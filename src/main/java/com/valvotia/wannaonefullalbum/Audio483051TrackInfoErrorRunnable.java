/*
 * Dismisses dialog 3 on the owning screen, then shows a long toast with the
 * unable_to_get_track_info string; it holds only the owner.
 */
package com.valvotia.wannaonefullalbum;

import android.widget.Toast;

final class Audio483051TrackInfoErrorRunnable implements Runnable {

  final Audio483051 owner;

  Audio483051TrackInfoErrorRunnable(Audio483051 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Dialog 3 is dismissed before the message.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
