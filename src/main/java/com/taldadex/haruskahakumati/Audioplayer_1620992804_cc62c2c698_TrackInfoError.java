/*
 * Runs on the main thread when reading a track's metadata failed: it closes the progress dialog
 * and shows a long toast instead of the info.
 */
package com.taldadex.haruskahakumati;

import android.widget.Toast;

final class Audioplayer_1620992804_cc62c2c698_TrackInfoError implements Runnable {
	final Audioplayer_1620992804_cc62c2c698 outer;

	Audioplayer_1620992804_cc62c2c698_TrackInfoError(Audioplayer_1620992804_cc62c2c698 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
