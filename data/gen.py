#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources from the text sources in data/.

Run from the repository root:  python3 data/gen.py
  p.0            the resource pack that loadResources reads: the pictures, the unit types
                 (data/units.txt) and the tables (data/tables/<entry>-<name>.txt)
  A504i_str.dat  the text table, line n of data/strings.txt being strings[n]
  s.N            a map in loadGame's record layout, one per data/maps/s.N.txt
  *.png          the pictures that the code opens by name
and stubs/maps/s.0 .. s.9, the maps that the map server stand-in (stubs/MapServer.java) serves.
There is no art: every picture is a flat placeholder shape, one colour per kind.
"""
import glob
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
PACK_SIZE = 74688   # loadResources reads exactly this many bytes of /p.0
TEXT_SIZE = 5233    # and this many of /A504i_str.dat
ENTRIES = 342       # pack entries 0..341: 2.. pictures, 258..341 tables and unit types
IMAGES = 233        # pictures 0..232, pack entries 2..234
# Pictures at fixed places (images[n]): the cursor on an owned tile (bit 4096) and on any other,
# the arrows, a freight wagon empty and loaded, and for trainImageIds the locomotive (TRAINS + 2c)
# and the car (TRAINS + 2c + 1) of each train colour c. The unit pictures take the other places
# from 0 up, one per look; the rest hold a 1 x 1 picture.
CURSOR_OWNED, CURSOR, ARROWS, WAGON, WAGON_LOADED, TRAINS = 38, 40, 203, 219, 220, 221
TRAIN_COLOURS = ['d03030', '3050d0', '30a040', 'e08020', '9040b0', 'a0a0a8']


def words(path):
    """The lines of a source file as lists of words, without # comments and empty lines."""
    for line in open(path, encoding='utf-8'):
        w = line.split('#')[0].split()
        if w:
            yield w


def table(entry):
    """The rows of pack entry `entry`; a table that has no file yet has no rows."""
    paths = glob.glob(os.path.join(HERE, 'tables', '%d-*.txt' % entry))
    if not paths:
        return []
    return [[] if w == ['-'] else [int(x) for x in w] for w in words(paths[0])]


def short_block(rows):
    """A table as readShortTable reads it: a row count, then each row's length and values."""
    out = struct.pack('>h', len(rows))
    for r in rows:
        out += struct.pack('>%dh' % (len(r) + 1), len(r), *r)
    return out


def rgb(hexcolour):
    return tuple(bytes.fromhex(hexcolour))


