/*
 * Builds the game's resource files in the folder given as the first argument: placeholder images
 * drawn with Java2D, sprite files, the animation bundle, level maps, scene block tables,
 * config.bin and string.bin. Each sprite lays all its frames side by side in one PNG strip and
 * appends a table of actions and frame rectangles. writeLevels turns text rows into tile codes and
 * blocks and adds a dialog section per level to a running list, so each level's section index
 * depends on that order. All numbers are big-endian, as DataOutputStream writes them.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 生成 src/main/resources 下的数据文件，手动运行：
 * java tools/MakeData.java src/main/resources
 * 图片都是占位方框，代表文字的帧写上文字(需要中文字体 fonts-wqy-microhei)。
 */
public class MakeData {
    /**
     * Must be set, as main does first, before any write call; the folder must already exist.
     */
    static File out;

    /**
     * 一帧：大小、相对绘制点的偏移、颜色(-1 透明)和文字
     */
    record Frame(int w, int h, int dx, int dy, int color, String text) {
    }

    /**
     * 第1段字符串：编号3..42
     */
    static final String[] STRINGS = {
            "森林冒险", "继续游戏", "游戏说明", "游戏帮助", "退出游戏", "游戏设置",
            "游戏帮助|方向键左右:移动|上键或5键:跳跃|踩敌人头顶可消灭|碰到尖刺会死亡|掉下悬崖会死亡|走到出口即过关|右软键:游戏菜单",
            "你失败了!|是否重新开始|本关?", "确定", "返回", "暂停", "返回主菜单", "确定退出游戏?",
            "很久很久以前，森林里很和平。有一天怪物来了抢走了所有金币小勇士踏上旅程要夺回森林宝藏冒险开始了！！",
            "小勇士穿过森林打败了所有怪物夺回了金币宝藏森林恢复了和平谢谢你的游玩！",
            "关卡", "时间", "敌人", "重试", "是", "否", "金币", "金币", "消灭敌人", "奖励", "按任意键继续",
            "2000", "1500", "1000", "500", "0",
            "操作说明|左右键或4/6键:移动|上键/2/5/确认:跳跃|右软键:游戏菜单|左软键:确定",
            "游戏规则|金币每个10分|敌人每个200分|重试一次扣100分|用时越短分数越高|走到出口进入下一关",
            "说明", "没有进入高分榜", "新纪录!请输入名字", "已有游戏进度|重新开始会清除|进度,确定吗?",
            "声音", "关", "开"
    };

    /**
     * 各关卡的对话，"数值|文本"
     */
    static final String[][] DIALOGS = {
            {"0|欢迎来到森林!", "0|方向键移动,|上键跳跃。", "1|收集金币,|踩扁敌人!"},
            {"0|前面有悬崖,|小心跳过去!"},
            {"0|最后一关了,|加油!"}
    };

    /**
     * 关卡地图的第8..14行，最后一行向下重复到第18行，第0和39列另加墙。
     * # 地面，B 砖块，^ 尖刺，o 金币，E 出口，H 主角起点和对话，W 敌人
     */
    static final String[][] LEVELS = {
            {
                    "........................................",
                    "............ooo.........................",
                    "........................BBBB............",
                    "........................................",
                    "..H.......................o.W.......E...",
                    "##########..############################",
                    "##########^^############################",
            }, {
                    "........................................",
                    "..................ooo...................",
                    ".................BBBBB..................",
                    "........................................",
                    "..H......o.o..........W..............E..",
                    "##############..###############^^#######",
                    "##############..########################",
            }, {
                    "........................................",
                    "..............oo............oo..........",
                    "............BBBBB..........BBBB.........",
                    ".........BB.............................",
                    "..H....BBBB......W...........W.....E....",
                    "########################..##############",
                    "########################^^##############",
            }
    };

