"""Placeholder images read by GameUtils.loadImage(name) as "/<name>.png" (text-free art: the game
draws its own texts).

  logo       160x80   drawn centred on white at start-up
  mainMenu   240x320  main menu background (a plate behind the menu item, drawn at y 247)
  needSound  240x320  the "sound on?" prompt: speaker in the middle, yes (left soft key) and
                      no (right soft key) marks in the bottom corners
  loading    200x14   the progress bar's frame, drawn centred
  loading2   200x14   the progress bar's fill, same size, clipped to the progress
  touch1/2   240x40   touch pad overlays (loaded at start-up)
  001/002/003 54x3    HP / MP / EXP bar fills, drawn into the HUD at (43, 8/13/18)
  ui         240x30   the HUD frame at (0, 0): portrait box and the three bar tracks
  border     16x16    a corner piece (the game makes the other three by rotation)
  num1/num2           digit strips 0-9, ten cells side by side (cell width = width / 10) as
                      GameUtils.drawDigits reads them; 7-segment glyphs whose middle bar spans
                      the cell's rows height*2/5 .. height*3/5, so the '8' cell clipped to those
                      rows is the minus sign
"""
import os

from gen.common import box_png, png, write as write_file

CLEAR = 0x00000000


def _gradient(width, height, top, bottom):
    """Vertical gradient between two 0xRRGGBB colours (opaque)."""
    def pixel(x, y):
        c = 0xFF000000
        for shift in (16, 8, 0):
            a = (top >> shift) & 255
            b = (bottom >> shift) & 255
            c |= (a + (b - a) * y // (height - 1)) << shift
        return c
    return pixel


def main_menu():
    sky = _gradient(240, 320, 0x18204A, 0x6A3A2A)

    def pixel(x, y):
        # hills: two overlapping bumps
        if 242 <= y < 268 and 60 <= x < 180:   # the plate behind the menu item
            return 0xFF3A2410 if y in (242, 267) or x in (60, 179) else 0xFF5A3A1C
        hill = 230 - abs((x % 160) - 80) // 2
        if y > hill:
            return 0xFF1E2A18
        return sky(x, y)
    return png(240, 320, pixel)


def need_sound():
    def pixel(x, y):
        # speaker: a box and a cone
        if 92 <= x < 108 and 146 <= y < 174:
            return 0xFFFFCC00
        if 108 <= x < 136 and abs(y - 160) <= 6 + (x - 108):
            return 0xFFFFCC00
        # sound waves: arcs right of the cone
        d = (x - 120) ** 2 + (y - 160) ** 2
        if x > 140 and (28 ** 2 <= d < 31 ** 2 or 38 ** 2 <= d < 41 ** 2) and abs(y - 160) < x - 130:
            return 0xFFFFCC00
        # yes (bottom left) and no (bottom right) marks
        if 6 <= x < 34 and 296 <= y < 316:
            return 0xFF20A040
        if 206 <= x < 234 and 296 <= y < 316:
            return 0xFFC02020
        return 0xFF000000
    return png(240, 320, pixel)


def hud():
    def pixel(x, y):
        if x >= 180:
            return CLEAR
        if y >= 28:
            return 0xFFB08030                       # lower edge
        if 4 <= x < 36 and 2 <= y < 26:
            return 0xFF6080A0                       # portrait box
        if 43 <= x < 97 and y in (8, 9, 10, 13, 14, 15, 18, 19, 20):
            return 0xFF000000                       # bar tracks
        return 0xFF302018
    return png(240, 30, pixel)


def corner():
    def pixel(x, y):
        if x < 3 or y < 3:
            return 0xFFFFCC00
        if x < 5 or y < 5:
            return 0xFF8A5A10
        return CLEAR
    return png(16, 16, pixel)


# 7-segment glyphs: a top, b upper right, c lower right, d bottom, e lower left, f upper left,
# g middle
SEGMENTS = {'0': 'abcdef', '1': 'bc', '2': 'abged', '3': 'abgcd', '4': 'fgbc', '5': 'afgcd',
            '6': 'afgedc', '7': 'abc', '8': 'abcdefg', '9': 'abcdfg'}


def digits(cell_w, cell_h, color):
    m0 = cell_h * 2 // 5          # the middle bar's rows (GameUtils.drawDigits uses the same)
    m1 = cell_h * 3 // 5
    t = m1 - m0                   # stroke width
    gw = cell_w - 1               # one clear column between digits

    def on(seg, x, y):
        return {'a': y < t, 'd': y >= cell_h - t, 'g': m0 <= y < m1,
                'f': x < t and y < m1, 'b': x >= gw - t and y < m1,
                'e': x < t and y >= m0, 'c': x >= gw - t and y >= m0}[seg]

    def pixel(x, y):
        d, cx = divmod(x, cell_w)
        if cx >= gw:
            return CLEAR
        return color if any(on(s, cx, y) for s in SEGMENTS[str(d)]) else CLEAR
    return png(cell_w * 10, cell_h, pixel)


def write(res_dir):
    images = {
        'logo': box_png(160, 80, 0xFF2050A0, 0xFFFFCC00),
        'mainMenu': main_menu(),
        'needSound': need_sound(),
        'loading': box_png(200, 14, 0xFF202020, 0xFFB08030),
        'loading2': box_png(200, 14, 0xFFFF9900, 0xFFB08030),
        'touch1': box_png(240, 40, 0x60404040, 0xA0FFFFFF),
        'touch2': box_png(240, 40, 0x60406040, 0xA0FFFFFF),
        '001': box_png(54, 3, 0xFFE02020),
        '002': box_png(54, 3, 0xFF2060E0),
        '003': box_png(54, 3, 0xFFE0C020),
        'ui': hud(),
        'border': corner(),
        'num1': digits(8, 11, 0xFFFFE040),
        'num2': digits(11, 15, 0xFFFF4030),
    }
    for name, data in images.items():
        write_file(os.path.join(res_dir, name + '.png'), data)
