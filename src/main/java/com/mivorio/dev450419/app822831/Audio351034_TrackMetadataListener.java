/*
 * Metadata callback that fills the track-info fields for an item, then shows dialog 2 after
 * removing dialog 3. The title and description always come from the item; artist, album and year
 * come from the metadata.
 */
package com.mivorio.dev450419.app822831;

final class Audio351034_TrackMetadataListener implements MetadataListener {
	final Audio351034 audio;
	final AudioItem item;

	Audio351034_TrackMetadataListener(Audio351034 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		// Here the UI refresh runs after the fields are set and applied.
		audio.updateTrackInfoUi();
		audio.showDialog(2);
	}

}
