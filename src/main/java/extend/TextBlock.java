/*
 * Lays out and draws a block of bitmap-font text that carries inline $ codes: $n breaks the line,
 * $i inserts an icon frame, $a sets alignment, $t picks a column, $c sets the colour and $e
 * toggles an effect. The constructor packs each visible character into an int, cuts the stream
 * into runs of equal style, and wraps those runs into lines within column bounds taken from the
 * stops. It then shifts aligned runs sideways. draw and drawWithStyle later render a range of the
 * finished lines through drawLines and drawSegments, which only read the packed entries built
 * here.
 */
package extend;

import adapter.AdaEGL20;
import common.BufferUtils;
import common.IntStack;
import common.ObjectList;
import engine.BitmapFont;
import engine.RenderQueue;
import engine.ScriptThread;
import engine.Settings;
import engine.SpriteImage;
import engine.detail.JsValue;
import engine.detail.Color;

public final class TextBlock {
    /**
     * One IntStack per line, four ints per segment: x, colour code, index into strings (negative
     * icon code for icons), and packed effect index and advance (negative width for icons).
     */
    private ObjectList lines = new ObjectList();
    private ObjectList strings = new ObjectList();
    /**
     * Four-slot argument list shared by all instances; drawSegments overwrites the slots before
     * each prefix or suffix script runs.
     */
    private static JsValue pool = new JsValue(new ObjectList());
    /**
     * Scratch shared by all instances: wrapLine stores the x and advance in effect before each
     * buffered character, so a break at a space can roll both back.
     */
    private static float[] glyphX = new float[512];
    private static float[] glyphOffset = new float[512];
    private JsValue iconSpec;
    private String prefixText;
    private String suffixText;
    private static final float[] savedColor = new float[4];
    private String iconImageName;
    public ScriptThread callback;
    private int lineStep;
    private int blockAlign;
    private int textSize;
    private int textColor;
    private int shadowColor;
    private int shadow;
    /**
     * Last palette stop, used as the block width for horizontal alignment in draw.
     */
    private int width;

    /**
     * No icon image, so $i codes never produce icons.
     */
    public TextBlock(String text, JsValue stops, int lineStep, int blockAlign, int textSize, int textColor) {
        this(text, null, stops, lineStep, blockAlign, textSize, textColor, 0, 0);
    }

    static {
        // Fills the four argument slots that drawSegments assigns into.
        for (int i = 0; i < 4; i++) {
            pool.getArray().add(new JsValue());
        }
    }

