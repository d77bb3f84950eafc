/*
 * Callback with one method, which receives a track's tags.
 */
package com.brisario.lagulathipluslirikviral2020;

/**
 * Receives a track's tags, or null when its file has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
