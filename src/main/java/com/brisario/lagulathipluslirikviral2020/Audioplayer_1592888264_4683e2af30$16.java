package com.brisario.lagulathipluslirikviral2020;

/**
 * Lookup listener bound to one item; it passes results back to the outer instance.
 */
final class Audioplayer_1592888264_4683e2af30$16 implements TrackLookup.Listener {
    final com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30 outer;
    final AudioItem item;

    Audioplayer_1592888264_4683e2af30$16(com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30 paramAudioplayer, AudioItem paramAudioPlayerItem) {
        outer = paramAudioplayer;
        item = paramAudioPlayerItem;
    }

    @Override
    public final void onResult(TrackLookupResult result) {
        com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30.access$3300(outer, item, result);
    }

    @Override
    public final void onMessage(String msg, int code) {
        // Only codes -3 and -1 store the message; all other codes are ignored.
        if ((-3 == code) || (-1 == code)) {
            outer.lookupMessage = msg;
        }
    }
}
