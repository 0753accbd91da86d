/*
 * Drives the running game through Phone and checks level play end to end: loading and the camera,
 * moving and jumping, coins, the walker, death and retry, dialog, the in-game menu, level exit and
 * saving, the last level's name entry, tile collision and scoring. Tests read and write game
 * fields by name and wait on the state number, for example 6 while playing, 7 in the menu, 12
 * after dying, 14 in dialog and 15 after the exit. Tile indexes are row*40+col, the 40-column maps
 * MakeData writes, and sceneData indexes follow its seven-short block records.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Level 1 (map0): hero start and dialog trigger at column 2, ground walked on in row 12, a spike gap at
 * columns 10..12, a coin at column 26, the walker from column 28 (block 2), the exit at column 36.
 */
public class PlayTest {
    /**
     * posY of a hero standing in row 12: row 13 starts at 13*12 = 156 px, minus the 16 px hero
     * height gives 140, and <<8 turns that into 8 fraction bits, 35840.
     */
    private static final int GROUND = (13 * 12 - 16) << 8;

    /**
     * The game is started once for the whole class and the tests share it, so most of them set up
     * their own level with play or setState first.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    private static void waitForGround() throws Exception {
        // Waits for posY to equal GROUND exactly, meaning the hero has landed on row 12 and
        // stopped.
        Phone.waitFor(GROUND, () -> Phone.hero("posY"));
    }

    /** Walks the hero right from a cell of row 12 until the level is finished. */
    private static void finishFrom(int col) throws Exception {
        Phone.heroAt(col, 12);
        Phone.hold(Phone.RIGHT, 6);
        // After state 15 is reached, frame must pass 24 before callers send further keys.
        Phone.waitState(15);
        Phone.waitFor(true, () -> Phone.num("GameCanvas", "frame") > 24);
    }

