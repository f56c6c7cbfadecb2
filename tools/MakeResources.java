/*
 * Builds every binary resource the game loads and writes them into src/main/resources. Each Sheet
 * is a builder of frames and animations; writeTable turns a sheet into a .spr table and writePng
 * draws the same frames side by side, so the x offsets in the table match the pixels of the image.
 * writeLevels packs the blocks of tools/levels.txt into MAPZ, and midi writes the six tracks. The
 * indexes of frames and animations are positions in each sheet's lists, so the order of the
 * builder calls below is the layout the game reads.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's binary resources into src/main/resources: the placeholder sheets (a PNG of
 * flat-coloured boxes and a .spr frame table each), the world backgrounds, the level file MAPZ
 * from the level texts below, and the placeholder MIDI tracks. Run from the project folder:
 * java tools/MakeResources.java
 */
public class MakeResources {

    /**
     * Relative, so the tool must be run from the project folder.
     */
    static final Path OUT = Path.of("src/main/resources");

    /**
     * Width, height and pivot are each written as one byte; pivots may be negative and are written
     * as their low eight bits.
     */
    record Frame(int w, int h, int pivotX, int pivotY) {}

    /**
     * Duration is written as a short, and each frame as a one-byte index into the sheet's frames.
     */
    record Anim(boolean loop, int duration, int[] frames) {}

    /**
     * Frame i and animation i are simply the i-th entries added, so anything added earlier shifts
     * all the later indexes.
     */
    static final class Sheet {
        final List<Frame> frames = new ArrayList<>();
        final List<Anim> anims = new ArrayList<>();

        /**
         * Appends count identical frames.
         */
        Sheet frames(int count, int w, int h, int pivotX, int pivotY) {
            for( int i = 0; i < count; i++ ) {
                frames.add(new Frame(w, h, pivotX, pivotY));
            }
            return this;
        }

        /**
         * The animation plays count consecutive frames from first on; for example anim(true, 400,
         * 2, 2) plays frames 2 and 3.
         */
        Sheet anim(boolean loop, int duration, int first, int count) {
            int[] list = new int[count];
            for( int i = 0; i < count; i++ ) {
                list[i] = first + i;
            }
            anims.add(new Anim(loop, duration, list));
            return this;
        }

