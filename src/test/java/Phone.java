import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Starts the game in MicroEmulator without a window, as org.microemu.app.Headless does, and reaches the
 * running game's classes through the MIDlet's class loader.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;
    static Object canvas;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"CMIDlet"});
        for (int i = 0; i < 100 && (midlet == null || canvas == null); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
        }
        for (int i = 0; i < 100 && state() != 3; i++) {
            firstStates += state() + " ";
            Thread.sleep(20);
        }
        waitState(3);
    }

    /** The screens seen before the title came up. */
    static String firstStates = "";

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object get(String type, String name) throws Exception {
        Field field = type(type).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int num(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    static void set(String type, String name, Object value) throws Exception {
        Field field = type(type).getDeclaredField(name);
        onGameThread(() -> {
            field.set(null, value);
            return null;
        });
    }

    /** Calls a method of the game by name: static ones, or GameCanvas's on the running canvas. */
    static Object call(String type, String name, Object... args) throws Exception {
        for (Method method : type(type).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return onGameThread(() -> method.invoke(canvas, args));
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs on the thread that paints, between two frames, as the phone's own events do. */
    static Object onGameThread(Callable<Object> work) throws Exception {
        FutureTask<Object> task = new FutureTask<>(work);
        Display.getDisplay(midlet).callSerially(task);
        return task.get(5, TimeUnit.SECONDS);
    }

    /** A tap: pressed and released between two frames. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            call("GameCanvas", "keyPressed", key);
            call("GameCanvas", "keyReleased", key);
            frames(2);
        }
    }

    /** A key held down over some frames. */
    static void hold(int key, int frames) throws Exception {
        call("GameCanvas", "keyPressed", key);
        frames(frames);
        call("GameCanvas", "keyReleased", key);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 80L);
    }

    static int state() throws Exception {
        return num("GameCanvas", "screenState");
    }

    static void waitState(int state) throws Exception {
        waitFor(state, Phone::state);
    }

    /** Waits up to about 100 frames for a value of the game. */
    static void waitFor(Object expected, Callable<Object> actual) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(actual.call()); i++) {
            frames(1);
        }
        assertEquals(expected, actual.call());
    }

    static int hero(String name) throws Exception {
        Object hero = get("GameData", "hero");
        return hero.getClass().getField(name).getInt(hero);
    }

    /** Puts the hero's feet on the bottom of map cell (col, row). */
    static void heroAt(int col, int row) throws Exception {
        heroAtPixel(col * 12 + 1, (row + 1) * 12 - 16);
    }

    static void heroAtPixel(int x, int y) throws Exception {
        Object hero = get("GameData", "hero");
        onGameThread(() -> {
            hero.getClass().getField("posX").setInt(hero, x << 8);
            hero.getClass().getField("posY").setInt(hero, y << 8);
            return null;
        });
    }

    static int[] stats() throws Exception {
        return (int[]) get("GameData", "stats");
    }

    static short[] sceneData() throws Exception {
        return (short[]) get("GameData", "sceneData");
    }

    /** Starts a level as level select does and reads its opening dialog. */
    static void play(int level) throws Exception {
        title();
        set("GameCanvas", "currentLevel", level);
        call("GameCanvas", "setState", 5);
        waitState(14);
        for (int i = 0; i < 10 && state() == 14; i++) {
            press(FIRE);
        }
        waitState(6);
    }

    /** Back on the title, as the game goes there from its other screens. */
    static void title() throws Exception {
        call("GameCanvas", "setState", 3);
        waitState(3);
        frames(2);
    }
}
