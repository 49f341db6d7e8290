// Test host: runs a MIDlet on MicroEmulator 2.0.4's own MIDP classes with no window (nothing
// needs a display; java.awt.headless=true is fine): a 128x128 device screen, record stores in
// memory, getAppProperty answered from midlet.mf, and paint and key calls made by the test.
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

public class MidletHost {
    public static final int SIZE = 128;
    /** App properties (getAppProperty), loaded from midlet.mf; tests may change them. */
    public final Properties props = new Properties();
    /**
     * The stores belong to the host, so booting again on the same host reads what was saved.
     */
    public final RecordStoreManager stores = new MemoryRecordStoreManager();
    public MIDlet midlet;
    /** The last frame painted. */
    public Image frame;

    public MidletHost() throws Exception {
        // midlet.mf is read from the working directory.
        InputStream in = new FileInputStream("midlet.mf");
        try { props.load(in); } finally { in.close(); }
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent() {
                // Repaint requests are dropped, so frames come only from paint() calls.
                public void repaintRequest(int x, int y, int w, int h) { } // only the test paints
            };
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are found through this class's loader, the fresh loader in tests.
            public InputStream getResourceAsStream(String name) { return MidletHost.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceImpl device = DeviceImpl.create(context, MidletHost.class.getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        DeviceFactory.setDevice(device);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, SIZE, SIZE));
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return props.getProperty(key); }
            public InputStream getResourceAsStream(String name) { return MidletHost.class.getResourceAsStream(name); }
            // Left empty so a MIDlet that destroys itself leaves the host and the test running.
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        };
        // The bridge is static; each fresh class loader gets its own, so hosts in different tests
        // stay apart.
        MIDletBridge.setMicroEmulator(emulator);
        stores.init(emulator);
    }

    /** Creates the MIDlet of the given class and calls its startApp. */
    public MIDlet start(Class<? extends MIDlet> type) throws Exception {
        // Set before the MIDlet is created, so its constructor finds a context on this thread.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = type.newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // The display set in startApp is applied on the event thread; sync makes sure canvas()
        // sees it.
        sync();
        return midlet;
    }

    /** Waits until the display has run the events queued so far (setCurrent is one). */
    public void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opens once they are
        // done.
        Display.getDisplay(midlet).callSerially(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS))
            throw new IllegalStateException("display events stuck");
    }

    public Canvas canvas() {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Paints the current canvas once into the 128x128 screen image, which keeps what earlier frames drew, as a phone's screen does. */
    public Image paint() throws Exception {
        // One image serves every frame and is never cleared.
        if (frame == null) frame = Image.createImage(SIZE, SIZE);
        call("paint", Graphics.class, frame.getGraphics());
        return frame;
    }

    /** The 0xAARRGGBB colour at (x, y) of the last frame. */
    public int pixel(int x, int y) {
        int[] argb = new int[1];
        // getRGB gives the colour with alpha, so opaque black reads 0xff000000.
        frame.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    public void keyPressed(int keyCode) throws Exception { call("keyPressed", int.class, keyCode); }

    public void keyReleased(int keyCode) throws Exception { call("keyReleased", int.class, keyCode); }

    private void call(String name, Class<?> type, Object arg) throws Exception {
        // paint and key handlers are protected on Canvas; calling the Canvas method reflectively
        // still runs the game's override.
        Method m = Canvas.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        m.invoke(canvas(), arg);
    }
}
