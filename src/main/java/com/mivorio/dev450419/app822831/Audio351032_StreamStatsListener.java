/*
 * ShoutcastFetchTask callback for one item: ready stats go to onTrackInfoLoaded, and an error only
 * records the URL.
 */
package com.mivorio.dev450419.app822831;

final class Audio351032_StreamStatsListener implements ShoutcastFetchTask.ResolveListener {
	final Audio351032 audio;
	final AudioItem item;

	Audio351032_StreamStatsListener(Audio351032 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPlaylistReady(StreamStats stats) {
		audio.onTrackInfoLoaded(item, stats);
	}

	@Override
	public final void onLoadError(String url, int error) {
		// Remember the URL for these error codes
		if (error == -3 || error == -1) {
			// Other error codes leave lastBadUrl unchanged.
			audio.lastBadUrl = url;
		}
	}
}
