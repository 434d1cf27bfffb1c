"""/bin/s.bin: the game's music, read by MusicPlayer.load("/bin/s.bin", 4) into Resources.midiData
and played with MMAPI as "audio/midi".

Layout: for each of the 4 tracks  int length, then `length` bytes of a Standard MIDI File.
Tracks (SceneMusic.trackFor): 0 main theme (menus), 1 villages and strongholds, 2 the open country,
3 caves, camps and the battlefield.

Each file is format 0 (one MTrk), 96 ticks a quarter note: tempo, two programs, a melody on
channel 0 and one bass note a bar on channel 1, four bars, then End of Track.
"""
import os
import struct

from gen.common import Bin, write as write_file

TICKS = 96   # ticks per quarter note


def varlen(n):
    """MIDI variable-length quantity."""
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def smf(bpm, melody_program, bass_program, melody, bass):
    """melody: (note, beats) pairs, note None = rest; bass: one note a bar (4 beats)."""
    events = []                       # (tick, order, bytes); note-offs sort before note-ons
    t = 0
    for note, beats in melody:
        length = int(beats * TICKS)
        if note is not None:
            events.append((t, 1, bytes([0x90, note, 100])))
            events.append((t + length, 0, bytes([0x80, note, 0])))
        t += length
    for i, note in enumerate(bass):
        events.append((i * 4 * TICKS, 1, bytes([0x91, note, 80])))
        events.append(((i + 1) * 4 * TICKS, 0, bytes([0x81, note, 0])))
    events.sort(key=lambda e: (e[0], e[1]))

    tempo = 60000000 // bpm
    track = bytearray()
    track += varlen(0) + b'\xFF\x51\x03' + struct.pack('>I', tempo)[1:]
    track += varlen(0) + bytes([0xC0, melody_program])
    track += varlen(0) + bytes([0xC1, bass_program])
    last = 0
    for tick, _, data in events:
        track += varlen(tick - last) + data
        last = tick
    track += varlen(0) + b'\xFF\x2F\x00'

    header = b'MThd' + struct.pack('>IHHH', 6, 0, 1, TICKS)
    return header + b'MTrk' + struct.pack('>I', len(track)) + bytes(track)


C4, D4, E4, F4, G4, A4, B4 = 60, 62, 64, 65, 67, 69, 71
C5, D5, E5, G5, A5 = 72, 74, 76, 79, 81

TRACKS = [
    # 0 main theme: pentatonic, flute over strings
    smf(96, 73, 48,
        [(E4, 1), (G4, 1), (A4, 2), (C5, 1), (A4, 1), (G4, 2),
         (E4, 1), (D4, 1), (E4, 1), (G4, 1), (A4, 3), (None, 1)],
        [45, 43, 40, 45]),
    # 1 villages: koto, lively
    smf(112, 107, 32,
        [(C5, 0.5), (A4, 0.5), (G4, 1), (E4, 1), (G4, 1), (A4, 0.5), (C5, 0.5), (D5, 1), (C5, 2),
         (A4, 0.5), (G4, 0.5), (E4, 1), (D4, 1), (E4, 1), (G4, 0.5), (E4, 0.5), (D4, 1), (C4, 2)],
        [48, 43, 45, 48]),
    # 2 open country: nylon guitar, walking
    smf(120, 24, 32,
        [(G4, 1), (A4, 1), (C5, 1), (D5, 1), (E5, 2), (D5, 1), (C5, 1),
         (A4, 1), (C5, 1), (A4, 1), (G4, 1), (E4, 2), (G4, 2)],
        [43, 48, 45, 43]),
    # 3 caves and battle: A minor, strings, driving eighths
    smf(140, 48, 33,
        [(A4, 0.5), (A4, 0.5), (C5, 0.5), (A4, 0.5), (E5, 1), (D5, 1),
         (C5, 0.5), (B4, 0.5), (A4, 0.5), (B4, 0.5), (C5, 1), (E4, 1),
         (F4, 0.5), (F4, 0.5), (A4, 0.5), (F4, 0.5), (C5, 1), (B4, 1),
         (A4, 0.5), (G4, 0.5), (E4, 0.5), (G4, 0.5), (A4, 2)],
        [45, 45, 41, 40]),
]


def write(res_dir):
    out = Bin()
    for data in TRACKS:
        out.int(len(data)).raw(data)
    write_file(os.path.join(res_dir, 'bin', 's.bin'), out.data)
