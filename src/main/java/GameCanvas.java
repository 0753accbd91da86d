import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏画布类
 * 负责游戏的主循环、画面绘制、状态管理和用户交互
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * 调试模式标志
     */
    public static boolean cheatMode = false;

    /**
     * 全屏标志
     */
    public static boolean fullScreen = true;

    /**
     * 关卡选择界面显示全部关卡的开关
     */
    public boolean showAllLevels = false;
    public static boolean paused = false;

    /**
     * 游戏数据对象
     */
    public static GameData data;

    /**
     * 图形绘制对象
     */
    public static Graphics screenGraphics;

    /**
     * 屏幕状态量
     */
    public static int screenState = -3;

    /**
     * 前一个屏幕状态量
     */
    public static int prevState;

    /**
     * 状态计数,用于某些状态的时间计算和画面渲染
     */
    public static int frame = 0;

    /**
     * 退出标志
     */
    public static boolean exitRequested;

    /**
     * 隐藏按键序列，依次按下后切换关卡全开
     */
    public final int[] hiddenKeySequence = new int[]{256, 512, 256, 512};

    /**
     * 说明界面的当前页
     */
    public static int instructionPage;

    /**
     * 遮幕显示标志
     */
    public static boolean showOverlay;

    /**
     * 精灵表数组: 0 封面，1 UI，2 结算界面，3 字体
     */
    public static Sprite[] sprites = new Sprite[4];

    /**
     * 游戏内菜单项的字符串索引
     */
    public static final int[] menuItems = new int[]{4, 14, 6, 5, 7};

    /**
     * 图片资源数组
     */
    public static Image[] images = new Image[4];

    public MapView mapView;

    /**
     * 当前提示或对话文本
     */
    public static String messageText;

    /**
     * 游戏计时基准
     */
    public static long playTime;

    /**
     * 暂停开始时间戳
     */
    public static long stateStartTime;

    /**
     * 选项开关
     */
    public static boolean flagOn;

    /**
     * 过关待处理标志
     */
    public static boolean pendingSave = false;

    /**
     * 菜单光标位置
     */
    public static int cursor;

    /**
     * 连续索引数组
     */
    public static final int[] rangeIds = new int[]{0, 1, 2, 3, 4, 5, 6};

    /**
     * 菜单项索引数组
     */
    public static final int[] selectableIds = new int[]{0, 2, 3, 4, 5, 6};

    /**
     * 选项菜单项的字符串索引
     */
    public static final int[] optionMenu = new int[]{40};

    /**
     * 上一关卡索引
     */
    public static int lastLevel = -1;
    /**
     * 当前游戏地图索引
     */
    public static int currentLevel = 0;

    /**
     * 关卡加载进度百分比
     */
    public static int loadProgress;
    /**
     * 关卡数量
     */
    public static int levelCount;
    /**
     * 开放关卡数量
     */
    public static int unlockedLevels = 1;
    /**
     * 各关卡在scenes.bin中的偏移
     */
    public static int[] levelOffsets;
    /**
     * 关卡存档
     */
    public static int savedLevel = 0;
    /**
     * 动画数量
     */
    public static int animCount;
    /**
     * tile数量
     */
    public static int tileCount;
    /**
     * 当前关卡的文本段索引
     */
    public static int dialogSection;
    /**
     * 各关卡所需动画的位掩码
     */
    public static long[] animMasks;

    /**
     * 字符串数组，从资源文件加载
     */
    public static String[] strings;

    /**
     * 当前关卡的对话文本数组，从资源文件加载
     */
    public static String[] dialogLines;

    /**
     * 帧开始时间戳,用于帧率控制
     */
    public static long frameStart;
    /**
     * 本帧耗时
     */
    public static long frameTime;
    /**
     * 按键记录
     */
    public static int lastKey;

    /**
     * 隐藏按键序列的进度
     */
    public static int hiddenKeyProgress;

    /**
     * 画面震动标志
     */
    public static boolean shakeActive = false;

    /**
     * 画面震动计时
     */
    public static int shakeTicks = 0;

    /**
     * 画面震动偏移量
     */
    public static int shakeOffset = 0;

    /**
     * 文本绘制位置
     */
    public static int scrollPos;

    /**
     * 遮幕动画步进量
     */
    public static int barPos;
    /**
     * 遮幕动画方向
     */
    public static int barDir;

    /**
     * 对话框需要重绘标志
     */
    public static boolean needRedraw = true;

    /**
     * 文本索引，指向当前显示的对话文本
     */
    public static int textIndex = 0;

    /**
     * 文本结束索引，指向对话文本的最后一段
     */
    public static int textEnd = 2;

    /**
     * 页码，用于长文本分页显示
     */
    public static int pageNum = 1;

    /**
     * 当前对话行前缀的数值
     */
    public static int lineValue = -1;

    /**
     * 文字阴影颜色
     */
    public static int shadowColor = 0;

    /**
     * 标题颜色
     */
    public static int titleColor = 15979870;

    /**
     * 文本颜色
     */
    public static int textColor = 8713868;

    /**
     * 选择颜色，用于高亮显示
     */
    public static int selectColor = 16711680;

    /**
     * 背景颜色
     */
    public static int bgColor = 3019574;

    /**
     * 高分记录名字数组，显示在排行榜中
     */
    public static String[] scoreNames = new String[5];

    // 高分记录默认名字
    static {
        for (int i = 0; i < scoreNames.length; i++) {
            scoreNames[i] = "MIG";
        }
    }

    /**
     * 成绩
     */
    public static int[] scores = new int[5];

    /**
     * 新高分索引，-1表示没有新纪录
     */
    public static int newScoreIndex;

    /**
     * 名称编辑缓冲区，用于输入高分名字
     */
    public static StringBuffer nameBuffer = new StringBuffer("MIG");

    /**
     * 名称编辑光标位置
     */
    public static int nameCursor = 0;

    /**
     * 光标闪烁计数
     */
    public static int blinkCounter;

    /**
     * 数字字符偏移量
     */
    public static final int digitOffset = "0123456789".indexOf('0');

    /**
     * 字母字符偏移量
     */
    public static final int letterOffset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('A');

    /**
     * 数字键盘字符映射表
     */
    private static final String[] keypadLetters = new String[]{
            " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "*", "#"
    };

    /**
     * 按键计数数组，用于多次按键切换字符
     */
    private static int[] keyPressCounts = new int[keypadLetters.length];

    /**
     * 上次按键分组，用于多次按键切换字符
     */
    private static int lastKeyGroup = -1;

    //初始化按键计数
    static {
        for (int i = 0; i < keyPressCounts.length; i++) {
            keyPressCounts[i] = -1;
        }
    }

    /**
     * 数字图块索引
     */
    public static int[] digits = new int[]{
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9
    };

    /**
     * 游戏分数
     */
    public static int score;

    /**
     * 上次游戏分数，用于计算加分部分
     */
    public static int prevScore;

    /**
     * 保存高分记录的存储对象
     */
    public static RecordStore scoreStore;

    /**
     * 是否存在高分记录标志
     */
    public static boolean scoreStoreHasRecord;

    /**
     * 游戏失去焦点时的回调，用于处理被其他界面覆盖的场景
     */
    public final void hideNotify() {
        if (screenState != 7) {
            stateStartTime = System.currentTimeMillis();
        }
        System.gc();
    }

    /**
     * 用于处理被其他界面覆盖后又回到游戏界面的场景
     */
    public final void showNotify() {
        needRedraw = true;
        if (screenState != 7) {
            playTime += (System.currentTimeMillis() - stateStartTime);
        }
        if (screenState == 6) {
            setState(7);
        }
        if (screenState == 14) {
            needRedraw = true;
            setState(14);
        }
        KeyInput.clearKeys();
        System.gc();
    }

    /**
     * 游戏对象构造函数
     */
    public GameCanvas(CMIDlet midlet) {
        if (data == null) {
            data = new GameData(this);
        }
        mapView = new MapView();
        setState(-3);
    }

    /**
     * 启动主循环
     */
    public final void start() {
        Resources.setView(0, 0, true);
        if (fullScreen) {
            setFullScreenMode(true);
        }
        new Thread(this).start();
    }

    /**
     * 切换界面状态
     */
    public static final void setState(int screenState) {
        // 状态12时不进入游戏内菜单
        if (GameCanvas.screenState == 12 && screenState == 7) {
            return;
        }
        if (GameCanvas.screenState == 7) {
            playTime += (System.currentTimeMillis() - stateStartTime);
        }
        if (screenState == 7) {
            stateStartTime = System.currentTimeMillis();
        }
        if (screenState == 15) {
            saveProgress();
        }
        // 离开加载界面时保存进度
        if (GameCanvas.screenState == 5) {
            savedLevel = currentLevel;
            saveProgress();
        }
        prevState = GameCanvas.screenState;
        GameCanvas.screenState = screenState;
        switch (screenState) {
            case -3:
                loadStrings(1);
                images[0] = loadImage("logo");
                break;
            case 3: // 标题界面
                if (sprites[0] == null) {
                    loadSprites("/176200Cover.bin", 0);
                }
                loadScores();
                clearImage(0);
                images[0] = loadImage("cover");
                unloadSprites(3);
                break;
            case 5: // 游戏加载界面
                unloadSprites(0);
                clearImage(0);
                System.gc();
                break;
            case 6: // 游戏中
                if (sprites[1] == null) {
                    loadSprites("/ui.bin", 1);
                }
                break;
            case 14: // 消息界面
                scrollPos = 0;
                break;
            case 15: // 关卡结算界面
                if (sprites[2] == null) {
                    loadSprites("/loading.bin", 2);
                }
                break;
            case 18: // 高分榜输入
                if (sprites[3] == null) {
                    loadSprites("/font.bin", 3);
                }
                break;
            case 19: // 高分榜查看
                if (sprites[3] == null) {
                    loadSprites("/font.bin", 3);
                }
                break;
            default:
                break;
        }
        cursor = 0;
        frame = 0;
    }

    /**
     * 软键处理
     */
    public final void handleSoftKey(boolean levelComplete) {
        if (KeyInput.isPressed(4096) && !levelComplete) {
            setState(7);
            return;
        }
    }

    /**
     * 处理过关
     */
    public final void saveIfPending() {
        if (pendingSave) {
            GameData.clearLevel(false);
            pendingSave = false;
            advanceLevel();
        }
    }

    /**
     * 处理菜单光标移动，按上时返回true
     */
    public final boolean moveCursor(int maxItems) {
        if (KeyInput.isPressed(5)) {
            if (screenState == 3 && unlockedLevels <= 1 && cursor == 2) {
                cursor--;
            }
            cursor = cursor == 0 ? maxItems - 1 : --cursor;
            return true;
        } else if (KeyInput.isPressed(10)) {
            if (screenState == 3 && unlockedLevels <= 1 && cursor == 0) {
                cursor++;
            }
            cursor = cursor == maxItems - 1 ? 0 : ++cursor;
        }
        return false;
    }

    /**
     * 各场景的渲染
     */
    public final void paint(Graphics g) {
        screenGraphics = g;
        frame++;
        KeyInput.tick();
        switch (screenState) {
            case -3:
                setState(0);
                return;
            case -1:
                //退出确认界面
                drawImages(g, null, images[3]);
                if (prevState == 3) {
                    drawImages(g, null, images[3]);
                    drawWrapped(strings[15], 0, 88, 110, 1, 1, 7, false, 1, 0);
                } else {
                    drawImages(g, null, images[3]);
                    drawWrapped(strings[15], 0, 88, 92, 1, 1, 7, false, 1, 0);
                }
                drawFooter(strings[11], strings[12]);
                if (KeyInput.isPressed(24576)) {
                    exitGame();
                    return;
                }
                if (KeyInput.isPressed(4096)) {
                    cursor = 0;
                    setState(prevState);
                    return;
                }
                break;
            case 0:
                //Logo画面，显示12帧
                g.drawImage(images[0], 88, 110, 3);
                if (frame <= 12) {
                    if (frame == 4) {
                        //读取配置
                        loadConfig();
                    }
                    try {
                        //读取存档
                        loadSavedProgress();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    //Logo结束，进入标题界面
                    setState(3);
                    return;
                }
            case 1: {
                //开场剧情滚动
                fillBand(g, 0, 0, 220);
                int storyPages = countLines(strings[16], 0, 7, false);
                drawWrapped(strings[16], 0, 88, 220 - frame * 2, 1, storyPages, 7, false, 1, textColor);
                if (frame * 2 - 110 >= storyPages * 18) {
                    frame = 0;
                    score = 0;
                    prevScore = 0;
                    currentLevel = 0;
                    lastLevel = -1;
                    setState(5);
                    prevState = 3;
                }
                fillBand(g, 0, 0, 18);
                //剧情直接跳过
                if (KeyInput.isPressed(24576)) {
                    currentLevel = 0;
                    lastLevel = -1;
                    setState(5);
                    prevState = 3;
                    return;
                }
                break;
            }
            case 2: {
                //游戏帮助的显示
                drawImages(g, null, images[3]);
                int helpLines = countLines(strings[9], 0, 7, true);
                drawWrapped(strings[9], 0, 88, 220 - frame * 2, 1, helpLines, 7, true, 1, 0);
                if (frame * 2 - 220 >= helpLines * 18) {
                    frame = 0;
                }
                //上下边缘填充
                fillBand(g, 0, 0, 18);
                fillBand(g, 0, 202, 18);
                drawFooter("", strings[12]);
                if (KeyInput.isPressed(4096)) {
                    setState(prevState);
                    return;
                }
                break;
            }
            case 3:
                //标题菜单界面
                fillBand(g, 0, 0, 220);
                g.drawImage(images[0], 0, 0, 20);
                sprites[0].draw(g, 1, cursor, 88, 117, false);
                //箭头动画
                sprites[0].draw(g, 2, frame % 2, 88, 117, false);
                if (KeyInput.isPressed(hiddenKeySequence[hiddenKeyProgress])) {
                    if (hiddenKeyProgress++ >= 3) {
                        showAllLevels = !showAllLevels;
                        hiddenKeyProgress = 0;
                    }
                } else if (KeyInput.anyKeyPressed()) {
                    hiddenKeyProgress = 0;
                }
                moveCursor(7);
                //处理标题菜单选择
                handleTitleMenu(cursor);
                prevState = 3;
                return;
            case 4: {
                //关卡选择界面
                drawImages(g, null, images[3]);
                int displayLevels = unlockedLevels;
                if (showAllLevels) {
                    displayLevels = levelCount;
                }
                for (int i = 0; i < displayLevels; i++) {
                    int yPos = (i + 2) * 18;
                    if (cursor == i) {
                        drawWrapped("关卡 " + (i + 1), 0, 88, yPos, 1, 1, 7, true, 0, textColor);
                    } else {
                        drawWrapped("关卡 " + (i + 1), 0, 88, yPos, 1, 1, 7, true, 0, shadowColor);
                    }
                }
                drawFooter(strings[11], strings[12]);
                moveCursor(displayLevels);
                if (KeyInput.isPressed(24576)) {
                    currentLevel = cursor;
                    prevState = 4;
                    setState(5);
                    score = 0;
                    prevScore = 0;
                    return;
                } else if (KeyInput.isPressed(4096)) {
                    cursor = 0;
                    setState(3);
                    return;
                }
                break;
            }
            case 5: {
                //加载页面
                fillBand(g, 0, 0, 220);
                Sprite.cacheIndex = -1;
                int result = advanceLoading(currentLevel, lastLevel);
                drawText("加载..." + loadProgress + "%", 68, 110, titleColor, shadowColor, 20);
                if (result == 100) {
                    GameData.prepareLevel(1);
                    setState(6);
                    GameData.startLevel();
                    loadProgress = 0;
                }
                g.setClip(0, 0, 176, 220);
                return;
            }
            case 6: {
                //游戏中
                boolean levelComplete = GameData.endState >= 0;
                GameData.update();
                applyShake(g);
                data.draw(g);
                data.drawForeground(g);
                if (showOverlay) {
                    drawCurtain();
                }
                GameData.postUpdate(levelComplete);
                handleSoftKey(levelComplete);
                //过关处理
                saveIfPending();
                updateMessage();
                return;
            }
            case 7:
                //游戏内菜单
                drawImages(g, null, images[3]);
                drawSelectMenu(menuItems);
                drawFooter(strings[11], "");
                moveCursor(menuItems.length);
                handleGameMenu(menuItems[cursor]);
                prevState = 7;
                return;
            case 9:
                //两页说明文字
                drawImages(g, null, images[3]);
                switch (instructionPage) {
                    case 0:
                        drawWrapped(strings[34], 0, 88, 20, 1, 14, 7, true, 1, 0);
                        break;
                    case 1:
                        drawWrapped(strings[35], 0, 88, 20, 1, 14, 7, true, 1, 0);
                        break;
                    default:
                        break;
                }
                //页码显示
                drawWrapped("<" + (instructionPage + 1) + " / 2" + ">", 0, 88, 204, 1, 1, 7, false, 1, 0);
                drawFooter("", strings[12]);
                if (KeyInput.isPressed(4096)) {
                    instructionPage = 0;
                    setState(prevState);
                    return;
                }
                if (KeyInput.isPressed(4)) {
                    instructionPage = (instructionPage + 1) % 2;
                    return;
                } else if (KeyInput.isPressed(8)) {
                    instructionPage = (instructionPage + 1) % 2;
                    return;
                }
                break;
            case 10:
                //进入下一关的加载
                lastLevel = currentLevel;
                currentLevel++;
                setState(5);
                return;
            case 12: {
                drawImages(g, null, images[2]);
                int retryLines = countLines(strings[10], 0, 7, true);
                drawWrapped(strings[10], 0, 88, 74, 1, retryLines, 7, true, 1, 0);
                drawFooter(strings[22], strings[23]);
                //重试：恢复地图数据
                if (KeyInput.isPressed(24576)) {
                    GameData.stats[2]++;
                    GameData.prepareLevel(0);
                    System.arraycopy(Resources.savedTiles, 0, Resources.tiles, 0, Resources.savedTiles.length);
                    GameData.startLevel();
                    KeyInput.clearKeys();
                    setState(6);
                    return;
                }
                //直接返回主菜单
                if (KeyInput.isPressed(4096)) {
                    GameData.clearLevel(true);
                    setState(3);
                    return;
                }
                break;
            }
            case 13:
                g.setClip(0, 0, 176, 220);
                g.setColor(0);
                //填充黑色背景
                g.fillRect(0, 0, 176, 220);
                mapView.posX = GameData.hero.posX + (GameData.hero.attributes[8] << 8);
                mapView.posY = GameData.hero.posY + (GameData.hero.attributes[1] << 8);
                if (frame == 1) {
                    mapView.reset(0);
                }
                data.drawBackground(g);
                mapView.update();
                mapView.draw(g);
                if (frame > 5) {
                    setState(6);
                    return;
                }
                break;
            case 14:
                //消息页面
                GameData.hero.act(0);
                drawMessageBox(g);
                return;

            case 15: {
                //关卡结算界面
                fillBand(g, bgColor, 0, 220);
                sprites[2].draw(g, 1, 0, 88, 110, false);
                int[] stats = GameData.stats;
                if (images[2] != null) {
                    g.drawImage(images[2], 44, 110, 3);
                }
                for (int i = 0; i < (frame >= 24 ? 5 : frame / 4); i++) {
                    String text;
                    if (i == 1) {
                        int seconds = stats[i];
                        int hours = seconds / 3600;
                        int rest = seconds - hours * 3600;
                        String time = hours + ":";
                        int minutes = rest / 60;
                        rest -= minutes * 60;
                        if (minutes < 10) {
                            time = time + "0";
                        }
                        time = time + minutes + ":";
                        if (rest < 10) {
                            time = time + "0";
                        }
                        text = time + rest;
                    } else {
                        text = String.valueOf(stats[i]);
                    }
                    if (i == 4) {
                        sprites[2].draw(g, 1, i + 2, 84, 64 + i * 21, false);
                        int rank = getStarRank();
                        sprites[2].draw(g, 1, rank, 134, 64 + i * 21, false);
                    } else if (i != 3) {
                        sprites[2].draw(g, 1, i + 1, 64, 64 + i * 21, false);
                        drawDigits(text, sprites[2], 83, 64 + i * 21 - 5);
                    }
                }
                if (frame > 24) {
                    sprites[2].draw(g, 1, 7, 64, 32, false);
                    String gained = String.valueOf(score - prevScore);
                    drawDigits(gained, sprites[2], 93, 39);
                    if (frame % 8 >= 4) {
                        drawText(strings[28], 68, 220 - Fonts.lineHeight, titleColor, shadowColor, 20);
                    }
                    if (KeyInput.anyKeyPressed()) {
                        if (currentLevel == levelCount) {
                            setState(16);
                            return;
                        } else {
                            unloadSprites(2);
                            setState(5);
                            System.gc();
                            return;
                        }
                    }
                }
                break;
            }
            case 16: {
                //结局剧情滚动
                fillBand(g, 0, 0, 220);
                int endingLines = countLines(strings[17], 0, 7, false);
                drawWrapped(strings[17], 0, 88, 220 - frame * 2, 1, endingLines, 7, false, 1, textColor);

                // 滚动完成判断
                if (frame * 2 - 110 >= endingLines * 18) {
                    frame = 0;
                    if (prevState == 6) {
                        GameData.clearLevel(true);
                    }
                    GameData.clearLevel(true);
                    setState(18);
                }

                fillBand(g, 0, 0, 18);
                // 按键跳过
                if (KeyInput.isPressed(24576)) {
                    if (prevState == 6) {
                        GameData.clearLevel(true);
                    }
                    GameData.clearLevel(true);
                    setState(18);
                    return;
                }
                break;
            }

            case 17:
                //选项菜单
                drawImages(g, null, images[3]);
                drawFooter(strings[11], strings[12]);
                drawMenu(optionMenu);
                moveCursor(optionMenu.length);
                // 仅从标题界面进入时可切换开关
                if (KeyInput.isPressed(24576)) {
                    if (prevState == 3) {
                        flagOn = !flagOn;
                        return;
                    }
                } else if (KeyInput.isPressed(4096)) {
                    setState(prevState);
                    return;
                }
                break;
            //高分榜名字输入
            case 18:
                drawImages(g, null, images[3]);
                drawText("高分榜", 88, 36, shadowColor, textColor, 33);
                g.setColor(16777215);
                drawScoreTable(g, 40, 20);
                if (KeyInput.anyKeyPressed()) {
                    editName(lastKey);
                }
                if (KeyInput.isPressed(8192)) {
                    commitName();
                    saveScores();
                    setState(3);
                    score = 0;
                    prevScore = 0;
                }
                if (newScoreIndex == -1) {
                    drawText(strings[37], 88, 220 - 2 * Fonts.lineHeight, textColor, shadowColor, 33);
                } else {
                    drawText(strings[38], 88, 220 - 2 * Fonts.lineHeight, textColor, shadowColor, 33);
                }
                if (frame % 8 >= 4) {
                    drawText("左软键确认", 88, 220 - Fonts.lineHeight, titleColor, shadowColor, 33);
                    return;
                }
                break;
            //查看高分榜
            case 19:
                drawImages(g, null, images[3]);
                drawText("高分榜", 88, 36, shadowColor, textColor, 33);
                g.setColor(16777215);
                newScoreIndex = -1;
                drawScoreTable(g, 40, 20);
                if (KeyInput.isPressed(4096)) {
                    setState(3);
                }
                drawFooter("", strings[12]);
                break;
            case 20: {
                //重新开始确认
                drawImages(g, null, images[3]);
                int confirmLines = countLines(strings[39], 0, 7, true);
                drawWrapped(strings[39], 0, 88, 110, 1, confirmLines, 7, true, 0, 0);
                if (KeyInput.isPressed(24576)) {
                    setState(1);
                    unlockedLevels = 1;
                    savedLevel = 0;
                    score = 0;
                    prevScore = 0;
                    saveProgress();
                } else if (KeyInput.isPressed(4096)) {
                    setState(3);
                }
                drawFooter(strings[22], strings[23]);
                return;
            }
            default:
                break;
        }
    }

    /**
     * 关卡数据的分步加载，返回加载进度
     */
    public final int advanceLoading(int newLevel, int oldLevel) {
        if (loadProgress < 10) {
            GameData.clearLevel(false);
            loadProgress = 10;
        } else if (loadProgress < 20) {
            loadProgress = 20;
        } else if (loadProgress < 40) {
            loadScenes(newLevel);
            loadStrings(dialogSection);
            loadProgress = 40;
        } else if (loadProgress < 60) {
            loadProgress = 60;
        } else if (loadProgress < 70) {
            Resources.loadLevel(newLevel);
            loadProgress = 70;
        } else if (loadProgress < 80) {
            loadAnimations(newLevel, oldLevel);
            loadProgress = 80;
        } else {
            mapView.init(12);
            System.arraycopy(GameData.sceneData, 0, GameData.sceneDataCopy, 0, GameData.sceneData.length);
            loadProgress = 100;
        }
        if (DebugFlags.logMemory) {
            System.out.println(" ++++ System Total Memory " + Runtime.getRuntime().totalMemory());
            screenGraphics.setColor(16711680);
            screenGraphics.drawString(" ++++ System Total Memory " + Runtime.getRuntime().totalMemory(), 20, 20, 20);
        }
        if (DebugFlags.logMemory) {
            System.out.println(" ++++ System free Memory " + Runtime.getRuntime().freeMemory());
            screenGraphics.setColor(16711680);
            screenGraphics.drawString(" ++++ System free Memory " + Runtime.getRuntime().freeMemory(), 20, 20, 20);
        }
        return loadProgress;
    }

    /**
     * 加载精灵
     */
    private static void loadSprites(String filename, int slotIndex) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream("".getClass().getResourceAsStream(filename));
            sprites[slotIndex] = new Sprite();
            sprites[slotIndex].load(dataInputStream);
            dataInputStream.close();
        } catch (Exception e) {
            if (DebugFlags.logSpriteErrors) {
                e.printStackTrace();
            }
        }
    }

    private static void unloadSprites(int slotIndex) {
        if (sprites[slotIndex] != null) {
            sprites[slotIndex] = null;
        }
    }

    /**
     * 只加载本关需要、上一关未加载的动画
     */
    private static void loadAnimations(int currentLevel, int prevLevel) {
        long previous = prevLevel == -1 ? 0L : animMasks[prevLevel];
        long changed = previous ^ animMasks[currentLevel];
        long needed = changed & animMasks[currentLevel];
        if (needed != 0L) {
            DataInputStream in = null;
            try {
                in = new DataInputStream("".getClass().getResourceAsStream("/animation.bin"));
                int count = in.readShort();
                int[] offsets = new int[count + 1];
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = in.readInt();
                }
                for (int i = 0; i < animCount; i++) {
                    if ((needed & (1L << i)) != 0L) {
                        if (DebugFlags.logMemory) {
                            DebugFlags.freeMemory = Runtime.getRuntime().freeMemory();
                            System.out.println(("before read a ANIMATION free memory is:" + DebugFlags.freeMemory));
                        }
                        GameData.animations[i] = new Sprite();
                        GameData.animations[i].load(in);
                        if (DebugFlags.logMemory) {
                            DebugFlags.usedMemory = DebugFlags.freeMemory - Runtime.getRuntime().freeMemory();
                            System.out.println(("after read a ANIMATION used memory is:" + DebugFlags.usedMemory));
                        }
                    } else {
                        in.skip(offsets[i + 1] - offsets[i]);
                    }
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取config.bin：关卡数量、关卡偏移、动画数量、各关卡动画掩码和tile参数
     */
    private static void loadConfig() {
        DataInputStream in = null;
        try {
            in = new DataInputStream("".getClass().getResourceAsStream("/config.bin"));

            levelCount = in.readByte();
            levelOffsets = new int[levelCount + 1];

            for (int i = 0; i < levelOffsets.length; i++) {
                levelOffsets[i] = in.readInt();
            }
            animCount = in.readByte();
            if (GameData.animations == null) {
                GameData.animations = new Sprite[animCount];
            }

            animMasks = new long[levelCount];
            for (int i = 0; i < levelCount; i++) {
                animMasks[i] = in.readLong();
                animMasks[i] |= 0x01L;
            }
            tileCount = in.readByte();
            GameData.tileWidths = new byte[tileCount];
            GameData.tileHeights = new byte[tileCount];
            GameData.tileTypes = new byte[tileCount];
            for (int i = 0; i < tileCount; i++) {
                GameData.tileWidths[i] = in.readByte();
                GameData.tileHeights[i] = in.readByte();
                GameData.tileTypes[i] = in.readByte();
            }
            in.close();
        } catch (Exception e) {
            if (DebugFlags.logConfig) {
                System.out.println("/config.binis  failing Load");
                e.printStackTrace();
            }
        }
    }

    private static void loadStrings(int stringSectionIndex) {
        try {
            DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/string.bin"));
            int sectionCount = dataInputStream.readShort();
            int[] sectionOffsets = new int[sectionCount + 1];
            for (int i = 0; i < sectionOffsets.length; i++) {
                sectionOffsets[i] = dataInputStream.readInt();
            }
            if (stringSectionIndex >= 0) {
                dataInputStream.skip(sectionOffsets[stringSectionIndex]);
            }
            if (stringSectionIndex == 1 && GameCanvas.strings == null) {
                short count = dataInputStream.readShort();
                String[] strings = new String[count + 3];
                for (int i = 3; i < strings.length; i++) {
                    strings[i] = dataInputStream.readUTF();
                }
                GameCanvas.strings = strings;
            } else {
                String[] dialogLines = new String[dataInputStream.readShort()];
                for (int i = 0; i < dialogLines.length; i++) {
                    dialogLines[i] = dataInputStream.readUTF();
                }
                GameCanvas.dialogLines = dialogLines;
            }
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadScenes(int level) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream("".getClass().getResourceAsStream("/scenes.bin"));
            dis.skip(levelOffsets[level]);
            dialogSection = dis.readShort();
            dis.readInt();
            GameData.blockCount = dis.readShort();
            GameData.blockIds = new short[GameData.blockCount];
            int[] sceneDataOffsets = new int[GameData.blockCount + 1];
            GameData.blockOffsets = new short[GameData.blockCount + 1];
            GameData.blockMasks = new long[GameData.blockCount];
            for (int i = 0; i < sceneDataOffsets.length; i++) {
                sceneDataOffsets[i] = dis.readInt();
                GameData.blockOffsets[i] = ((short) (sceneDataOffsets[i] >> 1));
            }

            GameData.sceneData = new short[sceneDataOffsets[GameData.blockCount] >> 1];
            for (int j = 0; j < GameData.sceneData.length; j++) {
                GameData.sceneData[j] = dis.readShort();
            }
            GameData.readSceneData(dis);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final void run() {
        while (screenState != -2) {
            //获取帧开始的系统时间
            GameCanvas.frameStart = System.currentTimeMillis();
            if (!exitRequested) {
                repaint();
                serviceRepaints();
                //每帧至少70毫秒
                GameCanvas.frameTime = System.currentTimeMillis() - GameCanvas.frameStart;
                if (GameCanvas.frameTime >= 0 && GameCanvas.frameTime <= 70L) {
                    try {
                        Thread.sleep(70L - GameCanvas.frameTime);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            } else {
                exitGame();
            }
        }
    }

    public final void keyPressed(int keyCode) {
        int mask = KeyInput.toMask(keyCode);
        KeyInput.keyState |= mask;
        lastKey = keyCode;
        if (DebugFlags.logKeys) {
            System.out.print("press -----> ");
        }
        KeyInput.updateKeys(KeyInput.keyState);
    }

    public final void keyReleased(int keyCode) {
        lastKey = 0;
        KeyInput.keyState &= ~KeyInput.toMask(keyCode);
        if (DebugFlags.logKeys) {
            System.out.print("release <----- ");
        }
        KeyInput.updateKeys(KeyInput.keyState);
    }

    public static final Image loadImage(String filename) {
        try {
            return Image.createImage("/" + filename + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据索引来卸载图片数组中的元素
     */
    public static final void clearImage(int index) {
        images[index] = null;
        System.gc();
    }

    public static final void drawRotated(Graphics g, Image img, int srcX, int srcY, int width, int height, int destX, int destY, int anchor, int transform) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch (transform) {
            case 0:
                g.setClip(destX, destY, width, height);
                g.drawImage(img, destX - srcX, destY - srcY, anchor);
                break;
            case 1:
                g.setClip(destX, destY, height, width);
                dg.drawImage(img, destX - srcY, destY - (img.getWidth() - srcX - width), anchor, 90);
                break;
            case 2:
                g.setClip(destX, destY, width, height);
                dg.drawImage(img, destX - (img.getWidth() - srcX - width), destY - (img.getHeight() - srcY - height), anchor, 180);
                break;
            case 3:
                g.setClip(destX, destY, height, width);
                dg.drawImage(img, destX - (img.getHeight() - srcY - height), destY - srcX, anchor, 270);
                break;
            case 4:
                g.setClip(destX, destY, width, height);
                dg.drawImage(img, destX - (img.getWidth() - srcX - width), destY - srcY, anchor, 8192);
                break;
            case 5:
                g.setClip(destX, destY, width, height);
                dg.drawImage(img, destX - srcX, destY - (img.getHeight() - srcY - height), anchor, 16384);
                break;
            case 6:
                g.setClip(destX, destY, height, width);
                dg.drawImage(img, destX - (img.getHeight() - srcY - height), destY - (img.getWidth() - srcX - width), anchor, 8282);
                break;
            case 7:
                g.setClip(destX, destY, height, width);
                dg.drawImage(img, destX - srcY, destY - srcX, anchor, 8462);
                break;
            default:
                break;
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * 进入下一关并结算分数
     */
    public static final void advanceLevel() {
        currentLevel++;
        if (currentLevel == levelCount) {
            if (currentLevel >= unlockedLevels) {
                GameData.stats[1] = (int) ((System.currentTimeMillis() - playTime) / 1000);
                // 本次得分
                prevScore = score;
                score += computeScore();

            }
            insertScore(score);
            saveScores();
            if (unlockedLevels < levelCount) {
                unlockedLevels = levelCount;
            }
            savedLevel = 0;
            setState(15);
        } else {
            GameData.stats[1] = (int) ((System.currentTimeMillis() - playTime) / 1000);
            // 本次得分
            prevScore = score;
            score += computeScore();
            savedLevel = currentLevel;
            if (unlockedLevels < (currentLevel + 1)) {
                unlockedLevels = currentLevel + 1;
            }
            setState(15);
        }
        //数据保存
        saveProgress();
    }

    /**
     * 画面震动
     */
    public final void applyShake(Graphics g) {
        if (shakeActive) {
            g.translate(0, shakeOffset);
            shakeOffset = -shakeOffset;
            if (shakeTicks-- == 0) {
                shakeActive = false;
            }
        }
    }

    /**
     * 游戏内菜单选择
     */
    public final void handleGameMenu(int itemId) {
        if (KeyInput.isPressed(24576)) {
            frame = -1;
            switch (itemId) {
                case 4:
                    // 返回游戏
                    setState(6);
                    return;
                case 5:
                    // 说明画面
                    setState(9);
                    return;
                case 6:
                    // 帮助画面
                    setState(2);
                    return;
                case 7:
                    System.gc();
                    setState(-1);
                    break;
                case 8:
                    setState(17);
                    return;
                case 14:
                    // 返回标题界面
                    currentLevel = 0;
                    lastLevel = -1;
                    GameData.clearLevel(true);
                    setState(3);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * 标题菜单选择
     */
    public final void handleTitleMenu(int itemId) {
        if (KeyInput.isPressed(24576)) {
            frame = -1;
            switch (itemId) {
                case 0:
                    if (score > 0 || unlockedLevels > 1 || savedLevel > 0) {
                        setState(20);
                    } else {
                        setState(1);
                    }
                    return;
                case 1:
                    setState(4);
                    return;
                case 2:
                    setState(9);
                    return;
                case 3:
                    setState(17);
                    return;
                case 4:
                    //帮助画面
                    setState(2);
                    return;
                case 5:
                    setState(19);
                    return;
                case 6:
                    System.gc();
                    setState(-1);
                    break;
                default:
                    break;
            }
        }
    }

    public static final void fillBand(Graphics g, int color, int y, int height) {
        g.setClip(0, y, 176, height);
        g.setColor(color);
        g.fillRect(0, y, 176, height);
        g.setClip(0, 0, 176, 220);
    }

    public static final void drawText(String text, int x, int y, int color, int shadowColor, int anchor) {
        if (x == -1) {
            x = (176 - Fonts.mainFont.stringWidth(text)) / 2;
        }
        screenGraphics.setFont(Fonts.mainFont);
        screenGraphics.setClip(0, 0, 176, 220);
        if (shadowColor >= 0) {
            screenGraphics.setColor(shadowColor);
            screenGraphics.drawString(text, x + 1, y, anchor);
            screenGraphics.drawString(text, x - 1, y, anchor);
            screenGraphics.drawString(text, x, y + 1, anchor);
            screenGraphics.drawString(text, x, y - 1, anchor);
        }
        screenGraphics.setColor(color);
        screenGraphics.drawString(text, x, y, anchor);
    }

    public final void drawFooter(String leftText, String rightText) {
        drawText(leftText, 0, 220 - Fonts.lineHeight, titleColor, shadowColor, 20);
        drawText(rightText, 176, 220 - Fonts.lineHeight, titleColor, shadowColor, 24);
    }

    /**
     * 计算文本行数
     */
    public static final int countLines(String text, int start, int increment, boolean pipeMode) {
        int count = 0;
        int pos = start;
        int len = text.length();
        do {
            if (pipeMode) {
                while (pos < len && text.charAt(pos) != '|') {
                    pos++;
                }
            } else {
                pos += increment;
                if (pos < len) {
                    if (text.charAt(pos) == ',') {
                        pos++;
                    }
                } else {
                    pos = len;
                }
            }
            count++;
            if (pos == len) {
                return count;
            }
            if (pipeMode) {
                pos++;
            }
        } while (true);
    }

    public static final boolean drawWrapped(String text, int start, int x, int y, int anchor, int maxLines, int increment, boolean pipeMode, int font, int color) {
        return drawWrappedText(screenGraphics, text, start, x, y, anchor, maxLines, increment, pipeMode, font, color);
    }

    public static final boolean drawWrappedText(Graphics g, String text, int start, int x, int y, int anchor, int maxLines, int increment, boolean pipeMode, int font, int color) {
        if (color == 0) {
            color = 16777215;
            g.setColor(color);
        } else {
            g.setColor(color);
        }

        if (font == 0) {
            g.setFont(Fonts.smallFont);
        } else if (font == 1) {
            g.setFont(Fonts.mainFont);
        }
        g.setClip(0, 0, 176, 220);
        int pos = start;
        int len = text.length();
        while (maxLines > 0) {
            if (pipeMode) {
                while (pos < len && text.charAt(pos) != '|') {
                    pos++;
                    scrollPos++;
                }
            } else {
                pos += increment;
                scrollPos += increment;
                if (pos < len) {
                    if (text.charAt(pos) == ',') {
                        pos++;
                        scrollPos++;
                    }
                } else {
                    pos = len;
                }
            }
            if (y > 220) {
                return false;
            }
            if (y >= 0) {
                drawGlowText(g, text, start, pos, x, y, anchor, color);
            }
            if (pos == len) {
                if (y < 0) {
                    return true;
                }
                return false;
            } else {
                y += 18;
                if (pipeMode) {
                    pos++;
                    scrollPos++;
                }
                start = pos;
                maxLines--;
            }
        }
        if (y < 0) {
            return true;
        }
        return false;
    }

    public static final void drawGlowText(Graphics g, String text, int start, int end, int x, int y, int anchor, int color) {
        int shadow = shadowColor;
        if (shadow >= 0) {
            screenGraphics.setColor(shadow);

            screenGraphics.drawSubstring(text, start, end - start, x + 1, y, anchor | Graphics.TOP);
            screenGraphics.drawSubstring(text, start, end - start, x - 1, y, anchor | Graphics.TOP);
            screenGraphics.drawSubstring(text, start, end - start, x, y + 1, anchor | Graphics.TOP);
            screenGraphics.drawSubstring(text, start, end - start, x, y - 1, anchor | Graphics.TOP);
        }
        screenGraphics.setColor(color);
        g.drawSubstring(text, start, end - start, x, y, anchor | Graphics.TOP);
    }

    public final void exitGame() {
        if (!exitRequested) {
            exitRequested = true;
        } else {
            CMIDlet.instance.destroyApp(true);
            CMIDlet.instance.notifyDestroyed();
        }
    }

    public static final void drawCurtain() {
        if (barDir == 1) {
            barPos--;
            if (barPos < 0) {
                barPos = 0;
                barDir = 0;
            }
        } else if (barDir == -1) {
            barPos += 2;
        } else {
            barPos = 0;
        }
        int step = barPos > 8 ? 8 : barPos;
        int topHeight = 44 + step * 67 / 8;
        int bottomHeight = 22 + step * 89 / 8;
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, topHeight);
        screenGraphics.fillRect(0, 220 - bottomHeight, 176, bottomHeight);
        if (step != 8) {
            screenGraphics.setColor(4276545);
            screenGraphics.drawLine(0, topHeight, 176, topHeight);
            screenGraphics.drawLine(0, 220 - bottomHeight - 1, 176, 220 - bottomHeight - 1);
            screenGraphics.setColor(6974058);
            screenGraphics.drawLine(0, topHeight + 1, 176, topHeight + 1);
            screenGraphics.drawLine(0, 220 - bottomHeight - 2, 176, 220 - bottomHeight - 2);
        }
    }

    /**
     * 解析当前对话行："数值|文本"
     */
    public static final void parseDialogLine() {
        String line = dialogLines[textIndex];
        int separator = 0;
        while (line.charAt(separator) != '|') {
            separator++;
        }
        String prefix = line.substring(0, separator);
        messageText = line.substring(separator + 1, line.length());
        lineValue = Integer.parseInt(prefix);
    }


    public static final void drawHint(Graphics g) {
        screenGraphics.setColor(16711680);
        if (cheatMode && (lineValue > 28 || lineValue == -1)) {
            return;
        }
    }

    public static final void drawMessageBox(Graphics g) {
        if (textIndex == -1 || textEnd == -1 || textIndex > textEnd) {
            return;
        }
        parseDialogLine();
        int lines = countLines(messageText, 0, 7, true);
        int pages = lines % 1 == 0 ? lines / 1 : lines / 1 + 1;
        if (pages > 0) {
            if (KeyInput.anyKeyPressed()) {
                if (pageNum < pages) {
                    pageNum++;
                    needRedraw = true;
                    return;
                } else if (pageNum == pages) {
                    if (textIndex < textEnd) {
                        if (textIndex != textEnd) {
                            textIndex++;
                            pageNum = 1;
                            scrollPos = 0;
                            needRedraw = true;
                            return;
                        }
                    }
                    if (textIndex >= textEnd) {
                        setState(6);
                        textEnd = -1;
                        textIndex = -1;
                        messageText = null;
                        scrollPos = 0;
                        pageNum = 1;
                        lineValue = -1;
                        needRedraw = false;
                        return;
                    }
                }
            } else if (needRedraw) {
                GameData.fullRedraw = true;
                Resources.setView(GameData.viewX, GameData.viewY, GameData.fullRedraw);
                GameData.fullRedraw = false;
                data.draw(g);
                fillBand(screenGraphics, 0, 182, 38);
                screenGraphics.setColor(6974058);
                screenGraphics.drawLine(0, 182, 0, 220);
                screenGraphics.drawLine(175, 182, 175, 220);
                screenGraphics.drawLine(0, 181, 176, 181);
                screenGraphics.drawLine(0, 219, 176, 219);
                drawWrapped(messageText, scrollPos, 5, 182, 4, 1, 7, true, 1, textColor);
                drawHint(g);
                needRedraw = false;
            }
        }
    }

    public static final short bytesToShort(byte byte1, byte byte2) {
        return (short) (byte1 << 8 | byte2 & 255);
    }

    public static final void persistProgress(boolean isSave) {
        RecordStore store = null;
        if (!isSave) {
            unlockedLevels = 1;
            savedLevel = 0;
        }
        try {
            store = RecordStore.openRecordStore("r", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (isSave) {
                byte[] buffer = new byte[6];
                int pos = 0;
                buffer[pos++] = (byte) unlockedLevels;
                buffer[pos++] = (byte) savedLevel;
                writeInt(buffer, pos, score);
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), buffer, 0, 6);
                } else {
                    store.addRecord(buffer, 0, 6);
                }
            } else {
                if (records.hasNextElement()) {
                    byte[] record = store.getRecord(records.nextRecordId());
                    int pos = 0;
                    unlockedLevels = record[pos++];
                    savedLevel = record[pos++];
                    score = readInt(record, pos);
                }
            }
            records.destroy();
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }


    public static final void saveProgress() {
        persistProgress(true);
    }

    public static final void loadSavedProgress() throws Exception {
        persistProgress(false);
    }

    /**
     * 画面中列表的绘制
     */
    public final void drawMenu(int[] items) {
        int count = items.length;
        for (int i = 0; i < count; i++) {
            int y = (220 - count * 18) / 2 + (i + 2) * 18;
            String text = strings[items[i]];
            //选项菜单显示开关状态
            if (items == optionMenu) {
                text = text + " : " + strings[flagOn ? 42 : 41];
            }
            if (cursor == i) {
                drawText(text, 88, y, selectColor, shadowColor, 33);
            } else {
                drawText(text, 88, y, textColor, shadowColor, 33);
            }
        }
    }

    /**
     * 绘制游戏内菜单
     */
    public final void drawSelectMenu(int[] items) {
        String selectedText = strings[items[cursor]];
        String[] texts = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            texts[i] = strings[items[i]];
        }
        for (int i = 0; i < items.length; i++) {
            drawWrapped(texts[i], 0, 88, 37 + 18 * i, 1, 1, 7, false, 1, 0);
        }
        drawText(selectedText, 88, 37 + 18 * cursor, titleColor, shadowColor, 17);
    }

    public static int messageValue;

    public static byte messageTimer;

    public static final void showMessage(int id) {
        messageTimer = 16;
        messageText = strings[id];
        if (id == 25 || id == 24) {
            messageValue = GameData.stats[3];
        } else if (id == 26) {
            messageValue = GameData.stats[0];
        } else if (id == 27) {
            messageValue = 10;
        }
    }

    public static final void updateMessage() {
        messageTimer--;
        if (messageTimer == 0) {
            messageTimer = 0;
            messageValue = 0;
            messageText = null;
        }
        if (messageText != null) {
            drawText(messageText + " x " + String.valueOf(messageValue), 88, 110 + messageTimer, titleColor, shadowColor, 33);
        }
    }

    public static final int insertScore(int score) {
        int index = -1;
        for (int i = 0; i < scores.length; i++) {
            if (score < scores[i]) {
                continue;
            }
            for (int j = scores.length - 2; j >= i; j--) {
                scores[j + 1] = scores[j];
                scoreNames[j + 1] = scoreNames[j];
            }
            scores[i] = score;
            scoreNames[i] = "MIG";
            nameBuffer.delete(0, nameBuffer.length());
            nameBuffer.insert(0, scoreNames[i]);
            index = i;
            break;
        }
        newScoreIndex = index;
        return index;
    }

    public static final void commitName() {
        if (newScoreIndex >= 0) {
            scoreNames[newScoreIndex] = nameBuffer.toString();
        }
    }

    /**
     * 绘制高分榜
     */
    public static final void drawScoreTable(Graphics g, int x, int y) {
        int rowX = x;
        int rowY = y + Fonts.lineHeight * 2;
        for (int i = 0; i < 5; i++) {
            g.setColor(16777215);
            if (i == newScoreIndex) {
                drawNameCursor(g, rowX, rowY);
            } else {
                drawLetters(scoreNames[i], 0, scoreNames[i].length(), rowX, rowY);
            }
            g.setColor(16777215);
            drawLetters(String.valueOf(scores[i]), 0, String.valueOf(scores[i]).length(), rowX + 88, rowY);
            rowY += Fonts.lineHeight;
        }
    }

    /**
     * 高分名字输入
     */
    public static final void editName(int keyCode) {
        char letter = keyToChar(keyCode);
        switch (keyCode) {
            case -4:
            case 5:
                nameCursor++;
                if (nameCursor > nameBuffer.length() - 1) {
                    nameCursor = 0;
                }
                return;
            case -3:
            case 2:
                nameCursor--;
                if (nameCursor < 0) {
                    nameCursor = nameBuffer.length() - 1;
                }
                return;
            default:
                if (letter != 0) {
                    nameBuffer.setCharAt(nameCursor, letter);
                }
                return;
        }
    }

    public static final void drawNameCursor(Graphics g, int x, int y) {
        for (int i = 0; i < nameBuffer.length(); i++) {
            if (i == nameCursor) {
                if (blinkCounter++ % 10 == 0) {
                    x += 9;
                    continue;
                }
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }

            drawLetters(String.valueOf(nameBuffer.charAt(i)), 0, 1, x, y);
            x += 9;
        }
    }

    public static final void drawLetters(String text, int start, int end, int x, int y) {
        int frameIndex = 0;
        int action = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                frameIndex = c - 65 + letterOffset;
                action = 1;
            }
            if (c >= '0' && c <= '9') {
                frameIndex = c - 48 + digitOffset;
                action = 0;
            }
            if (frameIndex < 0) {
                frameIndex = 0;
            }

            sprites[3].draw(screenGraphics, action, frameIndex, x + i * 10, y, false);
        }
    }

    private static final char keyToChar(int keyCode) {
        int group;
        if ((group = keyToIndex(keyCode)) == -128) {
            lastKeyGroup = -1;
            return '\u0000';
        } else {
            if (lastKeyGroup != group) {
                lastKeyGroup = group;

                for (int i = 0; i < keyPressCounts.length; i++) {
                    keyPressCounts[i] = -1;
                }
            }

            keyPressCounts[group]++;
            if (keyPressCounts[group] > keypadLetters[group].length() - 1) {
                keyPressCounts[group] = 0;
            }

            return keypadLetters[group].charAt(keyPressCounts[group]);
        }
    }

    private static final int keyToIndex(int keyCode) {
        if (KEY_NUM0 <= keyCode && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        } else if (keyCode == KEY_STAR) {
            return 10;
        } else {
            return keyCode == KEY_POUND ? 11 : -128;
        }
    }

    /**
     * 用精灵绘制数字字符串
     */
    public final void drawDigits(String str, Sprite sprite, int x, int y) {
        for (int i = str.length() - 1; i >= 0; i--) {
            for (int j = 0; j < digits.length; j++) {
                if (str.charAt(i) == ':') {
                    sprite.draw(screenGraphics, 2, digits.length, x + i * 10, y, false);
                } else if (Integer.parseInt(String.valueOf(str.charAt(i))) == digits[j]) {
                    sprite.draw(screenGraphics, 2, digits[j], x + i * 10, y, false);
                }
            }
        }
    }

    public static final short computeScore() {
        short result;
        if ((result = (short) (GameData.stats[0] * 200 + GameData.stats[3] * 10 - GameData.stats[2] * 100 - GameData.stats[1] * 50 / 100)) > 0) {
            return result;
        }
        return 0;
    }

    /**
     * 分数等级制度,星级评分显示
     */
    public static final int getStarRank() {
        short gained;
        if ((gained = (short) (score - prevScore)) < 0) {
            gained = 0;
        }

        if (gained >= Integer.parseInt(strings[29])) {
            return 8;
        } else if (gained >= Integer.parseInt(strings[30])) {
            return 9;
        } else if (gained >= Integer.parseInt(strings[31])) {
            return 10;
        } else if (gained >= Integer.parseInt(strings[32])) {
            return 11;
        } else {
            return gained >= Integer.parseInt(strings[33]) ? 12 : 0;
        }
    }

    public static final void writeInt(byte[] bytes, int pos, int value) {
        bytes[pos++] = (byte) (255 & value >> 24);
        bytes[pos++] = (byte) (255 & value >> 16);
        bytes[pos++] = (byte) (255 & value >> 8);
        bytes[pos] = (byte) (255 & value);
    }

    public static final int readInt(byte[] bytes, int pos) {
        return (bytes[pos++] & 255) << 24 | (bytes[pos++] & 255) << 16 | (bytes[pos++] & 255) << 8 | bytes[pos] & 255;
    }

    public static final void loadScores() {
        try {
            if (scoreStore == null) {
                scoreStore = RecordStore.openRecordStore("score", true);
            }
            if (scoreStore.getNumRecords() == 0) {
                scoreStoreHasRecord = false;
            } else {
                scoreStoreHasRecord = true;
                byte[] record = scoreStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

                for (int i = 0; i < scoreNames.length; i++) {
                    scoreNames[i] = in.readUTF();
                }

                for (int i = 0; i < scores.length; i++) {
                    scores[i] = in.readInt();
                }

                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for (int i = 0; i < scoreNames.length; i++) {
                out.writeUTF(scoreNames[i]);
            }

            for (int i = 0; i < scores.length; i++) {
                out.writeInt(scores[i]);
            }

            out.close();
            byte[] record = bytes.toByteArray();
            if (!scoreStoreHasRecord) {
                scoreStore.addRecord(record, 0, record.length);
                scoreStoreHasRecord = true;
            } else {
                scoreStore.setRecord(1, record, 0, record.length);
            }

            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void drawImages(Graphics graphics, Image image1, Image image2) {
        fillBand(graphics, bgColor, 0, 220);

        if (image1 != null) {
            graphics.drawImage(image1, 88, 110, 3);
        }
        if (image2 != null) {
            graphics.drawImage(image2, 148, 107, 3);
        }
    }
}
