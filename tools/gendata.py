#!/usr/bin/env python3
"""Writes the game's data files: src/main/resources/info.bar and dataNNN.bar.

Run from the repository root (python3, standard library only):

    python3 tools/gendata.py            # writes into src/main/resources/
    python3 tools/gendata.py OUTDIR     # writes into OUTDIR instead
    python3 tools/gendata.py --list     # lists every location entry in plain words

Everything the game reads lives here in its plainest working form: texts in plain English,
the tables that the loader and the menus read, blank placeholder art (one-colour rectangles) and
tiny sound clips.  Each entry says what it is.

============================================================================================
FILES AND CHUNKS (what GameCanvas.loadIndex / readChunk / loadBlockTable / getBlock read)
============================================================================================
info.bar, the index (big endian, DataInputStream):
    u8   number of data files ("groups"); blockGroups has one slot per file.  It must be at
         least 31, because the scene loader calls loadBlockTable(30).
    s32  number of chunks N.  A chunk is named by its position 0..N-1 in this list.
    N x  s32 token: (file << 24) | (position of the chunk inside that file)

dataNNN.bar, one file per group (NNN = file number, three digits, e.g. data007.bar):
    s32  number of chunks in the file
    per chunk, in file order: s32 length, then that many bytes

Text chunks.  Chunks 0..29 are the text banks, and files 0..5 hold exactly those chunks
(allocResourceCache sums the counts of files 0..5 to size the text cache, and loadGroup reads
the chunks of one file as consecutive chunk ids).  A text id is (bank << 8) | entry, so
getBlock(3331) is entry 3 of bank 13.  A text bank is (big endian):
    u8   entry count (at most 255)
    per entry: u8 length (255 means: u16 length follows), then the bytes (ASCII).
Text bytes: 10 breaks a line; '^' + digit switches the font palette (see Sprite.java).

Which file loads when:
    file 0  bank 0        the locations' texts (hotspot labels, dialogue lines, journal); the
                          scene loader loads it (command 43 loads chunk "level table column 5
                          high byte", which is 0 for every location)
    file 1  banks 1..13   menus and UI; the splash loads bank 13 alone (text 3357); command 41
                          loads the whole file at start, so the puzzle texts that the code names
                          by fixed ids in banks 2 and 4 (560.., 579.., 605.., 1066) are always
                          there, whichever location is loaded
    file 2  banks 14..20  loaded at start (command 41)
    file 3  banks 21..25  loaded at start (command 41)
    file 4  banks 26..28  long texts (ending, intro, about/credits); state 9 loads it
    file 5  bank 29       loaded at start (command 49)
    file 6  splash: sprite 30, PNG images 32 and 33, the font 36
    file 7  tables read by the loader: 31, 39..47
    file 8  the UI sprites listed in chunk 31 (the loader opens file 8 around creating them)
    file 9  menu and title art (sprites 34, 60)
    file 10 sounds (chunk id = sound id; Sound.play(73) plays chunk 73)
    file 11 spare: every chunk id that nothing uses yet, as an empty chunk
    file 12 puzzle and portrait sprites (62-65 dial, 68 door, 70 tiles/clue, 71 switches,
            160-162 portraits), created one by one with createSprite
    file 13 location art: prop sprites (111, 112), page tilesets (131-137), tile maps (124-130)
    file 30 scene data (records and page scripts of the locations; loadBlockTable(30))

Tables are big endian (DataInputStream) in these shapes (GameCanvas readShortArray & co):
    array(k)   s32 n, then n*k s16
    matrix(k)  s32 rows, then each row as array(k)
    cube(k)    s32 n, then each: s32 m, then m rows as array(k)
Sprites, object records and page scripts are little endian (Sprite.java, Sequence.java).
"""

import math
import os
import struct
import sys
import zlib

# ------------------------------------------------------------------------------------------
# Containers
# ------------------------------------------------------------------------------------------

TEXTS = {}      # text id -> str
CHUNKS = {}     # chunk id -> (file number, bytes)
GROUP_COUNT = 31
TEXT_BANKS = 30
TEXT_FILE_OF_BANK = {}
TEXT_FILE_OF_BANK[0] = 0
for _b in range(1, 14):
    TEXT_FILE_OF_BANK[_b] = 1
for _b in range(14, 21):
    TEXT_FILE_OF_BANK[_b] = 2
for _b in range(21, 26):
    TEXT_FILE_OF_BANK[_b] = 3
for _b in range(26, 29):
    TEXT_FILE_OF_BANK[_b] = 4
TEXT_FILE_OF_BANK[29] = 5
SPARE_FILE = 11


def text(tid, s):
    """Declares text id tid (bank << 8 | entry)."""
    assert tid not in TEXTS, tid
    assert (tid >> 8) < TEXT_BANKS
    TEXTS[tid] = s


def chunk(cid, fileno, data):
    """Declares chunk cid, stored in data file fileno."""
    assert cid not in CHUNKS, cid
    assert cid >= TEXT_BANKS, cid
    CHUNKS[cid] = (fileno, bytes(data))


def s16(v):
    return struct.pack('>h', v)


def s32(v):
    return struct.pack('>i', v)


def array(rows, k):
    """array(k): rows is a flat list of shorts whose length is a multiple of k."""
    assert len(rows) % k == 0
    return s32(len(rows) // k) + b''.join(s16(v) for v in rows)


def matrix(rows, k):
    return s32(len(rows)) + b''.join(array(r, k) for r in rows)


def cube(items, k):
    out = s32(len(items))
    for rows in items:
        out += matrix(rows, k)
    return out


# ------------------------------------------------------------------------------------------
# Placeholder art
# ------------------------------------------------------------------------------------------

def sprite(palettes, modules, frames, anims, char_spacing=0, line_spacing=0):
    """A Sprite chunk (the format in Sprite.java, little endian).
    palettes: list of palettes, each a list of ARGB colours (index 0 is transparent)
    modules:  list of (w, h, colour index): one-colour rectangles
    frames:   list of frames, each a list of (module, dx, dy, flags)
    anims:    list of animations, each a list of (frame, ticks, dx, dy, flags)"""
    ncol = len(palettes[0])
    out = struct.pack('<BB', len(palettes), ncol)
    for pal in palettes:
        assert len(pal) == ncol
        for c in pal:
            out += struct.pack('<I', c & 0xFFFFFFFF)
    out += struct.pack('<H', len(modules))
    for (w, h, c) in modules:
        out += struct.pack('<BB', w, h)
    for (w, h, c) in modules:
        out += bytes([c]) * (w * h)
    out += struct.pack('<H', len(frames))
    for f in frames:
        out += struct.pack('<B', len(f))
        for (m, dx, dy, fl) in f:
            out += struct.pack('<HhhB', m, dx, dy, fl)
    out += struct.pack('<H', len(anims))
    for a in anims:
        out += struct.pack('<H', len(a))
    for a in anims:
        for (fr, ticks, dx, dy, fl) in a:
            out += struct.pack('<BBbbB', fr, ticks, dx, dy, fl)
    out += struct.pack('<bb', char_spacing, line_spacing)
    return out


def box_sprite(colour, sizes, count=32, default=(8, 8)):
    """A UI placeholder sprite: frame i is one rectangle of sizes.get(i, default) drawn from
    the anchor, and animation i shows frame i.  count frames and count animations."""
    mods = []
    index = {}
    frames = []
    for i in range(count):
        wh = sizes.get(i, default)
        if wh not in index:
            index[wh] = len(mods)
            mods.append((wh[0], wh[1], 1))
        frames.append([(index[wh], 0, 0, 0)])
    anims = [[(i, 1, 0, 0, 0)] for i in range(count)]
    return sprite([[0, colour]], mods, frames, anims)


def png(w, h, rgb):
    """A blank one-colour PNG image (8-bit RGB)."""
    def part(tag, data):
        body = tag + data
        return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xFFFFFFFF)
    row = b'\x00' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n'
            + part(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + part(b'IDAT', zlib.compress(row * h))
            + part(b'IEND', b''))


def midi_clip(note):
    """The smallest Standard MIDI File that plays: format 0, one track, one short note."""
    track = bytes([0x00, 0xC0, 0x00,                 # program 0
                   0x00, 0x90, note, 0x60,           # note on
                   0x30, 0x80, note, 0x40,           # note off after 48 ticks
                   0x00, 0xFF, 0x2F, 0x00])          # end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


# ==========================================================================================
# Splash, loader, sound prompt, title screen, main menu
# ==========================================================================================

# ---- Splash (state 5): loadBlockTable(6), sprite 30, PNG chunks 32 and 33, text 3357.
# Sprite 30: the logo shown while the splash loads; frame 0 is centred on the screen
# (project measures it, then addSprite shows animation 0).
chunk(30, 6, box_sprite(0xFF3060A0, {0: (64, 32)}, count=1))
# Chunks 32 and 33: the two splash images, shown 3 s each, centred, as PNG files.
chunk(32, 6, png(64, 40, (0x40, 0x40, 0xC0)))
chunk(33, 6, png(64, 40, (0xC0, 0x40, 0x40)))
# Text 3357: the text page shown 3 s after the two images (style 2624: centred, wrapped).
text(3357, "A placeholder adventure.\nAll art is blank boxes.")

# ---- The font, chunk 36 (created by ensureFontSprite as fontSprites[0]).
# Frame i is the glyph of byte 32 + i (charMap maps byte c to c - 32); frame 0 is the space.
# Each glyph is a 3x5 box, the space is a 3x5 blank, so text shows as rows of boxes; module
# 0's height (5) is the line height, as the code lays out (5-pixel menu rows, credits rows
# of 5 + lineSpacing).  Palettes are the text colours that text styles pick with bits 0x3c
# (palette = (style & 0x3c) >> 2): 0 white, 1 yellow, 2 grey, 3 red, 4 dark grey (disabled
# menu entries), 5 light blue (main menu entries, style 0xA14), 6 green, 7 orange, 8 cyan.
FONT_COLOURS = [0xFFFFFFFF, 0xFFFFE040, 0xFFA0A0A0, 0xFFFF4040, 0xFF606060,
                0xFF80C0FF, 0xFF60E060, 0xFFFFA040, 0xFF40E0E0]
chunk(36, 6, sprite([[0, c] for c in FONT_COLOURS],
                    [(3, 5, 0), (3, 5, 1)],
                    [[(0, 0, 0, 0)]] + [[(1, 0, 0, 0)] for _ in range(1, 96)],
                    [[(0, 1, 0, 0, 0)]],
                    char_spacing=1, line_spacing=2))

# ---- Chunk 31: the UI sprites the loader creates at start (command 5 per entry):
# actors[i] = createSprite(list[i]).  array(1) of 13 sprite chunk ids; all in file 8.
# What each is, as the code draws it:
#   0  scene top bar (drawTopBar: frame 0 the 128x24 bar, 3 map button, 4 journal button)
#   1  scene bottom bar (drawBottomImage: frame 0, 128x27)
#   2  layout cell type 29
#   3  inventory slot frames (drawInventoryBar: 0 normal, 2 hovered; 16x13)
#   4  scroll marker
#   5  arrows and small icons (frames 24/25 bar arrows, 26 "more" mark of message windows)
#   6..9  window and cell sprites chosen by data (field 2 of window templates)
#   10 window scroll arrows (frames 9 and 10)
#   11 highlight / cursor
#   12 menu blink cursor (frame 0)
UI_SPRITES = [35, 37, 38, 48, 49, 50, 51, 52, 53, 55, 56, 57, 58]
UI_SIZES = [
    {0: (128, 24), 3: (19, 13), 4: (20, 13), 5: (16, 16), 9: (19, 13), 10: (20, 13)},
    {0: (128, 27)},
    {},
    {0: (16, 13), 1: (16, 13), 2: (16, 13)},
    {},
    {24: (5, 7), 25: (5, 7), 26: (5, 5)},
    {}, {}, {}, {},
    {9: (5, 3), 10: (5, 3)},
    {},
    {0: (3, 5)},
]
UI_COLOURS = [0xFF204060, 0xFF204060, 0xFF806020, 0xFF606060, 0xFFC0C0C0, 0xFFE0E0E0,
              0xFF8080FF, 0xFF80FF80, 0xFFFF8080, 0xFFFFFF80, 0xFFE0E0E0, 0xFFFFC040,
              0xFFFFFFFF]
