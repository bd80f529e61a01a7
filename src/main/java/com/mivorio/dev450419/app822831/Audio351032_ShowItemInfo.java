/*
 * Runnable that removes dialog 3 and shows an item's own title and description in dialog 2, with
 * the artist, album, year and shoutcast fields blank.
 */
package com.mivorio.dev450419.app822831;

final class Audio351032_ShowItemInfo implements Runnable {
	final Audio351032 audio;
	final AudioItem item;

	Audio351032_ShowItemInfo(Audio351032 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.updateTrackInfoUi();
		// The fields are filled after updateTrackInfoUi has already run, and only applyTrackInfo
		// comes between them and the dialog.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
