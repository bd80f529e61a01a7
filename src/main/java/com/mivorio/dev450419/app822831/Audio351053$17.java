package com.mivorio.dev450419.app822831;

final class Audio351053$17 implements MetadataListener {

    final Audio351053 owner;

    private final AudioItem item;

    Audio351053$17(Audio351053 audio351053, AudioItem item1) {
        super();
        owner = audio351053;
        item = item1;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dismisses dialog 3 before showing the track info dialog.
        owner.removeDialog(3);
        owner.stopProgress();
        owner.trackTitle = item.title;
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
