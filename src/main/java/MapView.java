/*
 * Turns a followed point in 1/256 pixel into a view corner 88 pixels left of it and 110 pixels
 * above it, half of a 176x220 screen. Each update moves the view toward that corner by at most
 * step pixels per axis, or straight onto it when step is 0, then hands it to Resources.setView;
 * draw copies the resulting offscreen image to the screen at 0,0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 摄像机：跟随一个点，把视野交给Resources
 */
public final class MapView {
    /**
     * 跟随的点，单位1/256像素
     */
    public int posX;
    public int posY;

    /**
     * 每次更新最多滚动的像素
     */
    private int speed;

    /**
     * 下一次更新最多滚动的像素，0表示直接跳到目标
     */
    private int step;

    public final void init(int speed) {
        this.speed = speed;
        step = speed;
    }

    public final void reset(int step) {
        this.step = step;
    }

    public final void update() {
        int x = (posX >> 8) - 88;
        int y = (posY >> 8) - 110;
        if (step > 0) {
            x = follow(GameData.viewX, x);
            y = follow(GameData.viewY, y);
        }
        // step goes back to speed after every update, so reset(0) causes one jump only.
        step = speed;
        Resources.setView(x, y, GameData.fullRedraw);
        GameData.fullRedraw = false;
    }

    private int follow(int from, int to) {
        int d = to - from;
        if (d > step) {
            d = step;
        } else if (d < -step) {
            d = -step;
        }
        return from + d;
    }

    public final void draw(Graphics g) {
        g.drawImage(Resources.viewImage, 0, 0, 20);
    }
}