# Chunks 48 (inventory icons, actors[3]), 52 (the map, actors[7]) and 55 (journal pages,
# actors[9]) are drawn in section "Art" below.
UI_CUSTOM = (48, 52, 55)
for _i, _cid in enumerate(UI_SPRITES):
    if _cid not in UI_CUSTOM:
        chunk(_cid, 8, box_sprite(UI_COLOURS[_i], UI_SIZES[_i]))
chunk(31, 7, array(UI_SPRITES, 1))

# ---- Menu and title art, created by the main menu state (addCommand(9, ...)):
# sprite 34 -> activeActors[4] (layout cell type 23), sprite 60 -> activeActors[7] (type 26).
chunk(34, 9, box_sprite(0xFF305070, {0: (100, 30)}, count=8))
chunk(60, 9, box_sprite(0xFF507030, {0: (16, 16)}, count=8))

# ---- Sounds: chunk id = sound id (Sound.java).  73 title music, 100 and 101 the
# confirm / back clicks, the others the game's effects.  Each is a one-note MIDI clip.
for _sid in range(73, 104):
    chunk(_sid, 10, midi_clip(60 + (_sid - 73) % 24))

# ---- Texts the start and the menus show.
# Bank 13 (file 1): UI texts with fixed ids in the code.
text(3331, "Loading...")                   # loader (phase 0 above the bar, phase 2 at y 117)
text(3332, "Press 5")                      # blinking prompt of the door close-up
text(3343, "Journal")                      # journal title; top-right button hint
text(3345, "Notes")                        # journal tab
text(3346, "Items")                        # journal tab
text(3348, "No")                           # first entry of yes/no windows
text(3349, "Yes")
text(3356, "Look closely, then press 5.")  # door close-up: hint shown when it opens
text(3361, "Pick a place and press 5 to go there.")      # map, first visit
text(3362, "Hotspots sparkle and hints are on. Take your time.")   # mode 0 description
text(3363, "Hints are on, hotspots do not sparkle.")                # mode 1 description
text(3364, "No sparkle, no help. For experts.")                     # mode 2 description
text(3368, "Casual")                       # mode 0 title
text(3369, "Classic")                      # mode 1 title
text(3370, "Expert")                       # mode 2 title
text(3372, "Your journal keeps notes and items.")        # journal tip 1
text(3373, "Press the right soft key to close it.")      # journal tip 2
# Bank 9 (file 1): menus.  Fixed ids first.
text(2307, "New")                          # a menu entry drawn with the blinking cursor
text(2309, "Done.")                        # command 37: the picture help's cell 6 (hidden)
text(2312, "Sound: off")                   # options entry, sound off (updateOptionLabels)
text(2315, "Sound: on")                    # options entry, sound on
text(2320, "Hints: off")                   # options entry, hints off
text(2321, "Hints: on")                    # options entry, hints on
text(2324, "Thank you for playing!")       # last page after the credits
# Our own menu texts (ids chosen here, used by the tables below).
T_CONTINUE, T_NEWGAME, T_MOREGAMES, T_OPTIONS, T_EXTRAS, T_HELP, T_ABOUT, T_EXIT = range(2330, 2338)
text(T_CONTINUE, "Continue")
text(T_NEWGAME, "New game")
text(T_MOREGAMES, "More games")
text(T_OPTIONS, "Options")
text(T_EXTRAS, "Extras")
text(T_HELP, "Help")
text(T_ABOUT, "About")
text(T_EXIT, "Exit")
T_SELECT, T_BACK, T_QUIT_SK, T_OK, T_CLOSE, T_SKIP, T_MORE, T_GIVEUP, T_PEEK, T_GO = range(2340, 2350)
text(T_SELECT, "Select")
text(T_BACK, "Back")
text(T_QUIT_SK, "Exit")
text(T_OK, "OK")
text(T_CLOSE, "Close")
text(T_SKIP, "Skip")
text(T_MORE, "More")
text(T_GIVEUP, "Quit")
text(T_PEEK, "Peek")
text(T_GO, "Go")
T_ASK_SOUND = 2350
text(T_ASK_SOUND, "Enable sound?")
T_ASK_OVERWRITE = 2351
text(T_ASK_OVERWRITE, "Start a new game? The saved game will be lost.")
T_CHOOSE_MODE = 2352
text(T_CHOOSE_MODE, "Choose a mode")
T_START = 2353
text(T_START, "Start")
T_SOUND = 2354
text(T_SOUND, "Sound")
T_HINTS = 2355
text(T_HINTS, "Hints")
T_ASK_EXIT = 2356
text(T_ASK_EXIT, "Quit the game?")
T_PAUSED = 2357
text(T_PAUSED, "Paused")
T_RESUME = 2358
text(T_RESUME, "Resume")
T_MAINMENU = 2359
text(T_MAINMENU, "Main menu")
T_GAMETITLE = 2360
text(T_GAMETITLE, "ADVENTURE")
T_PRESS5 = 2361
text(T_PRESS5, "Press 5")
T_NEEDS_ITEM = 2362
text(T_NEEDS_ITEM, "You need something to use here.")
# Bank 11 (file 1): on/off values (the scene sound panel sets cell 9 to 2825 / 2820).
text(2820, "Off")
text(2824, "Done.")                        # command 38: the picture help's cell 6 (hidden)
text(2825, "On")
# Bank 12 (file 1): title of the in-game panels (sound panel, picture help).
text(3265, "Options")
# Bank 15 (file 2): scene cursor hints.
text(3842, "Look")                         # hint over a hotspot, no item held
text(3843, "Use")                          # hint over a hotspot, item held
# Bank 21 (file 3): the map button hint and the seven location names (map labels; the level
# table's column 2 shows them in the loader).
text(5386, "Map")
LOCATION_NAMES = ["Gate", "Courtyard", "Hall", "Library", "Tower", "Garden", "Cellar"]
for _i, _n in enumerate(LOCATION_NAMES):
    text(5390 + _i, _n)
# Bank 29 (file 5): common puzzle messages.
text(7428, "Solved!")

# ---- Chunk 39: menus, layouts and windows (loadItemData reads five parts in this order).
#
# Part 1, itemData: matrix(3), one row per layout id: {right soft key entry, left soft key
#   entry, scroll value}.  selectItem(layout) shows the two soft keys (entryData indices;
#   entry 0 shows nothing).
# Part 2, itemTable ("layouts"): matrix(8), one row per layout id, 8 shorts per cell, at most
#   32 cells: {type, argument, flags, x, y, w, h, link}.  Types used here: 0 text (argument =
#   text id, flags = text style), 5 black panel with a grey frame, 16 a frame of actors[5]
#   (argument = frame).  Flags 0x1000 hide a cell, 0x4000 make it blink.
#   Text style bits: 0..1 font, 0x3c >> 2 palette, 0x40 wrap, 0x300 horizontal placement
#   (0 left, 0x100 right, 0x200 centre), 0xc00 vertical (0 top, 0x400 bottom, 0x800 centre).
# Part 3, templateRow: array(15), the window templates that runCommand copies before it opens
#   a window (state 13); template n starts at short n*15.  Fields:
#      0 title text id (-1 none)       1 body text id (-1 none)
#      2 sprite (actors index)         3 sprite frame shown above the text (-1 none)
#      4 flags: 1 message (confirm closes it), 2 dark stripes behind, 4 centre on screen,
#        8 framed box, 16 scroll the text
#      5 text style of the body and of the menu entries   6 menu style (8 highlight bar, 4096 = main menu)
#      7 x   8 y (0 = centred)   9 width   10 greatest height of the menu list
#      11 menu list (mapLinks row, -1 none)
#      12 right soft key entry   13 left soft key entry   14 title style
# Part 4, mapLinks: matrix(4), the menu lists; 4 shorts per entry: {flags, text id, command,
#   argument}.  Flags: 1 hidden, 4 chosen runs runCommand(command, argument), 2 a row the
#   highlight skips.  Rows 0 (main menu; the code sets entries 0, 2 and 4 visible or not),
#   14 (options; the code swaps its labels) and 17 (help topics; rebuilt from chunk 43) have
#   fixed numbers.
# Part 5, entryData: array(3), the soft key entries: {label text id (-1 none), command run
#   when the key is pressed (0 none), sound (0 plays 101, 1 plays 100, -1 none)}.

# Soft key entries.  Entries 0, 1, 2, 3, 4, 11, 16, 23, 26, 28 are named by the code.
E_NONE, E_PEEK, E_SKIP2, E_BACK, E_CLOSE = 0, 1, 2, 3, 4
E_SELECT, E_POP, E_EXIT, E_OK = 5, 6, 7, 8
E_SKIP, E_MORE, E_GIVEUP, E_INTRO_OK, E_GO = 11, 16, 23, 26, 28
E_SAVE_BACK = 12
ENTRIES = [(-1, 0, -1)] * 29
ENTRIES[E_PEEK] = (T_PEEK, 0, -1)          # sliding puzzle: hold to see the solution
ENTRIES[E_SKIP2] = (T_SKIP, 0, -1)         # puzzle introduction
ENTRIES[E_BACK] = (T_BACK, 0, 0)           # right key of screens that close themselves
ENTRIES[E_CLOSE] = (T_CLOSE, 0, 0)         # close-up view
ENTRIES[E_SELECT] = (T_SELECT, 0, -1)      # left key of menu windows (confirm picks)
ENTRIES[E_POP] = (T_BACK, 39, 0)           # right key of sub-windows: command 39 closes
ENTRIES[E_EXIT] = (T_QUIT_SK, 36, 0)       # right key of the main menu: the exit question
ENTRIES[E_OK] = (T_OK, 0, -1)              # left key of message windows
ENTRIES[E_SKIP] = (T_SKIP, 0, -1)          # dialogue
ENTRIES[E_MORE] = (T_MORE, 0, -1)          # a window text with more pages
ENTRIES[E_GIVEUP] = (T_GIVEUP, 0, 0)       # puzzles (the puzzle handles the key)
ENTRIES[E_INTRO_OK] = (T_OK, 0, -1)        # intro and ending texts
ENTRIES[E_GO] = (T_GO, 0, -1)              # map travel
ENTRIES[E_SAVE_BACK] = (T_BACK, 52, 0)     # right key of the sound panel: command 52 saves, closes

# Layouts (itemTable rows).  32 rows; rows not listed are empty.
def cell(typ, arg, flags, x, y, w, h, link=-1):
    return [typ, arg, flags, x, y, w, h, link]

LAYOUTS = {}
SOFTKEYS = {}          # layout id -> (right entry, left entry, scroll value)
# Layout 8: the title screen (state 12 opened by loader command 46); FIRE or 5 closes it.
LAYOUTS[8] = (cell(5, 0, 0, 0, 0, 128, 151)
              + cell(0, T_GAMETITLE, 0xA04, 0, 40, 128, 20)
              + cell(0, T_PRESS5, 0x4A00, 0, 110, 128, 10))
SOFTKEYS[8] = (E_NONE, E_NONE, 0)
# Layout 9: behind the main menu (state 10 selectItem(9)); the menu window lies on top.
LAYOUTS[9] = (cell(5, 0, 0, 0, 0, 128, 151)
              + cell(0, T_GAMETITLE, 0xA04, 0, 6, 128, 12))
SOFTKEYS[9] = (E_NONE, E_NONE, 0)
# Layout 18: the "more" mark drawn under a finished message text (actors[5] frame 26).
LAYOUTS[18] = cell(16, 26, 0, 0, 0, 5, 5)

