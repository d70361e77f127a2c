#!/usr/bin/env python3
"""Writes src/main/resources/bin/script.bin (read by Script.java) with a tiny assembler.

Layout: s2 V; u1 varTypes[V]; s1 L; s4 off[L + 1] (from the end of this table); per level:
  s2 levelScript (the hero's script, -1 none); s2 S; s2 scriptOffsets[S + 1]; u2 N; u1 scriptData[N];
  s2 T; T x { UTF text; s2 n; s2 signs[n] }; s2 O; O x { UTF title; u1 m; m x UTF }.
Script: u1 E; E x { u1 cond, s2 a, s2 b, s2 entry }, then code. cond ALWAYS 0 (the actor's class has
checked that the hero reached it), DYING 1 (flag 64), WHEN 2 (value(a) >= b). Offsets count from the
script's first byte.
Values: k >= 0 vars[k]; WAVE_ACTIVE -1, WAVE_ANNOUNCED -2, WAVE_CLEARING -3, WAVE_READY -4,
BOSS_WAVE -5, WAVE_KILLS -6, WAVE_ENEMIES -7, BUFF_ACTIVE -8, LEVEL -9; opt(i) = -100 - i;
task(i) = -200 - i.
Opcodes (operands: b u1, h s2, t label (s2), x text (s2 id), o option (u1 id); actor -1 = owner, 0 = hero):
 0 END  1 GOTO t  2 IF k cmp v t (EQ NE LT GE)  3 SET k v  4 ADD k v
 5 DIALOG type actor text action (BUBBLE 0, BOX 1, CAPTION 3, SLIDE 4, ANIM 5)  6 OPTION o
 7 CAMERA x y speed  8 CAMACTOR actor speed  9 TRAILER actor gone  10 WARP level x y dir
 11 WAIT n  12 WALK actor dx dy n  13 EFFECT index frames param  14 MESSAGE icon text  15 EXP n
 16 PROMPT type index  17 TOAST text  18 NOTICE text  19 CREATE actor x y  20 CLONE actor x y
 21 STAT actor i v  22 FLAGS actor set clear  23 SCENEMODE m  24 SOUND on  25 SAVE  26 LOADSLOT mode
 27 PROMO  28 STORE item  29 SKIP t  30 AUTOPLAY delay  31 PARALLEL follow t  32 STATE actor s
Text signs: {n} line break, {iK} icon K, {cK} colour K (Util.colors), {d} default colour.
"""
import os
import re
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'bin', 'script.bin')
LEVELS = 16

OPS = {'END': (0, ''), 'GOTO': (1, 't'), 'IF': (2, 'hbht'), 'SET': (3, 'hh'), 'ADD': (4, 'hh'),
       'DIALOG': (5, 'bhxh'), 'OPTION': (6, 'o'), 'CAMERA': (7, 'hhh'), 'CAMACTOR': (8, 'hh'),
       'TRAILER': (9, 'hh'), 'WARP': (10, 'bhhb'), 'WAIT': (11, 'h'), 'WALK': (12, 'hhhh'),
       'EFFECT': (13, 'bhh'), 'MESSAGE': (14, 'bx'), 'EXP': (15, 'h'), 'PROMPT': (16, 'bb'),
       'TOAST': (17, 'x'), 'NOTICE': (18, 'x'), 'CREATE': (19, 'hhh'), 'CLONE': (20, 'hhh'),
       'STAT': (21, 'hhh'), 'FLAGS': (22, 'hhh'), 'SCENEMODE': (23, 'b'), 'SOUND': (24, 'b'),
       'SAVE': (25, ''), 'LOADSLOT': (26, 'b'), 'PROMO': (27, ''), 'STORE': (28, 'b'), 'SKIP': (29, 't'),
       'AUTOPLAY': (30, 'h'), 'PARALLEL': (31, 'bt'), 'STATE': (32, 'hh')}
ALWAYS, DYING, WHEN = range(3)
EQ, NE, LT, GE = range(4)
BUBBLE, BOX, CAPTION, SLIDE, ANIM = 0, 1, 3, 4, 5
WAVE_ACTIVE, WAVE_ANNOUNCED, WAVE_CLEARING, WAVE_READY, BOSS_WAVE, WAVE_KILLS, WAVE_ENEMIES, BUFF_ACTIVE, LEVEL = \
    range(-1, -10, -1)
KILLS = 1  # var 1 = Script.counters[1], counted by Hero.onFlee
ACTIVATED = 129  # var 129 = item 0 bought (MainCanvas, GameMain)


def opt(i):
    return -100 - i


def task(i):
    return -200 - i


