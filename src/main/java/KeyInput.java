/**
 * 按键输入：每个键码对应一个位
 */
public final class KeyInput {
    /**
     * 当前按住的键
     */
    public static int keyState;

    /**
     * 上一帧以来新按下的键
     */
    private static int newKeys;

    /**
     * 本帧新按下的键
     */
    private static int pressedKeys;

    /**
     * 上次记录的按键状态
     */
    private static int lastState;

    /**
     * 键码转换为按键位
     */
    public static final int toMask(int keyCode) {
        // Negative codes and digit keys share bits, so -3 and '4' both give 4; any code not listed
        // gives 0, which adds no bit.
        switch (keyCode) {
            case -1:
            case '2':
                return 1;
            case -2:
            case '8':
                return 2;
            case -3:
            case '4':
                return 4;
            case -4:
            case '6':
                return 8;
            case '1':
                return 16;
            case '3':
                return 32;
            case '7':
                return 64;
            case '9':
                return 128;
            case '*':
                return 256;
            case '#':
                return 512;
            case '0':
                return 1024;
            case -7:
                return 4096;
            case -6:
                return 8192;
            case -5:
            case '5':
                return 16384;
            default:
                return 0;
        }
    }

    /**
     * 按下或松开时调用，记录两帧之间新按下的键
     */
    public static final void updateKeys(int state) {
        // Only bits that were off at the previous call are added, and nothing here clears newKeys,
        // so a key pressed and released before the next tick still counts once.
        newKeys |= state & ~lastState;
        lastState = state;
    }

    /**
     * 每帧调用一次
     */
    public static final void tick() {
        // Hands the presses gathered since the last tick to pressedKeys and starts gathering
        // afresh, so each press is seen for exactly one frame.
        pressedKeys = newKeys;
        newKeys = 0;
    }

    /**
     * True when any bit of mask was newly pressed this frame, so a mask such as 1|16384 accepts
     * either key.
     */
    public static final boolean isPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    public static final boolean anyKeyPressed() {
        return pressedKeys != 0;
    }

    /**
     * Clears lastState too, so a key still held down counts as new when its state is next
     * reported.
     */
    public static final void clearKeys() {
        keyState = 0;
        lastState = 0;
        newKeys = 0;
        pressedKeys = 0;
    }
}
