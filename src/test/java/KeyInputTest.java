/*
 * Checks KeyInput the way key events drive it: press and release change keyState and report it
 * through updateKeys, and tick stands in for one frame. Each test starts from clearKeys because
 * KeyInput keeps its state in static fields shared by all tests.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KeyInputTest {
    private static void press(int keyCode) {
        KeyInput.keyState |= KeyInput.toMask(keyCode);
        KeyInput.updateKeys(KeyInput.keyState);
    }

    private static void release(int keyCode) {
        KeyInput.keyState &= ~KeyInput.toMask(keyCode);
        KeyInput.updateKeys(KeyInput.keyState);
    }

    @Before
    public void clear() {
        KeyInput.clearKeys();
    }

    @Test
    public void everyKeyHasItsBit() {
        // Each code is paired with the mask at the same index, covering every case of toMask,
        // including pairs of codes that share one bit.
        int[] codes = {-1, '2', -2, '8', -3, '4', -4, '6', '1', '3', '7', '9', '*', '#', '0', -7, -6, -5, '5'};
        int[] masks = {1, 1, 2, 2, 4, 4, 8, 8, 16, 32, 64, 128, 256, 512, 1024, 4096, 8192, 16384, 16384};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i], masks[i], KeyInput.toMask(codes[i]));
        }
    }

    @Test
    public void tapBetweenFramesCountsForTheNextFrameOnly() {
        // A tap of -6 finished before any tick still shows on the next tick as 8192, matched by
        // 24576 = 8192|16384; 4096 belongs to -7 and stays off, and one tick later the tap is
        // gone.
        press(-6);
        release(-6);
        KeyInput.tick();
        assertTrue(KeyInput.isPressed(24576));
        assertFalse(KeyInput.isPressed(4096));
        KeyInput.tick();
        assertFalse(KeyInput.anyKeyPressed());
    }

    @Test
    public void heldKeyIsNewOnceAndAnotherKeyStillCounts() {
        // With -4 held, bit 8 is new on the first tick only, checked through mask 10 = 2|8;
        // pressing '9' while -4 stays down makes only 128 new, and keyState keeps both.
        press(-4);
        KeyInput.tick();
        assertTrue(KeyInput.isPressed(10));
        KeyInput.tick();
        assertFalse(KeyInput.isPressed(10));
        press('9');
        KeyInput.tick();
        assertTrue(KeyInput.anyKeyPressed());
        assertFalse(KeyInput.isPressed(10));
        assertEquals(8 | 128, KeyInput.keyState);
        KeyInput.clearKeys();
        assertEquals(0, KeyInput.keyState);
    }
}
