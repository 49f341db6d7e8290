#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: info.bar and data000.bar ... data009.bar.

Run from anywhere:  python3 tools/makedata.py
Standard library only. The layouts are the ones the code reads (loadResourceIndex, loadBank,
buildTileTable/readRecord, BitmapFont.load, the table loaders and readState); the notes are in
the design notes on the data files. Containers and tables are big-endian, sprite blobs
little-endian. All art is placeholder: plain filled shapes in one palette colour, a 3x5 pixel font.
"""
import math, os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
be = lambda fmt, *v: struct.pack('>' + fmt, *v)

# ---------------------------------------------------------------- texts (file 0, page p = id p)
NPAGES = 44          # ids 0..43; id 44 is the first sprite, so the pages must stop there
PAGE_MIN = 64        # records per page at least; unknown records hold FILL
FILL = '-'
T = {}               # text id -> text

def put(page, first, *texts):
    for i, s in enumerate(texts):
        T[page << 8 | first + i] = s

put(0x01, 0, 'Loading')
put(0x05, 1, 'Choose a ship', 'Show the other grid', 'Show the other grid', 'Fire')  # 0 * # 5
put(0x09, 3, 'Find and sink all the enemy ships first.', 'Campaign', 'Continue', 'Level',
    'Reset progress')
put(0x09, 12, 'Quit to the main menu?', 'Reset all progress?', 'No', 'Exit the game?',
    'Save the battle before exiting?', 'Save the battle before leaving?',
    'Leave the battle without saving?', 'Yes')
put(0x09, 0x16, 'Help')
put(0x09, 0x19, 'Enable sound?')
put(0x09, 0x1B, 'Quick battle', 'Campaign')
put(0x09, 0x21, 'Fire or confirm:')
put(0x09, 0x23, 'Play', 'More', 'Two players', 'Sound', 'Help', 'About', 'Exit')
put(0x09, 0x3D, 'Move the cursor:', 'Off', 'On')
put(0x09, 0x44, 'Resume', 'Fleets', 'End turn', 'Sound', 'Help', 'Main menu', 'Exit',
    'Play again?', 'Player 1', FILL, 'Player 2')
put(0x0E, 0, 'Back', 'Cancel', FILL, FILL, 'Menu', 'Menu', 'Next', FILL, FILL, FILL, 'Exit',
    FILL, 'Resume', 'Select', 'Skip')
put(0x0F, 0, 'Enemy fleet', FILL, 'Your fleet')
put(0x10, 1, 'Press any key')
VERSION_ROOM = 10    # '*' and the 9 spaces after it take a MIDlet-Version of up to 10 chars
put(0x13, 0,
    'About\n\nVersion *' + ' ' * (VERSION_ROOM - 1) + '\n\nHidden fleets, two grids,\none winner.',
    'Two fleets hide on\ntwo grids. Take turns\nfiring at the enemy\ngrid to find its ships.',
    'Each turn you get one\nshot for every ship you\nstill have afloat, or\nthe fixed number the\nbattle sets.',
    'Ships:\nCarrier - 5 cells\nBattleship - 4 cells\nCruiser - 3 cells\nSubmarine - 2 cells\nPatrol boat - 1 cell',
    'A light mark is a miss.\nA red mark is a hit.\nA ship sinks when all\nof its cells are hit.',
    'Fire burns on your\ndamaged ships. A sunk\nship leaves a dark mark.',
    'Miss too often and your\nofficer will point at\na cell to try.',
    'The campaign has twelve\nbattles. Win one to\nunlock the next.',
    'Quick battle puts two\nequal fleets on a\n10 by 10 sea.',
    'Two players share one\nphone. Pass it on when\nyour turn ends.',
    'Leaving a campaign\nbattle lets you save it\nand resume it later.',
    'Your rank after a battle\ndepends on your aim and\nthe ships you kept.',
    'Thank you for playing!')
put(0x14, 0, 'Shots', 'Accuracy %', 'Turns', 'Ships sunk', 'Ships lost', 'Best score')
put(0x14, 10, 'Statistics')
put(0x1F, 0, 'The enemy fleet is sunk.')
put(0x20, 0, 'Grade', 'Cadet', 'Ensign', 'Lieutenant', 'Commander', 'Captain', 'Commodore',
    'Admiral')
put(0x21, 0, 'Deckhand', 'Seaman', 'Gunner', 'Bosun', 'Mate', 'Officer', 'Ace', 'Sea legend')
put(0x22, 0, 'Campaign complete',
    'You won every battle. The seas are safe again. Well done!',
    'Your fleet is sunk.', FILL, FILL, 'Victory!')
# dialog row texts (table 48); 8962 is the text0 the code tests for the promotion row
put(0x23, 0, 'Your turn', 'Enemy turn', 'Promoted!', 'Hit!', 'Miss', 'Ship sunk', '%s sunk!',
    'Submarine down', 'Pass the phone',
    'Hand the phone to the other player, then press a key.',
    'You have %l ships left.', 'The enemy has %o ships left.', 'Fire away!', 'New grade:',
    'Report')
put(0x25, 0, 'Miss', 'Hit', 'Sunk')
UNITS = [('Carrier', 5), ('Battleship', 4), ('Cruiser', 3), ('Submarine', 2), ('Patrol boat', 1),
         ('Seaplane', 1), ('Bomber', 1), ('Fighter', 1), ('Airship', 1), ('Mine', 1)]
put(0x26, 0, *[n for n, _ in UNITS])
put(0x28, 1, 'Incoming fire')        # replay banner and hand-over title
put(0x2A, 0, 'Ready for the next battle?', FILL, FILL, FILL, 'Try again?')

# scripted lines (table 47): 47 scripts of (speaker, text) steps; speaker 0 = the player's
# panel (bottom), 1 = the opponent's (top). One line of at most 119 px per step.
CHATTER = [(1, 'You will never find us.'), (0, 'All guns are ready.'), (1, 'Surrender now!'),
           (0, 'Enemy ahead, Captain.'), (1, 'We know where you are.'), (0, 'Keep firing!'),
           (1, 'Is that all you have?'), (0, 'Good shooting!'), (1, 'Lucky shot.'),
           (0, 'We are taking hits!'), (1, 'Our guns are hot.'), (0, 'Steady as she goes.'),
           (1, 'Your fleet will sink.'), (0, 'Hold the line!'), (1, 'Fire, fire, fire!'),
           (0, 'Reload the guns.'), (1, 'You missed again.'), (0, 'They are close now.')]
HINTS = {19: ['Five misses in a row.', 'Try near %t.'], 20: ['Nothing yet.', 'Aim at %t.'],
         21: ['Too few hits.', 'Try %t next.']}
# Steps 1, 3, 4, 8, 10 go on when their script ends (mode 0); the others wait for the player
# (mode 2 holds the last line): 0 a cursor move, 2 FIRE, 5 the hint cell, 6 and 7 a shot, 9 a ship.
TUTORIAL = {   # script id -> (mode, lines); steps 0..10 are scripts 35..46 (36 replaces 35)
    35: (2, ['Welcome aboard, Captain.', 'Move the cursor with', 'the arrow keys.']),
    36: (2, ['Welcome aboard, Captain.', 'Move the cursor with', 'keys 1, 3, 7 and 9.']),
    37: (0, ['This grid is your fleet.', 'The enemy cannot see it.']),
    38: (2, ['Press 5 to start', 'the battle.']),
    39: (0, ['Now the enemy grid.', 'Its ships are hidden.']),
    40: (0, ['Each ship you have left', 'gives you one shot.']),
    41: (2, ['Move to the marked', 'cell at %t.']),
    42: (2, ['Fire at %t now.']),
    43: (2, ['Good. Fire once more.']),
    44: (0, ['Your ships can be', 'chosen one by one.']),
    45: (2, ['Pick your carrier', 'and press 5.']),
    46: (0, ['Now sink them all.', 'Good luck, Captain!'])}
SCRIPTS = []
for i in range(47):
    if i in HINTS:
        mode, steps = 0, [(0, s) for s in HINTS[i]]
    elif i in TUTORIAL:
        mode, steps = TUTORIAL[i][0], [(0, s) for s in TUTORIAL[i][1]]
    else:
        mode, steps = 0, [CHATTER[i % len(CHATTER)]]
    SCRIPTS.append((mode, steps))
script_ids = {}
for mode, steps in SCRIPTS:               # texts on pages 0x24 (chatter, hints) and 0x27 (tutorial)
    for _, s in steps:
        if s not in script_ids:
            page = 0x27 if any(s in l for _, l in TUTORIAL.values()) else 0x24
            n = sum(1 for k in script_ids.values() if k >> 8 == page)
            script_ids[s] = page << 8 | n
            T[script_ids[s]] = s

# dialog rows (table 48): text0, text1, text2, layout (5 box, 7 two texts, 8 full screen)
D = lambda r: 0x2300 | r
DIALOG = [(-1, D(0), D(12), 5), (-1, D(1), D(11), 5), (-1, D(3), -1, 5), (-1, D(4), -1, 5),
          (D(14), -1, D(10), 7), (D(2), D(13), 0x2001, 5), (-1, D(5), D(6), 5),
          (-1, D(7), D(6), 5), (-1, D(8), D(9), 8)]

# ---------------------------------------------------------------- levels (table 53)
# (columns, rows, shots per turn (0 = ships afloat), pose, own types, enemy types)
LEVELS = [(6, 6, 0, 0, [0, 2, 4], [2, 3, 4]),                                  # 0 tutorial
          (7, 7, 0, 0, [0, 2, 4], [1, 3, 4]),
          (7, 7, 0, 0, [0, 1, 3, 4], [1, 2, 4]),
          (8, 8, 0, 1, [0, 1, 2, 4], [1, 2, 3, 4]),
          (8, 8, 2, 1, [0, 1, 2, 3], [0, 2, 3, 4]),
          (9, 9, 0, 2, [0, 1, 2, 3, 4], [0, 1, 2, 3, 4]),
          (9, 9, 0, 0, [0, 1, 2, 3, 4], [0, 1, 2, 3, 4, 4]),
          (10, 8, 0, 1, [0, 1, 2, 3, 4], [0, 1, 2, 2, 3, 4]),
          (10, 10, 3, 2, [0, 1, 2, 3, 4], [0, 1, 1, 2, 3, 4]),
          (11, 9, 0, 0, [0, 1, 2, 3, 4, 4], [0, 1, 2, 2, 3, 3, 4]),
          (11, 11, 0, 1, [0, 1, 2, 3, 4, 4], [0, 0, 1, 2, 3, 3, 4]),
          (12, 10, 4, 2, [0, 1, 2, 2, 3, 4], [0, 0, 1, 1, 2, 3, 4, 4]),
          (12, 12, 0, 2, [0, 1, 2, 3, 3, 4, 4], [0, 0, 1, 1, 2, 2, 3, 4, 4]),     # 12 last
          (10, 10, 0, 0, [0, 1, 2, 3, 4], [0, 1, 2, 3, 4])]                    # 13 quick / 2P
TITLES = ['Training', 'Coastal patrol', 'Harbour raid', 'Fog bank', 'Convoy escort',
          'Night watch', 'Open waters', 'Storm front', 'The narrows', 'Island chain',
          'Deep water', 'Iron wall', 'Final battle', 'Open sea']
for i, (c, r, shots, pose, own, foe) in enumerate(LEVELS):
    T[0x2900 | i] = TITLES[i]
    T[0x2910 | i] = 'Sink %d enemy ships' % len(foe)   # itemCount; loading screen only, no %

DIRS = [(1, 0), (0, -1), (-1, 0), (0, 1)]               # unit[4]: +x, -y, -x, +y

def place(seed, cols, rows, types):
    """Places a fleet with a fixed LCG: in the grid, no overlap, no two ships touching."""
    s = [seed]
    def rnd(n):
        s[0] = (s[0] * 1103515245 + 12345) & 0x7FFFFFFF
        return (s[0] >> 8) % n
    while True:
        taken, fleet = set(), []
        for t in types:
            for _ in range(300):
                x, y, d = rnd(cols), rnd(rows), rnd(4)
                cells = [(x + i * DIRS[d][0], y + i * DIRS[d][1]) for i in range(UNITS[t][1])]
                if all(0 <= a < cols and 0 <= b < rows and (a, b) not in taken for a, b in cells):
                    break
            else:
                break
            fleet.append((t, x, y, d))
            taken |= {(a + i, b + j) for a, b in cells for i in (-1, 0, 1) for j in (-1, 0, 1)}
        else:
            return fleet

def level_record(i):
    c, r, shots, pose, own, foe = LEVELS[i]
    rec = be('b', -1) + be('i', 0x800 if i < 13 else 0) + be('hhh', 0x2900 | i, 0x2910 | i, -1)
    rec += be('bbbbbb', 0, shots, c, r, i % 8, pose) + be('bbbbbb', -1, -1, -1, -1, -1, -1)
    for side, types in enumerate((own, foe)):
        units = b''.join(be('bbbb', *u) for u in place(1000 + 2 * i + side, c, r, types))
        rec += be('i', len(units)) + units
    return rec

# ---------------------------------------------------------------- stage and map geometry
TILESET, LAYER, SHIP0 = 56, 57, 58     # resource ids of the tileset, map layer, unit sprites
MAXC = 14                              # the layout takes any map up to 14 x 14
ORIGIN0 = (72, 114)                    # x/12 even, y/6 odd (sum odd); y >= 6*14 + 20
ORIGIN1 = (72 + 17 * 24, 114)          # 17 cells along the diagonal: the rings never meet
MAP_W = (ORIGIN1[0] + 24 * MAXC + 2 + 48 + 23) // 24
MAP_H = (ORIGIN0[1] + 6 * MAXC + 17 + 48 + 11) // 12

def map_layer():
    return (be('bbi', MAP_W, MAP_H, 0) + bytes(MAP_W * MAP_H) + be('i', 6)
            + be('hhh', 0, *ORIGIN0) + be('hhh', 1, *ORIGIN1))

GRID = [0x9CD8FF, 0xC8B8FF, 0x6C88C0]                   # grid lines, poses 0-2
MARKS = [0xFF4830, 0xA01010, 0xE8F4FF, 0x6890B8, 0x904040, 0x301818, 0xFFD040, 0xA07000]

def stage_table():
    out = be('i', 8)
    for _ in range(8):                  # all 8 stages alike: one sea, one layout
        out += be('hhhb', TILESET, LAYER, -1, 0) + be('i', 3) + be('3i', *GRID)
        for col in MARKS:               # hit, miss, sunk, "B": start then end colour, per pose
            out += be('i', 3) + be('3i', col, col, col)
    return out

def unit_table():
    out = be('i', 10)
    for t, (_, length) in enumerate(UNITS):
        ship = t < 5
        out += be('5h', 0x2600 | t, length, 0, 1 if ship else 0, 0) + be('i', 3)
        out += be('3h', SHIP0 + t if ship else -1, 0, -1)     # slots 8 (sprite), 9, 10
    return out

def script_table():
    out = be('i', 47)
    for mode, steps in SCRIPTS:
        out += be('bi', mode, 2 * len(steps))
        out += b''.join(be('hh', sp, script_ids[s]) for sp, s in steps)
    return out

# ---------------------------------------------------------------- sprites (little-endian)
def shape(pred, x0, y0, x1, y1):
    """Pixels (x, y) in [x0,x1) x [y0,y1) where pred holds at the pixel centre, cropped.
    Returns (module (w, h, bits), dx, dy)."""
    on = [(x, y) for y in range(y0, y1) for x in range(x0, x1) if pred(x + .5, y + .5)]
    xa, xb = min(x for x, _ in on), max(x for x, _ in on) + 1
    ya, yb = min(y for _, y in on), max(y for _, y in on) + 1
    pts = set(on)
    bits = [1 if (x, y) in pts else 0 for y in range(ya, yb) for x in range(xa, xb)]
    return (xb - xa, yb - ya, bits), xa, ya

rect = lambda w, h, dx=0, dy=0: ((w, h, [1] * (w * h)), dx, dy)

def iso(a0, a1, b0, b1):
    """Area a in [a0,a1], b in [b0,b1] in cell units (cell (a, b) spans a-.5..a+.5), drawn
    relative to cell (0, 0)'s point: cell centres sit at (12(a+b) + 12, 6(b-a) - 1)."""
    def inside(x, y):
        u, v = (x - 12) / 12, (y + 1) / 6
        return a0 <= (u - v) / 2 <= a1 and b0 <= (u + v) / 2 <= b1
    return shape(inside, -80, -50, 100, 50)

