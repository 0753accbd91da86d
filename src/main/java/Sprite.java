/*
 * Holds one image and, for each action, frames that each cut a rectangle out of it. load reads a
 * PNG length and its bytes, an action count, then for each action a frame count and six shorts per
 * frame. draw picks one frame of one action and places its rectangle at the given point plus the
 * frame's offset, mirrored when flipped.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵：一张图片和按动作分组的帧
 */
public final class Sprite {
    /**
     * 缓存索引，加载界面重置为-1
     */
    public static int cacheIndex = -1;

    public Image image;

    /**
     * 每个动作的帧数据：每帧六个值 x, y, w, h, dx, dy
     */
    public short[][] frames;

    public final void load(DataInputStream in) throws IOException {
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        image = Image.createImage(png, 0, png.length);
        // Action and frame counts are read as signed bytes, so each must be between 0 and 127.
        frames = new short[in.readByte()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new short[in.readByte() * 6];
            for (int j = 0; j < frames[i].length; j++) {
                frames[i][j] = in.readShort();
            }
        }
    }

    public final void draw(Graphics g, int action, int frame, int x, int y, boolean flip) {
        short[] f = frames[action];
        int i = frame * 6;
        int w = f[i + 2];
        // A flip mirrors the offset around x: x 50, offset 3 and width 10 give 53 unflipped and 37
        // flipped, so the image spans 37 to 47 instead of 53 to 63.
        int destX = flip ? x - f[i + 4] - w : x + f[i + 4];
        GameCanvas.drawRotated(g, image, f[i], f[i + 1], w, f[i + 3], destX, y + f[i + 5], 20, flip ? 4 : 0);
    }
}
