/*
 * Runs the MIDlet headless in MicroEmulator and wraps the emulator in a dynamic proxy that records
 * platform requests and notifyDestroyed. The helpers then play the game by sending pointer and key
 * events straight to the GameScreen from the test thread. start must run first, because it sets
 * the static midlet and screen that every other helper uses. The helpers wait on screen or game
 * states by polling, read private fields by reflection, and read or replace record stores. Nothing
 * here clears asked, so its entries stay for the rest of the run.
 */
package unnamed;

import com.tt.j2me.main.TTAppMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Runs the MIDlet in MicroEmulator (no display, record stores in memory) and plays it as a player would. */
final class Host {
    /**
     * Both fields are set by start.
     */
    static TTAppMIDlet midlet;
    static GameScreen screen;
    /** what the MIDlet asked of its host: platform requests and notifyDestroyed */
    static final Vector<String> asked = new Vector<String>();

    private Host() {
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "400", "240",
                "com.tt.j2me.main.TTAppMIDlet", "--propertiesjad", "target/Balloons.jad"});
        // The real emulator is kept so the proxy can forward calls to it.
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Platform requests are recorded and answered with false without reaching
                        // the real emulator. notifyDestroyed is recorded and then still forwarded.
                        if (method.getName().equals("platformRequest")) {
                            asked.add("platformRequest " + args[0]);
                            return Boolean.FALSE;
                        }
                        if (method.getName().equals("notifyDestroyed"))
                            asked.add("notifyDestroyed");
                        return method.invoke(host, args);
                    }
                }));
        midlet = (TTAppMIDlet) MIDletBridge.getCurrentMIDlet();
        // Blocks until the display shows a GameScreen, within waitFor's time limit.
        waitFor("the game screen", () -> midlet.getDisplay().getCurrent() instanceof GameScreen);
        screen = (GameScreen) midlet.getDisplay().getCurrent();
    }

    static void toMainMenu() throws Exception {
        waitFor("the logo", () -> screen.getState() == 1);
        // Taps the middle of the screen to leave the logo state.
        tap(200, 120);
        waitFor("the main menu", () -> screen.getState() == 2);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails the test with the given text once 20 seconds have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** the threads running the screen's loop */
    static int loops() {
        // Counts stack frames of GameScreen.run across all live threads. A second loop, or a run
        // calling itself, raises the count.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack)
                count += frame.getClassName().equals("unnamed.GameScreen") && frame.getMethodName().equals("run") ? 1 : 0;
        }
        return count;
    }

    static void tap(int x, int y) {
        screen.pointerPressed(x, y);
        screen.pointerReleased(x, y);
    }

    static void drag(int x0, int y0, int x1, int y1) {
        // Sends the press, ten evenly spaced drag points and the release. Integer steps are used,
        // so a drag from y 180 to y 80 passes 170, 160 and so on down to 80.
        screen.pointerPressed(x0, y0);
        for (int i = 1; i <= 10; i++)
            screen.pointerDragged(x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        screen.pointerReleased(x1, y1);
    }

    /** the colour the screen shows at (x, y) when painted now */
    static int pixel(int x, int y) {
        // Paints the whole screen onto a fresh 400 by 240 image and reads one pixel with the alpha
        // byte masked off.
        Image image = Image.createImage(400, 240);
        screen.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones. Reflection failures are rethrown unchecked.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String[] records(String store) throws Exception {
        // Opening with create set to true yields an empty store if none exists. Records are read
        // by ids 1 through getNumRecords and decoded with the default charset.
        RecordStore records = RecordStore.openRecordStore(store, true);
        String[] all = new String[records.getNumRecords()];
        for (int i = 0; i < all.length; i++)
            all[i] = new String(records.getRecord(i + 1));
        records.closeRecordStore();
        return all;
    }

    static DartGame game() {
        return (DartGame) field(screen, "game");
    }

    /** Play, then the level's cell in the grid (scrolled to it), then a tap to play */
    static DartGame startLevel(int level) throws Exception {
        tap(200, 26);
        waitFor("the level select", () -> screen.getState() == 3);
        DartGame game = game();
        // The grid has four levels per row. For example, level 6 is row 1, column 1. The helper
        // drags upward until that row sits at y 180 or higher, then taps its cell.
        int row = (level - 1) / 4;
        while (game.matrixY[row] - game.scrollPosition > 180)
            drag(300, 200, 300, 40);
        tap(game.matrixX[(level - 1) % 4], game.matrixY[row] - game.scrollPosition);
        // The game waits in state 13 to be tapped, and the helper then waits for state 1.
        waitFor("Tap to play", () -> game.getState() == 13);
        tap(200, 120);
        waitFor("play", () -> game.getState() == 1);
        return game;
    }

    /** drags from (100, 120) by (dx, dy) and lets go */
    static void throwDart(int dx, int dy) {
        drag(100, 120, 100 + dx, 120 + dy);
    }

    static BalloonPainter world(DartGame game) {
        return (BalloonPainter) field(game, "physicsWorld");
    }

    static Sprite dart(DartGame game) {
        return (Sprite) field(game, "activeDart");
    }

    /** the hanging body of this kind nearest to (x, y) */
    static Sprite body(DartGame game, int kind, int x, int y) {
        Sprite found = null;
        BalloonPainter world = world(game);
        for (int i = 0; i < world.getSpriteCount(); i++) {
            Sprite s = world.getSprite(i);
            FixedVector p = s.getPosition();
            // The kind is matched against the shape's mass, and nearness is the sum of the x and y
            // distances. On a tie the earlier body stays, and the result is null when no body
            // matches.
            if (s.getShape().getMass() == kind && (found == null || Math.abs(p.ceilX() - x) + Math.abs(p.ceilY() - y)
                    < Math.abs(found.getPosition().ceilX() - x) + Math.abs(found.getPosition().ceilY() - y)))
                found = s;
        }
        return found;
    }

    /** throws the dart off the left of the screen and waits for the next one, if any */
    static void throwAway(DartGame game) throws Exception {
        // The dart must exist and not be in flight. The drag then runs from x 300 to x 150. The
        // helper waits until the dart changes to a new one or none are left.
        waitFor("a dart to throw", () -> dart(game) != null && !(Boolean) field(game, "dartInFlight"));
        Sprite thrown = dart(game);
        drag(300, 120, 150, 100);
        waitFor("the next dart", () -> dart(game) != thrown && (dart(game) != null || field(game, "dartsLeft").equals(0)));
    }

    /** from play: pause, leave game, yes */
    static void leave() throws Exception {
        // Key -7 opens the pause screen. One tap picks leave, and the tap at x 100 answers yes.
        screen.keyPressed(-7);
        waitFor("pause", () -> screen.getState() == 9);
        tap(300, 184);
        waitFor("leave game?", () -> screen.getState() == 8);
        tap(100, 145);
        waitFor("the main menu", () -> screen.getState() == 2);
    }

    static void setRecords(String store, String... values) throws Exception {
        // Deleting first starts the store empty, and a missing store is ignored. RMS gives a new
        // store ids from 1, so records(store) returns the values in the order given here.
        try {
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreNotFoundException e) {
            // a first start
        }
        RecordStore records = RecordStore.openRecordStore(store, true);
        for (int i = 0; i < values.length; i++)
            records.addRecord(values[i].getBytes(), 0, values[i].length());
        records.closeRecordStore();
    }
}