def ship(length, d, m=0.12):
    (dx, dy), n = DIRS[d], length - 1
    return iso(min(0, n * dx) - .5 + m, max(0, n * dx) + .5 - m,
               min(0, n * dy) - .5 + m, max(0, n * dy) + .5 - m)

def tri(w, h, point):  # filled triangle with its point 'up', 'down', 'left' or 'right'
    def inside(x, y):
        if point in ('up', 'down'):
            f = y / h if point == 'up' else 1 - y / h
            return abs(x - w / 2) <= f * w / 2
        f = x / w if point == 'left' else 1 - x / w
        return abs(y - h / 2) <= f * h / 2
    (mod, dx, dy) = shape(inside, 0, 0, w, h)
    return mod, dx - mod[0] // 2, dy - mod[1] // 2

def sprite(parts, frames, anims=(), colours=()):
    """parts: [(module, dx, dy)] where module is (w, h, bits) or an index into the modules met
    so far; frames: [[part index, ...]] (consecutive); anims: [[frame, ...]];
    colours: one opaque ARGB4444 colour per palette (entry 0 transparent). No modules = blank."""
    mods, pdata = [], []
    for mod, dx, dy in parts:
        if not isinstance(mod, int):
            mods.append(mod)
            mod = len(mods) - 1
        pdata.append(struct.pack('<Bbbb', mod, dx, dy, 0))
    out = bytes(6) + struct.pack('<H', len(mods)) + b''.join(struct.pack('<BB', w, h) for w, h, _ in mods)
    out += struct.pack('<H', len(pdata)) + b''.join(pdata) + struct.pack('<H', len(frames))
    for f in frames:
        # the font's frame 0 lists 256 glyph parts; its u8 count is never used as a group
        out += struct.pack('<BBH', len(f) if len(f) < 256 else 1, 0, f[0] if f else 0)
    out += bytes(4 * len(frames))                               # frame rects, unused
    steps = [fr for a in anims for fr in a]
    out += struct.pack('<H', len(steps)) + b''.join(struct.pack('<BBbbB', fr, 0, 0, 0, 0) for fr in steps)
    out += struct.pack('<H', len(anims))
    first = 0
    for a in anims:
        out += struct.pack('<BBH', len(a), 0, first)
        first += len(a)
    if not mods:
        return out
    out += struct.pack('<HBB', 0x4444, len(colours), 2)
    out += b''.join(struct.pack('<HH', 0, c) for c in colours)
    out += struct.pack('<H', 0x0200)                            # 1 bit per pixel, MSB first
    for w, h, bits in mods:
        bits = bits + [0] * (-len(bits) % 8)
        data = bytes(int(''.join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))
        out += struct.pack('<H', len(data)) + data
    return out