def signs(text):
    """Strips the sign marks; returns (plain text, [position, type, value, ...])."""
    plain, out, pos = '', [], 0
    for part in re.split(r'(\{[^}]*\})', text):
        m = re.fullmatch(r'\{(n|d|i\d+|c\d+)\}', part)
        if m:
            code = m.group(1)
            out += [len(plain)] + {'n': [0, 0], 'd': [3, 0]}.get(code, [1 if code[0] == 'i' else 2, int(code[1:] or 0)])
        else:
            assert '{' not in part and '}' not in part, part
            plain += part
    return plain, out


class Level:
    def __init__(self, level_script=-1):
        self.level_script, self.scripts, self.texts, self.options = level_script, [], [], []

    def text(self, s):
        self.texts.append(signs(s))
        return len(self.texts) - 1

    def option(self, title, items):
        self.options.append((title, items))
        return len(self.options) - 1

    def script(self):
        self.scripts.append(Asm(self))
        return self.scripts[-1]

    def bytes(self):
        data, offsets = b'', [0]
        for s in self.scripts:
            data += s.bytes()
            offsets.append(len(data))
        out = struct.pack('>hh', self.level_script, len(self.scripts)) + struct.pack('>%dh' % len(offsets), *offsets)
        out += struct.pack('>H', len(data)) + data + struct.pack('>h', len(self.texts))
        for plain, sg in self.texts:
            out += utf(plain) + struct.pack('>h%dh' % len(sg), len(sg), *sg)
        out += struct.pack('>h', len(self.options))
        for title, items in self.options:
            out += utf(title) + struct.pack('>B', len(items)) + b''.join(utf(i) for i in items)
        return out


class Asm:
    def __init__(self, level):
        self.level, self.events, self.code, self.labels, self.fixups = level, [], bytearray(), {}, []

    def on(self, cond, label, a=0, b=0):
        self.events.append((cond, a, b, label))

    def label(self, name):
        self.labels[name] = len(self.code)

    def __getattr__(self, name):
        code, fmt = OPS[name]

        def emit(*args):
            assert len(args) == len(fmt), (name, args)
            self.code.append(code)
            for f, v in zip(fmt, args):
                if f == 't' and isinstance(v, str):
                    self.fixups.append((len(self.code), v))
                    v = 0
                elif f == 'x':
                    v = self.level.text(v)
                elif f == 'o':
                    v = self.level.option(*v)
                self.code += struct.pack('>B' if f in 'bo' else '>h', v)
        return emit

    def bytes(self):
        head = 1 + 7 * len(self.events)
        for at, name in self.fixups:
            self.code[at:at + 2] = struct.pack('>h', head + self.labels[name])
        out = struct.pack('>B', len(self.events))
        for cond, a, b, label in self.events:
            out += struct.pack('>Bhhh', cond, a, b, head + self.labels[label])
        return out + bytes(self.code)


def utf(s):
    b = s.encode('utf-8')  # no NUL or supplementary characters here, so modified UTF-8 is the same
    return struct.pack('>H', len(b)) + b


