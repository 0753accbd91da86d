/*
 * Holds one level's state in static fields and runs its play. Each update advances a frame counter
 * and moves patrolling blocks. It then reads KeyInput to walk and jump the hero pixel by pixel
 * against solid tiles, checks spikes, coins, the exit and contact with blocks, and finally points
 * the camera at the hero. prepareLevel places the hero at the start block and, on a retry,
 * restores block data from sceneDataCopy; startLevel then resets the counter and snaps the camera.
 * Hero positions are in 1/256 pixel and tile and block boxes in pixels; draw paints the offscreen
 * map, live blocks and the hero.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 关卡数据和关卡中的游戏逻辑
 */
public final class GameData {
    /**
     * Set by the constructor; follow and the draw methods reach the camera through it, so a
     * GameData must be built before startLevel or update runs.
     */
    public static GameCanvas canvas;

    /**
     * 各tile的方框(以格子左下角为基准)和类型：0 空，1 实心，2 尖刺，3 金币，4 出口
     */
    public static byte[] tileWidths;
    public static byte[] tileHeights;
    /**
     * All three arrays are indexed by the tile number stored in each cell of Resources.tiles.
     */
    public static byte[] tileTypes;

    /**
     * 动画：0 主角，1 tile，2 敌人
     */
    public static Sprite[] animations;

    /**
     * 物件：动画编号(-1 不显示)、数据偏移和标志(1 伤害主角，2 可踩，4 对话触发，8 主角起点)
     */
    public static int blockCount;
    public static short[] blockIds;
    /**
     * blockOffsets[i] points at block i's seven values in sceneData, so field k of block i is
     * sceneData[blockOffsets[i] + k].
     */
    public static short[] blockOffsets;
    public static long[] blockMasks;

    /**
     * 每个物件七个值：x, y, w, h, a, b, 是否有效
     */
    public static short[] sceneData;
    /**
     * prepareLevel(0) copies this back over sceneData, which brings back stomped enemies, used
     * dialog triggers and patrol positions on a retry.
     */
    public static short[] sceneDataCopy;

    /**
     * 统计：0 消灭敌人，1 用时(秒)，2 重试次数，3 金币，4 未用
     */
    public static int[] stats = new int[5];

    public static Actor hero;

    /**
     * -1 游戏中，>= 0 过关
     */
    public static int endState = -1;

    /**
     * 视野左上角，单位像素
     */
    public static int viewX;
    public static int viewY;

    /**
     * Set when the tile map changes or a level starts; MapView.update hands it to
     * Resources.setView and clears it, so the offscreen image is repainted even when the view did
     * not move.
     */
    public static boolean fullRedraw;

    /**
     * 主角的竖直速度(像素/帧)、是否着地、朝向和是否死亡
     */
    private static int speedY;
    /**
     * True only after a downward move was stopped by a solid tile; a jump is allowed only then.
     */
    private static boolean onGround;
    private static boolean facingLeft;
    private static boolean heroDead;

    /**
     * 关卡开始后的帧数，敌人据此巡逻
     */
    private static int ticks;

    public GameData(GameCanvas canvas) {
        GameData.canvas = canvas;
    }

    /**
     * 读取各物件的动画编号和标志
     */
    public static final void readSceneData(DataInputStream dis) throws IOException {
        // Reads one short animation id and then one long flag mask per block, so blockIds and
        // blockMasks must already hold blockCount entries.
        for (int i = 0; i < blockCount; i++) {
            blockIds[i] = dis.readShort();
            blockMasks[i] = dis.readLong();
        }
        // Sized like sceneData, which must be loaded first; it must hold the level's starting data
        // before any retry copies it back.
        sceneDataCopy = new short[sceneData.length];
    }

    /**
     * Dropping the hero makes the next prepareLevel build a new one; the overlay, text range and
     * message are cleared too, and all=true also zeroes stats.
     */
    public static final void clearLevel(boolean all) {
        hero = null;
        heroDead = false;
        endState = -1;
        GameCanvas.showOverlay = false;
        GameCanvas.textIndex = -1;
        GameCanvas.textEnd = -1;
        GameCanvas.messageText = null;
        GameCanvas.messageTimer = 0;
        if (all) {
            clearStats();
        }
    }

    private static void clearStats() {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
    }

