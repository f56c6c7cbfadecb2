package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Shared services of the whole game: screen metrics, progress and settings, texts and fonts,
 * resources and sound. Static only, so every screen reads the same values.
 */
public final class Core {

    /**
     * Screen metrics. GameCanvas sets them before Game is first touched, because Game's static
     * finals read them at class load.
     */
    public static int width;
    public static int height;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int centerX;
    public static int centerY;
    public static int textCenterX;
    /**
     * A map cell is 16 pixels on this screen size.
     */
    public static int scale = 1;

    public static int difficulty = 0;
    public static int level = 0;
    /**
     * 0 is the campaign with a score, 1 is practice started from Select level.
     */
    public static int gameMode = 0;
    public static boolean retrying = false;
    public static boolean levelAdvanced = false;
    public static boolean gameFinished = false;
    public static boolean endingSeen;
    public static int score = 0;
    public static int savedScore = 0;
    /**
     * Ten points per coin picked in the current level.
     */
    public static int coins = 0;
    public static int maxLevel;
    /**
     * Bit 0: Normal open, bits 1..3: Normal worlds 2..4, bit 4: Hard open, bits 5..7: Hard worlds
     * 2..4, bit 8: Hard finished.
     */
    public static int unlocks;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int currentTrack = -1;
    /**
     * Five rows of name and score, best first.
     */
    public static String[][] highScores;

    public static final int smallFont = 1;
    public static int activeFont = 0;
    public static int fontHeight;
    private static final Font[] FONTS = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
    private static final int TEXT_COLOR = 0xFFF0B0;
    private static final int SHADOW_COLOR = 0x201008;

    private static String[] texts;
    private static Player player;

    /**
     * Each recolour variant builds a channel from these source channels (0 red, 1 green, 2 blue),
     * so one sheet gives up to four distinct colourings.
     */
    private static final int[][] VARIANT_CHANNELS = {{1, 1, 0}, {0, 2, 1}, {1, 0, 1}};
    private static int[] crcTable;

    private static final String STORE_NAME = "settings";

    private Core() {
    }

    /**
     * Text id n is line n of the TEXT resource.
     */
    public static String getText(int id) {
        if( texts == null ) {
            try {
                // If reading fails, texts becomes empty, and every id then gives the empty string.
                String all = new String(readResource("/TEXT"), "UTF-8");
                Vector lines = new Vector();
                int start = 0;
                int end;
                while( (end = all.indexOf('\n', start)) >= 0 ) {
                    lines.addElement(all.substring(start, end));
                    start = end + 1;
                }
                // The text after the last newline is the last line, even when it is empty.
                lines.addElement(all.substring(start));
                texts = new String[lines.size()];
                lines.copyInto(texts);
            }  catch( Exception ex ) {
                texts = new String[0];
            }
        }
        return id < texts.length ? texts[id] : "";
    }

    public static void setFont(int id) {
        activeFont = id;
        fontHeight = FONTS[id].getHeight();
    }

    public static int textWidth(String s) {
        return FONTS[activeFont].stringWidth(s);
    }

    /**
     * Light text over a dark shadow, so it reads on every background. y is the top; align 0 left,
     * 1 centre, 2 right.
     */
    public static void drawText(Graphics g, String s, int x, int y, int align) {
        int anchor = Graphics.TOP | (align == 0 ? Graphics.LEFT : (align == 1 ? Graphics.HCENTER : Graphics.RIGHT));
        g.setFont(FONTS[activeFont]);
        g.setColor(SHADOW_COLOR);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(TEXT_COLOR);
        g.drawString(s, x, y, anchor);
    }

    public static void drawTextBox(Graphics g, String s, int x, int y, int w, int align) {
        drawParagraph(g, s, x, y, w, align, fontHeight);
    }

    public static void drawParagraph(Graphics g, String s, int x, int y, int w, int align, int lineH) {
        drawLines(g, wrap(s, w), x, y, w, align, lineH);
    }

    private static void drawLines(Graphics g, Vector lines, int x, int y, int w, int align, int lineH) {
        // drawText anchors at this x, so centred lines use the box's middle and right-aligned
        // lines use its right edge.
        int lineX = align == 0 ? x : (align == 1 ? x + (w >> 1) : x + w);
        for( int i = 0; i < lines.size(); i++ ) {
            drawText(g, (String)lines.elementAt(i), lineX, y + i * lineH, align);
        }
    }

