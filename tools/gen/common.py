"""Small writers shared by the data generator: big-endian binary records (read back with
java.io.DataInputStream) and plain placeholder PNG images."""
import os
import struct
import zlib


class Bin:
    """Collects bytes in DataInputStream order."""

    def __init__(self):
        self.data = bytearray()

    def byte(self, v):
        self.data += struct.pack('>b', v)
        return self

    def ubyte(self, v):
        self.data += struct.pack('>B', v)
        return self

    def bool(self, v):
        return self.ubyte(1 if v else 0)

    def short(self, v):
        self.data += struct.pack('>h', v)
        return self

    def int(self, v):
        self.data += struct.pack('>i', v)
        return self

    def utf(self, s):
        """Java's modified UTF-8 with its 2-byte length (DataInputStream.readUTF)."""
        raw = bytearray()
        for ch in s:
            c = ord(ch)
            if 0 < c < 0x80:
                raw.append(c)
            elif c < 0x800:
                raw += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
            else:
                raw += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
        self.short(len(raw))
        self.data += raw
        return self

    def raw(self, b):
        self.data += bytes(b)
        return self

    def shorts(self, values):
        for v in values:
            self.short(v)
        return self

    def __len__(self):
        return len(self.data)


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(bytes(data))


def png(width, height, pixel):
    """A truecolour+alpha PNG; pixel(x, y) gives 0xAARRGGBB."""
    rows = bytearray()
    for y in range(height):
        rows.append(0)
        for x in range(width):
            c = pixel(x, y)
            rows += bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255])

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(rows), 9)) + chunk(b'IEND', b''))


def box_png(width, height, fill, border=None):
    """A filled rectangle with an optional one-pixel border: the plainest placeholder art."""
    def pixel(x, y):
        if border is not None and (x in (0, width - 1) or y in (0, height - 1)):
            return border
        return fill
    return png(width, height, pixel)
