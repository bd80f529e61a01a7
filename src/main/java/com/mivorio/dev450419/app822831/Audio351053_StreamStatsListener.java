/*
 * Passes a stream lookup result for one item to the owner: stats go to onMetadataLoaded, and for
 * error codes -3 and -1 the message is kept as lastBadUrl, while other codes are ignored.
 */
package com.mivorio.dev450419.app822831;

final class Audio351053_StreamStatsListener implements ShoutcastFetchTask.ResolveListener {

    final Audio351053 owner;

    private final AudioItem item;

    Audio351053_StreamStatsListener(Audio351053 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPlaylistReady(StreamStats stats) {
        owner.onMetadataLoaded(item, stats);
    }

    @Override
    public final void onLoadError(String message, int code) {
        if (code == -3 || code == -1) {
            owner.lastBadUrl = message;
        }
    }
}
