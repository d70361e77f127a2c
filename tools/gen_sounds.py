#!/usr/bin/env python3
"""Writes the sound effects Sound.play(id, p) loads: src/main/resources/snd/<id>.wav.

Mono 16-bit PCM at 8 kHz, each well under 4 KB. Ids: 0 hit (Fighter's normal hit),
3 critical hit (Fighter's critical hit, with the shake and flash). Deterministic output.
"""
import math
import os
import random
import struct
import wave

RATE = 8000
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'snd')


def hit(rnd):
    """0.12 s: a noise burst over a low thump, both decaying fast."""
    n = int(RATE * 0.12)
    out = []
    for i in range(n):
        t = i / RATE
        env = math.exp(-t * 40)
        thump = math.sin(2 * math.pi * (140 - 300 * t) * t)
        out.append(env * (0.55 * (rnd.random() * 2 - 1) + 0.45 * thump))
    return out


def critical(rnd):
    """0.22 s: a sharper burst, then a falling square sweep from 900 Hz to 200 Hz."""
    n = int(RATE * 0.22)
    out = []
    phase = 0.0
    for i in range(n):
        t = i / RATE
        f = 900 - 700 * t / 0.22
        phase += f / RATE
        square = 1.0 if (phase % 1.0) < 0.5 else -1.0
        noise = (rnd.random() * 2 - 1) * math.exp(-t * 60)
        out.append(0.6 * noise + 0.4 * square * math.exp(-t * 12))
    return out


def write(name, samples):
    path = os.path.join(OUT, name)
    with wave.open(path, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(RATE)
        w.writeframes(b''.join(struct.pack('<h', int(max(-1.0, min(1.0, s)) * 20000)) for s in samples))
    size = os.path.getsize(path)
    assert size < 4096, (name, size)


def main():
    os.makedirs(OUT, exist_ok=True)
    rnd = random.Random(7)
    write('0.wav', hit(rnd))
    write('3.wav', critical(rnd))


if __name__ == '__main__':
    main()
