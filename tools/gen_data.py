#!/usr/bin/env python3
"""Writes the game's data files in the layouts the Java readers consume (big-endian, readUTF strings).

Output under src/main/resources: bin/config.bin (MainCanvas.loadConfig), bin/string.bin (loadStrings),
bin/map.bin (TileMap.loadLevel), bin/scenes.bin (loadStep/loadTrailers), bin/gameData.bin (GameData.load),
bin/ani/<id>a.bin (Animation.load), bin/ani/<id>m.bin (ImageSet.load) and placeholder images img/*.png.
Art is placeholder: flat coloured boxes. Run: python3 tools/gen_data.py
"""
import os
import struct
import subprocess
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(os.path.dirname(TOOLS), 'src', 'main', 'resources')

LEVELS = 16
ANIMATION_COUNT, TILE_SET_COUNT, MODULE_COUNT = 70, 2, 40
UI, ICONS, DIALOG_ICONS, MENU = 0, 1, 2, 10
HERO, MONSTER, NPC, ITEM, EFFECT, PROJECTILE, ZONE, DIALOG_ANIM = 20, 21, 22, 23, 24, 25, 26, 63
# class table rows: (type, flags); the row index is the scene actor's info[0]
CLASSES = [(0, 2), (8, 8), (10, 2), (6, 0), (20, 3), (30, 3), (50, 0), (51, 0), (60, 1),
           (101, 0), (102, 0), (104, 0), (9, 0), (120, 0), (130, 0)]
C_HERO, C_SETTINGS, C_NPC, C_TRIGGER, C_MONSTER20, C_MONSTER30, C_ITEM50, C_ITEM51, C_ITEM60, C_ZONE101 = range(10)


class Out:
    """Big-endian writer with DataOutputStream's names."""

    def __init__(self):
        self.buf = bytearray()

    def b(self, v):
        self.buf += struct.pack('>b' if v < 0 else '>B', v)
        return self

    def s(self, *vs):
        for v in vs:
            self.buf += struct.pack('>h', v)
        return self

    def i(self, v):
        self.buf += struct.pack('>i', v)
        return self

    def utf(self, text):
        data = text.encode('utf-8')  # modified UTF-8 equals UTF-8 for BMP text without NUL
        assert '\0' not in text and all(ord(c) < 0x10000 for c in text)
        self.buf += struct.pack('>H', len(data)) + data
        return self

    def raw(self, data):
        self.buf += data
        return self


def table(entries, count_fmt):
    """count, count + 1 int offsets relative to the table end, then the entries."""
    out = Out().raw(struct.pack(count_fmt, len(entries)))
    pos = 0
    for e in entries + [b'']:
        out.i(pos)
        pos += len(e)
    return out.raw(b''.join(entries)).buf


