#!/usr/bin/env python3
"""Writes the placeholder pictures of the Material screen to src/main/assets/material/:
one solid black shape on white each, 256x256 grey PNGs. Run from the project root."""
import math
import os
import struct
import zlib

SIZE = 256
C = SIZE / 2


def inside_polygon(x, y, pts):
    n, hit = len(pts), False
    for i in range(n):
        (x1, y1), (x2, y2) = pts[i], pts[(i + 1) % n]
        if (y1 > y) != (y2 > y) and x < (x2 - x1) * (y - y1) / (y2 - y1) + x1:
            hit = not hit
    return hit


def star(points, r_out, r_in):
    pts = []
    for i in range(points * 2):
        r = r_out if i % 2 == 0 else r_in
        a = math.pi * i / points - math.pi / 2
        pts.append((C + r * math.cos(a), C + r * math.sin(a)))
    return pts


def heart(x, y):
    u, v = (x - C) / 90.0, (C - y) / 90.0 + 0.25
    return (u * u + v * v - 1) ** 3 - u * u * v ** 3 <= 0


SHAPES = {
    "circle": lambda x, y: (x - C) ** 2 + (y - C) ** 2 <= 100 ** 2,
    "square": lambda x, y: abs(x - C) <= 90 and abs(y - C) <= 90,
    "triangle": lambda x, y: inside_polygon(x, y, [(C, 28), (228, 220), (28, 220)]),
    "diamond": lambda x, y: abs(x - C) + abs(y - C) <= 110,
    "star": lambda x, y, p=star(5, 110, 45): inside_polygon(x, y, p),
    "heart": heart,
}


def png(path, inside):
    rows = b"".join(b"\x00" + bytes(0 if inside(x + 0.5, y + 0.5) else 255 for x in range(SIZE))
                    for y in range(SIZE))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", SIZE, SIZE, 8, 0, 0, 0, 0)))
        f.write(chunk(b"IDAT", zlib.compress(rows, 9)))
        f.write(chunk(b"IEND", b""))


if __name__ == "__main__":
    out = os.path.join("src", "main", "assets", "material")
    os.makedirs(out, exist_ok=True)
    for name, inside in SHAPES.items():
        png(os.path.join(out, name + ".png"), inside)
