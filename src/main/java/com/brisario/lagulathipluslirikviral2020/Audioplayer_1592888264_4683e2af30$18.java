package com.brisario.lagulathipluslirikviral2020;

/**
 * Fallback that shows dialog 2 with only the item's URL and title, leaving all other fields blank.
 */
final class Audioplayer_1592888264_4683e2af30$18 implements Runnable {
    final com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30 outer;
    final AudioItem item;

    Audioplayer_1592888264_4683e2af30$18(com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30 paramAudioplayer, AudioItem paramAudioPlayerItem) {
        outer = paramAudioplayer;
        item = paramAudioPlayerItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30.access$5300(outer);
        com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30.access$5500(outer);
        outer.infoUrl = item.url;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoTitle = item.title;
        com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30.access$5100(outer);
        // Set before showDialog(2) so the dialog finds the fields already filled.
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