    /**
     * 1 新关卡，0 重试：把主角放到起点
     */
    public static final void prepareLevel(int mode) {
        // Mode 1 zeroes stats and restarts the clock; any other mode keeps both and restores block
        // data instead.
        if (mode == 1) {
            clearStats();
            GameCanvas.playTime = System.currentTimeMillis();
        } else {
            System.arraycopy(sceneDataCopy, 0, sceneData, 0, sceneData.length);
        }
        // The hero is kept across retries; attributes hold half sizes, so a new hero is 10 pixels
        // wide and 16 tall.
        if (hero == null) {
            hero = new Actor();
            hero.attributes[1] = 8;
            hero.attributes[8] = 5;
        }
        // Every block with flag 8 sets the start, so with several the last one wins; with none the
        // hero keeps its previous position, or 0,0 when new.
        for (int i = 0; i < blockCount; i++) {
            if ((blockMasks[i] & 8) != 0) {
                // Shifting left by 8 turns pixel coordinates into the hero's 1/256 pixel units.
                hero.posX = sceneData[blockOffsets[i]] << 8;
                hero.posY = sceneData[blockOffsets[i] + 1] << 8;
            }
        }
        hero.act(0);
        speedY = 0;
        onGround = false;
        facingLeft = false;
        heroDead = false;
    }

    public static final void startLevel() {
        endState = -1;
        ticks = 0;
        // follow(true) only sets the camera step to 0, so the first update afterwards jumps the
        // view onto the hero instead of scrolling.
        follow(true);
        // The overlay starts at barPos 8 with barDir 1; postUpdate hides it once barDir is 0.
        GameCanvas.showOverlay = true;
        GameCanvas.barPos = 8;
        GameCanvas.barDir = 1;
        fullRedraw = true;
    }

    /**
     * 摄像机对准主角中心
     */
    private static void follow(boolean jump) {
        MapView view = canvas.mapView;
        // Aims at the hero's centre: left edge plus half width and top edge plus half height, both
        // shifted into 1/256 pixel.
        view.posX = hero.posX + (hero.attributes[8] << 8);
        view.posY = hero.posY + (hero.attributes[1] << 8);
        if (jump) {
            view.reset(0);
        } else {
            view.update();
        }
    }

    public static final void update() {
        // Before the first prepareLevel and after death nothing moves, not even patrols or the
        // frame counter.
        if (hero == null || heroDead) {
            return;
        }
        ticks++;
        // Patrols move before the hero so this frame's contact checks use their new positions.
        moveWalkers();
        if (endState < 0) {
            int dx = 0;
            // Left is checked first, so holding left and right together walks left; walking speed
            // is 3 pixels per frame.
            if ((KeyInput.keyState & 4) != 0) {
                dx = -3;
                facingLeft = true;
            } else if ((KeyInput.keyState & 8) != 0) {
                dx = 3;
                facingLeft = false;
            }
            // Needs a new press of bit 1 or bit 16384 this frame, so holding the key down does not
            // jump again on landing.
            if (onGround && KeyInput.isPressed(1 | 16384)) {
                speedY = -10;
            }
            // Horizontal and vertical moves are done separately, so a wall stops sideways motion
            // without stopping a fall, and a floor stops a fall without stopping walking.
            moveHero(dx, 0);
            // Bottom edge before this frame's fall, used by checkBlocks to tell a stomp from a
            // side hit.
            int oldBottom = heroBottom();
            // A jump sets -10 and this adds 1 before the move, so the hero rises 9, 8, down to 1
            // pixel over nine frames, 45 pixels in all, then falls at most 8 pixels per frame.
            if (speedY < 8) {
                speedY++;
            }
            onGround = false;
            if (moveHero(0, speedY)) {
                // Hitting a ceiling while rising also zeroes the speed, but only a blocked
                // downward move counts as landing.
                onGround = speedY > 0;
                speedY = 0;
            }
            // Action 2 in the air, 1 while walking on ground, 0 when standing.
            hero.act(!onGround ? 2 : dx != 0 ? 1 : 0);
            // Spikes, falling, coins and the exit are handled before blocks; on death it returns
            // before follow, so the camera stays where it was.
            if (!checkTiles() || !checkBlocks(oldBottom)) {
                return;
            }
        }
        follow(false);
    }

    private static int heroLeft() {
        return hero.posX >> 8;
    }

    private static int heroTop() {
        return hero.posY >> 8;
    }

    private static int heroRight() {
        // Width is twice attributes[8], 10 pixels for 5; right and bottom are exclusive edges, as
        // findTile expects.
        return heroLeft() + hero.attributes[8] * 2;
    }

