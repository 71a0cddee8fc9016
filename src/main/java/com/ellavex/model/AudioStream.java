/*
 * Holds one audio track's index, codec, layout and language, and formats them as a single display
 * label.
 */
package com.ellavex.model;

public final class AudioStream
{
    private int    index;
    private String codec;
    private String layout;
    private String language;

    public AudioStream(int index, String codec, String layout, String language)
    {
        this.index    = index;
        this.codec    = codec;
        this.layout   = layout;
        this.language = language;
    }

    public final int getIndex()
    {
        return index;
    }

    @Override
    public final String toString()
    {
        // index is zero-based but printed plus one, so index 0 shows as "#1" followed by codec,
        // layout and language.
        return "#" + (index + 1) + "  " + codec + "  " + layout + "  " + language;
    }
}
