/*
 * Loads a level's tile map from a resource and keeps a copy of it, then renders the tiles seen
 * through a 176x220 window into one offscreen image. setView clamps that window to the map, stores
 * its corner in GameData.viewX and viewY, and repaints the image only when the window moved or a
 * full redraw was asked for. Cells are stored row by row, so cell (cx, cy) is tiles[cy * mapWidth
 * + cx].
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 关卡地图和可见区域的离屏图
 */
public final class Resources {
    /**
     * tile边长，单位像素
     */
    public static final int tileSize = 12;

    /**
     * 地图：每格一个tile编号
     */
    public static byte[] tiles;

    /**
     * 加载时的地图副本，重试时恢复
     */
    public static byte[] savedTiles;

    /**
     * 地图宽高，单位格
     */
    public static int mapWidth;
    public static int mapHeight;

    /**
     * 可见区域的离屏图
     */
    public static Image viewImage;
    private static Graphics viewGraphics;

    public static final void loadLevel(int n) {
        try {
            // The map file holds a short width, a short height, then one tile byte per cell; on
            // any error the trace is printed and the fields keep what was set so far.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/map" + n + ".bin"));
            mapWidth = in.readShort();
            mapHeight = in.readShort();
            tiles = new byte[mapWidth * mapHeight];
            in.readFully(tiles);
            in.close();
            savedTiles = new byte[tiles.length];
            System.arraycopy(tiles, 0, savedTiles, 0, tiles.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置视野左上角，视野移动或要求全部重绘时重画离屏图
     */
    public static final void setView(int x, int y, boolean fullRedraw) {
        // The image and its Graphics are made on the first call and reused; with no map loaded
        // nothing is drawn.
        if (viewImage == null) {
            viewImage = Image.createImage(176, 220);
            viewGraphics = viewImage.getGraphics();
        }
        if (tiles == null) {
            return;
        }
        // A map narrower than the screen gives a negative limit, and clamp then returns 0: a map
        // 10 cells wide gives 120 - 176 = -56, so x becomes 0.
        x = clamp(x, mapWidth * tileSize - 176);
        y = clamp(y, mapHeight * tileSize - 220);
        // With the view unchanged and no full redraw, the previous image is kept as it is.
        if (!fullRedraw && x == GameData.viewX && y == GameData.viewY) {
            return;
        }
        GameData.viewX = x;
        GameData.viewY = y;
        GameCanvas.data.drawBackground(viewGraphics);
        // 219 and 175 are the last pixel row and column of the window, so with x = 30 the columns
        // run from 2 to 205/12 = 17; empty tile 0 is skipped to leave the background.
        for (int cy = y / tileSize; cy <= (y + 219) / tileSize && cy < mapHeight; cy++) {
            for (int cx = x / tileSize; cx <= (x + 175) / tileSize && cx < mapWidth; cx++) {
                int tile = tiles[cy * mapWidth + cx];
                if (tile != 0) {
                    GameData.animations[1].draw(viewGraphics, 0, tile, cx * tileSize - x, cy * tileSize - y, false);
                }
            }
        }
    }

    /**
     * Limits value to the range 0 to max, with 0 taking priority when max is negative.
     */
    private static int clamp(int value, int max) {
        if (value > max) {
            value = max;
        }
        return value < 0 ? 0 : value;
    }
}
