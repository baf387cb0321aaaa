package com.Priroro.NabilAlAwadi;

import android.graphics.Color;

public final class ColorParser
{

    /**
     * Parses "#rrggbb" or "#aarrggbb"; throws IllegalArgumentException on a bad string.
     */
    static int parse(final String color)
    {
        // Also accepts the named colors that Color knows, such as "red".
        return Color.parseColor(color);
    }
}
