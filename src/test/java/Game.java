// Drives the hosted MIDlet as a phone does (frames painted, keys pressed and released) and runs
// each test method in a fresh class loader, so that GameCanvas's statics start anew per test.
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.BooleanSupplier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

public class Game {
    /**
     * Negative codes are the arrow, select and soft keys as the game reads them.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    public static MidletHost host;

    /** Starts the MIDlet on a host with empty record stores and goes on to the main menu. */
    public static void boot() throws Exception { boot(new MidletHost()); }

    /** Starts the MIDlet on the given host (its record stores kept) and goes on to the main menu. */
    public static void boot(MidletHost h) throws Exception {
        host = h;
        host.start(GloftNBCO.class);
        // State 1 is the first screen after loading; only then are the seeds below set.
        until(() -> state() == 1, 100);
        // With fixed seeds the computer's fleet and shots repeat, so tests can count cells and
        // frames.
        GameCanvas.randomSeed = 12345; // the same battles every run
        GameCanvas.chunkCount = 54321;
        // The sound prompt only appears while the record stores hold no settings.
        if (GameCanvas.resetSoundOnShow) key(FIRE); // first run: enable sound? yes
        if (GameCanvas.showIntro) key(FIRE);         // title: any key
        if (GameCanvas.menuCursor != 0) fail("no main menu");
    }

    public static void frames(int n) throws Exception { for (int i = 0; i < n; i++) host.paint(); }

    /** Presses and releases a key, then paints the frame that reads it. */
    public static void key(int... codes) throws Exception {
        // Each key is pressed, released and painted before the next, so every press is read in its
        // own frame.
        for (int code : codes) { host.keyPressed(code); host.keyReleased(code); host.paint(); }
    }

    /** A hash of the last frame's pixels. */
    public static int screen() {
        // Equal frames give equal hashes, so a changed hash proves the screen changed.
        int[] px = new int[MidletHost.SIZE * MidletHost.SIZE];
        host.frame.getRGB(px, 0, MidletHost.SIZE, 0, 0, MidletHost.SIZE, MidletHost.SIZE);
        return java.util.Arrays.hashCode(px);
    }

    /**
     * The state number is the flags entry with its top bit cleared, e.g. 0x80000003 reads as 3.
     */
    public static int state() { return GameCanvas.flags[GameCanvas.currentIndex] & 0x7fffffff; }

