/*
 * Runs on the owner activity when track info cannot be fetched: it closes the progress dialog and
 * shows the error in a long toast.
 */
package com.valvotia.wannaonefullalbum;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio483495 owner;

    TrackInfoErrorRunnable(Audio483495 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 shows loading progress.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
