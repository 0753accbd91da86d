/**
 * 调试开关
 */
public final class DebugFlags {
    /**
     * Plain static switches, all false at class load; a change is seen at once by every reader.
     */
    public static boolean logMemory = false;
    public static boolean logSpriteErrors = false;
    public static boolean logKeys = false;
    public static boolean logConfig = false;

    /**
     * 内存统计
     */
    public static long freeMemory;
    public static long usedMemory;
}