def blank(frames=8, anims=4, steps=8):     # valid blob that draws nothing
    return sprite([], [[]] * frames, [[0] * steps] * anims)

def one(shp, frames=1, anims=(), colours=(0xFFFF,)):       # every frame shows the same shape
    return sprite([shp], [[0]] * frames, anims, colours)

# 3x5 glyphs, drawn in columns 0-2 and rows 1-5 of the 4x7 cell; letters in one case
FONT = r"""
 !   "   #   $   %   &   '   (   )   *   +   ,   -   .   /   0   1   2   3   4   5   6   7
.#. #.# #.# .## #.# .#. .#. ..# #.. ... ... ... ... ... ..# ### .#. ##. ##. #.# ### .## ###
.#. #.# ### #.. ..# #.# .#. .#. .#. #.# .#. ... ... ... ..# #.# ##. ..# ..# #.# #.. #.. ..#
.#. ... #.# ### .#. .#. ... .#. .#. .#. ### ... ### ... .#. #.# .#. .#. .#. ### ##. ### .#.
... ... ### ..# #.. #.# ... .#. .#. #.# .#. .#. ... ... #.. #.# .#. #.. ..# ..# ..# #.# .#.
.#. ... #.# ##. #.# .## ... ..# #.. ... ... #.. ... .#. #.. ### ### ### ##. ..# ##. ### .#.
 8   9   :   ;   <   =   >   ?   @   A   B   C   D   E   F   G   H   I   J   K   L   M   N
### ### ... ... ..# ... #.. ##. .#. .#. ##. .## ##. ### ### .## #.# ### ..# #.# #.. ### ##.
#.# #.# .#. .#. .#. ### .#. ..# #.# #.# #.# #.. #.# #.. #.. #.. #.# .#. ..# #.# #.. ### #.#
### ### ... ... #.. ... ..# .#. ### ### ##. #.. #.# ##. ##. #.# ### .#. ..# ##. #.. #.# #.#
#.# ..# .#. .#. .#. ### .#. ... #.. #.# #.# #.. #.# #.. #.. #.# #.# .#. #.# #.# #.. #.# #.#
### ##. ... #.. ..# ... #.. .#. .## #.# ##. .## ##. ### #.. .## #.# ### .#. #.# ### #.# #.#
 O   P   Q   R   S   T   U   V   W   X   Y   Z   [   \   ]   ^   _   `   {   |   }   ~
.#. ##. .#. ##. .## ### #.# #.# #.# #.# #.# ### ##. #.. .## .#. ... #.. .## .#. ##. ...
#.# #.# #.# #.# #.. .#. #.# #.# #.# #.# #.# ..# #.. #.. ..# #.# ... .#. .#. .#. .#. ##.
#.# ##. #.# ##. .#. .#. #.# #.# #.# .#. .#. .#. #.. .#. ..# ... ... ... ##. .#. .## .##
#.# #.. ##. #.# ..# .#. #.# #.# ### #.# .#. #.. #.. ..# ..# ... ... ... .#. .#. .#. ...
.#. #.. .## #.# ##. .#. ### .#. ### #.# .#. ### ##. ..# .## ... ### ... .## .#. ##. ...
""".split('\n')[1:-1]
GLYPH = {c: [0] * 4 + [int(b == '#') for r in rows for b in r + '.'] + [0] * 4
         for k in range(0, len(FONT), 6) for c, *rows in zip(*(l.split() for l in FONT[k:k + 6]))}

