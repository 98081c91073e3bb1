package com.valvotia.wannaonefullalbum;

final class ItemMetadataCallback implements Callbacks.ItemCallback
{
    final Audio483495 owner;
    final AudioItem item;

    ItemMetadataCallback(Audio483495 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(ListenerStats stats) {
        owner.showTrackInfo(this.item, stats);
    }

    /**
     * Only causes -3 and -1 record the id in lastBadHtml. All other failure codes are ignored.
     */
    @Override
    public final void onHtmlError(String id, int cause) {
        if (cause == -3
                || cause == -1) {
            owner.lastBadHtml = id;
        }
    }
};
