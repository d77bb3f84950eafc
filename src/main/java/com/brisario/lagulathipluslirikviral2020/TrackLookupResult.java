package com.brisario.lagulathipluslirikviral2020;

/**
 * What a track lookup found: the URL looked up and the cached file's path, null when there is none.
 */
public class TrackLookupResult {
    public final String url;
    public final String path;

    public TrackLookupResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
