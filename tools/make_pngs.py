#!/usr/bin/env python3
"""Writes the placeholder PNGs: one background and the five shuffle/repeat indicator states.

Run from the project's root: python3 tools/make_pngs.py
"""
import struct, zlib

DIR = "src/main/res/drawable/"


def png(path, size, color, disc):
    """A size x size RGBA image: a solid disc of color (or a full square) on transparency."""
    rows = b""
    c = (size - 1) / 2
    for y in range(size):
        rows += b"\0"
        for x in range(size):
            inside = not disc or (x - c) ** 2 + (y - c) ** 2 <= (size / 2) ** 2
            rows += bytes(color + (255,)) if inside else b"\0\0\0\0"

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    with open(DIR + path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


png("audio_background_placeholder.png", 4, (48, 48, 48), False)
png("ic_indicator_shuffle_on.png", 24, (60, 180, 75), True)
png("ic_indicator_shuffle_off.png", 24, (30, 90, 38), True)
png("ic_indicator_repeat_off.png", 24, (0, 65, 100), True)
png("ic_indicator_repeat_one.png", 24, (0, 130, 200), True)
png("ic_indicator_repeat_all.png", 24, (245, 130, 48), True)
