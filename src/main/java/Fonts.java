/*
 * Creates the medium and small system fonts once at class load; lineHeight is the medium font's
 * height.
 */
import javax.microedition.lcdui.Font;

/**
 * 字体
 */
public final class Fonts {
    public static final Font mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * 行高
     */
    public static final int lineHeight = mainFont.getHeight();
}
