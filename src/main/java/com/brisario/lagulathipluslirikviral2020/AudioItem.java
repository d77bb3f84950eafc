/*
 * Holds one playlist track's URL, title, description and type, each set once in the constructor
 * and never changed.
 */
package com.brisario.lagulathipluslirikviral2020;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
