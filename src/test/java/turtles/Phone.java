package turtles;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

/** Runs a MIDlet in MicroEmulator's Headless phone, in this JVM, and works its keys and screens. */
public class Phone {

    /** Starts the suite's jar, or a MIDlet class from it by name. */
    public static void start(String midlet) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(midlet == null
                ? new String[] {"--rms", "memory", "--appclassloader", "relaxed", "target/turtles.jar"}
                : new String[] {"--rms", "memory", "--appclassloader", "relaxed", "--appclasspath", "target/turtles.jar", midlet});
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the current screen is of that class (simple name) or has that title. */
    public static Displayable waitFor(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Displayable d;
        while (((d = current()) == null || !(name.equals(d.getClass().getSimpleName()) || name.equals(d.getTitle())))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (d == null || !(name.equals(d.getClass().getSimpleName()) || name.equals(d.getTitle()))) {
            throw new AssertionError("expected " + name + " but the phone shows " + d + (d == null ? "" : " " + d.getTitle()));
        }
        return d;
    }

    /** Presses and releases a key, and waits until the phone has handled both. */
    public static void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        final Object handled = new Object();
        synchronized (handled) {
            display().getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (handled) {
                        handled.notify();
                    }
                }
            });
            handled.wait(2000);
        }
    }

    /** The entries of the current list. */
    public static String[] entries() {
        List list = (List) current();
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    /** Picks the entry of that label in the current list. */
    public static void choose(String label) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no " + label + " in the list");
    }

    /** Presses the soft key of the command of that label on the current screen. */
    public static void command(String label) {
        Displayable d = current();
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The colour of a pixel of the phone's screen. */
    public static int pixel(int x, int y) {
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Calls a public method of an object of the MIDlet's own classes. */
    public static Object call(Object o, String method) throws Exception {
        return o.getClass().getMethod(method).invoke(o);
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    static Field field(Object o, String name) throws NoSuchFieldException {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
