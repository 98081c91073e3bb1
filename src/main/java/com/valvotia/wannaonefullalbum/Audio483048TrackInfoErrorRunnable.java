package com.valvotia.wannaonefullalbum;

import android.widget.Toast;

final class Audio483048TrackInfoErrorRunnable implements Runnable {

  final Audio483048 owner;

  Audio483048TrackInfoErrorRunnable(Audio483048 audio483048) {
    this.owner = audio483048;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed before the message.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