    /**
     * tile：宽、高、类型(0 空，1 实心，2 尖刺，3 金币，4 出口)、颜色
     */
    static final int[][] TILES = {
            {0, 0, 0, 0}, {12, 12, 1, 0x8B5A2B}, {12, 12, 1, 0xC0603C}, {12, 6, 2, 0x909090}, {8, 8, 3, 0xFFD800}, {12, 12, 4, 0x30C030}
    };

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        write("logo.png", png(box(120, 60, 0xFFFFFF, null)));
        write("cover.png", png(box(176, 220, 0x2E1336, null)));
        String[] items = {"开始游戏", "选择关卡", "游戏说明", "游戏设置", "游戏帮助", "高分榜", "退出游戏"};
        List<Frame> menu = new ArrayList<>();
        for (String item : items) {
            // The offsets -50 and -11 put each 100x22 menu item's centre on the drawing point.
            menu.add(new Frame(100, 22, -50, -11, 0x553366, item));
        }
        // Three actions: an empty one, the menu items, then two arrow frames whose colour -1
        // leaves only the text drawn.
        write("176200Cover.bin", sprite(List.of(), menu,
                List.of(new Frame(150, 22, -75, -11, -1, "<                >"), new Frame(140, 22, -70, -11, -1, "<              >"))));
        write("font.bin", sprite(chars("0123456789", 9, 12, 0), chars("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 9, 12, 0)));
        List<Frame> results = new ArrayList<>();
        results.add(new Frame(168, 208, -84, -104, 0x203040, null));
        // The empty label still takes a frame slot, so the rank letters that follow keep their
        // positions.
        for (String label : new String[]{"敌人", "时间", "重试", "金币", "", "评价", "得分"}) {
            results.add(new Frame(32, 14, -16, -7, 0x405070, label));
        }
        for (String rank : new String[]{"S", "A", "B", "C", "D"}) {
            results.add(new Frame(20, 20, -10, -10, 0xA03030, rank));
        }
        // One panel, seven labels and five rank letters form the middle action, and the digits
        // with a colon form the last.
        write("loading.bin", sprite(List.of(), results, chars("0123456789:", 8, 10, 0)));
        write("ui.bin", sprite(List.of(), List.of(new Frame(10, 10, 0, 0, 0xFFD800, null)), chars("0123456789:", 8, 10, 0)));
        writeAnimations();
        writeLevels();
    }

    static List<Frame> chars(String text, int w, int h, int color) {
        List<Frame> frames = new ArrayList<>();
        for (char c : text.toCharArray()) {
            frames.add(new Frame(w, h, 0, 0, color, String.valueOf(c)));
        }
        return frames;
    }

    static BufferedImage box(int w, int h, int color, String text) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        draw(image.createGraphics(), new Frame(w, h, 0, 0, color, text), 0);
        return image;
    }

    /**
     * Draws one frame at x inside a strip whose rows start at y 0. A colour of -1 or a zero width
     * draws no box, so tile 0 (0x0) stays empty. The font size is min(h-2, 14): 22 px frames get
     * 14, 12 px get 10, 10 px get 8. Text is centred across, and the baseline (h + ascent -
     * descent)/2 centres it vertically.
     */
    static void draw(Graphics2D g, Frame f, int x) {
        if (f.color() >= 0 && f.w() > 0) {
            g.setColor(new Color(f.color()));
            g.fillRect(x, 0, f.w(), f.h());
            g.setColor(Color.GRAY);
            g.drawRect(x, 0, f.w() - 1, f.h() - 1);
        }
        if (f.text() != null) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(new Font("WenQuanYi Micro Hei", Font.PLAIN, Math.min(f.h() - 2, 14)));
            int width = g.getFontMetrics().stringWidth(f.text());
            g.setColor(Color.WHITE);
            g.drawString(f.text(), x + (f.w() - width) / 2, (f.h() + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
        }
    }

    /**
     * 精灵：int png长度，png，byte 动作数，每个动作 byte 帧数，每帧六个short
     */
    @SafeVarargs
    static byte[] sprite(List<Frame>... actions) throws IOException {
        // The first pass sizes the strip: widths add up and the height is the tallest frame, at
        // least 1.
        int width = 0;
        int height = 1;
        for (List<Frame> action : actions) {
            for (Frame f : action) {
                width += f.w();
                height = Math.max(height, f.h());
            }
        }
        // BufferedImage rejects a zero width, so a sprite with no frames still gets a 1-pixel
        // image.
        BufferedImage image = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        // The table holds the action count, then for each action its frame count, both written as
        // single bytes.
        t.writeByte(actions.length);
        int x = 0;
        for (List<Frame> action : actions) {
            t.writeByte(action.size());
            for (Frame f : action) {
                draw(g, f, x);
                // Each frame's source rectangle is x, 0, w, h in the strip, then its dx, dy
                // offset; in font.bin the digit 3 starts at 3*9 = 27.
                for (int v : new int[]{x, 0, f.w(), f.h(), f.dx(), f.dy()}) {
                    t.writeShort(v);
                }
                x += f.w();
            }
        }
        byte[] png = png(image);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // The PNG length comes first so a reader can take the image bytes and then the table.
        d.writeInt(png.length);
        d.write(png);
        d.write(table.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * animation.bin：short 数量，各动画的偏移，然后依次是各精灵
     */
    static void writeAnimations() throws IOException {
        // Three single-frame actions of 10x16 with dx -5, so the hero is drawn centred on its x.
        Frame[] hero = {new Frame(10, 16, -5, 0, 0xE03030, null), new Frame(10, 16, -5, 0, 0xF05050, null), new Frame(10, 16, -5, 0, 0xC02020, null)};
        List<Frame> tiles = new ArrayList<>();
        for (int[] tile : TILES) {
            // dy is 12 - h, so shorter tiles sit on the cell's bottom: spikes (6 px) get 6 and
            // coins (8 px) get 4.
            tiles.add(new Frame(tile[0], tile[1], 0, 12 - tile[1], tile[3], null));
        }
        // Their order gives the animation indexes: 0 hero, 1 tiles, 2 walker, the index the walker
        // block stores.
        byte[][] sprites = {
                sprite(List.of(hero[0]), List.of(hero[1]), List.of(hero[2])),
                sprite(tiles),
                sprite(List.of(new Frame(12, 12, 0, 0, 0x8030A0, null)))
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // The count is followed by count+1 running offsets from the first sprite's start: sizes a,
        // b and c give 0, a, a+b and a+b+c.
        d.writeShort(sprites.length);
        int offset = 0;
        d.writeInt(offset);
        for (byte[] s : sprites) {
            offset += s.length;
            d.writeInt(offset);
        }
        for (byte[] s : sprites) {
            d.write(s);
        }
        write("animation.bin", bytes.toByteArray());
    }

    /**
     * config.bin、scenes.bin、map0..2.bin 和 string.bin
     */
    static void writeLevels() throws IOException {
        // One buffer holds every level's scene data; offsets gets each level's start and, after
        // the loop, the end.
        ByteArrayOutputStream scenes = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        List<String[]> sections = new ArrayList<>();
        // Section 0 is empty and section 1 holds STRINGS; each level then adds its dialog, so
        // level n's dialog is section n+2.
        sections.add(new String[0]);
        sections.add(STRINGS);
        for (int n = 0; n < LEVELS.length; n++) {
            offsets.add(scenes.size());
            int w = 40;
            int h = 19;
            byte[] map = new byte[w * h];
            List<int[]> blocks = new ArrayList<>();
            for (int row = 0; row < h; row++) {
                // Rows 0..7 are empty, rows 8..14 come from LEVELS, and rows 15..18 repeat row 14.
                String line = row < 8 ? "" : LEVELS[n][Math.min(row - 8, 6)];
                for (int col = 0; col < w; col++) {
                    char c = col < line.length() ? line.charAt(col) : '.';
                    int x = col * 12;
                    int bottom = (row + 1) * 12;
                    // Columns 0 and 39 are forced to 1; otherwise '#' 1, 'B' 2, '^' 3, 'o' 4, 'E'
                    // 5, and any other character, H and W included, gives -1+1 = 0. These codes
                    // index TILES.
                    map[row * w + col] = (byte) (col == 0 || col == w - 1 ? 1 : "#B^oE".indexOf(c) + 1);
                    if (c == 'H') {
                        // 动画, 标志, x, y, w, h, a, b
                        blocks.add(new int[]{-1, 8, x + 1, bottom - 16, 10, 16, 0, 0});
                        // The dialog trigger spans 36x36 from one cell to the left and three cells
                        // up; b is the last dialog index, 2 for level 0.
                        blocks.add(new int[]{-1, 4, x - 12, bottom - 36, 36, 36, 0, DIALOGS[n].length - 1});
                    } else if (c == 'W') {
                        // The walker is 12x12 with a = x and b = x+48, four cells: column 28 gives
                        // 336..384.
                        blocks.add(new int[]{2, 3, x, bottom - 12, 12, 12, x, x + 48});
                    }
                }
            }
            ByteArrayOutputStream mapBytes = new ByteArrayOutputStream();
            DataOutputStream m = new DataOutputStream(mapBytes);
            // The map is width and height as shorts, then one byte per cell, row by row, so a cell
            // sits at row*40+col.
            m.writeShort(w);
            m.writeShort(h);
            m.write(map);
            write("map" + n + ".bin", mapBytes.toByteArray());

            DataOutputStream s = new DataOutputStream(scenes);
            // The size is read before this level's dialog is added, so it is that dialog's section
            // index.
            s.writeShort(sections.size());
            sections.add(DIALOGS[n]);
            // 24 bytes per block: a 14-byte record of seven shorts plus a short and a long (2 +
            // 8).
            s.writeInt(blocks.size() * 24);
            s.writeShort(blocks.size());
            // blocks.size()+1 offsets, 14 bytes apart, mark each record's start and then the end.
            for (int i = 0; i <= blocks.size(); i++) {
                s.writeInt(i * 14);
            }
            for (int[] b : blocks) {
                for (int i = 2; i < 8; i++) {
                    s.writeShort(b[i]);
                }
                // The seventh short starts at 1; PlayTest expects it to become 0 for a used
                // trigger or a stomped walker.
                s.writeShort(1);
            }
            for (int[] b : blocks) {
                s.writeShort(b[0]);
                // Animation index, then the flags as an 8-byte long: 8 for the hero, 4 for the
                // trigger, 3 for the walker.
                s.writeLong(b[1]);
            }
        }
        offsets.add(scenes.size());
        write("scenes.bin", scenes.toByteArray());

        ByteArrayOutputStream config = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(config);
        c.writeByte(LEVELS.length);
        // Level n's scene data runs from offsets[n] to offsets[n+1] in scenes.bin.
        for (int offset : offsets) {
            c.writeInt(offset);
        }
        c.writeByte(3);
        for (int n = 0; n < LEVELS.length; n++) {
            c.writeLong(7);
        }
        // Only width, height and type of each tile are stored; the colour is used only for the
        // drawing.
        c.writeByte(TILES.length);
        for (int[] tile : TILES) {
            c.writeByte(tile[0]);
            c.writeByte(tile[1]);
            c.writeByte(tile[2]);
        }
        write("config.bin", config.toByteArray());

        // string.bin：short 段数，段偏移(从偏移表之后算起)，每段 short 数量和字符串
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(strings);
        d.writeShort(sections.size());
        // Offsets count from the body's start, and one more after the loop marks its end.
        for (String[] section : sections) {
            d.writeInt(body.size());
            b.writeShort(section.length);
            for (String text : section) {
                // writeUTF writes a short length and then modified UTF-8, and it fails on texts
                // longer than 65535 bytes.
                b.writeUTF(text);
            }
        }
        d.writeInt(body.size());
        d.write(body.toByteArray());
        write("string.bin", strings.toByteArray());
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // An existing file of that name is overwritten.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }
}
