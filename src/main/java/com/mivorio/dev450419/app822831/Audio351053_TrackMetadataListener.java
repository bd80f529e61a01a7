/*
 * Fills the owner's track info fields once metadata for an item arrives, then shows dialog 2 after
 * removing dialog 3 and stopping progress. Title and description always come from the item;
 * artist, album and year come from the metadata, or are empty when it is null.
 */
package com.mivorio.dev450419.app822831;

final class Audio351053_TrackMetadataListener implements MetadataListener {

    final Audio351053 owner;

    private final AudioItem item;

    Audio351053_TrackMetadataListener(Audio351053 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.stopProgress();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        // The dialog is prepared here after the fields are set, whereas the item-only runnable
        // prepares it before setting them.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
