/*
 * Shows the track info dialog for an item from its own title and description only, clearing
 * artist, album, year and shoutcast; it removes dialog 3 and stops progress before showing dialog
 * 2.
 */
package com.mivorio.dev450419.app822831;

final class Audio351053_ShowItemInfo implements Runnable {

    final Audio351053 owner;

    private final AudioItem item;

    Audio351053_ShowItemInfo(Audio351053 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopProgress();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
