package com.brisario.lagulathipluslirikviral2020;

/**
 * Fills the outer info fields for one item and then shows dialog 2.
 */
final class Audioplayer_1592888264_4683e2af30$17 implements TrackInfoListener {
    final com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30 outer;
    final AudioItem item;

    Audioplayer_1592888264_4683e2af30$17(com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30 paramAudioplayer, AudioItem paramAudioPlayerItem) {
        outer = paramAudioplayer;
        item = paramAudioPlayerItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed whether or not info arrived.
        outer.removeDialog(3);
        com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30.access$5300(outer);
        outer.infoUrl = item.url;
        if (null != info) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoTitle = item.title;
        com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30.access$5100(outer);
        // Set before showDialog(2) so the dialog finds the fields already filled.
        outer.infoReady = true;
        com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30.access$5500(outer);
        outer.showDialog(2);
    }
}
