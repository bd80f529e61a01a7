package com.mivorio.dev450419.app822831;

import android.widget.Toast;

final class Audio351053$19 implements Runnable {

    final Audio351053 owner;

    Audio351053$19(Audio351053 audio351053) {
        super();
        owner = audio351053;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