# Window templates (templateRow).  Template numbers are fixed by the code's commands.
NO_MENU = -1
def window(title=-1, body=-1, menu=NO_MENU, rsk=E_NONE, lsk=E_NONE, flags=4 | 8,
           style=0xA40, menu_style=8, width=100, max_h=120, sprite_ref=0, frame=-1,
           x=14, y=0, title_style=0x204):
    return [title, body, sprite_ref, frame, flags, style, menu_style, x, y, width, max_h,
            menu, rsk, lsk, title_style]

TEMPLATES = {}
M_MAIN, M_PAUSE, M_SOUNDASK, M_OVERWRITE, M_MODES, M_MODEDESC, M_SOUND, M_HINTS, M_EXITASK = range(9)
M_OPTIONS, M_HELP = 14, 17
# 3: the pause window (commands 44/45, the game shows it when the phone resumes a scene).
TEMPLATES[3] = window(title=T_PAUSED, menu=M_PAUSE, lsk=E_SELECT)
# 4: a save exists and New game was chosen: confirm overwriting it (command 29).
TEMPLATES[4] = window(body=T_ASK_OVERWRITE, menu=M_OVERWRITE, rsk=E_POP, lsk=E_SELECT)
# 5: the three game modes (commands 24/25).
TEMPLATES[5] = window(title=T_CHOOSE_MODE, menu=M_MODES, rsk=E_POP, lsk=E_SELECT)
# 6: a mode's title and description (commands 16/17/18 put the texts in fields 0 and 1).
TEMPLATES[6] = window(title=3368, body=3362, menu=M_MODEDESC, rsk=E_POP, lsk=E_SELECT)
# 7: a hotspot needs an item and none is held (message window).
TEMPLATES[7] = window(body=T_NEEDS_ITEM, flags=1 | 4 | 8, lsk=E_OK)
# 8: "Enable sound?" at start (state 30); Yes runs command 14, No command 15.
TEMPLATES[8] = window(title=T_ASK_SOUND, menu=M_SOUNDASK, lsk=E_SELECT)
# 10: sound on / off (command 3 from the options).
TEMPLATES[10] = window(title=T_SOUND, menu=M_SOUND, rsk=E_POP, lsk=E_SELECT)
# 11: hints on / off (command 5 from the options).
TEMPLATES[11] = window(title=T_HINTS, menu=M_HINTS, rsk=E_POP, lsk=E_SELECT)
# 12: the main menu list, over state 10 (menu style 4096).
TEMPLATES[12] = window(menu=M_MAIN, rsk=E_EXIT, lsk=E_SELECT, menu_style=4096, style=0xA14,
                       y=24, max_h=110)
# 13: the options (command 47).
TEMPLATES[13] = window(title=T_OPTIONS, menu=M_OPTIONS, rsk=E_POP, lsk=E_SELECT)
# 14: "Quit the game?" (command 36): No closes, Yes runs command 32 (save and end).
TEMPLATES[14] = window(title=T_ASK_EXIT, menu=M_EXITASK, rsk=E_POP, lsk=E_SELECT)
# 2: the help topics (command 26), list rebuilt from chunk 43 as mapLinks row 17.
TEMPLATES[2] = window(title=T_HELP, menu=M_HELP, rsk=E_POP, lsk=E_SELECT)
# 15: one help topic (command 22 puts the topic's title and text in fields 0 and 1).
TEMPLATES[15] = window(title=T_HELP, body=T_HELP, flags=1 | 4 | 8, lsk=E_OK)
# 0: the notices of openWindow (item found, journal row opened / done): it puts the title,
# text, sprite and frame in fields 0..3; a message window, FIRE closes it.
TEMPLATES[0] = window(flags=1 | 4 | 8, lsk=E_OK)

# Menu lists (mapLinks rows).
SHOW, HIDE = 4, 1
MENUS = {}
# Row 0, the main menu.  Entries 0 (Continue: shown when a save exists), 2 (More games: shown
# when the promo module has something) and 4 (Extras) are switched by the code.
MENUS[M_MAIN] = [
    (HIDE, T_CONTINUE, 31, 0),      # continue the saved game
    (SHOW, T_NEWGAME, 29, 0),       # new game (asks first when a save exists)
    (HIDE, T_MOREGAMES, 41, 0),     # more games (state 11)
    (SHOW, T_OPTIONS, 47, 0),       # options window
    (HIDE, T_EXTRAS, 42, 0),        # extras (state 3)
    (SHOW, T_HELP, 26, 0),          # help topics
    (SHOW, T_ABOUT, 23, 0),         # about (state 9)
    (SHOW, T_EXIT, 36, 0),          # exit question
]
MENUS[M_PAUSE] = [(SHOW, T_RESUME, 39, 0), (SHOW, T_OPTIONS, 47, 0), (SHOW, T_MAINMENU, 62, 0),
                  (SHOW, T_SOUND, 54, 0)]                           # the sound panel
MENUS[M_SOUNDASK] = [(SHOW, 3349, 14, 0), (SHOW, 3348, 15, 0)]          # Yes / No
MENUS[M_OVERWRITE] = [(SHOW, 3348, 39, 0), (SHOW, 3349, 25, 0)]         # No / Yes
MENUS[M_MODES] = [(SHOW, 3368, 16, 0), (SHOW, 3369, 17, 0), (SHOW, 3370, 18, 0)]
MENUS[M_MODEDESC] = [(SHOW, T_START, 19, 0)]                            # start: the intro
MENUS[M_SOUND] = [(SHOW, 2820, 9, 0), (SHOW, 2825, 6, 0)]               # Off / On
MENUS[M_HINTS] = [(SHOW, 2820, 1, 0), (SHOW, 2825, 4, 0)]               # Off / On
MENUS[M_EXITASK] = [(SHOW, 3348, 39, 0), (SHOW, 3349, 32, 0)]           # No / Yes
MENUS[M_OPTIONS] = [(SHOW, 2315, 3, 0), (SHOW, 2321, 5, 0),            # Sound..., Hints...
                    (SHOW, T_HELP, 38, 0)]                              # the picture help
MENUS[M_HELP] = []                                                      # built by the game

def build_chunk39():
    nlayouts = 32
    item_data = [list(SOFTKEYS.get(i, (E_NONE, E_NONE, 0))) for i in range(nlayouts)]
    item_table = [LAYOUTS.get(i, []) for i in range(nlayouts)]
    ntemplates = 16
    templates = []
    for i in range(ntemplates):
        templates += TEMPLATES.get(i, window())
    nmenus = 18
    menus = []
    for i in range(nmenus):
        row = []
        for e in MENUS.get(i, []):
            row += list(e)
        menus.append(row)
    entries = []
    for e in ENTRIES:
        entries += list(e)
    return (matrix(item_data, 3) + matrix(item_table, 8) + array(templates, 15)
            + matrix(menus, 4) + array(entries, 3))

# ---- Chunk 40: the level table, array(8), one row per location:
#   0 state   1 visit flag   2 name text id (shown by the loader)   3 chunk of the location's
#   object records (loadObjects)   4 chunk of its page scripts (first byte = page count; the
#   loader sizes the location's save bytes by it)   5 text bank << 8 (command 43 loads that
#   bank of file 0)   6, 7 unused here.
# The records and scripts chunks live in file 30; the sections on the locations below fill
# the level table (LEVELS) and chunks 41, 42, 44-47.

# ==========================================================================================
# Options, help, about, more games, exit
# ==========================================================================================

# ---- Chunk 43: dialogLayouts, matrix(4).  Row 0: the help topics, 4 shorts each:
#   {sprite frame (-1 none), sprite position, topic title text id, topic text id}; the game
#   makes mapLinks row 17 from it (each topic runs command 22, which shows title and text).
#   Rows 1..: pages of the picture help (state 12 layout 27), same 4 shorts per page.
HELP_TOPICS = [
    (2560, "Controls", 2561, "Move the cursor with the arrows or 2, 4, 6, 8. "
                             "Press 5 to look at or use what is under it."),
    (2562, "Items", 2563, "Move the cursor down to the bar at the bottom. "
                          "Press 5 on an item to take it, then 5 on a hotspot to use it."),
    (2564, "Map", 2565, "Press * or the top left button to open the map and travel."),
    (2566, "Journal", 2567, "Press # or the top right button to read your journal."),
]
HELP_ROWS = [[]]
for _t, _title, _b, _body in HELP_TOPICS:
    text(_t, _title)
    text(_b, _body)
    HELP_ROWS[0] += [-1, 0, _t, _b]

# Picture help pages (dialogLayouts rows 1..): {type of layout 27's picture cell 8 (16 = a
#   frame of actors[5]), its argument (the frame), caption text id (cell 9), text id (cell 10)}.
HELP_PAGES = [
    (16, 24, 2568, "Page 1", 2569, "Point at things and press 5."),
    (16, 25, 2570, "Page 2", 2571, "Use items from the bar on hotspots."),
]
HELP_ROWS.append([])
for _ty, _fr, _c, _ct, _b, _bt in HELP_PAGES:
    text(_c, _ct)
    text(_b, _bt)
    HELP_ROWS[1] += [_ty, _fr, _c, _b]

# ---- Layout 26: the in-game sound panel (state 12).  Cell 1 is the title (the code sets it
# to 3265), cell 7 the highlight bar (the code sets its rectangle), cell 8 the label and cell 9
# the value, which the code switches between 2825 (On) and 2820 (Off); the code sets the style
# of cells 8/9 to 512 (normal) or 520 (highlighted).  Cells 2..6 are unused (hidden).
HIDDEN = cell(0, -1, 0x1000, 0, 0, 0, 0)
LAYOUTS[26] = (cell(5, 0, 0, 4, 50, 120, 56) + cell(0, 3265, 0xA04, 4, 54, 120, 12)
               + HIDDEN * 5 + cell(9, 0x336, 0, 4, 78, 120, 11)
               + cell(0, T_SOUND, 512, 8, 78, 56, 11) + cell(0, 2825, 520, 64, 78, 56, 11))
SOFTKEYS[26] = (E_SAVE_BACK, E_NONE, 0)
# ---- Layout 27: the picture help pages.  Cell 1 title, cell 8 the picture (type and frame
# from dialogLayouts), cell 9 the caption (rectangle set by the code), cell 10 the page text.
LAYOUTS[27] = (cell(5, 0, 0, 0, 0, 128, 151) + cell(0, 3265, 0xA04, 0, 4, 128, 12)
               + HIDDEN * 6 + cell(16, 24, 0, 56, 24, 16, 16)
               + cell(0, 2568, 0xA00, 0, 63, 128, 11) + cell(0, 2569, 0xA40, 4, 80, 120, 60))
SOFTKEYS[27] = (E_POP, E_NONE, 0)

# ---- Chunk 28 bank, about: text 7168 (state 9).  "X." is where the game writes the
# MIDlet-Version (it overwrites the bytes from X on and puts a line break after them), so
# spaces follow it.
text(7168, "ADVENTURE\n\nVersion X.          \n\nA game for 128x160 phones.\n"
           "Art, sounds and texts are placeholders.\n\nUP and DOWN change the speed.")

