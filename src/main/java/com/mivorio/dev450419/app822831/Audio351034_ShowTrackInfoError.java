/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev450419.app822831;

import android.widget.Toast;

final class Audio351034_ShowTrackInfoError implements Runnable {
	final Audio351034 audio;

	Audio351034_ShowTrackInfoError(Audio351034 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
