#!/usr/bin/env python3
"""Writes the short test tones of the 25 playlists (0.2 s, 8 kHz, 8-bit mono WAV).

Run from the project's root: python3 tools/make_tones.py
"""
import math, os, wave

SCREENS = [59354, 59355, 59357, 59478, 59479, 59480, 59481, 59695, 59696, 59697, 59698, 59700, 59867,
           59875, 59876, 60043, 60044, 60045, 60047, 76415, 76416, 76417, 76512, 76520, 76582]
TONES = {"tone_1.wav": 440, "tone_2.wav": 660}
RATE = 8000

for n in SCREENS:
    folder = f"src/main/assets/Audio{n}/playlist_455231_378700_{n}"
    os.makedirs(folder, exist_ok=True)
    for name, freq in TONES.items():
        with wave.open(os.path.join(folder, name), "wb") as w:
            w.setnchannels(1)
            w.setsampwidth(1)
            w.setframerate(RATE)
            w.writeframes(bytes(128 + int(60 * math.sin(2 * math.pi * freq * i / RATE))
                                for i in range(RATE // 5)))
