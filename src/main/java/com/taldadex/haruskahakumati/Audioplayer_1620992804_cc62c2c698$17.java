package com.taldadex.haruskahakumati;

final class Audioplayer_1620992804_cc62c2c698$17 implements
	InfoCallback {
	final Audioplayer_1620992804_cc62c2c698 outer;
	final AudioItem item;

	Audioplayer_1620992804_cc62c2c698$17(Audioplayer_1620992804_cc62c2c698 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audioplayer_1620992804_cc62c2c698.access$5300(outer);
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
		Audioplayer_1620992804_cc62c2c698.access$5100(outer);
		outer.trackInfoReady = true;
		Audioplayer_1620992804_cc62c2c698.access$5500(outer);
		outer.showDialog(2);
	}
}
