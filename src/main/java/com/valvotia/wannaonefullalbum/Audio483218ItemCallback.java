package com.valvotia.wannaonefullalbum;

final class Audio483218ItemCallback implements Callbacks.ItemCallback {
	private final AudioItem item;
	final  Audio483218 audio;

	Audio483218ItemCallback(Audio483218 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onHtmlError(String url, int code) {
		// Only an empty or unparseable page keeps the address in lastBadHtml. Other errors are ignored here.
		if ((code == HtmlFetchTask.CODE_EMPTY) || (code == HtmlFetchTask.CODE_UNPARSEABLE)) audio.lastBadHtml = url;
	}



	@Override
	public final void onMetadata(ListenerStats stats) {
		audio.showTrackInfoDialog(item, stats);
    }
}