    public TextBlock(String text, String iconImageName, JsValue stops, int lineStep, int blockAlign, int textSize, int textColor, int shadowColor, int shadow) {
        BitmapFont font = BitmapFont.getInstance();
        font.setState(textSize, textColor, shadowColor, shadow);
        this.iconImageName = iconImageName;
        int[] paletteStops;
        // A single number gives one column from 0 to it; an array gives column boundaries, e.g.
        // [0,100,250] makes $t00 span 0..100, $t01 span 100..250 and untinted text span 0..250.
        if (stops.getType() != JsValue.JSARRY) {
            paletteStops = new int[] {0, stops.getNumber()};
        } else {
            ObjectList values = stops.getArray();
            paletteStops = new int[values.size()];
            for (int i = 0; i < values.size(); i++) {
                paletteStops[i] = ((JsValue) values.get(i)).getNumber();
            }
        }

        this.lineStep = lineStep;
        this.blockAlign = blockAlign;
        this.textSize = textSize;
        this.textColor = textColor;
        this.shadowColor = shadowColor;
        this.shadow = shadow;
        width = paletteStops[paletteStops.length - 1];
        // Icon codes are only accepted in the range 1..iconCount, so without an image every $i is
        // dropped.
        int iconCount = iconImageName != null ? SpriteImage.fromCache(iconImageName).getFrameCount() : 0;
        IntStack codes = new IntStack(text.length());
        // segment boundaries into codes; -1 marks a forced line break
        IntStack breaks = new IntStack();
        breaks.push(0);
        ObjectList effectList = new ObjectList();
        int prevIcon = 0;
        int prevColor = textColor;
        int align = 0;
        int prevTint = 0;
        int prevEffect = 0;
        int tint = 0;
        int effect = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            boolean icn = false;
            boolean visible = false;
            if (ch == '$') {
                // Every code consumes the letter after $, and all codes except $n also consume the
                // two characters after it as a hex argument.
                char cmd = text.charAt(++i);
                switch (cmd) {
                    case 'N':
                    case 'n':
                        closeSegment(codes, breaks);
                        breaks.push(-1);
                        align = 0;
                        break;
                    case 'I':
                    case 'i':
                        // The argument plus one becomes the code in the char field; codes outside
                        // 1..iconCount are neither flagged nor visible, so they are skipped.
                        ch = (char) (BufferUtils.parseHex(text, i + 1, i + 3) + 1);
                        icn = ch > 0 && ch <= iconCount;
                        visible = icn;
                        i += 2;
                        break;
                    case 'A':
                    case 'a':
                        // Only the first $a takes effect until $n or $t resets align to 0.
                        if (align == 0) {
                            align = BufferUtils.parseHex(text, i + 1, i + 3);
                        }

                        i += 2;
                        break;
                    case 'T':
                    case 't':
                        // Stored plus one so 0 means untinted; it later selects the column between
                        // paletteStops[tint-1] and paletteStops[tint].
                        tint = BufferUtils.parseHex(text, i + 1, i + 3) + 1;
                        i += 2;
                        align = 0;
                        break;
                    case 'C':
                    case 'c':
                        textColor = BufferUtils.parseHex(text, i + 1, i + 3);
                        i += 2;
                        break;
                    case 'E':
                    case 'e':
                        effect = BufferUtils.parseHex(text, i + 1, i + 3) + 1;
                        i += 2;
                        // repeating the active effect switches it off
                        if (effect == prevEffect) {
                            effect = 0;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                visible = true;
            }

            if (visible) {
                // char | icon flag | tint | align | effect | color
                int entry = ch << 16 | (icn ? 1 : 0) << 15 | tint << 11 | align << 8 | effect << 6 | textColor;
                // A change of icon flag, tint, colour or effect closes the current segment, so
                // every segment has one style. Setting prevIcon to -1 after an icon never matches
                // 0 or 1, so each icon forms a one-code segment, as wrapLine requires.
                if (prevIcon != (icn ? 1 : 0) || prevTint != tint || prevColor != textColor || prevEffect != effect) {
                    closeSegment(codes, breaks);
                    prevIcon = icn ? -1 : 0;
                    prevColor = textColor;
                    prevTint = tint;
                    prevEffect = effect;
                }

                codes.push(entry);
            }
        }

        // Closes the last run; for "ab$ncd" breaks ends as [0,2,-1,2,4].
        closeSegment(codes, breaks);
        int[] scratch = new int[2];
        int targetY = 0;
        int baseY = 0;
        int prevTarget = 0;
        int lastX = 0;
        int next;

        // Walks adjacent pairs of breaks: a pair ending in -1 is skipped, a pair starting at -1
        // moves to the next line, and a pair of positions lays out codes[start..end). For
        // [0,2,-1,2,4] this gives segment 0..2, a line break, then segment 2..4.
        for (int i = 0; i < breaks.size() - 1; i = next) {
            next = i + 1;
            if (breaks.get(next) != -1) {
                if (breaks.get(i) < 0) {
                    targetY++;
                    lastX = 0;
                } else {
                    int start = i + 0;
                    while (breaks.get(start) < 0) ++start;
                    int startX = breaks.get(start);
                    int end = next;
                    while (breaks.get(end) < 0) ++end;
                    int endX = breaks.get(end);
                    // The tint of the segment's first code picks its column; 0 spans the whole
                    // width.
                    int gi = getStyleIndex(codes.get(breaks.get(i)));
                    int s0;
                    int s1;
                    if (gi > 0) {
                        s0 = paletteStops[gi - 1];
                        s1 = paletteStops[gi];
                    } else {
                        s0 = paletteStops[0];
                        s1 = paletteStops[paletteStops.length - 1];
                    }

                    // On a column change, a higher column restarts at the row where the previous
                    // column began (prevTarget), so columns sit side by side, while a lower column
                    // starts below every existing line.
                    if (baseY != gi) {
                        if (baseY < gi) {
                            targetY = prevTarget;
                        } else {
                            targetY = lines.size();
                        }

                        prevTarget = targetY;
                        lastX = 0;
                    } else {
                        gi = baseY;
                    }

                    // wrapLine advances row and x through this array across its recursive wraps.
                    scratch[0] = targetY;
                    scratch[1] = lastX;
                    wrapLine(codes, effectList, scratch, startX, endX, s0, s1);
                    lastX = scratch[1];
                    targetY = scratch[0];
                    baseY = gi;
                }
            }
        }

        // Second pass: within each line, consecutive segments sharing the same column bounds form
        // a run, and each run is aligned as a unit.
        for (int i = 0; i < lines.size(); i++) {
            IntStack line = (IntStack) effectList.get(i);
            int curA = 2;

            int prevA;
            for (prevA = 0; curA < line.size() - 1; curA += 2) {
                if (line.get(curA + 1) != line.get(prevA + 1)) {
                    alignLine(line, i, prevA, curA);
                    prevA = curA;
                }
            }

            // Aligns the last run, which the loop above never closes.
            if (prevA != curA) {
                alignLine(line, i, prevA, curA);
            }
        }

    }

    private int getChar(int value) {
        return value >>> 16;
    }

    /**
     * Scans back from the end but not index 0, so a break needs text before the space. Reaching a
     * character at or above U+0180 first returns -1, making the caller break at the overflowing
     * character instead.
     */
    private int findLastSpace(StringBuffer buffer) {
        for (int i = buffer.length() - 1; i > 0; --i) {
            char ch = buffer.charAt(i);
            if (ch >= '\u0180') {
                return -1;
            }

            if (ch == 32) {
                return i;
            }
        }

        return -1;
    }

    private void drawLines(AdaEGL20 egl, int start, int end) {
        int offset;
        // Lines step down the screen: the y direction flips between overlay and normal drawing, so
        // the step sign follows it.
        if (!RenderQueue.isDrawingOverlay()) {
            offset = -lineStep;
        } else {
            offset = lineStep;
        }

        RenderQueue.setListener(callback);
        // Icons are drawn first in their own pass and the matrix is restored, so the text pass
        // starts again from the first line.
        if (iconImageName != null) {
            egl.pushMatrix();

            for (int i = start; i < end; i++) {
                drawSegments(egl, i, 1);
                egl.translate(0.0F, offset, 0.0F);
            }

            egl.popMatrix();
        }

        // The colour is copied before the text pass, which may overwrite it for effect segments,
        // and restored afterwards.
        float[] currentColor = egl.getColor();
        for (int i = 0; i < 4; i++) {
            savedColor[i] = currentColor[i];
        }

        egl.pushMatrix();
        for (int i = start; i < end; i++) {
            drawSegments(egl, i, 0);
            egl.translate(0.0F, offset, 0.0F);
        }
        egl.popMatrix();

        egl.setColor(savedColor);
    }

    /**
     * Runs the affix script with pool as its arguments, shifted to the segment's x.
     */
    private void drawAffix(AdaEGL20 egl, String affix, int x) {
        egl.pushMatrix();
        egl.translate(x, 0.0F, 0.0F);
        RenderQueue.invoke(egl, affix, pool);
        egl.popMatrix();
    }

    /**
     * Pushes the current code count as a segment end when codes exist. If a -1 break is pending
     * and the entry before it is not already this count, that entry is repeated first so the next
     * segment starts from it, e.g. [0,2,-1] becomes [0,2,-1,2,4].
     */
    private void closeSegment(IntStack codes, IntStack breaks) {
        if (codes.size() != 0) {
            boolean hasBreak = breaks.size() > 1 && breaks.get(breaks.size() - 2) != codes.size();
            boolean pendingBreak = breaks.get(breaks.size() - 1) == -1;
            if (hasBreak && pendingBreak) {
                breaks.push(breaks.get(breaks.size() - 2));
            }

            breaks.push(codes.size());
        }
    }

    /**
     * Places codes[start..end) at the cursor (row, x) within minX..maxX, appending to lines,
     * effectList and strings. Whatever overflows recurses onto the next row, and the cursor is
     * left just after the placed text.
     */
    private void wrapLine(IntStack codes, ObjectList effectList, int[] cursor, int start, int end,
                          int minX, int maxX) {
        // Creates every row up to the target, including rows skipped by forced breaks.
        while (cursor[0] >= lines.size()) {
            lines.add(new IntStack());
            effectList.add(new IntStack());
        }

        IntStack dst = (IntStack) lines.get(cursor[0]);
        IntStack effects = (IntStack) effectList.get(cursor[0]);
        boolean isIcon = getFlag(codes.get(start)) > 0;
        // An icon that overflows moves to a fresh row, unless it is already first on its row,
        // where it is placed anyway.
        if (end - start == 1 && isIcon) {
            int width = SpriteImage.fromCache(iconImageName).getFrameWidth(getChar(codes.get(start)) - 1);
            if (cursor[1] + minX + width > maxX && cursor[1] > 0) {
                ++cursor[0];
                cursor[1] = 0;
                wrapLine(codes, effectList, cursor, start, end, minX, maxX);
            } else {
                effects.push(getAlign(codes.get(start)));
                effects.push(minX << 16 | maxX);
                dst.push(cursor[1] + minX);
                dst.push(0);
                // Icon code and width are stored negated so drawSegments and alignLine can tell
                // icons from string indexes.
                dst.push(-getChar(codes.get(start)));
                dst.push(-width);
                cursor[1] += width;
            }
        } else {
            StringBuffer buffer = new StringBuffer();
            int effectValue = getSpanLength(codes.get(start));
            float x = cursor[1];
            BitmapFont font = BitmapFont.getInstance();
            float advance = 0.0F;

            int i;
            for (i = start; i < end; ++i) {
                int ch = getChar(codes.get(i));
                // A space at the very start of a segment is dropped.
                if (ch != 32 || i != start) {
                    float charWidth = font.charWidth(ch);
                    // On overflow, the text is cut back to the last space when there is one, and
                    // the next row resumes after that space. Otherwise the overflowing character
                    // starts the next row.
                    if (minX + x + charWidth > maxX) {
                        int spaceIndex = findLastSpace(buffer);
                        if (spaceIndex > 0) {
                            buffer.delete(spaceIndex, buffer.length());
                            x = glyphX[spaceIndex];
                            advance = glyphOffset[spaceIndex];
                            i = spaceIndex + start + 1;
                        }
                        break;
                    }

                    glyphX[buffer.length()] = x;
                    glyphOffset[buffer.length()] = advance;
                    buffer.append((char) ch);
                    x += charWidth;
                    advance += charWidth;
                }
            }

            // effectList gets two ints per segment: the align value and the column bounds packed
            // as minX<<16|maxX.
            effects.push(getAlign(codes.get(start)));
            effects.push(minX << 16 | maxX);
            dst.push(minX + cursor[1]);
            dst.push(effectValue);
            dst.push(strings.size());
            int idx = getEffectIndex(codes.get(start));
            if (idx > 0) {
                // Advance is the pixel width of this segment's text, passed to effect scripts.
                dst.push(idx << 16 | (int) advance);
            } else {
                dst.push(0);
            }

            strings.add(buffer.toString());
            if (i < end) {
                ++cursor[0];
                cursor[1] = 0;
                wrapLine(codes, effectList, cursor, i, end, minX, maxX);
            } else {
                cursor[1] = (int) x;
            }
        }

    }

    private int getFlag(int value) {
        return value >> 15 & 1;
    }

    /**
     * Draws one line's segments at the current matrix; inset 1 draws only icons and inset 0 draws
     * only text with its prefix and suffix scripts.
     */
    private void drawSegments(AdaEGL20 egl, int index, int inset) {
        IntStack effects = (IntStack) lines.get(index);
        SpriteImage icon = iconImageName != null ? SpriteImage.fromCache(iconImageName) : null;
        BitmapFont font = BitmapFont.getInstance();

        for (int i = 0; i < effects.size(); i += 4) {
            int strIndex = effects.get(i + 2);
            int effectValue = effects.get(i + 3);
            // Only text segments with an effect can pass this test, because icon entries store a
            // negative width here.
            boolean hasIcon = effectValue > 0 && (prefixText != null || suffixText != null);
            if (hasIcon) {
                ((JsValue) pool.getArray().get(0)).setNumber(index * 100 + i);
                ((JsValue) pool.getArray().get(1)).assign(iconSpec);
                ((JsValue) pool.getArray().get(2)).setNumber((effectValue >> 16) - 1);
                ((JsValue) pool.getArray().get(3)).setNumber(effectValue & '\uffff');
            }

            if (strIndex >= 0) {
                if (inset != 1) {
                    String value = (String) strings.get(strIndex);
                    int x = effects.get(i);
                    int codeValue = effects.get(i + 1);
                    font.setState(-1, codeValue, -1, -1);
                    if (hasIcon) {
                        // Effect text takes its RGB from the colour code while keeping the current
                        // alpha.
                        Color color = Settings.getColor(codeValue);
                        float[] currentColor = egl.getColor();
                        currentColor[0] = color.red;
                        currentColor[1] = color.green;
                        currentColor[2] = color.blue;
                        egl.setColor(currentColor);
                    }

                    if (effectValue > 0 && prefixText != null) {
                        drawAffix(egl, prefixText, x);
                    }

                    font.drawTextAligned(egl, value, x, 0.0F, 0);
                    if (effectValue > 0 && suffixText != null) {
                        drawAffix(egl, suffixText, x);
                    }
                }
            } else if (inset != 0) {
                // effectValue holds the negative width, so this moves x right by about half the
                // icon width; the frame index undoes the plus one from parsing.
                int x = effects.get(i) - (effectValue >> 1);
                int centerX = textSize >> 1;
                if (!RenderQueue.isDrawingOverlay()) {
                    icon.drawAt(egl, -strIndex - 1, x, -centerX);
                } else {
                    icon.drawAt(egl, -strIndex - 1, x, centerX);
                }
            }
        }

    }

    /**
     * Bits 11–14: the tint, used as the column index.
     */
    private int getStyleIndex(int value) {
        return value >> 11 & 15;
    }

    /**
     * Bits 8–10: the $a alignment value.
     */
    private int getAlign(int val) {
        return val >> 8 & 7;
    }

    /**
     * Bits 6–7: the effect value set by $e.
     */
    private int getEffectIndex(int val) {
        return val >> 6 & 3;
    }

    /**
     * Low 6 bits, where the colour code was ORed in.
     */
    private int getSpanLength(int val) {
        return val & 63;
    }

    /**
     * Shifts the segments of one run so it is centred (type 1) or right-aligned (type 2) within
     * its column. The run is [left, right) in two-int effect pairs, and the first segment's align
     * value decides the type.
     */
    private void alignLine(IntStack line, int lineIndex, int left, int right) {
        int align = line.get(left + 1);
        int type = line.get(left);
        if (type != 0) {
            int furthest = align & '\uffff';
            int innermost = align >>> 16;
            // Converts pair offsets into four-int entry offsets; ma points at the run's last
            // segment.
            int ma = right / 2 * 4 - 4;
            int la = left / 2 * 4;
            IntStack entryList = (IntStack) lines.get(lineIndex);
            int lEntry = entryList.get(la);
            int rEntry = entryList.get(ma);
            int lastStrPtr = entryList.get(ma + 2);
            // Run width is the last segment's x minus the first's, plus the last segment's
            // measured text width or its icon width. E.g. column 0..200 with the last x at 120 and
            // width 30 gives 150, so centring adds 25 and right alignment adds 50.
            int rightLimit = rEntry - lEntry + (lastStrPtr >= 0
                    ? Math.round(BitmapFont.getInstance().measureText((String) strings.get(lastStrPtr)))
                    : -entryList.get(ma + 3));
            int freeSpace = furthest - innermost;
            int offset = 0;
            switch (type) {
            case 1:
                offset = (freeSpace - rightLimit) / 2;
                break;
            case 2:
                offset = freeSpace - rightLimit;
            }
            while (la <= ma) {
                entryList.set(la, entryList.get(la) + offset);
                la += 4;
            }

        }
    }

    public int getLineCount() {
        return lines.size();
    }

    public void draw(AdaEGL20 egl, int start, int count, int xPos, int yPos) {
        BitmapFont font = BitmapFont.getInstance();
        font.setState(textSize, textColor, shadowColor, shadow);
        int numLines = lines.size();
        int idx2 = count;
        // Clamps the range to the existing lines; a negative count means all lines from start,
        // e.g. 10 lines with start 8 and count 5 or -1 both draw 2.
        if (start + count > numLines) {
            idx2 = numLines - start;
        }

        if (count < 0) {
            idx2 = numLines - start;
        }

        // Aligns the whole block by its width and drawn height, with the vertical sign following
        // the overlay y direction.
        int cx = (int) (xPos + SpriteImage.horizontalOffset(blockAlign, width));
        int cy;
        if (RenderQueue.isDrawingOverlay()) {
            cy = (int) (yPos + SpriteImage.verticalOffset(blockAlign, lineStep * idx2));
        } else {
            cy = (int) (yPos - SpriteImage.verticalOffset(blockAlign, lineStep * idx2));
        }

        // The matrix is only pushed when there is an offset to apply.
        boolean isAligned = cx != 0 || cy != 0;
        if (isAligned) {
            egl.pushMatrix();
            egl.translate(cx, cy, 0.0F);
        }

        drawLines(egl, start, start + idx2);
        if (isAligned) {
            egl.popMatrix();
        }

    }

    public void setPrefixSuffix(JsValue icon, String prefix, String suffix) {
        // Stored for drawSegments, which passes the spec to the prefix and suffix scripts of
        // effect segments.
        iconSpec = new JsValue(icon);
        prefixText = prefix;
        suffixText = suffix;
    }

    public void drawWithStyle(ScriptThread callback, int start, int count, int x, int y) {
        RenderQueue.enqueueTextBlock(this, start, count, x, y);
        // The callback becomes the RenderQueue listener when drawLines runs; it is cleared when
        // this is called during rendering.
        this.callback = RenderQueue.isRendering() ? null : callback;
    }
}
