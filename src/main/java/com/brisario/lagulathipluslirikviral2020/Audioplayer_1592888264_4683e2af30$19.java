package com.brisario.lagulathipluslirikviral2020;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be obtained.
 */
final class Audioplayer_1592888264_4683e2af30$19 implements Runnable {
    final com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30 outer;

    Audioplayer_1592888264_4683e2af30$19(com.brisario.lagulathipluslirikviral2020.Audioplayer_1592888264_4683e2af30 paramAudioplayer) {
        outer = paramAudioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
