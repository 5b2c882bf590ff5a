/*
 * Answers one tap's AudioLoader. A failure message is kept in the activity's errorMessage, and the
 * result goes to playLoadedTrack, which plays the file or shows that message in a toast.
 */
package com.taldadex.haruskahakumati;

final class Audioplayer_1620992804_cc62c2c698_TrackLoadListener implements AudioLoader.LoadListener {
	final Audioplayer_1620992804_cc62c2c698 outer;
	final AudioItem item;

	Audioplayer_1620992804_cc62c2c698_TrackLoadListener(Audioplayer_1620992804_cc62c2c698 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(AudioData data) {
		// Forwards the loaded data together with the item captured when this listener was created.
		Audioplayer_1620992804_cc62c2c698.playLoadedTrack(outer, item, data);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 are stored in errorMessage. Other messages are dropped.
		if (code == -3 || code == -1) {
			// AudioLoader sends the message before onLoaded(null), so the message is in place when
			// the toast is built.
			outer.errorMessage = message;
		}
	}
}