    private static int heroBottom() {
        return heroTop() + hero.attributes[1] * 2;
    }

    /**
     * 逐像素移动主角，碰到实心tile时停下并返回true
     */
    private static boolean moveHero(int dx, int dy) {
        // Moves one pixel at a time so the hero stops right beside a tile instead of skipping thin
        // ones. update always passes one of dx and dy as zero, so |dx+dy| is the pixel count: dx=3
        // gives three steps of 256. A step into a solid tile is undone before returning true.
        int stepX = dx > 0 ? 256 : dx < 0 ? -256 : 0;
        int stepY = dy > 0 ? 256 : dy < 0 ? -256 : 0;
        for (int n = Math.abs(dx + dy); n > 0; n--) {
            hero.posX += stepX;
            hero.posY += stepY;
            if (heroTouches(1) >= 0) {
                hero.posX -= stepX;
                hero.posY -= stepY;
                return true;
            }
        }
        return false;
    }

    private static int heroTouches(int kind) {
        return findTile(heroLeft(), heroTop(), heroRight(), heroBottom(), kind);
    }

    /**
     * 返回与像素方框(x0,y0)-(x1,y1)相交的某类tile的格子索引，没有时返回-1
     */
    public static final int findTile(int x0, int y0, int x1, int y1, int kind) {
        int size = Resources.tileSize;
        // Cells from x0/size to (x1-1)/size cover the box with x1 and y1 exclusive: a box from x
        // 13 to 23 checks only column 1, while 13 to 25 also checks column 2.
        for (int cy = y0 / size; cy <= (y1 - 1) / size; cy++) {
            for (int cx = x0 / size; cx <= (x1 - 1) / size; cx++) {
                // Cells off the map are skipped, so a box partly or wholly outside the map finds
                // nothing there.
                if (cx < 0 || cy < 0 || cx >= Resources.mapWidth || cy >= Resources.mapHeight) {
                    continue;
                }
                int cell = cy * Resources.mapWidth + cx;
                int tile = Resources.tiles[cell];
                // Tile boxes rise from their cell's bottom: with size 12, a tile of height 6 in
                // row 2 covers y 30 to 36, and a box whose bottom is 30 does not touch it.
                int bottom = (cy + 1) * size;
                if (tileTypes[tile] == kind && x0 < cx * size + tileWidths[tile] && x1 > cx * size
                        && y0 < bottom && y1 > bottom - tileHeights[tile]) {
                    // The first match is returned, scanning rows top to bottom and each row left
                    // to right.
                    return cell;
                }
            }
        }
        return -1;
    }

    /**
     * 尖刺、掉出地图、金币和出口，主角死亡时返回false
     */
    private static boolean checkTiles() {
        // The fall check is needed because findTile finds no tiles below the map; death is
        // reported through setState(13).
        if (heroTouches(2) >= 0 || heroTop() > Resources.mapHeight * Resources.tileSize) {
            die();
            return false;
        }
        int cell = heroTouches(3);
        if (cell >= 0) {
            // Clearing the cell makes the coin count once and forces the offscreen image to be
            // repainted without it; at most one coin is taken per frame.
            Resources.tiles[cell] = 0;
            fullRedraw = true;
            stats[3]++;
            GameCanvas.showMessage(24);
        }
        if (heroTouches(4) >= 0) {
            // endState 0 stops input and hero movement in update, so this branch runs once; the
            // overlay then closes from barPos 0 with barDir -1.
            endState = 0;
            GameCanvas.showOverlay = true;
            GameCanvas.barPos = 0;
            GameCanvas.barDir = -1;
        }
        return true;
    }

