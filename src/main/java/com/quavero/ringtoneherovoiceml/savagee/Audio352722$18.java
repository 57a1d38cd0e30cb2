package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352722$18 implements Runnable {
    final Audio352722 owner;

    final AudioItem item;

    Audio352722$18(Audio352722 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio352722.access$5300(owner);
        // Called here before the fields are set, while the TrackInfoListener version calls it
        // after the 5100 call.
        Audio352722.access$5500(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio352722.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
