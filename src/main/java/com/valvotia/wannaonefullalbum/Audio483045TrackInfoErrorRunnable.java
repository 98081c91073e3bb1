package com.valvotia.wannaonefullalbum;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audio483045TrackInfoErrorRunnable
  implements Runnable
{
  final Audio483045 owner;

  Audio483045TrackInfoErrorRunnable(Audio483045 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio483045.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
