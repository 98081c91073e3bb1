package com.valvotia.wannaonefullalbum;

import android.widget.Toast;

final class Audio483051TrackInfoErrorRunnable implements Runnable {

  final Audio483051 owner;

  Audio483051TrackInfoErrorRunnable(Audio483051 audio483051) {
    this.owner = audio483051;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed before the message.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
