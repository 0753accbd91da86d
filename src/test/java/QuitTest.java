/*
 * Checks quitting: from the start, UP then FIRE asks to quit (state -1), RIGHT_SOFT goes back to
 * state 3, and confirming from there ends with state -2, no GameCanvas.run on any thread and a
 * different current MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

public class QuitTest {
    /**
     * Searches every live thread's stack for a GameCanvas.run frame, so the loop is found
     * whichever thread runs it.
     */
    private static boolean loopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                if (element.getClassName().equals("GameCanvas") && element.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void quitAsksThenEndsTheGameAndItsLoop() throws Exception {
        Phone.start();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(-1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitState(-1);
        Phone.press(Phone.FIRE);
        Phone.frames(5);
        assertEquals(-2, Phone.state());
        assertFalse(loopRunning());
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
