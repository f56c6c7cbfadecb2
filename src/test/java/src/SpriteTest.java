package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Sprite's frame timing and pivots, and the finished-animation rule Game builds on them.
 */
public class SpriteTest {

    @Test
    public void loopingAnimationsWrapAndOthersStayOnTheirLastFrame() throws Exception {
        Sprite hero = new Sprite("HERO", null);
        // walking left: two frames over 400 ms, looping
        assertEquals(0, hero.frameAt(0, 199));
        // The frame is elapsed * frames / duration: 199 * 2 / 400 = 0 and 200 gives 1. Looping
        // wraps, so 650 acts as 250, giving 1.
        assertEquals(1, hero.frameAt(0, 200));
        assertEquals(0, hero.frameAt(0, 400));
        assertEquals(1, hero.frameAt(0, 650));
        // dying: three frames over 900 ms, once
        assertEquals(1, hero.frameAt(4, 300));
        assertEquals(2, hero.frameAt(4, 899));
        // A one-shot animation past its 900 ms stays on its last frame, 2.
        assertEquals(2, hero.frameAt(4, 5000));
        Method finished = Game.class.getDeclaredMethod("isAnimFinished", Sprite.class, int.class, int.class, int.class);
        finished.setAccessible(true);
        // An animation is finished only once the time reaches its duration on its last frame; a
        // looping one never is.
        assertFalse((Boolean)finished.invoke(null, hero, 4, 899, 2));
        assertTrue((Boolean)finished.invoke(null, hero, 4, 900, 2));
        assertFalse((Boolean)finished.invoke(null, hero, 0, 5000, 1));
    }

    @Test
    public void aFrameIsDrawnWithItsPivotOnTheGivenPoint() throws Exception {
        // The emulator must be running before images are created.
        Phone.start();
        Sprite items = new Sprite("ITEM", Image.createImage("/ITEM.png"));
        Image screen = Image.createImage(100, 100);
        screen.getGraphics().setColor(0);
        screen.getGraphics().fillRect(0, 0, 100, 100);
        // the coin icon has its pivot on its right edge, as the HUD needs
        items.draw(screen.getGraphics(), 50, 50, 23);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 45, 55, 1, 1);
        // ITEM frame 23 is 10 by 10 with its pivot at (10, 0), so it covers x 40 to 49 and y 50 to
        // 59. Pixel (45, 55) is inside it, and (55, 55) stays black.
        assertEquals(0xF0D040, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 55, 55, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
    }
}