# ==========================================================================================
# A new game, the locations, items, dialogue, talk, journal, map, cutscenes, puzzles and the
# ending
# ==========================================================================================
#
# Everything below is the plainest content that lets each of these rules be reached.
#
# ---- How a location is made (what the loader reads; addLevelCommands / runCommands) ----
# Level table row (chunk 40, 8 shorts): {0 state (opcode 101, saved in section 5), 1 visit
# flag (command 51, section 6), 2 name text (the loader's layout 16 cell 10), 3 records chunk
# (commands 24-31: loadObjects; command 48 counts its records), 4 page scripts chunk (command
# 36: loadScripts; command 22 sizes the location's "page done" bytes by its first byte),
# 5 text bank << 8 (command 43), 6, 7 unused}.  A new game starts at location 2 (the intro's
# confirm calls handleCommand(1, 2)).
#
# Records chunk: records back to back, each {u8 n, n little-endian shorts: type id, A1..A6,
# B0..}.  The kind comes from GameCanvas.opcodeTable (type table, 4 ints per type:
# {sprite chunk, second chunk, kind, flags}).  Types used here:
#   type 4   kind 1  hotspot (no sprite)
#   type 7   kind 9  trigger (runs a page when the conditions of another page hold)
#   type 22  kind 8  talk definition (a record found by id: Sequence.find / openTalk)
#   type 20  kind 3  prop drawn with sprite 112 (animation A5)
#   type 21  kind 3  prop drawn with sprite 111 (the keypad's digit display)
#   types 0, 1, 2, 3, 24, 25, 29  kind 4  the page record, one per location (tileset sprite
#            = type's sprite chunk 131-137, tile map = type's second chunk 124-130)
# A values: A1 id (unique over all locations here), A2 x, A3 y (world pixels; the camera
#   starts centred on the page's cursor start (64, 50), so world (x, y) is screen (x, y + 24)),
#   A4 group mask (1: shown in every mode), A5 animation (props) / tileset chunk (page record),
#   A6 state (hotspots: 2 = can be pointed at, 0 = off; triggers: 1 = armed; saved per record).
# Hotspot B values: 3 width, 4 height, 5 interaction kind (0 = the scene, n = close-up n),
#   6 item record the hotspot takes (-1: takes none), 7 label text, 8 page run by FIRE (or by
#   the right item), 10 hint text (-1), 11/12 and 14/15 other item/page pairs (-1), 13 cursor
#   animation over it, 16 linked record (-1).
# ORDER RULE: the hotspots come first in every records chunk, in the order of the hotspot list,
#   because the code indexes the page array (objects) with hotspot-list positions (handleSelect,
#   updateCursorSprites, the keypad's keypadHotspots, opcode 129).
#
# Page scripts chunk (loadSequenceData + runPageScripts; little endian):
#   u8 page count; per page: u16 page id, u8 element count, 2 unused bytes;
#   per element: u8 type (0 plain, 1 camera, 2 moves record u16 id), u8 interpolate flag,
#     [u16 record id if type 2], u16 step count;
#   per step: u16 time, u8 command count, commands {u16 opcode, operands}.
#   The page's tick starts at 0 when the page starts (requestPage(page id)); a step runs
#   its script opcodes (>= 100) on the tick time*18/12 and then the element moves on, so the
#   times of an element's steps must rise.  Operand sizes: GameCanvas.opcodeSizes for opcodes
#   >= 100, fixed sizes for the move commands below 100 (see opcode_size below).
#   A page starts when: a hotspot is clicked (B8), the right item is used on a hotspot (B8),
#   a trigger's conditions hold and no page runs (runConditionRows: on load, command 53, and
#   after each page ends), a puzzle ends and replays its key (opcode 160's second operand), a
#   talk topic or item answer is chosen, or opcode 167 picks it.
#
# Opcodes used here (operands), as executeCommand reads them:
#   102 (256, row, value)    journal: setEntryProgress(0x100 | row, value), row of progressTable[1]
#   103 (record id, state)   set a record's A6 (posts a condition event)
#   105 (item, state)        item record state: 1 = owned (sound 92, "found" notice), 0 = gone
#   107 / 108 (10 bytes)     the cutscene letterbox opens / closes (toggleLetterbox toggles it)
#   109 (text, flags)        a dialogue line (state 0), no portrait (see the notes below)
#   110 (record id, style)   the notice balloon over a record (style 0: at y 24)
#   111 (text)               the notice text in the balloon (-1 hides it)
#   116 (mode)               -1: the camera follows the record that 129 focused
#   117 (input state)        pushInputState: 0x365 = the code keypad (low nibble 5)
#   127 ()                   cinematic mode on
#   129 (record id)          camera on a hotspot (its position in the hotspot list)
#   132 (x, y)               camera target
#   133 (x, y)               "this cutscene may be skipped" + camera pan (176x204 space)
#   135 (wait kind, int ms)  wait: kind 1 = until a dialogue closes (action 17), 4 = timer
#   142 (value, record id)   CONDITION (only in a trigger's condition page): record A6 == value
#   148 / 149 ()             start / end of a part skipped when hints are off (or page done)
#   155 (...)                the code keypad check, 9 shorts (see the notes below)
#   156 ()                   the end of the game: ending text, credits, main menu
#   160 (kind, key)          puzzle: 2 dial (21), 4-7 door (23), 9 tiles (25), 10 switches
#                            (26), 11/12 clue picture (27); key = page started when it ends
#   164 (text)               a hint: a dialogue line shown only while hints are on
#   165 (talk id, topic, b)  switch a talk topic on (1) or off (0)
#   166 (counter, bit, b)    set a bit of counters[counter] (11 = map: bit n = map slot n)
#   167 (counter, bit, page if set, page if not)  branch on counters (bit 10 + n tests bit n)
#   168 (talk id)            talk to a character (state 7)
#   171 (close-up, colour)   open close-up n (state 1), see the notes below
#   12 (x, y)                move command (below 100): camera/record to (x, y)
#
# How the code reads some of this data:
#   Opcode 109 (text, mode) calls showDialogueLine(text, mode, -1, -1, 0): a dialogue line,
#      hint-only when mode is odd (not openHelpPages, the picture help pages).  Lines with a
#      portrait come from the puzzles' own showDialogueLine calls (characters 1 and 2);
#      opcode 110 places the notice balloon (opcode 111), not a line.
#   Opcode 171 (4 operand bytes: two shorts) calls openCloseUp(close-up id, colour), which
#      opens the close-up (state 1); no other code opens it.
#   The keypad (input mode 5) fills enteredCode.  Opcode 155: (wait kind 2, code, 0, first display
#      record, first key record, page if right, page if wrong) - the two pages are 4 of the 8
#      bytes that opcodeSizes gives 155 beyond its first five shorts.  GameCanvas.checkCode
#      compares enteredCode with digits[0..3] after the 4th digit, pops the input state, ends the wait
#      (action 13) and starts the page.
#   A page started while another page runs (opcode 167, a puzzle's key) is kept in
#      pendingPage and starts when the running page ends (advanceSequence).  Only the dial
#      lock's lid (location 4) uses it.  (Page scripts go on running while a dialogue is open
#      over a puzzle, so the outcome is read by a second click, not after opcode 160.)
#   Triggers: runConditionRows skips a row unless pageProps[...][i].isEnabled() (bit 0 of A6)
#      holds, where i is the trigger's place among the triggers (pageTriggers, kind 9) and
#      pageProps holds the props (kind 3).  The props here have A6 = 1, so the Gate trigger
#      fires.
#   Portraits: the character table is indexTable (chunk 44, rows {name text, first portrait
#      animation, portrait sprite chunk, then (animation, tip text) pairs}); the dialogue code
#      reads progressTable[character][2].
#   Chunk 47 is sectionLengths: the 33 save section sizes.
#   The loader sets Sequence.typeTable to GameCanvas.opcodeTable (the type table; byteOffsets
#      gives each type's row) before records load.
#   After opcode 105 the bar is rebuilt (collectInventory); on a first gain (state 1) the
#      code takes the notice path instead, so the notice (or its window's close) must rebuild
#      it too.
#   Waits of kind 1 end when a dialogue closes: the dialogue queues action 17 if waitPending
#      (set by startWait); the window's close reads it too, and a window opened while a page
#      runs holds that page with a wait of kind 8 (startWait(8, 0)) until it closes.
#   Timers (wait kind 4) add the frame time (frameDelta, ms) each tick until ms is reached.

TEXT_BANK_LOC = 0          # bank of the location texts (file 0, command 43)
_next_loc_text = [1]
text(0, " ")               # text 0: cells whose argument the code zeroes show nothing


def L(s):
    """A location text (bank 0); returns its id."""
    tid = _next_loc_text[0]
    _next_loc_text[0] += 1
    text(tid, s)
    return tid


# ------------------------------------------------------------------------------------------
# Script assembler
# ------------------------------------------------------------------------------------------

# Operand bytes of each opcode, a copy of GameCanvas.opcodeSizes (index = opcode - 100).
OPCODE_SIZES = [4, 4, 6, 4, 4, 4, 4, 10, 10, 4, 4, 2, 4, 2, 6, 2, 2, 2, 2, 4, 0, 2, 4, 4, 0, 4, 10,
                0, 0, 2, 2, 4, 4, 4, 0, 6, 0, 8, 4, 0, 4, 6, 4, 6, 6, 0, 0, 0, 0, 0, 4, 6, 0, 4, 0,
                18, 0, 0, 5, 5, 4, 1, 4, 2, 2, 5, 4, 7, 2, 2, 0, 4, 10, 10, 2, 1]
MOVE_SIZES = {11: 4, 12: 4, 13: 5, 21: 4, 22: 1, 23: 4, 24: 4, 31: 4, 32: 1, 33: 0, 41: 4,
              42: 1, 43: 4, 44: 4, 34: 4, 35: 6, 36: 8, 37: 2, 38: 4, 39: 6}


def opcode_size(op):
    return OPCODE_SIZES[op - 100] if op >= 100 else MOVE_SIZES[op]


def h(v):
    return struct.pack('<h', v)


def op(code, *parts):
    """One command: opcode and its operands (already packed)."""
    body = b''.join(parts)
    assert len(body) == opcode_size(code), (code, len(body))
    return h(code) + body


def b8(v):
    return struct.pack('<b', v)


def op_line(t, flags=0):              # 109: a dialogue line, no portrait (flags 1 = hint only)
    return op(109, h(t), h(flags))


def op_item(item, state):             # 105: item state (1 owned, 0 gone)
    return op(105, h(item), h(state))


def op_state(rid, state):             # 103: record A6
    return op(103, h(rid), h(state))


def op_note(row, value):              # 102: journal row of progressTable[1] -> value (1 open, 2 done)
    return op(102, h(256), h(row), h(value))


def op_bit(counter, bit, value):      # 166: counters[counter] bit
    return op(166, h(counter), b8(bit), b8(value))


def op_branch(counter, bit, page_set, page_clear):   # 167: testCounter(..., execute)
    return op(167, h(counter), b8(bit), h(page_set), h(page_clear))


def op_puzzle(kind, key):             # 160: a puzzle state; key = page run when it ends
    return op(160, h(kind), h(key))


def op_talk(tid):                     # 168: talk (state 7) with definition tid
    return op(168, h(tid))


def op_topic(tid, topic, on):         # 165: talk topic on/off
    return op(165, h(tid), h(topic), b8(on))


def op_closeup(n, colour=0):          # 171: close-up n (state 1)
    return op(171, h(n), h(colour))


def op_wait(kind, ms=0):              # 135: wait (1 = dialogue closed, 4 = timer of ms)
    return op(135, h(kind), struct.pack('<i', ms))


def op_cond_state(value, rid):        # 142: condition, record rid has A6 == value
    return op(142, h(value), h(rid))


def op_move(x, y):                    # 12: move to (x, y) (camera in a type 1 element)
    return op(12, h(x), h(y))


def page(pid, elements):
    """elements: list of (type, interpolate, record id or None, steps); steps: list of
    (time, [commands]).  Returns the page's bytes."""
    out = h(pid) + bytes([len(elements)]) + b'\x00\x00'
    for etype, interp, rid, steps in elements:
        out += bytes([etype, interp])
        if etype == 2:
            out += h(rid)
        out += h(len(steps))
        last = -1
        for time, cmds in steps:
            assert time * 18 // 12 > last, (pid, time)
            last = time * 18 // 12
            assert len(cmds) < 128
            out += h(time) + bytes([len(cmds)]) + b''.join(cmds)
    return out


def simple_page(pid, *cmds):
    """A page of one plain element with one step at time 0."""
    return page(pid, [(0, 0, None, [(0, list(cmds))])])


def steps_page(pid, steps):
    """A page of one plain element with the given (time, commands) steps."""
    return page(pid, [(0, 0, None, steps)])


# ------------------------------------------------------------------------------------------
# Records
# ------------------------------------------------------------------------------------------

