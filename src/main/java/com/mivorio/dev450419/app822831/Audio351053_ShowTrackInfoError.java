/*
 * Runnable that removes the owner's managed dialog 3, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev450419.app822831;

import android.widget.Toast;

final class Audio351053_ShowTrackInfoError implements Runnable {

    final Audio351053 owner;

    Audio351053_ShowTrackInfoError(Audio351053 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // removeDialog also drops the dialog's saved instance, so a later showDialog(3) builds it
        // again through onCreateDialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
