package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352237$18 implements Runnable {
    final Audio352237 activity;
    final AudioItem item;

    Audio352237$18(Audio352237 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio352237.access$5300(this.activity);
        Audio352237.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio352237.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