T_HOTSPOT, T_TRIGGER, T_TALKDEF, T_PROP, T_DIGIT = 4, 7, 22, 20, 21
PAGE_TYPES = [0, 1, 2, 3, 24, 25, 29]        # page record type of location i
# Their sprite (tileset) and second (tile map) chunks, from the type table.
PAGE_TYPE_CHUNKS = {0: (132, 126), 1: (134, 128), 2: (133, 124), 3: (131, 127),
                    24: (135, 130), 25: (136, 125), 29: (137, 129)}
SCENE_INPUT = 0x762        # page B6: cursor shown, with acceleration, kept inside the view
KEYPAD_INPUT = 0x765       # the same with low nibble 5: the code keypad
E_SCENE_MENU, E_HOLDING = 10, 27             # soft key entries of a scene (page B10 / held)


def rec(type_id, rid, x, y, a5, a6, params, group=1):
    words = [type_id, rid, x, y, group, a5, a6] + list(params)
    assert len(words) < 128
    return bytes([len(words)]) + b''.join(h(w) for w in words)


_next_id = [1]
_next_page = [1]


def new_id():
    _next_id[0] += 1
    return _next_id[0] - 1


def new_page():
    _next_page[0] += 1
    return _next_page[0] - 1


class Location:
    def __init__(self, index, name):
        self.index = index
        self.name = name
        self.hotspots = []       # (record bytes, description)
        self.others = []
        self.pages = []
        self.notes = []          # plain-words description of each entry

    def hotspot(self, label, x, y, w, hgt, page_id=-1, item=-1, closeup=0, cursor=3,
                hint=-1, state=2, rid=None, what=""):
        rid = new_id() if rid is None else rid
        params = [0, 0, 0, w, hgt, closeup, item, label, page_id, 0, hint, -1, -1, cursor,
                  -1, -1, -1]
        self.hotspots.append(rec(T_HOTSPOT, rid, x, y, 0, state, params))
        self.notes.append("hotspot %d at (%d,%d) size %dx%d%s: %s" % (
            rid, x, y, w, hgt, "" if closeup == 0 else " in close-up %d" % closeup, what))
        return rid

    def prop(self, x, y, anim, closeup=0, type_id=T_PROP, rid=None, what=""):
        rid = new_id() if rid is None else rid
        # A6 = 1: see the notes on triggers above.
        self.others.append(rec(type_id, rid, x, y, anim, 1, [0, 0, 0, 0, closeup]))
        if what:
            self.notes.append("prop %d at (%d,%d): %s" % (rid, x, y, what))
        return rid

    def trigger(self, cond_page, run_page, what=""):
        rid = new_id()
        self.others.append(rec(T_TRIGGER, rid, 0, 0, 0, 1, [0] * 7 + [cond_page, run_page]))
        self.notes.append("trigger %d: %s" % (rid, what))
        return rid

    def talkdef(self, rid, character, topics, item_row, answers, fallback, what=""):
        """topics: 4 (text, page, active); item_row = index of the "show an item" topic;
        answers: up to 4 (item kind, page)."""
        b = [character, 0]
        for t, p, active in topics:
            b += [t, 0, p, active]
        b += [item_row]
        for k in range(4):
            b += list(answers[k]) if k < len(answers) else [-1, 0]
        b += [fallback]
        assert len(b) == 28
        self.others.append(rec(T_TALKDEF, rid, 0, 0, 0, 0, b))
        self.notes.append("talk definition %d: %s" % (rid, what))
        return rid

    def add_page(self, data, what=""):
        self.pages.append(data)
        pid = struct.unpack('<h', data[:2])[0]
        self.notes.append("page %d: %s" % (pid, what))

    def build(self):
        t = PAGE_TYPES[self.index]
        # The page record: A5 tileset chunk (setupLevelTiles; -1: no tile grid, so the map is
        # the view's size and showing the page opens no popup, which lets showNotify open the
        # pause window); B0 fill colour, B1/B2 tile size, B3 palette, B4/B5 cursor start, B6
        # input state, B8/B9 map and journal buttons on, B10/B11 right/left soft key entries,
        # B12 music (-1 none).
        page_rec = rec(t, new_id(), 0, 0, -1, 0,
                       [0x1010, 13, 13, 0, 64, 50, SCENE_INPUT, 0, 1, 1, E_SCENE_MENU, 0, -1],
                       group=1)
        records = b''.join(self.hotspots) + page_rec + b''.join(self.others)
        scripts = bytes([len(self.pages)]) + b''.join(self.pages)
        return records, scripts


LOCS = [Location(i, n) for i, n in enumerate(LOCATION_NAMES)]
GATE, COURTYARD, HALL, LIBRARY, TOWER, GARDEN, CELLAR = LOCS
START_LOCATION = 2

# ------------------------------------------------------------------------------------------
# Items (chunk 42, itemRecords: 6 shorts each {state (bit 0 owned), label text, 0, 0, kind,
# 0}).  The kind is the item's identity: hotspots compare kinds, actors[3] draws frame
# "kind" as its icon, usedItemFlags[item] hides a used item; kind = the item's index here.
# Kinds 5, 8 and 9 are used without the "accepted" sound; kind 16 opens the clue picture
# (state 27) when picked in the bar.  All start unowned.
# ------------------------------------------------------------------------------------------
ITEM_KEY, ITEM_COIN, ITEM_LAMP, ITEM_PHOTO = 1, 2, 3, 16
ITEM_NAMES = {ITEM_KEY: "Key", ITEM_COIN: "Coin", ITEM_LAMP: "Lamp", ITEM_PHOTO: "Photo"}
ITEMS = []
for _k in range(17):
    _t = 2400 + _k                       # bank 9 (always loaded): the bar's hover label
    text(_t, ITEM_NAMES.get(_k, "Item %d" % _k))
    ITEMS += [0, _t, 0, 0, _k, 0]

# ------------------------------------------------------------------------------------------
# Characters (chunk 44, indexTable: {name text, first portrait animation, portrait sprite
# chunk, then pairs (portrait animation, loader tip text)}).  Row 1 and row 2 are the two
# speakers that the puzzles name; row 0 is the player.  Each row has one loader tip.
# ------------------------------------------------------------------------------------------
CHAR_YOU, CHAR_ADA, CHAR_BEN = 0, 1, 2
PORTRAITS = [160, 161, 162]
INDEX_ROWS = []
for _c, (_n, _tip) in enumerate([("You", "Tip: look at everything twice."),
                                 ("Ada", "Tip: show items to the people you meet."),
                                 ("Ben", "Tip: the map shows the places you know.")]):
    text(2380 + _c, _n)
    text(2390 + _c, _tip)
    INDEX_ROWS.append([2380 + _c, 0, PORTRAITS[_c], 0, 2390 + _c])

# ------------------------------------------------------------------------------------------
# Journal (chunk 41 row 1 of progressTable: triples {state (low byte: 1 open -> tab "Notes",
# 2 done -> tab "Items"... the tab of kind 2), text, order}).  Entries with order 0 are not
# shown.  Rows 0-2 are there from the start (rows 0 and 1 fill two pages of the first tab,
# row 2 is in the other tab, so both first-time tips show at the first opening with hints
# on); rows 6 and 7 are opened and closed by scripts (opcode 102, which also numbers them).
# ------------------------------------------------------------------------------------------
J_ROWS = [
    (1, L("A letter asked me to come to the old house. I must find out who wrote it and why."), 2),
    (1, L("The house has seven places. The map shows the ones I know. Press * to open it."), 1),
    (2, L("I arrived at the house."), 1),
    (0, L("(unused)"), 0), (0, L("(unused)"), 0), (0, L("(unused)"), 0),
    (0, L("The hall door is locked. The key must be somewhere."), 0),
    (0, L("The note in the box says the safe code is 1234."), 0),
]
J_DOOR, J_CODE = 6, 7
JOURNAL = []
for _s, _t, _o in J_ROWS:
    JOURNAL += [_s, _t, _o]
# Row 0 of progressTable: 12 triples read by findFreeSlot / isFlagSet (all clear).
PROGRESS_TABLE = [[0] * 36, JOURNAL]
# defaultAttrs: 70 records of 12 shorts (save section 8 reads 67 strided + 36 from 804).
DEFAULT_ATTRS = [0] * (70 * 12)

# ------------------------------------------------------------------------------------------
# Location 2, the Hall: the first location.
# ------------------------------------------------------------------------------------------
P_PORTRAIT, P_DRAWER, P_DOOR, P_BOX, P_NOTE = [new_page() for _ in range(5)]
HALL.hotspot(L("Portrait"), 8, 8, 24, 30, P_PORTRAIT,
             what="FIRE shows a dialogue line (and a hint-only line while hints are on)")
HALL.hotspot(L("Drawer"), 40, 62, 24, 16, P_DRAWER,
             what="FIRE gives the Key, the Coin and the Photo, opens journal row 6, "
                  "and shows all places on the map")
H_DOOR = HALL.hotspot(L("Door"), 92, 16, 28, 50, P_DOOR, item=ITEM_KEY, hint=-1,
                      what="takes the Key (item record 1): its page opens the door; the Coin "
                           "gets the can't-use answer; with no item held its message window "
                           "(template 7) opens")
HALL.hotspot(L("Box"), 8, 70, 22, 16, P_BOX, what="FIRE opens close-up 1 (state 1)")
HALL.hotspot(L("Note"), 54, 40, 20, 20, P_NOTE, closeup=1,
             what="inside close-up 1: FIRE shows the code line and opens journal row 7")
HALL.prop(8, 8, 0, what="the portrait picture")
HALL.prop(40, 62, 1, what="the drawer")
HALL_DOOR_PROP = HALL.prop(92, 16, 2, what="the door (animation 2 closed, 3 open)")
HALL.prop(8, 70, 4, what="the box")
HALL.prop(0, 0, 8, closeup=1, what="close-up 1's picture, the whole 128x100 view")
HALL.prop(54, 40, 5, closeup=1, what="the note, seen in close-up 1")
HALL.add_page(steps_page(P_PORTRAIT, [
    (0, [op_line(L("An old portrait of the owner. The paint is cracked and the frame is dusty. "
                   "The eyes seem to follow you around the hall. Below it, a small brass plate "
                   "has lost its letters. Someone has hung it crooked, as if in a hurry. "
                   "It looks as if it was moved not long ago."))]),
    (1, [op_wait(1)]),
    (2, [op(148), op(164, h(L("Hint: the drawer below may hold something."))), op(149)]),
]), "portrait: a line, a wait until it closes, then a hint (opcode 164) inside opcodes 148/149")
HALL.add_page(simple_page(
    P_DRAWER,
    op_item(ITEM_KEY, 1), op_item(ITEM_COIN, 1), op_item(ITEM_PHOTO, 1),
    op_note(J_DOOR, 1),
    *[op_bit(11, _s, 1) for _s in range(1, 7)]),
    "drawer: items 1, 2, 16 owned; journal row 6 opened; map slots 1-6 shown")
HALL.add_page(simple_page(
    P_DOOR,
    op_line(L("The key turns. The door opens.")),
    op_item(ITEM_KEY, 0), op_note(J_DOOR, 2), op_state(H_DOOR, 0),
    op(150, h(HALL_DOOR_PROP), h(3))),
    "door with the Key: line, Key gone, journal row 6 done, door hotspot off, door prop open")
HALL.add_page(simple_page(P_BOX, op_closeup(1)), "box: close-up 1 (opcode 171)")
HALL.add_page(simple_page(
    P_NOTE, op_line(L("A note: the safe code is 1234.")), op_note(J_CODE, 1)),
    "note in the close-up: line, journal row 7 opened")
text(7425, "Go")            # label over a hotspot of kind 14 (updateStage, event 5)

# ------------------------------------------------------------------------------------------
# Location 3, the Library: talking to Ada and the code keypad.
# ------------------------------------------------------------------------------------------
P_TALK, P_WHO, P_HOUSE, P_SECRET, P_ANS_KEY, P_ANS_PHOTO, P_ANS_NONE = \
    [new_page() for _ in range(7)]
