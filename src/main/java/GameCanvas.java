import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine under PuzzleGame: the game thread, a 128x128 drawing area centred on the canvas,
 * key bit masks, the record store, resources, a bitmap font, animation slots and the level reader.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
    /** State 1 runs the game thread, 2 holds it paused, 3 ends it. */
    private int state;
    private final MIDlet app;
    private Image screen;
    private int screenX;
    private int screenY;
    /**
     * True at start so the first frame paints everything; flushFrame clears it only after
     * paintScreen has seen it.
     */
    private boolean fullRepaint = true;
    private long lastFrameTime;
    private int frameTime;

    private int keyBits;
    private int keyDownBits;
    private int keyUpBits;
    private int pressedBits;
    private int heldBits;
    private int releasedBits;

    public static byte[] writeBuffer;
    public static int writePos;
    public static byte[] readBuffer;
    public static int readPos;

    private String[] texts;
    private Sprite[] bitmapFont;
    private int bitmapFontHeight;
    private Font systemFont = Font.getDefaultFont();

    /** Each loaded animation set is {frames, anims}; see animationSet. */
    private final Hashtable animationSets = new Hashtable();
    /**
     * 402 slots share these arrays by index; slotAnim -1 marks a slot that plays nothing.
     */
    private final int[] slotSet = new int[402];
    private final int[] slotAnim = new int[402];
    private final int[] slotStep = new int[402];
    private final int[] slotTime = new int[402];
    private final boolean[] slotEnded = new boolean[402];
    int animDeltaX;
    int animDeltaY;

    private DataInputStream levelInput;
    private int bitBuffer;
    private int bitsLeft;

    protected GameCanvas(MIDlet midlet)
    {
        app = midlet;
        setFullScreenMode(true);
        // slotSet starts at 0 everywhere, so without -1 here every slot would play animation 0 of
        // set 0.
        for (int i = 0; i < slotAnim.length; i++)
            slotAnim[i] = -1;
    }

    public abstract void updateFrame();

    public abstract void paintScreen(Graphics g);

    public abstract void readLevelHeader();

    public abstract void initMap(int tileCount, int tileImageId, int cellWidth, int cellHeight);

    public abstract void readTileType(int index);

    public abstract void setMapSize(int cols, int rows);

    public abstract void setTile(int x, int y, int tile);

    public abstract void decodeTile(int type, int x, int y);

    // ---- lifecycle ----

    /** 0 starts, 1 pauses, 2 resumes, 5 asks for a full redraw. */
    public void handleCommand(int cmd)
    {
        // Pause only from running and resume only from paused, so hide and show events never
        // revive state 3.
        if (cmd == 1 && state == 1)
            setState(2);
        else if (cmd == 2 && state == 2)
        {
            // Restarting the clock keeps the whole pause out of the first frameTime after
            // resuming.
            lastFrameTime = System.currentTimeMillis();
            setState(1);
        }
        else if (cmd == 5)
            requestFullRepaint();
    }

    public void setState(int s)
    {
        state = s;
    }

    /** The first showing starts the game; later ones resume it. */
    public void showNotify()
    {
        // State is 0 only before startCanvas sets it to 1.
        if (state == 0)
            handleCommand(0);
        else
            handleCommand(2);
    }

    public void hideNotify()
    {
        handleCommand(1);
    }

    public void quit(int s)
    {
        setState(s);
        app.notifyDestroyed();
    }

    public void resumeGame()
    {
        clearInput();
        requestFullRepaint();
    }

    public void initCanvas()
    {
        screen = Image.createImage(128, 128);
    }

    public void startCanvas()
    {
        state = 1;
        lastFrameTime = System.currentTimeMillis();
        new Thread(this).start();
    }

    public void run()
    {
        while (state != 3)
        {
            long now = System.currentTimeMillis();
            if (state == 1)
            {
                // Milliseconds since the previous update; paused loops leave lastFrameTime alone,
                // hence the reset on resume.
                frameTime = (int) (now - lastFrameTime);
                lastFrameTime = now;
                updateFrame();
            }
            // updateFrame may have called quit, so a last frame is not drawn after state 3.
            if (state != 3)
                flushFrame();
            // Aims at one loop every 40 ms while running and 100 ms otherwise; 15 ms of work
            // leaves a 25 ms sleep, and an overrun still sleeps 1 ms.
            long wait = (state == 1 ? 40 : 100) - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(wait > 1 ? wait : 1);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the thread without changing state.
                return;
            }
        }
    }

    // ---- timing and paint ----

    public int getFrameDelta()
    {
        return frameTime;
    }

    /** Paints the game into the 128x128 area now and shows it. */
    public void flushFrame()
    {
        paintScreen(screen.getGraphics());
        fullRepaint = false;
        repaint();
        // serviceRepaints waits for paint, so the next frame is not drawn into screen while it is
        // being shown.
        serviceRepaints();
    }

    protected void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (screen != null)
            g.drawImage(screen, (getWidth() - 128 >> 1) + screenX, (getHeight() - 128 >> 1) + screenY, Graphics.TOP | Graphics.LEFT);
    }

    public void requestFullRepaint()
    {
        fullRepaint = true;
    }

    public boolean isFullRepaint()
    {
        return fullRepaint;
    }

    public int getScreenWidth()
    {
        return 128;
    }

    public int getScreenHeight()
    {
        return 128;
    }

    /** Moves the drawing area on the canvas. */
    public void scrollView(int x, int y)
    {
        screenX = x;
        screenY = y;
    }

    // ---- input ----

    /**
     * Game action a sets bit 1 << a, number key n bit 1 << (16 + n); the left soft key is 0x10
     * and the right one 0x8000000.
     */
    private int keyBit(int code)
    {
        // Number keys take bits 16-25, so KEY_NUM7 gives 0x800000; the soft key bits 4 and 27 lie
        // clear of game actions 1-12 and the number keys.
        if (code >= KEY_NUM0 && code <= KEY_NUM9)
            return 1 << (16 + code - KEY_NUM0);
        if (code == -6)
            return 0x10;
        if (code == -7)
            return 0x8000000;
        // A key with no game action gets action 0 and so bit 1.
        return 1 << getGameAction(code);
    }

    /**
     * Key events arrive on the UI thread while the game thread polls, hence the shared lock.
     */
    protected synchronized void keyPressed(int code)
    {
        int bit = keyBit(code);
        keyBits |= bit;
        keyDownBits |= bit;
    }

    protected synchronized void keyReleased(int code)
    {
        int bit = keyBit(code);
        keyBits &= ~bit;
        keyUpBits |= bit;
    }

    /** Takes the keys pressed and released since the last poll, and those held now. */
    public synchronized void pollInput()
    {
        // Press and release bits collect until the next poll, so a key pressed and released
        // between two frames still shows once as pressed and released, with held 0.
        pressedBits = keyDownBits;
        releasedBits = keyUpBits;
        heldBits = keyBits;
        keyDownBits = keyUpBits = 0;
    }

    public synchronized void clearInput()
    {
        pressedBits = heldBits = releasedBits = 0;
        keyBits = keyDownBits = keyUpBits = 0;
    }

    public int getKeysPressed()
    {
        return pressedBits;
    }

    public int getKeysHeld()
    {
        return heldBits;
    }

    public int getKeysReleased()
    {
        return releasedBits;
    }

    // ---- record store and buffers ----

    /** Record store "record" + id holds one record; null when it is missing or unreadable. */
    public static byte[] loadRecord(int id)
    {
        try
        {
            // false makes a missing store throw, which the catch turns into null; record id 1 is
            // the store's first record.
            RecordStore rs = RecordStore.openRecordStore("record" + id, false);
            try
            {
                return rs.getRecord(1);
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static boolean saveRecord(int id, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("record" + id, true);
            try
            {
                // The first save adds record 1 and later ones overwrite it, so the store keeps one
                // record.
                if (rs.getNumRecords() == 0)
                    rs.addRecord(data, 0, data.length);
                else
                    rs.setRecord(1, data, 0, data.length);
            }
            finally
            {
                rs.closeRecordStore();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void writeByte(byte b)
    {
        // The caller sizes writeBuffer; writing past it throws.
        writeBuffer[writePos++] = b;
    }

    public static void writeShort(short s)
    {
        // High byte first: -2 is written as 0xFF, 0xFE.
        writeByte((byte) (s >> 8));
        writeByte((byte) s);
    }

    public static byte readByte()
    {
        return readBuffer[readPos++];
    }

    public static short readShort()
    {
        // Operands run left to right, so the first byte is the high one; only the low byte is
        // masked, keeping the sign: 0xFF, 0xFE reads back as -2.
        return (short) (readByte() << 8 | readByte() & 0xFF);
    }

    // ---- resources ----

    private InputStream open(String name)
    {
        // The leading slash looks the name up from the jar root rather than this class's package.
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null)
            throw new RuntimeException("missing resource " + name);
        return in;
    }

    private byte[] readResource(String name)
    {
        try
        {
            InputStream in = open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            // read returns -1 at the end, which stops the loop.
            for (int n; (n = in.read(chunk)) > 0;)
                out.write(chunk, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /** Data id.bin, returned as it is. */
    public byte[] readData(int id)
    {
        return readResource(id + ".bin");
    }

    /** Image id.png. */
    public Image loadImage(int id)
    {
        try
        {
            return Image.createImage("/" + id + ".png");
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Numbers in a text file, separated by anything else; '#' starts a comment to the line's end.
     */
    private short[] readNumbers(String name)
    {
        byte[] b = readResource(name);
        // There cannot be more numbers than bytes, so this size always suffices.
        short[] values = new short[b.length];
        int count = 0;
        for (int i = 0; i < b.length;)
        {
            if (b[i] == '#')
                while (i < b.length && b[i] != '\n')
                    i++;
            else if (b[i] == '-' || b[i] >= '0' && b[i] <= '9')
            {
                // A '-' with no digits after it reads as 0, and "12-3" reads as 12 and -3.
                boolean negative = b[i] == '-';
                int v = 0;
                if (negative)
                    i++;
                while (i < b.length && b[i] >= '0' && b[i] <= '9')
                    v = v * 10 + b[i++] - '0';
                // Values outside the short range wrap: 40000 is stored as -25536.
                values[count++] = (short) (negative ? -v : v);
            }
            else
                i++;
        }
        short[] result = new short[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /**
     * Sprite set id: the sheet id.png and id.spr, ten numbers a sprite in Sprite.setFrame's order.
     */
    public Sprite[] loadSprites(int id)
    {
        Image sheet = loadImage(id);
        short[] data = readNumbers(id + ".spr");
        // Trailing numbers short of ten are ignored.
        Sprite[] sprites = new Sprite[data.length / 10];
        for (int i = 0; i < sprites.length; i++)
        {
            short[] frame = new short[10];
            System.arraycopy(data, i * 10, frame, 0, 10);
            sprites[i] = new Sprite(sheet);
            sprites[i].setFrame(frame);
        }
        return sprites;
    }

    public static void drawImageRegion(Image image, int sx, int sy, int w, int h, Graphics g, int x, int y)
    {
        g.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Texts id.txt in UTF-8, one a line, numbered from 0; "\n" in a line is a line break. */
    public void loadTexts(int id)
    {
        String all;
        try
        {
            all = new String(readResource(id + ".txt"), "UTF-8");
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
        // One text more than there are newlines, so a file ending in a newline has an empty last
        // text.
        int count = 1;
        for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1))
            count++;
        texts = new String[count];
        int start = 0;
        for (int n = 0; n < count; n++)
        {
            int end = all.indexOf('\n', start);
            if (end < 0)
                end = all.length();
            StringBuffer line = new StringBuffer();
            for (int i = start; i < end; i++)
            {
                char c = all.charAt(i);
                // The two characters backslash and n become a line break; '\r' is dropped so CRLF
                // files read the same.
                if (c == '\\' && i + 1 < end && all.charAt(i + 1) == 'n')
                {
                    line.append('\n');
                    i++;
                }
                else if (c != '\r')
                    line.append(c);
            }
            texts[n] = line.toString();
            start = end + 1;
        }
    }

    public String getText(int index)
    {
        return texts[index];
    }

    // ---- text ----

    /**
     * A bitmap font: sprite i draws the character 32 + i and is followed by one pixel of space;
     * the tallest sprite gives the line height.
     */
    public void setFont(Sprite[] font)
    {
        bitmapFont = font;
        bitmapFontHeight = 0;
        // A null font leaves the height 0.
        for (int i = 0; font != null && i < font.length; i++)
            bitmapFontHeight = Math.max(bitmapFontHeight, font[i].offsetY + font[i].height);
    }

    public void useDefaultFont(int size)
    {
        bitmapFont = null;
        systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size == 1 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    }

    public int getFontHeight()
    {
        return bitmapFont != null ? bitmapFontHeight : systemFont.getHeight();
    }

    private Sprite glyph(char c)
    {
        // Characters below 32 or past the table have no glyph: width 0 and nothing drawn.
        return c >= 32 && c - 32 < bitmapFont.length ? bitmapFont[c - 32] : null;
    }

    public int charWidth(char c)
    {
        if (bitmapFont == null)
            return systemFont.charWidth(c);
        Sprite s = glyph(c);
        return s == null ? 0 : s.width + 1;
    }

    public int charsWidth(char[] chars, int offset, int length)
    {
        int w = 0;
        for (int i = offset; i < offset + length; i++)
            w += charWidth(chars[i]);
        return w;
    }

    public int stringWidth(String s)
    {
        return charsWidth(s.toCharArray(), 0, s.length());
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        drawSubstring(g, s, 0, s.length(), x, y, anchor);
    }

    public void drawSubstring(Graphics g, String s, int start, int length, int x, int y, int anchor)
    {
        if (bitmapFont == null)
        {
            g.setFont(systemFont);
            g.drawSubstring(s, start, length, x, y, anchor);
            return;
        }
        char[] chars = s.toCharArray();
        // With a 30-pixel string at x 64, HCENTER starts drawing at 49; BASELINE is handled as
        // BOTTOM since the bitmap font has no baseline.
        if ((anchor & Graphics.HCENTER) != 0)
            x -= charsWidth(chars, start, length) >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= charsWidth(chars, start, length);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= getFontHeight() >> 1;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= getFontHeight();
        for (int i = start; i < start + length; i++)
        {
            Sprite s2 = glyph(chars[i]);
            if (s2 != null)
            {
                s2.draw(g, x, y, 0);
                // Advances as charWidth counts, so stringWidth matches what is drawn.
                x += s2.width + 1;
            }
        }
    }

    // ---- animation ----

    public void loadAnimation(int set)
    {
        animationSet(set);
    }

    /**
     * Animation set id.ani, numbers as readNumbers takes them. First the frame count, then per
     * frame its module count, four numbers a module (sprite index, x, y, flip 0-3), its rect count
     * and five numbers a rect (x, y, width, height, id). Then the animation count, and per
     * animation 1 to loop or 0 to stop at its end, its step count and four numbers a step (frame,
     * milliseconds, and the x and y motion in pixels that the step makes).
     * A set is read on first use and kept as {frames, anims}.
     */
    private short[][][] animationSet(int set)
    {
        // A set is read from its file once and kept for the rest of the run.
        Integer key = new Integer(set);
        short[][][] loaded = (short[][][]) animationSets.get(key);
        if (loaded != null)
            return loaded;
        short[] data = readNumbers(set + ".ani");
        int pos = 0;
        short[][] frames = new short[data[pos++]][];
        for (int f = 0; f < frames.length; f++)
        {
            int start = pos;
            // Skips the module count and its four numbers a module, landing on the rect count; 2
            // modules and 1 rect make a 15-short frame.
            pos += 1 + data[pos] * 4;
            pos += 1 + data[pos] * 5;
            frames[f] = new short[pos - start];
            System.arraycopy(data, start, frames[f], 0, pos - start);
        }
        short[][] anims = new short[data[pos++]][];
        for (int a = 0; a < anims.length; a++)
        {
            // Loop flag, step count and four numbers a step: 3 steps make 14 shorts.
            anims[a] = new short[2 + data[pos + 1] * 4];
            System.arraycopy(data, pos, anims[a], 0, anims[a].length);
            pos += anims[a].length;
        }
        loaded = new short[][][] {frames, anims};
        animationSets.put(key, loaded);
        return loaded;
    }

    /** Stops every slot playing an animation of this set. */
    public void initAnimation(int set)
    {
        loadAnimation(set);
        for (int i = 0; i < slotSet.length; i++)
            if (slotSet[i] == set)
                slotAnim[i] = -1;
    }

    public void setAnimation(int slot, int set, int anim)
    {
        loadAnimation(set);
        slotSet[slot] = set;
        slotAnim[slot] = anim;
        slotStep[slot] = 0;
        slotTime[slot] = 0;
        slotEnded[slot] = false;
    }

    /** The slot's piece now lives in another slot, and its animation goes with it. */
    void moveSlot(int from, int to)
    {
        slotSet[to] = slotSet[from];
        slotAnim[to] = slotAnim[from];
        slotStep[to] = slotStep[from];
        slotTime[to] = slotTime[from];
        slotEnded[to] = slotEnded[from];
    }

    public int getAnimation(int slot)
    {
        return slotAnim[slot];
    }

    private short[] animOf(int slot)
    {
        return slotAnim[slot] < 0 ? null : animationSet(slotSet[slot])[1][slotAnim[slot]];
    }

    private short[] frameOf(int set, int frame)
    {
        return animationSet(set)[0][frame];
    }

    private short[] slotFrame(int slot)
    {
        short[] anim = animOf(slot);
        // The step's first number is the frame index.
        return anim == null ? null : frameOf(slotSet[slot], anim[2 + slotStep[slot] * 4]);
    }

    /**
     * Steps the slot by dt ms and sets animDeltaX/Y to the motion of the steps it completed.
     * Returns false once a non-looping animation has ended.
     */
    public boolean advanceAnimation(int slot, int dt)
    {
        animDeltaX = 0;
        animDeltaY = 0;
        short[] anim = animOf(slot);
        if (anim == null || slotEnded[slot])
            return false;
        slotTime[slot] += dt;
        int step = 2 + slotStep[slot] * 4;
        // One call may finish several steps: with 70 ms steps, dt 150 completes two and keeps 10
        // ms.
        while (slotTime[slot] >= anim[step + 1])
        {
            slotTime[slot] -= anim[step + 1];
            animDeltaX += anim[step + 2];
            animDeltaY += anim[step + 3];
            // At the end a looping animation wraps to step 0; the motion of the final step is
            // still added on the call that ends it.
            if (++slotStep[slot] == anim[1])
            {
                if (anim[0] == 0)
                {
                    // A stopped animation rests on its last step, so it keeps drawing that frame.
                    slotStep[slot]--;
                    slotEnded[slot] = true;
                    return false;
                }
                slotStep[slot] = 0;
            }
            step = 2 + slotStep[slot] * 4;
        }
        return true;
    }

    public boolean isSlotVisible(int slot)
    {
        short[] frame = slotFrame(slot);
        // A frame with no modules counts as invisible.
        return frame != null && frame[0] > 0;
    }

    /** Copies the current frame's rects from rect i on, five shorts each; the rest is zeroed. */
    public int getFrameRects(short[] out, int slot, int i)
    {
        short[] frame = slotFrame(slot);
        int count = 0;
        if (frame != null)
        {
            // Index of the rect count, past the module count and four numbers a module.
            int rects = 1 + frame[0] * 4;
            // Stops when out is full: a 5-short out takes one rect.
            for (int r = i; r < frame[rects] && (count + 1) * 5 <= out.length; r++, count++)
                System.arraycopy(frame, rects + 1 + r * 5, out, count * 5, 5);
        }
        // Unused entries are zeroed so a caller reads no rect there.
        for (int k = count * 5; k < out.length; k++)
            out[k] = 0;
        return count;
    }

    private static void frameBounds(Sprite[] sprites, short[] frame, int x, int y, int[] out)
    {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int m = 0; sprites != null && frame != null && m < frame[0]; m++)
        {
            Sprite s = sprites[frame[1 + m * 4]];
            int flip = frame[4 + m * 4];
            // Flip bit 2 mirrors across x: a 10-wide sprite with offsetX 2 spans 2 to 12 unflipped
            // and -12 to -2 flipped; bit 1 does the same for y.
            int sx = x + frame[2 + m * 4] + ((flip & 2) == 0 ? s.offsetX : -(s.width + s.offsetX));
            int sy = y + frame[3 + m * 4] + ((flip & 1) == 0 ? s.offsetY : -(s.height + s.offsetY));
            left = Math.min(left, sx);
            top = Math.min(top, sy);
            right = Math.max(right, sx + s.width);
            bottom = Math.max(bottom, sy + s.height);
        }
        // A frame without modules gives a zero-sized box at x, y.
        if (left == Integer.MAX_VALUE)
        {
            left = right = x;
            top = bottom = y;
        }
        out[0] = left;
        out[1] = top;
        out[2] = right - left;
        out[3] = bottom - top;
    }

    /** x, y, width and height of what drawSlot would draw. */
    public void getBounds(Sprite[] sprites, int slot, int x, int y, int[] out)
    {
        frameBounds(sprites, slotFrame(slot), x, y, out);
    }

    public void getFrameBounds(Sprite[] sprites, int set, int frame, int[] out)
    {
        frameBounds(sprites, frameOf(set, frame), 0, 0, out);
    }

    private static void drawModules(Graphics g, Sprite[] sprites, short[] frame, int x, int y)
    {
        for (int m = 0; sprites != null && frame != null && m < frame[0]; m++)
            sprites[frame[1 + m * 4]].draw(g, x + frame[2 + m * 4], y + frame[3 + m * 4], frame[4 + m * 4]);
    }

    public void drawSlot(Graphics g, Sprite[] sprites, int slot, int x, int y)
    {
        drawModules(g, sprites, slotFrame(slot), x, y);
    }

    public void drawFrame(Graphics g, Sprite[] sprites, int set, int frame, int x, int y)
    {
        drawModules(g, sprites, frameOf(set, frame), x, y);
    }

    // ---- levels ----

    public void setInputStream(DataInputStream in)
    {
        // The previous stream is closed first; passing null only closes it.
        if (levelInput != null)
        {
            try
            {
                levelInput.close();
            }
            catch (IOException e)
            {
            }
        }
        levelInput = in;
        // The new stream starts on a byte boundary.
        bitsLeft = 0;
    }

    /** The next n bits of the level stream, most significant first. */
    public int readBits(int n)
    {
        int value = 0;
        try
        {
            while (n-- > 0)
            {
                if (bitsLeft == 0)
                {
                    bitBuffer = levelInput.read();
                    bitsLeft = 8;
                }
                // Takes bit bitsLeft of the current byte: from 0xA5, readBits(3) gives 101, that
                // is 5, and leaves 5 bits.
                value = value << 1 | bitBuffer >> --bitsLeft & 1;
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
        return value;
    }

    /**
     * Level id.bin, a bit stream: readLevelHeader's fields; the tile kind count (8 bits), tile
     * image id (16), tile width and height (8 each); readTileType's field for each kind; columns
     * and rows (8 each); a tile (8) for each cell, row by row; the piece count (8), and per piece
     * its type (5), half-cell x and y (8 each) and decodeTile's fields.
     */
    public void loadLevel(int id)
    {
        setInputStream(new DataInputStream(open(id + ".bin")));
        readLevelHeader();
        int kinds = readBits(8);
        int image = readBits(16);
        int w = readBits(8);
        int h = readBits(8);
        initMap(kinds, image, w, h);
        // Tile kinds are numbered from 1 to the kind count.
        for (int i = 1; i <= kinds; i++)
            readTileType(i);
        int cols = readBits(8);
        int rows = readBits(8);
        setMapSize(cols, rows);
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++)
                setTile(x, y, readBits(8));
        for (int n = readBits(8); n > 0; n--)
        {
            int type = readBits(5);
            int x = readBits(8);
            int y = readBits(8);
            // Half-cell units to pixels: with 16-pixel cells, x 0 gives 8 and x 1 gives 16.
            decodeTile(type, (x + 1) * w >> 1, (y + 1) * h >> 1);
        }
    }
}