    /**
     * 主角和物件的接触，主角死亡时返回false
     */
    private static boolean checkBlocks(int oldBottom) {
        for (int i = 0; i < blockCount; i++) {
            int o = blockOffsets[i];
            long flags = blockMasks[i];
            // Skips removed blocks, whose field 6 is zero, and blocks whose x, y, w, h box does
            // not overlap the hero's, edges exclusive.
            if (sceneData[o + 6] == 0 || heroLeft() >= sceneData[o] + sceneData[o + 2] || heroRight() <= sceneData[o]
                    || heroTop() >= sceneData[o + 1] + sceneData[o + 3] || heroBottom() <= sceneData[o + 1]) {
                continue;
            }
            // A stomp needs flag 2, a falling hero and the hero's bottom at or above the block's
            // top before this frame's fall. It is tested before flag 1, so an enemy with both
            // flags is stomped from above but kills from the side.
            if ((flags & 2) != 0 && speedY > 0 && oldBottom <= sceneData[o + 1]) {
                // 踩扁敌人
                sceneData[o + 6] = 0;
                stats[0]++;
                GameCanvas.showMessage(26);
                GameCanvas.shakeActive = true;
                GameCanvas.shakeTicks = 4;
                GameCanvas.shakeOffset = 2;
                // The bounce rises 5, 4, 3, 2 and 1 pixels over the next frames, 15 pixels in all,
                // since update adds 1 before each move.
                speedY = -6;
            } else if ((flags & 1) != 0) {
                die();
                return false;
            } else if ((flags & 4) != 0) {
                // The trigger is removed so it fires once; its a and b fields give the text range
                // shown in state 14.
                sceneData[o + 6] = 0;
                GameCanvas.textIndex = sceneData[o + 4];
                GameCanvas.textEnd = sceneData[o + 5];
                GameCanvas.pageNum = 1;
                GameCanvas.needRedraw = true;
                GameCanvas.setState(14);
            }
        }
        return true;
    }

    private static void die() {
        // From here update, draw and checkTiles ignore the hero until prepareLevel clears the
        // flag.
        heroDead = true;
        GameCanvas.setState(13);
    }

    /**
     * 敌人在a和b之间来回走
     */
    private static void moveWalkers() {
        for (int i = 0; i < blockCount; i++) {
            int o = blockOffsets[i];
            // span is b - a. Blocks with flag 4 are left alone because their a and b hold a text
            // range, and a span of 0 or less keeps a block still.
            int span = sceneData[o + 5] - sceneData[o + 4];
            if ((blockMasks[i] & 4) == 0 && span > 0) {
                // x follows a triangle wave between a and b with a period of 2*span frames: a=100,
                // b=110 gives span 10, and at frame 13 t is 13 and x is 100+20-13 = 107. y is
                // never changed here.
                int t = ticks % (2 * span);
                sceneData[o] = (short) (sceneData[o + 4] + (t < span ? t : 2 * span - t));
            }
        }
    }

    public static final void postUpdate(boolean levelComplete) {
        // The overlay stays up while the bar is still moving and is hidden once barDir is 0.
        if (GameCanvas.showOverlay && GameCanvas.barDir == 0) {
            GameCanvas.showOverlay = false;
        }
        // A dead hero moves state 6 on to 12.
        if (heroDead && GameCanvas.screenState == 6) {
            GameCanvas.setState(12);
        }
        // 遮幕合上后过关
        if (levelComplete && GameCanvas.barDir == -1 && GameCanvas.barPos >= 8) {
            // Set only after the exit started closing the bar, with barDir -1, and barPos reached
            // 8.
            GameCanvas.pendingSave = true;
        }
    }

    public final void draw(Graphics g) {
        canvas.mapView.draw(g);
        for (int i = 0; i < blockCount; i++) {
            int o = blockOffsets[i];
            // Blocks with id -1 or already removed are not drawn; the rest use frame 0 of action 0
            // at their pixel position minus the view corner.
            if (blockIds[i] >= 0 && sceneData[o + 6] != 0) {
                animations[blockIds[i]].draw(g, 0, 0, sceneData[o] - viewX, sceneData[o + 1] - viewY, false);
            }
        }
        if (hero != null && !heroDead) {
            // Drawn at the hero's horizontal centre, left edge plus half width; Sprite.draw then
            // adds the frame offset, mirrored when facing left.
            animations[0].draw(g, hero.action, 0, heroLeft() + hero.attributes[8] - viewX, heroTop() - viewY, facingLeft);
        }
    }

    public final void drawBackground(Graphics g) {
        g.setColor(0x78C8F0);
        // Fills the same 176x220 area as the offscreen view image that Resources redraws.
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * 金币数和用时
     */
    public final void drawForeground(Graphics g) {
        Sprite ui = GameCanvas.sprites[1];
        // Frame 0 of action 1 of the UI sprite at 4,4, with the coin count drawn after it at x 18.
        ui.draw(g, 1, 0, 4, 4, false);
        canvas.drawDigits(String.valueOf(stats[3]), ui, 18, 4);
        int seconds = (int) ((System.currentTimeMillis() - GameCanvas.playTime) / 1000);
        // Minutes and two-digit seconds since playTime: 75 seconds gives 1:15, and 65 gives 1:05
        // because seconds under 10 get a leading zero.
        canvas.drawDigits(seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, ui, 120, 4);
    }
}