def write(name, data):
    path = os.path.join(RES, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---- images ----

def png(w, h, boxes):
    """RGBA PNG, transparent, with boxes (x, y, w, h, 0xRRGGBB) painted in order."""
    px = bytearray(w * h * 4)
    for x, y, bw, bh, c in boxes:
        rgba = bytes([c >> 16 & 255, c >> 8 & 255, c & 255, 255])
        for row in range(max(0, y), min(h, y + bh)):
            x0, x1 = max(0, x), min(w, x + bw)
            px[(row * w + x0) * 4:(row * w + x1) * 4] = rgba * (x1 - x0)
    raw = b''.join(b'\0' + bytes(px[r * w * 4:(r + 1) * w * 4]) for r in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def box(w, h, c, edge=None):
    """A region drawing: a filled box with an optional 1 px edge."""
    if edge is None:
        return w, h, [(0, 0, w, h, c)]
    return w, h, [(0, 0, w, h, edge), (1, 1, w - 2, h - 2, c)]


def image_set(regions):
    """ImageSet entry: s2 R; R x {x, y, w, h}; s4 len; png. Regions are packed left to right in rows."""
    x = y = row_h = width = 0
    placed = []
    for w, h, boxes in regions:
        if x and x + w > 512:
            x, y, row_h = 0, y + row_h, 0
        placed.append((x, y, w, h, boxes))
        x, row_h, width = x + w, max(row_h, h), max(width, x + w)
    image = png(width, y + row_h, [(px + bx, py + by, bw, bh, c)
                                    for px, py, w, h, boxes in placed for bx, by, bw, bh, c in boxes])
    out = Out().s(len(placed))
    for px, py, w, h, _ in placed:
        out.s(px, py, w, h)
    return out.i(len(image)).raw(image).buf


# ---- animations ----

class Anim:
    """Animation entry: u1 M; s2 moduleIds; s2 F; frames; s2 A; actions (see PLAN.md)."""

    def __init__(self):
        self.frames, self.index, self.actions = [], {}, []

    def frame(self, parts, rects=()):
        """parts: (module, region, dx, dy, t); rects: (kind, left, top, right, bottom)."""
        key = (tuple(parts), tuple(rects))
        if key not in self.index:
            self.index[key] = len(self.frames)
            self.frames.append(key)
        return self.index[key]

    def action(self, *steps):
        """steps: (frame, duration ticks 1..31, w1)."""
        assert steps and all(0 < d < 32 for _, d, _ in steps)
        self.actions.append(steps)

    def bytes(self):
        modules = sorted({p[0] for parts, _ in self.frames for p in parts})
        out = Out().b(len(modules)).s(*modules).s(len(self.frames))
        for parts, rects in self.frames:
            out.b(len(parts))
            for m, region, dx, dy, t in parts:
                out.s(m, region, dx, dy).b(t)
            out.b(len(rects))
            for kind, l, t, r, b in rects:
                out.b(kind).s(l, t, r, b)
        out.s(len(self.actions))
        for steps in self.actions:
            out.s(len(steps))
            for f, d, w1 in steps:
                out.s(f | d << 10, w1)
        return out.buf


def w1(effect=0, rank=0, hit=0):
    """Step word: bits 12-15 effect code (hit check), 8-11 pixels moved, 0-3 hit reaction."""
    return effect << 12 | rank << 8 | hit


# Figure modules share one region order: body, head, back of head, weapon across, weapon upright,
# hurt body, lying body, eye.
FIGURES = {  # module: (body w, h, colour), (head w, h, colour), hair, weapon length, hurt colour
    4: ((16, 22, 0x3060d0), (12, 10, 0xf0c090), 0x403020, 18, 0xe06060),  # hero
    5: ((20, 14, 0xa02020), (12, 8, 0xc04040), 0x601010, 10, 0xff9090),  # monster
    6: ((16, 22, 0x30a040), (12, 10, 0xf0c090), 0x806020, 0, 0xe06060),   # npc
}


def figure_module(m):
    (bw, bh, bc), (hw, hh, hc), hair, wl, hurt = FIGURES[m]
    return image_set([box(bw, bh, bc, 0x101010), box(hw, hh, hc, 0x101010), box(hw, hh, hair, 0x101010),
                      box(max(wl, 2), 4, 0xe0e0e0, 0x404040), box(4, max(wl, 2), 0xe0e0e0, 0x404040),
                      box(bw, bh, hurt, 0x101010), box(bh + hh, bw - 6, bc, 0x101010), box(2, 2, 0x000000)])


def figure_frame(a, m, d, pose):
    """d: 0 side (art faces left, flipped for right), 1 up, 2 down. pose: stand, bob, windup, strike,
    hurt, lying."""
    (bw, bh, _), (hw, hh, _), _, wl, _ = FIGURES[m]
    y = -1 if pose == 'bob' else 0
    if pose == 'lying':
        parts = [(m, 6, -(bh + hh) // 2, -(bw - 6), 0)]
    else:
        parts = [(m, 5 if pose == 'hurt' else 0, -bw // 2, y - bh, 0),
                 (m, 2 if d == 1 else 1, -hw // 2 - (1 if d == 0 else 0), y - bh - hh + 1, 0)]
        eye_y = y - bh - hh // 2
        parts += {0: [(m, 7, -hw // 2 + 1, eye_y, 0)], 1: [],
                  2: [(m, 7, -3, eye_y, 0), (m, 7, 1, eye_y, 0)]}[d]
    rects = [(0, -bw - wl, -bh - hh - wl - 2, bw + wl, wl + 4), (1, -bw // 2 + 1, -12, bw // 2 - 1, 0)]
    if pose in ('windup', 'strike') and wl:
        if pose == 'windup':
            parts.append((m, 4, bw // 2, -bh - 6, 0))
        elif d == 0:
            parts.append((m, 3, -bw // 2 - wl, -bh // 2 - 2, 0))
            rects.append((2, -bw // 2 - wl - 4, -bh, -bw // 2 + 2, 0))
        elif d == 1:
            parts.insert(0, (m, 4, -2, -bh - hh - wl + 6, 0))
            rects.append((2, -bw // 2 - 2, -bh - hh - wl, bw // 2 + 2, -8))
        else:
            parts.append((m, 4, -2, -4, 0))
            rects.append((2, -bw // 2 - 2, -6, bw // 2 + 2, wl))
    return a.frame(parts, rects)


def figure_anim(m, hero):
    """Actions in FrameTables order: hero uses frameTable (0..62), others defaultFrameTable (0..32)."""
    a = Anim()
    f = lambda d, pose: figure_frame(a, m, d, pose)
    walk_rank = 4 if hero else 2
    for d in range(3):  # 0-2 idle
        a.action((f(d, 'stand'), 12, 0), (f(d, 'bob'), 12, 0))
    for d in range(3):  # 3-5 walk: the rank nibble is the step size (getOffset / getFrameIndex)
        a.action(*[(f(d, p), 2, w1(rank=walk_rank)) for p in ('stand', 'bob', 'stand', 'bob')])
    for d in range(3):  # 6-9 side, 10-13 up, 14-17 down attacks; combo stage = facing 0..3
        for combo in range(4):
            effect = (2, 2, 5, 3)[combo] if hero else 2
            a.action((f(d, 'windup'), 2, 0), (f(d, 'strike'), 3, w1(effect, 2, 1 if combo == 2 else 0)),
                     (f(d, 'windup'), 3, 0))
    if hero:
        for k in range(30):  # 18-47 skills, triples side/up/down
            d = k % 3
            a.action((f(d, 'windup'), 3, 0), (f(d, 'strike'), 3, w1(4, 3, 1)), (f(d, 'windup'), 3, 0))
        for k in range(9):  # 48-56 hurt
            a.action((f(k % 3, 'hurt'), 3, w1(rank=2)), (f(k % 3, 'hurt'), 3, 0))
        for d in range(3):  # 57-59 death
            a.action((f(d, 'hurt'), 3, 0), (f(d, 'lying'), 8, 0), (f(d, 'lying'), 12, 0))
        for d in range(3):  # 60-62
            a.action((f(d, 'stand'), 6, 0), (f(d, 'bob'), 6, 0))
    else:
        for k in range(9):  # 18-20 side, 21-23 up, 24-26 down hurt
            a.action((f(k // 3, 'hurt'), 3, w1(rank=2)), (f(k // 3, 'hurt'), 3, 0))
        for d in range(3):  # 27-29 stunned
            a.action(*[(f(d, p), 3, 0) for p in ('hurt', 'stand', 'hurt', 'stand')])
        for d in range(3):  # 30-32 death
            a.action((f(d, 'hurt'), 3, 0), (f(d, 'lying'), 8, 0), (f(d, 'lying'), 12, 0))
    return a


COLOURS = [0xe04040, 0x40c040, 0x4080f0, 0xf0d040, 0xc060e0, 0x40d0d0, 0xf08030, 0xf0f0f0, 0x808080]


def animations():
    """Returns {animation id: Anim} and {module id: ImageSet bytes}."""
    anims, modules = {}, {}

    # 0 UI (module 0): 58 respawn puff, 65 autoplay marker, 66 cover spinner; other actions a small marker
    modules[0] = image_set([box(8, 8, 0xffffff), box(8, 8, 0xd0d0d0), box(16, 16, 0xb0b0b0), box(24, 24, 0x909090),
                            box(6, 6, 0xf0e040), box(40, 12, 0xd02020, 0xffffff), box(28, 4, 0xffffff)])
    a = anims[UI] = Anim()
    marker = a.frame([(0, 0, -4, -4, 0)])
    for k in range(67):
        if k == 58:
            a.action(*[(a.frame([(0, r, -s // 2, -s // 2 - 8, 0)]), 2, 0) for r, s in ((1, 8), (2, 16), (3, 24), (2, 16))])
        elif k == 65:
            auto = [(0, 5, 106, -112, 0)]
            a.action((a.frame(auto), 8, 0), (a.frame(auto + [(0, 6, 112, -108, 0)]), 8, 0))
        elif k == 66:
            a.action(*[(a.frame([(0, 4, x, y, 0)]), 2, 0) for x, y in ((-9, -9), (3, -9), (3, 3), (-9, 3))])
        else:
            a.action((marker, 10, 0))

    # 1 public icons (action = icon id), 2 dialog icons (action = icon - 1)
    for anim, m in ((ICONS, 1), (DIALOG_ICONS, 2)):
        modules[m] = image_set([box(12, 12, c, 0x202020) for c in COLOURS])
        a = anims[anim] = Anim()
        for k in range(len(COLOURS)):
            if anim == ICONS:
                a.action((a.frame([(m, k, -6, -6, 0)]), 10, 0))
            else:
                a.action((a.frame([(m, k, -6, -6, 0)]), 4, 0), (a.frame([(m, k, -6, -7, 0)]), 4, 0))

    # 10 menu (module 3), drawn at the screen centre: 0 background, 1 title intro, 2 title,
    # 3 slot screen, 4 press key, 5 + 2i item i highlight, 6 + 2i item i idle (i + 1 pips mark item i)
    # (the two backgrounds are 64x48 regions tiled 5 x 5 over the screen)
    modules[3] = image_set([box(64, 48, 0x101830), box(200, 40, 0xd0a020, 0x604000), box(64, 48, 0x202020),
                            box(120, 8, 0xffffff), box(160, 24, 0x305090, 0xa0c0f0), box(160, 24, 0x60a0e0, 0xffffff),
                            box(6, 6, 0xffffff)])
    a = anims[MENU] = Anim()
    title = lambda y: (3, 1, -100, y, 0)
    screen = lambda r: a.frame([(3, r, -160 + 64 * x, -120 + 48 * y, 0) for y in range(5) for x in range(5)])
    a.action((screen(0), 10, 0))
    a.action(*[(a.frame([title(y)]), 6 if y == -90 else 2, 0) for y in (-160, -145, -130, -115, -100, -90)])
    a.action((a.frame([title(-90)]), 10, 0))
    a.action((screen(2), 10, 0))
    a.action((a.frame([(3, 3, -60, 60, 0)]), 8, 0), (a.frame([]), 8, 0))
    for i in range(10):
        pips = [(3, 6, -74 + 10 * k, 49, 0) for k in range(i + 1)]
        bar = lambda r, y=40: a.frame([(3, r, -80, y, 0)] + pips)
        a.action((bar(4, 44), 2, 0), (bar(5, 42), 2, 0), (bar(5), 2, 0))
        a.action((bar(5), 8, 0), (bar(4), 8, 0))

    # 20 hero, 21 monster, 22 npc
    for anim, m in ((HERO, 4), (MONSTER, 5), (NPC, 6)):
        modules[m] = figure_module(m)
        anims[anim] = figure_anim(m, anim == HERO)

    # 23 items (module 7): action k is a box of colour k
    modules[7] = image_set([box(10, 10, c, 0x202020) for c in COLOURS[:8]])
    a = anims[ITEM] = Anim()
    for k in range(8):
        rects = [(0, -8, -14, 8, 2), (1, -6, -10, 6, 0)]
        a.action((a.frame([(7, k, -5, -10, 0)], rects), 8, 0), (a.frame([(7, k, -5, -11, 0)], rects), 8, 0))

    # 24 effects (module 8): four colours, three growing squares
    modules[8] = image_set([box(s, s, c) for c in COLOURS[:4] for s in (8, 14, 20)])
    a = anims[EFFECT] = Anim()
    for k in range(4):
        a.action(*[(a.frame([(8, 3 * k + j, -s // 2, -s // 2 - 12, 0)], [(0, -10, -22, 10, -2)]), 2, 0)
                   for j, s in enumerate((8, 14, 20))])

    # 25 projectiles (module 9): 0 side, 1 up, 2 down (rank = speed), 3 burst
    modules[9] = image_set([box(12, 4, 0xf0f080, 0x806020), box(4, 12, 0xf0f080, 0x806020), box(10, 10, 0xf0a040)])
    a = anims[PROJECTILE] = Anim()
    rects = [(0, -8, -8, 8, 8), (1, -4, -4, 4, 4), (2, -6, -6, 6, 6)]
    for r, dx, dy in ((0, -6, -2), (1, -2, -6), (1, -2, -6)):
        fr = a.frame([(9, r, dx, dy, 0)], rects)
        a.action((fr, 2, w1(rank=6)), (fr, 2, w1(rank=6)))
    a.action((a.frame([(9, 2, -5, -5, 0)], rects), 2, 0), (a.frame([], rects), 2, 0))

    # 26 zones and triggers: no image, action k is a box of half size 16 + 8k around the anchor
    a = anims[ZONE] = Anim()
    for k in range(4):
        h = 16 + 8 * k
        a.action((a.frame([], [(0, -h, -h, h, h), (1, -h, -h, h, h)]), 10, 0))

    # 63 dialog animation (module 11): a bubble that pops up over the speaker and stays a moment
    modules[11] = image_set([box(16, 14, 0xffffff, 0x202020)] + [box(4, 8, c) for c in COLOURS[:4]])
    a = anims[DIALOG_ANIM] = Anim()
    for k in range(4):
        bubble = [(11, 0, -8, -52, 0)]
        a.action((a.frame([(11, 0, -8, -48, 0)]), 3, 0), (a.frame(bubble), 3, 0),
                 (a.frame(bubble + [(11, 1 + k, -2, -49, 0)]), 8, 0), (a.frame(bubble + [(11, 1 + k, -2, -50, 0)]), 8, 0))
    return anims, modules


# ---- maps ----

FLOOR, FLOOR2, WALL, PATH = range(4)


def layout(w, h, walls, path_row=None):
    """Tile layout with a border wall, wall blocks (x, y, w, h) and an optional path row."""
    tiles = [[FLOOR2 if (x * 7 + y * 13) % 11 == 0 else FLOOR for x in range(w)] for y in range(h)]
    if path_row is not None:
        tiles[path_row] = [PATH] * w
    for bx, by, bw, bh in [(0, 0, w, 1), (0, h - 1, w, 1), (0, 0, 1, h), (w - 1, 0, 1, h)] + walls:
        for y in range(by, by + bh):
            for x in range(bx, bx + bw):
                tiles[y][x] = WALL
    return tiles


LAYOUTS = {  # layout id: (tile set, tiles); the layout id is also the scene image sm/<id>
    0: (0, layout(40, 30, [(10, 5, 4, 2), (20, 10, 2, 6), (26, 20, 6, 1), (8, 20, 3, 3), (32, 4, 2, 2)], 17)),
    1: (0, layout(26, 20, [(6, 5, 2, 2), (18, 5, 2, 2), (6, 14, 2, 2), (18, 14, 2, 2)])),
    2: (1, layout(24, 18, [(3, 3, 4, 3), (16, 3, 4, 3), (3, 11, 4, 3), (16, 11, 4, 3)], 9)),
    3: (0, layout(22, 17, [(10, 8, 2, 2)])),
}
LEVEL_LAYOUT = [0, 1] + [3] * 9 + [2] + [3] * 3 + [2]


def map_bin():
    levels = []
    for lv in range(LEVELS):
        tile_set, tiles = LAYOUTS[LEVEL_LAYOUT[lv]]
        w, h = len(tiles[0]), len(tiles)
        cells = [t for row in tiles for t in row]
        out = Out().s(w, h).b(16).b(16).b(tile_set).b(0)  # mapIndex = tile set, buildIndex 0
        out.raw(bytes(cells)).raw(b'\xff' * (w * h)).raw(bytes(1 if t == WALL else 0 for t in cells))
        levels.append(bytes(out.buf))
    # map sets: tile set t has refs (t, region k) and frames (ref k, no transform) for the 4 tiles
    sets = [bytes(Out().b(1).s(t).s(0).b(4).raw(bytes(sum(([t, k] for k in range(4)), [])))
                  .b(4).raw(bytes(sum(([k, 0] for k in range(4)), []))).buf) for t in range(TILE_SET_COUNT)]
    build = [bytes(Out().b(0).b(0).b(0).buf)]
    tile_sets = [image_set([tile(c, d, x) for c, d, x in spec]) for spec in (
        [(0x3c8c3c, 0x2f7a2f, 0), (0x3c8c3c, 0x7ab04a, 1), (0x6e5a46, 0x4a3c2e, 2), (0xb49b6e, 0x9c8358, 0)],
        [(0x8c8c8c, 0x787878, 0), (0x8c8c8c, 0xa0a0a0, 1), (0x8c4a32, 0x5a2e1e, 2), (0x3c6eb4, 0x5a8cd2, 0)])]
    out = Out().raw(table([], '>b')).raw(table(levels, '>b')).raw(table(sets, '>B')).raw(table(build, '>B'))
    pos = 0
    for e in tile_sets + [b'']:
        out.i(pos)
        pos += len(e)
    return out.raw(b''.join(tile_sets)).buf


def tile(c, d, style):
    """16x16 tile: flat colour with a few marks (0 specks, 1 tuft, 2 bricks)."""
    marks = {0: [(3, 4, 2, 2), (11, 10, 2, 2)], 1: [(5, 6, 2, 5), (9, 5, 2, 6)],
             2: [(0, 7, 16, 2), (7, 0, 2, 7), (3, 9, 2, 7), (0, 15, 16, 1)]}[style]
    return (16, 16, [(0, 0, 16, 16, c)] + [(x, y, w, h, d) for x, y, w, h in marks])


# ---- scenes ----

def actor(row, index, x, y, anim=-1, flags=2 | 8 | 16, script=-1, direction=3, action=0, **extra):
    """Scene actor info[44]: [0] class row, [1] index, [2] flags, [5] script, [6] animation, [7] action,
    [8] x, [9] y, [10..13] view box (map px), [15] direction; extra sets named indexes i<n>."""
    info = [0] * 44
    info[0:10] = [row, index, flags, 0, 0, script, anim, action, x, y]
    info[10:14] = [x - 24, y - 40, x + 24, y + 8]
    info[15] = direction
    for k, v in extra.items():
        info[int(k[1:])] = v
    return info


def settings(index, image, monster_level=1):
    """Scene settings: [15] weather (0 none), [16] image sm/<id>, [17] camera actor (-1 = hero),
    [18] base monster level, [19] scene mode."""
    return actor(C_SETTINGS, index, 0, 0, flags=0, i15=0, i16=image, i17=-1, i18=monster_level, i19=0)


def monster(row, index, x, y, unit, level, ai, respawn):
    """Monster: [19]/[20] sight reach/width, [25]/[26] attack width/reach, [27..30] attack-choice
    thresholds (0..99 roll), [33] unit row in gameData.bin, [34] level, [42] AI kind, [18] respawn."""
    return actor(row, index, x, y, MONSTER, direction=0, i18=respawn, i19=96, i20=48, i25=20, i26=28,
                 i27=40, i28=70, i29=90, i30=100, i33=unit, i34=level, i42=ai)


def at(tx, ty):
    return tx * 16 + 8, ty * 16 + 12


def level_actors(lv):
    hero = lambda tx, ty: actor(C_HERO, 0, *at(tx, ty), HERO)
    if lv == 0:
        return [hero(4, 4), settings(1, 0),
                actor(C_NPC, 2, *at(8, 10), NPC, flags=2 | 8 | 16 | 32, script=0),
                actor(C_TRIGGER, 3, *at(6, 12), ZONE, flags=2 | 8 | 32, script=1),
                monster(C_MONSTER20, 4, *at(16, 8), 1, 1, 1, 20),
                monster(C_MONSTER30, 5, *at(28, 12), 2, 2, 3, 0),
                actor(C_ITEM50, 6, *at(6, 16), ITEM, action=0, i19=30, i20=2),  # [19] amount, [20] 2 = HP
                actor(C_ITEM60, 7, *at(14, 21), ITEM, action=3, i18=30, i19=20, i20=0),  # money, respawns
                actor(C_ZONE101, 8, *at(24, 24), ZONE, flags=2 | 8, action=1, i19=0),  # [19] dialog text
                actor(C_TRIGGER, 9, *at(37, 26), ZONE, flags=2 | 8, script=2),
                actor(C_TRIGGER, 10, *at(18, 25), ZONE, flags=2 | 8 | 32, script=3)]
    if lv == 1:
        return [hero(12, 10), settings(1, 1, 2),
                actor(C_TRIGGER, 2, *at(2, 2), ZONE, flags=2 | 8, script=0),
                monster(C_MONSTER20, 3, *at(5, 10), 1, 1, 1, 10),
                monster(C_MONSTER20, 4, *at(20, 10), 1, 1, 1, 10),
                monster(C_MONSTER20, 5, *at(12, 4), 1, 1, 1, 10),
                monster(C_MONSTER30, 6, *at(12, 16), 2, 2, 3, 10)]
    if LEVEL_LAYOUT[lv] == 2:  # town
        return [hero(12, 12), settings(1, 2), actor(C_NPC, 2, *at(12, 7), NPC)]
    return [hero(5, 8), settings(1, 3),
            monster(C_MONSTER20, 2, *at(16, 5), 1, 1, 1, 20), monster(C_MONSTER20, 3, *at(16, 12), 1, 1, 1, 20)]


def trailers(lv):
    """Level 0 trailer 0 (started by script 1): the NPC (actor 2) walks 48 px right and stops.
    Step: s2 time (frames), u1 action, u1 unused, s2 x, s2 y, u1 flags (1 face right, 8 end)."""
    if lv != 0:
        return []
    x, y = at(8, 10)
    steps = [(0, 3, x, y, 1), (24, 3, x + 48, y, 1), (30, 0, x + 48, y, 1), (40, 0, x + 48, y, 8)]
    return [(45, [(2, steps)])]


def scenes_bin():
    entries = []
    for lv in range(LEVELS):
        infos = level_actors(lv)
        assert all(info[1] == i for i, info in enumerate(infos))
        out = Out().s(3 + lv, 0).i(2 if lv == 1 else 0).s(0).s(len(infos))  # text section, flags (2 = waves)
        pos = 0
        for info in infos + [[]]:
            out.i(pos)
            pos += 2 * len(info)
        for info in infos:
            out.s(*info)
        out.b(len(trailers(lv)))
        for length, moves in trailers(lv):
            out.s(length).b(len(moves))
            for actor_id, steps in moves:
                out.s(actor_id).b(len(steps))
                for t, act, x, y, flags in steps:
                    out.s(t).b(act).b(0).s(x, y).b(flags)
        entries.append(bytes(out.buf))
    return entries


# ---- config, strings, game data ----

def config_bin(scene_entries):
    out = Out().b(LEVELS)
    pos = 0
    for e in scene_entries + [b'']:
        out.i(pos)
        pos += len(e)
    out.s(DIALOG_ICONS, 0, ICONS, UI, ANIMATION_COUNT, TILE_SET_COUNT, MODULE_COUNT)
    for lv in range(LEVELS):
        ids = sorted({UI, ICONS, DIALOG_ICONS, EFFECT, PROJECTILE, DIALOG_ANIM}
                     | {info[6] for info in level_actors(lv) if info[6] >= 0})
        out.s(len(ids)).s(*ids)
    out.b(len(CLASSES))
    for row, (kind, flags) in enumerate(CLASSES):
        out.s(row, kind).b(0).b(flags).b(0)
    return out.buf


ABOUT = ('Trò chơi nhập vai hành động. Hãy cùng chàng kiếm sĩ trẻ phiêu lưu qua nhiều vùng đất, '
         'đánh bại quái vật, giúp đỡ dân làng và trở nên mạnh mẽ hơn. Phiên bản 1.0.')
HELP = ('Di chuyển: dùng các phím mũi tên. Tấn công: bấm phím giữa hoặc phím 5; bấm liên tục để ra '
        'đòn liên hoàn. Các phím mềm dùng để chọn và quay lại trong trình đơn. '
        'Chiến đấu: đánh bại quái vật để nhận kinh nghiệm. Khi đủ kinh nghiệm, nhân vật lên cấp, được '
        'hồi đầy sinh lực và ma lực, và nhận thêm điểm tiềm năng. Đòn chí mạng gây sát thương gấp đôi. '
        'Khi sinh lực về không, nhân vật gục ngã; bạn có thể hồi sinh, về thành hoặc trở lại trình đơn chính. '
        'Vật phẩm: nhặt vật phẩm trên đường để hồi phục. Một số vật phẩm sẽ xuất hiện lại sau một lúc. '
        'Nhiệm vụ: nói chuyện với dân làng để nhận nhiệm vụ. Đi vào cổng dịch chuyển để sang vùng đất mới. '
        'Lưu trữ: trò chơi có ba ô lưu trữ. Chọn "Chơi tiếp" ở trình đơn chính để chơi tiếp từ lần lưu gần nhất.')
LEVEL_NAMES = ['Đồng Cỏ Xanh', 'Đấu Trường', 'Rừng Trúc', 'Thung Lũng Gió', 'Hang Đá', 'Bến Sông Cũ',
               'Núi Lửa', 'Đầm Lầy', 'Sa Mạc Vàng', 'Núi Tuyết', 'Cổ Mộ', 'Thị Trấn Nhỏ', 'Rừng Sâu',
               'Tháp Cổ', 'Điện Thần', 'Thành Chủ']
PROMPTS = ['Chưa có dữ liệu lưu trữ!', 'Đã lưu trò chơi.', 'Lưu trò chơi không thành công.',
           'Bạn có muốn mua gói này không?', 'Không đủ tiền.', 'Túi đồ đã đầy.', 'Nhận được vật phẩm.',
           'Chúc mừng! Nhân vật đã lên cấp.', 'Ma lực không đủ.', 'Kỹ năng chưa hồi phục.',
           'Đã nhận nhiệm vụ mới.', 'Hoàn thành nhiệm vụ!', 'Cửa đã bị khóa.', 'Cần có chìa khóa để đi tiếp.',
           'Đã xóa dữ liệu lưu trữ.', 'Ô lưu trữ này còn trống.', 'Sinh lực đã được hồi đầy.',
           'Không thể dùng vật phẩm lúc này.', 'Đã trang bị.', 'Đã tháo trang bị.',
           'Bạn có muốn mua thêm gói hỗ trợ không?', 'Mua thành công.', 'Mua không thành công.',
           'Không thể lưu trữ lúc này.', 'Vùng đất này chưa mở.', 'Hãy đánh bại hết quái vật.',
           'Đợt quái vật mới xuất hiện!', 'Bạn đã vượt qua thử thách.', 'Bạn có muốn thoát trò chơi không?',
           'Thoát trò chơi? Tiến trình chưa lưu sẽ bị mất.']
TIPS = ['Bấm phím tấn công liên tục để ra đòn liên hoàn.', 'Nói chuyện với dân làng để nhận nhiệm vụ.',
        'Nhớ lưu trò chơi thường xuyên.', 'Lên cấp sẽ hồi đầy sinh lực và ma lực.',
        'Một số vật phẩm sẽ xuất hiện lại sau một lúc.', 'Đòn chí mạng gây sát thương gấp đôi.']
PROMO = 'Ủng hộ trò chơi để mở khóa toàn bộ vùng đất và nhận thêm nhiều phần thưởng hấp dẫn!'


def string_bin():
    """Section 0: [0] about, [1] help, [2..17] level names, [18..47] prompts, [48..] tips as
    {unused, style, text}. Section 1 empty, 2 promo, 3 + level: that level's texts."""
    assert len(LEVEL_NAMES) == LEVELS and len(PROMPTS) == 30
    tips = [s for k, text in enumerate(TIPS) for s in ('', str(k % 6), text)]
    sections = [[ABOUT, HELP] + LEVEL_NAMES + PROMPTS + tips, [], [PROMO]]
    sections += [[name, 'Khu vực: ' + name] for name in LEVEL_NAMES]
    entries = []
    for strings in sections:
        out = Out().s(len(strings))
        for text in strings:
            out.utf(text)
        entries.append(bytes(out.buf))
    return table(entries, '>h')


STAT_NAMES = ['Sinh lực', 'Sinh lực tối đa', 'Ma lực', 'Ma lực tối đa', 'Tấn công', 'Phòng thủ',
              'Nhanh nhẹn', 'Chính xác', 'Chí mạng', 'Né tránh', 'May mắn', 'Kinh nghiệm']
# Unit rows: per stat (c3, c2, c1, c0), value = c3*L^3/100 + c2*L^2/100 + c1*L/100 + c0/100 (Fighter.buildStats).
# [11] is experience to the next level for the hero and the experience reward for a monster.
UNITS = [
    ('Kiếm sĩ', 'Nhân vật chính', {0: (0, 0, 2000, 8000), 1: (0, 0, 2000, 8000), 2: (0, 0, 500, 1500),
                                   3: (0, 0, 500, 1500), 4: (0, 0, 300, 1200), 5: (0, 0, 100, 400),
                                   8: (0, 0, 0, 500), 11: (0, 500, 2000, 2500)}),
    ('Yêu tinh', 'Quái vật nhỏ', {0: (0, 0, 1000, 3000), 1: (0, 0, 1000, 3000), 4: (0, 0, 200, 800),
                                  5: (0, 0, 100, 200), 8: (0, 0, 0, 300), 11: (0, 0, 500, 1000)}),
    # hits harder than the hero heals without activation (50 HP every 21 frames), so he can die
    ('Quỷ đỏ', 'Quái vật mạnh', {0: (0, 0, 1500, 3000), 1: (0, 0, 1500, 3000), 4: (0, 0, 1000, 2000),
                                 5: (0, 0, 100, 300), 8: (0, 0, 0, 500), 11: (0, 0, 800, 1000)}),
]


def game_data_bin():
    out = Out().b(0).i(0).b(0)  # no offsets, unused byte
    out.b(len(STAT_NAMES))
    for name in STAT_NAMES:
        out.utf(name)
    out.b(0).b(0).b(0).b(0)  # labels, groups, items, skills
    out.b(0).b(0).b(0)  # npcs, shops, quests
    out.b(len(UNITS))
    for name, text, effects in UNITS:
        out.utf(name).utf(text).s(*[0] * 15).s(len(STAT_NAMES))
        for k in range(len(STAT_NAMES)):
            out.s(*effects.get(k, (0, 0, 0, 0)))
        out.s(*[0] * 5).s(0).b(0)  # defaults, no bonuses, no links
    return out.b(0).b(0).buf  # maps, areas


def images():
    write('img/logo_1.png', png(320, 240, [(0, 0, 320, 240, 0x000000), (100, 90, 120, 60, 0xd0a020)]))
    write('img/logo_2.png', png(320, 240, [(0, 0, 320, 240, 0x102040), (120, 80, 80, 80, 0x60a0e0)]))
    write('img/logo_3.png', png(320, 240, [(0, 0, 320, 240, 0x301010), (60, 105, 200, 30, 0xe04040)]))
    write('img/skip.png', png(32, 14, [(0, 0, 32, 14, 0xffffff), (1, 1, 30, 12, 0x404040), (12, 4, 8, 6, 0xffffff)]))
    # edge strip of the warp cover, drawn turned to frame the four edges
    write('img/dialogCover.png', png(320, 8, [(0, 0, 320, 8, 0x000000), (0, 6, 320, 1, 0x808080)]))
    write('img/recommend1.png', png(200, 100, [(0, 0, 200, 100, 0x305090), (10, 10, 180, 80, 0x60a0e0)]))
    write('img/recommend2.png', png(200, 100, [(0, 0, 200, 100, 0x503090), (10, 10, 180, 80, 0xa060e0)]))
    # sound prompt: regions (0,0,43,43), (0,43,85,15) and (43,27,15,15) are drawn
    write('img/music.png', png(85, 58, [(0, 0, 43, 43, 0xd0a020), (43, 27, 15, 15, 0x40c040), (0, 43, 85, 15, 0xffffff)]))
    colours = {FLOOR: 0x3c8c3c, FLOOR2: 0x3c8c3c, WALL: 0x4a3c2e, PATH: 0xb49b6e}
    for lid, (_, tiles) in LAYOUTS.items():  # scene image: one pixel per tile
        write('img/sm/%d.png' % lid, png(len(tiles[0]), len(tiles),
                                         [(x, y, 1, 1, colours[t]) for y, row in enumerate(tiles) for x, t in enumerate(row)]))


def main():
    ani_dir = os.path.join(RES, 'bin', 'ani')
    if os.path.isdir(ani_dir):
        for name in os.listdir(ani_dir):
            os.remove(os.path.join(ani_dir, name))
    anims, modules = animations()
    for aid, a in anims.items():
        assert aid < ANIMATION_COUNT
        write('bin/ani/%da.bin' % aid, a.bytes())
    for mid, data in modules.items():
        assert mid < MODULE_COUNT
        write('bin/ani/%dm.bin' % mid, data)
    scenes = scenes_bin()
    write('bin/scenes.bin', b''.join(scenes))
    write('bin/config.bin', config_bin(scenes))
    write('bin/string.bin', string_bin())
    write('bin/map.bin', map_bin())
    write('bin/gameData.bin', game_data_bin())
    images()
    for helper in ('gen_scripts.py', 'gen_store.py', 'gen_sounds.py'):
        path = os.path.join(TOOLS, helper)
        if os.path.exists(path):
            subprocess.check_call([sys.executable, path])


if __name__ == '__main__':
    main()