def dark(c):
    return tuple(v * 2 // 3 for v in c)


class Pic:
    """A picture of palette colours; colour 0 is transparent."""

    def __init__(self, w, h, background=None):
        self.w, self.h, self.pal = w, h, [(0, 0, 0)]
        self.px = [[0] * w for _ in range(h)]
        if background:
            self.fill(lambda x, y: True, background)

    def ink(self, c):
        if c not in self.pal:
            self.pal.append(c)
        return self.pal.index(c)

    def dot(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = self.ink(c)

    def fill(self, inside, c):
        for y in range(self.h):
            for x in range(self.w):
                if inside(x + 0.5, y + 0.5):
                    self.dot(x, y, c)

    def diamond(self, x, y, c, outline=False):
        """The diamond of a tile whose bottom corner is at (x, y)."""
        for j in range(8):
            k = j if j < 4 else 7 - j
            xs = range(x - 2 * k - 1, x + 2 * k + 1)
            for i in xs:
                if not outline or j in (0, 7) or i - xs[0] < 2 or xs[-1] - i < 2:
                    self.dot(i, y - 8 + j, c)

    def line(self, x0, y0, x1, y1, c):
        for t in range(17):
            x, y = x0 + (x1 - x0) * t / 16, y0 + (y1 - y0) * t / 16
            for dx in (-1, 0):
                for dy in (-1, 0):
                    self.dot(round(x) + dx, round(y) + dy, c)

    def png(self):
        raw = b''.join(b'\0' + bytes(row) for row in self.px)

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', b''.join(bytes(c) for c in self.pal)) + chunk(b'tRNS', b'\0')
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# The screen step to the neighbouring tile in each direction, 0 N .. 7 NW.
STEP = [(0, -8), (8, -4), (16, 0), (8, 4), (0, 8), (-8, 4), (-16, 0), (-8, -4)]


def tile_point(dx, dy):
    """The pixel offset of a tile dx columns and dy rows from a base tile on an even row."""
    return 16 * dx + 8 * (dy & 1), 4 * dy


def footprint_cells(f):
    begin, count = table(284)[f][:2]
    return [(0, 0)] + [tuple(r) for r in table(283)[begin:begin + count]]


def unit_picture(f, kind, shape, height, colours):
    """The picture of a unit over footprint f: a block `height` pixels high, or the ground of a
    track or road (kind 'rail' or 'road') with a line to each link of its shape."""
    points = [tile_point(dx, dy) for dx, dy in footprint_cells(f)]
    left, bottom = min(x for x, y in points) - 8, max(y for x, y in points)
    width = max(x for x, y in points) + 8 - left
    draw = table(284)[f][2:4]
    assert f == 0 or draw == [left + width // 2, bottom], 'footprintRanges %d: draw at %s' % (f, draw)
    top = min(y for x, y in points) - 8 - height
    p = Pic(width, bottom - top)
    for x, y in points:
        for s in range(height):
            p.diamond(x - left, y - top - s, dark(colours[0]))
    for x, y in points:
        x, y = x - left, y - top - height
        p.diamond(x, y, colours[0])
        if kind != 'h':
            mask = table(339)[2][shape]
            for d in range(8):
                if mask >> d & 1:
                    p.line(x, y - 4, x + STEP[d][0] / 2, y - 4 + STEP[d][1] / 2, colours[1])
            if mask == 0:
                p.line(x, y - 4, x, y - 4, colours[1])
    return p


def train_picture(colour, head, frames):
    """frames 16 x 12 frames of a train car seen along direction 0 N .. 7 NW; the tile's
    centre is at (8, 10) of a frame. A head has a dark front end."""
    p = Pic(16 * frames, 12)
    for d in range(frames):
        vx, vy = STEP[d][0] * 0.3, STEP[d][1] * 0.3
        cx = 16 * d + 8
        for s in range(5):
            c = colour if s == 4 else dark(colour)
            p.line(cx - vx, 10 - vy - s, cx + vx, 10 + vy - s, c)
        if head:
            p.line(cx + vx, 10 + vy - 4, cx + vx, 10 + vy - 2, dark(dark(colour)))
    return p


def arrow_picture():
    """images[203]: a 16 x 7 arrow per direction 0 N .. 7 NW."""
    p = Pic(128, 7)
    for d in range(8):
        ux, uy = STEP[d][0] / 16.0, STEP[d][1] / 8.0
        n = (ux * ux + uy * uy) ** 0.5
        ux, uy = ux / n, uy / n

        def inside(x, y, d=d, ux=ux, uy=uy):
            a = (x - 16 * d - 8) * ux / 6 + (y - 3.5) * uy / 3.5
            b = abs(-(x - 16 * d - 8) * uy / 6 + (y - 3.5) * ux / 3.5)
            return -0.8 < a < 1 and b < (1 - a) * 0.5
        p.fill(inside, (255, 96, 0))
    return p


def pack():
    colours, units = {}, []
    for w in words(os.path.join(HERE, 'units.txt')):
        if w[0] == 'colour':
            colours[int(w[1])] = [rgb(c) for c in w[2:]]
        else:
            units.append(w)
    assert [int(w[0]) for w in units] == list(range(233)), 'units.txt: one line per type 0..232'
    images = [None] * IMAGES
    images[CURSOR_OWNED] = Pic(16, 8)
    images[CURSOR_OWNED].diamond(8, 8, (255, 0, 0), True)
    images[CURSOR] = Pic(16, 8)
    images[CURSOR].diamond(8, 8, (255, 255, 0), True)
    images[ARROWS] = arrow_picture()
    images[WAGON] = train_picture((150, 150, 150), False, 4)
    images[WAGON_LOADED] = train_picture((140, 90, 40), False, 4)
    for i, c in enumerate(TRAIN_COLOURS):
        images[TRAINS + 2 * i] = train_picture(rgb(c), True, 8)
        images[TRAINS + 2 * i + 1] = train_picture(rgb(c), False, 8)
    drawn, records = {}, b''
    for w in units:
        t, h, f, unused, block, track_length, level, cat = map(int, w[:8])
        name, price, kind, support, value = map(int, w[9:])
        pic, _, colour = w[8].partition(':')
        shades = [rgb(colour)] if colour else colours[kind]
        if pic in ('rail', 'road'):
            key = (f, pic, t - 50 * (pic == 'road'), 0)
        else:
            key = (f, 'h', 0, int(pic[1:]))
            assert key[3] <= 8 * h, 'units.txt %d: the picture is higher than class %d' % (t, h)
        key += tuple(shades)
        if key not in drawn:
            drawn[key] = images.index(None)
            images[drawn[key]] = unit_picture(*key[:4], colours=shades)
        packed = h << 24 | f << 16 | unused << 8 | block << 10 | track_length << 12 | level | cat << 4
        records += struct.pack('>iiiibbh', packed, drawn[key] + 2, name, price, kind, support, value)
    entries = {i + 2: (p or Pic(1, 1)).png() for i, p in enumerate(images)}
    entries[260] = records
    for e in range(258, ENTRIES):
        if e != 260:
            entries[e] = short_block(table(e))
    out = bytearray(8 + 8 * ENTRIES)
    struct.pack_into('>4si', out, 0, b'A504', ENTRIES)
    struct.pack_into('>i', out, 8 + 8 + 4, IMAGES)   # entry 1's size: the picture count
    for e in sorted(entries):
        struct.pack_into('>ii', out, 8 + 8 * e, len(out), len(entries[e]))
        out += entries[e]
    assert len(out) <= PACK_SIZE, 'p.0 is %d bytes, more than loadResources reads' % len(out)
    return bytes(out) + bytes(PACK_SIZE - len(out))


def text():
    lines = open(os.path.join(HERE, 'strings.txt'), encoding='utf-8').read().split('\n')[:-1]
    out = b'\xef\xbb\xbf' + b''.join(l.encode('utf-8') + b'\n' for l in lines)
    assert len(lines) <= 443 and len(out) <= TEXT_SIZE, 'strings.txt: too long for loadResources'
    return out + bytes(TEXT_SIZE - len(out))


def game_map(path):
    """A map source as loadGame reads it: tiles, 16 free stations, 20 free trains, stats..."""
    head, legend, grid = {}, {}, None
    for w in words(path):
        if grid is not None:
            grid.append(w[0])
        elif w[0] == 'tile':
            legend[w[1]] = int(w[2])
        elif w[0] == 'map':
            grid = []
        else:
            head[w[0]] = [int(x) for x in w[1:]]
    rows = head['rows'][0]
    assert len(grid) == rows and all(len(r) == 32 for r in grid), path + ': rows of 32 tiles'
    tiles = [32] * 3008
    for r in range(rows):
        for c in range(32):
            tiles[r * 32 + c] = legend[grid[r][c]]
    config, extra = table(339), table(338)
    units = {int(w[0]): w for w in words(os.path.join(HERE, 'units.txt')) if w[0] != 'colour'}

    def place(r, c, dx, dy):
        """The tile dx, dy from (r, c) as placeUnit finds it, with the offsets back to (r, c)."""
        x = c + dx + (r & 1 & ~(r + dy))
        return (r + dy) * 32 + x, 512 | (c - x + 8) << 4 | (-dy + 8)
    for i, t in enumerate(tiles[:rows * 32]):
        r, c = divmod(i, 32)
        if units[t][11] == '4':   # an estate: its second tile and a house on each extra tile
            (dx, dy), = footprint_cells(int(units[t][2]))[1:]
            second, back = place(r, c, dx, dy)
            tiles[second] = back
            for dx, dy in extra[:int(units[t][6])]:
                tile = place(r, c, dx, dy)[0]
                assert grid[tile // 32][tile % 32] == '+', '%s: an estate tile is not marked +' % path
                tiles[tile] = (204 if t != 146 else 209) | 0x5000
    for i in range(rows * 32):
        if grid[i // 32][i % 32] == '=':
            r, c, mask = i // 32, i % 32, 0
            for d in range(8):
                rr, cc = r + config[1][d], c + table(258)[r & 1][d]
                if 0 <= rr < rows and 0 <= cc < 32 and grid[rr][cc] == '=':
                    mask |= 1 << d
            shape = max(k for k in range(31) if config[2][k] == mask)
            tiles[i] = 256 | 58 + (shape & 3 if shape < 8 else shape - 8)
    stats = [0] * 25
    stats[3], stats[2] = divmod(head['funds'][0], 100000000)
    for t in head['trains']:
        stats[7 + t // 32] |= 1 << t % 32
    stats[21], stats[22] = head['interest']
    stats[20] = head['deposit'][0]
    ints = lambda *v: struct.pack('>%dI' % len(v), *[x & 0xffffffff for x in v])
    shorts = lambda *v: struct.pack('>%dH' % len(v), *[x & 0xffff for x in v])
    out = shorts(*tiles[2047::-1])
    out += ints(*([0] * 12 + [-1]) * 16)                      # stations: none built
    out += (ints(*[0] * 9) + shorts(*[0] * 5) + bytes(3) + shorts(0) + shorts(*[0] * 32)) * 20
    out += ints(*stats[::-1])
    out += ints(head['date'][0], 0, 0, 0)                     # corpStats[3..0]
    out += shorts(*[0] * 60)                                  # constructions: nothing being built
    out += shorts(10, -1, -1, 0, 0, 0, 0, 0)                  # markers[7..0]: no track being laid
    out += shorts(*[0] * 64) + bytes(12 * 4 * 8)              # pathTiles, financeHistory
    out += ints(0xdeadbeaf, -1 << 16, rows - 64)
    return out + shorts(*tiles[2048:])


def stub_map(base, n):
    """Map n of the map server stand-in: the plainest maps that differ, base (a map in
    loadGame's record layout) with empty land everywhere and water on the first n + 1 rows,
    and no funds (stats[3], stats[2]), as a download keeps the player's."""
    tiles = [33 if i < 32 * (n + 1) else 32 for i in range(3008)]
    head = bytearray(base[4096:-1920])
    head[3216:3224] = bytes(8)   # stats[3], stats[2], after the tiles, stations and trains
    return struct.pack('>2048H', *tiles[2047::-1]) + bytes(head) + struct.pack('>960H', *tiles[2048:])


def named_pictures():
    """The pictures that the code opens by name."""
    sky, ground, white = (140, 200, 240), (108, 191, 74), (255, 255, 255)
    title = Pic(176, 208, sky)
    title.fill(lambda x, y: y > 150, ground)
    title.fill(lambda x, y: 44 < x < 132 and 127 < y < 148, white)
    logos = {'mon': lambda x, y: (x - 88) ** 2 + (y - 104) ** 2 < 40 ** 2,
             'COTA': lambda x, y: abs(x - 88) < 36 and abs(y - 104) < 36,
             'nv60': lambda x, y: abs(x - 88) / 44 + abs(y - 104) / 44 < 1}
    out = {'title.png': title}
    for (name, inside), colour in zip(logos.items(), [(220, 60, 60), (60, 120, 220), (60, 170, 80)]):
        out[name + '.png'] = Pic(176, 208)
        out[name + '.png'].fill(inside, colour)
    loading = Pic(240, 60, white)   # four 60 x 60 frames: a square going round
    for k in range(4):
        for j in range(4):
            ox, oy = 60 * k + 14 + 20 * (j in (1, 2)), 14 + 20 * (j >= 2)
            loading.fill(lambda x, y: ox <= x < ox + 12 and oy <= y < oy + 12,
                         (0, 0, 255) if j == k else (190, 190, 190))
    out['h.png'] = loading
    for name, sign in (('R.png', 1), ('L.png', -1)):
        out[name] = Pic(12, 12)
        out[name].fill(lambda x, y: abs(y - 6) < 6 - (x - 6) * sign * 0.9 - 0.6 and abs(x - 6) < 6, (255, 255, 0))
    return {name: p.png() for name, p in out.items()}


def main():
    files = {'p.0': pack(), 'A504i_str.dat': text()}
    for path in sorted(glob.glob(os.path.join(HERE, 'maps', 's.*.txt'))):
        files[os.path.basename(path)[:-4]] = game_map(path)
    files.update(named_pictures())
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-14s %6d bytes' % (name, len(data)))
    stubs = os.path.join(HERE, '..', 'stubs', 'maps')
    os.makedirs(stubs, exist_ok=True)
    for n in range(10):
        with open(os.path.join(stubs, 's.%d' % n), 'wb') as f:
            f.write(stub_map(files['s.0'], n))


if __name__ == '__main__':
    main()
