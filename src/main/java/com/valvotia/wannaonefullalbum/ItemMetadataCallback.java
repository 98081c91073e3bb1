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
     * Only an empty or unparseable page records the url in lastBadHtml; other codes are ignored.
     */
    @Override
    public final void onHtmlError(String url, int code) {
        if (code == HtmlFetchTask.CODE_EMPTY
                || code == HtmlFetchTask.CODE_UNPARSEABLE) {
            owner.lastBadHtml = url;
        }
    }
}