    @Test
    public void loadingCountsUpThenLevelOpensAndCameraFollowsHero() throws Exception {
        Phone.title();
        Phone.set("GameCanvas", "currentLevel", 0);
        Phone.call("GameCanvas", "setState", 5);
        int steps = 0;
        // Samples loadProgress every 10 ms while state 5 lasts: it must never fall, and at least
        // three separate rises must be seen, so loading spreads over several steps.
        for (int last = -1; Phone.state() == 5; Thread.sleep(10)) {
            int progress = Phone.num("GameCanvas", "loadProgress");
            assertTrue(progress >= last);
            steps += progress > last ? 1 : 0;
            last = progress;
        }
        assertTrue(steps >= 3);
        Object[] animations = (Object[]) Phone.get("GameData", "animations");
        Object hero = animations[0];
        // The hero animation has three frame groups, matching the three one-frame actions MakeData
        // puts in the first sprite.
        assertEquals(3, ((short[][]) hero.getClass().getField("frames").get(hero)).length);
        assertTrue(animations[1] != null && animations[2] != null);
        Phone.waitState(14);
        // At most ten FIRE presses page through the opening dialog, and the loop stops as soon as
        // state leaves 14.
        for (int i = 0; i < 10 && Phone.state() == 14; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(false, () -> Phone.get("GameCanvas", "showOverlay"));
        assertEquals(0, Phone.num("GameData", "viewX"));
        Phone.heroAt(20, 12);
        // The camera target is the hero centre minus 88: column 20's centre is 20*12+6 = 246,
        // giving 158. viewX is still below that right after the move and reaches it later, so the
        // camera follows rather than jumps.
        assertTrue(Phone.num("GameData", "viewX") < 20 * 12 + 6 - 88);
        Phone.waitFor(20 * 12 + 6 - 88, () -> Phone.num("GameData", "viewX"));
    }

    @Test
    public void heroWalksJumpsFallsAndStandsOnGround() throws Exception {
        Phone.play(0);
        Phone.heroAt(4, 12);
        waitForGround();
        int x = Phone.hero("posX");
        Phone.hold(Phone.RIGHT, 4);
        assertTrue(Phone.hero("posX") > x);
        Phone.press(Phone.UP);
        // Up to 20 checks, 20 ms apart, for the jump to lift posY at least 24 px (24<<8) above
        // GROUND; a smaller posY is higher.
        for (int i = 0; i < 20 && Phone.hero("posY") > GROUND - (24 << 8); i++) {
            Thread.sleep(20);
        }
        assertTrue(Phone.hero("posY") <= GROUND - (24 << 8));
        waitForGround();
        // Dropped from row 6, the hero must land on column 5's ground with the game still in state
        // 6.
        Phone.heroAt(5, 6);
        waitForGround();
        assertEquals(6, Phone.state());
    }

    @Test
    public void coinIsTakenCountedAndAnnounced() throws Exception {
        Phone.play(0);
        Phone.heroAt(25, 12);
        Phone.hold(Phone.RIGHT, 3);
        // stats()[3] counts coins; the coin cell at row 12, column 26 is cleared to 0 and the
        // message carries the value 1.
        assertEquals(1, Phone.stats()[3]);
        assertEquals(0, ((byte[]) Phone.get("Resources", "tiles"))[12 * 40 + 26]);
        assertEquals("金币", Phone.get("GameCanvas", "messageText"));
        assertEquals(1, Phone.num("GameCanvas", "messageValue"));
    }

    @Test
    public void landingOnWalkerStompsItWhileSideHitKills() throws Exception {
        Phone.play(0);
        // Block 2, the walker, holds x, y, w, h, a, b at 14..19 and at 20 the flag MakeData writes
        // as 1. The hero drops from 30 px above its top, one pixel in from its left edge.
        short[] scene = Phone.sceneData();
        Phone.heroAtPixel(scene[14] + 1, scene[15] - 30);
        // stats()[0] counts kills; up to 40 polls of 20 ms for the stomp to register.
        for (int i = 0; i < 40 && Phone.stats()[0] == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(true, Phone.get("GameCanvas", "shakeActive"));
        assertEquals(0, Phone.sceneData()[20]);
        assertEquals("消灭敌人", Phone.get("GameCanvas", "messageText"));
        Phone.frames(10);
        assertEquals(6, Phone.state());

        Phone.play(0);
        scene = Phone.sceneData();
        // 14 px left of the walker and 4 px above its top, the hero's bottom (y+16) equals the
        // walker's bottom (y+12), so walking right meets it from the side: the hero dies (state
        // 12), the flag stays 1 and no kill is counted.
        Phone.heroAtPixel(scene[14] - 14, scene[15] - 4);
        Phone.hold(Phone.RIGHT, 6);
        Phone.waitState(12);
        assertEquals(1, Phone.sceneData()[20]);
        assertEquals(0, Phone.stats()[0]);
    }

    @Test
    public void deathShowsMapThenRetryRestoresTheLevel() throws Exception {
        Phone.play(0);
        Phone.heroAt(25, 12);
        Phone.hold(Phone.RIGHT, 3);
        assertEquals(0, ((byte[]) Phone.get("Resources", "tiles"))[12 * 40 + 26]);
        // Level 0 has columns 10 and 11 open in row 13 with spikes below in row 14; raw keyPressed
        // and keyReleased keep the key down while states are sampled.
        Phone.heroAt(9, 12);
        Phone.call("GameCanvas", "keyPressed", Phone.RIGHT);
        String seen = "";
        for (int i = 0; i < 100 && Phone.state() != 12; i++) {
            seen += Phone.state() + " ";
            Thread.sleep(20);
        }
        Phone.call("GameCanvas", "keyReleased", Phone.RIGHT);
        // State 13 must appear before 12 is reached; the sampled trace is the failure message.
        assertTrue(seen, seen.contains("13 "));
        Phone.waitState(12);
        // FIRE at state 12 retries: stats()[2] becomes 1, the coin comes back as tile 4, and the
        // dialog replays with textEnd 2, the b value of level 0's trigger.
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        assertEquals(1, Phone.stats()[2]);
        assertEquals(4, ((byte[]) Phone.get("Resources", "tiles"))[12 * 40 + 26]);
        assertEquals(2, Phone.num("GameCanvas", "textEnd"));

        Phone.play(0);
        Phone.heroAt(9, 12);
        Phone.hold(Phone.RIGHT, 4);
        Phone.waitState(12);
        // RIGHT_SOFT at state 12 leaves for state 3 instead of retrying.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3);
    }

    @Test
    public void dialogShowsEachLineThenPlayResumesAndTriggerStaysOff() throws Exception {
        Phone.title();
        Phone.set("GameCanvas", "currentLevel", 0);
        Phone.call("GameCanvas", "setState", 5);
        Phone.waitState(14);
        // Dialog entries are stored as value|text, and only the text part shows in messageText.
        Phone.waitFor("欢迎来到森林!", () -> Phone.get("GameCanvas", "messageText"));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.num("GameCanvas", "textIndex"));
        // The second entry takes two presses: pageNum reaches 2 first, then textIndex moves to 2.
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.num("GameCanvas", "pageNum"));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.num("GameCanvas", "textIndex"));
        // Two more presses end the third entry; the trigger's flag at sceneData()[13] is then 0,
        // and five frames later play has not gone back to dialog.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitState(6);
        assertEquals(0, Phone.sceneData()[13]);
        Phone.frames(5);
        assertEquals(6, Phone.state());
    }

    @Test
    public void inGameMenuItemsWorkAndStopTheClock() throws Exception {
        Phone.play(0);
        long menuOpened = System.currentTimeMillis();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(7);
        long start = (Long) Phone.get("GameCanvas", "playTime");
        // Across the menu, a hideNotify/showNotify pair and ten frames, playTime must grow by at
        // least 700 ms but never by more than the wall time since the menu opened.
        Phone.call("GameCanvas", "hideNotify");
        Phone.frames(10);
        Phone.call("GameCanvas", "showNotify");
        Phone.press(Phone.FIRE);
        Phone.waitState(6);
        long stopped = (Long) Phone.get("GameCanvas", "playTime") - start;
        assertTrue(stopped + " ms", stopped >= 700 && stopped <= System.currentTimeMillis() - menuOpened);
        // Each pair is the number of DOWN presses from the first item and the state it opens: 2
        // gives 2, 3 gives 9, 4 gives -1. RIGHT_SOFT returns to the menu and FIRE on the first
        // item resumes state 6.
        int[][] items = {{2, 2}, {3, 9}, {4, -1}};
        for (int[] item : items) {
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitState(7);
            for (int i = 0; i < item[0]; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.waitState(item[1]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitState(7);
            Phone.press(Phone.FIRE);
            Phone.waitState(6);
        }
        // Hiding and showing the app during play opens the menu on its own; its second item then
        // leads to state 3.
        Phone.call("GameCanvas", "hideNotify");
        Phone.call("GameCanvas", "showNotify");
        Phone.waitState(7);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitState(3);
    }

    @Test
    public void exitShowsResultsThenNextLevelAndProgressIsSaved() throws Exception {
        Phone.play(0);
        Phone.set("GameCanvas", "unlockedLevels", 1);
        // unlockedLevels is forced to 1 so that the rise to 2 shows that finishing level 0 unlocks
        // the next level.
        finishFrom(34);
        int[] stats = Phone.stats();
        // kills*200 + coins*10 - retries*100 - stats[1]*50/100, floored at 0; precedence makes the
        // last term (stats[1]*50)/100, so 37 gives 18.
        int points = Math.max(0, stats[0] * 200 + stats[3] * 10 - stats[2] * 100 - stats[1] * 50 / 100);
        assertEquals(points, Phone.num("GameCanvas", "score") - Phone.num("GameCanvas", "prevScore"));
        assertEquals(2, Phone.num("GameCanvas", "unlockedLevels"));
        Phone.press('0');
        Phone.waitState(14);
        assertEquals(1, Phone.num("GameCanvas", "currentLevel"));
        Phone.set("GameCanvas", "unlockedLevels", 1);
        // Resetting the field and reloading brings back 2, so the unlock was stored.
        Phone.call("GameCanvas", "loadSavedProgress");
        assertEquals(2, Phone.num("GameCanvas", "unlockedLevels"));
    }

    @Test
    public void lastLevelEndsWithStoryThenNamedHighScore() throws Exception {
        Phone.play(2);
        finishFrom(34);
        Phone.press(Phone.FIRE);
        Phone.waitState(16);
        Phone.press(Phone.FIRE);
        Phone.waitState(18);
        int row = Phone.num("GameCanvas", "newScoreIndex");
        assertTrue(row >= 0);
        // The expected BDG keeps the G of the default name MIG that insertScore gives a new row,
        // so the keys change only the first two letters, with RIGHT moving between them.
        Phone.hold('2', 2);
        Phone.hold('2', 2);
        Phone.hold(Phone.RIGHT, 2);
        Phone.hold('3', 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(3);
        String[] names = (String[]) Phone.get("GameCanvas", "scoreNames");
        assertEquals("BDG", names[row]);
        // Overwriting the name in memory and then calling loadScores must bring back BDG, so the
        // name was stored.
        names[row] = "XXX";
        Phone.call("GameCanvas", "loadScores");
        assertEquals("BDG", ((String[]) Phone.get("GameCanvas", "scoreNames"))[row]);
    }

    @Test
    public void tilesBlockHurtAndMapBottomKills() throws Exception {
        Phone.play(1);
        // Level 1: the box 24..34 by 150..160 reaches row 13 (from y 156) in column 2, which is
        // solid, at index 13*40+2 = 522.
        assertEquals(13 * 40 + 2, Phone.call("GameData", "findTile", 24, 150, 34, 160, 1));
        // A bottom edge of 156 only touches row 13's top and finds nothing.
        assertEquals(-1, Phone.call("GameData", "findTile", 24, 100, 34, 156, 1));
        // The spikes in columns 31 and 32 of row 13 are 6 px tall at the cell's bottom, y
        // 162..168, so a box ending at 162 misses and one ending at 163 hits.
        assertEquals(-1, Phone.call("GameData", "findTile", 372, 146, 382, 162, 2));
        assertNotEquals(-1, Phone.call("GameData", "findTile", 372, 146, 382, 163, 2));
        // Columns 14 and 15 of level 1 are open down to the map's last row, so the hero falls out
        // and dies (state 12).
        Phone.heroAt(15, 12);
        Phone.waitState(12);
    }

    @Test
    public void scoreRankAndHighScoreOrder() throws Exception {
        int[] stats = Phone.stats();
        // stats() gives the game's own array, since writing into it changes computeScore; kept
        // puts it back afterwards.
        int[] kept = stats.clone();
        System.arraycopy(new int[]{3, 100, 1, 5, 0}, 0, stats, 0, 5);
        // 3*200 + 5*10 - 1*100 - 100*50/100 = 500; with 9 retries the total of -300 is floored to
        // 0.
        assertEquals((short) 500, Phone.call("GameCanvas", "computeScore"));
        stats[2] = 9;
        assertEquals((short) 0, Phone.call("GameCanvas", "computeScore"));
        System.arraycopy(kept, 0, stats, 0, 5);
        Phone.set("GameCanvas", "prevScore", 100);
        // The rank follows score minus prevScore: a gain of 2000 gives 8, 1999 gives 9, 500 gives
        // 11, and 0 or less gives 12.
        int[][] ranks = {{2100, 8}, {2099, 9}, {600, 11}, {100, 12}, {50, 12}};
        for (int[] rank : ranks) {
            Phone.set("GameCanvas", "score", rank[0]);
            assertEquals(rank[1], Phone.call("GameCanvas", "getStarRank"));
        }

        int[] scores = (int[]) Phone.get("GameCanvas", "scores");
        String[] names = (String[]) Phone.get("GameCanvas", "scoreNames");
        int[] keptScores = scores.clone();
        System.arraycopy(new int[]{500, 400, 200, 100, 0}, 0, scores, 0, 5);
        Arrays.fill(names, "ABC");
        // 300 goes in at index 2, pushing 200 and 100 down and dropping the last 0, and its row is
        // named MIG; 50 is below the lowest kept score, 100, so it gives -1.
        assertEquals(2, Phone.call("GameCanvas", "insertScore", 300));
        assertArrayEquals(new int[]{500, 400, 300, 200, 100}, scores);
        assertEquals("[ABC, ABC, MIG, ABC, ABC]", Arrays.toString(names));
        assertEquals(-1, Phone.call("GameCanvas", "insertScore", 50));
        System.arraycopy(keptScores, 0, scores, 0, 5);
        Arrays.fill(names, "MIG");
    }
}