def font():     # part g = character g + 32; lower case shares the upper-case module, others the block
    parts, mod = [rect(4, 7)], {}
    for g in range(1, 256):
        c = chr(g + 32).upper() if 97 <= g + 32 <= 122 else chr(g + 32)
        if c in GLYPH and c not in mod:
            mod[c] = len(mod) + 1
            parts.append(((4, 7, GLYPH[c]), 0, 0))
        else:
            parts.append((mod.get(c, 0), 0, 0))
    return sprite(parts, [list(range(256))], colours=(0xFFFF, 0xFFF0))

CELL = iso(-.5, .5, -.5, .5)
SPRITES = {
    44: one(rect(48, 48, -24, -24), colours=(0xF235,)),                  # loading screen
    51: font(),
    52: one(rect(28, 24, -14, -12), colours=(0xF778,)),                  # keypad on help screen
    54: sprite([rect(32, 32)] + [(0, 32 * (i % 4), 32 * (i // 4)) for i in range(1, 16)],
               [list(range(16))], colours=(0xF124, 0xF013)),             # title / menus
    55: sprite([tri(7, 4, 'down'), tri(7, 4, 'up'), tri(4, 7, 'right'), tri(4, 7, 'left')],
               [[0], [1], [0], [2], [3]], colours=(0xFFFF,)),            # arrows
    70: one(CELL, 8, colours=(0xF0F0,)), 71: one(CELL, 8, colours=(0xF0FF,)),
    72: sprite([iso(-.32, .32, -.32, .32), iso(-.2, .2, -.2, .2)], [[0], [1]],
               [[0], [1], [0] * 6], (0xFFF0, 0xFF44)),                   # cell cursor
    73: sprite([iso(-.12, .12, -.12, .12)], [[0]], [[0], [0]], (0xFFFF,)),   # target dot
    74: blank(), 76: blank(1, 0), 77: blank(),
    75: sprite([shape(lambda x, y: abs(x - 12) <= (y + 12) / 2.4, 6, -12, 18, 0),
                shape(lambda x, y: abs(x - 12) <= (y + 8) / 2.4, 6, -8, 18, 0)],
               [[0], [1]], [[0, 1]], (0xFF60,)),                         # fire
    TILESET: one(rect(24, 12), colours=(0xF27B, 0xF459, 0xF136)),       # sea, poses 0-2
}
for t in range(5):                  # palettes 0-2: side 1 per pose, 3-5: side 0 per pose
    SPRITES[SHIP0 + t] = sprite([ship(UNITS[t][1], d) for d in range(4)], [[0], [1], [2], [3]],
                                [[0, 1, 2, 3], [0, 1, 2, 3]],
                                (0xFC66, 0xFB66, 0xF955, 0xFDDD, 0xFCCC, 0xFAAA))

# ---------------------------------------------------------------- assembling the files
def page(p):
    recs = [r & 255 for r in T if r >> 8 == p]
    out = bytearray([max([PAGE_MIN] + [r + 1 for r in recs])])
    for r in range(out[0]):
        s = T.get(p << 8 | r, FILL).encode('ascii')
        out += bytes([len(s)]) if len(s) < 255 else bytes([255]) + be('H', len(s))
        out += s
    return bytes(out)

def build():
    """File f entry e holds resource id(s); info.bar maps ids 0..99 to (f << 24 | e). File 0 is
    the text pages only (read through prepareBank(0)); the other groupings follow what the code
    caches while it reads (loadBank 1, 2, 8, 9; tileset and map in one file, the unit sprites in
    one file). 5 is loaded by the in-game help and is empty; 63-69 are unused."""
    sine = be('i', 91) + b''.join(be('h', round(16384 * math.sin(math.radians(d)))) for d in range(91))
    levels = be('i', len(LEVELS)) + b''.join(level_record(i) for i in range(len(LEVELS)))
    files = {0: [(p, page(p)) for p in range(NPAGES)],
             1: [(44, SPRITES[44])],
             2: [(45, unit_table()), (46, stage_table()), (47, script_table()),
                 (48, b''.join([be('i', 9)] + [be('4h', *row) for row in DIALOG])),
                 (49, be('i', 0)), (50, sine), (51, SPRITES[51])],
             3: [(TILESET, SPRITES[TILESET]), (LAYER, map_layer())],
             4: [(SHIP0 + t, SPRITES[SHIP0 + t]) for t in range(5)],
             5: [],
             6: [(52, SPRITES[52]), (53, levels), (54, SPRITES[54]), (55, SPRITES[55])],
             7: [(list(range(63, 70)), b'')] + [(i, b'') for i in range(78, 100)],   # sounds
             8: [(70, SPRITES[70]), (71, SPRITES[71])],
             9: [(i, SPRITES[i]) for i in range(72, 78)]}
    index = [None] * 100
    os.makedirs(OUT, exist_ok=True)
    for f, entries in files.items():
        blob = be('i', len(entries))
        for e, (ids, data) in enumerate(entries):
            for i in ids if isinstance(ids, list) else [ids]:
                index[i] = f << 24 | e
            blob += be('i', len(data)) + data
        with open(os.path.join(OUT, 'data%03d.bar' % f), 'wb') as fh:
            fh.write(blob)
    assert None not in index
    with open(os.path.join(OUT, 'info.bar'), 'wb') as fh:
        fh.write(bytes([len(files)]) + be('i', len(index)) + b''.join(be('i', v) for v in index))

if __name__ == '__main__':
    build()
    for name in sorted(os.listdir(OUT)):
        if name.endswith('.bar'):
            print('%-12s %6d bytes' % (name, os.path.getsize(os.path.join(OUT, name))))
