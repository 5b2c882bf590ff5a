/*
 * Shows info for a track whose file is not cached. It closes the progress dialog, fills only the
 * title and file, leaves the other fields blank and shows dialog 2 with the rebuilt text. The old
 * info dialog is removed first, so showDialog builds a new one.
 */
package com.taldadex.haruskahakumati;

final class Audioplayer_1620992804_cc62c2c698_UncachedTrackInfo implements Runnable {
	final Audioplayer_1620992804_cc62c2c698 outer;
	final AudioItem item;

	Audioplayer_1620992804_cc62c2c698_UncachedTrackInfo(Audioplayer_1620992804_cc62c2c698 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1620992804_cc62c2c698.clearTrackInfoReady(outer);
		Audioplayer_1620992804_cc62c2c698.removeTrackInfoDialog(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackFile = item.file;
		Audioplayer_1620992804_cc62c2c698.formatTrackInfo(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
