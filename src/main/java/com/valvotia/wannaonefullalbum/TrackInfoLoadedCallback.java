/*
 * When a track lookup returns, fills the owner's track info fields and shows the info dialog. The
 * title and description always come from the item; artist, album and year come from the result.
 */
package com.valvotia.wannaonefullalbum;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audio483495 owner;

    TrackInfoLoadedCallback(Audio483495 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 shows loading progress, dialog 2 shows the track info.
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null result gives empty strings rather than nulls for artist, album and year, the same
        // as the fallback path.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        // The dialog is prepared after the fields are set and updateTrackInfoFields has run, and
        // just before dialog 2 is shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
