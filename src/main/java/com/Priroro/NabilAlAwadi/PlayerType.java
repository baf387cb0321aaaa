package com.Priroro.NabilAlAwadi;

/**
 * Indicates the type of player to use.
 */
public enum PlayerType
{
    /**
     * The only constant, so every PlayerType value is STREAM.
     */
    STREAM
}
