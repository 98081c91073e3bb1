/*
 * Shows the track info dialog using only the item's own title and description, with the artist,
 * album, year and Shoutcast fields blank, after closing the progress dialog.
 */
package com.valvotia.wannaonefullalbum;

final class TrackInfoFallbackRunnable implements Runnable
{
    final AudioItem item;
    final Audio483495 owner;

    TrackInfoFallbackRunnable(Audio483495 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 shows loading progress, dialog 2 shows the track info.
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        // The dialog is prepared before the fields are filled; TrackInfoLoadedCallback prepares it
        // only after updating them.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
