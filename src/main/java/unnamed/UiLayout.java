/*
 * Loads a UI layout from a binary resource into static tables and draws regions described by it.
 * loadData reads a label section and then a frame section of 18-short records, one record per
 * region; init loads animation resources once and creates two Animation players. Accessors read or
 * write single record elements, and the drawing methods turn a region's rectangle (elements 9-12)
 * into screen coordinates by subtracting offsetX/offsetY, then either play an animation at its
 * centre or draw outlined text. The scroll and flash state are shared statics that reset when the
 * key id passed in changes. Data and players must be loaded before any drawing method runs, since
 * those methods dereference frameData and the players.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class UiLayout {
    public static int offsetX; // subtracted from every region's x
    public static int offsetY; // subtracted from every region's y
    /**
     * Indexed [group][index][element]; every record holds exactly 18 shorts, read in file order.
     */
    public static short[][][] frameData; // [group][index][18]
    public static String[] names;
    /**
     * entries[i] holds the shorts read just before names[i], so both arrays share the group index.
     */
    public static short[][] entries;
    /**
     * Filled by Animation2.loadAll in init; capacity is fixed at 20.
     */
    public static Animation2[] animations = new Animation2[20];
    public static Part[] animationParts = new Part[20];
    private static Animation mainPlayer;
    private static Animation2 resources; // resource loader
    public static short pendingAnimId;
    /**
     * Last id read by playAnim or drawAnimAt, kept even when it is negative.
     */
    public static short currentAnimId;
    private static Animation framePlayer; // second animation slot

    // Text scroll/flash effect state
    public static int scrollOffset = 0;
    /**
     * Key of the caller that owns the scroll state; a different key resets offset and timer.
     */
    public static int scrollKey = 0;
    public static int scrollDelay = 1500;     // ms
    public static long scrollStartTime;
    /**
     * Set by setHighlight; drawClippedText scrolls only text whose keyId matches.
     */
    public static int flashIndex;
    public static int flashOffset;
    public static long flashStartTime;
    public static long flashDelay = 1500L;    // ms

    /**
     * Offsets are negative, so drawing shifts regions right and down: a region at x=10, y=20 draws
     * at 42, 76.
     */
    public UiLayout() {
        loadData("/bin/uiform.bin");
        init();
        UiLayout.offsetX = -32;
        UiLayout.offsetY = -56;
    }

    public static final void loadData(String path) {
        InputStream stream = null;
        try {
            // The leading slash makes the path absolute from the classpath root.
            stream = "".getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(stream);
            // Labels must be read before frames because both sections share one sequential stream.
            readLabels(in);
            readFrames(in);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Section format: a group count, then per group an entry count, that many shorts, and a
     * modified-UTF string.
     */
    private static void readLabels(DataInputStream in) throws IOException {
        int groupCount = in.readShort();
        names = new String[groupCount];
        entries = new short[groupCount][];

        for (int i = 0; i < groupCount; i++) {
            int count = in.readShort();
            entries[i] = new short[count];
            for (int j = 0; j < count; j++) {
                entries[i][j] = in.readShort();
            }
            names[i] = in.readUTF();
        }
    }

    /**
     * Section format: a group count, then per group a record count followed by 18 shorts per
     * record.
     */
    private static void readFrames(DataInputStream in) throws IOException {
        int groupCount = in.readShort();
        frameData = new short[groupCount][][];

        for (int i = 0; i < groupCount; i++) {
            int frameCount = in.readShort();
            frameData[i] = new short[frameCount][];

            for (int j = 0; j < frameCount; j++) {
                frameData[i][j] = new short[18];
                for (int k = 0; k < 18; k++) {
                    frameData[i][j][k] = in.readShort();
                }
            }
        }
    }

    public static final void init() {
        // A null first slot means resources are not loaded yet, so repeated calls skip reloading.
        if (animations[0] == null) {
            resources = new Animation2();
            int[] ids = {0};
            Animation2.loadAll("/bin/uires.bin", ids, animations, animationParts);
            // Both players start on animations[0] at the origin; each draw call repositions them.
            mainPlayer = new Animation(animations[0], 0, 0, 0);
            framePlayer = new Animation(animations[0], 0, 0, 0);
        }
    }

    /**
     * drawItem draws a region only when this element is non-negative.
     */
    public static final short getDrawFlag(int group, int index) {
        return frameData[group][index][2];
    }

    public static final short getFrame(int group, int index) {
        return frameData[group][index][3];
    }

    public static final void setDrawFlag(int group, int index, short value) {
        frameData[group][index][2] = value;
    }

    public static final void setFrame(int group, int index, short value) {
        frameData[group][index][3] = value;
    }

    // Rectangle extraction (elements 9-12)
    public static final short[] getRect(int group, int index) {
        short[] rect = new short[4];
        // Copies x, y, width and height into a new array, so callers cannot change the record
        // through it.
        System.arraycopy(frameData[group][index], 9, rect, 0, 4);
        return rect;
    }

    public static final short getHeight(int group, int index) {
        return (short) MainCanvas.heightFor(frameData[group][index][13]);
    }

    // Selects how drawScrollText renders the region
    public static final int getType(int group, int index) {
        return frameData[group][index][14];
    }

    public static final short getLayer(int group, int index) {
        return frameData[group][index][15];
    }

    // Animation id used by drawAnimAt
    public static final short getCursorAction(int group, int index) {
        return frameData[group][index][16];
    }

    // Text anchor of a region (element 6)
    public static final int getAnchor(int group, int index) {
        return frameData[group][index][6];
    }

    // Frame and colour a region shows when focused (elements 4 and 5)
    public static final short getFocusFrame(int group, int index) {
        return frameData[group][index][4];
    }

    public static final short getFocusColor(int group, int index) {
        return frameData[group][index][5];
    }

    // Draws the region with another frame until called with -1 (element 7 keeps its own frame)
    public static final void setFrameOverride(int group, int index, short frame) {
        // The first override saves the region's frame in e[7]; later overrides replace only e[3];
        // -1 restores and clears the saved value. Example: e[3]=5, e[7]=-1; override 9 gives
        // e[7]=5, e[3]=9; override 12 gives e[3]=12; -1 gives e[3]=5, e[7]=-1.
        short[] e = frameData[group][index];
        if (frame >= 0) {
            if (e[7] < 0) {
                e[7] = e[3];
            }
            e[3] = frame;
        } else if (e[7] >= 0) {
            e[3] = e[7];
            e[7] = -1;
        }
    }

    // Colour override of a region, -1 for none (element 8)
    public static final void setColorOverride(int group, int index, short color) {
        frameData[group][index][8] = color;
    }

    // --- Drawing methods ---

    public static final void drawItem(Graphics g, int group, int index) {
        // An index of -1 marks a region as removed; it is reported and nothing is drawn.
        if (index == -1) {
            System.out.println("ui数据已经被逻辑删除");
            return;
        }
        int drawFlag = getDrawFlag(group, index);
        if (drawFlag >= 0) {
            playAnim(group, index);
            drawAnim(g);
        }
    }

    public static final void drawAnimAt(Graphics g, int group, int index, short[] rect) {
        // Centres the region's element-16 animation in its rectangle. Example: rect (10,20,40,30)
        // with offsets -32/-56 gives centre 62, 91.
        currentAnimId = getCursorAction(group, index);
        if (currentAnimId < 0) {
            return;
        }

        short[] regionRect = getRect(group, index);
        int centerX = regionRect[0] + (regionRect[2] / 2) - offsetX;
        int centerY = regionRect[1] + (regionRect[3] / 2) - offsetY;

        framePlayer.posX = centerX;
        framePlayer.posY = centerY;
        // Calling play only when the id changes lets the running animation continue from call to
        // call.
        if (framePlayer.action != currentAnimId) {
            framePlayer.play(currentAnimId);
        }

        // The shared part table is installed before update and draw use it.
        Animation2.setParts(animationParts);
        framePlayer.update();
        framePlayer.draw(g, null);
    }

    public static final void playAnim(int group, int index) {
        // Calls play on every call, without checking the player's current action.
        currentAnimId = getFrame(group, index);
        if (currentAnimId < 0) {
            System.out.println("动画ID不存在");
            return;
        }

        short[] regionRect = getRect(group, index);
        int centerX = regionRect[0] + (regionRect[2] / 2) - offsetX;
        int centerY = regionRect[1] + (regionRect[3] / 2) - offsetY;

        mainPlayer.posX = centerX;
        mainPlayer.posY = centerY;
        // Example: rect (10,20,40,30) with offsets -32/-56 places the player at 62, 91.
        mainPlayer.play(currentAnimId);
        Animation2.setParts(animationParts);
    }

    public static final void drawAnim(Graphics g) {
        // Draws mainPlayer wherever the last playAnim placed it.
        mainPlayer.update();
        mainPlayer.draw(g, null);
    }

    // --- Text drawing methods ---

    public static final void drawText(Graphics g, String text, int group, int index, int anchor, int fillColor, int shadowColor) {
        // Any anchor other than 17 draws the text inset 2 pixels from the region's top-left
        // corner.
        short[] regionRect = getRect(group, index);
        int textX = 0;
        int textY = 0;

        if (anchor == 17) { // HCENTER | TOP
            textX = regionRect[0] + (regionRect[2] / 2) - offsetX;
            textY = regionRect[1] - offsetY;
        } else {
            textX = regionRect[0] + 2 - offsetX;
            textY = regionRect[1] + 2 - offsetY;
        }

        // Four one-pixel offset copies form an outline, and the fill drawn last sits on top; a
        // negative shadowColor skips the outline.
        if (shadowColor >= 0) {
            g.setColor(shadowColor);
            g.drawString(text, textX + 1, textY, anchor);
            g.drawString(text, textX - 1, textY, anchor);
            g.drawString(text, textX, textY + 1, anchor);
            g.drawString(text, textX, textY - 1, anchor);
        }

        g.setColor(fillColor);
        g.drawString(text, textX, textY, anchor);
    }

    public static final void drawScrollText(Graphics g, String text, int group, int index, int anchor, int fillColor, int shadowColor, int keyId) {
        short[] regionRect = getRect(group, index);
        // Type 0 wraps text inside the box, type 1 scrolls it, and any other value draws plain
        // text.
        int textType = getType(group, index);

        switch (textType) {
            case 0:
                Rect targetRect = new Rect(regionRect[0] - offsetX, regionRect[1] - offsetY, regionRect[2], regionRect[3]);
                TextBox.drawInRect(g, text, targetRect, fillColor, shadowColor);
                break;
            case 1:
                if (scrollKey != keyId) {
                    scrollOffset = 0;
                    scrollKey = keyId;
                    scrollStartTime = System.currentTimeMillis();
                }

                int textWidth = TextBox.scrollInRect(g, text, scrollOffset,
                        regionRect[0] - offsetX, regionRect[1] - offsetY,
                        regionRect[2], regionRect[3], anchor, fillColor, shadowColor);

                long elapsed = System.currentTimeMillis() - scrollStartTime;
                // After the delay, the text moves one pixel per call, but only when its width
                // exceeds the region height. Example: height 30 and width 50 count down to -51,
                // then restart at 30.
                if (elapsed >= scrollDelay && textWidth > regionRect[3]) {
                    scrollOffset--;
                }

                if (-scrollOffset > textWidth) {
                    scrollOffset = regionRect[3];
                }
                break;
            default:
                drawText(g, text, group, index, anchor, fillColor, shadowColor);
                break;
        }
    }

    public static final void drawClippedText(Graphics g, String text, Rect bounds, int fillColor, int shadowColor, int keyId) {
        if (text == null || text == "") {
            return;
        }

        boolean scrolling = false;
        // Only the highlighted key scrolls, after flashDelay, and only when one sample character's
        // width times the length reaches the box width. Example: 12 × 10 = 120 ≥ 100.
        if (keyId == flashIndex) {
            long elapsed = System.currentTimeMillis() - flashStartTime;
            int charWidth = g.getFont().stringWidth("\u5bbd");
            if (elapsed >= flashDelay && charWidth * text.length() >= bounds.width) {
                scrolling = true;
            }
        }

        int scrollX = 0;
        if (scrolling) {
            scrollX = flashOffset;
        }

        // The clip is 3 pixels narrower than the box on the right.
        g.setClip(bounds.x, bounds.y, bounds.width - 3, bounds.height);
        int baseX = bounds.x - scrollX;

        if (shadowColor >= 0) {
            g.setColor(shadowColor);
            // Anchor 20 is TOP | LEFT in MIDP Graphics.
            g.drawString(text, baseX + 1, bounds.y, 20);
            g.drawString(text, baseX - 1, bounds.y, 20);
            g.drawString(text, baseX, bounds.y + 1, 20);
            g.drawString(text, baseX, bounds.y - 1, 20);
        }

        g.setColor(fillColor);
        g.drawString(text, baseX, bounds.y, 20);

        if (scrolling) {
            // The text moves 3 pixels per call; past its measured width it wraps to -width, so it
            // re-enters from the right edge. Example: width 100 sets the offset to -100 and baseX
            // to x+100.
            flashOffset += 3;
            int textWidth = g.getFont().stringWidth(text);
            if (flashOffset > textWidth) {
                flashOffset = (short) (-bounds.width);
            }
        }
    }

    public static final void setHighlight(int keyId) {
        // State resets only on a change, so calling this every frame with the same key keeps the
        // scroll running.
        if (flashIndex != keyId) {
            flashIndex = keyId;
            flashOffset = 0;
            flashStartTime = System.currentTimeMillis();
        }
    }
}