P_SAFE, P_SAFE_RIGHT, P_SAFE_WRONG = [new_page() for _ in range(3)]
TALK_ADA = new_id()
LIBRARY.hotspot(L("Ada"), 10, 30, 24, 40, P_TALK, what="FIRE talks to Ada (state 7)")
LIBRARY.hotspot(L("Safe"), 40, 60, 24, 24, P_SAFE,
                what="FIRE starts the code keypad (input mode 5); code 1234")
# The 12 keys, in keypad cell order 0-11 (digits 1-9, *, 0, #), 3 columns x 4 rows.
KEY_LABELS = ["1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"]
KEY_IDS = []
for _c, _lbl in enumerate(KEY_LABELS):
    KEY_IDS.append(LIBRARY.hotspot(L("Key " + _lbl), 76 + (_c % 3) * 16, 22 + (_c // 3) * 16,
                                   14, 14, -1, what="keypad key %s (cell %d)" % (_lbl, _c)))
LIBRARY.prop(10, 30, 6, what="Ada")
LIBRARY.prop(40, 60, 7, what="the safe")
DISPLAY_IDS = [LIBRARY.prop(76 + 10 * _i, 6, 0, type_id=T_DIGIT,
                            what="code display digit %d (sprite 111: 0 blank, 1+d digit d)" % _i)
               for _i in range(4)]
LIBRARY.talkdef(
    TALK_ADA, CHAR_ADA,
    [(L("Who are you?"), P_WHO, 1),
     (L("What happened here?"), P_HOUSE, 1),
     (L("The secret"), P_SECRET, 0),
     (L("Show an item"), 0, 1)],
    3,
    [(ITEM_KEY, P_ANS_KEY), (ITEM_PHOTO, P_ANS_PHOTO)],
    P_ANS_NONE,
    what="Ada (character 1): topics 0, 1 on, 2 off until topic 1 is read, 3 shows an item; "
         "answers for the Key and the Photo, fallback for the rest")
LIBRARY.add_page(simple_page(P_TALK, op_talk(TALK_ADA)), "talk to Ada")
LIBRARY.add_page(simple_page(P_WHO, op_line(L("Ada: I am Ada. I keep the library."))),
                 "topic 0")
LIBRARY.add_page(simple_page(
    P_HOUSE, op_line(L("Ada: The owner left years ago. Nobody knows why.")),
    op_topic(TALK_ADA, 2, 1)), "topic 1: a line, then topic 2 is switched on")
LIBRARY.add_page(simple_page(P_SECRET, op_line(L("Ada: The owner hid something in the cellar."))), "topic 2 (once switched on)")
LIBRARY.add_page(simple_page(P_ANS_KEY, op_line(L("Ada: That key opens the hall door."))),
                 "answer for the Key")
LIBRARY.add_page(simple_page(P_ANS_PHOTO, op_line(L("Ada: That is the owner, long ago."))),
                 "answer for the Photo")
LIBRARY.add_page(simple_page(P_ANS_NONE, op_line(L("Ada: I do not know that."))),
                 "fallback answer")
LIBRARY.add_page(simple_page(
    P_SAFE, op(117, h(KEYPAD_INPUT)),
    op(155, h(2), h(1234), h(0), h(DISPLAY_IDS[0]), h(KEY_IDS[0]),
       h(P_SAFE_RIGHT), h(P_SAFE_WRONG), h(0), h(0))),
    "safe: keypad input mode, then the code check of opcode 155")
LIBRARY.add_page(simple_page(
    P_SAFE_RIGHT, op_line(L("Click. The safe opens. There is a lamp inside.")),
    op_item(ITEM_LAMP, 1), op_note(J_CODE, 2)), "right code: Lamp owned, journal row 7 done")
LIBRARY.add_page(simple_page(P_SAFE_WRONG, op_line(L("Wrong code. Nothing happens."))),
                 "wrong code")

# ------------------------------------------------------------------------------------------
# Location 0, the Gate: a cutscene on the first entry, and a skippable one.
# ------------------------------------------------------------------------------------------
P_GATE_COND, P_GATE_CUT, P_SIGN = [new_page() for _ in range(3)]
T_SIGN = L("Old sign")
GATE_SIGN = GATE.hotspot(T_SIGN, 50, 20, 28, 20, P_SIGN,
                         what="FIRE starts a cutscene that may be skipped")
GATE.prop(50, 20, 6, what="the sign")
T_GATE = GATE.trigger(P_GATE_COND, P_GATE_CUT,
                      what="armed (A6 = 1); its condition page asks for its own A6 == 1; "
                           "the cutscene sets it to 0, so it runs on the first entry only")
GATE.add_page(simple_page(P_GATE_COND, op_cond_state(1, T_GATE)),
              "condition page of the trigger (never run itself)")
GATE.add_page(page(P_GATE_CUT, [
    # element 0: the camera, moved smoothly (interpolate flag 1)
    (1, 1, None, [(0, [op_move(64, 50)]), (20, [op_move(64, 70)]), (40, [op_move(64, 50)])]),
    # element 1: cinematic mode and the letterbox (107), two lines with waits, the sign's name
    # in the notice balloon over it (110, 111), the camera following the sign (129, 116) for a 1 s timer
    # (the cutscene's end drops it), then the notice and the letterbox (108) end and the trigger
    # is disarmed
    (0, 0, None, [
        (0, [op(127), op(107, bytes(10)), op_line(L("The gate creaks open."))]),
        (1, [op_wait(1)]),
        (2, [op(132, h(64), h(50)), op(110, h(GATE_SIGN), h(0)), op(111, h(T_SIGN)),
             op_line(L("Someone has been here before you."))]),
        (3, [op_wait(1)]),
        (4, [op(129, h(GATE_SIGN)), op(116, h(-1)), op_wait(4, 1000)]),
        (50, [op(111, h(-1)), op(108, bytes(10)), op_state(T_GATE, 0)]),
    ]),
]), "cutscene on entering: camera moves, cinematic mode, letterbox, lines, waits, a notice "
    "balloon, the camera following the sign for a 1 s timer")
GATE.add_page(steps_page(P_SIGN, [
    (0, [op(127), op(133, h(88), h(102))]),
    (1, [op_line(L("The sign reads: private land."))]),
    (2, [op_wait(1)]),
    (3, [op_line(L("Below, in small letters: keep out."))]),
    (4, [op_wait(1)]),
    (5, [op_line(L("Someone scratched out the owner's name."))]),
    (6, [op_wait(1)]),
]), "skippable cutscene: opcode 133 marks it skippable, three lines with waits")

# ------------------------------------------------------------------------------------------
# Location 1, the Courtyard: one hotspot (a place to travel to).
# ------------------------------------------------------------------------------------------
P_WELL = new_page()
COURTYARD.hotspot(L("Well"), 50, 50, 24, 24, P_WELL, what="FIRE shows a line")
COURTYARD.prop(50, 50, 6, what="the well")
COURTYARD.add_page(simple_page(P_WELL, op_line(L("The well is dry."))), "well: a line")

# ------------------------------------------------------------------------------------------
# Location 4, the Tower: dial lock and the four door close-ups.
# ------------------------------------------------------------------------------------------
P_DIAL, P_LID, P_LID2, P_LID_SHUT, P_DIAL_A, P_DIAL_B = [new_page() for _ in range(6)]
P_DOORS = [new_page() for _ in range(4)]
P_DOORS_DONE = [new_page() for _ in range(4)]
TOWER.hotspot(L("Lock box"), 10, 60, 24, 20, P_DIAL,
              what="FIRE opens the dial lock (opcode 160 kind 2)")
TOWER.hotspot(L("Lid"), 10, 84, 24, 10, P_LID,
              what="FIRE reads the dial's outcome (opcode 167 on counters[6] and counters[5])")
DOOR_NAMES = ["Iron door", "Cupboard", "Trapdoor", "Cage"]
for _k in range(4):
    TOWER.hotspot(L(DOOR_NAMES[_k]), 40 + _k * 20, 20, 16, 30, P_DOORS[_k],
                  what="FIRE opens the door close-up (opcode 160 kind %d: door %d)" % (4 + _k, 3 + _k))
TOWER.prop(10, 60, 6, what="the lock box")
TOWER.add_page(simple_page(P_DIAL, op_puzzle(2, 0)), "dial: state 21")
TOWER.add_page(simple_page(P_LID, op_branch(6, 10, P_DIAL_A, P_LID2)),
               "lid: counters[6] bit 0 (combination 6/8) -> outcome A, else the next check")
TOWER.add_page(simple_page(P_LID2, op_branch(5, 10, P_DIAL_B, P_LID_SHUT)),
               "counters[5] bit 0 (combination 2/0) -> outcome B, else still shut")
TOWER.add_page(simple_page(P_LID_SHUT, op_line(L("The lid is locked."))),
               "no combination found yet (or given up)")
TOWER.add_page(simple_page(P_DIAL_A, op_line(L("The dials stop at 6 and 8. The lid opens."))),
               "dial outcome 6/8")
TOWER.add_page(simple_page(P_DIAL_B, op_line(L("The dials stop at 2 and 0. A drawer slides out."))),
               "dial outcome 2/0")
for _k in range(4):
    TOWER.add_page(simple_page(P_DOORS[_k], op_puzzle(4 + _k, P_DOORS_DONE[_k])),
                   "door close-up kind %d" % (4 + _k))
    TOWER.add_page(simple_page(P_DOORS_DONE[_k],
                               op_line(L("Behind the %s: only dust." % DOOR_NAMES[_k].lower()))),
                   "page replayed after door %d" % (3 + _k))

# ------------------------------------------------------------------------------------------
# Location 5, the Garden: sliding tiles and the seven switches.
# ------------------------------------------------------------------------------------------
P_TILES, P_TILES_DONE, P_PLAQUE, P_SWITCH, P_SWITCH_DONE = [new_page() for _ in range(5)]
GARDEN.hotspot(L("Tile board"), 10, 20, 30, 30, P_TILES,
               what="FIRE opens the sliding tiles (opcode 160 kind 9); only the introduction "
                    "until counters[13] is set")
GARDEN.hotspot(L("Plaque"), 50, 20, 20, 14, P_PLAQUE, what="FIRE reads it and sets counters[13]")
GARDEN.hotspot(L("Switch box"), 90, 20, 24, 30, P_SWITCH,
               what="FIRE opens the seven switches (opcode 160 kind 10)")
GARDEN.prop(10, 20, 7, what="the tile board")
GARDEN.prop(90, 20, 7, what="the switch box")
GARDEN.add_page(simple_page(P_TILES, op_puzzle(9, P_TILES_DONE)), "tiles")
GARDEN.add_page(simple_page(P_TILES_DONE, op_line(L("The picture is whole again."))),
                "page replayed after the tiles are solved")
GARDEN.add_page(simple_page(P_PLAQUE, op_line(L("The plaque: put the garden back in order.")),
                            op_bit(13, 0, 1)), "plaque: line, counters[13] bit 0 set")
GARDEN.add_page(simple_page(P_SWITCH, op_puzzle(10, P_SWITCH_DONE)), "switches")
GARDEN.add_page(simple_page(P_SWITCH_DONE, op_line(L("All the lamps in the garden light up."))),
                "page replayed after the switches are solved")

# ------------------------------------------------------------------------------------------
# Location 6, the Cellar: the clue pictures and the end of the game.
# ------------------------------------------------------------------------------------------
P_CLUE1, P_CLUE2, P_CLUE_DONE, P_END = [new_page() for _ in range(4)]
CELLAR.hotspot(L("Faded picture"), 10, 20, 24, 24, P_CLUE1,
               what="FIRE opens the clue picture (opcode 160 kind 11)")
CELLAR.hotspot(L("Mural"), 50, 20, 24, 24, P_CLUE2,
               what="FIRE opens the clue picture with the board snapshot (kind 12)")
CELLAR.hotspot(L("Hatch"), 90, 60, 24, 20, P_END, what="FIRE ends the game (opcode 156)")
CELLAR.prop(90, 60, 4, what="the hatch")
CELLAR.add_page(simple_page(P_CLUE1, op_puzzle(11, P_CLUE_DONE)), "clue picture, kind 11")
CELLAR.add_page(simple_page(P_CLUE2, op_puzzle(12, P_CLUE_DONE)), "clue picture, kind 12")
CELLAR.add_page(simple_page(P_CLUE_DONE, op_line(L("So that is what the garden looked like."))),
                "page replayed after a clue picture")
CELLAR.add_page(simple_page(P_END, op(156)), "the last scripted step: the end of the game")

# ------------------------------------------------------------------------------------------
# The level table (chunk 40) and the location chunks (file 30)
# ------------------------------------------------------------------------------------------
MAP_SLOT_OF_LOCATION = [3, 2, 0, 1, 4, 5, 6]       # mapPositionToSlot
MAP_LABEL_OF_SLOT = [5390, 5391, 5396, 5392, 5393, 5394, 5395]   # mapSpriteId
LEVELS = []
RECORD_COUNTS = []
for _loc in LOCS:
    _records, _scripts = _loc.build()
    _rc, _sc = 140 + 2 * _loc.index, 141 + 2 * _loc.index
    chunk(_rc, 30, _records)
    chunk(_sc, 30, _scripts)
    _name = MAP_LABEL_OF_SLOT[MAP_SLOT_OF_LOCATION[_loc.index]]
    LEVELS += [0, 0, _name, _rc, _sc, TEXT_BANK_LOC << 8, 0, 0]
# The map labels (bank 21) name location i at the label of its map slot.
for _i, _n in enumerate(LOCATION_NAMES):
    TEXTS.pop(5390 + _i, None)
for _i, _n in enumerate(LOCATION_NAMES):
    text(MAP_LABEL_OF_SLOT[MAP_SLOT_OF_LOCATION[_i]], _n)

# ---- Chunk 47: the 33 save section sizes (sectionLengths).  Sections
# 12-18 (one per location) are rewritten by loader command 13 to records + pages.
STATS = [0] * 33
STATS[0] = 32                                   # "section written" bytes 0..31
STATS[1] = 2                                    # settings flags
STATS[2] = 2                                    # the saved location
STATS[3] = (17 + 4 + 12) * 2                    # itemFlags, defenseTable, matrix
STATS[4] = 3                                    # hitTable
STATS[5] = len(LEVELS) // 8                     # level table column 0
STATS[6] = len(LEVELS) // 8                     # level table column 1
STATS[7] = len(ITEMS) // 6                      # item states
STATS[8] = 67 + 134 + 72                        # defaultAttrs
STATS[9] = sum(len(_r) for _r in PROGRESS_TABLE) * 2   # progressTable (journal)
STATS[10] = 16 * 2                              # counters
for _loc in LOCS:
    STATS[12 + _loc.index] = len(_loc.hotspots) + 1 + len(_loc.others) + len(_loc.pages)

# ---- Chunks 45 and 46: map travel paths (constructor: loadAnimations).  The places form a
# star around map slot 0 (the Hall): pathLinks row i = {slot 0, slot i+1, first animation of
# that road in the map sprite (28 + 3 i: forward on the first trip, forward, backward)}.
# routeWaypoints[a][b] = the map slots passed going from slot a to slot b.
PATH_LINKS = [[0, _s, 28 + 3 * (_s - 1)] for _s in range(1, 7)]
ANIM_FRAMES = []
for _a in range(7):
    _row = []
    for _b in range(7):
        if _a == _b:
            _row.append([_a, 0 if _a else 1, _a])
        elif _a == 0 or _b == 0:
            _row.append([_a, _b])
        else:
            _row.append([_a, 0, _b])
    ANIM_FRAMES.append(_row)

# ------------------------------------------------------------------------------------------
# Fixed texts that the code names (puzzles, notices)
# ------------------------------------------------------------------------------------------
# Dial lock (state 21): 579-581 first opening, 582 hint (hints on), 583/584 when counters[2]
# has bit 0 or 1 (a door was opened), 585 combination 6/8, 586 combination 2/0, 587 give up.
text(579, "A lock box with three dials.")
text(580, "Only the two right dials turn.")
text(581, "There must be a combination.")
text(582, "LEFT and RIGHT turn a dial, 5 picks the other dial.")
text(583, "The door you opened had numbers on it.")
text(584, "Maybe they fit the dials.")
text(585, "It clicks open.")
text(586, "Another compartment opens.")
text(587, "You leave the dials as they are.")
# Door close-ups (state 23): 560 door 3, 561 door 4, 1066 door 5 (bank 4).
text(560, "The iron door swings open.")
text(561, "The cupboard opens.")
text(1066, "The trapdoor is stuck, but you can see below.")
# Seven switches (state 26): 605/606 introduction, 621 hint.
text(605, "Seven switches. Each one flips its neighbours too.")
text(606, "All seven must be on.")
text(621, "LEFT and RIGHT choose, 5 flips.")
# Sliding tiles (state 25): 613-615 first visit (introduction only), 607/608 later visits,
# 622 hint (hints on), 609 after it.
text(613, "A board of sliding tiles.")
text(614, "The tiles are stuck for now.")
text(615, "Perhaps the plaque explains it.")
text(607, "The tiles move now.")
text(608, "Put the picture back in order.")
text(622, "Hold the left soft key to see the picture.")
text(609, "Arrows move, 5 slides a tile.")
# Clue picture (state 27): 610/611 kind 11, 617/618 then 619 kind 12.
text(610, "A faded picture of the garden.")
text(611, "The tiles once showed this.")
text(617, "A mural of the garden.")
text(618, "The lamps are drawn in a row.")
text(619, "Seven lamps, all lit.")
# Notices (openWindow): 5632 item found, 5633 / 5634 journal row opened / done,
# 4610 saving (menu command 63).
text(5632, "Found:")
text(5633, "New note:")
text(5634, "Note done:")
text(4610, "Saving...")
# Soft key labels of a scene.
T_MENU_SK, T_ITEM_SK = 2363, 2364
text(T_MENU_SK, "Menu")
text(T_ITEM_SK, "Item")
ENTRIES[E_SCENE_MENU] = (T_MENU_SK, 45, 0)   # scene right key: the pause window (template 3)
ENTRIES[E_HOLDING] = (T_ITEM_SK, 0, -1)       # right key while an item is held (page B10 = 27)

# ------------------------------------------------------------------------------------------
# Layouts of the scene and its states (chunk 39 itemTable rows; cells {type, argument,
# flags, x, y, w, h, link}).  Type 21 is an inert cell (resolveSprite gives null): it stands
# where the code addresses a cell by number but nothing needs drawing.
# ------------------------------------------------------------------------------------------
INERT = cell(21, 0, 0, 0, 0, 0, 0)
INERT_HIDDEN = cell(21, 0, 0x1000, 0, 0, 0, 0)
# Layout 13: the scene's top bar.  0/3 map button (actors[0] frame 3, 9 when pointed at),
# 1/2 journal button (frame 4, 10), 4 a bubble and 5 the hint text (setCellValue(13, 5, ..)).
LAYOUTS[13] = (cell(19, 3, 0, 2, 0, 19, 13) + cell(19, 4, 0, 106, 0, 20, 13)
               + cell(19, 4, 0, 106, 0, 20, 13) + cell(19, 3, 0, 2, 0, 19, 13)
               + cell(5, 0, 0, 24, 1, 80, 12) + cell(0, -1, 0xA00, 24, 2, 80, 11))
# Layout 14: the scene's bottom bar.  Cell 5 is set by setPanelState (a frame of actors[1]);
# cells 7-16 are switched by the code and stay inert here.
LAYOUTS[14] = (INERT * 5 + cell(18, 7, 0, 0, 124, 128, 27) + INERT
               + INERT_HIDDEN * 4 + INERT_HIDDEN * 4 + INERT_HIDDEN * 2)
# Layout 16: the loader's tip screen.  3 the character (type 28: portrait of indexTable row
# "argument"; x, y is the portrait's bottom-right corner), 7 the character's name, 9 the tip,
# 10 the location name, 11 "Press 5" when loading is done.
LAYOUTS[16] = (cell(5, 0, 0, 0, 0, 128, 151) + INERT + INERT
               + cell(28, 0, 0, 54, 100, 40, 48) + INERT + INERT + INERT
               + cell(0, 2380, 0xA00, 60, 56, 64, 11) + INERT
               + cell(0, 2390, 0x40, 60, 70, 64, 40) + cell(0, 5390, 0xA04, 0, 20, 128, 12)
               + cell(0, T_PRESS5, 0x5A00, 0, 130, 128, 10) + INERT + INERT)
SOFTKEYS[16] = (E_NONE, E_NONE, 0)
# Layout 3: talking to a character (state 7).  0 the panel, 1 the portrait (type 28, the
# character the talk definition names), 2 the topic list (type 4: menu row 3).
LAYOUTS[3] = (cell(5, 0, 0, 0, 24, 128, 100) + cell(28, -1, 0, 84, 72, 40, 48)
              + cell(4, 0, 0, 4, 76, 120, 48))
SOFTKEYS[3] = (E_POP, E_SELECT, 0)
# Layout 11: the map (state 28; also the loader's travel screen).  All sprite cells take the
# whole screen: the map sprite (actors[7], chunk 52) places each animation at its spot.
#   0 the title "Map"; 1-6 the roads to map slots 1, 2, 3, 5, 4, 6 (mapSlotToIndex), shown
#   (high byte 1) once the slot is known; 7 the travel path (type 33); 8-14 map slots 0-6
#   (rowToGridIndex; the code sets their animation: 14+slot plain, slot hovered, 21+slot
#   selected); 15 the label of the slot under the cursor (setCellValue(11, 15, 5390..)).
MAP_ACTOR = 7
_road_of_cell = {1: 1, 2: 2, 3: 3, 4: 5, 5: 4, 6: 6}
LAYOUTS[11] = cell(0, 5386, 0xA04, 0, 138, 128, 12)
for _c in range(1, 7):
    LAYOUTS[11] += cell(32, MAP_ACTOR, 7 + _road_of_cell[_c], 0, 0, 128, 151)
LAYOUTS[11] += cell(33, MAP_ACTOR, 0x1000, 0, 0, 128, 151)
for _s in range(7):
    LAYOUTS[11] += cell(32, MAP_ACTOR, 0x100 | (14 + _s), 0, 0, 128, 151)
LAYOUTS[11] += cell(0, 5390, 2656, 0, 2, 128, 12)
SOFTKEYS[11] = (E_BACK, E_GO, 0)

# ------------------------------------------------------------------------------------------
# Art: blank boxes of the sizes the code lays out
# ------------------------------------------------------------------------------------------

def anim_sprite(palettes, modules, frames, anims):
    """sprite() with anims given as lists of frame numbers (4 ticks each)."""
    return sprite(palettes, modules, frames, [[(f, 4, 0, 0, 0) for f in a] for a in anims])


# Chunk 48, actors[3]: the inventory icons.  Frame k = icon of item kind k, centred on the
# point drawInventoryBar gives (slot x + 8, 137); animation k shows frame k (the held item follows
# the cursor).  Three palettes: drawInventoryBar sets palette 2 for the slot under the cursor.
_icon_cols = [0xFFC08040, 0xFFE0C040, 0xFFC0C0C0, 0xFFFFE080, 0xFF80C0FF, 0xFF80FF80,
              0xFFFF80FF, 0xFFFF8080]
_pals = [[0] + _icon_cols, [0] + _icon_cols, [0] + [0xFFFFFFFF] * 8]
chunk(48, 8, anim_sprite(_pals, [(12, 10, 1 + _k) for _k in range(8)],
                         [[(_k % 8, -6, -5, 0)] for _k in range(32)],
                         [[_k] for _k in range(32)]))

# Chunk 52, actors[7]: the map.  Frames 2 and 3: the background quarter (64x76, drawn four
# times mirrored) and the title band.  Animations: slot s hovered = s, waypoint = 7 + s, plain
# = 14 + s, selected = 21 + s, road i (pathLinks row i) = 28 + 3i .. 30 + 3i.  Each shows a
# box at the slot's place on the 128x151 screen (the cells sit at 0, 0).
MAP_POS = [(57, 62), (16, 36), (57, 104), (57, 124), (98, 36), (98, 104), (16, 104)]
_mods = [(64, 76, 1), (64, 10, 2), (14, 12, 3), (16, 14, 4), (14, 12, 5), (4, 4, 6)]
_frames = [[], [], [(0, 0, 0, 0)], [(1, 0, 0, 0)]]
_a = {}
for _s, (_x, _y) in enumerate(MAP_POS):
    _frames.append([(2, _x, _y, 0)]); _a[14 + _s] = len(_frames) - 1        # plain
    _frames.append([(3, _x - 1, _y - 1, 0)]); _a[_s] = len(_frames) - 1     # hovered
    _frames.append([(4, _x, _y, 0), (5, _x + 5, _y + 4, 0)]); _a[21 + _s] = len(_frames) - 1
    _frames.append([(5, _x + 5, _y + 4, 0)]); _a[7 + _s] = len(_frames) - 1  # waypoint
_anims = [[_a[_i]] for _i in range(28)]
for _i in range(6):
    _x0, _y0 = MAP_POS[0]
    _x1, _y1 = MAP_POS[_i + 1]
    _dots = []
    for _t in range(1, 5):
        _frames.append([(5, _x0 + (_x1 - _x0) * _t // 5 + 5, _y0 + (_y1 - _y0) * _t // 5 + 4, 0)])
        _dots.append(len(_frames) - 1)
    _anims += [_dots, _dots, list(reversed(_dots))]
chunk(52, 8, anim_sprite([[0, 0xFF203040, 0xFF405060, 0xFF808080, 0xFFFFFFFF, 0xFFFFC040,
                           0xFFFFE080]], _mods, _frames, _anims))

# Chunk 55, actors[9]: journal page frames 12 and 13 (one per tab, drawn at 0, 24) and 14 (the
# page number box), and the window sprites' frames 0-11 (8x8).
chunk(55, 8, box_sprite(0xFF806040, {12: (128, 127), 13: (128, 127), 14: (20, 10)}))

# Props: sprite 112, animation n = one box (see the records); sprite 111: the digit display
# (animation 0 blank, 1 + d the digit d).
PROP_BOXES = [(24, 30, 1), (24, 16, 2), (28, 50, 3), (28, 50, 4), (22, 16, 5), (20, 20, 6),
              (24, 24, 7), (30, 30, 8), (128, 100, 7)]
chunk(112, 13, anim_sprite([[0, 0xFF806040, 0xFF604020, 0xFF402010, 0xFF80A0A0, 0xFF906030,
                             0xFFE0E0C0, 0xFF808080, 0xFF405080]],
                           PROP_BOXES, [[(_i, 0, 0, 0)] for _i in range(9)],
                           [[_i] for _i in range(9)]))
chunk(111, 13, anim_sprite([[0, 0xFF303030, 0xFF60FF60]], [(8, 10, 1), (8, 10, 2)],
                           [[(0, 0, 0, 0)], [(1, 0, 0, 0)]],
                           [[0]] + [[1]] * 10))

# Page tilesets (sprites 131-137: modules = 13x13 tiles) and tile maps (124-130: u8 width,
# u8 height, s32 unused, then big-endian tile numbers): 10x8 tiles cover the 128x100 view.
_floor = [0xFF403020, 0xFF304030, 0xFF303050, 0xFF404040, 0xFF502830, 0xFF285028, 0xFF282828]
for _i, _t in enumerate(PAGE_TYPES):
    _ts, _tm = PAGE_TYPE_CHUNKS[_t]
    chunk(_ts, 13, sprite([[0, _floor[_i], 0xFF606060]], [(13, 13, 1), (13, 13, 2)], [], []))
    chunk(_tm, 13, bytes([10, 8]) + s32(0)
          + b''.join(struct.pack('>H', 1 if _r < 2 else 0) for _r in range(8) for _c in range(10)))

# Portraits (chunks 160-162): a 36x44 face, drawn from its top-left; animations 0-3 (the
# expressions) show it.
for _c, _col in enumerate([0xFF8080C0, 0xFFC08080, 0xFF80C080]):
    chunk(PORTRAITS[_c], 12, anim_sprite([[0, _col, 0xFFFFFFFF]], [(36, 44, 1), (6, 4, 2)],
                                         [[(0, 0, 0, 0), (1, 8, 14, 0), (1, 22, 14, 0)]],
                                         [[0], [0], [0], [0]]))

# Dial lock (state 21; drawn at 64, 73): 65 the base (frame 0), 62/63/64 the outer, middle and
# inner dials: frame v = the dial at value v (a ring box and a notch at clock position v).
# Two palettes: palette 1 marks the selected dial.
chunk(65, 12, sprite([[0, 0xFF404040]], [(100, 90, 1)], [[(0, -50, -45, 0)]], []))
for _cid, _r in ((62, 40), (63, 28), (64, 16)):
    _fr = []
    for _v in range(12):
        _nx = int(round(math.sin(_v * math.pi / 6) * (_r - 3))) - 2
        _ny = -int(round(math.cos(_v * math.pi / 6) * (_r - 3))) - 2
        _fr.append([(0, -_r, -_r, 0), (1, _nx, _ny, 0)])
    chunk(_cid, 12, sprite([[0, 0xFF606080, 0xFFFFFFFF], [0, 0xFFC0C040, 0xFFFF4040]],
                           [(2 * _r, 2 * _r, 1), (4, 4, 2)], _fr, []))

# Door close-up (state 23; drawn at 27, 51): frames 0-2 the pictures (door frame of kinds
# 4/5, 6, 7), frames 3-6 the door of door ids 3-6.
chunk(68, 12, sprite([[0, 0xFF403020, 0xFF503828, 0xFF604030, 0xFF8080A0]],
                     [(74, 70, 1), (74, 70, 2), (74, 70, 3), (40, 60, 4)],
                     [[(0, 0, 0, 0)], [(1, 0, 0, 0)], [(2, 0, 0, 0)]]
                     + [[(3, 17 + 2 * _k, 5, 0)] for _k in range(4)], []))

# Sliding tiles and clue picture (states 25 and 27): frames 1 and 2 the boards (at 0, 24),
# 3 and 4 the clue picture (at -42, -4 inside an 84x116 image), 6 the frame over the board,
# 14 a revealed cell, 15 + style + 3 * value the cell of each value (12x12, at the cell's
# x, y), 54-61 and 62-69 the edge marks.  Animations (addSprite): 1 + value a tile, 14 the
# reveal over the board, 15-22 and 23-30 edge marks; each ends (the code waits for action 22).
_cols = [0] + [0xFF000000 | (0x101010 * (2 + _v) ^ 0x204060 * (_v % 3)) for _v in range(13)]
_cols += [0xFF202020, 0xFF606060, 0xFFFFFFFF, 0xFF80C080]
_mods = [(12, 12, 1 + _v) for _v in range(13)] + [(128, 100, 14), (84, 116, 15), (12, 12, 16),
                                                     (12, 2, 17)]
_fr = [[] for _ in range(70)]
_fr[1] = [(13, 0, 0, 0)]
_fr[2] = [(13, 0, 0, 0)]
_fr[3] = [(14, 42, 4, 0)]
_fr[4] = [(15, 52, 20, 0)]
_fr[6] = [(16, 0, 0, 0)]
_fr[14] = [(15, 0, 0, 0)]
for _v in range(13):
    for _st in range(3):
        _fr[15 + _st + 3 * _v] = [(_v, 0, 0, 0)]
for _m in range(54, 70):
    _fr[_m] = [(16, 0, 10, 0)]
_an = [[0]] + [[15 + 3 * _v] for _v in range(12)] + [[14], [14, 1]] + [[54 + _i] for _i in range(16)]
chunk(70, 12, anim_sprite([_cols], _mods, _fr, _an))

# Seven switches (state 26): frames 0 off and 1 on (12x16, at switchX, 74), 5 the panel (at
# 1, 68); animations 0 turning on, 1 turning off, 2 the solved flash.
chunk(71, 12, anim_sprite([[0, 0xFF404040, 0xFFFFE040, 0xFF202830]],
                          [(12, 16, 1), (12, 16, 2), (126, 30, 3)],
                          [[(0, 0, 0, 0)], [(1, 0, 0, 0)], [], [], [], [(2, 0, 0, 0)]],
                          [[0, 1], [1, 0], [1, 0, 1]]))


# The tables of this section go into chunks 41, 42, 44, 45, 46 and 47 (build_tables).

# Text 6912: the intro that scrolls before a new game (bank 27, file 4).
text(6912, "The old house stands empty.\nA letter called you here.\n"
           "Find out what happened.\n\nPress 5 to begin.")
# Text 6656: the ending (bank 26, file 4); then the credits (7168) and 2324.
text(6656, "You climb out through the hatch.\nThe owner's secret is yours.\n\n"
           "The mystery is solved.\n\nThe End.")

# Plain-words list of every location entry (printed by "python3 tools/gendata.py --list").
def describe():
    out = []
    for _loc in LOCS:
        out.append("location %d %s (map slot %d)%s" % (
            _loc.index, _loc.name, MAP_SLOT_OF_LOCATION[_loc.index],
            " - the first location" if _loc.index == START_LOCATION else ""))
        for _n in _loc.notes:
            out.append("    " + _n)
    return "\n".join(out)

# ==========================================================================================
# Building the files
# ==========================================================================================

def build_tables():
    chunk(39, 7, build_chunk39())
    chunk(40, 7, array(LEVELS, 8))
    chunk(41, 7, matrix(PROGRESS_TABLE, 3) + array(DEFAULT_ATTRS, 12))
    chunk(42, 7, array(ITEMS, 6))
    chunk(43, 7, matrix(HELP_ROWS, 4))
    chunk(44, 7, matrix(INDEX_ROWS, 1))
    chunk(45, 7, cube(ANIM_FRAMES, 1))
    chunk(46, 7, matrix(PATH_LINKS, 1))
    chunk(47, 7, array(STATS, 1))


def text_bank(bank):
    ids = [t for t in TEXTS if t >> 8 == bank]
    count = (max(ids) & 255) + 1 if ids else 0
    assert count <= 255, bank
    out = bytes([count])
    for e in range(count):
        b = TEXTS.get((bank << 8) | e, "").encode('ascii')
        if len(b) < 255:
            out += bytes([len(b)]) + b
        else:
            out += bytes([255]) + struct.pack('>H', len(b)) + b
    return out


def build(outdir):
    build_tables()
    all_chunks = {}
    for bank in range(TEXT_BANKS):
        all_chunks[bank] = (TEXT_FILE_OF_BANK[bank], text_bank(bank))
    all_chunks.update(CHUNKS)
    total = max(all_chunks) + 1
    for cid in range(total):
        if cid not in all_chunks:
            all_chunks[cid] = (SPARE_FILE, b'')
    files = {}
    tokens = []
    for cid in range(total):
        f, data = all_chunks[cid]
        assert f < GROUP_COUNT
        files.setdefault(f, [])
        tokens.append((f << 24) | len(files[f]))
        files[f].append(data)
    # Text banks must be the first chunks, file by file (loadGroup / allocResourceCache).
    assert sum(len(files.get(f, [])) for f in range(6)) == TEXT_BANKS
    os.makedirs(outdir, exist_ok=True)
    with open(os.path.join(outdir, 'info.bar'), 'wb') as fh:
        fh.write(bytes([GROUP_COUNT]) + s32(total) + b''.join(s32(t) for t in tokens))
    for f, datas in sorted(files.items()):
        with open(os.path.join(outdir, 'data%03d.bar' % f), 'wb') as fh:
            fh.write(s32(len(datas)))
            for d in datas:
                fh.write(s32(len(d)) + d)
    return total, files


if __name__ == '__main__':
    if sys.argv[1:] == ['--list']:
        print(describe())
        sys.exit(0)
    here = os.path.dirname(os.path.abspath(__file__))
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, '..', 'src', 'main', 'resources')
    total, files = build(out)
    print('%d chunks in %d files -> %s' % (total, len(files), os.path.normpath(out)))