    /** Paints frames until the condition holds; fails after max frames. */
    public static void until(BooleanSupplier done, int max) throws Exception {
        // The condition is checked before each paint, so one that already holds costs no frame; at
        // most max frames are painted.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == max) fail("not reached in " + max + " frames; state " + state());
            host.paint();
        }
    }

    /** Main menu row (fadeStep) by the down key, then select. */
    public static void menu(int row) throws Exception {
        while (GameCanvas.fadeStep != row) key(DOWN);
        key(FIRE);
    }

    /** From the main menu: Play, wait for the fleets (state 2), select starts the battle. */
    public static void play() throws Exception {
        menu(0);
        until(() -> state() == 2, 60);
        key(FIRE);
        // inputMode 0 means the player's turn, not the computer's.
        until(() -> state() == 3 && GameCanvas.inputMode == 0, 60);
    }

    /** Walks the cursor with the arrow keys to cell (x, y). */
    public static void aim(int x, int y) throws Exception {
        // Moves along x first, then y, one cell per key and frame.
        while (GameCanvas.centerX2 != x || GameCanvas.centerY2 != y)
            key(GameCanvas.centerX2 < x ? RIGHT : GameCanvas.centerX2 > x ? LEFT : GameCanvas.centerY2 < y ? DOWN : UP);
    }

    public static void shoot(int x, int y) throws Exception { aim(x, y); key(FIRE); }

    /** Shoots the first cell not yet shot that holds (or not) a ship of the other side; false if none is left. */
    public static boolean shoot(boolean ship) throws Exception {
        // The shooter's markers sit on the other side's grid, so ships are looked up on that side.
        int side = 1 - GameCanvas.currentSide;
        // Row-major scan: the first unshot cell from the top left is taken.
        for (int y = 0; y < GameCanvas.mapHeight; y++)
            for (int x = 0; x < GameCanvas.mapCols; x++)
                if (marker(GameCanvas.currentSide, x, y) == -1 && (shipAt(side, x, y) != null) == ship) {
                    shoot(x, y);
                    return true;
                }
        return false;
    }

    /** The shooter's marker at (x, y) of the other grid: -1 none, else &7 kind (0 miss, 1 hit). */
    public static int marker(int shooter, int x, int y) {
        // Row-major index; on a 7-wide grid cell (3, 2) is 2 * 7 + 3 = 17.
        return GameCanvas.tileFlags[shooter][y * GameCanvas.mapCols + x];
    }

    /** The side to move gives up the rest of its turn: '*' shows its own grid, select ends the turn. */
    public static void endTurn() throws Exception { key('*', FIRE); }

    /**
     * A unit covers its length in cells from (u[2], u[3]), stepping by dirDx and dirDy of
     * direction u[4]; the length is unitStats[type * 12 + 3].
     */
    public static byte[] shipAt(int side, int x, int y) {
        for (int i = 0; i < GameCanvas.unitCounts[side]; i++) {
            byte[] u = GameCanvas.unitData[side][i];
            for (int k = 0; k < GameCanvas.unitStats[u[1] * 12 + 3]; k++)
                if (u[2] + GameCanvas.dirDx[u[4]] * k == x && u[3] + GameCanvas.dirDy[u[4]] * k == y) return u;
        }
        return null;
    }

    /** Calls a private static method of GameCanvas. */
    public static Object call(String name, Object... args) throws Throwable {
        // Matched by name and parameter count only, so the first declared method of that arity is
        // called; boxed arguments are unboxed by reflection.
        for (Method m : GameCanvas.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // Unwrapped so tests see the method's own exception, such as ArithmeticException.
                try { return m.invoke(null, args); } catch (InvocationTargetException e) { throw e.getCause(); }
            }
        throw new NoSuchMethodException(name);
    }

    /** Runs every test method in its own class loader (game, emulator and test classes loaded anew). */
    public static class Fresh extends BlockJUnit4ClassRunner {
        public Fresh(Class<?> type) throws InitializationError { super(type); }

        @Override protected Statement methodInvoker(FrameworkMethod method, Object unused) {
            return new Statement() {
                @Override public void evaluate() throws Throwable {
                    // Test classes, game classes and the emulator's MIDP classes are all reloaded
                    // for each test.
                    URL[] urls = {Game.class.getProtectionDomain().getCodeSource().getLocation(),
                            GameCanvas.class.getProtectionDomain().getCodeSource().getLocation(),
                            javax.microedition.midlet.MIDlet.class.getProtectionDomain().getCodeSource().getLocation()};
                    ClassLoader loader = new URLClassLoader(urls, Fresh.class.getClassLoader()) {
                        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                            synchronized (getClassLoadingLock(name)) {
                                // Only Java and JUnit come from the parent, so annotations and
                                // assertion errors stay the runner's own types.
                                if (name.startsWith("java.") || name.startsWith("org.junit.") || name.startsWith("junit."))
                                    return super.loadClass(name, resolve);
                                Class<?> c = findLoadedClass(name);
                                // Child first: classes in these locations are defined anew here;
                                // anything else falls back to the parent.
                                try { return c != null ? c : findClass(name); }
                                catch (ClassNotFoundException e) { return super.loadClass(name, resolve); }
                            }
                        }
                    };
                    Thread thread = Thread.currentThread();
                    ClassLoader old = thread.getContextClassLoader();
                    // Code that loads through the context class loader then finds the fresh
                    // copies.
                    thread.setContextClassLoader(loader);
                    try {
                        // The test is loaded through the new loader, so its GameCanvas is the
                        // fresh one; the runner's own instance is not used.
                        Class<?> type = loader.loadClass(method.getDeclaringClass().getName());
                        type.getMethod(method.getName()).invoke(type.getConstructor().newInstance());
                    } catch (InvocationTargetException e) {
                        // Rethrows the test's own failure instead of the reflection wrapper.
                        throw e.getCause();
                    } finally {
                        thread.setContextClassLoader(old);
                        // Run in finally, so the canvas thread of this loader stops even when the
                        // test fails.
                        loader.loadClass("GameCanvas").getField("gameThread").set(null, null); // ends the canvas thread
                    }
                }
            };
        }
    }
}
