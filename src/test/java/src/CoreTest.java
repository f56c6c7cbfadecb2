/*
 * Starts the phone with Phone.start and checks three of Core's rules directly. A scrolling text
 * reports that it has ended exactly when its last wrapped line leaves the box. recolor keeps a
 * PNG's size, validity and every byte after the palette chunk, while giving each variant a
 * different colour. Saved settings and scores come back after a reload, and defaults are used once
 * the record store is gone.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Core's rules that the screens rest on: wrapping and the end of a scrolling text, recolouring
 * a sheet's palette, and the saved settings.
 */
public class CoreTest {

    @Test
    public void scrollingTextEndsOnceItsLastWrappedLineHasLeftTheBox() throws Exception {
        Phone.start();
        Core.setFont(Core.smallFont);
        Graphics g = Image.createImage(Core.width, Core.height).getGraphics();
        int word = Core.textWidth("WWW");
        // The box fits exactly two words and one space, so six words wrap into three lines.
        int width = Core.textWidth("WWW WWW");
        // two words a line, so three lines; the box is 30 pixels high
        String text = "WWW WWW WWW WWW WWW WWW";
        // The end is the scroll amount at which the third line has left the 30-pixel box. With
        // fontHeight 10 that is 60: at 59 the text has not ended, and at 60 it has.
        int end = 30 + 3 * Core.fontHeight;
        assertFalse(Core.drawScrollingText(g, text, 0, 0, width, 30, end - 1, 1));
        assertTrue(Core.drawScrollingText(g, text, 0, 0, width, 30, end, 1));
        // a word wider than the box is cut: "WWWWWWWWW" in a box of one "WWW" takes three lines
        end = 30 + 3 * Core.fontHeight;
        assertFalse(Core.drawScrollingText(g, "WWWWWWWWW", 0, 0, word, 30, end - 1, 0));
        assertTrue(Core.drawScrollingText(g, "WWWWWWWWW", 0, 0, word, 30, end, 0));
        // After drawing, the clip is back at full screen height starting from the top.
        assertEquals(0, g.getClipY());
        assertEquals(Core.height, g.getClipHeight());
    }

    @Test
    public void recolorChangesOnlyThePaletteAndKeepsThePngValid() throws Exception {
        Phone.start();
        byte[] keys = Core.loadPacks(new String[] {null, "KEYS"})[1];
        // Variant -1 returns the very same array, unchanged.
        assertSame(keys, Core.recolor(keys, -1));
        int[] palettes = new int[4];
        for( int variant = -1; variant < 3; variant++ ) {
            byte[] png = Core.recolor(keys, variant);
            assertEquals(keys.length, png.length);
            assertNotNull(Image.createImage(png, 0, png.length));
            // PNG chunks start after the 8-byte signature. Each one is a 4-byte big-endian length,
            // a 4-byte type, the data and a 4-byte CRC, so the next chunk starts at pos + 12 +
            // length.
            int pos = 8;
            while( !new String(png, pos + 4, 4, "US-ASCII").equals("PLTE") ) {
                pos += 12 + ((png[pos] & 0xFF) << 24 | (png[pos + 1] & 0xFF) << 16 | (png[pos + 2] & 0xFF) << 8 | png[pos + 3] & 0xFF);
            }
            int length = png[pos + 3] & 0xFF;
            CRC32 crc = new CRC32();
            // As PNG requires, the CRC covers the type and the data, length + 4 bytes from pos +
            // 4, and must match the value stored just after the data.
            crc.update(png, pos + 4, length + 4);
            int stored = (png[pos + 8 + length] & 0xFF) << 24 | (png[pos + 9 + length] & 0xFF) << 16 | (png[pos + 10 + length] & 0xFF) << 8 | png[pos + 11 + length] & 0xFF;
            assertEquals((int)crc.getValue(), stored);
            // colour 1 is the sheet's own
            palettes[variant + 1] = (png[pos + 11] & 0xFF) << 16 | (png[pos + 12] & 0xFF) << 8 | png[pos + 13] & 0xFF;
            // Everything after the palette chunk must be byte for byte the same as in the source.
            byte[] rest = new byte[png.length - pos - 12 - length];
            System.arraycopy(png, pos + 12 + length, rest, 0, rest.length);
            byte[] sourceRest = new byte[rest.length];
            System.arraycopy(keys, pos + 12 + length, sourceRest, 0, rest.length);
            assertArrayEquals(sourceRest, rest);
        }
        // The source and the three variants must each give colour 1 a different value.
        for( int i = 0; i < 4; i++ ) {
            for( int j = i + 1; j < 4; j++ ) {
                assertNotEquals(palettes[i], palettes[j]);
            }
        }
    }

    @Test
    public void settingsAndScoresSurviveARestartAndDefaultWhenNoneWereSaved() throws Exception {
        Phone.start();
        // Saves values that differ from the defaults, overwrites them in memory, reloads, and
        // expects the saved values back.
        Core.soundOn = false;
        Core.vibrationOn = false;
        Core.maxLevel = 7;
        Core.unlocks = 0x23;
        Core.endingSeen = true;
        Core.highScores[2] = new String[] {"XYZ", "3500"};
        Core.saveSettings(false);
        Core.soundOn = true;
        Core.vibrationOn = true;
        Core.maxLevel = 0;
        Core.unlocks = 0;
        Core.endingSeen = false;
        Core.loadSettings();
        assertFalse(Core.soundOn);
        assertFalse(Core.vibrationOn);
        assertEquals(7, Core.maxLevel);
        assertEquals(0x23, Core.unlocks);
        assertTrue(Core.endingSeen);
        assertEquals("XYZ", Core.highScores[2][0]);
        // Without the store, loadSettings falls back to defaults: sound and vibration on, and
        // scores from 5000 at the top down to 1000.
        RecordStore.deleteRecordStore("settings");
        Core.loadSettings();
        assertTrue(Core.soundOn);
        assertTrue(Core.vibrationOn);
        assertEquals("5000", Core.highScores[0][1]);
        assertEquals("1000", Core.highScores[4][1]);
        // Leaves endingSeen false for the tests that follow in the same run.
        Core.endingSeen = false;
    }
}
