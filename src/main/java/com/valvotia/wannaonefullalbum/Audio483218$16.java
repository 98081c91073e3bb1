package com.valvotia.wannaonefullalbum;

final class Audio483218$16 implements Callbacks.ItemCallback {
	private final AudioItem item;
	final  Audio483218 audio;

	Audio483218$16(Audio483218 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onHtmlError(String jsonInfo, int responseCode) {
		// Only codes -3 and -1 keep the raw text in lastBadHtml. Other errors are ignored here.
		if ((responseCode == -3) || (responseCode == -1)) audio.lastBadHtml = jsonInfo;
	}



	@Override
	public final void onMetadata(ListenerStats info) {
		audio.showTrackInfoDialog(item, info);
    }
}
