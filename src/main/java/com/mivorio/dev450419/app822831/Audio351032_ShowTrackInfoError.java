/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev450419.app822831;

import android.widget.Toast;

final class Audio351032_ShowTrackInfoError implements Runnable {
	final Audio351032 audio;

	Audio351032_ShowTrackInfoError(Audio351032 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