def level0():
    lv = Level()
    # 0: the NPC (actor 2): paced talk with signs, a choice, the other dialog types, a camera move, the store.
    s = lv.script()
    s.on(ALWAYS, 'start')
    s.label('start')
    s.IF(20, EQ, 1, 'again')
    s.SET(20, 1)
    s.SET(task(12), 1)
    s.PARALLEL(1, 'pace')
    s.DIALOG(BUBBLE, -1, 'Chào {c1}dũng sĩ{d}! Ta là trưởng làng {i1} của {c6}Đồng Cỏ Xanh{d}.{n}'
             'Dạo này quái vật {i2} kéo về quanh làng ngày một đông, dân làng không dám ra đồng. '
             'Phía đông có cổng dịch chuyển dẫn tới {c4}Đấu Trường{d}, nơi các dũng sĩ luyện tập. '
             'Hãy cẩn thận, và nhớ ghé lại đây khi cần lời khuyên nhé!', -1)
    s.GOTO('ask')
    s.label('again')
    s.DIALOG(BUBBLE, -1, 'Lại là ngươi à, {c4}dũng sĩ{d}? Ta vẫn ở đây.', -1)
    s.label('ask')
    s.OPTION(('Ngươi muốn gì?', ['Nghe kể chuyện', 'Nhìn quanh làng', 'Kích hoạt trò chơi', 'Lưu trò chơi', 'Tạm biệt']))
    s.IF(opt(0), EQ, 0, 'story')
    s.IF(opt(0), EQ, 1, 'look')
    s.IF(opt(0), EQ, 2, 'shop')
    s.IF(opt(0), EQ, 3, 'save')
    s.DIALOG(BUBBLE, -1, 'Đi đường cẩn thận nhé!', -1)
    s.END()
    s.label('story')
    s.DIALOG(BOX, -1, 'Ngày xưa, làng ta yên bình lắm. Từ khi cổng dịch chuyển mở ra, quái vật '
             'từ {c1}Đấu Trường{d} tràn sang.', -1)
    s.DIALOG(CAPTION, -1, 'Nhiều năm về trước...', -1)
    s.DIALOG(SLIDE, -1, 'Làng Đồng Cỏ Xanh', -1)
    s.DIALOG(ANIM, -1, '', 0)
    s.END()
    s.label('look')
    s.CAMERA(480, 200, 6)
    s.WAIT(15)
    s.CAMACTOR(0, 6)
    s.END()
    s.label('shop')
    s.STORE(0)
    s.IF(ACTIVATED, EQ, 1, 'active')
    s.TOAST('Trò chơi chưa được kích hoạt.')
    s.END()
    s.label('active')
    s.TOAST('Trò chơi đã được kích hoạt. Cảm ơn bạn!')
    s.END()
    s.label('save')
    s.SAVE()
    s.PROMPT(0, 1)
    s.END()
    s.label('pace')  # parallel: the speaker paces while the bubble follows it
    s.WALK(-1, 1, 0, 12)
    s.WALK(-1, -1, 0, 12)
    s.END()

    # 1: zone (actor 3): trailer 0 walks the NPC 48 px right; the zone is used up.
    s = lv.script()
    s.on(ALWAYS, 'start')
    s.label('start')
    s.DIALOG(CAPTION, 0, 'Có tiếng bước chân...', -1)
    s.TRAILER(2, -1)
    s.DIALOG(BUBBLE, 2, 'Ta sang bên này đứng cho mát.', -1)
    s.SET(task(13), 1)
    s.END()

    # 2: zone (actor 9): warp to the arena.
    s = lv.script()
    s.on(ALWAYS, 'start')
    s.label('start')
    s.SET(21, 1)
    s.WARP(1, 200, 172, 1)

    # 3: zone (actor 10): a skippable cutscene whose pages turn by themselves, then rewards.
    s = lv.script()
    s.on(ALWAYS, 'start')
    s.label('start')
    s.SKIP('after')
    s.SOUND(0)
    s.AUTOPLAY(30)
    s.DIALOG(BOX, 0, 'Một tấm bia cổ nằm giữa bãi cỏ. Trên bia khắc dòng chữ đã mờ: {c5}"Ai vượt qua mười đợt '
             'quái vật ở Đấu Trường sẽ được cả làng ghi nhớ."{d}{n}Dưới chân bia có một bình thuốc {i3} '
             'còn nguyên, như thể ai đó để lại cho người đi sau. Bấm phím mềm phải để bỏ qua.', -1)
    s.DIALOG(BOX, 0, 'Có lẽ nên ghé {c4}Đấu Trường{d} xem sao.', -1)
    s.label('after')
    s.AUTOPLAY(0)
    s.SOUND(1)
    s.STAT(-1, 5, -1)
    s.EFFECT(1, 4, 2)
    s.EXP(50)
    s.MESSAGE(5, 'Nhận được bình thuốc')
    s.NOTICE('Nhiệm vụ mới: vượt qua các đợt quái vật ở Đấu Trường.')
    s.SET(task(14), 1)
    s.END()
    return lv


def level1():
    lv = Level(level_script=1)
    # 0: zone (actor 2): back to the village, next to the portal.
    s = lv.script()
    s.on(ALWAYS, 'start')
    s.label('start')
    s.WARP(0, 552, 428, 0)

    # 1: the hero's level script runs the waves MainCanvas times: the announced wave brings the
    # fallen monsters back, and enough kills start the next wave (every tenth a boss wave).
    s = lv.script()
    s.on(WHEN, 'spawn', WAVE_ANNOUNCED, 1)
    s.on(WHEN, 'next', KILLS, 4)
    s.label('spawn')
    s.SET(WAVE_ANNOUNCED, 0)
    s.SET(WAVE_CLEARING, 1)
    s.PROMPT(0, 26)
    s.END()
    s.label('next')
    s.SET(KILLS, 0)
    s.EXP(20)
    s.ADD(53, 1)
    s.IF(53, LT, 10, 'timed')
    s.ADD(54, 1)
    s.SET(BOSS_WAVE, 1)
    s.CREATE(6, 200, 100)
    s.TOAST('Đợt cuối của vòng này!')
    s.END()
    s.label('timed')
    s.SET(WAVE_ACTIVE, 1)
    s.MESSAGE(6, 'Đã hạ đủ quái vật!')
    s.END()
    return lv


def main():
    var_types = [1] * 256
    var_types[KILLS] = var_types[57] = 2
    var_types[ACTIVATED] = 0
    levels = [level0(), level1()] + [Level() for _ in range(LEVELS - 2)]
    entries = [lv.bytes() for lv in levels]
    out = struct.pack('>h', len(var_types)) + bytes(var_types) + struct.pack('>b', LEVELS)
    pos = 0
    for e in entries + [b'']:
        out += struct.pack('>i', pos)
        pos += len(e)
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, 'wb') as f:
        f.write(out + b''.join(entries))


if __name__ == '__main__':
    main()
