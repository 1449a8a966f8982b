#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources (placeholder content).

Run from anywhere: python3 tools/makeres.py. Standard library only, deterministic output.
Formats:
- pack: u16 LE N (= entries + 1), N x u32 LE offsets, then the entries back to back;
- string table: entry 0 of a pack, u16 count, then per string u16 length + ISO-8859-1 bytes;
- sprite (Sprite.load): version 0x03DF, flags 0x400 (16-bit cell offsets, no colour data),
  rectangle modules only (0xFE filled / 0xFF outline), cells, frames + metrics, sequence
  entries, sequences.
Art is blank placeholder boxes; text is numbered sample items in each mode's own layout.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
FILL, LINE = 0xFE, 0xFF
DIM = [0x303848, 0x383048, 0x304038, 0x403830, 0x283840, 0x383828]
EDGE, MARK = 0x909CA8, 0xC0A040


def u16(v):
    return struct.pack('<H', v)


def pack(entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return u16(len(offs)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)


def strtab(strings):
    body = u16(len(strings)) + b''.join(u16(len(s)) + s.encode('iso-8859-1') for s in strings)
    return pack([body])


# ---------------------------------------------------------------- sprites

def sprite(frames, anims, modules=()):
    """frames: [(cells, w, h)] with cells [(kind, colour, w, h, dx, dy)];
    anims: [[(frame, duration, ox, oy)]]. Returns the bytes Sprite.load reads."""
    mods = list(modules)
    cells = []
    for fcells, _, _ in frames:
        for kind, col, w, h, dx, dy in fcells:
            if (kind, col, w, h) not in mods:
                mods.append((kind, col, w, h))
            cells.append((mods.index((kind, col, w, h)), dx, dy))
    assert len(mods) < 1024 and len(frames) < 65536
    b = u16(0x3DF) + struct.pack('<I', 0x400) + u16(len(mods))
    b += b''.join(struct.pack('<BIBB', k, c, w, h) for k, c, w, h in mods)
    b += u16(len(cells)) + b''.join(struct.pack('<BhhB', m & 0xFF, dx, dy, (m >> 8) << 6)
                                     for m, dx, dy in cells)
    b += u16(len(frames))
    start = 0
    for fcells, _, _ in frames:
        b += struct.pack('<BBH', len(fcells), 0, start)
        start += len(fcells)
    b += b''.join(struct.pack('<bbBB', 0, 0, min(w, 255), min(h, 255)) for _, w, h in frames)
    entries = [e for a in anims for e in a]
    b += u16(len(entries)) + b''.join(struct.pack('<BBbbB', f, d, ox, oy, 0) for f, d, ox, oy in entries)
    b += u16(len(anims))
    start = 0
    for a in anims:
        b += struct.pack('<BBH', len(a), 0, start)
        start += len(a)
    return b


def box(i, w, h, fill=None):
    """A frame: a dim filled box, a light outline and a small marker placed by index i."""
    cells = [(FILL, fill if fill is not None else DIM[i % len(DIM)], w, h, 0, 0),
             (LINE, EDGE, max(w - 1, 0), max(h - 1, 0), 0, 0)]
    if w >= 12 and h >= 12:
        cells.append((FILL, MARK, 3, 3, 2 + (i * 5) % (w - 6), 2 + (i * 3) % (h - 6)))
    return (cells, w, h)


def sheet(n, a, size=(16, 16), sizes=(), full=(), seqs=None, center=False, dur=3, outline=()):
    """n box frames (default size, per-frame sizes, full-screen frames, outline-only frames) and
    a animations. Animation k shows frames k and k+1 unless seqs gives its frame list; every
    animation is finite, so a non-looping one finishes after len * dur calls."""
    wh = [size] * n
    for frames, s in sizes:
        for i in frames:
            wh[i] = s
    for i in full:
        wh[i] = (208, 208)
    anims = []
    for k in range(a):
        fr = (seqs or {}).get(k, [k % n, (k + 1) % n])
        anims.append([(f, dur, -(wh[f][0] // 2) if center else 0, -(wh[f][1] // 2) if center else 0)
                      for f in fr])
    return sprite([([(LINE, MARK, w - 1, h - 1, 0, 0)], w, h) if i in outline else box(i, w, h)
                   for i, (w, h) in enumerate(wh)], anims)


def background(n=16, full=(0,), tint=0):
    """Full-screen frames (one filled rectangle each, tinted per frame) and small frames."""
    frames = []
    for i in range(n):
        if i in full:
            frames.append(([(FILL, DIM[(i + tint) % len(DIM)] - 0x101010, 208, 208, 0, 0),
                            (LINE, 0x505860, 203, 203, 2, 2)], 208, 208))
        else:
            frames.append(box(i, 12, 12))
    return sprite(frames, [[(0, 1, 0, 0)]] * 4)


FONT_GLYPHS = 96  # ASCII 32..127, glyph = char - 32


def font(h, col):
    """A font: glyph g is character g+32 drawn as an outlined box; widths vary per character.
    Modules 0 and 1 are invisible (zero width) and carry the line height h."""
    frames = []
    for g in range(FONT_GLYPHS):
        c = chr(g + 32)
        w = 1 if c in "!'.,:;|`" else 2 if c in " il1()[]{}" else 6 if c in "MWmw@#%&~" else 4
        if c in ".,:;'`!|":
            cells = [(FILL, col, 1, 2, 0, h - 4 if c in ".,:;!|" else 0)]
        elif c.islower():
            cells = [(LINE, col, w, h - 5, 0, 2)]
        else:
            cells = [(LINE, col, w, h - 3, 0, 0)]
        frames.append((cells, w + 2, h))
    return sprite(frames, [[(0, 1, 0, 0)]], modules=[(LINE, col, 0, h)] * 2)


CHARMAP = bytes(min(max(c - 32, 0), FONT_GLYPHS - 1) for c in range(256))


def r(a, b):
    return range(a, b + 1)


# Frame / animation counts: at least what the code draws; a floor of 64 frames and 40
# animations covers sprite fields that may point at any sheet.
F, A = 64, 40


def game_sprites():
    act = [
        sheet(F, A, (16, 16), [(r(0, 10), (66, 60))]),                         # e0 gallows
        sheet(F, A, (16, 16), [(r(0, 4), (40, 40))]),                          # e1 spell countdown
        sheet(F, A, (16, 16), [(r(0, 1), (24, 12)), ([9], (30, 14))]),         # e2 soft keys, timer
        sheet(F, A, (12, 12), [(r(27, 30), (13, 13))]),                        # e3 keyboard keys
        sheet(F, A, (16, 16), [(r(0, 5), (40, 44))]),                          # e4 quiz character
    ]
    act1 = [
        sheet(F, A, (16, 16), [(r(0, 2), (60, 40))]),                          # e0 conversation icons
        sheet(F, A, (70, 70), [([0], (128, 64))]),                             # e1 tutor, word box
        sheet(F, A, (70, 70), [([0], (128, 64))]),                             # e2 second speaker
    ]
    act2 = sheet(176, 56, (16, 16), [(r(21, 30), (20, 17)), (r(148, 158), (60, 40)),
                                     (r(159, 169), (10, 14)), ([170, 171, 172], (9, 40))])
    # act3 e0: animation 0 entry k (k = loadPhase / 10, 0..11) is a progress bar k+1 steps long
    bars = [box(i, 17 * (i + 1), 5, MARK) if i < 12 else box(i, 16, 16) for i in range(F)]
    act3 = [sprite(bars, [[(i, 1, 0, 0) for i in range(12)]] + [[(k, 3, 0, 0)] for k in range(1, A)]),
            sheet(F, A, (16, 16))]                                             # e1 slot icons 4..8
    logo = sheet(F, A, (120, 40), seqs={0: [0, 1, 2, 3]}, center=True, dur=6)
    # act5: frame 0 is an answer row; animation 0, the selected row's highlight drawn over its
    # text, is frame 64, the row's outline
    act5 = sheet(F + 1, A, (16, 16), [([0, F], (180, 20)), (r(27, 30), (12, 14)), ([38, 39], (140, 16)),
                                      ([3, 61], (8, 8))], seqs={0: [F]}, outline=[F])
    menu = sheet(80, A, (16, 16), [([12, 37], (130, 22)), ([66, 67], (130, 14)), ([72], (120, 24)),
                                   ([73, 74], (28, 28)), (r(13, 35), (24, 24)), (r(43, 64), (8, 12)),
                                   ([76], (8, 8)), ([77], (8, 12))])
    return {
        'menu': pack([menu]), 'act': pack(act), 'act1': pack(act1), 'act2': pack([act2]),
        'act3': pack(act3), 'act4': pack([logo]), 'act5': pack([act5]),
        'gamebg': pack([background(tint=t) for t in range(3)]),
        'gamebg1': pack([background(), background(full=(0, 1, 2, 3), tint=2)]),
        'gamebg2': pack([sprite([box(0, 208, 208, DIM[4] - 0x101010)] +
                                [box(i, 100, 60) for i in range(1, 16)], [[(0, 1, 0, 0)]])]),
        'gamebg3': pack([background(tint=5)]),
        'IGPres': pack([font(9, 0xE0E0E0)] + [sheet(F, 4, (16, 16), [(r(10, 13), (10, 20))])] +
                       [sheet(4, 1, (60, 60)) for _ in range(3)]),
        'fn': pack([CHARMAP] + [font(h, c) for h, c in
                                ((10, 0xE8E8E8), (8, 0xC8C8C8), (12, 0xFFF080), (10, 0xD0D8FF),
                                 (9, 0xFFFFFF), (9, 0xC8FFC8))]),
    }


def picture_parts():
    """One sprite of 101 pictures (frame = question + 0/33/67) cut into four packs' entry 0."""
    data = sprite([box(i, 176, 70) for i in range(101)], [[(0, 1, 0, 0)]])
    assert len(data) <= 164155
    q = (len(data) + 3) // 4
    return {'pictureob%d' % i: pack([data[i * q:(i + 1) * q]]) for i in range(4)}


def draw_art():
    """Mode 21: /DrawWinSpr<d> (two sprites of 10 pictures = chapters 0..19) and
    /DrawWinBin<d> (20 reveal layouts: 120x60 picture, 10 px cells, 12 blocks of 3x2 cells)."""
    out = {}
    blocks = [(dx, dy) for dy in (-3, -1, 1) for dx in (-6, -3, 0, 3)]
    for d in range(3):
        out['DrawWinSpr%d' % d] = pack([sprite([box(d * 20 + p * 10 + i, 120, 60) for i in range(10)],
                                               [[(i, 1, 0, 0)] for i in range(10)]) for p in range(2)])
        bins = []
        for ch in range(20):
            order = [blocks[(k * 5 + ch) % 12] for k in range(12)]
            bins.append(b'\0' * 4 + struct.pack('<4H', 120, 60, 10, 12) +
                        b''.join(struct.pack('<bb', dx, dy) for dx, dy in order) + bytes([0x23] * 12))
        out['DrawWinBin%d' % d] = pack(bins)
    return out


# ---------------------------------------------------------------- sound and picture

def midi(i):
    note = 60 + (i * 5) % 24
    track = bytes([0, 0xC0, i % 8, 0, 0x90, note, 80, 0x60, 0x80, note, 64, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- text

MODES = ['Picture observation', 'Grammar mistakes', 'Match', 'Tenses', 'Conversation', 'Idioms',
         'Slang', 'Hangman', 'Spelling', 'Draw', 'Illusion']
MODE_HELP = ['pick the sentence that matches the picture', 'find the right word for the blank',
             'match the words to the blanks', 'pick the right tense', 'answer the tutor in a talk',
             'pick what the idiom means', 'pick what the slang word means',
             'guess the word letter by letter', 'pick the word that is spelled right',
             'type the word for the picture', 'answer the question about the illusion']

LABELS = {
    1: 'Challenge', 2: 'Play', 3: 'Statistics', 4: 'Profile', 5: 'Help', 6: 'Sound', 7: 'About',
    8: 'Exit', 9: 'On', 10: 'Off', 11: 'English quiz (placeholder title screen)', 12: 'Help',
    15: 'Help page 1. Pick a group, then a game. Move with the arrow keys and press 5 to '
        'choose an answer. Every game has an easy, a normal and a hard level.\n'
        '~Help page 2. The right soft key pauses the game. Finish a game well to unlock the '
        'next level. The statistics screen shows your progress. Placeholder help text.',
    16: 'About: English quiz game with placeholder resources. Version^',
    20: 'Time is up!', 21: 'Resume', 22: 'Sound', 24: 'Main menu', 25: 'Quit game',
    28: 'Loading more games', 29: 'Do you really', 30: 'want to exit?', 31: 'Are you sure?',
    34: 'Well done! Conversation finished.', 35: 'Not quite. Try this talk again.',
    36: 'Enable sound?', 40: 'Grammar', 41: 'Speaking', 42: 'Word games', 55: 'unused mode 12',
    56: 'Easy', 57: 'Normal', 58: 'Hard', 61: 'Yes', 62: 'No', 68: 'Locked',
    69: 'New level unlocked!', 70: 'Top level unlocked!', 71: 'What is in the picture?',
    72: 'Type the word', 73: 'Question', 75: 'Question ', 81: '- empty -', 85: 'How to play',
    98: 'Solved!', 99: 'Out of tries', 127: 'Total progress', 130: 'Are you a boy or a girl?',
    136: 'Type your name', 137: 'Boy', 138: 'Girl', 143: 'OK', 144: 'Delete', 145: 'Name:',
    146: 'Gender:', 158: 'Press 5 to continue', 159: 'Graph: grammar', 160: 'Graph: speaking',
    161: 'Graph: word games', 162: 'Graph: all', 163: 'Graph 5 (not shown)', 165: 'High scores',
    166: 'Last time / this time', 167: 'All conversations done!', 182: 'More games',
    185: 'Press 5', 187: 'Pick the meaning', 188: 'Pick the right answer', 189: 'Fill the blanks',
    191: 'Pick A or B', 192: 'Type what you see',
}
LABELS.update({44 + i: m for i, m in enumerate(MODES)})
LABELS.update({113 + i: m for i, m in enumerate(MODE_HELP)})

NPC = {
    0: 'Hi! I am your tutor. Let us learn English together.', 1: 'What is your name?',
    2: 'Are you a boy or a girl?', 4: 'Nice to meet you, &!', 5: 'Welcome back, &!',
    6: 'Pick a save slot.', 9: 'Hello &, ready to learn?', 10: 'Good to see you, &.',
    11: 'Let us practise, &.', 12: 'Back again, &? Great!', 15: 'Pick a group to practise.',
    16: 'Try a harder level when you are ready.', 17: 'You should practise _ more.',
    18: 'Hard mode is on. Good luck!', 19: 'Normal mode is on.', 20: 'You need more practice.',
    21: 'Not bad. Keep practising!', 22: 'A good result!', 23: 'An excellent result!',
    25: 'You finished @! Now try # or $.', 26: 'Only ^ is left!', 27: 'You finished every group!',
    35: 'Round over. Keep going!', 36: 'Round over. Nice work.', 37: 'Round over. Very good!',
    38: 'Score *. No high score this time.', 39: 'Score *. A new high score!', 41: 'Please type a name first.',
    42: 'You talked well!', 43: 'Good talk.', 44: 'Try that talk again.', 45: 'That talk was hard.',
    46: 'All talks done on normal!', 47: 'All talks done on hard!', 50: 'Score *. Your level went up a lot!',
    51: 'Score *. Try to raise your level.', 52: 'Score *. Your level is 100%!',
}
NPC.update({28 + i: 'Tip %d: read every answer before you pick.' % (i + 1) for i in range(7)})

IGP = ['Promo entry %d title' % i for i in range(9)] + ['Operator link', 'Open', 'Back'] + \
      ['Category item %d' % i for i in range(12, 24)] + ['Operator entry', 'Demo']


def labelled(table, n):
    return [table.get(i, 'unused %d' % i) for i in range(n)]


def rot(items, k, right=0):
    """The choices rotated by k; the right one (index `right` before rotating) gets '*'."""
    marked = ['*' + c if i == right else c for i, c in enumerate(items)]
    return marked[k % 3:] + marked[:k % 3]


GRAMMAR = [('She ^_^ a teacher.', 'is', 'are', 'am'), ('They ^_^ playing football.', 'are', 'is', 'am'),
           ('I ^_^ two brothers.', 'have', 'has', 'having'), ('He ^_^ to school by bus.', 'goes', 'go', 'going'),
           ('There ^_^ many books here.', 'are', 'is', 'be'), ('We ^_^ not tired.', 'are', 'is', 'am')]
TENSES = [('Yesterday I ^_^ to the park.', 'went', 'go', 'will go'),
          ('Tomorrow we ^_^ a film.', 'will watch', 'watched', 'watching'),
          ('She ^_^ tea every morning.', 'drinks', 'drank', 'drinking'),
          ('Now they ^_^ dinner.', 'are eating', 'ate', 'eats'),
          ('Last year he ^_^ in London.', 'lived', 'lives', 'will live'),
          ('I ^_^ my homework already.', 'have done', 'do', 'doing')]
IDIOMS = [('break a leg', 'good luck', 'Good luck on stage, break a leg!'),
          ('piece of cake', 'very easy', 'The test was a piece of cake.'),
          ('under the weather', 'a little sick', 'I feel under the weather today.'),
          ('hit the books', 'study hard', 'I must hit the books tonight.'),
          ('call it a day', 'stop working', 'It is late, let us call it a day.'),
          ('on cloud nine', 'very happy', 'She was on cloud nine after the game.')]
SLANG = [('cool', 'very good'), ('chill', 'relaxed'), ('awesome', 'great'), ('hang out', 'spend time'),
         ('kid', 'child'), ('buck', 'dollar')]
MATCH = [('I drink ~%s` every morning.', 'milk'), ('The ~%s` is in the sky.', 'sun'),
         ('A ~%s` has four legs.', 'dog'), ('I read a ~%s` at night.', 'book'),
         ('We sit on a ~%s`.', 'chair'), ('Fish swim in the ~%s`.', 'sea'), ('I eat an ~%s`.', 'apple')]
WORDS = ['CAT', 'DOG', 'SUN', 'TREE', 'HOUSE', 'FISH', 'BIRD', 'CAR', 'BOOK', 'STAR', 'MOON', 'BALL',
         'HAT', 'CUP', 'APPLE', 'CHAIR', 'DOOR', 'SHOE', 'BOAT', 'KEY', 'HORSE', 'TABLE', 'GREEN TREE']
SPELL = [('because', 'becuase'), ('friend', 'freind'), ('school', 'scool'), ('people', 'peeple'),
         ('answer', 'anser'), ('family', 'famly'), ('water', 'watter'), ('little', 'litle')]


def entry(mode, q, n, d):
    """The lines of question q of difficulty d (n = running number) in each mode's layout."""
    frame = q + (0, 33, 67)[d]
    if mode == 12:    # 3 choices, one '*'; picture frame = question + 0/33/67
        return rot(['Picture %d: right answer' % frame, 'Picture %d: wrong answer A' % frame,
                    'Picture %d: wrong answer B' % frame], q)
    if mode in (13, 15):    # prompt with ^_^ (blank between two carets) + 3 choices
        s, *ch = (GRAMMAR if mode == 13 else TENSES)[q % 6]
        return ['%d. %s' % (n, s)] + rot(ch, q)
    if mode == 17:    # sentence~highlighted idiom + 3 meanings
        idiom, meaning, s = IDIOMS[q % 6]
        return ['%d. %s~%s' % (n, s, idiom)] + rot([meaning, IDIOMS[(q + 1) % 6][1], IDIOMS[(q + 2) % 6][1]], q)
    if mode == 18:    # prompt with ^word^ + 3 meanings
        word, meaning = SLANG[q % 6]
        return ['%d. That is so ^%s^ here.' % (n, word)] + rot([meaning, SLANG[(q + 1) % 6][1], SLANG[(q + 2) % 6][1]], q)
    if mode == 14:    # 3 sentences with ~answer` + the 3 answers (matched by equality)
        items = [MATCH[(q + j) % 7] for j in range(3)]
        sents = [s % w for s, w in items]
        sents[0] = '%d. %s' % (n, sents[0])
        words = [w for _, w in items]
        return sents + words[q % 3:] + words[:q % 3]
    if mode == 19:    # answer (A-Z and spaces), hint, hint after four misses
        w = WORDS[q % len(WORDS)]
        return [w, 'Word %d: it has %d letters' % (n, len(w.replace(' ', ''))), 'Word %d starts with %s' % (n, w[0])]
    if mode == 20:    # prompt (not shown), A, B, the right one again
        good, bad = SPELL[q % 8]
        a, b = (good, bad) if q % 2 == 0 else (bad, good)
        return ['%d. Which word is spelled right?' % n, a, b, good]
    if mode == 21:    # the word to type (11 characters at most)
        return [WORDS[(q + 7 * d) % 20]]
    if mode == 22:
        a, b = ('Line A', 'Line B') if q % 2 == 0 else ('The top one', 'The bottom one')
        return ['%d. Illusion %d: which one looks longer?' % (n, q + 1), a, b, a if q % 3 else b]


# mode -> (file, height of an entry, section bounds = layout table columns 5..10, count lines)
TABLES = {
    12: ('PictureObservation0', 3, (5, 105, 106, 209, 210, 313), (2, 3, 4)),
    13: ('grammer_mistakes0', 4, (5, 206, 207, 408, 409, 610), (2, 3, 4)),
    14: ('Match0', 6, (5, 216, 217, 428, 429, 640), (2, 3, 4)),
    15: ('tenses0', 4, (5, 146, 147, 344, 345, 598), (2, 3, 4)),
    17: ('Idioms0', 4, (5, 146, 147, 288, 289, 430), (2, 3, 4)),
    18: ('slang0', 4, (5, 146, 147, 288, 289, 430), (2, 3, 4)),
    19: ('hangman0', 3, (5, 156, 157, 308, 309, 460), (2, 3, 4)),
    20: ('Spell0', 4, (5, 210, 211, 416, 417, 622), (2, 3, 4)),
    21: ('Draw0', 1, (6, 27, 28, 49, 50, 71), (3, 4, 5)),
    22: ('Illusion0', 4, (5, 406, 407, 808, 809, 1210), (2, 3, 4)),
}


def qtable(mode):
    """Lines 0-1 titles, the three count cells ("1": one entry per row; pure digits), then per
    difficulty a start line, the entries, an end line. The last end line is included, so the
    table has col10 + 1 lines (non-alt modes measure one line past the last entry)."""
    name, h, bounds, counts = TABLES[mode]
    lines = ['unused %d' % i for i in range(bounds[5] + 1)]
    lines[0], lines[1] = '%s: placeholder questions' % name, 'numbered sample items'
    for i in counts:
        lines[i] = '1'
    n = 0
    for d in range(3):
        first, end = bounds[2 * d] + 1, bounds[2 * d + 1]
        lines[bounds[2 * d]] = '%s section start' % ('easy', 'normal', 'hard')[d]
        lines[end] = '%s section end' % ('easy', 'normal', 'hard')[d]
        assert (end - first) % h == 0
        for q in range((end - first) // h):
            n += 1
            item = entry(mode, q, n, d)
            assert len(item) == h
            lines[first + q * h:first + (q + 1) * h] = item
    return strtab(lines)


CONV = [('How are you today?', 'I am fine, thank you.', 'I are fine.', 'Me fine.'),
        ('Where do you live?', 'I live in a small town.', 'I living town.', 'Town me live.'),
        ('What is your hobby?', 'I like reading books.', 'I likes read.', 'Books I is.'),
        ('Can you help me?', 'Yes, of course.', 'Yes, I helps.', 'No can.'),
        ('What time is it?', 'It is three o\'clock.', 'It are three.', 'Three it is clock.'),
        ('Do you like tea?', 'Yes, I do.', 'Yes, I does.', 'Yes, I am.'),
        ('Where is the station?', 'It is next to the bank.', 'It next bank.', 'Is it bank.')]
CONV_STARTS = {'EasyConversation0': (2, 49, 96, 132, 177, 223, 270),
               'NormalConversation0': (2, 97, 192, 287, 382, 429, 476),
               'HardConversation0': (2, 193, 288, 383, 479, 574, 669)}


def conversations(starts):
    """Seven talks; talk k starts at starts[k] + 1. Every line is text^TTCJJB: TT speaker
    animation (00 = narrator box), C choice count, JJ jump target from the talk's first line,
    B behaviour (0 go on / jump, 1 success, 2 fail)."""
    lines = ['filler line %d^000000' % i for i in range(starts[-1] + 9)]
    lines[0], lines[1] = 'Conversations (placeholder)^000000', 'line 1 unused^000000'
    for k, s in enumerate(starts):
        ask, good, bad1, bad2 = CONV[k]
        right = k % 3
        choices = [bad1, bad2]
        choices.insert(right, good)
        lines[s] = 'Talk %d header (skipped)^000000' % (k + 1)
        lines[s + 1:s + 8] = [
            'Talk %d: you meet the tutor. Press 5.^000010' % (k + 1),       # narrator, jump to 1
            'Tutor: %s^%02d3000' % (ask, 1 + k),                             # speaker, 3 choices
        ] + ['%s^0000%d0' % (c, 5 if i == right else 6) for i, c in enumerate(choices)] + [
            'Tutor: yes, that is right! Well done.^000001',                   # 5: success
            'Tutor: hmm, that is not right.^000002']                          # 6: fail
    return strtab(lines)


def main():
    files = game_sprites()
    files.update(picture_parts())
    files.update(draw_art())
    files['s'] = pack([midi(i) for i in range(24)])
    files['p1'] = pack([png(208, 208, (40, 56, 72))])
    files['strings0'] = strtab(labelled(LABELS, 193))
    files['npc0'] = strtab(labelled(NPC, 53))
    files['IGP0'] = strtab(IGP)
    for mode, (name, _, _, _) in TABLES.items():
        files[name] = qtable(mode)
    for name, starts in CONV_STARTS.items():
        files[name] = conversations(starts)
    os.makedirs(OUT, exist_ok=True)
    for name in sorted(files):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(files[name])
    print('%d resources written to %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