        /** Fills animation slots up to index with one-frame looping animations of frame. */
        Sheet fillTo(int index, int frame) {
            // Padding so that the next animation added gets the given index; it adds nothing if
            // the list already reaches that index.
            while( anims.size() < index ) {
                anim(true, 1000, frame, 1);
            }
            return this;
        }
    }

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        // 27 cells of 16 by 16, then three 32 by 16 frames (27 to 29), which animation 0 plays
        // once over 600 ms.
        Sheet walls = new Sheet().frames(27, 16, 16, 0, 0).frames(3, 32, 16, 0, 0).anim(false, 600, 27, 3);
        // frames 25 and 26 are the closed exit's overlays, smaller than a cell
        walls.frames.set(25, new Frame(12, 10, -2, -4));
        walls.frames.set(26, new Frame(12, 10, -2, -4));
        // One table serves all four worlds, whose images differ only in colour.
        writeTable("BLNG", walls);
        int[] wallColors = {0xA08060, 0x6080A0, 0x9060A0, 0x60A080};
        int[] floorColors = {0x5A4A3A, 0x3A4A5A, 0x4A3A5A, 0x3A5A4A};
        for( int w = 0; w < 4; w++ ) {
            writePng("BLN" + w, walls, wallColors[w]);
            // The floor gets a PNG of a single 64 by 64 frame and no table.
            Sheet floor = new Sheet().frames(1, 64, 64, 0, 0);
            writePng("MTI" + w, floor, floorColors[w]);
        }
        // 24 frames: 0 to 7, 8, 9, 10, 11, 12 to 19, 20 to 22, and 23; frames 9 and 23 have their
        // pivot at x 10, the right edge, which SpriteTest relies on for frame 23.
        Sheet items = new Sheet().frames(8, 10, 10, -3, -3).frames(1, 8, 8, 0, 0).frames(1, 10, 10, 10, 0)
                .frames(1, 16, 16, 0, 0).frames(1, 16, 4, 0, 0).frames(8, 8, 8, 4, 4).frames(3, 8, 8, 0, 0)
                .frames(1, 10, 10, 10, 0);
        // Animations 0 to 3 pair frames 0-1 up to 6-7, and animations 4 to 7 pair frames 12-13 up
        // to 18-19.
        for( int i = 0; i < 4; i++ ) {
            items.anim(true, 400, 2 * i, 2);
        }
        for( int i = 0; i < 4; i++ ) {
            items.anim(true, 400, 12 + 2 * i, 2);
        }
        sheet("ITEM", items, 0xF0D040);
        sheet("KEYS", new Sheet().frames(1, 10, 12, 5, 12).frames(2, 10, 10, -3, -3).anim(true, 500, 1, 2), 0x38EB56);
        sheet("SWRD", new Sheet().frames(1, 8, 14, 4, 14).frames(2, 8, 12, -4, -2).anim(true, 500, 1, 2), 0x30A0F0);
        // 14 frames; animations 0 to 3 each hold one of frames 0 to 3, 4 and 5 loop frames 4-5 and
        // 6-7, 6 plays frames 8 to 10 once, and 7 loops frames 12-13.
        Sheet trap = new Sheet().frames(4, 14, 14, -1, -1).frames(4, 24, 14, 12, 7).frames(3, 16, 16, 0, 0)
                .frames(1, 14, 14, -1, 0).frames(2, 16, 16, 0, 0);
        for( int i = 0; i < 4; i++ ) {
            trap.anim(true, 1000, i, 1);
        }
        trap.anim(true, 300, 4, 2).anim(true, 300, 6, 2).anim(false, 600, 8, 3).anim(true, 400, 12, 2);
        sheet("TRAP", trap, 0xD06020);
        sheet("ESCA", new Sheet().frames(2, 16, 24, 0, 8).anim(true, 1000, 0, 1), 0x8060C0);
        sheet("FACE", new Sheet().frames(3, 36, 36, 0, 0).anim(true, 1000, 0, 1), 0xE0B090);
        sheet("ARIA", new Sheet().frames(2, 14, 20, 0, 4).anim(true, 1000, 0, 1).anim(true, 600, 0, 2), 0xF080C0);
        for( int i = 1; i <= 3; i++ ) {
            // The red channel rises by 0x10 for each briefing, so the three images can be told
            // apart.
            sheet("BRI" + i, new Sheet().frames(1, 100, 90, 50, 0).anim(true, 1000, 0, 1), 0x7090D0 + 0x100000 * i);
        }
        // 33 frames of 14 by 20, all with the same pivot.
        Sheet hero = new Sheet().frames(8, 14, 20, -1, 4).frames(3, 14, 20, -1, 4).frames(4, 14, 20, -1, 4)
                .frames(12, 14, 20, -1, 4).frames(6, 14, 20, -1, 4);
        for( int d = 0; d < 4; d++ ) {
            hero.anim(true, 400, 2 * d, 2);
        }
        // Animation 4, dying: frames 8 to 10 once over 900 ms, 300 ms each, which SpriteTest
        // checks.
        hero.anim(false, 900, 8, 3);
        for( int d = 0; d < 4; d++ ) {
            hero.anim(true, 1000, 11 + d, 1);
        }
        // After nine animations this adds twenty one-frame fillers, so the four 12-frame
        // animations take indexes 29 to 32; the next fill brings the last one, frames 27 to 32, to
        // index 41.
        hero.fillTo(29, 14);
        for( int d = 0; d < 4; d++ ) {
            hero.anim(false, 1200, 15, 12);
        }
        hero.fillTo(41, 14).anim(false, 1200, 27, 6);
        sheet("HERO", hero, 0x20C0E0);
        // Frames 0 to 11 are 12 by 12, and frames 12 to 15 are 32 by 32 with their pivot at the
        // centre; animations 0 to 3 are the same 12-frame run, and animation 10, after six
        // fillers, plays frames 12 to 15.
        Sheet effects = new Sheet().frames(12, 12, 12, -2, -2).frames(4, 32, 32, 16, 16);
        for( int d = 0; d < 4; d++ ) {
            effects.anim(false, 1200, 0, 12);
        }
        effects.fillTo(10, 0).anim(false, 600, 12, 4);
        sheet("EFXS", effects, 0xFFFF80);
        // 17 frames; animation 4 plays frames 8 to 10, seven fillers put frames 11 to 13 at
        // animation 12, and one more filler puts frames 14 to 16 at animation 14.
        Sheet minotaur = new Sheet().frames(8, 20, 26, 10, 18).frames(9, 20, 26, 10, 18);
        for( int d = 0; d < 4; d++ ) {
            minotaur.anim(true, 500, 2 * d, 2);
        }
        minotaur.anim(false, 1500, 8, 3).fillTo(12, 0).anim(false, 900, 11, 3).fillTo(14, 0).anim(false, 900, 14, 3);
        sheet("MINO", minotaur, 0xC02020);
        Sheet medusa = new Sheet().frames(8, 14, 18, 7, 11);
        for( int d = 0; d < 4; d++ ) {
            medusa.anim(true, 600, 2 * d, 2);
        }
        sheet("MEDU", medusa, 0x40E0A0);
        sheet("STAT", new Sheet().frames(1, 14, 22, -1, 6).anim(true, 1000, 0, 1), 0xB0A070);
        writeLevels();
        // Files 2.mid to 7.mid.
        for( int track = 2; track <= 7; track++ ) {
            Files.write(OUT.resolve(track + ".mid"), midi(track));
        }
    }

    static void sheet(String name, Sheet sheet, int color) throws IOException {
        writeTable(name, sheet);
        writePng(name, sheet, color);
    }

    /** The layout Sprite reads; frames stand side by side in one row of the PNG. */
    static void writeTable(String name, Sheet sheet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Frame count, then for each frame its x as a short (y is always 0), width, height and
        // pivot as bytes.
        out.writeByte(sheet.frames.size());
        int x = 0;
        for( Frame f : sheet.frames ) {
            out.writeShort(x);
            out.writeShort(0);
            out.writeByte(f.w);
            out.writeByte(f.h);
            out.writeByte(f.pivotX);
            out.writeByte(f.pivotY);
            // Frames are laid left to right in the order added, just as writePng draws them.
            x += f.w;
        }
        // Animation count, then for each one its loop flag, duration, frame count and frame
        // indexes.
        out.writeByte(sheet.anims.size());
        for( Anim a : sheet.anims ) {
            out.writeByte(a.loop ? 1 : 0);
            out.writeShort(a.duration);
            out.writeByte(a.frames.length);
            for( int f : a.frames ) {
                out.writeByte(f);
            }
        }
        Files.write(OUT.resolve(name + ".spr"), bytes.toByteArray());
    }

    /**
     * Palette-indexed PNG: 0 transparent, 1 the sheet's colour, 2 a darker border and a dot whose
     * place changes from frame to frame, so animations can be seen.
     */
    static void writePng(String name, Sheet sheet, int color) throws IOException {
        // The image is as wide as all frames together and as tall as the tallest; below a shorter
        // frame its column stays at index 0, transparent.
        int width = 0;
        int height = 0;
        for( Frame f : sheet.frames ) {
            width += f.w;
            height = Math.max(height, f.h);
        }
        byte[][] pixels = new byte[height][width];
        int x0 = 0;
        int index = 0;
        for( Frame f : sheet.frames ) {
            for( int y = 0; y < f.h; y++ ) {
                for( int x = 0; x < f.w; x++ ) {
                    boolean edge = x == 0 || y == 0 || x == f.w - 1 || y == f.h - 1;
                    pixels[y][x0 + x] = (byte)(edge ? 2 : 1);
                }
            }
            // The dot moves three pixels across and five down with each frame index, wrapping
            // inside the frame; for frame 23 of ITEM (10 by 10) it sits at x 1 + 69 % 7 = 7 and y
            // 1 + 115 % 7 = 4. Frames 4 pixels or less across get the dot at 0.
            int dotX = f.w > 4 ? 1 + index * 3 % (f.w - 3) : 0;
            int dotY = f.h > 4 ? 1 + index * 5 % (f.h - 3) : 0;
            for( int y = dotY; y < Math.min(f.h, dotY + 2); y++ ) {
                for( int x = dotX; x < Math.min(f.w, dotX + 2); x++ ) {
                    pixels[y][x0 + x] = 2;
                }
            }
            x0 += f.w;
            index++;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each scanline starts with filter byte 0, and each pixel is one palette byte.
        for( byte[] row : pixels ) {
            raw.write(0);
            raw.write(row);
        }
        // Deflater writes the zlib stream that IDAT holds, and the loop drains it until it is
        // finished.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while( !deflater.finished() ) {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        // Bit depth 8, colour type 3 (palette), then default compression, filter and no interlace.
        h.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        // Halves each channel, and the mask drops the bit that shifts in from the channel above;
        // 0xF0D040 gives 0x786820.
        int dark = (color >> 1) & 0x7F7F7F;
        chunk(out, "PLTE", new byte[] {0, 0, 0, (byte)(color >> 16), (byte)(color >> 8), (byte)color, (byte)(dark >> 16), (byte)(dark >> 8), (byte)dark});
        // A single alpha entry makes index 0 fully transparent; indexes 1 and 2 stay opaque.
        chunk(out, "tRNS", new byte[] {0});
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        Files.write(OUT.resolve(name + ".png"), png.toByteArray());
    }

    /**
     * A PNG chunk: the data length, the type, the data, then a CRC-32 over the type and the data.
     */
    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int)crc.getValue());
    }

    /** A short tune per track: a rising figure whose root and length differ by track. */
    static byte[] midi(int track) throws IOException {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        // Program change on channel 0, with instrument track * 9.
        events.write(new byte[] {0, (byte)0xC0, (byte)(track * 9)});
        int root = 48 + track * 2;
        int[] steps = {0, 4, 7, 12, 7, 4};
        // Tracks 2 to 5 play twelve notes and tracks 6 and 7 four, so a tune runs through the
        // six-step figure twice or stops partway; track 2 starts from note 52.
        int notes = track >= 6 ? 4 : 12;
        for( int i = 0; i < notes; i++ ) {
            int note = root + steps[i % steps.length];
            // Note on at velocity 80, then note off 96 ticks later, one quarter note at the
            // header's 96 ticks per quarter; 96 fits a one-byte delta time.
            events.write(new byte[] {0, (byte)0x90, (byte)note, 80, 96, (byte)0x80, (byte)note, 0});
        }
        events.write(new byte[] {0, (byte)0xFF, 0x2F, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Format 0 with one track.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(events.size());
        out.write(events.toByteArray());
        return file.toByteArray();
    }

    /**
     * MAPZ from tools/levels.txt: a table of 20 offsets, then per level the header, the cells
     * (40 and 43 with a difficulty byte, 44 and 45 with their switch group + 1), the marker and
     * trigger records and the actors. Cells: # wall, . floor, E e the exit pair, o coin, h
     * hourglass, w wings, s shield, 1-4 keys (sword pieces on level 20), u urn, v urn on Easy only,
     * p q pillars, c checkpoint, k checkpoint on Easy and Normal, A B closed and a b open gates of
     * switch groups 0 and 1, x a wall but on Easy, X a wall on Hard only, * the minotaur's door.
     * Actors stand on floor: @ hero, m medusa, n medusa from Normal on, N medusa on Hard only, t
     * statue, T statue on Hard only, L and l switches of type 6 and 7, grouped in reading order.
     * Level 1 gets a trigger on each key, for its intro's tour.
     */
    static final String CELL_CHARS = "#.EeohwsuvpqckABabxX";
    /**
     * Parallel to CELL_CHARS: the character at position i becomes cell type CELL_TYPES[i].
     */
    static final int[] CELL_TYPES = {3, 0, 11, 12, 32, 33, 34, 35, 40, 40, 41, 42, 43, 43, 44, 44, 45, 45, 13, 14};
    static final String ACTOR_CHARS = "@mnNtTLl";
    /**
     * Parallel to ACTOR_CHARS; the first six also index ACTOR_GROUPS below.
     */
    static final int[] ACTOR_TYPES = {0, 1, 1, 1, 2, 2, 6, 7};
    /** Difficulty group + 1 of each actor that is not a switch. */
    static final int[] ACTOR_GROUPS = {1, 1, 2, 3, 1, 3};

    static void writeLevels() throws IOException {
        // Levels are separated by blank lines; the first line of each block is a header, and the
        // rows of the map follow.
        String[] blocks = Files.readString(Path.of("tools/levels.txt")).trim().split("\n\n");
        ByteArrayOutputStream levels = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream offsets = new DataOutputStream(table);
        for( int n = 0; n < blocks.length; n++ ) {
            String[] lines = blocks[n].split("\n");
            String[] rows = java.util.Arrays.copyOfRange(lines, 1, lines.length);
            int w = rows[0].length();
            int h = rows.length;
            // Each offset counts from the end of its own table entry: with 20 levels, the first
            // entry holds 4 * 19 + 0 = 76, which from byte 4 lands on byte 80, just past the
            // table.
            offsets.writeInt(4 * (blocks.length - n - 1) + levels.size());
            DataOutputStream out = new DataOutputStream(levels);
            // The header carries the number of switches, L and l, in the level.
            int levers = 0;
            for( String row : rows ) {
                levers += row.replaceAll("[^Ll]", "").length();
            }
            out.writeByte(w);
            out.writeByte(h);
            // The number after the first five characters of the header line, stored as a short.
            out.writeShort(Integer.parseInt(lines[0].substring(5)));
            out.writeByte(0);
            out.writeByte(levers);
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            ByteArrayOutputStream actors = new ByteArrayOutputStream();
            int recordCount = 0;
            int actorCount = 0;
            int markers = 0;
            int triggers = 0;
            int leverGroup = 0;
            for( int y = 0; y < h; y++ ) {
                for( int x = 0; x < w; x++ ) {
                    char c = rows[y].charAt(x);
                    int index = CELL_CHARS.indexOf(c);
                    // The digits 1 to 4 become key types 36 to 39; any other character, such as an
                    // actor or *, leaves floor (0) under it.
                    int cell = index >= 0 ? CELL_TYPES[index] : (c >= '1' && c <= '4' ? 36 + c - '1' : 0);
                    // A wall whose cell below is not # is written as type 5 instead of 3; the
                    // bottom row always stays 3.
                    if( cell == 3 && y + 1 < h && rows[y + 1].charAt(x) != '#' ) {
                        cell = 5;
                    }
                    out.writeByte(cell);
                    if( cell == 40 || cell == 43 ) {
                        // v is written with 3 and k with 2, and every other urn or checkpoint with
                        // 0.
                        out.writeByte(c == 'v' ? 3 : (c == 'k' ? 2 : 0));
                    }  else  if( cell == 44 || cell == 45 ) {
                        // A/a give group byte 1 and B/b give 2.
                        out.writeByte(Character.toUpperCase(c) - 'A' + 1);
                    }
                    // Six-byte records: type 0 for the minotaur's door and type 1 for a key
                    // trigger (on level 1 only), then x, y, two zero bytes and a number counted
                    // from 1 separately for each type.
                    if( c == '*' || cell >= 36 && cell <= 39 && n == 0 ) {
                        records.write(new byte[] {(byte)(c == '*' ? 0 : 1), (byte)x, (byte)y, 0, 0, (byte)(1 + (c == '*' ? markers++ : triggers++))});
                        recordCount++;
                    }
                    int type = ACTOR_CHARS.indexOf(c);
                    if( type >= 0 ) {
                        actorCount++;
                        actors.write(ACTOR_TYPES[type]);
                        // A switch takes two bytes, its own group + 1 in reading order and then 1;
                        // every other actor takes one byte from ACTOR_GROUPS; x and y follow.
                        if( type >= 6 ) {
                            actors.write(1 + leverGroup++);
                            actors.write(1);
                        }  else  {
                            actors.write(ACTOR_GROUPS[type]);
                        }
                        actors.write(x);
                        actors.write(y);
                    }
                }
            }
            out.writeByte(recordCount);
            out.write(records.toByteArray());
            out.writeByte(actorCount);
            out.write(actors.toByteArray());
        }
        // The offset table comes first and is followed by every level's bytes in order.
        table.write(levels.toByteArray());
        Files.write(OUT.resolve("MAPZ"), table.toByteArray());
    }
}
