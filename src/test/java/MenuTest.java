/*
 * Runs the whole game without a window through Phone and checks the title menu and the screens it
 * opens, reading and setting GameCanvas and GameData fields by reflection. The game starts once
 * for the class, so every test shares one running game and sets the unlockedLevels value it relies
 * on. Screens are told apart by screenState numbers: 3 is the title, and each test reaches its
 * screen from there through choose or Phone.title.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // One emulator and one MIDlet serve every test, so fields changed by one test stay changed
        // for the next.
        Phone.start();
    }

    private static int cursor() throws Exception {
        return Phone.num("GameCanvas", "cursor");
    }

    /** From the title, moves the cursor down to a menu item and confirms it. */
    private static void choose(int item, int state) throws Exception {
        Phone.title();
        // At most seven downward presses, one per menu item, so the loop ends even when item is
        // never reached; waitState then fails the test.
        for (int i = 0; i < 7 && cursor() != item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(state);
    }

    private static boolean hiddenSwitch() throws Exception {
        // Read from the running canvas object with getField, which finds public fields only, since
        // Phone.get reads static fields.
        return Phone.canvas.getClass().getField("showAllLevels").getBoolean(Phone.canvas);
    }

    @Test
    public void startShowsLogoThenTitleMenuOfSevenItems() throws Exception {
        // firstStates records screenState every 20 ms until the title appears, and state 0 must be
        // among them.
        assertTrue(Phone.firstStates, Phone.firstStates.contains("0 "));
        assertNotNull(((Object[]) Phone.get("GameCanvas", "images"))[0]);
        Object cover = ((Object[]) Phone.get("GameCanvas", "sprites"))[0];
        // The cover sprite's action 1 must hold seven frames of six shorts each.
        assertEquals(7 * 6, ((short[][]) cover.getClass().getField("frames").get(cover))[1].length);
        int frame = Phone.num("GameCanvas", "frame");
        Thread.sleep(1400);
        // The frame counter may rise by at most 21 in 1400 ms, so the game loop runs no faster
        // than about one frame per 66 ms.
        assertTrue(Phone.num("GameCanvas", "frame") - frame <= 21);
    }

    @Test
    public void titleCursorWrapsSkipsLevelSelectAndHiddenSwitchToggles() throws Exception {
        // With one unlocked level, item 1 is skipped both ways: down from 0 reaches 2, up from 0
        // wraps to 6, and down from 6 wraps back to 0.
        Phone.set("GameCanvas", "unlockedLevels", 1);
        Phone.title();
        Phone.press(Phone.DOWN);
        assertEquals(2, cursor());
        Phone.press(Phone.UP);
        assertEquals(0, cursor());
        Phone.press(Phone.UP);
        assertEquals(6, cursor());
        Phone.press(Phone.DOWN);
        assertEquals(0, cursor());
        // With two unlocked levels item 1 becomes reachable; the count is put back to 1
        // afterwards.
        Phone.set("GameCanvas", "unlockedLevels", 2);
        Phone.press(Phone.DOWN);
        assertEquals(1, cursor());
        Phone.set("GameCanvas", "unlockedLevels", 1);

        boolean before = hiddenSwitch();
        // *#*# flips showAllLevels; the same keys with 0 in the middle leave it unchanged, and a
        // second *#*# flips it back.
        Phone.press('*', '#', '*', '#');
        assertEquals(!before, hiddenSwitch());
        Phone.press('*', '#', '0', '*', '#');
        assertEquals(!before, hiddenSwitch());
        Phone.press('*', '#', '*', '#');
        assertEquals(before, hiddenSwitch());
    }

    @Test
    public void instructionsTurnPagesAndGoBack() throws Exception {
        // Item 2 opens state 9, where RIGHT and LEFT change instructionPage by one and the right
        // soft key returns to the title.
        choose(2, 9);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("GameCanvas", "instructionPage"));
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.num("GameCanvas", "instructionPage"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3);
    }

    @Test
    public void optionTogglesFromTitle() throws Exception {
        // Item 3 opens state 17, where FIRE flips flagOn.
        choose(3, 17);
        boolean before = (Boolean) Phone.get("GameCanvas", "flagOn");
        Phone.press(Phone.FIRE);
        assertEquals(!before, Phone.get("GameCanvas", "flagOn"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3);
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        choose(4, 2);
        // Waits until more than four frames have passed, then checks the screen has not left state
        // 2 on its own.
        Phone.waitFor(true, () -> Phone.num("GameCanvas", "frame") > 4);
        assertEquals(2, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3);
    }

    @Test
    public void highScoresShowFiveRowsAndGoBack() throws Exception {
        // Item 5 opens state 19 with newScoreIndex -1, five name rows and a font sprite whose
        // action 1 holds 26 frames.
        choose(5, 19);
        assertEquals(-1, Phone.num("GameCanvas", "newScoreIndex"));
        assertEquals(5, ((String[]) Phone.get("GameCanvas", "scoreNames")).length);
        Object font = ((Object[]) Phone.get("GameCanvas", "sprites"))[3];
        assertEquals(26 * 6, ((short[][]) font.getClass().getField("frames").get(font))[1].length);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3);
    }

    @Test
    public void newGameWithoutProgressPlaysStoryThenLoadsLevelOne() throws Exception {
        // With no progress, item 0 goes to state 1, which must still be showing three frames
        // later; only FIRE leads on to state 14 with level 0 loaded and a hero created.
        Phone.set("GameCanvas", "unlockedLevels", 1);
        Phone.set("GameCanvas", "savedLevel", 0);
        Phone.set("GameCanvas", "score", 0);
        choose(0, 1);
        Phone.frames(3);
        assertEquals(1, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        assertEquals(0, Phone.num("GameCanvas", "currentLevel"));
        assertNotNull(Phone.get("GameData", "hero"));
    }

    @Test
    public void newGameWithProgressAsksBeforeRestarting() throws Exception {
        // With two levels open, item 0 asks first in state 20: the right soft key returns to the
        // title with progress kept, while FIRE goes to state 1 and the stored progress then reads
        // back as one level.
        Phone.set("GameCanvas", "unlockedLevels", 2);
        choose(0, 20);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3);
        assertEquals(2, Phone.num("GameCanvas", "unlockedLevels"));
        choose(0, 20);
        Phone.press(Phone.FIRE);
        Phone.waitState(1);
        Phone.set("GameCanvas", "unlockedLevels", 3);
        Phone.call("GameCanvas", "loadSavedProgress");
        assertEquals(1, Phone.num("GameCanvas", "unlockedLevels"));
    }

    @Test
    public void levelSelectListsOpenLevelsAndLoadsTheChosenOne() throws Exception {
        Phone.set("GameCanvas", "unlockedLevels", 2);
        // The list holds the two open levels, so two DOWN presses wrap the cursor back to 0;
        // choosing the second entry loads level 1, whose first dialog line keeps its | separators.
        choose(1, 4);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(0, cursor());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3);
        choose(1, 4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        assertEquals(1, Phone.num("GameCanvas", "currentLevel"));
        assertEquals("0|前面有悬崖,|小心跳过去!", ((String[]) Phone.get("GameCanvas", "dialogLines"))[0]);
    }

    @Test
    public void hiddenSwitchListsEveryLevel() throws Exception {
        // With showAllLevels on, the list reaches past the two open levels: two DOWN presses stop
        // at cursor 2; the switch is flipped again at the end so it ends off.
        Phone.set("GameCanvas", "unlockedLevels", 2);
        Phone.title();
        if (!hiddenSwitch()) {
            Phone.press('*', '#', '*', '#');
        }
        choose(1, 4);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, cursor());
        Phone.title();
        Phone.press('*', '#', '*', '#');
        assertFalse(hiddenSwitch());
    }

    @Test
    public void progressAndScoresAreReadAtStartAndOnTitle() throws Exception {
        // Stores three open levels and a top score of 700, overwrites both in memory, then
        // restarts from state 0; reaching the title must read both back.
        Phone.set("GameCanvas", "unlockedLevels", 3);
        Phone.call("GameCanvas", "saveProgress");
        ((int[]) Phone.get("GameCanvas", "scores"))[0] = 700;
        Phone.call("GameCanvas", "saveScores");
        Phone.set("GameCanvas", "unlockedLevels", 1);
        ((int[]) Phone.get("GameCanvas", "scores"))[0] = 0;
        Phone.call("GameCanvas", "setState", 0);
        Phone.waitState(3);
        assertEquals(3, Phone.num("GameCanvas", "unlockedLevels"));
        assertEquals(700, ((int[]) Phone.get("GameCanvas", "scores"))[0]);
    }

    @Test
    public void stringsAndConfigLoadAsTheScreensReadThem() throws Exception {
        String[] strings = (String[]) Phone.get("GameCanvas", "strings");
        // The string table holds 43 entries, with entry 11 checked against a fixed label and
        // entries 29 to 33 holding numbers in strictly falling order.
        assertEquals(43, strings.length);
        assertEquals("确定", strings[11]);
        for (int i = 29; i < 33; i++) {
            assertTrue(Integer.parseInt(strings[i]) > Integer.parseInt(strings[i + 1]));
        }
        int[] offsets = (int[]) Phone.get("GameCanvas", "levelOffsets");
        // levelOffsets holds four entries in rising order, and the first three animMasks entries
        // have bit 1 set.
        assertEquals(4, offsets.length);
        for (int i = 0; i < 3; i++) {
            assertTrue(offsets[i] < offsets[i + 1]);
            assertEquals(1L, ((long[]) Phone.get("GameCanvas", "animMasks"))[i] & 1L);
        }
        byte[] types = (byte[]) Phone.get("GameData", "tileTypes");
        assertEquals(6, Phone.num("GameCanvas", "tileCount"));
        // Six tile types: one empty, two solid, then spike, coin and exit, the kinds
        // GameData.findTile is asked about.
        assertEquals("[0, 1, 1, 2, 3, 4]", java.util.Arrays.toString(types));
    }
}