    /**
     * Draws the wrapped text inside the box, starting just below it and moved up by offset
     * pixels. Returns true once the last line has left the top of the box.
     */
    public static boolean drawScrollingText(Graphics g, String s, int x, int y, int w, int h, int offset, int align) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        Vector lines = wrap(s, w);
        drawLines(g, lines, x, y + h - offset, w, align, fontHeight);
        g.setClip(clipX, clipY, clipW, clipH);
        // For example, with h 100 and five lines of height 12, scrolling ends when offset reaches
        // 160.
        return offset >= h + lines.size() * fontHeight;
    }

    /**
     * Splits at spaces so that no line is wider than w in the active font; a word wider than w
     * is cut where it must.
     */
    private static Vector wrap(String s, int w) {
        Vector lines = new Vector();
        int start = 0;
        while( start < s.length() ) {
            int end = s.length();
            // When there is no space after start, the line drops one character at a time. end >
            // start + 1 keeps at least one character per line, so the loop always advances.
            while( end > start + 1 && textWidth(s.substring(start, end)) > w ) {
                int space = s.lastIndexOf(' ', end - 1);
                end = space > start ? space : end - 1;
            }
            lines.addElement(s.substring(start, end));
            // A single space at the break is skipped, so the next line does not start with it.
            start = end < s.length() && s.charAt(end) == ' ' ? end + 1 : end;
        }
        return lines;
    }

    /**
     * Lines blending from one RGB colour to the other, top to bottom when vertical, else left to
     * right.
     */
    public static void fillGradient(Graphics g, boolean vertical, int x, int y, int w, int h, int from, int to) {
        int steps = vertical ? h : w;
        for( int i = 0; i < steps; i++ ) {
            int color = 0;
            for( int shift = 0; shift <= 16; shift += 8 ) {
                int a = from >> shift & 0xFF;
                int b = to >> shift & 0xFF;
                // This is (a + (b - a) * i / steps) << shift. The last line stops one step short
                // of to. For example, 0 to 255 over 4 steps gives 0, 63, 127, 191.
                color |= a + (b - a) * i / steps << shift;
            }
            g.setColor(color);
            if( vertical ) {
                g.drawLine(x, y + i, x + w - 1, y + i);
            }  else  {
                g.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    /**
     * Integer square root, rounded down.
     */
    public static int sqrt(int n) {
        int root = 0;
        for( int bit = 1 << 15; bit > 0; bit >>= 1 ) {
            int next = root | bit;
            // 46340 squared still fits in an int and 46341 squared does not, so this bound keeps
            // next * next from overflowing. For example, sqrt(10) is 3.
            if( next * next <= n && next <= 46340 ) {
                root = next;
            }
        }
        return root;
    }

    public static Image loadImage(String name, int unused) {
        try {
            return Image.createImage("/" + name + ".png");
        }  catch( Exception ex ) {
            return null;
        }
    }

    /**
     * One byte array per name with that PNG's bytes; a null name gives a null entry.
     */
    public static byte[][] loadPacks(String[] names) {
        if( names == null ) {
            return null;
        }
        byte[][] packs = new byte[names.length][];
        for( int i = 0; i < names.length; i++ ) {
            if( names[i] != null ) {
                packs[i] = readResource("/" + names[i] + ".png");
            }
        }
        return packs;
    }

    private static byte[] readResource(String name) {
        try {
            InputStream in = Core.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream.
            while( (n = in.read(buffer)) > 0 ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }  catch( Exception ex ) {
            return null;
        }
    }

    /**
     * Variant -1 gives the bytes back. Variants 0..2 give a copy whose PLTE palette is changed by
     * that variant's channel mix, with the chunk's CRC recomputed.
     */
    public static byte[] recolor(byte[] png, int variant) {
        if( variant < 0 ) {
            return png;
        }
        byte[] copy = new byte[png.length];
        System.arraycopy(png, 0, copy, 0, png.length);
        // The first 8 bytes are the PNG signature. Each chunk is a 4-byte length, a 4-byte type,
        // the data and a 4-byte CRC, hence the + 12 below.
        int pos = 8;
        while( pos + 12 <= copy.length ) {
            int length = (copy[pos] & 0xFF) << 24 | (copy[pos + 1] & 0xFF) << 16 | (copy[pos + 2] & 0xFF) << 8 | copy[pos + 3] & 0xFF;
            if( copy[pos + 4] == 'P' && copy[pos + 5] == 'L' && copy[pos + 6] == 'T' && copy[pos + 7] == 'E' ) {
                int[] channels = VARIANT_CHANNELS[variant];
                for( int i = pos + 8; i + 2 < pos + 8 + length; i += 3 ) {
                    // All three bytes are read before any is written, so each mix uses the
                    // original channels.
                    byte r = copy[i];
                    byte g = copy[i + 1];
                    byte b = copy[i + 2];
                    for( int c = 0; c < 3; c++ ) {
                        copy[i + c] = channels[c] == 0 ? r : (channels[c] == 1 ? g : b);
                    }
                }
                // The CRC covers the chunk type and data but not the length field.
                int crc = crc32(copy, pos + 4, length + 4);
                for( int i = 0; i < 4; i++ ) {
                    // The CRC is written most significant byte first, as PNG stores it.
                    copy[pos + 8 + length + i] = (byte)(crc >>> (24 - 8 * i));
                }
            }
            pos += length + 12;
        }
        return copy;
    }

    private static int crc32(byte[] data, int offset, int length) {
        if( crcTable == null ) {
            crcTable = new int[256];
            for( int n = 0; n < 256; n++ ) {
                int c = n;
                for( int k = 0; k < 8; k++ ) {
                    // 0xEDB88320 is the reflected CRC-32 polynomial that PNG uses.
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // The start value and the final complement are part of the CRC-32 that PNG uses.
        int crc = 0xFFFFFFFF;
        for( int i = offset; i < offset + length; i++ ) {
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc;
    }

    /**
     * Plays MIDI track n when sound is on. currentTrack is set even when no audio device plays it,
     * since Game asks again every frame until it matches.
     */
    public static void playTrack(int track, boolean loop) {
        stopSound();
        currentTrack = track;
        if( !soundOn ) {
            return;
        }
        try {
            player = Manager.createPlayer(Core.class.getResourceAsStream("/" + track + ".mid"), "audio/midi");
            // A loop count of -1 plays the track until it is closed.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        }  catch( Throwable ex ) {
            player = null;
        }
    }

    public static void stopSound() {
        if( player != null ) {
            try {
                player.close();
            }  catch( Throwable ex ) {}
            player = null;
        }
        // currentTrack goes to -1 here, and playTrack sets it again right after the stop.
        currentTrack = -1;
    }

    /**
     * Reads the saved settings and high scores, or sets the defaults when there are none.
     */
    public static void loadSettings() {
        soundOn = true;
        vibrationOn = true;
        maxLevel = 0;
        unlocks = 0;
        endingSeen = false;
        // The defaults are set first, so every field the record fails to supply keeps its default,
        // including those after a read that breaks partway.
        highScores = new String[5][2];
        for( int i = 0; i < 5; i++ ) {
            highScores[i][0] = "AAA";
            highScores[i][1] = Integer.toString(5000 - 1000 * i);
        }
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            // All settings live in record 1.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            soundOn = in.readBoolean();
            vibrationOn = in.readBoolean();
            maxLevel = in.readInt();
            unlocks = in.readInt();
            endingSeen = in.readBoolean();
            for( int i = 0; i < 5; i++ ) {
                highScores[i][0] = in.readUTF();
                highScores[i][1] = in.readUTF();
            }
        }  catch( Exception ex ) {}
    }

    public static void saveSettings(boolean unused) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Fields are written in the same order loadSettings reads them.
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            out.writeInt(maxLevel);
            out.writeInt(unlocks);
            out.writeBoolean(endingSeen);
            for( int i = 0; i < 5; i++ ) {
                out.writeUTF(highScores[i][0]);
                out.writeUTF(highScores[i][1]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds the record, which becomes record 1 in the new store. Later saves
            // overwrite record 1.
            if( store.getNumRecords() == 0 ) {
                store.addRecord(record, 0, record.length);
            }  else  {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        }  catch( Exception ex ) {}
    }
}
