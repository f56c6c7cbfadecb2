package src;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sheet: frames cut from one Image, each with a pivot, and animations over those frames. The
 * table comes from the resource /NAME.spr, so a recoloured image can share its source's table.
 */
public final class Sprite {

    public int[] widths;
    public int[] heights;
    /**
     * The pivot's y in each frame, so a caller can find a frame's top from its pivot.
     */
    public int[] offsets;
    public boolean[] loops;
    /**
     * Whole length of each animation in ms.
     */
    public int[] durations;
    public int[] frameCounts;

    private final Image image;
    private int[] frameX;
    private int[] frameY;
    private int[] pivotX;
    private byte[][] animFrames;

    /**
     * Table layout: u8 frame count; per frame u16 x, u16 y, u8 width, u8 height, s8 pivot x, s8
     * pivot y; u8 animation count; per animation u8 loop, u16 duration, u8 frame count and that
     * many u8 frame indexes.
     */
    public Sprite(String name, Image image) throws Exception {
        this.image = image;
        // The table is read from the resource named after the sheet, not from the image.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".spr"));
        int count = in.readUnsignedByte();
        widths = new int[count];
        heights = new int[count];
        offsets = new int[count];
        frameX = new int[count];
        frameY = new int[count];
        pivotX = new int[count];
        for( int i = 0; i < count; i++ ) {
            frameX[i] = in.readUnsignedShort();
            frameY[i] = in.readUnsignedShort();
            widths[i] = in.readUnsignedByte();
            heights[i] = in.readUnsignedByte();
            // Pivots are signed bytes, -128 to 127, so a pivot may lie outside its frame.
            pivotX[i] = in.readByte();
            offsets[i] = in.readByte();
        }
        count = in.readUnsignedByte();
        loops = new boolean[count];
        durations = new int[count];
        frameCounts = new int[count];
        animFrames = new byte[count][];
        for( int i = 0; i < count; i++ ) {
            loops[i] = in.readUnsignedByte() != 0;
            durations[i] = in.readUnsignedShort();
            frameCounts[i] = in.readUnsignedByte();
            animFrames[i] = new byte[frameCounts[i]];
            // One byte per frame index.
            in.readFully(animFrames[i]);
        }
        in.close();
    }

    /**
     * The frame's top-left goes to (x - pivot x, y - pivot y). Transform 0 draws it as it is.
     */
    public void draw(Graphics g, int x, int y, int f) {
        // A frame with pivot (4, 10) drawn at (50, 60) has its top-left at (46, 50).
        g.drawRegion(image, frameX[f], frameY[f], widths[f], heights[f], 0, x - pivotX[f], y - offsets[f], Graphics.TOP | Graphics.LEFT);
    }

    public void drawAnim(Graphics g, int x, int y, int anim, int i) {
        draw(g, x, y, animFrames[anim][i]);
    }

    /**
     * Frame index within the animation at that time: frames share the duration evenly, a looping
     * animation wraps and any other stays on its last frame.
     */
    public int frameAt(int anim, int time) {
        int count = frameCounts[anim];
        int duration = durations[anim];
        if( loops[anim] ) {
            // A looping animation wraps: with 4 frames over 400 ms, time 950 becomes 150.
            time %= duration;
        }  else  if( time >= duration ) {
            return count - 1;
        }
        // Frames share the time evenly: 150 * 4 / 400 gives frame 1.
        return time * count / duration;
    }
}
