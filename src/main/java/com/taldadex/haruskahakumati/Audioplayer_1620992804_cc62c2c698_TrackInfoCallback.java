/*
 * Runs on the main thread with the metadata read for a long-pressed cached track. It removes the
 * progress dialog, writes the title, metadata and file into the activity's track fields, rebuilds
 * the info text and shows dialog 2. A null info leaves artist, album and genre blank, and the
 * comment is always blank.
 */
package com.taldadex.haruskahakumati;

final class Audioplayer_1620992804_cc62c2c698_TrackInfoCallback implements
	InfoCallback {
	final Audioplayer_1620992804_cc62c2c698 outer;
	final AudioItem item;

	Audioplayer_1620992804_cc62c2c698_TrackInfoCallback(Audioplayer_1620992804_cc62c2c698 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audioplayer_1620992804_cc62c2c698.clearTrackInfoReady(outer);
		outer.trackTitle = item.title;
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackFile = item.file;
		Audioplayer_1620992804_cc62c2c698.formatTrackInfo(outer);
		outer.trackInfoReady = true;
		Audioplayer_1620992804_cc62c2c698.removeTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
